package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

/**
 * Response carrying the current licence under "license".
 */
public class LicenseResponse extends GenericResponse {

    @SerializedName("license")
    private License license;

    public License getLicense() {
        return license;
    }
}
