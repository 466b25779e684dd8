/*
 * Holds one lab test result that Gson fills from short JSON keys, and turns it into a list row.
 * Every string getter returns "" instead of null, so the display helpers can compare with equals()
 * without null checks. getView combines hasTest, getFlagImageResource, getValueAndUnit,
 * getRangeAndUnit and getComment to build and show or hide parts of the row. Parceling goes
 * through one JSON string in both directions, so writeToParcel and CREATOR must stay matched.
 */
package za.co.alvovan.Mobile.Model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.util.cache.CacheManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import za.co.alvovan.Mobile.R;

public class Result extends Model implements Comparable<Result>
{
    /**
     * The SerializedName keys are used both for network JSON and for the parcel round trip, so
     * changing a key breaks both; renaming the Java field alone does not.
     */
    @SerializedName("PROC") private String procedure;
    @SerializedName("STAT") private String status;
    @SerializedName("PT") private String procedureType;

    @SerializedName("#") private String code;
    @SerializedName("P#") private String procedureCode;
    @SerializedName("N") private String name;
    @SerializedName("VAL") private String value;
    @SerializedName("UNT") private String units;
    @SerializedName("RNG") private String range;
    @SerializedName("FLG") private String flag;
    @SerializedName("COM") private String comment;
    @SerializedName("SPST") private String specimenStatus;



    public String getProcedure()
    {
        // A null or empty procedure is reported as "OTHER", so compareTo sorts and groups such
        // results under that label.
        return TextUtils.isEmpty(procedure)?"OTHER":this.procedure;

    }

    public void setProcedure(String procedure)
    {
        this.procedure = procedure;
    }



    public String getProcedureCode()
    {
        return this.procedureCode == null?"":this.procedureCode;
    }

    public void setProcedureCode(String procedureCode)
    {
        this.procedureCode = procedureCode;
    }

    public String getCode() {
        return this.code == null?"":this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean hasTest()
    {
        // False only when both code and value are empty; getView uses this to hide the whole test
        // block.
        return (TextUtils.isEmpty(this.getCode()) && TextUtils.isEmpty(this.getValue()))?false:true;
    }

    public String getName() {
        return this.name == null?"":this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value == null?"":this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnits() {
        return this.units == null?"":this.units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getRange() {
        return this.range == null?"":this.range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getFlag() {
        return this.flag == null?"":this.flag;
    }

    /**
     * Specimen status picks the icon family: "RES" gives interim icons, "CAN" gives cancelled
     * icons, and any other status, including "", gives the plain icons.
     */
    public int getFlagImageResource()
    {
        if(this.getSpecimenStatus().equals("RES"))
        {
            // The order of checks matters because contains("H") also matches "*H": a flag of "*H"
            // gives the critical-high icon and "H" gives the plain high icon. A flag with both H
            // and L takes the H branch, and "**" is tested only after H and L.
            if(this.getFlag().contains("*H"))
                return R.drawable.ic_result_h_critical_interim;
            else if(this.getFlag().contains("*L"))
                return R.drawable.ic_result_l_critical_interim;
            else if(this.getFlag().contains("H"))
                return R.drawable.ic_result_h_interim;
            else if(this.getFlag().contains("L"))
                return R.drawable.ic_result_l_interim;
            else if(this.getFlag().contains("**"))
                return R.drawable.ic_result_abn_interim;
            else
                return R.drawable.ic_result_n_interim;

        }
        else if(this.getSpecimenStatus().equals("CAN"))
        {
            if(this.getFlag().contains("*H"))
                return R.drawable.ic_result_h_critical_cancelled;
            else if(this.getFlag().contains("*L"))
                return R.drawable.ic_result_l_critical_cancelled;
            else if(this.getFlag().contains("H"))
                return R.drawable.ic_result_h_cancelled;
            else if(this.getFlag().contains("L"))
                return R.drawable.ic_result_l_cancelled;
            else if(this.getFlag().contains("**"))
                return R.drawable.ic_result_abn_cancelled;
            else
                return R.drawable.ic_result_n_cancelled;
        }
        else
        {
            if(this.getFlag().contains("*H"))
                return R.drawable.ic_result_h_critical;
            else if(this.getFlag().contains("*L"))
                return R.drawable.ic_result_l_critical;
            else if(this.getFlag().contains("H"))
                return R.drawable.ic_result_h;
            else if(this.getFlag().contains("L"))
                return R.drawable.ic_result_l;
            else if(this.getFlag().contains("**"))
                return R.drawable.ic_result_abn;
            else
                return R.drawable.ic_result_n;
        }
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getComment() {
        String comment = this.comment == null?"":this.comment;
        // Leading and trailing whitespace is trimmed, and a comment that is just "." counts as
        // none, so "  .  " gives "".
        comment = comment.replaceFirst("^\\s+", "").replaceFirst("\\s+$", "");
        return (comment.equals("."))?"":comment;
    }

    public Boolean hasComment()
    {
        // Uses the trimmed value from getComment, so a whitespace-only or "." comment yields
        // false.
        return TextUtils.isEmpty(this.getComment())?false:true;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getStatus() {
        return this.status == null?"":this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getValueAndUnit()
    {
        // Status "I", or an empty status together with an empty value, shows a placeholder instead
        // of a number.
        if(this.getStatus().equals("I") || (this.getStatus().equals("") && this.getValue().equals("")))
            return "RESULTS TO FOLLOW";
        else
        {
            String value = (TextUtils.isEmpty(this.getValue())?"":this.getValue());
            String unit = (TextUtils.isEmpty(this.getUnits())?"":this.getUnits());

            // Value and units are joined with one space, so "5.2" and "mmol/L" give "5.2 mmol/L",
            // while empty units leave a trailing space, as in "5.2 ".
            return TextUtils.join(" ", new String[]{value, unit});
        }
    }

    public String getRangeAndUnit()
    {
        String range = (TextUtils.isEmpty(this.getRange())?"":this.getRange());
        String unit = (TextUtils.isEmpty(this.getUnits())?"":this.getUnits());

        // Units appear only when a range exists: range "3.5-5.0" with units "mmol/L" gives
        // "(3.5-5.0 mmol/L)", and an empty range gives "" even when units are set.
        if(!range.equals(""))
            return "(" + TextUtils.join(" ", new String[]{range, unit}) + ")";
        else
            return "";
    }

    public String getSpecimenStatus() {
        return this.specimenStatus == null?"":this.specimenStatus;
    }

    public void setSpecimenStatus(String specimenStatus) {
        this.specimenStatus = specimenStatus;
    }

    public String getProcedureType() {
        return this.procedureType == null?"":this.procedureType;
    }

    public void setProcedureType(String procedureType) {
        this.procedureType = procedureType;
    }

    @Override
    public String getJson()
    {
        Gson gson = new Gson();
        // Gson writes the fields under their SerializedName keys, which is the same form CREATOR
        // reads back.
        return gson.toJson(this, Result.class);
    }

    @Override
    public Model fromNetwork(String object)
    {
        return null;
    }

    @Override
    public View getView(ViewGroup parent, LayoutInflater inflater, CacheManager cacheManager)
    {
        // attachToRoot is false, so the caller decides where the row is added.
        View resultLayout = inflater.inflate(R.layout.listitem_result, parent, false);

        LinearLayout tests = (LinearLayout) resultLayout.findViewById(R.id.li_result_test_info_layout);


        // Icon, name, value and range are filled only when the result has a code or a value;
        // otherwise the whole block is hidden.
        if(this.hasTest())
        {
            tests.setVisibility(View.VISIBLE);

            ImageView icon = (ImageView) resultLayout.findViewById(R.id.li_result_icon);
            icon.setImageResource(this.getFlagImageResource());

            TextView name = (TextView) resultLayout.findViewById(R.id.li_result_name);
            name.setText(this.getName());

            TextView valueUnit = (TextView) resultLayout.findViewById(R.id.li_result_value_and_unit);
            valueUnit.setText(this.getValueAndUnit());


            String rangeAndUnit = this.getRangeAndUnit();

            TextView rangeUnit = (TextView) resultLayout.findViewById(R.id.li_result_range_and_unit);
            rangeUnit.setText(rangeAndUnit);

            // Each call inflates a fresh layout, so only the empty case has to hide the range
            // view.
            if(rangeAndUnit.equals(""))
                rangeUnit.setVisibility(View.GONE);
        }
        else
        {
            tests.setVisibility(View.GONE);
        }

        // The comment is handled outside the test block, so a row can show only a comment.
        TextView comment = (TextView) resultLayout.findViewById(R.id.li_result_comment);
        comment.setText(this.getComment());

        if(this.hasComment())
            comment.setVisibility(View.VISIBLE);
        else
            comment.setVisibility(View.GONE);

        return resultLayout;
    }

    @Override
    public int compareTo(Result result) {
        // Plain case-sensitive String comparison of procedures; null or empty procedures compare
        // as "OTHER".
        String compareProcedure=result.getProcedure();
        return this.getProcedure().compareTo(compareProcedure);
    }


	/*
	 * Creator that rebuilds a Result from its JSON form in a Parcel
	 */
    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>()
    {

        @Override
        public Result createFromParcel(Parcel source)
        {
            // Reads the single string that writeToParcel wrote; the parcel holds nothing else.
            String json = source.readString();

            Gson gson = new Gson();
            return gson.fromJson(json, Result.class);
        }

        @Override
        public Result[] newArray(int size)
        {
            return new Result[size];
        }
    };

    /*
     * Write this result to dest as JSON
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        Gson gson = new Gson();
        // The whole result is written as one JSON string, and flags do not change the output.
        dest.writeString(gson.toJson(this));
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because the parcel holds only a string and no file descriptors.
        return 0;
    }
}
