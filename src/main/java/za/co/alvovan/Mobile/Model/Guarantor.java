/*
 * Holds a person's name, ID number, insurer, policy number, email and three phone numbers, with
 * Gson names taken from short JSON keys. The contact getters turn a null or empty value into
 * display text, and getName joins surname and first name with a comma. The fetch, cache and view
 * hooks inherited from Model each return null here. Parcelling round-trips the object through one
 * Gson JSON string.
 */
package za.co.alvovan.Mobile.Model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.util.cache.CacheManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Guarantor extends Model {

    @SerializedName("SN")
    private String surname;
    public String getSurname() {
        return surname;
    }
    public void setSurname(String surname) {
        this.surname = surname;
    }

    @SerializedName("FN")
    private String firstName;
    public String getFirstName() {
        return firstName;
    }
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @SerializedName("I#")
    private String idNumber;
    public String getIdNumber() {
        return idNumber;
    }
    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    @SerializedName("MA")
    private String insurer;
    public String getInsurer() {
        return insurer;
    }
    public void setInsurer(String insurer) {
        this.insurer = insurer;
    }

    @SerializedName("MN")
    private String policyNo;
    public String getPolicyNo() {
        return policyNo;
    }
    public void setPolicyNo(String policyNo) {
        this.policyNo = policyNo;
    }

    @SerializedName("EM")
    private String email;

    /**
     * Only the email getter and the three phone getters use this. Gson reads fields, not getters,
     * so getJson and parcels keep the stored empty value rather than this text.
     */
    private static final String NOT_AVAILABLE = "NOT AVAILABLE";

    public String getEmail() {
        return
                !TextUtils
                        .isEmpty(this.email) ?
                        this.email : NOT_AVAILABLE;
    }
    public void setEmail(String email) {
        this.email = email;
    }

    @SerializedName("TH")
    private String telephoneHome;
    public String getTelephoneHome() {
        return
                !TextUtils
                        .isEmpty(this.telephoneHome) ?
                        this.telephoneHome : NOT_AVAILABLE;
    }
    public void setTelephoneHome(String telephoneHome) {
        this.telephoneHome = telephoneHome;
    }

    @SerializedName("TW")
    private String telephoneWork;
    public String getTelephoneWork() {
        return
                !TextUtils
                        .isEmpty(this.telephoneWork) ?
                        this.telephoneWork : NOT_AVAILABLE;
    }
    public void setTelephoneWork(String telephoneWork) {
        this.telephoneWork = telephoneWork;
    }

    @SerializedName("TM")
    private String telephoneMobile;
    public String getTelephoneMobile() {
        return
                !TextUtils
                        .isEmpty(this.telephoneMobile) ?
                        this.telephoneMobile : NOT_AVAILABLE;
    }
    public void setTelephoneMobile(String telephoneMobile) {
        this.telephoneMobile = telephoneMobile;
    }

    /**
     * Missing parts become empty strings, so the comma is always present: surname "A" alone gives
     * "A,", and neither part gives ",".
     */
    public String getName() {
        return
                TextUtils.join(
                        ",",
                        new String[] {
                                (TextUtils.isEmpty(getSurname()) ? "" : getSurname()),
                                (TextUtils.isEmpty(getFirstName()) ? "" : getFirstName())
                        }
                );
    }

    public Guarantor() {
        super();
    }

    @Override
    public String getJson() {
        // Writes the raw fields, so empty contact fields stay empty in the JSON instead of reading
        // "NOT AVAILABLE".
        return new Gson().toJson(this, Guarantor.class);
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

    @Override
    public View getView(ViewGroup parent, LayoutInflater layoutInflater, CacheManager cache) {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The whole object becomes one JSON string, and CREATOR must read back that same single
        // string.
        parcel.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Guarantor> CREATOR
            = new Parcelable.Creator<Guarantor>() {
        public Guarantor createFromParcel(Parcel parcel) {
            return new Gson().fromJson(parcel.readString(), Guarantor.class);
        }

        public Guarantor[] newArray(int i) {
            return new Guarantor[i];
        }
    };
}
