/*
 * Holds one result row for a patient: requisition number, collection date, value, units, range,
 * flag, comment and two status codes, with Gson names taken from short JSON keys. Results sort
 * newest first by the parsed collection date. A flag icon is chosen from the flag text and the
 * specimen status, and getView fills a list row. Parcelling goes through Gson: writeToParcel
 * writes the whole object as one JSON string and CREATOR parses it back, so the two must stay in
 * step. The network and cache hooks from Model return null here.
 */
package za.co.alvovan.Mobile.Model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.util.cache.CacheManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import za.co.alvovan.Mobile.R;

public class CumulativeResult extends Model implements Comparable<CumulativeResult>, Parcelable {

    @SerializedName("R#")
    private String requisitionNo;
    public String getRequisitionNo() { return requisitionNo; }
    public void setRequisitionNo(String requisitionNo) { this.requisitionNo = requisitionNo; }

    @SerializedName("CD")
    private String collectionDateTime;
    public String getCollectionDateTime() { return collectionDateTime; }
    public Date getCollectionDateTimeAsDate() {
        // Both patterns read the text in the device's default time zone and locale.
        SimpleDateFormat parserWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat parserWithoutTime = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // The pattern with a time is tried first because parse ignores trailing text: a value
            // that has a time part would also match the date-only pattern, but it would lose its
            // time.
            return parserWithTime.parse(collectionDateTime);
        } catch (ParseException ex) {
            try {
                return parserWithoutTime.parse(collectionDateTime);
            } catch (ParseException exx) {
                // Null means neither pattern matched, and compareTo sorts such results after the
                // dated ones.
                return null;
            }
        }
    }
    public void setCollectionDateTime(String collectionDateTime) { this.collectionDateTime = collectionDateTime; }

    @SerializedName("VAL")
    private String value;
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    @SerializedName("UNT")
    private String units;
    public String getUnits() { return units; }
    public void setUnits(String units) { this.units = units; }

    @SerializedName("RNG")
    private String range;
    public String getRange() { return range; }
    public void setRange(String range) { this.range = range; }

    @SerializedName("FLG")
    private String flag;
    public String getFlag() { return flag; }

    /**
     * Picks one of three icon sets by specimen status: RES gives the interim set, CAN gives the
     * cancelled set, and any other status gives the plain set.
     */
    public int getFlagImageResource() {
        if (getSpecimenStatus().equals("RES")) {
            // The checks run from most to least specific, because a critical flag such as "*H"
            // also contains "H". Putting the plain checks first would show a critical high as a
            // plain high. A flag with no H or L that contains "**" gets the abnormal icon, and any
            // other flag gets the normal icon.
            if (flag.contains("*H"))
                return R.drawable.ic_result_h_critical_interim;
            else if (flag.contains("*L"))
                return R.drawable.ic_result_l_critical_interim;
            else if (flag.contains("H"))
                return R.drawable.ic_result_h_interim;
            else if (flag.contains("L"))
                return R.drawable.ic_result_l_interim;
            else if (flag.contains("**"))
                return R.drawable.ic_result_abn_interim;
            else
                return R.drawable.ic_result_n_interim;
        }
        else if (getSpecimenStatus().equals("CAN")) {
            if (flag.contains("*H"))
                return R.drawable.ic_result_h_critical_cancelled;
            else if (flag.contains("*L"))
                return R.drawable.ic_result_l_critical_cancelled;
            else if (flag.contains("H"))
                return R.drawable.ic_result_h_cancelled;
            else if (flag.contains("L"))
                return R.drawable.ic_result_l_cancelled;
            else if (flag.contains("**"))
                return R.drawable.ic_result_abn_cancelled;
            else
                return R.drawable.ic_result_n_cancelled;
        }
        else {
            if (flag.contains("*H"))
                return R.drawable.ic_result_h_critical;
            else if (flag.contains("*L"))
                return R.drawable.ic_result_l_critical;
            else if (flag.contains("H"))
                return R.drawable.ic_result_h;
            else if (flag.contains("L"))
                return R.drawable.ic_result_l;
            else if (flag.contains("**"))
                return R.drawable.ic_result_abn;
            else
                return R.drawable.ic_result_n;
        }
    }
    public void setFlag(String flag) { this.flag = flag; }

    @SerializedName("COM")
    private String comment;
    public String getComment() { return comment; }
    /**
     * TextUtils.isEmpty treats null and "" alike, so a missing comment counts as no comment.
     */
    public Boolean hasComment() { return !TextUtils.isEmpty(getComment()); }
    public void setComment(String comment) { this.comment = comment; }

    /**
     * Shows the value and unit joined by a space, unless status is "I" or both status and value
     * are empty, in which case it shows the results-to-follow text. A missing value or unit
     * becomes an empty string, so value "5.2" with a null unit gives "5.2 ".
     */
    public String getValueAndUnit() {
        if (
                !getStatus().equals("I") && !(
                        getStatus().equals("") && getValue().equals("")
                )
        )
            return
                    TextUtils.join(
                            " ",
                            new String[]{
                                    (TextUtils.isEmpty(getValue()) ? "" : getValue()),
                                    (TextUtils.isEmpty(getUnits()) ? "" : getUnits())
                            }
                    );
        else
            return "RESULTS TO FOLLOW";
    }

    @SerializedName("STAT")
    private String status;
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    @SerializedName("SPST")
    private String specimenStatus;
    public String getSpecimenStatus() { return specimenStatus; }
    public void setSpecimenStatus(String specimenStatus) { this.specimenStatus = specimenStatus; }

    public CumulativeResult() {
        super();
    }

    @Override
    public int compareTo(CumulativeResult cumulativeResult) {
        // Comparing 0 against the date comparison reverses it, so later collection dates sort
        // first. If this result is newer, the inner value is 1 and the result is -1. A result
        // without a readable date sorts after the dated ones.
        Date date = getCollectionDateTimeAsDate(), other = cumulativeResult.getCollectionDateTimeAsDate();
        if (date == null || other == null)
            return Boolean.compare(date == null, other == null);
        return Integer.compare(0,
                getCollectionDateTimeAsDate()
                        .compareTo(
                                cumulativeResult
                                        .getCollectionDateTimeAsDate()
                        )
        );
    }

    @Override
    public Model fromNetwork(String sid) throws JsonSyntaxException {
        return null;
    }

    public Date getCacheDateTime() {
        return null;
    }

    public String getCacheId() {
        return null;
    }

    public View getView(ViewGroup parent, LayoutInflater layoutInflater, CacheManager cache) {
        // A new row is inflated on every call because no recycled view is passed in. attachToRoot
        // is false so that the list attaches the row itself.
        View view = layoutInflater.inflate(R.layout.listitem_cumulative, parent, false);

        ((ImageView) view.findViewById(R.id.li_cumulative_icon))
                .setImageResource(getFlagImageResource());
        ((TextView) view.findViewById(R.id.li_cumulative_req))
                .setText("R#" + getRequisitionNo());
        ((TextView) view.findViewById(R.id.li_cumulative_colldate))
                .setText(getCollectionDateTime());
        ((TextView) view.findViewById(R.id.li_cumulative_value_and_unit))
                .setText(getValueAndUnit());

        return view;
    }

    @Override
    public String getJson() {
        // Serialized against the declared class, so fields are written under their SerializedName
        // keys, including inherited ones.
        return new Gson().toJson(this, CumulativeResult.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The flags are ignored because the JSON string carries all of the state.
        parcel.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<CumulativeResult> CREATOR
            = new Parcelable.Creator<CumulativeResult>() {
        public CumulativeResult createFromParcel(Parcel parcel) {
            // Must read back exactly the one string that writeToParcel wrote.
            return new Gson().fromJson(parcel.readString(), CumulativeResult.class);
        }

        public CumulativeResult[] newArray(int i) {
            return new CumulativeResult[i];
        }
    };
}
