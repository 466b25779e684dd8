/*
 * Runs a background sync for one account. It reads per-account preferences and skips the fetch
 * when wifi-only is set and no wifi network is connected. Otherwise it downloads the latest list
 * and any of its records missing from the cache, stores both, and raises a notification counting
 * the new records. After that step it re-registers the periodic sync with the interval from
 * preferences. BroadcastMessage sends the message action that PatriarchBroadcastReceiver turns
 * into its set-message or clear-message callbacks.
 */
package za.co.alvovan.Mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import androidx.util.cache.CacheManager;
import androidx.util.cache.Cacheable;

import java.util.List;

import za.co.alvovan.Mobile.IO.PatriarchService;
import za.co.alvovan.Mobile.Model.Model;
import za.co.alvovan.Mobile.Model.ModelList;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String CacheAlias = "AlvovanMobile";

    /**
     * The same id is used to create the channel on Android O and later and to tag the
     * notification, so the two must match.
     */
    public static final String NEW_PATIENT_CHANNEL = "NEW_PATIENTS";

    public static final String TAG = "SyncAdapter";

    /**
     * Initialized using the {@link android.content.Context} passed into
     * the constructor.
     */
    Context context;
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        this.context = context;
    }

    /**
     * Initialized using the {@link android.content.Context} passed into
     * the constructor.
     */
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);

        this.context = context;
    }

    /**
     * A null message makes the receiver clear its message instead of setting one.
     */
    public void BroadcastMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("za.co.alvovan.Mobile.IO.PatriarchService.MessageEvent");
        intent.putExtra("message", message);

        context.sendBroadcast(intent);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        // Preferences are looked up by account name, so each account keeps its own sync settings.
        SharedPreferences prefs =
                context.getApplicationContext()
                        .getApplicationContext()
                        .
                        getSharedPreferences(
                                account.name, Context.MODE_PRIVATE
                        );

        Boolean SYNC_ONLY_ON_WIFI = prefs.getBoolean("3A9FF197-5010-4D63-89EA-CDF264EEC9ED", false);
        String SC = prefs.getString("65EF129F-1B6F-43EA-B0E2-6C9139F45660", "30");

        Integer SYNCINTERVALMINUTES;

        try {
            // Falls back to 30 minutes on bad input: "abc" or "" gives 30, "0" gives 30, and "15"
            // gives 15.
            SYNCINTERVALMINUTES = Integer.parseInt(SC);
        }
        catch (Exception x){
            SYNCINTERVALMINUTES = 30;
        }

        if (SYNCINTERVALMINUTES == 0) {
            SYNCINTERVALMINUTES = 30;
        }

        Boolean ConnectedToWifi = false;
        // are we connected to wifi?  have we enabled the wifi check?
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From Lollipop on, every network is scanned, and the first connected wifi network ends
        // the loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] nets = cm.getAllNetworks();
            for (Network net : nets) {
                NetworkInfo ni = cm.getNetworkInfo(net);
                if  ((ni != null) && (ni.getType() == ConnectivityManager.TYPE_WIFI))
                    if (ni.getState().equals(NetworkInfo.State.CONNECTED)) {
                        ConnectedToWifi = true;
                        break;
                    }
            }
        }
        else {
            // Null on a device without wifi.
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            ConnectedToWifi = wifi != null && wifi.isConnected();
        }

        Log.i(TAG, account.name + ": SyncOnWifiOnly=" + SYNC_ONLY_ON_WIFI);
        Log.i(TAG, account.name + ": wifi.isConnected()=" + ConnectedToWifi);

        // With wifi-only off, the sync runs on any connection.
        if (SYNC_ONLY_ON_WIFI && !ConnectedToWifi) {

            Log.i(TAG, "Bypassing patient sync - not on Wifi!");

        } else {

            // Only the "latest" folder is synced, and each folder gets its own try block.
            String[] folders = new String[] {"latest"};

            Log.i(TAG, "Patient sync started!");

            for (int i=0; i<folders.length; i++) {

                Log.i(TAG, "Syncing folder " + folders[i]);

                // Any failure in a folder is logged and counted, so the remaining folders and
                // the reschedule still run.
                try {

                    AccountManager accountManager = AccountManager.get(context);
                    // This call blocks the sync thread and may use the network. With
                    // notifyAuthFailure false, no sign-in notification is raised on failure.
                    String sid = accountManager.blockingGetAuthToken(
                            account, "za.co.alvovan.Accounts", false);

                    CacheManager cache = new CacheManager(context, account);
                    cache.open();

                    ModelList latest = PatriarchService.latest(sid);
                    // Only entries that are not cached are fetched in full. For example, 20 listed
                    // with 15 cached gives 5 fetches and a count of 5 in the notification.
                    List<Model> uncached = cache.findItemsNotCached(latest);

                    Log.i(TAG, "Fetching " + uncached.size() + " records from the network!");

                    for (Model patient : uncached) {
                        // Entries that are not Cacheable are skipped, and a fetched record is
                        // stored only if it is also Cacheable.
                        if (patient instanceof Cacheable) {
                            Log.i(TAG, "Fetching cache object " + ((Cacheable) patient).getCacheId());
                            Model buff = patient.fromNetwork(sid);
                            if (buff instanceof Cacheable) {
                                cache.putObject((Cacheable) buff);
                            }
                        }
                    }

                    Log.i(TAG, "Done fetching " + uncached.size() + " records... Updating list into cache");

                    //Save the list - always
                    cache.putObject(ModelList.fromList("latest", latest));

                    Log.i(TAG, "List updated");

                    //Notify the user if new records were downloaded
                    if (uncached.size() > 0) {
                        Intent notificationIntent = new Intent(context, PatientListActivity.class);
                        // The account goes in as an extra so that the opened list activity
                        // receives it.
                        notificationIntent.putExtra("account", account);
                        // Updates a pending intent left by another account's notification to this account.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationManager mNotificationManager =
                                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // Calling this on every sync reuses the existing channel with the same id
                        // rather than adding another one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            int importance = NotificationManager.IMPORTANCE_DEFAULT;
                            NotificationChannel mChannel =
                                    new NotificationChannel(NEW_PATIENT_CHANNEL, "New Patients", importance);
                            mChannel.setLightColor(Color.GREEN);

                            mNotificationManager.createNotificationChannel(mChannel);

                        }

                        NotificationCompat.Builder mBuilder2 =
                                new NotificationCompat.Builder(context);
                        mBuilder2
                                .setChannelId(NEW_PATIENT_CHANNEL)
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle("New results for " + account.name)
                                .setContentText(uncached.size() + " results downloaded on last sync")
                                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

                        // With the fixed id 1, each new notification replaces the previous one,
                        // whichever account raised it.
                        mNotificationManager.notify(1, mBuilder2.build());
                    }

                    // A folder that succeeds clears the whole result, including any error counted
                    // for an earlier folder in this run.
                    syncResult.clear();
                }
                catch (Exception x) {
                    Log.e(TAG, "Error performaing sync", x);
                    // A soft error, so the framework retries the sync later.
                    syncResult.stats.numIoExceptions++;
                }

            }
            Log.i(TAG,"Sync ended!");
        }

        Log.i(TAG, "Rescheduling sync for every " + SYNCINTERVALMINUTES + " minutes");
        // The period is given in seconds, so minutes are multiplied by 60 and 30 becomes 1800. A
        // periodic sync with the same account, authority and extras has its period updated instead
        // of being added again.
        ContentResolver.addPeriodicSync(account, "za.co.alvovan.Mobile.provider", Bundle.EMPTY, 60 * SYNCINTERVALMINUTES);
    }
}
