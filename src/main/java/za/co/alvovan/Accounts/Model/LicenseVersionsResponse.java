/*
 * Gson-mapped reply that adds a "versions" object to the inherited ok flag and fault, so callers
 * can run throwIfNotOk before reading getVersions.
 */
package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

public class LicenseVersionsResponse extends GenericResponse {

    @SerializedName("versions")
    private LicenseVersions versions;

    /**
     *
     * @return
     *     The versions
     */
    public LicenseVersions getVersions() {
        return versions;
    }

    /**
     *
     * @param versions
     *     The versions
     */
    public void setVersions(LicenseVersions versions) {
        this.versions = versions;
    }

}
