/*
 * Gson fills the reset record from JSON, including the nested Account and the list of verification
 * methods. The same Gson mapping carries it across Parcels: writeToParcel writes the whole object
 * as one JSON string and CREATOR parses that string back.
 */
package za.co.alvovan.Accounts.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The record a password reset found, its user and the ways its PIN can be sent.
 * Parcelled as a single Gson JSON string, like RealmsResponse.
 */
public class PasswordReset implements Parcelable {

    public static final Parcelable.Creator<PasswordReset> CREATOR = new Parcelable.Creator<PasswordReset>() {

        @Override
        public PasswordReset createFromParcel(Parcel parcel) {
            // Reads exactly the one string that writeToParcel wrote, so both sides must keep to a
            // single writeString.
            return new Gson().fromJson(parcel.readString(), PasswordReset.class);
        }

        @Override
        public PasswordReset[] newArray(int size) {
            return new PasswordReset[size];
        }

    };

    @SerializedName("passwordResetGuid")
    private String passwordResetGuid;

    @SerializedName("name")
    private String name;

    @SerializedName("realm")
    private String realm;

    @SerializedName("user")
    private Account user;

    @SerializedName("verificationMethods")
    private List<VerificationMethod> verificationMethods;

    public String getPasswordResetGuid() {
        return passwordResetGuid;
    }

    public String getName() {
        return name;
    }

    public String getRealm() {
        return realm;
    }

    public Account getUser() {
        return user;
    }

    public List<VerificationMethod> getVerificationMethods() {
        // Null when the JSON had no verificationMethods key, so callers check before iterating.
        return verificationMethods;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flags argument is ignored.
        parcel.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
