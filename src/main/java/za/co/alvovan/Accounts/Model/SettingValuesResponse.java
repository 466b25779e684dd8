package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response listing the values of one setting under "values".
 */
public class SettingValuesResponse extends GenericResponse {

    @SerializedName("values")
    private List<String> values;

    public List<String> getValues() {
        return values;
    }
}
