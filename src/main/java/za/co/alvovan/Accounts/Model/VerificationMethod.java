package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

/**
 * One way of sending a verification PIN, such as an SMS to a number on record.
 */
public class VerificationMethod {

    @SerializedName("id")
    private String id;
    @SerializedName("label")
    private String label;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
