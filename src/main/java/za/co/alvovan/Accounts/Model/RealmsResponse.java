/*
 * Gson-mapped list of realms plus the name of a suggested realm, which can be passed between
 * Android components as a Parcelable whose whole state travels as a single JSON string. Two
 * lookups turn a realm name into its position in the list, falling back to position 0.
 */
package za.co.alvovan.Accounts.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RealmsResponse extends GenericResponse implements Parcelable {

    /**
     * Reads back the one JSON string that writeToParcel wrote and rebuilds a full response from it
     * with Gson, so the two sides must keep writing and reading exactly one string.
     */
    public static final Parcelable.Creator<RealmsResponse> CREATOR = new Parcelable.Creator<RealmsResponse>() {

        @Override
        public RealmsResponse createFromParcel(Parcel parcel) {
            return new Gson().fromJson(parcel.readString(), RealmsResponse.class);
        }

        @Override
        public RealmsResponse[] newArray(int size) {
            return new RealmsResponse[size];
        }

    };

    @SerializedName("suggested")
    private String suggested;
    @SerializedName("realms")
    private List<Realm> realms;

    public List<Realm> getRealms() {
        return realms;
    }

    public void setRealms(List<Realm> realms) {
        this.realms = realms;
    }

    public String getSuggested() {
        return suggested;
    }

    public void setSuggested(String suggested) {
        this.suggested = suggested;
    }

    /**
     * Case-insensitive match of each realm name against suggested. If nothing matches, or
     * suggested is null, the result is 0, the same as a match on the first entry. For realms "a",
     * "B" and suggested "b" it returns 1. getRealms must not be null here, because the for-each
     * loop needs a list.
     */
    public int getSuggestedIndex() {
        int index = 0;
        for (Realm realm : this.getRealms()) {
            if (realm.getRealm().equalsIgnoreCase(this.getSuggested())) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * Same search as getSuggestedIndex, but for a given name. For realms "a", "B" it returns 1 for
     * "b" and 0 for "c". A result of 0 does not show whether the name was found.
     */
    public int getRealmIndex(String realm) {
        int index = 0;
        for (Realm realm_ : this.getRealms()) {
            if (realm_.getRealm().equalsIgnoreCase(realm)) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * Serializes the whole object, including the inherited ok and fault fields, as JSON, so Parcel
     * flags and field order play no part.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
