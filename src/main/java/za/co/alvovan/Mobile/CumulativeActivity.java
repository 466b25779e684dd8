/*
 * Lists one test's cumulative results for one patient. The account, patient GUID, test code and
 * test name arrive as Intent extras. The patient is read from a CacheManager opened for that
 * account, and its results for the test code are sorted and shown through a ModelAdapter. A
 * ResponseReceiver is registered in onCreate and unregistered in onDestroy; it turns
 * PatriarchService message and error broadcasts into a progress bar and an error bar. The graph
 * menu item forwards the same four values to CumulativeGraphActivity.
 */
package za.co.alvovan.Mobile;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.util.cache.CacheManager;

import java.util.Collections;
import java.util.List;

import za.co.alvovan.Mobile.IO.PatriarchBroadcastReceiver;
import za.co.alvovan.Mobile.IO.PatriarchService;
import za.co.alvovan.Mobile.Model.CumulativeResult;
import za.co.alvovan.Mobile.Model.Model;
import za.co.alvovan.Mobile.Model.ModelAdapter;
import za.co.alvovan.Mobile.Model.Patient;

public class CumulativeActivity extends Activity {

    public static final String TAG = "CumulativeActivity";

    /**
     * Extra keys that callers must set. Their values equal CumulativeGraphActivity's keys, which
     * handleGraph uses when it forwards them.
     */
    public static final String PARAM_PATIENT_GUID = "patientGuid";
    public static final String PARAM_ACCOUNT = "account";
    public static final String PARAM_TEST_CODE = "testCode";
    public static final String PARAM_TEST_NAME = "testName";

    private Account account;
    private Patient patient;
    private CacheManager cache;
    private ResponseReceiver receiver;

    private String testCode;
    private String testName;

    /**
     * The current test's results in sorted order, set by populate; stays null when no patient was
     * loaded.
     */
    List<CumulativeResult> results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cumulative);

        // Register broadcast receiver
        // Construct our filters for subsequent calls
        IntentFilter filter = new IntentFilter();
        // Only message and error actions are subscribed, and the receiver's data callbacks below
        // stay empty on this screen.
        filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.MessageEvent");
        filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.ErrorEvent");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // Set response receiver
        receiver = new ResponseReceiver();
        // Registered before the PatriarchService calls at the end of onCreate, so any MessageEvent
        // or ErrorEvent they lead to reaches ResponseReceiver. It must stay paired with
        // unregisterReceiver in onDestroy.
        registerReceiver(receiver, filter);

        // Collect parameters
        this.account = getIntent().getParcelableExtra(PARAM_ACCOUNT);
        String patientGuid = getIntent().getStringExtra(PARAM_PATIENT_GUID);
        this.testCode = getIntent().getStringExtra(PARAM_TEST_CODE);
        this.testName = getIntent().getStringExtra(PARAM_TEST_NAME);

        // Initialize cache manager and get patient
        try {
            // Any failure opening the cache or reading the patient is logged, and this.patient is
            // left unset.
            this.cache = new CacheManager(this, this.account);
            this.cache.open();
            this.patient = (Patient) this.cache.getObject(patientGuid, Patient.class);
        }
        catch(Exception e) {
            Log.e(TAG, "Unable to load patient from cache", e);
        }

        // Whenever patient is null, from a failed cache step or a null lookup, the list stays
        // empty and the error bar is shown.
        if (this.patient != null) {
            populate();
        } else {
            showError("No patient provided");
        }

        PatriarchService.getCurrentMessage(this);
        PatriarchService.getCurrentError(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present. The graph needs
        // the patient.
        if (this.patient != null) getMenuInflater().inflate(R.menu.activity_cumulative, menu);
        // Without a patient the menu stays empty, so the graph item, whose handler reads
        // this.patient, cannot be chosen.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, matched or not, so none reach the superclass handler.
        switch(item.getItemId()) {
            case R.id.menuitem_cumulative_graph:
                handleGraph(null);
                break;
        }

        return true;
    }

    private void populate() {
        // Set header
        TextView name = (TextView) findViewById(R.id.activity_cumulative_label_patient_name);
        name.setText(this.patient.getName());
        TextView title = (TextView) findViewById(R.id.activity_cumulative_label_test_name);
        title.setText(testName);

        // Collections.sort uses CumulativeResult's natural order. Copying into Model[] needs every
        // result to be a Model, which is the type ModelAdapter takes.
        this.results = this.patient.getCumulativeResults(this.testCode);
        Collections.sort(this.results);
        Model[] models = this.results.toArray(new Model[this.results.size()]);
        ModelAdapter adapter = new ModelAdapter(this, models);
        ListView list = (ListView) findViewById(R.id.activity_cumulative_list_results);
        list.setAdapter(adapter);
    }

    /**
     * Takes a View so it can serve as a click handler; the menu path passes null, and the
     * parameter is never read. It needs a loaded patient for the GUID.
     */
    public void handleGraph(View view) {
        Intent intent = new Intent();
        intent.setClass(this, CumulativeGraphActivity.class);
        intent.putExtra(CumulativeGraphActivity.PARAM_ACCOUNT, this.account);
        intent.putExtra(CumulativeGraphActivity.PARAM_PATIENT_GUID, this.patient.getGuid());
        intent.putExtra(CumulativeGraphActivity.PARAM_TEST_CODE, this.testCode);
        intent.putExtra(CumulativeGraphActivity.PARAM_TEST_NAME, this.testName);
        startActivity(intent);
    }

    /**
     * Bar helpers: each show sets the text and makes its bar VISIBLE, and each hide empties the
     * text and uses GONE so the bar takes no space.
     */
    private void showProgress(String message) {
        LinearLayout bar = (LinearLayout) findViewById(R.id.progress_bar);
        TextView text = (TextView) findViewById(R.id.progress_text);

        text.setText(message);
        bar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        LinearLayout bar = (LinearLayout) findViewById(R.id.progress_bar);
        TextView text = (TextView) findViewById(R.id.progress_text);

        text.setText("");
        bar.setVisibility(View.GONE);
    }

    private void showError(String message) {
        LinearLayout bar = (LinearLayout) findViewById(R.id.error_bar);
        TextView text = (TextView) findViewById(R.id.error_text);

        text.setText(message);
        bar.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        LinearLayout bar = (LinearLayout) findViewById(R.id.error_bar);
        TextView text = (TextView) findViewById(R.id.error_text);

        text.setText("");
        bar.setVisibility(View.GONE);
    }


    /**
     * An inner class so it can reach the activity's bar helpers. Message and error callbacks set
     * or clear the matching bar.
     */
    public class ResponseReceiver extends PatriarchBroadcastReceiver {

        @Override
        public void onSetMessage(String message) {
            showProgress(message);
        }

        @Override
        public void onClearMessage() {
            hideProgress();
        }

        @Override
        public void onSetError(String error) {
            showError(error);
        }

        @Override
        public void onClearError() {
            hideError();
        }

        /**
         * These data callbacks are empty here, since this screen takes its data from the cache.
         */
        @Override
        public void onPatientListDone(Context context) {

        }

        @Override
        public void onPatientDetail(Context context, Patient patient) {

        }

        @Override
        public void onSid(Context context, String sid) {

        }

        @Override
        public void onLatest(Context context, String patientGuid, List<Model> results) {

        }

        @Override
        public void onGraph(Context context, byte[] graph) {

        }

        @Override
        public void onCumulativePdf(Context context, String cumulativePdf) {

        }

        @Override
        public void onRequestPdf(Context context, String requestPdf) {

        }
    }
}
