/*
 * Exercises the settings screen against the server: the list of sheets, its cache and the retry
 * pane when loading fails, then the controls inside a sheet that write local preferences and
 * remote values. Each test signs in first by storing a live session on the account. It opens the
 * screen with the account in the intent and walks into sheets by clicking rows and launching the
 * intent each click starts.
 */
package za.co.alvovan.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.util.cache.CacheManager;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Accounts.Model.SettingsListCache;
import za.co.alvovan.stubs.StubServer;
import za.co.alvovan.test.AppTest;

public class SettingsActivityTest extends AppTest {

    /**
     * Storing a sid fetched with the same credentials lets the activity use that session instead
     * of logging in itself.
     */
    private Account signedIn() throws Exception {
        Account account = account("mokoena", "secret1", "ZA-PATH");
        AccountManager.get(app).setUserData(account, AccountManager.KEY_AUTHTOKEN,
                AuthService.login("mokoena", "secret1", "ZA-PATH", null).getSessionGuid());
        return account;
    }

    private SettingsActivity open(Intent intent) {
        SettingsActivity settings = launch(intent);
        // The form turning visible marks the end of loading. populateItems then lays out the rows,
        // so getChildAt and row clicks have views to act on.
        await("the settings", () -> settings.findViewById(R.id.form).getVisibility() == View.VISIBLE);
        shadowOf((ListView) settings.findViewById(R.id.setting_list)).populateItems();
        return settings;
    }

    private SettingsActivity openSheet(SettingsActivity settings, int position) {
        shadowOf((ListView) settings.findViewById(R.id.setting_list)).performItemClick(position);
        // A row click starts another SettingsActivity for that sheet, which is opened and waited
        // on the same way.
        return open(nextActivity());
    }

    @Test
    public void sheetsOpenAndControlsWriteLocalAndRemoteValues() throws Exception {
        Account account = signedIn();
        SettingsActivity settings = open(new Intent(app, SettingsActivity.class).putExtra(SettingsActivity.PARAM_ACCOUNT, account));
        ListView list = settings.findViewById(R.id.setting_list);
        assertEquals(2, list.getCount());
        CacheManager cache = new CacheManager(app, account);
        cache.open();
        // The loaded sheets are kept in the account's cache under SHEET_ID, two of them here.
        assertEquals(2, ((SettingsListCache) cache.getObject(SettingsActivity.SHEET_ID, SettingsListCache.class)).getSheets().size());
        // Launched again and read without any wait, the screen already lists both sheets from the
        // cache.
        SettingsActivity cached = launch(new Intent(app, SettingsActivity.class).putExtra(SettingsActivity.PARAM_ACCOUNT, account));
        assertEquals(2, ((ListView) cached.findViewById(R.id.setting_list)).getCount());
        // Sheets cached under an id the server no longer knows stay listed when the sync is refused.
        cache.putObject(new SettingsListCache("GONE", ((SettingsListCache) cache.getObject(SettingsActivity.SHEET_ID, SettingsListCache.class)).getSheets()));
        SettingsActivity gone = launch(new Intent(app, SettingsActivity.class).putExtra(SettingsActivity.PARAM_ACCOUNT, account)
                .putExtra(SettingsActivity.PARAM_SHEET_ID, "GONE"));
        // The retry pane appears, yet the form with the cached sheets stays visible.
        await("the refused sync", () -> gone.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, gone.findViewById(R.id.form).getVisibility());

        SettingsActivity sync = openSheet(settings, 0);
        assertEquals("Synchronisation", sync.getTitle().toString());
        ListView items = sync.findViewById(R.id.setting_list);
        ((CheckBox) items.getChildAt(0).findViewById(R.id.itemget)).setChecked(true);
        items.getChildAt(1).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The second row opens a choice dialog, and picking the item at index 2 stores "60" as a
        // string.
        shadowOf(choice).clickOnItem(2);
        SharedPreferences prefs = app.getSharedPreferences(account.name, Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("3A9FF197-5010-4D63-89EA-CDF264EEC9ED", false));
        assertEquals("60", prefs.getString("65EF129F-1B6F-43EA-B0E2-6C9139F45660", null));

        SettingsActivity notify = openSheet(settings, 1);
        ListView notifyItems = notify.findViewById(R.id.setting_list);
        assertEquals(4, notifyItems.getCount());
        SeekBar days = notifyItems.getChildAt(1).findViewById(R.id.value);
        // The seek bar first shows the remote value. Setting progress 9 is then stored remotely as
        // "10", one more than the progress.
        await("the remote value", () -> days.getProgress() == 6);
        days.setProgress(9);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it to let the
        // listener see the end of a drag.
        shadowOf(days).getOnSeekBarChangeListener().onStopTrackingTouch(days);
        await("the value set", () -> {
            try {
                return AuthService.getSettingValues(notify.sid, "NOTIFY-DAYS").equals(Collections.singletonList("10"));
            } catch (Exception x) {
                return false;
            }
        });
    }

    @Test
    public void aStoppedServerShowsTheRetryPaneAndRetryLoads() throws Exception {
        Account account = signedIn();
        SettingsActivity settings;
        // With the server down, loading the sheet fails and the retry pane shows. The finally
        // restarts the server even if the wait fails, so the retry below and later tests have it.
        StubServer.stop();
        try {
            settings = launch(new Intent(app, SettingsActivity.class).putExtra(SettingsActivity.PARAM_ACCOUNT, account)
                    .putExtra(SettingsActivity.PARAM_SHEET_ID, "372ad68a-45fb-466a-841d-c5c70336696e"));
            await("the retry pane", () -> settings.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
        } finally {
            StubServer.start();
        }
        // handleRetry is called directly, with no view, once the server is back, and it reloads
        // the list to its two sheets.
        settings.handleRetry(null);
        await("the sheets", () -> ((ListView) settings.findViewById(R.id.setting_list)).getCount() == 2);
    }
}
