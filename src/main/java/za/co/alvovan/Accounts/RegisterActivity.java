/*
 * Runs a registration screen. It loads the realms from AuthService, then loads the registration
 * types for the chosen realm, then submits the realm, the type and the text the user typed as a
 * registration. The path runs fetchRealms, populateRealms, fetchRegistrationTypes,
 * populateRegistrationTypes and showForm, and handleRegister ends it by handing the returned
 * Registration to VerifyActivity. The activityState field records which request was started last,
 * so handleRetry can repeat that request after a failure. The fetched lists and spinner positions
 * go into the instance-state bundle, so a recreated activity rebuilds the form without fetching
 * again.
 */
package za.co.alvovan.Accounts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.util.net.http.ObjectRequestCallback;
import androidx.util.net.http.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Accounts.Model.Realm;
import za.co.alvovan.Accounts.Model.RealmsResponse;
import za.co.alvovan.Accounts.Model.Registration;
import za.co.alvovan.Accounts.Model.RegistrationType;

public class RegisterActivity extends Activity {
    private static final String TAG = "Accounts.ResigterActivity";

    /**
     * Bundle keys written together by onSaveInstanceState and read back in onCreate. Both sides
     * must use these same constants, or a restore finds nothing and falls back to a fresh fetch.
     */
    private static final String PARAM_REALMS = "realms";
    private static final String PARAM_REALM_SELECTED = "realm.selected";
    private static final String PARAM_REGISTRATION_TYPES = "registrationTypes";
    private static final String PARAM_REG_TYPE_SELECTED = "registrationType.selected";

    private Spinner spinner_Realms;
    private Spinner spinner_RegistrationTypes;
    private EditText editText_query;

    /**
     * Backing lists for the two spinners. They are assigned only in populateRealms and
     * populateRegistrationTypes, so each list is the one its adapter was built from. They stay
     * null until the first fetch or restore.
     */
    private List<Realm> realms;
    private List<RegistrationType> registrationTypes;
    /**
     * Position of the realm whose registration types were last fetched. It starts at 0 on a fresh
     * start and is restored from state, or set to -1 if the key is missing. The realm listener
     * compares against it, so when the spinner reports position 0 while this is still 0, no fetch
     * is made.
     */
    private int realmSelected;
    private int regTypeSelected;

    /**
     * Names the network request in flight, so handleRetry knows what to repeat. REQUEST_NULL means
     * there is nothing to retry, and the switch then does nothing.
     */
    public enum RetryState {
        REQUEST_NULL, REQUEST_REALMS, REQUEST_REGISTRATION_TYPES, REQUEST_REGISTER
    }
    /**
     * Set just before each request starts, and reset to REQUEST_NULL once the registration types
     * have loaded.
     */
    public RetryState activityState = RetryState.REQUEST_NULL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        spinner_Realms = findViewById(R.id.realm);
        spinner_RegistrationTypes = findViewById(R.id.registration_types);
        editText_query = findViewById(R.id.mnemonic_edit);

        // Loading is shown first, so the empty form and the button bar stay hidden until both
        // lists are available.
        showLoading();

        editText_query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i(TAG, "Clearing error");
                // Any edit clears the error that handleRegister sets when the field is submitted
                // empty.
                editText_query.setError(null);
            }
        });

        spinner_Realms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // realms is the same list the adapter was built from, so the spinner position
                // indexes it directly.
                Realm realm = realms.get(position);
                Log.i(TAG, "spinner_Realms: selected "+ realm.getRealm());
                // A fetch happens only when the position differs from the realm already loaded. A
                // repeated callback for the same realm therefore does not reload the types and
                // reset the type selection.
                if (position != realmSelected) {
                    fetchRegistrationTypes(realm.getRealm());
                    realmSelected = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinner_RegistrationTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Copies the selected type's prompt into the message2 label, so the instruction
                // text follows whichever type is picked.
                RegistrationType t = (RegistrationType)spinner_RegistrationTypes.getSelectedItem();
                TextView textView = (TextView)findViewById(R.id.message2);
                textView.setText(t.getPrompt());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Missing positions default to -1, which the populate methods treat as keeping the
        // spinner's own default selection.
        if (savedInstanceState != null) {
            Log.i(TAG, "Retrieving realms from state");
            realms = savedInstanceState.getParcelableArrayList(PARAM_REALMS);
            realmSelected = savedInstanceState.getInt(PARAM_REALM_SELECTED, -1);
            registrationTypes = savedInstanceState.getParcelableArrayList(PARAM_REGISTRATION_TYPES);
            regTypeSelected = savedInstanceState.getInt(PARAM_REG_TYPE_SELECTED, -1);
        }

        // Restores only when both lists came back. onSaveInstanceState writes all four keys or
        // none, so any other case starts the network chain.
        if (realms != null && registrationTypes != null) {
            Log.i(TAG, "load realms with selection " + Integer.toString(realmSelected));
            populateRealms(realms, realmSelected);
            Log.i(TAG, "load registration types with selection " + Integer.toString(regTypeSelected));
            populateRegistrationTypes(registrationTypes, regTypeSelected);
            showForm();
        } else {
            fetchRealms();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only once both lists exist. State saved while a fetch is pending is skipped, so
        // onCreate fetches again after recreation.
        if (realms != null && registrationTypes != null) {
            // Save current realm and registration type data
            outState.putParcelableArrayList(PARAM_REALMS, (ArrayList<Realm>)realms);
            // Stores the spinner's live position rather than realmSelected, so a restore reselects
            // what the user actually sees.
            outState.putInt(PARAM_REALM_SELECTED, spinner_Realms.getSelectedItemPosition());

            outState.putParcelableArrayList(PARAM_REGISTRATION_TYPES, (ArrayList<RegistrationType>)registrationTypes);
            outState.putInt(PARAM_REG_TYPE_SELECTED, spinner_RegistrationTypes.getSelectedItemPosition());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Repeats the request named by activityState. For registration types the realm is read from
     * the spinner, so the retry uses the current selection.
     */
    public void handleRetry(View view) {
        switch (activityState) {
            case REQUEST_REALMS:
                fetchRealms();
                break;
            case REQUEST_REGISTRATION_TYPES:
                Realm realm = (Realm)spinner_Realms.getSelectedItem();
                fetchRegistrationTypes(realm.getRealm());
                break;
            case REQUEST_REGISTER:
                // The form and button bar are shown again before resubmitting, because the inline
                // retry hid the button bar and handleRegister swaps the button for progress inside
                // it.
                showForm();
                handleRegister(null);
                break;
        }
    }

    /**
     * The loading, retry, form and button_bar views act as exclusive screen states. Each of
     * showLoading, showRetry and showForm sets all four, so one call fully defines what is
     * visible.
     */
    public void showLoading() {
        ((LinearLayout)findViewById(R.id.loading)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.retry)).setVisibility(View.GONE);
        ((ScrollView)findViewById(R.id.form)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.button_bar)).setVisibility(View.GONE);
    }

    /**
     * With full true, the retry panel fills the screen horizontally, the divider is hidden and the
     * form is hidden; the list fetches use this. With full false, the panel wraps its content with
     * the divider shown and the form stays visible, so typed input remains on screen after a
     * network error while registering.
     */
    public void showRetry(boolean full) {
        ((LinearLayout)findViewById(R.id.loading)).setVisibility(View.GONE);

        LinearLayout retryLayout = (LinearLayout)findViewById(R.id.retry);
        retryLayout.setVisibility(View.VISIBLE);
        View retryDivider = findViewById(R.id.retry_divider);
        if (full) {
            retryLayout.setOrientation(LinearLayout.HORIZONTAL);
            retryLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            retryDivider.setVisibility(View.GONE);
        } else {
            retryLayout.setOrientation(LinearLayout.VERTICAL);
            retryLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            retryDivider.setVisibility(View.VISIBLE);
        }

        ((ScrollView)findViewById(R.id.form)).setVisibility(full ? View.GONE : View.VISIBLE);
        ((LinearLayout)findViewById(R.id.button_bar)).setVisibility(View.GONE);
    }

    public void showForm() {
        ((LinearLayout)findViewById(R.id.loading)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.retry)).setVisibility(View.GONE);
        ((ScrollView)findViewById(R.id.form)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.button_bar)).setVisibility(View.VISIBLE);
    }

    public void showRegisterProgress() {
        ((Button)findViewById(R.id.register_button)).setVisibility(View.GONE);
        ((ProgressBar)findViewById(R.id.register_progress)).setVisibility(View.VISIBLE);
    }

    public void hideRegisterProgress() {
        ((Button)findViewById(R.id.register_button)).setVisibility(View.VISIBLE);
        ((ProgressBar)findViewById(R.id.register_progress)).setVisibility(View.GONE);
    }

    /**
     * Starts the load chain. On success it fills the realm spinner at the server's suggested
     * index, then fetches types for whichever realm ended up selected. Any error shows the
     * full-screen retry.
     */
    public void fetchRealms() {
        activityState = RetryState.REQUEST_REALMS;
        AuthService.realms(new ObjectRequestCallback<RealmsResponse>() {
            @Override
            public void onObject(Request request, RealmsResponse results) {
                populateRealms(results.getRealms(), results.getSuggestedIndex());
                // The realm is read back from the spinner instead of indexing results, so a
                // suggested index of -1 falls back to the spinner's default item.
                Realm realm = (Realm) spinner_Realms.getSelectedItem();
                fetchRegistrationTypes(realm.getRealm());
            }

            @Override
            public void onError(Request request, Throwable ex) {
                showRetry(true);
            }
        });
    }

    /**
     * Only this success path shows the form and clears activityState, so the form appears only
     * after both lists are in place.
     */
    public void fetchRegistrationTypes(String realm) {
        activityState = RetryState.REQUEST_REGISTRATION_TYPES;
        AuthService.registrationTypes(realm, new ObjectRequestCallback<List<RegistrationType>>() {
            @Override
            public void onObject(Request request, List<RegistrationType> results) {
                // Passing -1 keeps the new adapter's default type, because a type position from a
                // previous realm has no meaning for the new list.
                populateRegistrationTypes(results, -1);
                showForm();
                activityState = RetryState.REQUEST_NULL;
            }

            @Override
            public void onError(Request request, Throwable ex) {
                showRetry(true);
            }
        });
    }

    /**
     * Shows a non-network failure on ErrorMessageActivity with register-specific title and action
     * strings; message and details are passed through unchanged.
     */
    private void registrationError(String message, String details) {
        Resources resources = getResources();
        ErrorMessageActivity.show(
                this,
                resources.getString(R.string.account_register_error_activity_title),
                resources.getString(R.string.account_register_error_action),
                message, details);
    }

    /**
     * Validates the input and submits it. An empty or null query puts the selected type's prompt
     * on the field as an error and focuses it, and no request is made.
     */
    public void handleRegister(View view) {
        final Realm realm = (Realm)spinner_Realms.getSelectedItem();
        final RegistrationType registrationType = (RegistrationType)spinner_RegistrationTypes.getSelectedItem();
        final String query = editText_query.getText().toString();

        if (TextUtils.isEmpty(query)) {
            editText_query.setError(registrationType.getPrompt());
            editText_query.requestFocus();
        } else {
            showRegisterProgress();
            // Set before the call, so a retry after a connection failure resubmits the same form.
            activityState = RetryState.REQUEST_REGISTER;
            AuthService.register(realm.getRealm(), registrationType.getRegistrationType(), query, new ObjectRequestCallback<Registration>() {
                @Override
                public void onObject(Request request, Registration reg) {
                    onRegisterResponse(reg);
                }

                @Override
                public void onError(Request request, Throwable ex) {
                    hideRegisterProgress();
                    // An IOException is treated as a connection problem and offers the inline
                    // retry above the form. Any other failure opens the error screen with the
                    // exception's message.
                    if (ex instanceof IOException)
                        showRetry(false);
                    else
                        registrationError(ex.getMessage(), null);
                }
            });
        }
    }

    /**
     * Stores the list and binds a new adapter. A selection of -1 leaves the spinner at its default
     * position.
     */
    public void populateRealms(List<Realm> results, int selection) {
        realms = results;
        RealmAdapter adapter = new RealmAdapter(this, results);
        spinner_Realms.setAdapter(adapter);
        if (selection != -1) {
            spinner_Realms.setSelection(selection);
        }
    }

    public void populateRegistrationTypes(List<RegistrationType> results, int selection) {
        registrationTypes = results;
        RegistrationTypeAdapter adapter = new RegistrationTypeAdapter(this, results);
        spinner_RegistrationTypes.setAdapter(adapter);
        if (selection != -1) {
            spinner_RegistrationTypes.setSelection(selection);
        }
    }

    /**
     * Passes the Registration under the "registration" extra and finishes this activity, so Back
     * from the verify screen does not return to the filled-in form.
     */
    public void onRegisterResponse(Registration reg) {
        Intent intent = new Intent();
        intent.setClass(this, VerifyActivity.class);
        intent.putExtra("registration", reg);
        startActivity(intent);

        finish();
    }
}
