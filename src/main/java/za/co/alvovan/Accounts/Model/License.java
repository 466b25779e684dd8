/*
 * Gson fills version and summary from the JSON keys of those names; an absent version reads as 0
 * and an absent summary as null.
 */
package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

/**
 * The licence terms of one version.
 */
public class License {

    @SerializedName("version")
    private int version;
    @SerializedName("summary")
    private String summary;

    public int getVersion() {
        return version;
    }

    public String getSummary() {
        return summary;
    }
}
