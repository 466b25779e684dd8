/*
 * A sheet that Gson reads from JSON as a name, nested sheets and items, so sheets form a tree of
 * any depth. As a list entry it inflates a row showing its name. Across Parcels it travels as one
 * JSON string, written by writeToParcel and parsed back by CREATOR.
 */
package za.co.alvovan.Accounts.Model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import za.co.alvovan.Accounts.R;

/**
 * A named group of settings: nested sheets and items. Parcelled as a single Gson JSON string, like
 * RealmsResponse.
 */
public class SettingsSheet extends SettingsBase implements Parcelable {

    public static final Parcelable.Creator<SettingsSheet> CREATOR = new Parcelable.Creator<SettingsSheet>() {

        @Override
        public SettingsSheet createFromParcel(Parcel parcel) {
            return new Gson().fromJson(parcel.readString(), SettingsSheet.class);
        }

        @Override
        public SettingsSheet[] newArray(int size) {
            return new SettingsSheet[size];
        }

    };

    @SerializedName("name")
    private String name;
    /**
     * Null when the JSON omits the key; getSheets and getItems hide that from callers.
     */
    @SerializedName("sheets")
    private List<SettingsSheet> sheets;
    @SerializedName("items")
    private List<SettingsItem> items;

    @Override
    public View getView(ViewGroup parent, LayoutInflater inf) {
        // attachToRoot is false so that the list view, not the inflater, adds the row to the
        // parent.
        View view = inf.inflate(R.layout.item_settings_sheet, parent, false);
        ((TextView) view.findViewById(R.id.name)).setText(this.getName());
        return view;
    }

    public String getName() {
        return name;
    }

    /**
     * Never null, so a sheet without nested sheets or items lists nothing for them.
     */
    public List<SettingsSheet> getSheets() {
        return sheets == null ? new ArrayList<SettingsSheet>() : sheets;
    }

    public List<SettingsItem> getItems() {
        // Like getSheets, a missing list yields a new empty list on each call, so adding to the
        // result does not change the sheet.
        return items == null ? new ArrayList<SettingsItem>() : items;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Gson serializes nested sheets and items recursively, so the whole subtree goes into the
        // one string.
        parcel.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
