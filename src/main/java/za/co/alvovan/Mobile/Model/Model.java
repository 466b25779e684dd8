/*
 * Serves as the base type for parcelable records, with a TYPE field that Gson fills from JSON,
 * plus static helpers that work on any record. newInstance parses JSON and picks the concrete
 * class from the TYPE value, accepting only the patient codes. getCacheId and getCacheFreshness
 * return a Patient's GUID and last-update time, and null for any other type. newIntent builds the
 * activity intent for opening a Patient or a Request. Subclasses supply fetching, a list row view
 * and their JSON form.
 */
package za.co.alvovan.Mobile.Model;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.util.cache.CacheManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Date;

import za.co.alvovan.Accounts.Model.Fault;
import za.co.alvovan.Mobile.PatientActivity;
import za.co.alvovan.Mobile.RequestActivity;

public abstract class Model implements Parcelable {

    @SerializedName("TYPE")
    private String type;
    public String getType() {
        return this.type;
    }
    public void setType(String type) {
        this.type = type;
    }

    private CacheManager cache;

    /**
     * Fetches the full record for this item using the session id. SyncAdapter calls this for each
     * list entry that is not yet cached.
     */
    public abstract Model fromNetwork(String sid) throws JsonSyntaxException, IOException, Fault;

    public static String getCacheId(Model model) {
        if (model instanceof Patient) {
            Patient patient = (Patient) model;
            return patient.getGuid();
        }

        return null;
    }

    public static Date getCacheFreshness(Model model) {
        if (model instanceof Patient) {
            Patient patient = (Patient) model;
            return patient.getLastUpdateDateTimeAsDate();
        }

        return null;
    }

    public static Model newInstance(String json) throws JsonSyntaxException {
        // JsonParser throws JsonSyntaxException on malformed text, and that exception passes
        // straight to the caller.
        return newInstance(new JsonParser().parse(json));
    }

    public static Model newInstance(JsonElement jsonElement) throws JsonSyntaxException {
        String typeName = null;

        // A non-object element leaves typeName null and falls through to the exception below.
        if (jsonElement.isJsonObject()) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            typeName = jsonObject.get("TYPE").getAsString();
        }

        if (typeName == null) {
            throw new JsonSyntaxException("Model type could not be determined");
        }

        // Only patient records are supported
        if (typeName.equals("P") || typeName.equals("PAT"))
            return new Gson().fromJson(jsonElement, Patient.class);

        // Any other TYPE value fails, and its code appears in the message.
        throw new JsonSyntaxException("Unknown model type (" + typeName + ")");
    }

    public static Intent newIntent(Context context, Object object) {
        // The classes are matched exactly, so a subclass of Patient or Request gets null.
        if (object.getClass() == Patient.class) {
            Patient pObject = (Patient) object;

            Intent callIntent = new Intent();

            callIntent.setClass(context, PatientActivity.class);
            // The activity receives only the GUID under "patientGuid", not the record itself.
            callIntent.putExtra("patientGuid", pObject.getGuid());

            return callIntent;
        }
        else if (object.getClass() == Request.class) {
            Request rObject = (Request) object;

            Intent callIntent = new Intent();

            // The Request intent carries no extras.
            callIntent.setClass(context, RequestActivity.class);

            return callIntent;
        }

        return null;
    }

    public abstract View getView(ViewGroup parent, LayoutInflater layoutInflater, CacheManager cache);

    public abstract String getJson();
}
