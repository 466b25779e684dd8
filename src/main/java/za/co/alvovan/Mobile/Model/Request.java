/*
 * Represents a lab request within a patient: its number, collection date, priority, status,
 * results and a list of string labels. Read state is the presence of the READ label, so it travels
 * with the JSON under LBL and feeds Patient.isRead. Requests render as list rows, sort with the
 * newest collection first, and pass through a Parcel as a plain JSON string.
 */
package za.co.alvovan.Mobile.Model;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.alvovan.Mobile.R;

public class Request extends Model implements Comparable<Request> {

    /**
     * A patient counts as read only when every one of its requests carries this label.
     */
    public static final String LABEL_READ = "READ";

    @SerializedName("GUID")
    private String guid;

    @SerializedName("R#")
    private String number;

    /**
     * Expected as "yyyy-MM-dd HH:mm:ss" or date-only "yyyy-MM-dd". The raw string is shown in the
     * row, and the parsed value drives sorting.
     */
    @SerializedName("CD")
    private String collectionDate;

    @SerializedName("ORD")
    private String ordered;

    @SerializedName("P")
    private String priority;

    @SerializedName("STAT")
    private String status;

    @SerializedName("TST")
    private List<Result> results;

    @SerializedName("LBL")
    private List<String> labels;

    @Override
    public View getView(ViewGroup parent, LayoutInflater layoutInflater, CacheManager cacheManager) {

        View view = layoutInflater.inflate(R.layout.listitem_request, parent, false);

        ((ImageView) view.findViewById(R.id.li_request_icon)).setImageResource(getStatusImageResource());

        TextView requestNumberTextView = view.findViewById(R.id.li_request_number);
        requestNumberTextView.setText("R#" + getNumber());
        ((TextView) view.findViewById(R.id.li_request_coll_date)).setText(getCollectionDate());
        ((TextView) view.findViewById(R.id.li_request_priority)).setText(getPriority());
        ((TextView) view.findViewById(R.id.li_request_ordered)).setText(getOrdered());

        // Read rows get a normal typeface and a light grey background; unread rows keep the
        // layout's styling.
        if (isRead()) {
            requestNumberTextView.setTypeface(null, Typeface.NORMAL);
            view.setBackgroundColor(Color.parseColor("#eceeec"));
        }

        return view;
    }

    @Override
    public Model fromNetwork(String authToken) throws JsonSyntaxException {
        return null;
    }

    @Override
    public String getJson() {
        return (new Gson()).toJson(this, Request.class);
    }

    public String getGuid() {
        return guid == null ? "" : guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getNumber() {
        return number == null ? "" : number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCollectionDate() {
        return collectionDate == null ? "" : collectionDate;
    }

    public Date getCollectionDateAsDate() {
        // The full form is tried first. A date-only value fails it and is then parsed as midnight
        // in the default time zone. Anything else, including an empty value, returns null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return simpleDateFormat.parse(getCollectionDate());
        } catch (ParseException ex) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                return simpleDateFormat.parse(getCollectionDate());
            } catch (ParseException ex2) {}
        }
        return null;
    }

    public void setCollectionDate(String collectionDate) {
        this.collectionDate = collectionDate;
    }

    public String getOrdered() {
        return ordered == null ? "" : ordered;
    }

    public void setOrdered(String ordered) {
        this.ordered = ordered;
    }

    public String getPriority() {
        return priority == null ? "" : priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getStatus() {
        return status == null ? "" : status;
    }

    public int getStatusImageResource() {
        // COMP gives the final icon and CAN the cancelled icon. RES and any other or empty status
        // share the interim icon.
        String status = getStatus();
        if (status.equals("COMP")) {
            return R.drawable.ic_req_final;
        } else if (status.equals("RES")) {
            return R.drawable.ic_req_interim;
        } else if (status.equals("CAN")) {
            return R.drawable.ic_req_cancelled;
        }
        return R.drawable.ic_req_interim;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<Result> getResults() {
        if (results == null) {
            results = new ArrayList<Result>();
        }
        return results;
    }

    public void setResults(List<Result> results) {
        this.results = results;
    }

    public List<String> getLabels() {
        if (labels == null) {
            labels = new ArrayList<>();
        }
        return labels;
    }

    /**
     * The label is added only if absent, so labels set through here are never duplicated.
     */
    public void setLabel(String label) {
        if (labels == null) {
            labels = new ArrayList<>();
        }
        if (!labels.contains(label)) {
            labels.add(label);
        }
    }

    public void unsetLabel(String label) {
        if (labels == null) {
            labels = new ArrayList<>();
        }
        // List.remove(Object) removes only the first matching entry.
        labels.remove(label);
    }

    public Boolean isRead()
    {
        return getLabels().contains(LABEL_READ);
    }

    public void setRead(Boolean read) {
        // getLabels returns the stored list, so the change persists on this request and is
        // serialized with it.
        List<String> labels = getLabels();
        if (read) {
            if (!labels.contains(LABEL_READ)) {
                labels.add(LABEL_READ);
            }
        } else {
            labels.remove(LABEL_READ);
        }
    }

    /**
     * Sorts by newest collection date first, with unparseable dates last. Example: a request
     * collected later than the other returns -1 and sorts ahead of it.
     */
    @Override
    public int compareTo(Request request) {
        Date lhs = this.getCollectionDateAsDate();
        Date rhs = request.getCollectionDateAsDate();
        if (lhs == null && rhs == null) {
            return 0;
        } else if (lhs == null) {
            return 1;
        } else if (rhs == null) {
            return -1;
        } else {
            return -1 * lhs.compareTo(rhs);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Parcelable">
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Unlike Patient, the JSON is written uncompressed as one string, and createFromParcel
        // reads back exactly that one string.
        parcel.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>()
    {
        @Override
        public Request createFromParcel(Parcel parcel) {
            return new Gson().fromJson(parcel.readString(), Request.class);
        }

        @Override
        public Request[] newArray(int i) {
            return new Request[i];
        }
    };
    // </editor-fold>

}
