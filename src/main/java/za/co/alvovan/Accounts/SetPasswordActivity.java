/*
 * Lets a user choose a new password for the account described by a PasswordReset passed in the
 * launching intent. handleSetPassword checks the two fields and hands the password to
 * beginSetPassword, which swaps the button for a spinner and calls AuthService. A returned result
 * shows a dialog that opens LoginActivity with the username and realm filled in. Network failures
 * show a retry pane, and other failures open ErrorMessageActivity. activityState records which
 * request was sent, so handleRetry can repeat it by validating the current field contents again.
 */
package za.co.alvovan.Accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.util.net.http.ObjectRequestCallback;
import androidx.util.net.http.Request;

import java.io.IOException;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Accounts.Model.PasswordReset;

public class SetPasswordActivity extends Activity {


    /**
     * Intent extra key under which the caller must put a parcelable PasswordReset; onCreate reads
     * it and dereferences it immediately, so it is required.
     */
    public static final String PARAM_PASSWORD_RESET = "passwordReset";
    /**
     * Which request handleRetry should repeat; REQUEST_NULL means nothing has been sent yet, so a
     * retry does nothing.
     */
    public enum RetryState {
        REQUEST_NULL,
        REQUEST_SET_PASSWORD
    }
    /**
     * Set to REQUEST_SET_PASSWORD by beginSetPassword and not reset anywhere here, so every later
     * retry resends the password.
     */
    public RetryState activityState = RetryState.REQUEST_NULL;
    /**
     * Supplies the reset guid sent to the server, and the username and realm forwarded to the
     * login screen.
     */
    public PasswordReset passwordReset;
    private EditText editText_password;
    private EditText editText_confirm;
    private TextView textView_username;


    @Override
    public void onCreate(Bundle savedState){
        super.onCreate(savedState);

        // get passwordReset object from intent
        this.passwordReset = (PasswordReset)this.getIntent().getParcelableExtra(PARAM_PASSWORD_RESET);


        // inflate the content view
        this.setContentView(R.layout.activity_set_password);


        this.textView_username = (TextView) this.findViewById(R.id.username_label);
        this.textView_username.setText(passwordReset.getUser().getUsername());

        this.editText_password = (EditText) this.findViewById(R.id.new_password_edit);
        this.editText_confirm = (EditText) this.findViewById(R.id.confirm_password_edit);

        // Editing the password clears the error markers on both fields, so a mismatch error on the
        // confirmation field disappears once the user corrects the password; typing only in the
        // confirmation field does not clear it.
        this.editText_password.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                editText_password.setError(null);
                editText_confirm.setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // Restores the set-password button whenever a started activity returns a result, undoing
        // showSetPasswordProgress.
        this.hideSetPasswordProgress();

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The button is hidden (GONE) while the spinner shows, so it cannot be pressed again until
     * hideSetPasswordProgress runs.
     */
    public void showSetPasswordProgress(){
        ((Button) findViewById(R.id.set_password_button)).setVisibility(View.GONE);
        ((ProgressBar) findViewById(R.id.set_password_progress)).setVisibility(View.VISIBLE);
    }


    public void hideSetPasswordProgress(){
        ((Button) findViewById(R.id.set_password_button)).setVisibility(View.VISIBLE);
        ((ProgressBar) findViewById(R.id.set_password_progress)).setVisibility(View.GONE);
    }


    /**
     * Displays the error in the ErrorMessageActivity
     * @param message the error message to display
     * @param stackTrace further error details, may be null
     */
    public void showSetPasswordError(String message, String stackTrace){



        Resources resources = this.getResources();
        // ErrorMessageActivity takes over the screen with these strings; stackTrace is passed
        // through and may be null.
        ErrorMessageActivity.show(
                SetPasswordActivity.this,
                resources.getString(R.string.account_set_password_error_activity_title),
                resources.getString(R.string.account_set_password_error_action),
                message,
                stackTrace);
    }


    /**
     * Send the http request to set the password
     *
     */
    public void beginSetPassword(String password){
        // Recorded before the request is sent, so a retry after a network failure knows to resend.
        this.activityState = RetryState.REQUEST_SET_PASSWORD;
        this.showSetPasswordProgress();

        // The reset guid from the intent, not the account, identifies which password is changed.
        AuthService.setPassword(this.passwordReset.getPasswordResetGuid(), password, new ObjectRequestCallback<Boolean>() {
            @Override
            public void onObject(final Request request, final Boolean success) {
                // Built whenever the call delivers an object; the user leaves this screen only
                // through the OK button.
                AlertDialog alertDialog = new AlertDialog.Builder(SetPasswordActivity.this).create();
                alertDialog.setTitle("Password Reset");
                alertDialog.setMessage("Success! Your password has been successfully reset.\n\nSign in with your new password and start using Alvovan Mobile");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(SetPasswordActivity.this, LoginActivity.class);
                            intent.putExtra("username", passwordReset.getUser().getUsername());
                            intent.putExtra("realm", passwordReset.getRealm());
                            startActivity(intent);
                            // finish drops this screen from the back stack, so going back from the
                            // login screen does not return to the completed reset form.
                            finish();
                    }
                });

                alertDialog.show();
            }

            @Override
            public void onError(final Request request, final Throwable e) {

                // An IOException is treated as a connectivity problem and gets the compact retry
                // pane above the still-visible form. Any other throwable sends only its message,
                // with no details, to the error screen.
                if(e instanceof IOException){
                    SetPasswordActivity.this.showRetry(false);

                } else {
                    SetPasswordActivity.this.showSetPasswordError(e.getMessage(), null);
                }
            }
        });
    }


    /**
     * Has the View-parameter shape Android uses for layout onClick handlers. It reruns
     * handleSetPassword, so the retried password is the current field text and is validated again.
     */
    public void handleRetry(View view){

        switch(this.activityState){
            case REQUEST_SET_PASSWORD:
                this.handleSetPassword(null);
                break;
        }
    }


    /**
     * Leaves only the spinner visible, hiding the retry pane, the form and the button bar.
     */
    public void showLoading(){
        ((ProgressBar) this.findViewById(R.id.set_password_progress)).setVisibility(View.VISIBLE);
        ((LinearLayout) this.findViewById(R.id.retry)).setVisibility(View.GONE);
        ((ScrollView) this.findViewById(R.id.content)).setVisibility(View.GONE);
        ((LinearLayout) this.findViewById(R.id.button_bar)).setVisibility(View.GONE);
    }



    /**
     * With fullScreen true, the retry row is horizontal and fills the screen, and the divider and
     * form are hidden. With false, it stacks vertically at wrap-content height with the divider
     * shown, and the form stays visible. The button bar is hidden in both cases.
     */
    public void showRetry(boolean fullScreen){
        ((ProgressBar) this.findViewById(R.id.set_password_progress)).setVisibility(View.GONE);
        LinearLayout retryButtons = ((LinearLayout) this.findViewById(R.id.retry));
        retryButtons.setVisibility(View.VISIBLE);
        View retryDivider = this.findViewById(R.id.retry_divider);

        if(fullScreen){
            retryButtons.setOrientation(LinearLayout.HORIZONTAL);
            retryButtons.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            retryDivider.setVisibility(View.GONE);

        } else {
            retryButtons.setOrientation(LinearLayout.VERTICAL);
            retryButtons.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            retryDivider.setVisibility(View.VISIBLE);
        }

        ((ScrollView) this.findViewById(R.id.content)).setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        ((LinearLayout) this.findViewById(R.id.button_bar)).setVisibility(View.GONE);
    }



    /**
     * Inverse of showLoading: the form and button bar are shown, the spinner and retry pane
     * hidden.
     */
    public void showForm(){
        ((ProgressBar) this.findViewById(R.id.set_password_progress)).setVisibility(View.GONE);
        ((LinearLayout) this.findViewById(R.id.retry)).setVisibility(View.GONE);
        ((ScrollView) this.findViewById(R.id.content)).setVisibility(View.VISIBLE);
        ((LinearLayout) this.findViewById(R.id.button_bar)).setVisibility(View.VISIBLE);
    }




    public void showPasswordResetProgress(){
        ((Button) findViewById(R.id.set_password_button)).setVisibility(View.GONE);
        ((ProgressBar) findViewById(R.id.reset_password_progress)).setVisibility(View.VISIBLE);
    }


    public void hidePasswordResetProgress(){
        ((Button) findViewById(R.id.reset_password_button)).setVisibility(View.VISIBLE);
        ((ProgressBar) findViewById(R.id.reset_password_progress)).setVisibility(View.GONE);
    }


    /**
     * Handler for the set password button.
     * Validates the password and its confirmation before
     * sending the request.
     */
    public void handleSetPassword(View view){

        // Get the text of the password and its confirmation
        String password = this.editText_password.getText().toString();
        String confirm = this.editText_confirm.getText().toString();

        // If the password is empty, set an error prompting the
        // user to enter a password.
        if(TextUtils.isEmpty(password)){
            // Emptiness is checked first; if both fields are empty, only the password field gets
            // an error.
            this.editText_password.setError("Please enter a password");
            this.editText_password.requestFocus();
        }

        // If the password and it's confirmation do not match
        else if(!password.equals(confirm)){
            this.editText_confirm.setError("Passwords do not match");
            this.editText_confirm.requestFocus();
        }

        else {
            // Reached only when the password is non-empty and both fields match exactly.
            this.beginSetPassword(password);
        }
    }



}
