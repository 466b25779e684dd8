/*
 * Runs the sign-in screen of an account-authenticator activity. It loads realms into a spinner,
 * sends the username, password, realm and app version name to AuthService, then fetches a license
 * summary that the user must accept before the account is stored. Control moves through
 * asynchronous callbacks: fetchRealms leads to populateRealms, and handleLogin leads to
 * AuthService.login, then getLicense, onLicenseResponse, onClick, acceptLicense and finishLogin.
 * The activityState field records which request the retry button should repeat, while sid and
 * version carry values from earlier responses to acceptLicense. The loading, retry and form panes
 * are switched by showLoading, showRetry and showForm.
 */
package za.co.alvovan.Accounts;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.util.net.http.ObjectRequestCallback;
import androidx.util.net.http.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Accounts.Model.GenericResponse;
import za.co.alvovan.Accounts.Model.License;
import za.co.alvovan.Accounts.Model.Realm;
import za.co.alvovan.Accounts.Model.RealmsResponse;
import za.co.alvovan.Accounts.Model.SessionResponse;

/**
 * The activity is itself the click listener for both buttons of the license dialog built in
 * onLicenseResponse.
 */
public class LoginActivity extends AccountAuthenticatorActivity implements DialogInterface.OnClickListener {

    private static final String TAG = "Accounts.LoginActivity";

    /**
     * Keys used only in the saved-instance Bundle, so that a recreated activity can restore the
     * fetched realm list and spinner position without another network request.
     */
    private static final String PARAM_REALMS = "realms";
    private static final String PARAM_REALM_SELECTED = "realm.selected";

    /**
     * Keys for extras on the launching intent; onCreate reads realm, username and password under
     * these names to prefill the form.
     */
    public static final String PARAM_REALM = "realm";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_AUTHTOKEN_TYPE = "authTokenType";
    public static final String PARAM_CONFIRM_CREDENTIALS = "confirmCredentials";

    /**
     * Finite state machine represents the state of the activity
     */
    public enum RetryState {
        REQUEST_NULL,
        REQUEST_REALMS,
        REQUEST_LOGIN,
        REQUEST_LICENSE
    }

    /**
     * Starts as REQUEST_NULL, for which handleRetry does nothing. fetchRealms sets REQUEST_REALMS,
     * and handleLogin and the Accept button set REQUEST_LOGIN, so a later retry repeats the last
     * request that was started.
     */
    public RetryState activityState = RetryState.REQUEST_NULL;

    private AccountManager accountManager;

    private List<Realm> realms;

    /**
     * Realm hint from the launching intent, used only by fetchRealms to choose the initial spinner
     * selection; handleLogin and finishLogin read the spinner instead.
     */
    private String realm;
    /**
     * Session GUID from the login response, kept so that acceptLicense can send it and finishLogin
     * can store it as the auth token.
     */
    private String sid;
    /**
     * License version taken from onLicenseResponse and sent back unchanged to acceptLicense.
     */
    private int version;

    private Spinner spinner_Realms;
    private EditText editText_username;
    private EditText editText_password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_login);

        // Obtain account manager
        accountManager = AccountManager.get(this);

        // Obtain Intent from which we were launched
        Intent intent = getIntent();

        // Get username and password from extras Bundle on intent
        String username = intent.getStringExtra(PARAM_USERNAME);
        realm = intent.getStringExtra(PARAM_REALM);
        String password = intent.getStringExtra(PARAM_PASSWORD);

        // Get references to form elements
        spinner_Realms = (Spinner) findViewById(R.id.realm);
        editText_username = (EditText) findViewById(R.id.account_login_activity_username_edit);
        editText_password = (EditText) findViewById(R.id.account_login_activity_password_edit);

        // Clearing the error on every edit removes a validation or "Authentication Failure!"
        // message from handleLogin as soon as the user changes the field.
        editText_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editText_username.setError(null);
            }
        });

        editText_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editText_password.setError(null);
            }
        });

        if (!TextUtils.isEmpty(username)) {
            editText_username.setText(username);
        }

        if (!TextUtils.isEmpty(password)) {
            editText_password.setText(password);
        }

        // Position 0 is used when there is no saved state, or when the saved Bundle holds no
        // selection.
        int realm_index = 0;

        if (savedInstanceState != null) {
            Log.i(TAG, "Retrieving realms from state");
            realms = savedInstanceState.getParcelableArrayList(PARAM_REALMS);
            realm_index = savedInstanceState.getInt(PARAM_REALM_SELECTED);
        }

        // After recreation the restored list is reused with its saved position. On first launch,
        // or if the realms had not loaded before the state was saved, they are fetched again.
        if (realms != null) {
            populateRealms(realms, realm_index);
        } else {
            fetchRealms();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState()");
        if (realms != null) {
            Log.i(TAG, " ... Storing realms");
            outState.putParcelableArrayList(PARAM_REALMS, (ArrayList<Realm>) realms);
            Log.i(TAG, " ... Storing realm selection");
            // The position is stored only together with the list, so it always indexes the same
            // list that is restored with it.
            outState.putInt(PARAM_REALM_SELECTED, spinner_Realms.getSelectedItemPosition());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Repeats the step recorded in activityState: REQUEST_REALMS fetches the realms again, and
     * REQUEST_LOGIN shows the form and resends the login with the values still in the fields. Any
     * other state leaves the screen unchanged.
     */
    public void handleRetry(View view) {
        switch (activityState) {
            case REQUEST_REALMS: {
                fetchRealms();
                break;
            }
            case REQUEST_LOGIN: {
                showForm();
                handleLogin(null);
                break;
            }
        }
    }

    private void fetchRealms() {
        // The state is set before the request, so that a failure leaves the retry button pointing
        // at this fetch.
        activityState = RetryState.REQUEST_REALMS;

        showLoading();

        AuthService.realms(new ObjectRequestCallback<RealmsResponse>() {
            @Override
            public void onObject(Request request, RealmsResponse response) {

                // For example, if the intent named a realm, getRealmIndex(realm) replaces the
                // suggested index. Without an intent hint, the suggested index is kept.
                int realm_index = response.getSuggestedIndex();

                if (realm != null) { // intent might contain a suggestion for realm
                    realm_index = response.getRealmIndex(realm);
                }

                populateRealms(response.getRealms(), realm_index);
            }

            @Override
            public void onError(Request request, Throwable t) {
                // The retry is full screen because the form cannot be used until the realms exist.
                showRetry(true);
            }

        });
    }

    /**
     * Casts the selected spinner item to Realm, which relies on populateRealms having installed a
     * RealmAdapter over Realm objects.
     */
    private String getRealm() {
        if (spinner_Realms != null) {
            return ((Realm) spinner_Realms.getSelectedItem()).getRealm();
        }
        return null;
    }

    private String getUsername() {
        if (editText_username != null) {
            return editText_username.getText().toString();
        }
        return null;
    }

    private String getPassword() {
        if (editText_password != null) {
            return editText_password.getText().toString();
        }
        return null;
    }

    /**
     * Shows only the loading pane and hides the retry pane, the form and the button bar while the
     * realms are being fetched.
     */
    public void showLoading() {
        LinearLayout loadingPane = (LinearLayout) findViewById(R.id.loading);
        LinearLayout retryPane = (LinearLayout) findViewById(R.id.retry);
        ScrollView scrollView = (ScrollView) findViewById(R.id.form);
        LinearLayout buttonBar = (LinearLayout) findViewById(R.id.button_bar);

        loadingPane.setVisibility(View.VISIBLE);
        retryPane.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        buttonBar.setVisibility(View.GONE);

    }

    /**
     * In full-screen mode the retry pane fills the screen horizontally and the form is hidden.
     * Otherwise the pane wraps its content vertically, with a divider, beside the still-visible
     * form, so typed values stay on screen. The button bar is hidden in both cases, so the login
     * button is reachable again only through showForm.
     */
    public void showRetry(boolean fullscreen) {
        LinearLayout loadingPane = (LinearLayout) findViewById(R.id.loading);
        LinearLayout retryPane = (LinearLayout) findViewById(R.id.retry);
        ScrollView scrollView = (ScrollView) findViewById(R.id.form);
        LinearLayout buttonBar = (LinearLayout) findViewById(R.id.button_bar);

        View divider = findViewById(R.id.retry_divider);

        loadingPane.setVisibility(View.GONE);
        retryPane.setVisibility(View.VISIBLE);

        if (fullscreen) {

            retryPane.setOrientation(LinearLayout.HORIZONTAL);
            retryPane.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            divider.setVisibility(View.GONE);

        } else {

            retryPane.setOrientation(LinearLayout.VERTICAL);
            retryPane.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            divider.setVisibility(View.VISIBLE);

        }

        scrollView.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        buttonBar.setVisibility(View.GONE);

    }

    public void showForm() {

        LinearLayout loadingPane = (LinearLayout) findViewById(R.id.loading);
        LinearLayout retryPane = (LinearLayout) findViewById(R.id.retry);
        ScrollView scrollView = (ScrollView) findViewById(R.id.form);
        LinearLayout buttonBar = (LinearLayout) findViewById(R.id.button_bar);

        loadingPane.setVisibility(View.GONE);
        retryPane.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);

    }

    /**
     * Swaps the login button for a progress bar while a login request is pending;
     * hideLoginProgress reverses the swap.
     */
    public void showLoginProgress() {
        final Button login_button = (Button) findViewById(R.id.login_button);
        login_button.setVisibility(View.GONE);
        final ProgressBar login_progress = (ProgressBar) findViewById(R.id.login_progress);
        login_progress.setVisibility(View.VISIBLE);
    }

    public void hideLoginProgress() {
        final Button login_button = (Button) findViewById(R.id.login_button);
        login_button.setVisibility(View.VISIBLE);
        final ProgressBar login_progress = (ProgressBar) findViewById(R.id.login_progress);
        login_progress.setVisibility(View.GONE);
    }

    public void handleLogin(View view) {

        // If the package lookup fails, versionName stays null and is passed to login as null.
        String versionName = null;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        String realm = getRealm();
        String username = getUsername();
        String password = getPassword();

        // Set before validation, so a retry after a network failure repeats this login.
        activityState = RetryState.REQUEST_LOGIN;

        // The username is checked first, so only one error appears at a time. For example, with
        // both fields empty, only the username field gets focus and an error.
        if (TextUtils.isEmpty(username)) {
            editText_username.requestFocus();
            editText_username.setError("Please enter a username");
        } else if (TextUtils.isEmpty(password)) {
            editText_password.requestFocus();
            editText_password.setError("Please enter a password");
        } else {
            showLoginProgress();

            AuthService.login(username, password, realm, versionName, new ObjectRequestCallback<SessionResponse>() {
                @Override
                public void onObject(Request request, SessionResponse response) {
                    // The session id is saved before the license is requested, because
                    // acceptLicense needs it after the user answers the dialog.
                    sid = response.getSessionGuid();
                    AuthService.getLicense(new ObjectRequestCallback<License>() {
                        @Override
                        public void onObject(Request request, License license) {
                            onLicenseResponse(license);
                        }

                        @Override
                        public void onError(Request request, Throwable t) {
                            hideLoginProgress();
                            // An IOException is treated as a network failure and shows the inline
                            // retry, which keeps the form. Any other failure opens the error
                            // screen through LoginError.
                            if (t instanceof IOException) {
                                showRetry(false);
                                return;
                            }

                            LoginError(t.getMessage(), null);
                        }
                    });
                }

                @Override
                public void onError(Request request, Throwable t) {

                    Log.e(TAG, "onAuthenticationResult: failed to authenticate");
                    hideLoginProgress();

                    // Network failures get the inline retry, while every other login failure is
                    // reported as an error on the password field.
                    if (t instanceof IOException) {
                        showRetry(false);
                        return;
                    }

                    editText_password.requestFocus();
                    editText_password.setError("Authentication Failure!");

                }
            });
        }
    }

    /**
     * Opens the reset-password screen and finishes this activity, so it is removed from the back
     * stack.
     */
    public void handleResetPassword(View view) {
        Intent intent = new Intent();
        intent.setClass(this, ResetPasswordActivity.class);

        startActivity(intent);

        finish();
    }

    /**
     * Builds the title and action text from resources and hands them, with the message and
     * details, to ErrorMessageActivity.show.
     */
    private void LoginError(String message, String details) {
        Resources res = getResources();

        ErrorMessageActivity.show(
                this,
                res.getString(R.string.account_login_activity_title),
                res.getString(R.string.account_verify_error_action),
                message,
                details
        );
    }

    /**
     * Reads the realm, username and password from the form again, so the account is stored with
     * the values present when the license was accepted.
     */
    private void finishLogin(String authToken) {
        Log.i(TAG, "finishLogin()");

        final String realm = getRealm();
        String username = getUsername();
        final String password = getPassword();

        /********************************************************************
         * Manage Account
         ********************************************************************/

        boolean success = false;

        // The match on existing accounts ignores case; the existing account keeps its own name.
        Account[] available = accountManager.getAccountsByType("za.co.alvovan.Accounts");

        // For example, if "Bob" is stored and "bob" was typed, success becomes true and the
        // account keeps the name "Bob".
        for (Account a : available) {
            if (a.name.equalsIgnoreCase(username)) {
                success = true;
                username = a.name;
                break;
            }
        }

        // The Account is built from the possibly replaced name, so it refers to the existing entry
        // rather than a new one that differs only in case.
        final Account account = new Account(username, "za.co.alvovan.Accounts");

        // A new account is added with its password and realm, and automatic sync is enabled for
        // the provider with a periodic sync every 300 seconds (five minutes). An existing account
        // only has its password updated, and its stored realm is left as it was.
        if (!success) {
            accountManager.addAccountExplicitly(account, password, null);
            accountManager.setUserData(account, PARAM_REALM, realm);

            ContentResolver.setIsSyncable(account, "za.co.alvovan.Mobile.provider", 1);
            ContentResolver.setSyncAutomatically(account, "za.co.alvovan.Mobile.provider", true);
            ContentResolver.addPeriodicSync(account, "za.co.alvovan.Mobile.provider", Bundle.EMPTY, 300);
        } else {
            accountManager.setPassword(account, password);
        }
        // The session id is the auth token, stored where the Authenticator looks for it.
        accountManager.setUserData(account, AccountManager.KEY_AUTHTOKEN, authToken);

        // setAccountAuthenticatorResult passes the name, type and token back to the AccountManager
        // request that opened this activity once it finishes. setResult returns the same extras to
        // a caller that started the activity for a result.
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "za.co.alvovan.Accounts");
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);

        finish();

    }

    public void onLicenseResponse(License license) {

        Log.i(TAG, "onLicenseResult");
        // The version is kept for onClick, which sends it with the session id when the user
        // accepts.
        version = license.getVersion();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        // Web URLs in the summary are linkified, and LinkMovementMethod makes them clickable
        // inside the dialog.
        SpannableString s = new SpannableString(license.getSummary());
        Linkify.addLinks(s, Linkify.WEB_URLS);
        textView.setText(s);
        textView.setPadding(10, 10, 10, 10);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setTitle("Terms and Conditions");
        builder.setView(textView);
        builder.setPositiveButton("Accept", this);
        builder.setNegativeButton("Decline", this);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Accept sends the acceptance with sid and version, and on success calls finishLogin(sid), so
     * the session id becomes the stored auth token. Decline only restores the login button and
     * leaves the form open for another attempt.
     */
    @Override
    public void onClick(final DialogInterface dialog, int which) {

        switch (which) {

            case DialogInterface.BUTTON_POSITIVE:

                // Marks the login as the step to retry if the acceptance request fails with a
                // network error.
                activityState = RetryState.REQUEST_LOGIN;

                AuthService.acceptLicense(sid, version, new ObjectRequestCallback<GenericResponse>() {
                    @Override
                    public void onObject(Request request, GenericResponse genericResponse) {
                        finishLogin(sid);
                    }

                    @Override
                    public void onError(Request request, Throwable t) {
                        hideLoginProgress();
                        if (t instanceof IOException) {
                            showRetry(false);
                            return;
                        }
                        // A failure that is not a network error is shown as a toast, and the form
                        // stays open.
                        Toast.makeText(LoginActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

                break;

            case DialogInterface.BUTTON_NEGATIVE:
                hideLoginProgress();
                break;

        }

    }

    /**
     * Replaces the realms field so that onSaveInstanceState saves the same list the spinner shows.
     * It then selects the given position and returns the screen to the plain form with the login
     * button visible.
     */
    public void populateRealms(List<Realm> realms, int index) {

        this.realms = realms;

        RealmAdapter realmAdapter = new RealmAdapter(this, realms);
        spinner_Realms.setAdapter(realmAdapter);
        spinner_Realms.setSelection(index);

        showForm();
        hideLoginProgress();

    }

}
