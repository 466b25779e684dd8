package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

/**
 * The current licence version and the one the user accepted, null when none was ever accepted.
 */
public class LicenseVersions {

    @SerializedName("current")
    private int current;
    @SerializedName("accepted")
    private Integer accepted;

    public int getCurrent() {
        return current;
    }

    public Integer getAccepted() {
        return accepted;
    }
}
