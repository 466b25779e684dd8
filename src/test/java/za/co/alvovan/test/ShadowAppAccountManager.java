/*
 * Replaces Robolectric's own AccountManager answers with calls to the app's authenticator binder,
 * which bind() takes from a freshly built AuthenticatorService and keeps in a static field shared
 * by all threads. Each overridden method wraps one authenticator call in a Call and runs it
 * through call(), synchronously on the caller's thread, or through callAsync(), on a new thread
 * with the answer posted to a handler. A Future serves both as the response object the
 * authenticator answers into and as the future returned to the app. bind() must run before any
 * account call; otherwise the call's NullPointerException is caught and reported as an
 * AuthenticatorException.
 */
package za.co.alvovan.test;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import za.co.alvovan.Accounts.AuthenticatorService;

/**
 * Plays Android's account manager service for the app's own account type: it binds the app's
 * AuthenticatorService and calls the Authenticator through its binder, as Android does, where
 * Robolectric's AccountManager would answer by itself.
 */
@Implements(AccountManager.class)
public class ShadowAppAccountManager extends ShadowAccountManager {

    private static IAccountAuthenticator authenticator;

    /** Binds the authenticator service; runs on the main thread before each test. */
    public static void bind() {
        authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticatorService.class)
                .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    interface Call {
        void run(IAccountAuthenticatorResponse response) throws Exception;
    }

    /** The authenticator's answer to one call, as the account manager's future. */
    static class Future extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        /**
         * These fields are volatile because callAsync's worker thread writes them and the handler
         * thread or the caller reads them.
         */
        private volatile Bundle result;
        private volatile Exception error;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            // Network errors become IOException and all other codes become AuthenticatorException,
            // the two checked types that getResult declares.
            error = code == AccountManager.ERROR_CODE_NETWORK_ERROR ? new IOException(message) : new AuthenticatorException(message);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        /**
         * The future counts as done once the authenticator has answered either way; nothing here
         * waits for that to happen.
         */
        @Override
        public boolean isDone() {
            return result != null || error != null;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            // getResult never blocks: an answer the authenticator has not given yet reads as null,
            // and when both fields are set the error wins.
            if (error instanceof IOException) {
                throw (IOException) error;
            } else if (error != null) {
                throw (AuthenticatorException) error;
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            // The timeout is ignored, since getResult never waits.
            return getResult();
        }
    }

    private static Future call(Call call, Activity activity) {
        return call(call, activity, new Future());
    }

    /**
     * The intent check only sees an answer given while run() was executing, such as an
     * authenticator returning KEY_INTENT for a screen to show. Answers given later are not checked
     * here.
     */
    private static Future call(Call call, Activity activity, Future future) {
        try {
            call.run(future);
        } catch (Exception x) {
            // Any failure of the binder call, including a NullPointerException before bind(), is
            // kept as an AuthenticatorException that wraps it.
            future.error = new AuthenticatorException(x);
        }
        Intent intent = future.result == null ? null : (Intent) future.result.getParcelable(AccountManager.KEY_INTENT);
        if (intent != null && activity != null) {
            activity.startActivity(intent);
        }
        return future;
    }

    /** Calls the authenticator off the main thread and answers on the handler, as Android does. */
    private static AccountManagerFuture<Bundle> callAsync(final Call call, final Activity activity,
            final AccountManagerCallback<Bundle> callback, Handler handler) {
        // Without a handler the answer goes to the main looper, which in tests runs only when
        // AppTest steps it.
        final Handler answer = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        final Future future = new Future();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The activity is passed as null so that the intent is started on the handler
                // thread below, not on this worker thread.
                call(call, null, future);
                answer.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = future.result == null ? null : (Intent) future.result.getParcelable(AccountManager.KEY_INTENT);
                        if (intent != null && activity != null) {
                            activity.startActivity(intent);
                        }
                        if (callback != null) {
                            callback.run(future);
                        }
                    }
                });
            }
        }).start();
        return future;
    }

    /**
     * addAccount runs synchronously on the caller's thread: the handler is ignored and the
     * callback runs before the future is returned.
     */
    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
            final String[] requiredFeatures, final Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Future future = call(new Call() {
            @Override
            public void run(IAccountAuthenticatorResponse response) throws Exception {
                authenticator.addAccount(response, accountType, authTokenType, requiredFeatures,
                        addAccountOptions == null ? new Bundle() : addAccountOptions);
            }
        }, activity);
        if (callback != null) {
            callback.run(future);
        }
        return future;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType,
            final Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return callAsync(new Call() {
            @Override
            public void run(IAccountAuthenticatorResponse response) throws Exception {
                authenticator.getAuthToken(response, account, authTokenType, options == null ? new Bundle() : options);
            }
        }, activity, callback, handler);
    }

    /**
     * notifyAuthFailure is ignored. No activity is passed, so an intent in the answer is never
     * started.
     */
    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        return getAuthToken(account, authTokenType, null, null, callback, handler);
    }

    @Implementation
    @Override
    protected String blockingGetAuthToken(final Account account, final String authTokenType, boolean notifyAuthFailure) {
        try {
            Bundle bundle = call(new Call() {
                @Override
                public void run(IAccountAuthenticatorResponse response) throws Exception {
                    authenticator.getAuthToken(response, account, authTokenType, new Bundle());
                }
            }, null).getResult();
            return bundle == null ? null : bundle.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (AuthenticatorException | IOException | OperationCanceledException x) {
            // Rethrows the checked exception unchanged, even though this method's signature
            // declares none.
            throw ShadowAppAccountManager.<RuntimeException>rethrow(x);
        }
    }

    /** Throws the exceptions that Android's blockingGetAuthToken declares and Robolectric's does not. */
    @SuppressWarnings("unchecked")
    private static <T extends Exception> T rethrow(Exception x) throws T {
        // The cast to T is erased at runtime, so the original exception propagates; with T
        // inferred as RuntimeException, the compiler needs no throws clause for it.
        throw (T) x;
    }
}
