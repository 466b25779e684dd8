/*
 * Entry screen for adding an account that starts login, registration or password reset and passes
 * each child's result back to its own caller. Only a successful login closes this screen; after
 * registration or reset it stays open.
 */
package za.co.alvovan.Accounts;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class WizardActivity extends AccountAuthenticatorActivity {

    public final static int REQUEST_LOGIN = 0;
    /**
     * Registration and password reset share this request code, so onActivityResult treats them the
     * same.
     */
    public final static int REQUEST_REGISTER = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_wizard);
    }

    /**
     * Forwards every child result as this activity's own result, then closes only on a successful
     * login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_LOGIN) {
            finish();
        }
    }

    /**
     * Starts the login activity.
     * @param view
     */
    public void handleLogin(View view) {
        this.startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
    }

    /**
     * Starts the registration activity.
     * @param view
     */
    public void handleRegister(View view) {
        this.startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
    }

    public void handleResetPassword(View view) {
        this.startActivityForResult(new Intent(this, ResetPasswordActivity.class), REQUEST_REGISTER);
    }
}
