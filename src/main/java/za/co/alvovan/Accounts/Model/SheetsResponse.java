/*
 * Gson fills the sheet list from the "sheets" key; unlike SettingsSheet.getSheets, getSheets here
 * returns null when the key is absent.
 */
package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response listing settings sheets under "sheets".
 */
public class SheetsResponse extends GenericResponse {

    @SerializedName("sheets")
    private List<SettingsSheet> sheets;

    public List<SettingsSheet> getSheets() {
        return sheets;
    }
}
