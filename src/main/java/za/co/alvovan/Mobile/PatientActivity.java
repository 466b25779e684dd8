/*
 * Shows one patient's details and a filterable list of their requests, and asks PatriarchService
 * for fresh patient data and cumulative PDF reports. onCreate wires the views, clears the temp
 * folder, loads the patient from saved state or from the account cache, then registers
 * ResponseReceiver for the service's broadcasts. Service replies come back only through that
 * receiver. A patient detail event for the same guid replaces the patient and redraws it. A
 * cumulative PDF event reads the bytes from the cache, then opens and/or shares a file depending
 * on the viewCumulative and shareCumulative flags that the menu handlers set beforehand.
 * populateRequests is the single path that rebuilds the list from the patient, the three check
 * boxes and the text filter.
 */
package za.co.alvovan.Mobile;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.util.cache.CacheManager;
import androidx.util.io.TempFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.alvovan.Mobile.IO.PatriarchBroadcastReceiver;
import za.co.alvovan.Mobile.IO.PatriarchService;
import za.co.alvovan.Mobile.Model.Model;
import za.co.alvovan.Mobile.Model.ModelAdapter;
import za.co.alvovan.Mobile.Model.Patient;
import za.co.alvovan.Mobile.Model.Request;
import za.co.alvovan.Mobile.Model.Result;

public class PatientActivity extends Activity {
    private static final String TAG = "PatientActivity";

    /**
     * These extra keys are also put on the intent that opens a request from the list, so the next
     * screen can find the same account and patient.
     */
    public static final String PARAM_PATIENT_GUID = "patientGuid";
    public static final String PARAM_ACCOUNT = "account";

    // Keys for onSaveInstanceState()
    private static final String STATE_PATIENT = "patient";

    /**
     * Opened in onCreate for the intent's account; onCumulativePdf opens its own CacheManager
     * instead of using this one.
     */
    private CacheManager cache;
    /**
     * Holds the PDFs written for viewing or sharing; it is cleared each time onCreate runs.
     */
    private TempFileManager temp;

    /**
     * Stays null when neither saved state nor the cache supplies a patient. A detail broadcast
     * with the same guid replaces it.
     */
    private Patient patient;
    private Account account;
    private ListView list;
    private SwipeRefreshLayout refresh;
    private ResponseReceiver receiver;
    private EditText requestFilter;
    private CheckBox checkBoxLab;
    private CheckBox checkBoxMic;
    private CheckBox checkBoxPth;

    /**
     * These flags are set by handleCumulative and handleShare and read by onCumulativePdf, which
     * clears both after every event. If both are true, the same PDF is first opened and then
     * offered for sharing.
     */
    private boolean viewCumulative;
    private boolean shareCumulative;

    /**
     * Only the account and the patient guid are put in the intent; onCreate looks the patient up
     * in the account's cache by that guid.
     */
    public static void show(Context context, Account account, String patientGuid) {
        Intent intent = new Intent();
        intent.setClass(context, PatientActivity.class);

        intent.putExtra(PARAM_ACCOUNT, account);
        intent.putExtra(PARAM_PATIENT_GUID, patientGuid);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient);

        this.refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        this.refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The view argument is unused by handleRefresh, so null is passed.
                handleRefresh(null);
            }
        });

        requestFilter = (EditText) findViewById(R.id.request_filter);
        requestFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the after-change callback acts, so each edit refilters the list once.
                populateRequests();
            }
        });
        list = (ListView) findViewById(R.id.patient_request_list);

        // Each check box only triggers a rebuild; populateRequests reads their checked state
        // itself.
        this.checkBoxLab = (CheckBox) findViewById(R.id.checkbox_lab);
        this.checkBoxLab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                populateRequests();
            }
        });
        this.checkBoxMic = (CheckBox) findViewById(R.id.checkbox_mic);
        this.checkBoxMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                populateRequests();
            }
        });
        this.checkBoxPth = (CheckBox) findViewById(R.id.checkbox_pth);
        this.checkBoxPth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                populateRequests();
            }
        });

        //<editor-fold desc="TempFileManager">
        temp = new TempFileManager(this);
        try {
            Log.i(TAG, "Clearing temp folder");
            // A failure here is only logged and the activity carries on.
            temp.clear();
        } catch (IOException exception) {
            Log.e(TAG, "Unable to initialize temp file manager", exception);
        }
        //</editor-fold>

        if (savedInstanceState != null) {
            // The restored patient can be replaced below: when the intent carries a guid, whatever
            // the cache returns for it overwrites this value, including null.
            this.patient = savedInstanceState.getParcelable(STATE_PATIENT);
        }
        this.account = getIntent().getParcelableExtra(PARAM_ACCOUNT);

        // Any exception from opening or reading the cache is only logged, which leaves patient as
        // restored from saved state or null.
        try {
            cache = new CacheManager(this, account);
            cache.open();

            String patientGuid = getIntent().getStringExtra(PARAM_PATIENT_GUID);
            if (patientGuid != null) {
                patient = (Patient) cache.getObject(patientGuid, Patient.class);
            }
        } catch (Exception exception) {
            Log.e(TAG, "Error loading patient from cache ", exception);
        }

        // Without a patient only the error bar is shown. The listeners set above still call
        // populateRequests, which then leaves the list empty.
        if (patient != null) {
            loadPatient(patient);
        } else {
            Log.e(TAG, "No patient was passed to the activity");

            showError("No patient was passed to the activity");
        }

        //<editor-fold desc="BroadcastReceiver">
        Log.i(TAG, "Registering broadcast receiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.MessageEvent");
        intentFilter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.ErrorEvent");
        intentFilter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.PatientDetailEvent");
        intentFilter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.PatientCumulativeEvent");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ResponseReceiver();
        // From API 33 the RECEIVER_NOT_EXPORTED flag marks the receiver as not exported; earlier
        // versions use the two-argument overload, which has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
        //</editor-fold>

        PatriarchService.getCurrentMessage(this);
        PatriarchService.getCurrentError(this);
    }

    /**
     * Maps service events onto the progress bar, the error bar, the patient view and the PDF
     * handling. The handlers with empty bodies ignore events that this screen does not use.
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
            // Stops the swipe spinner so that a failed refresh does not keep spinning.
            refresh.setRefreshing(false);
        }

        @Override
        public void onClearError() {
            hideError();
        }

        @Override
        public void onSid(Context context, String sid) {
        }

        @Override
        public void onPatientListDone(Context context) {

        }

        @Override
        public void onPatientDetail(Context context, Patient data) {
            // Ignores empty data and ignores data that arrives while no patient is loaded. Only a
            // broadcast whose guid matches the shown patient replaces it, so details for another
            // patient leave this screen unchanged.
            if (data == null) {
                return;
            }

            if (patient == null) {
                return;
            }

            if (data.getGuid().equals(patient.getGuid())) {
                refresh.setRefreshing(false);

                patient = data;
                loadPatient(patient);
            }
        }

        @Override
        public void onGraph(Context context, byte[] bytes) {

        }

        @Override
        public void onLatest(Context context, String procedureType, List<Model> data) {

        }

        @Override
        public void onRequestPdf(Context context, String report) {

        }

        @Override
        public void onCumulativePdf(Context context, String guid) {
            // If the cache has no bytes for this guid, nothing is shown or shared, but the flags
            // below are still cleared.
            try {
                CacheManager cache = new CacheManager(context, account);
                cache.open();

                byte[] data = cache.getBytes("za.co.alvovan.report.type.CumulativePdf", guid);
                if (data != null) {
                    try {
                        if (viewCumulative) {
                            // The file for viewing is named after the patient guid, for example
                            // guid "abc" gives "abc.pdf".
                            File tempFile = temp.getTempFile(patient.getGuid() + ".pdf");
                            FileOutputStream fout = new FileOutputStream(tempFile);
                            // The finally block closes the stream even if the write fails; the
                            // IOException itself is caught further down and shown in the error
                            // bar.
                            try {
                                fout.write(data);
                            } finally {
                                fout.close();
                            }

                            Intent returnIntent = new Intent(Intent.ACTION_VIEW);

                            Uri uri;
                            try {
                                // FileProvider.getUriForFile throws IllegalArgumentException when
                                // the file is not under a path configured for this authority. In
                                // that case a plain file Uri is used instead.
                                uri = FileProvider.getUriForFile(context, "za.co.alvovan.FileProvider", tempFile);
                            } catch (IllegalArgumentException e) {
                                // The policy is built from an empty builder, so it has no VM
                                // checks and StrictMode does not flag the file Uri passed to
                                // another app.
                                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

                                StrictMode.setVmPolicy(builder.build());
                                uri = Uri.fromFile(tempFile);
                            }

                            returnIntent.setDataAndType(uri, "application/pdf");
                            // NO_HISTORY keeps the viewer off the back stack, and the read grant
                            // lets the viewer open the content Uri.
                            returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            returnIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // Starting is checked against the installed activities first, because
                            // startActivity would throw if nothing can handle the PDF.
                            if (getPackageManager().queryIntentActivities(returnIntent, 0).size() > 0) {
                                startActivity(returnIntent);
                            } else {
                                showError("No PDF viewer could be found");
                            }
                        }

                        if (shareCumulative) {
                            // The shared file name is built from the name, gender and id number,
                            // for example "A", "F" and "900" give "A_F_900.pdf".
                            File tempFile = temp.getTempFile(patient.getName() + "_" + patient.getGender() + "_" + patient.getIdNumber() + ".pdf");
                            FileOutputStream fout = new FileOutputStream(tempFile);
                            try {
                                fout.write(data);
                            } finally {
                                fout.close();
                            }

                            Intent returnIntent = new Intent(Intent.ACTION_SEND);
                            returnIntent.setType("application/pdf");
                            // The value "NOT AVAILABLE" means there is no email address, so no
                            // recipient is prefilled. The phone number is always added.
                            if (!patient.getEmail().equals("NOT AVAILABLE")) {
                                returnIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ patient.getEmail() });
                            }
                            returnIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, patient.getTelephoneMobile());
                            returnIntent.putExtra(Intent.EXTRA_SUBJECT, "Alvovan Patient Report for " + patient.getName());
                            returnIntent.putExtra(Intent.EXTRA_TEXT, "Please find the patient cumulative report attached");

                            Uri uri;
                            try {
                                uri = FileProvider.getUriForFile(context, "za.co.alvovan.FileProvider", tempFile);
                            } catch (IllegalArgumentException e) {
                                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

                                StrictMode.setVmPolicy(builder.build());
                                uri = Uri.fromFile(tempFile);
                            }
                            returnIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            returnIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // The chooser lets the user pick the app to share with.
                            startActivity(Intent.createChooser(returnIntent, "Share Patient"));
                        }
                    } catch (IOException exception) {
                        showError("Error saving temp PDF data to drive: " + exception.getMessage());
                    }
                }
            } catch (Exception exception) {
                Log.e("BroadcastReceiver", "Unable to load cumulative PDF", exception);
                showError("Unable to load cumulative PDF");
            }
            // Clearing both flags after every event means a later cumulative broadcast does
            // nothing unless a handler sets a flag again.
            viewCumulative = false;
            shareCumulative = false;
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "Unregistering broadcast receiver");
        // Balances the registration in onCreate.
        unregisterReceiver(receiver);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, where a cache lookup by the intent's guid can still override it.
        outState.putParcelable(STATE_PATIENT, patient);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_patient, menu);

        // Every inflated item is shown in the action bar when there is room.
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuitem_patient_info:
                this.handlePatientInfo(null);
                break;
            case R.id.menuitem_patient_cumulative:
                this.handleCumulative(null);
                break;
            case R.id.menuitem_patient_share:
                this.handleShare(null);
                break;
        }

        // Returns true for every item, including ids that this switch does not handle.
        return true;
    }

    /**
     * Fills the header views from the given patient, rebuilds the request list, and installs a new
     * click listener, which replaces the previous one each time the patient is reloaded.
     */
    public void loadPatient(final Patient patient) {
        ImageView icon = (ImageView) findViewById(R.id.patient_icon);
        icon.setImageResource(patient.getGenderImageResource());

        TextView patientName = (TextView) findViewById(R.id.patient_name);
        patientName.setText(patient.getName());

        TextView patientIdNo = (TextView) findViewById(R.id.patient_idno);
        patientIdNo.setText(patient.getIdNumber());

        TextView patientDob = (TextView) findViewById(R.id.patient_dob);
        patientDob.setText(patient.getDateOfBirth());

        TextView patientMri = (TextView) findViewById(R.id.patient_mri);
        patientMri.setText(patient.getMri());

        TextView patientGender = (TextView) findViewById(R.id.patient_gender);
        patientGender.setText(patient.getGender());

        TextView patientAge = (TextView) findViewById(R.id.patient_age);
        patientAge.setText(patient.getAge());

        TextView patientUpdateDateTime = (TextView) findViewById(R.id.patient_update_datetime);
        patientUpdateDateTime.setText("Last Updated: " + patient.getFormattedLastUpdateDateTime());

        populateRequests();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = list.getItemAtPosition(position);
                Request req = (Request)item;

                // Counts the requests before the first one whose guid compares equal, using ==, to
                // the clicked one. The result is an index into the full, unfiltered list, because
                // the visible list may be filtered. For example, if the filter hides the first two
                // requests, the top row gives 2. When nothing matches, the result equals the list
                // size.
                int selected = 0;
                List<Request> requests = patient.getRequests();
                for (Request request : requests) {
                    if (request.getGuid() == req.getGuid()) {
                        break;
                    }
                    selected++;
                }

                // The intent built for the clicked item also gets the account, the patient guid
                // and that index.
                Intent intent = Model.newIntent(getApplicationContext(), item);
                intent.putExtra(PatientActivity.PARAM_ACCOUNT, account);
                intent.putExtra(PatientActivity.PARAM_PATIENT_GUID, patient.getGuid());
                intent.putExtra("selected", selected);

                startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds the list from the patient's requests using the three type check boxes and the text
     * filter. It runs on every filter edit and check box click, and does nothing without a
     * patient.
     */
    public void populateRequests() {
        if (patient == null) {
            return;
        }
        // An empty filter matches every request; see the check at 488.
        String filter = requestFilter.getText().toString();

        List<Request> requests = patient.getRequests();
        List<Model> filtered = new ArrayList<Model>();

        boolean labEnabled = checkBoxLab.isChecked();
        boolean micEnabled = checkBoxMic.isChecked();
        boolean pthEnabled = checkBoxPth.isChecked();

        // Quoting makes characters such as "." or "(" match literally, and the match ignores case,
        // so "fbc" finds "Full FBC".
        Pattern pattern = Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE);
        for (Request request : requests) {
            boolean hasLab = false, hasMic = false, hasPth = false, found = false;

            List<Result> results = request.getResults();
            for (Result result : results) {
                Log.i("xxx", "procedure type=" + result.getProcedureType());
                if (result.getProcedureType().equals("LAB")) {
                    hasLab = true;
                }
                if (result.getProcedureType().equals("MIC")) {
                    hasMic = true;
                }
                if (result.getProcedureType().equals("PTH")) {
                    hasPth = true;
                }
            }

            // A request passes if any checked type has a matching result. A request with no LAB,
            // MIC or PTH result always passes, even with every box unchecked. Example: a request
            // with only MIC results is hidden when Mic is unchecked and Lab is checked.
            found = (labEnabled && hasLab) || (micEnabled && hasMic) || (pthEnabled && hasPth) || (!hasLab && !hasMic && !hasPth);

            Log.i("xxx", "hasLab=" + hasLab + "; hasMic=" + hasMic + "; hasPth=" + hasPth + "; found=true");

            if (found) {
                if (!filter.isEmpty()) {
                    // find() looks for the filter anywhere in the ordered text, not just at its
                    // start.
                    Matcher matcher = pattern.matcher(request.getOrdered());
                    boolean result = matcher.find();

                    if (result) {
                        filtered.add(request);
                    }
                } else {
                    filtered.add(request);
                }
            }
        }

        Model[] data = filtered.toArray(new Model[filtered.size()]);

        // The adapter is created on the first call only; later calls swap the data in and notify
        // the list.
        ModelAdapter adapter = (ModelAdapter) list.getAdapter();
        if (adapter == null) {
            adapter = new ModelAdapter(this, data);
            list.setAdapter(adapter);
        } else {
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }
    }

    public void handleRefresh(View view) {
        // Posting the call queues it on the view's thread. Afterwards the spinner stops in
        // onPatientDetail for this patient or in onSetError.
        refresh.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
            }
        });

        // The refreshed patient comes back through ResponseReceiver.onPatientDetail.
        PatriarchService.getPatient(this, account, patient);
    }

    public void handleCumulative(View view) {
        // The intent has only a type and no data, and it checks only that some app can view PDFs.
        // The view flag is set only in that case, so without a viewer no request is made.
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setType("application/pdf");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolvedInfoApps = pm.queryIntentActivities(pdfIntent, 0);

        if (resolvedInfoApps.size() > 0) {
            viewCumulative = true;

            PatriarchService.getPatientCumulative(this, account, patient);
        } else {
            showError("No PDF viewer installed");
        }
    }

    public void handleShare(View view) {
        // Unlike viewing, sharing is requested without checking the installed apps, because the
        // chooser lets the user pick a target.
        shareCumulative = true;

        PatriarchService.getPatientCumulative(this, account, patient);
    }

    public void handlePatientInfo(View view) {
        // Passes only the guid; the info screen is expected to look the patient up itself. This
        // needs a loaded patient.
        PatientInfoActivity.show(this, account, patient.getGuid());
    }

    /**
     * The progress bar is driven by the service's message broadcasts.
     */
    private void showProgress(String message) {
        LinearLayout progress = (LinearLayout) findViewById(R.id.progress_bar);
        TextView text = (TextView) findViewById(R.id.progress_text);
        text.setText(message);
        progress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        LinearLayout progress = (LinearLayout) findViewById(R.id.progress_bar);
        TextView text = (TextView) findViewById(R.id.progress_text);
        text.setText("");
        // GONE, rather than INVISIBLE, makes the hidden bar take no space in the layout.
        progress.setVisibility(View.GONE);
    }

    /**
     * The error bar is shown by service errors and by failures inside this screen.
     */
    private void showError(String message) {
        LinearLayout error = (LinearLayout) findViewById(R.id.error_bar);
        TextView text = (TextView) findViewById(R.id.error_text);
        text.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        LinearLayout error = (LinearLayout) findViewById(R.id.error_bar);
        TextView text = (TextView) findViewById(R.id.error_text);
        text.setText("");
        // The error bar is hidden only by a cleared-error broadcast from the service.
        error.setVisibility(View.GONE);
    }
}
