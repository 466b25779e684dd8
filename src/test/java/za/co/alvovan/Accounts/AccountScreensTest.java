/*
 * Drives the account screens under Robolectric against a stub server: sign-in with its field
 * checks and terms dialog, registration and password reset through the shared lookUp helper, and
 * error and retry handling. Helpers read views by id, each click is followed by step, and
 * asynchronous results are awaited before asserting. A screen started by an activity is captured
 * with nextActivity and launched explicitly to continue the flow.
 */
package za.co.alvovan.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.stubs.StubServer;
import za.co.alvovan.test.AppTest;

public class AccountScreensTest extends AppTest {

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Null when the field shows no error.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    private AlertDialog dialog() {
        await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Calls step after the click so the following assertions see its effects.
     */
    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        step();
    }

    @Test
    public void signInChecksTheFieldsAndAddsTheAccountOnceTheTermsAreAccepted() {
        LoginActivity login = launch(new Intent(app, LoginActivity.class).putExtra(LoginActivity.PARAM_REALM, "BW-PATH"));
        await("the realms", () -> shown(login, R.id.form));
        // Passing BW-PATH preselects it at position 1 of the realm list; position 0 is ZA-PATH,
        // the realm stored for the account below.
        assertEquals(1, ((Spinner) login.findViewById(R.id.realm)).getSelectedItemPosition());
        ((Spinner) login.findViewById(R.id.realm)).setSelection(0);
        // An empty username is reported first; the password is checked only once a username is
        // given.
        click(login, R.id.login_button);
        assertEquals("Please enter a username", error(login, R.id.account_login_activity_username_edit));
        type(login, R.id.account_login_activity_username_edit, "mokoena");
        click(login, R.id.login_button);
        assertEquals("Please enter a password", error(login, R.id.account_login_activity_password_edit));
        type(login, R.id.account_login_activity_password_edit, "wrong");
        // The wrong password goes to the server, so its error is awaited rather than asserted at
        // once.
        click(login, R.id.login_button);
        await("the failure", () -> error(login, R.id.account_login_activity_password_edit) != null);
        assertEquals("Authentication Failure!", error(login, R.id.account_login_activity_password_edit));

        type(login, R.id.account_login_activity_password_edit, "secret1");
        click(login, R.id.login_button);
        // Declining the terms keeps the form open and adds no account.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        step();
        assertTrue(shown(login, R.id.login_button) && !login.isFinishing());
        assertEquals(0, AccountManager.get(app).getAccountsByType(TYPE).length);

        ShadowAlertDialog.reset();
        click(login, R.id.login_button);
        // Accepting the terms adds the account and finishes the screen.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the account", login::isFinishing);
        Account[] accounts = AccountManager.get(app).getAccountsByType(TYPE);
        assertEquals("mokoena", accounts[0].name);
        // The realm is kept in the account's user data under the PARAM_REALM key.
        assertEquals("ZA-PATH", AccountManager.get(app).getUserData(accounts[0], LoginActivity.PARAM_REALM));

        // Signing in again, with the name in other letters, updates the password of that account.
        AccountManager.get(app).setPassword(accounts[0], "old");
        LoginActivity again = launch(new Intent(app, LoginActivity.class));
        await("the realms", () -> shown(again, R.id.form));
        type(again, R.id.account_login_activity_username_edit, "Mokoena");
        type(again, R.id.account_login_activity_password_edit, "secret1");
        ShadowAlertDialog.reset();
        click(again, R.id.login_button);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the account", again::isFinishing);
        assertEquals(1, AccountManager.get(app).getAccountsByType(TYPE).length);
        // The password set to old above is replaced, which shows that the existing account was
        // updated.
        assertEquals("secret1", AccountManager.get(app).getPassword(accounts[0]));
    }

    /** Registration or reset: realm and type, the query, then the verification screen. */
    private VerifyActivity lookUp(Activity activity, int button, int realm, String query) {
        // Waits for the form and for an adapter on the types spinner before touching either.
        await("the registration types", () -> shown(activity, R.id.form)
                && ((Spinner) activity.findViewById(R.id.registration_types)).getAdapter() != null);
        // A realm of 0 keeps the preselected realm; any other index is selected and must leave
        // exactly one registration type.
        if (realm != 0) {
            ((Spinner) activity.findViewById(R.id.realm)).setSelection(realm);
            await("the realm's types", () -> ((Spinner) activity.findViewById(R.id.registration_types)).getAdapter().getCount() == 1);
        }
        // Submitting an empty query puts the text shown in message2 on the query field as its
        // error.
        click(activity, button);
        assertTrue(((TextView) activity.findViewById(R.id.message2)).getText().length() > 0);
        assertEquals(((TextView) activity.findViewById(R.id.message2)).getText(), error(activity, R.id.mnemonic_edit));
        type(activity, R.id.mnemonic_edit, query);
        click(activity, button);
        // The lookup starts the verification screen, which is captured and launched here.
        VerifyActivity verify = launch(nextActivity());
        ViewGroup methods = verify.findViewById(R.id.button_anchor);
        // The stub offers two ways to send the PIN, and the first one is used.
        assertEquals(2, methods.getChildCount());
        methods.getChildAt(0).performClick();
        await("the PIN", () -> shown(verify, R.id.pin_sent_ok_message));
        click(verify, R.id.verify_button);
        assertEquals("Please enter a verification PIN", error(verify, R.id.pin_edit));
        // StubServer.lastPin holds the PIN the stub last issued, so the right one is entered.
        type(verify, R.id.pin_edit, StubServer.lastPin);
        click(verify, R.id.verify_button);
        // Verifying starts the next screen, which each caller captures with nextActivity.
        return verify;
    }

    @Test
    public void registerVerifyAndCreateLeadToTheFilledSignIn() {
        // A realm of 0 keeps the default, ZA-PATH, which the sign-in extras confirm.
        VerifyActivity verify = lookUp(launch(new Intent(app, RegisterActivity.class)), R.id.register_button, 0, "MP0654321");
        assertEquals("Dr A. Naidoo", ((TextView) verify.findViewById(R.id.account_verify_name_label)).getText().toString());
        CreateActivity create = launch(nextActivity());
        assertTrue(!shown(create, R.id.loading));
        type(create, R.id.desired_username_edit, "mokoena");
        type(create, R.id.desired_password_edit, "pw-1");
        type(create, R.id.confirm_password_edit, "pw-2");
        click(create, R.id.create_button);
        // This error is asserted right after the click, without awaiting any reply.
        assertEquals("Passwords do not match", error(create, R.id.confirm_password_edit));
        type(create, R.id.confirm_password_edit, "pw-1");
        click(create, R.id.create_button);
        // mokoena is taken on the stub, so the label reports it and the form stays open.
        await("the availability", () -> ((TextView) create.findViewById(R.id.username_available_label)).getText().toString().contains("taken"));
        assertTrue(shown(create, R.id.create_button));
        type(create, R.id.desired_username_edit, "naidoo");
        // Calling the focus listener with hasFocus false starts the availability check for naidoo
        // without a click on Create.
        create.findViewById(R.id.desired_username_edit).getOnFocusChangeListener().onFocusChange(create.findViewById(R.id.desired_username_edit), false);
        await("the availability", () -> ((TextView) create.findViewById(R.id.username_available_label)).getText().toString().equals("Available!"));
        // Create with the availability unknown: the check, then the create, which a retry would repeat.
        type(create, R.id.desired_username_edit, "naidoo");
        click(create, R.id.create_button);
        AlertDialog created = dialog();
        assertEquals(CreateActivity.RetryState.REQUEST_ACCOUNT_CREATE, create.activityState);
        // Confirming the dialog opens sign-in with the new name and realm filled in.
        created.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent signIn = nextActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("naidoo", signIn.getStringExtra("username"));
        assertEquals("ZA-PATH", signIn.getStringExtra("realm"));
    }

    @Test
    public void resetAndSetAPasswordThatThenSignsIn() throws Exception {
        // Realm index 1 is BW-PATH, the realm of this reset record.
        lookUp(launch(new Intent(app, ResetPasswordActivity.class)), R.id.reset_password_button, 1, "BW778899");
        SetPasswordActivity set = launch(nextActivity());
        // The username comes from the record the lookup found.
        assertEquals("sebego", ((TextView) set.findViewById(R.id.username_label)).getText().toString());
        assertTrue(!shown(set, R.id.loading));
        type(set, R.id.new_password_edit, "secret3");
        // The confirm field is still empty, so this click only reports a mismatch.
        click(set, R.id.set_password_button);
        assertEquals("Passwords do not match", error(set, R.id.confirm_password_edit));
        type(set, R.id.confirm_password_edit, "secret3");
        // The stub refuses secret3, and the error screen shows its fault text.
        click(set, R.id.set_password_button);
        Intent refusal = nextActivity();
        ErrorMessageActivity error = launch(refusal);
        assertTrue(screen(error).contains("[The new password must differ from the current one]"));
        click(error, R.id.try_again_button);
        // Android hands a result back only to a caller that started the screen for one.
        assertTrue(shadowOf(set).getNextStartedActivityForResult().requestCode >= 0);
        // Feeding the cancelled result back brings the password form back.
        shadowOf(set).receiveResult(refusal, Activity.RESULT_CANCELED, null);
        assertTrue(shown(set, R.id.set_password_button));
        type(set, R.id.new_password_edit, "new-secret");
        type(set, R.id.confirm_password_edit, "new-secret");
        click(set, R.id.set_password_button);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent signIn = nextActivity();
        assertEquals("sebego", signIn.getStringExtra("username"));
        assertEquals("BW-PATH", signIn.getStringExtra("realm"));
        // Signs in with the new password directly; an exception here fails the test.
        AuthService.login("sebego", "new-secret", "BW-PATH", null);
    }

    @Test
    public void aServerFaultOpensTheErrorScreenAndAStoppedServerTheRetryPane() throws Exception {
        RegisterActivity register = launch(new Intent(app, RegisterActivity.class));
        // Only the types adapter is awaited, because the default realm and type serve this query.
        await("the registration types", () -> ((Spinner) register.findViewById(R.id.registration_types)).getAdapter() != null);
        // The stub knows no practitioner MP0000000, so the lookup fails with a server fault.
        type(register, R.id.mnemonic_edit, "MP0000000");
        click(register, R.id.register_button);
        ErrorMessageActivity error = launch(nextActivity());
        String screen = screen(error);
        // The screen text is the assertion message, so a failure shows what was on screen.
        assertTrue(screen, screen.contains("[Registration failed]") && screen.contains("[No practitioner found for MP0000000]"));
        click(error, R.id.try_again_button);
        // Try again finishes the error screen.
        assertTrue(error.isFinishing());

        // With the stub stopped, sign-in cannot reach the server and shows the retry pane in place
        // of the form.
        StubServer.stop();
        // Declared outside the try so the pane can be used after the server is restarted.
        LoginActivity login;
        try {
            login = launch(new Intent(app, LoginActivity.class));
            await("the retry pane", () -> shown(login, R.id.retry));
            assertTrue(!shown(login, R.id.form));
        } finally {
            // Restarted in finally so later tests find the server even if an assertion here fails.
            StubServer.start();
        }
        // The Retry button is the last child of the pane's first child.
        ViewGroup pane = (ViewGroup) ((ViewGroup) login.findViewById(R.id.retry)).getChildAt(0);
        Button retry = (Button) pane.getChildAt(pane.getChildCount() - 1);
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        // With the server back, Retry loads the data again and shows the form.
        await("the form", () -> shown(login, R.id.form));
    }
}
