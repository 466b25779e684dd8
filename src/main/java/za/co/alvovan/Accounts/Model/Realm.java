/*
 * Holds a realm's code, country code and description as Gson reads them from JSON. It crosses
 * Parcel boundaries as one JSON string: writeToParcel serializes the whole object and CREATOR
 * parses it back.
 */
package za.co.alvovan.Accounts.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A realm users sign in to, with the country it serves.
 * Parcelled as a single Gson JSON string, like RealmsResponse.
 */
public class Realm implements Parcelable {

    public static final Parcelable.Creator<Realm> CREATOR = new Parcelable.Creator<Realm>() {

        @Override
        public Realm createFromParcel(Parcel parcel) {
            // Must read the single string that writeToParcel writes; an extra parcel write on
            // either side would break the other.
            return new Gson().fromJson(parcel.readString(), Realm.class);
        }

        @Override
        public Realm[] newArray(int size) {
            return new Realm[size];
        }

    };

    @SerializedName("realm")
    private String realm;

    @SerializedName("countryCode")
    private String countryCode;

    @SerializedName("description")
    private String description;

    public String getRealm() {
        return realm;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

}
