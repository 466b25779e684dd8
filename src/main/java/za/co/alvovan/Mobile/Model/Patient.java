/*
 * Represents a patient record received as JSON with short serialized keys, together with its
 * requests and guarantor. It renders itself as a list row and derives a display name, read state
 * and sort order from its fields. It travels through a Parcel as gzip-compressed JSON and is
 * stored in a cache as plain JSON keyed by its guid. Read state is not a field: it comes from
 * every Request in the list carrying the read label. Getters turn null into "", or contact fields
 * into NOT AVAILABLE, so callers rarely see null strings.
 */
package za.co.alvovan.Mobile.Model;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.util.cache.CacheManager;
import androidx.util.cache.Cacheable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import za.co.alvovan.Accounts.Model.Fault;
import za.co.alvovan.Mobile.IO.PatriarchService;
import za.co.alvovan.Mobile.R;

public class Patient extends Model implements Cacheable, Comparable<Patient> {

    /**
     * Returned by the contact getters when the stored value is null or empty.
     */
    private static final String NOT_AVAILABLE = "NOT AVAILABLE";

    /**
     * The guid is both the cache id and the key passed to the network fetch, so it identifies the
     * patient in the cache and the service.
     */
    @SerializedName("GUID")
    private String guid;

    @SerializedName("T")
    private String title;

    @SerializedName("SN")
    private String surname;

    @SerializedName("FN")
    private String firstName;

    @SerializedName("DOB")
    private String dateOfBirth;

    @SerializedName("AGE")
    private String age;

    @SerializedName("SEX")
    private String gender;

    @SerializedName("I#")
    private String idNumber;

    @SerializedName("U#")
    private String mri;

    /**
     * Expected in "yyyy-MM-dd'T'HH:mm:ss.SSS" or "yyyy-MM-dd HH:mm:ss" form. It drives the Last
     * Updated text, the cache date and the sort order.
     */
    @SerializedName("UPD")
    private String lastUpdateDateTime;

    @SerializedName("EM")
    private String email;

    @SerializedName("TH")
    private String telephoneHome;

    @SerializedName("TW")
    private String telephoneWork;

    @SerializedName("TM")
    private String telephoneMobile;

    /**
     * Parsed with "yyyy-MM-dd'T'HH:mm:ssZ", where Z is a numeric offset such as +0200. Any other
     * form, or no value at all, gives a null expiry.
     */
    @SerializedName("EXP")
    private String expiryDateTime;

    @SerializedName("REQ")
    private List<Request> requests;

    @SerializedName("G")
    private Guarantor guarantor;

    @Override
    public View getView(ViewGroup parent, LayoutInflater layoutInflater, CacheManager cacheManager) {

        View view = layoutInflater.inflate(R.layout.listitem_patient, parent,false);
        ((ImageView) view.findViewById(R.id.li_patient_icon)).setImageResource(getGenderImageResource());

        TextView nameTextView = view.findViewById(R.id.li_patient_name);
        nameTextView.setText(getName());
        ((TextView) view.findViewById(R.id.li_patient_dob)).setText(getDateOfBirth());
        ((TextView) view.findViewById(R.id.li_patient_id)).setText(getIdNumber());
        ((TextView) view.findViewById(R.id.li_patient_update_datetime)).setText("Last Updated: " + this.getFormattedLastUpdateDateTime());

        // With no cache manager the row keeps the layout's default styling. Otherwise there are
        // three cases. A cached, fully read patient gets a normal typeface on a light grey
        // background. A cached but unread patient keeps the defaults. A patient that is not cached
        // gets a pale grey name.
        if (cacheManager != null) {
            Patient cachedPatient = null;
            try {
                // Any failure while reading the cache is swallowed and treated the same as a
                // patient that is not cached.
                cachedPatient = (Patient) cacheManager.getObject(getGuid(), Patient.class);
            } catch (Exception ex) {}
            if (cachedPatient != null) {
                // Read state comes from the cached copy's requests, not this instance's.
                if (cachedPatient.isRead()) {
                    nameTextView.setTypeface(null, Typeface.NORMAL);
                    view.setBackgroundColor(Color.parseColor("#eceeec"));
                }
            } else {
                nameTextView.setTextColor(Color.parseColor("#babbba"));
            }
        }

        return view;
    }

    @Override
    public Model fromNetwork(String authToken) throws JsonSyntaxException, IOException, Fault {
        return PatriarchService.patient(authToken, getGuid());
    }

    @Override
    public String getJson() {
        return (new Gson()).toJson(this, Patient.class);
    }

    public String getGuid() {
        return guid == null ? "" : guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSurname() {
        return surname == null ? "" : surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getAge() {
        return age == null ? "" : age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getDateOfBirth() {
        return dateOfBirth == null ? "" : dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getGender() {
        return gender == null ? "" : gender;
    }

    /**
     * Only the exact uppercase codes M and F select a gendered icon. Anything else, including null
     * or lowercase, gets the unknown icon.
     */
    public int getGenderImageResource() {
        if (gender != null && gender.equals("M")) {
            return R.drawable.ic_pat_male;
        } else if (gender != null && gender.equals("F")) {
            return R.drawable.ic_pat_female;
        }
        return R.drawable.ic_pat_unknown;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getIdNumber() {
        return idNumber == null ? "" : idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getMri() {
        return mri == null ? "" : mri;
    }

    public void setMri(String mri) {
        this.mri = mri;
    }

    public String getName() {
        // Empty parts still take a slot in the join, so a missing title yields a leading space.
        // Example: title "", first name "JOHN" and surname "SMITH" join to " JOHN SMITH", which
        // becomes " John Smith" after proper-casing.
        String[] nameParts = new String[] {
            TextUtils.isEmpty(getTitle()) ? "" : getTitle(),
            TextUtils.isEmpty(getFirstName()) ? "" : getFirstName(),
            TextUtils.isEmpty(getSurname()) ? "" : getSurname()
        };
        return toProperCase(TextUtils.join(" ", nameParts));
    }

    /**
     * Each run of ASCII letters has its first letter upper-cased and the rest lower-cased. Other
     * characters, such as digits, spaces, hyphens and apostrophes, are copied unchanged. Example:
     * "o'NEIL-smith" becomes "O'Neil-Smith". Letters outside a to z, such as accented ones, are
     * not matched and keep their case.
     */
    public static String toProperCase(String text) {
        StringBuffer buffer = new StringBuffer();
        Pattern pattern = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // The replacement contains only letters, so appendReplacement's special handling of $
            // and backslash never comes into play.
            matcher.appendReplacement(buffer, matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        }
        String properCase = matcher.appendTail(buffer).toString();
        return properCase;
    }

    public String getAgeSexDob() {
        return getAge() + " / " + getGender() + " / " + getDateOfBirth();
    }

    public String getLastUpdateDateTime() {
        return lastUpdateDateTime == null ? "" : lastUpdateDateTime;
    }

    public String getFormattedLastUpdateDateTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
        Date lastUpdateDate = this.getLastUpdateDateTimeAsDate();
        return lastUpdateDate == null ? "" : simpleDateFormat.format(lastUpdateDate);
    }

    public void setLastUpdateDateTime(String lastUpdateDateTime) {
        this.lastUpdateDateTime = lastUpdateDateTime;
    }

    public Date getLastUpdateDateTimeAsDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // The first pattern needs the T separator and milliseconds; if it fails, the
        // space-separated form without milliseconds is tried. A null or empty value reaches here
        // as "", fails both parses and returns null. Both formats read the time in the device's
        // default time zone.
        try {
            return simpleDateFormat.parse(getLastUpdateDateTime());
        } catch (Exception ex) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                return simpleDateFormat.parse(getLastUpdateDateTime());
            } catch (ParseException ex2) {}
        }
        return null;
    }

    public String getEmail() {
        return TextUtils.isEmpty(email) ? NOT_AVAILABLE : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephoneHome() {
        return TextUtils.isEmpty(telephoneHome) ? NOT_AVAILABLE : telephoneHome;
    }

    public void setTelephoneHome(String telephoneHome) {
        this.telephoneHome = telephoneHome;
    }

    public String getTelephoneWork() {
        return TextUtils.isEmpty(telephoneWork) ? NOT_AVAILABLE : telephoneWork;
    }

    public void setTelephoneWork(String telephoneWork) {
        this.telephoneWork = telephoneWork;
    }

    public String getTelephoneMobile() {
        return TextUtils.isEmpty(telephoneMobile) ? NOT_AVAILABLE : telephoneMobile;
    }

    public void setTelephoneMobile(String telephoneMobile) {
        this.telephoneMobile = telephoneMobile;
    }

    @Override
    public Date getExpiryDateTime() {
        if (this.expiryDateTime != null) {
            try {
                SimpleDateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                return jsonDateFormat.parse(this.expiryDateTime);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    public List<Request> getRequests() {
        // The new list is stored on the patient, so items added through the returned list stay
        // here and are serialized.
        if (requests == null) {
            requests = new ArrayList<Request>();
        }
        return requests;
    }

    public void setRequests(List<Request> requests) {
        this.requests = requests;
    }

    /**
     * Walks every request in order and, within each, every result whose code equals testCode. For
     * each match it builds one entry from the request's number and collection date plus the
     * result's own fields. Returns an empty list when nothing matches.
     */
    public List<CumulativeResult> getCumulativeResults(String testCode) {
        List<CumulativeResult> cumulativeResults = new ArrayList<>();
        for (Request request : getRequests()) {
            for (Result result : request.getResults()) {
                if (result.getCode().equals(testCode)) {
                    CumulativeResult cumulativeResult = new CumulativeResult();
                    cumulativeResult.setRequisitionNo(request.getNumber());
                    cumulativeResult.setCollectionDateTime(request.getCollectionDate());
                    cumulativeResult.setValue(result.getValue());
                    cumulativeResult.setUnits(result.getUnits());
                    cumulativeResult.setRange(result.getRange());
                    cumulativeResult.setFlag(result.getFlag());
                    cumulativeResult.setComment(result.getComment());
                    cumulativeResult.setStatus(result.getStatus());
                    cumulativeResult.setSpecimenStatus(result.getSpecimenStatus());
                    cumulativeResults.add(cumulativeResult);
                }
            }
        }
        return cumulativeResults;
    }

    public Guarantor getGuarantor() {
        // Created lazily like requests, so callers always get a non-null guarantor they can change
        // in place.
        if (guarantor == null) {
            guarantor = new Guarantor();
        }
        return guarantor;
    }

    public void setGuarantor(Guarantor guarantor) {
        this.guarantor = guarantor;
    }

    public Boolean isRead()
    {
        // A patient with no requests counts as unread. Otherwise one unread request is enough to
        // make the whole patient unread.
        if (getRequests().size() == 0) return false;
        for (Request request : this.getRequests()) {
            if (!request.isRead()) return false;
        }
        return true;
    }

    /**
     * Sorts the newest update first and puts missing or unparseable dates last. Example: if this
     * patient was updated later than the other, lhs.compareTo(rhs) is 1, negated to -1, so this
     * patient comes first.
     */
    @Override
    public int compareTo(Patient patient) {
        Date lhs = this.getLastUpdateDateTimeAsDate();
        Date rhs = patient.getLastUpdateDateTimeAsDate();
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
        // The JSON is gzip-compressed before writing. If compression throws, nothing is written to
        // the parcel.
        String json = new Gson().toJson(this);
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteOutputStream);
            gzipOutputStream.write(json.getBytes());
            gzipOutputStream.close();
            // The length is written first so the reader can size its array, because
            // Parcel.readByteArray needs an array of exactly the written length. The reads in
            // CREATOR must follow the same order: the int, then the bytes.
            parcel.writeInt(byteOutputStream.toByteArray().length);
            parcel.writeByteArray(byteOutputStream.toByteArray());
        } catch (IOException ex) {}
    }

    public static final Parcelable.Creator<Patient> CREATOR = new Parcelable.Creator<Patient>()
    {
        @Override
        public Patient createFromParcel(Parcel parcel) {
            try {
                byte[] bytes = new byte[parcel.readInt()];
                parcel.readByteArray(bytes);
                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
                GZIPInputStream gzipInputStream = new GZIPInputStream(byteInputStream);
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(gzipInputStream, "UTF-8"));
                // Line breaks are re-added between lines. Outside string values they are only
                // whitespace to Gson.
                String json = reader.readLine();
                while (json != null) {
                    builder.append(json);
                    builder.append('\n');
                    json = reader.readLine();
                }
                return new Gson().fromJson(builder.toString(), Patient.class);
            } catch (IOException ex) {
                // A decompression failure yields null instead of an exception.
                return null;
            }
        }

        @Override
        public Patient[] newArray(int i) {
            return new Patient[i];
        }
    };
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Cacheable">
    @Override
    public String getCacheId() {
        // This is the same key getView uses for its cache lookup, so cached entries are matched by
        // guid.
        return getGuid();
    }

    @Override
    public Date getCacheDateTime() {
        // This may be null when the update time cannot be parsed.
        return getLastUpdateDateTimeAsDate();
    }

    @Override
    public byte[] toByteArray() {
        Gson gson = new Gson();
        // Plain uncompressed JSON, unlike the gzip form used for parcels.
        return gson.toJson(this).getBytes();
    }

    @Override
    public Cacheable fromByteArray(byte[] byteArray) {
        Gson gson = new Gson();
        return gson.fromJson(new String(byteArray), Patient.class);
    }
    // </editor-fold>
}
