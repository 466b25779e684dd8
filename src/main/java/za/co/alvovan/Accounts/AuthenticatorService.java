/*
 * Builds one Authenticator when Android creates the service, and every bind returns that
 * instance's binder, so all clients reach the same authenticator.
 */
package za.co.alvovan.Accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands Android the Authenticator of the za.co.alvovan.Accounts account type.
 */
public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
