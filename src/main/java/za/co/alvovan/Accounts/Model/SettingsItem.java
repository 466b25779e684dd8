/*
 * Holds one setting's definition as parsed from JSON and builds its on-screen row. getView picks a
 * control class from the dataType string and lets that control, which gets this item, inflate the
 * row. Most other fields are plain strings that the controls can read through the getters. The
 * select list is created on first access, so callers always get a list they can change.
 */
package za.co.alvovan.Accounts.Model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import za.co.alvovan.Accounts.BooleanSettingsControl;
import za.co.alvovan.Accounts.IntegerSettingsControl;
import za.co.alvovan.Accounts.SettingsActivity;
import za.co.alvovan.Accounts.SettingsControl;
import za.co.alvovan.Accounts.StringSettingsControl;

public class SettingsItem extends SettingsBase {

    @SerializedName("label")
    private String label;
    /**
     * The JSON key "toolTip" is stored in this field and read through getDesciption.
     */
    @SerializedName("toolTip")
    private String desciption;
    @SerializedName("localizable")
    private String localizable;
    @SerializedName("minOccurs")
    private String minOccurs;
    @SerializedName("maxOccurs")
    private String maxOccurs;
    @SerializedName("renderWidth")
    private String renderWidth;
    @SerializedName("renderHeight")
    private String renderHeight;
    @SerializedName("minLength")
    private String minLength;
    @SerializedName("maxLength")
    private String maxLength;
    @SerializedName("dataType")
    private String dataType;
    /**
     * A primitive int, so it stays 0 when the JSON leaves the key out; maxValue behaves the same
     * way.
     */
    @SerializedName("minValue")
    private int minValue;
    @SerializedName("maxValue")
    private int maxValue;
    /**
     * A boxed Boolean, which stays null when the key is absent, so callers of isLocalOnly must
     * expect null before unboxing.
     */
    @SerializedName("localOnly")
    private Boolean localOnly;
    @SerializedName("selectList")
    private List<String> selectlist;
    @SerializedName("defaults")
    private List<String> defaults;

    @Override
    public View getView(ViewGroup parent, LayoutInflater inf) {
        // The parent's context must be a SettingsActivity, as the cast requires. An item of an
        // unknown data type has no control and shows as an empty row.
        SettingsControl control = this.getControl((SettingsActivity) parent.getContext());
        return control == null ? new View(parent.getContext()) : control.getView(parent, inf);
    }

    /**
     * Matches dataType case-sensitively against exactly three names, so "boolean" or "Text" give
     * null, which getView turns into an empty View. dataType must be set, because equals is called
     * on it. Each call builds a new control for the given activity.
     */
    private SettingsControl getControl(SettingsActivity activity) {
        if (this.getDataType().equals("Boolean")) {
            return new BooleanSettingsControl(activity, this);
        } else if (this.getDataType().equals("Integer")) {
            return new IntegerSettingsControl(activity, this);
        } else if (this.getDataType().equals("String")) {
            return new StringSettingsControl(activity, this);
        }
        return null;
    }

    /**
     * Creates the list on first access and stores it, so items added by callers are kept. For
     * example, an empty list returned here and then filled is the same list a later call returns.
     * getDefaults has no such fallback and can return null.
     */
    public List<String> getSelectlist() {
        if (selectlist == null)
            selectlist = new ArrayList<>();
        return selectlist;
    }

    public void setSelectlist(List<String> selectlist) {
        this.selectlist = selectlist;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDesciption() {
        return desciption;
    }

    public void setDesciption(String desciption) {
        this.desciption = desciption;
    }

    public String getLocalizable() {
        return localizable;
    }

    public void setLocalizable(String localizable) {
        this.localizable = localizable;
    }

    public String getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(String minOccurs) {
        this.minOccurs = minOccurs;
    }

    public String getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(String maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public String getRenderWidth() {
        return renderWidth;
    }

    public void setRenderWidth(String renderWidth) {
        this.renderWidth = renderWidth;
    }

    public String getRenderHeight() {
        return renderHeight;
    }

    public void setRenderHeight(String renderHeight) {
        this.renderHeight = renderHeight;
    }

    public String getMinLength() {
        return minLength;
    }

    public void setMinLength(String minLength) {
        this.minLength = minLength;
    }

    public String getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(String maxLength) {
        this.maxLength = maxLength;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public Boolean isLocalOnly() {
        return localOnly;
    }

    public void setLocalOnly(Boolean localOnly) {
        this.localOnly = localOnly;
    }

    public List<String> getDefaults() {
        return defaults;
    }

    public void setDefaults(List<String> defaults) {
        this.defaults = defaults;
    }
}
