/*
 * Screen where the user proves ownership of a pending registration or password reset by entering a
 * PIN. onCreate takes the record from the intent extras, shows its name and adds one button per
 * verification method so the user can ask for a PIN to be sent. handleVerify sends the record guid
 * and PIN to AuthService and, on success, moves on to account creation or to setting a password.
 * Network failures show a retry panel, and activityState remembers whether handleRetry should run
 * the verification again.
 */
package za.co.alvovan.Accounts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.util.net.http.ObjectRequestCallback;
import androidx.util.net.http.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Accounts.Model.PasswordReset;
import za.co.alvovan.Accounts.Model.Registration;
import za.co.alvovan.Accounts.Model.VerificationMethod;

public class VerifyActivity extends Activity {

    /**
     * The step that handleRetry repeats: nothing for REQUEST_NULL, the PIN check for
     * REQUEST_VERIFY.
     */
    public enum RetryState {
        REQUEST_NULL,
        REQUEST_VERIFY
    }


    /**
     * Extra keys for the record handed to this screen; at most one of the two is used, and
     * registration wins if both are present.
     */
    public static final String REGISTRATION_PARAM = "registration";
    public static final String PASSWORD_RESET_PARAM = "password_reset";

    public RetryState activityState = RetryState.REQUEST_NULL;

    private static final String TAG = "Accounts.VerifyActivity";

    /**
     * Guid sent with the PIN; it stays null when neither extra was supplied.
     */
    private String recordGuid = null;
    private Registration registration = null;
    private PasswordReset passwordReset = null;

    private EditText editText_pin;

    /**
     * The launching intent must carry extras, since getExtras is used without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /**
         * Retrieve the information passed into the activity
         */
        Bundle extras = getIntent().getExtras();
        registration =  (Registration) extras.getParcelable(REGISTRATION_PARAM);
        passwordReset =  (PasswordReset) extras.getParcelable(PASSWORD_RESET_PARAM);

        /**
         * Set the updated content of the view
         */
        this.setContentView(R.layout.activity_verify);

        List<VerificationMethod> methods;

        /**
         * Populate the form with the data in the record
         */
        String name = "";
        // The chosen record decides the guid, the name shown and the verification methods. Without
        // either record the screen shows an empty name and no method buttons.
        if (registration != null) {
            recordGuid = registration.getRegistrationGuid();
            name = registration.getName();
            methods = registration.getVerificationMethods();
        } else if (passwordReset != null) {
            recordGuid = passwordReset.getPasswordResetGuid();
            name = passwordReset.getName();
            methods = passwordReset.getVerificationMethods();
        } else {
            methods = new ArrayList<>();
        }

        /**
         * Populate the model data
         */
        ((TextView) this.findViewById(R.id.account_verify_name_label)).setText(name);
        editText_pin = (EditText) this.findViewById(R.id.pin_edit);

        /**
         * Create the view items
         */
        ViewGroup vg = (ViewGroup) this.findViewById(R.id.button_anchor);

        // Each button keeps its VerificationMethod as its tag, which handleClick reads to send the
        // PIN to that method.
        for (VerificationMethod vm : methods) {
            Button vb = (Button) this.getLayoutInflater().inflate(R.layout.item_verify_button, vg, false);
            vb.setText(vm.getLabel());
            vb.setTag(vm);
            vg.addView(vb);
        }

        /**
         * Show the form
         */
        this.showForm();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Puts the verify button back whenever another activity returns a result here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.hideVerifyProgress();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Displays the verify form.
     */
    public void showForm() {
        ((LinearLayout) this.findViewById(R.id.loading)).setVisibility(View.GONE);
        ((LinearLayout) this.findViewById(R.id.retry)).setVisibility(View.GONE);
        ((ScrollView) this.findViewById(R.id.form)).setVisibility(View.VISIBLE);
        ((LinearLayout) this.findViewById(R.id.button_bar)).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the register button and hides the register progress UI.
     */
    public void hideRegisterProgress() {
        ((Button)this.findViewById(R.id.register_button)).setVisibility(View.VISIBLE);
        ((ProgressBar)this.findViewById(R.id.register_progress)).setVisibility(View.GONE);
    }

    /**
     * Shows the verify progress UI and hides the verify button.
     */
    public void showVerifyProgress() {
        ((Button)this.findViewById(R.id.verify_button)).setVisibility(View.GONE);
        ((ProgressBar)this.findViewById(R.id.verify_progress)).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the verify button and hides the verify progress UI.
     */
    public void hideVerifyProgress() {
        ((Button)this.findViewById(R.id.verify_button)).setVisibility(View.VISIBLE);
        ((ProgressBar)this.findViewById(R.id.verify_progress)).setVisibility(View.GONE);
    }

    /**
     * Success and error notes for sending a PIN share one spot; handleClick hides both before each
     * send.
     */
    private void showSentMessage() {
        ((TextView)this.findViewById(R.id.pin_sent_ok_message)).setVisibility(View.VISIBLE);
    }

    private void hideSentMessage() {
        ((TextView)this.findViewById(R.id.pin_sent_ok_message)).setVisibility(View.GONE);
    }

    private void showSentError() {
        ((TextView)this.findViewById(R.id.pin_sent_err_message)).setVisibility(View.VISIBLE);
    }

    private void hideSentError() {
        ((TextView)this.findViewById(R.id.pin_sent_err_message)).setVisibility(View.GONE);
    }

    /**
     * Handles the verify button click.
     * @param view
     */
    public void handleVerify(final View view) {
        // The view argument is never read, which lets handleRetry call this method with null.
        Log.i(TAG, "Verify Button clicked!!!");
        final String pin = editText_pin.getText().toString();

        // Set before the empty check, so a later retry still repeats the verification even if this
        // attempt was rejected locally.
        activityState = RetryState.REQUEST_VERIFY;

        if (TextUtils.isEmpty(pin)) {
            editText_pin.setError("Please enter a verification PIN");
            editText_pin.requestFocus();
        } else {
            showVerifyProgress();

            // The Boolean result is not checked; any successful reply counts as a verified PIN.
            AuthService.verify(recordGuid, pin, new ObjectRequestCallback<Boolean>() {
                @Override
                public void onObject(Request request, Boolean result) {
                    // Passes the same record on and closes this screen, so Back does not return to
                    // the PIN form. If neither record is set, a successful reply does nothing.
                    if (registration != null) {
                        Intent intent = new Intent();
                        intent.setClass(VerifyActivity.this, CreateActivity.class);
                        intent.putExtra(REGISTRATION_PARAM, registration);
                        startActivity(intent);
                        finish();
                    }
                    else if (passwordReset != null) {
                        Intent intent = new Intent();
                        intent.setClass(VerifyActivity.this, SetPasswordActivity.class);
                        // SetPasswordActivity receives the reset under the literal key
                        // "passwordReset", not under PASSWORD_RESET_PARAM.
                        intent.putExtra("passwordReset", passwordReset);
                        startActivity(intent);
                        finish();
                    }
                }

                @Override
                public void onError(Request request, Throwable t) {
                    hideVerifyProgress();
                    // An IOException is treated as a network failure and gets the non-fatal retry
                    // panel, which keeps the form visible. Any other error opens the error
                    // activity with its message.
                    if (t instanceof IOException) {
                        showRetry(false);
                    } else {
                        verifyError(t.getMessage(), null);
                    }
                }
            });
        }
    }

    /**
     * A fatal retry fills the whole screen and hides the form and divider. A non-fatal one sits
     * above the still-visible form. Both hide the button bar until handleRetry calls showForm.
     */
    public void showRetry(boolean fatal) {

        ((LinearLayout) this.findViewById(R.id.loading)).setVisibility(View.GONE);
        ((LinearLayout) this.findViewById(R.id.retry)).setVisibility(View.VISIBLE);

        View v = this.findViewById(R.id.retry_divider);
        if (fatal) {
            ((LinearLayout) this.findViewById(R.id.retry)).setOrientation(LinearLayout.HORIZONTAL);
            ((LinearLayout) this.findViewById(R.id.retry)).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            v.setVisibility(View.GONE);
        } else {
            ((LinearLayout) this.findViewById(R.id.retry)).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) this.findViewById(R.id.retry)).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            v.setVisibility(View.VISIBLE);
        }

        ((ScrollView) this.findViewById(R.id.form)).setVisibility(fatal ? View.GONE : View.VISIBLE);

        ((LinearLayout) this.findViewById(R.id.button_bar)).setVisibility(View.GONE);

    }

    /**
     * messageKey may be null, as it is when called from the verify error path.
     */
    public void verifyError(String mainMessage, String messageKey) {
        Resources resources = getResources();
        ErrorMessageActivity.show(this,
                resources.getString(R.string.account_verify_error_activity_title),
                resources.getString(R.string.account_verify_error_action),
                mainMessage,
                messageKey);
    }


    /**
     * The tag set in onCreate is required here. The PIN goes to the chosen method's id, and only
     * the newest outcome is shown because both notes are cleared first.
     */
    public void handleClick(final View view) {
        final VerificationMethod vm = (VerificationMethod)view.getTag();

        hideSentMessage();
        hideSentError();

        AuthService.sendPin(vm.getId(), new ObjectRequestCallback<Boolean>() {
            @Override
            public void onObject(Request request, Boolean result) {
                showSentMessage();
            }

            @Override
            public void onError(Request request, Throwable t) {
                showSentError();
            }
        });
    }

    /**
     * The form is shown before the retry, so the verify progress from handleVerify appears in
     * place of the retry panel.
     */
    public void handleRetry(View view) {

        this.showForm();

        switch (this.activityState) {

            case REQUEST_NULL:
                break;

            case REQUEST_VERIFY:
                this.handleVerify(null);
                break;

            default:
                break;

        }
    }
}
