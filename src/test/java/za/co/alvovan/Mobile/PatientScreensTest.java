/*
 * Walks the screens reached from one patient: its requests, its info, a request's results, the
 * cumulative list and graph, and the PDFs they view or share. Before each test the patient list is
 * synced, so the patients sit in the account's cache. Each screen is then launched with the
 * account and patient guid extras, mostly for PAT-1. A PDF viewer is registered only where a test
 * needs one, and PDFs are read back through the FileProvider URIs the screens put in their
 * intents. Server effects are checked through StubServer's log, its added tests, or a fresh
 * AuthService session.
 */
package za.co.alvovan.Mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.util.cache.CacheManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Mobile.IO.PatriarchService;
import za.co.alvovan.Mobile.Model.CumulativeResult;
import za.co.alvovan.Mobile.Model.Patient;
import za.co.alvovan.stubs.StubServer;
import za.co.alvovan.test.AppTest;

public class PatientScreensTest extends AppTest {

    private Account account;
    private CacheManager cache;

    /** Signs in and lets the patient list sync and cache the patients, as the user reaches them. */
    @Before
    public void syncedPatientList() throws Exception {
        // Accepting the terms lets the sync run, and the wait ends once PAT-3 is cached and the
        // progress bar is gone.
        account = account("mokoena", "secret1", "ZA-PATH");
        PatientListActivity list = launch(new Intent(app, PatientListActivity.class).putExtra(PatientListActivity.PARAM_ACCOUNT, account));
        await("the terms", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cache = new CacheManager(app, account);
        cache.open();
        await("the cached patients", () -> {
            try {
                return cache.getObject("PAT-3", Patient.class) != null && list.findViewById(R.id.progress_bar).getVisibility() == View.GONE;
            } catch (Exception x) {
                return false;
            }
        });
        // The reset makes each test's getLatestAlertDialog return a dialog the test opened itself,
        // not the terms.
        ShadowAlertDialog.reset();
    }

    private Intent forPatient(Class<? extends Activity> activity) {
        // These are the extra keys the patient screens read: "account" and "patientGuid".
        return new Intent(app, activity).putExtra("account", account).putExtra("patientGuid", "PAT-1");
    }

    /**
     * Registers a package-manager activity that handles ACTION_VIEW of application/pdf.
     * CATEGORY_DEFAULT is needed because startActivity adds it to implicit intents before
     * resolving them.
     */
    private void installPdfViewer() {
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        try {
            filter.addDataType("application/pdf");
        } catch (IntentFilter.MalformedMimeTypeException x) {
            throw new IllegalStateException(x);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** The PDF a content URI of the app's FileProvider names. */
    private byte[] pdf(Uri uri) throws Exception {
        assertEquals("content", uri.getScheme());
        assertEquals("za.co.alvovan.FileProvider", uri.getAuthority());
        // The URI path is taken as relative to the external files directory, and the file there is
        // read back.
        return Files.readAllBytes(new File(app.getExternalFilesDir(null), uri.getPath()).toPath());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void patientShowsItsHeaderFiltersRefreshesAndOpensARequest() {
        // show starts the patient screen, which is launched here from the intent it sent.
        PatientActivity.show(app, account, "PAT-1");
        PatientActivity patient = launch(nextActivity());
        assertEquals("Mrs Thandi Dlamini", text(patient, R.id.patient_name));
        assertEquals("8004120123087", text(patient, R.id.patient_idno));
        ListView requests = patient.findViewById(R.id.patient_request_list);
        assertEquals(2, requests.getCount());
        // Unticking checkbox_lab leaves 1 of the 2 requests, and unticking checkbox_mic too leaves
        // 0. Both boxes are ticked again before the text filter is tried.
        patient.findViewById(R.id.checkbox_lab).performClick();
        assertEquals(1, requests.getCount());
        patient.findViewById(R.id.checkbox_mic).performClick();
        assertEquals(0, requests.getCount());
        patient.findViewById(R.id.checkbox_lab).performClick();
        patient.findViewById(R.id.checkbox_mic).performClick();
        ((EditText) patient.findViewById(R.id.request_filter)).setText("mcs");
        assertEquals(1, requests.getCount());
        ((EditText) patient.findViewById(R.id.request_filter)).setText("");

        int before = StubServer.log.size();
        patient.handleRefresh(null);
        // The log is copied so the stream reads a fixed snapshot. Skipping the earlier entries
        // means only a /result/patient request sent after the refresh counts.
        await("the refreshed patient", () -> new ArrayList<>(StubServer.log).stream().skip(before).anyMatch(path -> path.endsWith("/result/patient"))
                && patient.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(2, requests.getCount());

        shadowOf(requests).performItemClick(1);
        Intent request = nextActivity();
        assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
        // The clicked row's position reaches the request screen as PARAM_SELECTED.
        assertEquals(1, request.getIntExtra(RequestActivity.PARAM_SELECTED, -1));
    }

    @Test
    public void screensOfAPatientMissingFromTheCacheSaySoInsteadOfClosing() {
        // PAT-404 is not in the cache, yet the screen still takes the filter and checkbox and
        // shows an error text rather than finishing.
        PatientActivity patient = launch(forPatient(PatientActivity.class).putExtra("patientGuid", "PAT-404"));
        ((EditText) patient.findViewById(R.id.request_filter)).setText("mcs");
        patient.findViewById(R.id.checkbox_lab).performClick();
        assertEquals("No patient was passed to the activity", text(patient, R.id.error_text));
        for (Class<? extends Activity> screen : Arrays.asList(CumulativeActivity.class, CumulativeGraphActivity.class)) {
            assertEquals("No patient provided", text(launch(forPatient(screen).putExtra("patientGuid", "PAT-404")), R.id.error_text));
        }
        // Unlike the other screens, the info screen finishes for a missing patient.
        assertTrue(launch(forPatient(PatientInfoActivity.class).putExtra("patientGuid", "PAT-404")).isFinishing());
    }

    @Test
    public void cumulativePdfOpensInAViewerAndIsShared() throws Exception {
        PatientActivity patient = launch(forPatient(PatientActivity.class));
        shadowOf(patient).clickMenuItem(R.id.menuitem_patient_cumulative);
        // With no app for PDFs, the menu item reports that in the error text instead of starting
        // anything.
        assertEquals("No PDF viewer installed", text(patient, R.id.error_text));

        installPdfViewer();
        shadowOf(patient).clickMenuItem(R.id.menuitem_patient_cumulative);
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file behind the content URI begins with the PDF header "%PDF".
        assertTrue(new String(pdf(view.getData())).startsWith("%PDF"));

        shadowOf(patient).clickMenuItem(R.id.menuitem_patient_share);
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share goes through a chooser wrapping a send intent. It is addressed to the
        // patient's email, with the name ending the subject and the PDF attached as the stream.
        assertArrayEquals(new String[]{"thandi@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Mrs Thandi Dlamini"));
        assertTrue(new String(pdf((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))).contains("Potassium"));
    }

    @Test
    public void patientInfoShowsTheGuarantorCallsAfterThePermissionAndMessages() {
        PatientActivity patient = launch(forPatient(PatientActivity.class));
        shadowOf(patient).clickMenuItem(R.id.menuitem_patient_info);
        PatientInfoActivity info = launch(nextActivity());
        assertEquals("Mrs Thandi Dlamini", text(info, R.id.patient_name));
        assertEquals("Medimed", text(info, R.id.guarantor_insurer));
        assertEquals("MM-445566", text(info, R.id.guarantor_policy));

        shadowOf(info).clickMenuItem(R.id.menuitem_patient_call);
        // Item 2 of the call dialog first only requests CALL_PHONE. After the grant, the same
        // choice starts ACTION_CALL with that number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(info).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(info).clickMenuItem(R.id.menuitem_patient_call);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:082 555 0103", call.getDataString());

        shadowOf(info).clickMenuItem(R.id.menuitem_patient_message);
        // Item 1 of the message dialog starts an SMS intent carrying the address and the body as
        // extras.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent sms = nextActivity();
        assertEquals("082 555 0198", sms.getStringExtra("address"));
        assertEquals("Dear DLAMINI,SIPHO", sms.getStringExtra("sms_body"));
    }

    @Test
    public void requestGroupsFiltersMarksReadSharesAddsTestsAndOpensTheCumulative() throws Exception {
        RequestActivity request = launch(forPatient(RequestActivity.class).putExtra(RequestActivity.PARAM_SELECTED, 0));
        ExpandableListView results = request.findViewById(R.id.request_result_list);
        // Request 0 has two result groups, with two tests in the first.
        assertEquals(2, results.getExpandableListAdapter().getGroupCount());
        assertEquals(2, results.getExpandableListAdapter().getChildrenCount(0));
        ((EditText) request.findViewById(R.id.test_filter)).setText("potass");
        results = request.findViewById(R.id.request_result_list);
        assertEquals(1, results.getExpandableListAdapter().getGroupCount());

        String sid = AuthService.login("mokoena", "secret1", "ZA-PATH", null).getSessionGuid();
        // Opening the request labels its first request read, both on the server and in the cached
        // patient.
        await("the READ label", () -> {
            try {
                return PatriarchService.patient(sid, "PAT-1").getRequests().get(0).isRead()
                        && ((Patient) cache.getObject("PAT-1", Patient.class)).getRequests().get(0).isRead();
            } catch (Exception x) {
                return false;
            }
        });

        installPdfViewer();
        shadowOf(request).clickMenuItem(R.id.menuitem_request_view);
        Intent view = nextActivity();
        // The viewed PDF is checked for a text it must hold, and the shared one only for the
        // header.
        assertTrue(new String(pdf(view.getData())).contains("JHB1000011"));
        shadowOf(request).clickMenuItem(R.id.menuitem_request_share);
        Intent chooser = nextActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(new String(pdf((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))).startsWith("%PDF"));

        shadowOf(request).clickMenuItem(R.id.menuitem_request_addtest);
        AlertDialog addTest = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(addTest).getView()).setText("HbA1c");
        addTest.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server records the added test as the request id and the test name, "REQ-11: HbA1c".
        await("the add-test request", () -> StubServer.addedTests.contains("REQ-11: HbA1c"));

        shadowOf(request).clickMenuItem(R.id.menuitem_request_indicators);
        IndicatorsActivity indicators = launch(nextActivity());
        // The indicators screen opened from the menu shows the critically high, interim flag in
        // its text.
        assertTrue(AppTest.screen(indicators).contains("[Critically high, interim]"));

        ((EditText) request.findViewById(R.id.test_filter)).setText("");
        results = request.findViewById(R.id.request_result_list);
        // With the filter cleared, child 0 of group 0 is the HB test, whose code goes to the
        // cumulative screen.
        request.onChildClick(results, null, 0, 0, 0);
        Intent cumulative = nextActivity();
        assertEquals(CumulativeActivity.class.getName(), cumulative.getComponent().getClassName());
        assertEquals("HB", cumulative.getStringExtra(CumulativeActivity.PARAM_TEST_CODE));
    }

    @Test
    public void cumulativeListsNewestFirstAndItsGraphShowsTheHostsImage() {
        CumulativeActivity cumulative = launch(forPatient(CumulativeActivity.class)
                .putExtra(CumulativeActivity.PARAM_TEST_CODE, "HB").putExtra(CumulativeActivity.PARAM_TEST_NAME, "Haemoglobin"));
        ListView list = cumulative.findViewById(R.id.activity_cumulative_list_results);
        // The list is newest first, so 10.1 comes before the older 11.4.
        assertEquals(2, list.getCount());
        assertEquals("10.1", ((CumulativeResult) list.getItemAtPosition(0)).getValue());
        assertEquals("11.4", ((CumulativeResult) list.getItemAtPosition(1)).getValue());

        shadowOf(cumulative).clickMenuItem(R.id.menuitem_cumulative_graph);
        ActivityController<CumulativeGraphActivity> graph = Robolectric.buildActivity(CumulativeGraphActivity.class, nextActivity()).setup();
        ImageView image = graph.get().findViewById(R.id.activity_cumulative_test_graph);
        await("the graph", () -> image.getDrawable() instanceof BitmapDrawable);
        // The graph is the bitmap fetched from the host, 400 pixels wide.
        assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The log size taken before recreating shows whether the new activity fetches the image
        // again. It keeps a 400-wide bitmap and sends no request.
        int requests = StubServer.log.size();
        graph.recreate();
        step();
        ImageView rotated = graph.get().findViewById(R.id.activity_cumulative_test_graph);
        assertEquals(400, ((BitmapDrawable) rotated.getDrawable()).getBitmap().getWidth());
        assertEquals(requests, StubServer.log.size());

        // A pending result without a value or a collection date follows the dated ones.
        CumulativeActivity pending = launch(forPatient(CumulativeActivity.class).putExtra("patientGuid", "PAT-3")
                .putExtra(CumulativeActivity.PARAM_TEST_CODE, "HB").putExtra(CumulativeActivity.PARAM_TEST_NAME, "Haemoglobin"));
        ListView pendingList = pending.findViewById(R.id.activity_cumulative_list_results);
        // populateItems lays out the rows so getChildAt(1) can be read. The pending row has no
        // value to show, only the text checked below.
        shadowOf(pendingList).populateItems();
        assertEquals("12.5", ((CumulativeResult) pendingList.getItemAtPosition(0)).getValue());
        assertEquals("RESULTS TO FOLLOW", ((TextView) pendingList.getChildAt(1).findViewById(R.id.li_cumulative_value_and_unit)).getText().toString());
    }
}
