/*
 * Builds one SyncAdapter from the application context when the service is created and hands its
 * binder to every bind, so all sync requests reach that one adapter.
 */
package za.co.alvovan.Mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands Android the SyncAdapter of the za.co.alvovan.Mobile.provider authority.
 */
public class SyncService extends Service {

    private SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        syncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
