/*
 * Drives the account authenticator through AccountManager. It checks that adding an account hands
 * back the wizard intent, and how getAuthToken chooses between a stored session, a fresh login
 * with the stored password and the login screen. Sessions are planted as KEY_AUTHTOKEN user data
 * on the account, and the authToken helper turns the callback form of getAuthToken into a plain
 * return value.
 */
package za.co.alvovan.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.test.AppTest;

public class AuthenticatorTest extends AppTest {

    /**
     * The one-element array lets the callback lambda hand the bundle out. A failing getResult
     * becomes an AssertionError, so the failure is reported instead of leaving the slot null.
     */
    private Bundle authToken(Account account) {
        final Bundle[] result = new Bundle[1];
        AccountManager.get(app).getAuthToken(account, Authenticator.AUTHTOKEN_TYPE, null, null,
                future -> {
                    try {
                        result[0] = future.getResult();
                    } catch (Exception x) {
                        throw new AssertionError(x);
                    }
                }, null);
        // The callback runs later, so the helper returns only once the result slot is filled.
        await("the auth token", () -> result[0] != null);
        return result[0];
    }

    @Test
    public void addAccountOpensTheWizardWithTheResponse() throws Exception {
        // With no activity passed, AccountManager returns the authenticator's intent in the bundle
        // instead of starting it.
        Bundle result = AccountManager.get(app).addAccount(AppTest.TYPE, AppTest.TYPE, null, null, null, null, null).getResult();
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(WizardActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }

    @Test
    public void getAuthTokenKeepsALiveSessionElseLogsInWithTheStoredPassword() throws Exception {
        Account account = account("mokoena", "secret1", "ZA-PATH");
        String sid = AuthService.login("mokoena", "secret1", "ZA-PATH", null).getSessionGuid();
        // A live sid stored as user data must come back unchanged as the token, together with the
        // account type.
        AccountManager.get(app).setUserData(account, AccountManager.KEY_AUTHTOKEN, sid);
        Bundle live = authToken(account);
        assertEquals(sid, live.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(AppTest.TYPE, live.getString(AccountManager.KEY_ACCOUNT_TYPE));

        // An unusable sid forces a login with the stored password, and the new sid is written back
        // to user data along with the realm.
        AccountManager.get(app).setUserData(account, AccountManager.KEY_AUTHTOKEN, "expired");
        String fresh = authToken(account).getString(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(AuthService.checkSession(fresh));
        assertEquals(fresh, AccountManager.get(app).getUserData(account, AccountManager.KEY_AUTHTOKEN));
        assertEquals("ZA-PATH", AccountManager.get(app).getUserData(account, Authenticator.KEY_REALM));
    }

    @Test
    public void getAuthTokenAnswersAWrongPasswordWithAnErrorAndNoPasswordWithTheLogin() {
        // The server accepts "secret1", so "wrong" fails, and the failure comes back as an error
        // message rather than an exception.
        Bundle wrong = authToken(account("mokoena", "wrong", "ZA-PATH"));
        assertEquals("Malformed response", wrong.getString(AccountManager.KEY_ERROR_MESSAGE));

        Account sebego = account("sebego", null, "BW-PATH");
        // With no stored password and no usable session, only the login screen is left, prefilled
        // with the user name.
        AccountManager.get(app).setUserData(sebego, AccountManager.KEY_AUTHTOKEN, "expired");
        Intent login = authToken(sebego).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("sebego", login.getStringExtra(LoginActivity.PARAM_USERNAME));
    }
}
