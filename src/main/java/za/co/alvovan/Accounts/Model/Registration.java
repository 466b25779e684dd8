/*
 * Holds the registration record the server returned, with its guid, name, realm and PIN methods,
 * as Gson reads it from JSON. writeToParcel serializes the whole object, list included, to one
 * JSON string, and CREATOR parses that string back.
 */
package za.co.alvovan.Accounts.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The record a registration found, with the ways its PIN can be sent.
 * Parcelled as a single Gson JSON string, like RealmsResponse.
 */
public class Registration implements Parcelable {

    public static final Parcelable.Creator<Registration> CREATOR = new Parcelable.Creator<Registration>() {

        @Override
        public Registration createFromParcel(Parcel parcel) {
            // Reads the string at the parcel's current position, which must be the one
            // writeToParcel wrote.
            return new Gson().fromJson(parcel.readString(), Registration.class);
        }

        @Override
        public Registration[] newArray(int size) {
            return new Registration[size];
        }

    };

    @SerializedName("registrationGuid")
    private String registrationGuid;

    @SerializedName("name")
    private String name;

    @SerializedName("realm")
    private String realm;

    @SerializedName("verificationMethods")
    private List<VerificationMethod> verificationMethods;

    public String getRegistrationGuid() {
        return registrationGuid;
    }

    public String getName() {
        return name;
    }

    public String getRealm() {
        return realm;
    }

    public List<VerificationMethod> getVerificationMethods() {
        // Returns the field as Gson set it: null if the JSON lacked the key, and otherwise the
        // list itself, so changes to it change this record.
        return verificationMethods;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
