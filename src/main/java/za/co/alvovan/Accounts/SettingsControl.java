/*
 * Base for one settings row, sending reads and writes either to a SharedPreferences file named
 * after the account (for local-only items) or to AuthService with the owning activity's sid. Each
 * request method reports through the matching abstract callback on success, or through an error
 * method that shows a toast by default. Local reads call back before the method returns; remote
 * ones call back later, when the request completes. addValue and removeValue always go to the
 * server.
 */
package za.co.alvovan.Accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.util.net.http.ObjectRequestCallback;
import androidx.util.net.http.Request;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Accounts.Model.SettingsItem;

/**
 * This defines a control for use in editing parameter variables in the settings activity.
 * Since most of the individual parameters are similar, we can define one model control class
 * The root of this class defines the functionality required, including calls to the
 * web service api for setting, and getting values
 *
 */
public abstract class SettingsControl {
    /**
     * Supplies the context, account name and current sid for every request.
     */
    private SettingsActivity activity;
    private View view;
    /**
     * Its id is the key both in local preferences and in server calls; it also carries the
     * local-only flag and the defaults.
     */
    public SettingsItem item;


    public SettingsControl(SettingsActivity activity, SettingsItem item){
        this.activity = activity;
        this.item = item;
    }





    /**
     * Returns a View displaying the current setting value, and
     * the associated label for this control.
     * @param container parent view group
     * @param inflater the inflater to use for our layout
     * @return the view for this control
     */
    public View getView(ViewGroup container, LayoutInflater inflater){
        return this.view;
    }


    public abstract void onGetValue(String value);
    public abstract void onGetValues(List<String> values);
    public abstract void onSetValue();
    public abstract void onAddValue();
    public abstract void onRemoveValue();


    /**
     * The get and set error toasts append the exception message; the add and remove toasts show
     * fixed text only.
     */
    public void onGetValueError(Throwable e){
        Toast.makeText(activity, "Failed to get value!" + e.getMessage(), Toast.LENGTH_LONG).show();
    }

    public void onSetValueError(Throwable e){
        Toast.makeText(activity, "Failed to set value! " + e.getMessage(), Toast.LENGTH_LONG).show();
    }


    public void onAddValueError(Throwable e){
        Toast.makeText(activity, "Failed to add value!", Toast.LENGTH_LONG).show();
    }


    public void onRemoveValueError(Throwable e){
        Toast.makeText(activity, "Failed to remove value!", Toast.LENGTH_LONG).show();
    }

    /**
     * Get Values
     */
    public void getValues(){

        if(this.item.isLocalOnly()){
            // Private preferences file named after the account, so each account keeps its own
            // local values.
            SharedPreferences sp = activity.getApplicationContext().getSharedPreferences(activity.account.name, Context.MODE_PRIVATE);

            // The defaults form the fallback set returned when nothing is stored under the item's
            // id; a HashSet drops duplicate defaults and keeps no order.
            Set<String> values = new HashSet<String>();
            if(item.getDefaults() != null)
                values.addAll(item.getDefaults());


            List<String> l = new ArrayList<String>();
            // Copied into a list for the callback, in the set's iteration order.
            l.addAll(sp.getStringSet(item.getId(), values));

            this.onGetValues(l);


        } else {
            // sid is read when the call is made, so a token refreshed by acquireSid applies from
            // then on.
            AuthService.getSettingValues(activity.sid, item.getId(), new ObjectRequestCallback<List<String>>() {
                @Override
                public void onObject(final Request request, final List<String> value) {
                    SettingsControl.this.onGetValues(value);
                }

                @Override
                public void onError(final Request request, final Throwable e) {
                    SettingsControl.this.onGetValueError(e);
                }
            });
        }
    }



    /**
     *
     * @param sp The sharedpreferences store for the local alvovan account
     * @param key Variable key to fetch
     * @param def default value for string variable
     * @return value
     */
    protected String getLocalValue(SharedPreferences sp, String key, String def){
        // Protected hook so subclasses can change how a local value is read.
        return sp.getString(key, def);
    }






    /**
     * Get value
     */
    public void getValue(){

        if(this.item.isLocalOnly()){
            SharedPreferences sp = activity.getApplicationContext().getSharedPreferences(activity.account.name, Context.MODE_PRIVATE);

            // Defaults ["a","b"] become "a,b"; with no defaults, an empty string is the fallback.
            String def = item.getDefaults() == null ? "" : TextUtils.join(",", item.getDefaults());

            String value = this.getLocalValue(sp, item.getId(), def);


            Log.i("Control", activity.account.name + ": GetValue(): " + item.getId() + "=" + value);
            this.onGetValue(value);

        } else {
            AuthService.getSettingValue(activity.sid, item.getId(), new ObjectRequestCallback<String>() {
                @Override
                public void onObject(final Request request, final String value) {
                    SettingsControl.this.onGetValue(value);
                }

                @Override
                public void onError(final Request request, final Throwable e) {
                    SettingsControl.this.onGetValueError(e);
                }
            });
        }
    }



    /**
     * Stages the value as a string under the item's id; nothing is written until setValue commits
     * the editor.
     */
    protected void setLocalValue(SharedPreferences.Editor editor, String key, String value){
        editor.putString(this.item.getId(), value);
    }


    /**
     * setValue(String value)
     * @param value
     */
    public void setValue(String value){
        if(this.item.isLocalOnly()){
            SharedPreferences sp = activity.getApplicationContext().getSharedPreferences(activity.account.name, Context.MODE_PRIVATE);
            Log.i("Control", "Setting " + item.getId() + "=" + value);


            // commit writes synchronously; unlike the remote path, the local path does not call
            // onSetValue.
            SharedPreferences.Editor editor = sp.edit();
            setLocalValue(editor, item.getId(), value);
            editor.commit();
        } else {
            AuthService.setSettingValue(activity.sid, item.getId(), value, new ObjectRequestCallback<Boolean>() {
                @Override
                public void onObject(final Request request, final Boolean value) {
                    SettingsControl.this.onSetValue();
                }

                @Override
                public void onError(final Request request, final Throwable e) {
                    SettingsControl.this.onSetValueError(e);
                }
            });
        }
    }


    /**
     * Ignores isLocalOnly and always calls the server; the returned task lets the caller track or
     * cancel the request.
     */
    public AsyncTask<?,?,?> addValue(String value){
        return AuthService.addSettingValue(activity.sid, item.getId(), value, new ObjectRequestCallback<Boolean>() {
                @Override
                public void onObject(final Request request, final Boolean values) {
                    SettingsControl.this.onAddValue();
                }

                @Override
                public void onError(final Request request, final Throwable e) {
                    SettingsControl.this.onAddValueError(e);
                }
        });
    }


    /**
     * removeValue
     * @param value
     * @return the task running the request
     */
    public AsyncTask<?,?,?> removeValue(String value){
        // Like addValue, always a server call, reported through onRemoveValue or
        // onRemoveValueError.
        return AuthService.removeSettingValue(activity.sid, item.getId(), value, new ObjectRequestCallback<Boolean>() {
            @Override
            public void onObject(final Request request, final Boolean values) {
                SettingsControl.this.onRemoveValue();
            }

            @Override
            public void onError(final Request request, final Throwable e) {
                SettingsControl.this.onRemoveValueError(e);
            }
        });
    }






}
