/*
 * Describes one lookup type the server offers, with its code, its description and the prompt for
 * the query text, as Gson reads it from JSON. writeToParcel and CREATOR turn the whole object into
 * one JSON string and back.
 */
package za.co.alvovan.Accounts.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A way to look up a practitioner's record, with the prompt for its query.
 * Parcelled as a single Gson JSON string, like RealmsResponse.
 */
public class RegistrationType implements Parcelable {

    public static final Parcelable.Creator<RegistrationType> CREATOR = new Parcelable.Creator<RegistrationType>() {

        @Override
        public RegistrationType createFromParcel(Parcel parcel) {
            // Parses with a fresh Gson each time; the string must be the one that writeToParcel
            // wrote.
            return new Gson().fromJson(parcel.readString(), RegistrationType.class);
        }

        @Override
        public RegistrationType[] newArray(int size) {
            return new RegistrationType[size];
        }

    };

    @SerializedName("registrationType")
    private String registrationType;

    @SerializedName("description")
    private String description;

    @SerializedName("prompt")
    private String prompt;

    public String getRegistrationType() {
        return registrationType;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null when the JSON had no prompt key.
     */
    public String getPrompt() {
        return prompt;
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
