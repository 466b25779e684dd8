/*
 * Runs the app's sync adapter for a signed-in account the way the system would, and checks what
 * one sync leaves behind: cached patients and the latest list, the new-results notification, and
 * the periodic sync interval taken from per-account preferences. Each test first writes
 * preferences under the account's name and then calls sync(), which binds a fresh SyncService,
 * starts the sync as the system uid and steps the app until onFinished reports; period() then
 * reads the rescheduled interval in seconds.
 */
package za.co.alvovan.Mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import androidx.util.cache.CacheManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import za.co.alvovan.Mobile.Model.ModelList;
import za.co.alvovan.Mobile.Model.Patient;
import za.co.alvovan.test.AppTest;

public class SyncAdapterTest extends AppTest {

    private static final String AUTHORITY = "za.co.alvovan.Mobile.provider";

    /** Runs one sync through the SyncService's binder, as Android's sync manager (the system) does; only this thread calls as the system, the sync thread keeps the app's uid. */
    private void sync(Account account) throws Exception {
        // A new service instance is built for each call, and the binder from onBind is wrapped as
        // the adapter interface, so startSync goes through the same entry point the system uses.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
        // A one-element array lets the anonymous callback, which is called on another thread, hand
        // its result back.
        final SyncResult[] finished = new SyncResult[1];
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder().setUid(Process.SYSTEM_UID).build());
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished[0] = result;
            }
        }, AUTHORITY, account, new Bundle());
        // The identity is cleared before waiting, so await's steps, which run services and the
        // main looper on this thread, do not run as the system uid.
        ShadowBinder.setCallingIdentityForCurrentThread(null);
        // startSync returns before the sync ends. Any SyncResult, errors included, ends the wait,
        // and await fails after about 15 seconds.
        await("the sync", () -> finished[0] != null);
    }

    private long period(Account account) {
        // The last registered periodic sync is taken as the current one; with none, get(-1) throws
        // IndexOutOfBoundsException.
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, AUTHORITY);
        return syncs.get(syncs.size() - 1).period;
    }

    @Test
    public void syncCachesNewPatientsNotifiesAndReschedules() throws Exception {
        Account account = account("mokoena", "secret1", "ZA-PATH");
        app.getSharedPreferences(account.name, Context.MODE_PRIVATE).edit()
                .putString("65EF129F-1B6F-43EA-B0E2-6C9139F45660", "60").commit();
        sync(account);
        CacheManager cache = new CacheManager(app, account);
        cache.open();
        assertEquals(3, ((ModelList) new ModelList("latest").fromByteArray(cache.getBytes(ModelList.class.getName(), "latest"))).size());
        assertNotNull(cache.getObject("PAT-3", Patient.class));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("New results for mokoena", shadowOf(notification).getContentTitle().toString());
        // The interval string "60" yields a period of 3600 seconds, that is 60 × 60.
        assertEquals(3600, period(account));

        // The next account's new results: its notification opens its own list.
        Account other = account("sebego", "secret3", "BW-PATH");
        sync(other);
        // The second account gets the same notification id 1, so its notification replaces the
        // first one instead of adding another.
        notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(other, shadowOf(notification.contentIntent).getSavedIntent().getParcelableExtra("account"));
    }

    @Test
    public void wifiOnlyWithoutWifiFetchesNothingAndBadIntervalsMeanThirtyMinutes() throws Exception {
        Account account = account("mokoena", "secret1", "ZA-PATH");
        app.getSharedPreferences(account.name, Context.MODE_PRIVATE).edit()
                .putBoolean("3A9FF197-5010-4D63-89EA-CDF264EEC9ED", true)
                .putString("65EF129F-1B6F-43EA-B0E2-6C9139F45660", "soon").commit();
        sync(account);
        CacheManager cache = new CacheManager(app, account);
        cache.open();
        // With the boolean preference set to true, the sync caches no patient but still
        // reschedules.
        assertNull(cache.getObject("PAT-1", Patient.class));
        // "soon" is not a number and gives the 1800-second default.
        assertEquals(1800, period(account));

        app.getSharedPreferences(account.name, Context.MODE_PRIVATE).edit()
                .putBoolean("3A9FF197-5010-4D63-89EA-CDF264EEC9ED", false)
                .putString("65EF129F-1B6F-43EA-B0E2-6C9139F45660", "0").commit();
        sync(account);
        assertNotNull(cache.getObject("PAT-1", Patient.class));
        // "0" gets the same 1800 seconds as "soon", so a zero interval falls back to the default
        // as well.
        assertEquals(1800, period(account));
    }
}
