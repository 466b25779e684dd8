/*
 * Plugs the app's account type into Android's AccountManager. addAccount and the login fallback
 * return intents for the wizard and login screens, while getAuthToken does the real work. It
 * checks a stored session token with AuthService.checkSession, logs in again with the saved
 * password and realm if the token is absent or refused, and stores the resulting token in the
 * account's user data. Otherwise it asks for interactive login; network failures become
 * NetworkErrorException.
 */
package za.co.alvovan.Accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Accounts.Model.Fault;

public class Authenticator extends AbstractAccountAuthenticator {

	private static final String TAG = "Accounts.Authenticator";

	public final static String ACCOUNT_TYPE = "za.co.alvovan.Accounts";
	public final static String AUTHTOKEN_TYPE = ACCOUNT_TYPE;

	public final static String KEY_REALM = "realm";

	private final Context context;

	public Authenticator(Context context) {
		super(context);

		this.context = context;
	}

	/**
	 * Never adds the account itself; it returns an intent for WizardActivity carrying response so
	 * that activity can report back to AccountManager.
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String arg1,
			String arg2, String[] arg3, Bundle arg4) {
		Log.v(TAG, "addAccount()");

		final Intent intent = new Intent(context, WizardActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);

		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);

		return bundle;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account acc, Bundle options) {
		Log.v(TAG, "confirmCredentials()");
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account acc, String authTokenType, Bundle options)
			throws NetworkErrorException {
		Log.v(TAG, "getAuthToken()");

		// Only the one type equal to ACCOUNT_TYPE is served; any other yields an error bundle
		// rather than an exception.
		if (!authTokenType.equals(AUTHTOKEN_TYPE)) {
			return errorBundle("Invalid authTokenType requested");
		}

		AccountManager accountManager = AccountManager.get(context);
		String password = accountManager.getPassword(acc);
		// The token is kept in the account's user data under KEY_AUTHTOKEN.
		String authToken = accountManager.getUserData(acc,
				AccountManager.KEY_AUTHTOKEN);
		String realm = accountManager.getUserData(acc, KEY_REALM);

		Boolean sessionValid = false;
		if (authToken != null) {
			try {
				Log.i(TAG,
						"Account has an existing authToken... Checking it is still valid");
				sessionValid = AuthService.checkSession(authToken);
			} catch (Fault x) {
				Log.e(TAG, "checkSession(...) failed!", x);
				sessionValid = false;
				// A refused token is dropped, so without a password the login screen follows.
				authToken = null;

			} catch (IOException x) {
				Log.e(TAG, "checkSession(...) failed!", x);
				throw new NetworkErrorException(x);
			}
		}

		// Login runs when there was no token or the check did not confirm it; a missing password
		// skips straight to the checks below.
		if (!sessionValid && password != null) {
			String appVersion = null;

			// The version name is optional; if the package lookup fails, null is passed to login.
			try {
				appVersion = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionName;

			} catch (PackageManager.NameNotFoundException x) {
				appVersion = null;
			}

			try {
				Log.i(TAG, "Logging in as " + acc.name);

				authToken = AuthService.login(acc.name, password, realm,
						appVersion).getSessionGuid();

			} catch (Fault x) {
				// A fault during login ends in an error bundle, not the login screen.
				Log.e(TAG, "authenticate(...) failed!", x);
				return errorBundle("Malformed response");

			} catch (IOException x) {
				Log.e(TAG, "authenticate(...) failed!", x);
				throw new NetworkErrorException(x);
			}
		}

		// A still-valid old token also reaches this branch, so it is written back unchanged along
		// with the realm.
		if (!TextUtils.isEmpty(authToken)) {
			Log.i(TAG, "Acquired auth token");

			Bundle bundle = new Bundle();
			bundle.putString(AccountManager.KEY_ACCOUNT_NAME, acc.name);
			bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, acc.type);

			bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);

			accountManager.setUserData(acc, AccountManager.KEY_AUTHTOKEN,
					authToken);
			accountManager.setUserData(acc, KEY_REALM, realm);

			return bundle;
		}

		/*
		 * If we get here, the authToken must not have been acquired so we need
		 * to show the login activity.
		 */
		Intent intent = new Intent(context, LoginActivity.class);
		// Prefills the login screen with the account name and requested type, and passes response
		// on so the result reaches the original caller.
		intent.putExtra("username", acc.name);
		intent.putExtra("authTokenType", authTokenType);

		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);

		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	/**
	 * Only the message is set; no error code is added.
	 */
	private Bundle errorBundle(String errorMessage) {
		Bundle bundle = new Bundle();
		bundle.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);

		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String arg0) {
		Log.v(TAG, "getAuthTokenLabel()");
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse arg0,
			Account arg1, String arg2, Bundle arg3) {
		Log.v(TAG, "updateCredentials()");
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse arg0, Account arg1,
			String[] arg2) {
		Log.v(TAG, "hasFeatures()");

		// Reports no features, whatever is asked.
		Bundle bundle = new Bundle();
		bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);

		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse arg0, String arg1) {
		return null;
	}
}
