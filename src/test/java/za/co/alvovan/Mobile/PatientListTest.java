/*
 * Covers reaching and using the patient list. Account selection routes straight to the list for a
 * single account and lists several. The first sync asks for terms before filling and caching the
 * list, and the list then sorts, filters, refreshes and opens a patient. Search is driven as
 * Android's search would drive it: ACTION_SEARCH is resolved to the list's default searchable
 * activity and the account is passed in APP_DATA. Its test covers a match, a missing password, no
 * matches and a refused connection.
 */
package za.co.alvovan.Mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.util.cache.CacheManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Accounts.LoginActivity;
import za.co.alvovan.Mobile.IO.PatriarchService;
import za.co.alvovan.Mobile.Model.Patient;
import za.co.alvovan.test.AppTest;

public class PatientListTest extends AppTest {

    /**
     * Joins the surnames of every item in list order with single spaces, dropping the trailing
     * one. An order can then be asserted as one string, such as "DLAMINI VAN WYK NKOSI".
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            names.append(((Patient) list.getItemAtPosition(i)).getSurname()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void accountSelectionOpensTheOnlyAccountOrListsSeveral() {
        Account only = account("mokoena", "secret1", "ZA-PATH");
        // With exactly one account, the selection screen forwards to that account's patient list
        // at once.
        Robolectric.buildActivity(AccountSelectionActivity.class).setup();
        Intent list = nextActivity();
        assertEquals(PatientListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(only, list.getParcelableExtra(PatientListActivity.PARAM_ACCOUNT));

        Account other = account("sebego", "secret3", "BW-PATH");
        AccountSelectionActivity selection = Robolectric.buildActivity(AccountSelectionActivity.class).setup().get();
        ListView accounts = selection.findViewById(R.id.main_activity_account_list);
        assertEquals(2, accounts.getCount());
        shadowOf(accounts).populateItems();
        // The test does not fix the row order, so the row showing "sebego" is found before it is
        // clicked.
        int sebego = ((TextView) accounts.getChildAt(0)).getText().toString().equals("sebego") ? 0 : 1;
        shadowOf(accounts).performItemClick(sebego);
        assertEquals(other, nextActivity().getParcelableExtra(PatientListActivity.PARAM_ACCOUNT));
        // The register menu item leads to the login screen.
        shadowOf(selection).clickMenuItem(R.id.account_selection_activity_menuitem_register);
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void syncFillsAndCachesTheListThenFiltersSortsAndOpensAPatient() throws Exception {
        Account account = account("mokoena", "secret1", "ZA-PATH");
        PatientListActivity activity = launch(new Intent(app, PatientListActivity.class).putExtra(PatientListActivity.PARAM_ACCOUNT, account));
        ListView list = activity.findViewById(R.id.patient_list);
        // The terms dialog comes first, and accepting it lets the sync go on.
        await("the terms", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CacheManager cache = new CacheManager(app, account);
        cache.open();
        // The wait ends with three rows, the progress bar gone and each patient stored in the
        // account's cache by guid. A cache read that throws counts as not done yet.
        await("the synced and cached list", () -> {
            try {
                return list.getCount() == 3 && activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                        && cache.getObject("PAT-1", Patient.class) != null && cache.getObject("PAT-2", Patient.class) != null
                        && cache.getObject("PAT-3", Patient.class) != null;
            } catch (Exception x) {
                return false;
            }
        });
        // This is the synced order, which sort by date gives back below.
        assertEquals("DLAMINI VAN WYK NKOSI", names(list));
        String sid = AuthService.login("mokoena", "secret1", "ZA-PATH", null).getSessionGuid();
        await("the accepted terms", () -> {
            try {
                // Accepting the dialog records terms version 3 as accepted on the server.
                return Integer.valueOf(3).equals(AuthService.licenseVersions(sid).getAccepted());
            } catch (Exception x) {
                return false;
            }
        });

        // Sort by name reorders the same three rows, and sort by date restores the synced order.
        shadowOf(activity).clickMenuItem(R.id.menuitem_patient_list_sort_by_name);
        assertEquals("NKOSI VAN WYK DLAMINI", names(list));
        shadowOf(activity).clickMenuItem(R.id.menuitem_patient_list_sort_by_date);
        assertEquals("DLAMINI VAN WYK NKOSI", names(list));
        ((EditText) activity.findViewById(R.id.patient_filter)).setText("wyk");
        assertEquals("VAN WYK", names(list));
        shadowOf(list).populateItems();
        // Rows show the update time, and this one ends in " 14:10".
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.li_patient_update_datetime)).getText().toString().endsWith(" 14:10"));

        // The "wyk" filter is not cleared before the refresh, so the clicked row 0 is the one it
        // left, and its guid PAT-2 goes to PatientActivity.
        activity.onRefresh();
        await("the refreshed list", () -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        shadowOf(list).performItemClick(0);
        Intent patient = nextActivity();
        assertEquals(PatientActivity.class.getName(), patient.getComponent().getClassName());
        assertEquals("PAT-2", patient.getStringExtra("patientGuid"));
    }

    @Test
    public void declinedTermsCloseTheList() {
        Account account = account("sebego", "secret3", "BW-PATH");
        PatientListActivity activity = launch(new Intent(app, PatientListActivity.class).putExtra(PatientListActivity.PARAM_ACCOUNT, account));
        await("the terms", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the terms finishes the activity once pending work has run.
        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        step();
        assertTrue(activity.isFinishing());
    }

    /** What Android's search does for the patient list: ACTION_SEARCH to its default searchable activity. */
    private SearchActivity search(Account account, String query) throws Exception {
        // The search target is read from the android.app.default_searchable meta-data of
        // PatientListActivity. That value is relative, so the package name is prefixed before
        // comparing it with the activity that ACTION_SEARCH resolves to.
        PackageManager pm = app.getPackageManager();
        String searchable = pm.getActivityInfo(new ComponentName(app, PatientListActivity.class), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.default_searchable");
        Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
        ActivityInfo target = pm.queryIntentActivities(intent, 0).get(0).activityInfo;
        assertEquals(app.getPackageName() + searchable, target.name);
        // The account travels in SearchManager.APP_DATA, the way the search system passes the
        // searching activity's app data.
        Bundle appData = new Bundle();
        appData.putParcelable(PatientListActivity.PARAM_ACCOUNT, account);
        return launch(intent.setClassName(target.packageName, target.name)
                .putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, appData));
    }

    @Test
    public void searchListsMatchesOpensOneAndReportsNoneOrAnError() throws Exception {
        Account account = account("mokoena", "secret1", "ZA-PATH");
        SearchActivity found = search(account, "thandi");
        ListView results = found.findViewById(R.id.search_list);
        await("the results", () -> results.getAdapter() != null && results.getCount() == 1);
        // A second tap while the first load still waits its turn: the second load keeps its progress.
        CountDownLatch busy = new CountDownLatch(1);
        // execute() places this task on AsyncTask's default serial executor, where it blocks on
        // the latch until the finally counts it down.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                try {
                    busy.await();
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        try {
            shadowOf(results).performItemClick(0);
            shadowOf(results).performItemClick(0);
            step();
            assertEquals(View.VISIBLE, found.findViewById(R.id.progress_bar).getVisibility());
        } finally {
            // Releasing the latch in the finally frees the executor even if the check fails, so
            // the queued load can go on and start the patient screen.
            busy.countDown();
        }
        Intent patient = nextActivity();
        assertEquals(PatientActivity.class.getName(), patient.getComponent().getClassName());
        CacheManager cache = new CacheManager(app, account);
        cache.open();
        // Opening the result stores the patient with both its requests in the cache.
        assertEquals(2, ((Patient) cache.getObject("PAT-1", Patient.class)).getRequests().size());

        // An account with no stored password sends the search to the login screen.
        search(account("sebego", null, "BW-PATH"), "thandi");
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        SearchActivity none = search(account, "nobody");
        await("no patients", () -> ((TextView) none.findViewById(R.id.error_text)).getText().toString().equals("No patients found"));

        String search = PatriarchService.URI_SEARCH;
        // Binding port 0 takes a free loopback port, and closing the socket leaves nothing
        // listening there, so a search aimed at it is refused.
        ServerSocket stopped = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        stopped.close();
        PatriarchService.URI_SEARCH = "http://127.0.0.1:" + stopped.getLocalPort() + "/Patriarch/webresources/result/search";
        try {
            SearchActivity down = search(account, "thandi");
            await("the error", () -> ((TextView) down.findViewById(R.id.error_text)).getText().length() > 0);
            assertEquals("Communication Error", ((TextView) down.findViewById(R.id.error_text)).getText().toString());
        } finally {
            // URI_SEARCH is a static field, so the original value is put back even if the checks
            // fail.
            PatriarchService.URI_SEARCH = search;
        }
    }
}
