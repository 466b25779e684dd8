/*
 * Displays a graph image of one test's results for one patient. Like the list screen, it takes the
 * account, patient GUID, test code and test name from the Intent and reads the patient from a
 * CacheManager. populate then either decodes graph bytes kept in saved state or asks
 * PatriarchService.getGraph for them. The ResponseReceiver listens for message, error and graph
 * actions; it drives the two bars and, in onGraph, keeps the new bytes and shows them as a bitmap.
 * The bytes go into saved instance state, so a recreated screen shows the graph without another
 * request.
 */
package za.co.alvovan.Mobile;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.util.cache.CacheManager;

import java.util.List;

import za.co.alvovan.Mobile.IO.PatriarchBroadcastReceiver;
import za.co.alvovan.Mobile.IO.PatriarchService;
import za.co.alvovan.Mobile.Model.Model;
import za.co.alvovan.Mobile.Model.Patient;

public class CumulativeGraphActivity extends Activity {

    public static final String TAG = "GraphActivity";

    public static final String PARAM_PATIENT_GUID = "patientGuid";
    public static final String PARAM_ACCOUNT = "account";
    public static final String PARAM_TEST_CODE = "testCode";
    public static final String PARAM_TEST_NAME = "testName";
    /**
     * Bundle key for the raw graph bytes kept across recreation; it is not read from the Intent.
     */
    public static final String PARAM_GRAPH = "graph";

    private Account account;
    private Patient patient;
    private CacheManager cache;
    private ResponseReceiver receiver;

    /**
     * Encoded image bytes from saved state or the latest onGraph. Null means no graph yet, and
     * populate then requests one.
     */
    private byte[] graph;
    private String testCode;
    private String testName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cumulative_graph);

        // Register broadcast receiver
        // Construct our filters for subsequent calls
        IntentFilter filter = new IntentFilter();
        filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.MessageEvent");
        filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.ErrorEvent");
        // Without this action, no graph broadcast would be delivered to this receiver.
        filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.PatientTestGraphEvent");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // Set response receiver
        receiver = new ResponseReceiver();
        // Registered before populate can call getGraph, so a reply broadcast already has a
        // listener.
        registerReceiver(receiver, filter);

        // Collect parameters
        this.account = getIntent().getParcelableExtra(PARAM_ACCOUNT);
        String patientGuid = getIntent().getStringExtra(PARAM_PATIENT_GUID);
        this.testCode = getIntent().getStringExtra(PARAM_TEST_CODE);
        this.testName = getIntent().getStringExtra(PARAM_TEST_NAME);

        // Restore graph
        if (savedInstanceState != null) {
            graph = savedInstanceState.getByteArray(PARAM_GRAPH);
        }

        // Initialize cache manager and get patient
        try {
            this.cache = new CacheManager(this, this.account);
            this.cache.open();
            this.patient = (Patient) this.cache.getObject(patientGuid, Patient.class);
        }
        catch(Exception e) {
            Log.e(TAG, "Unable to load patient", e);
        }

        if (this.patient != null) {
            populate();
        } else {
            showError("No patient provided");
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // A null graph is stored as null and read back as null, so a screen recreated before any
        // graph arrived requests it again.
        state.putByteArray(PARAM_GRAPH, this.graph);
    }

    private void populate() {
        // Set header
        TextView name = (TextView) findViewById(R.id.activity_cumulative_label_patient_name);
        name.setText(this.patient.getName());
        TextView title = (TextView) findViewById(R.id.activity_cumulative_label_test_name);
        title.setText(this.testName);

        // Request the graph if none was restored
        if (this.graph == null) {
            // Nothing is taken from this call; the graph appears when ResponseReceiver.onGraph
            // gets non-null bytes.
            PatriarchService.getGraph(this, this.account, this.patient, this.testCode);
        }
        else {
            // Populate from saved state
            BitmapFactory.Options options = new BitmapFactory.Options();
            // decodeByteArray returns null for bytes that are not a decodable image, and the view
            // then shows no bitmap.
            Bitmap graphBitmap = BitmapFactory.decodeByteArray(this.graph, 0, this.graph.length, options);
            setGraphBitmap(graphBitmap);
        }
    }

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
     * The image view is made VISIBLE only here, once a bitmap has been set.
     */
    private void setGraphBitmap(Bitmap graphBitmap) {
        ImageView image = (ImageView) findViewById(R.id.activity_cumulative_test_graph);
        image.setImageBitmap(graphBitmap);
        image.setVisibility(View.VISIBLE);
    }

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
         * Empty here: only the message, error and graph callbacks affect this screen.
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
            // A null payload is ignored, so an earlier graph stays on screen and in the saved
            // state.
            if (graph != null) {
                // Assigned to the outer field so that onSaveInstanceState can keep it.
                CumulativeGraphActivity.this.graph = graph;
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap graphBitmap = BitmapFactory.decodeByteArray(graph, 0, graph.length, options);
                setGraphBitmap(graphBitmap);
            }
        }

        @Override
        public void onCumulativePdf(Context context, String cumulativePdf) {

        }

        @Override
        public void onRequestPdf(Context context, String requestPdf) {

        }
    }
}
