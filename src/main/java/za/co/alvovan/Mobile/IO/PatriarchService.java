/*
 * Runs as an Android started service that turns command intents into background threads, which
 * call a remote results web service and report back through broadcasts limited to this app's
 * package. Static helper methods build an explicit intent with a command extra, and onStartCommand
 * reads that extra on the main thread and starts the matching Thread subclass. A thread given an
 * account instead of a session id first gets a token from the AccountManager and broadcasts it. It
 * then calls one of the static HTTP methods and broadcasts the result or an error. The latest
 * status message and error are kept in fields so a listener can ask for them again, and
 * setTestMode rebuilds the request URIs from a live or a test base URL.
 */
package za.co.alvovan.Mobile.IO;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import androidx.util.cache.CacheManager;
import androidx.util.net.http.ObjectRequestCallback;
import androidx.util.net.http.RequestCallback;
import androidx.util.net.http.Response;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Accounts.Model.Fault;
import za.co.alvovan.Accounts.Model.GenericResponse;
import za.co.alvovan.Mobile.Model.Model;
import za.co.alvovan.Mobile.Model.ModelList;
import za.co.alvovan.Mobile.Model.Patient;
import za.co.alvovan.Mobile.Model.PatientResponse;
import za.co.alvovan.Mobile.Model.Request;

/**
 * The service keeps no queue: each command creates a new thread, so several requests of one kind
 * can run at once and their broadcasts arrive in the order the threads finish.
 */
public class PatriarchService extends Service {

    /**
     * Inner thread classes that declare their own TAG hide this one; the graph and unset-label
     * threads declare none and log under this tag.
     */
    private static final String TAG = "PatriarchService";
    /**
     * Broadcast actions; every broadcast below sets the package to this app, so receivers outside
     * it get nothing, and a receiver must register for these exact strings.
     */
    public static final String BROADCAST_EVENT_GET_PATIENT_LIST_DONE = "za.co.alvovan.Mobile.IO.PatriarchService.PatientListDoneEvent";
    public static final String BROADCAST_EVENT_ERROR = "za.co.alvovan.Mobile.IO.PatriarchService.ErrorEvent";
    public static final String BROADCAST_EVENT_MESSAGE = "za.co.alvovan.Mobile.IO.PatriarchService.MessageEvent";
    public static final String BROADCAST_EVENT_GOT_SID = "za.co.alvovan.Mobile.IO.PatriarchService.SidAcquiredEvent";
    public static final String BROADCAST_EVENT_GOT_LATEST = "za.co.alvovan.Mobile.IO.PatriarchService.LatestAcquiredEvent";
    public static final String BROADCAST_EVENT_GOT_PATIENT_DETAIL = "za.co.alvovan.Mobile.IO.PatriarchService.PatientDetailEvent";
    public static final String BROADCAST_EVENT_SET_PATIENT_DETAIL = "za.co.alvovan.Mobile.IO.PatriarchService.setPatientDetailEvent";
    public static final String BROADCAST_EVENT_GOT_PATIENT_CUMULATIVE = "za.co.alvovan.Mobile.IO.PatriarchService.PatientCumulativeEvent";
    public static final String BROADCAST_EVENT_GOT_REQUEST_PDF = "za.co.alvovan.Mobile.IO.PatriarchService.RequestPdfEvent";
    public static final String BROADCAST_EVENT_GOT_PATIENT_TEST_GRAPH = "za.co.alvovan.Mobile.IO.PatriarchService.PatientTestGraphEvent";

    /**
     * Intent extra keys shared by the static helpers, onStartCommand and the broadcasts; if writer
     * and reader use different keys the extra simply reads as null, which the dispatcher mostly
     * treats as missing input and logs.
     */
    public static final String PARAM_COMMAND = "cmd";
    public static final String PARAM_ERROR = "error";
    public static final String PARAM_CAUSE = "cause";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_SID = "sid";
    public static final String PARAM_LATEST = "latest";
    public static final String PARAM_PATIENT = "patient";
    public static final String PARAM_CUMULATIVE_PDF = "cumulativePdf";
    public static final String PARAM_REQUEST_PDF = "requestPdf";
    public static final String PARAM_GRAPH = "graph";
    public static final String PARAM_REQUEST = "request";
    public static final String PARAM_PATIENT_GUID = "patientGuid";
    public static final String PARAM_RECORD_GUID = "recordGuid";
    public static final String PARAM_REQUISITION_GUID = "requisitionGuid";
    public static final String PARAM_REQ_NO = "reqNo";
    public static final String PARAM_PATIENT_LIST = "patientList";
    public static final String PARAM_ACCOUNT = "account";
    public static final String PARAM_TEST_CODE = "testCode";
    public static final String PARAM_CONTEXT = "context";
    public static final String PARAM_LABEL = "label";
    public static final String PARAM_PIN = "pin";

    /**
     * Cache types under which the threads store downloaded PDFs, keyed by this type plus the
     * patient or requisition GUID; the broadcast carries only the GUID, so a receiver reads the
     * bytes back with the same pair.
     */
    public static final String REPORT_TYPE_CUMULATIVE_PDF = "za.co.alvovan.report.type.CumulativePdf";
    public static final String REPORT_TYPE_REQUEST_PDF = "za.co.alvovan.report.type.RequisitionPdf";

    /**
     * Values of the PARAM_COMMAND extra, compared with equals in onStartCommand; a value with no
     * matching branch falls through to the final log and return.
     */
    public static final String COMMAND_GET_CURRENT_MESSAGE = "getMessage";
    public static final String COMMAND_GET_CURRENT_ERROR = "getError";
    public static final String COMMAND_GET_SID = "getSid";
    public static final String COMMAND_GET_LATEST = "getLatest";
    public static final String COMMAND_GET_PATIENT_LIST = "getPatients";
    public static final String COMMAND_SEARCH = "searchPatient";
    public static final String COMMAND_GET_PATIENT_DETAIL = "getPatient";
    public static final String COMMAND_SET_PATIENT_DETAIL = "setPatient";
    public static final String COMMAND_GET_PATIENT_CUMULATIVE = "getCumulative";
    public static final String COMMAND_GET_REQUEST_PDF = "getRequestPdf";
    public static final String COMMAND_GET_PATIENT_TEST_GRAPH = "getGraph";
    public static final String COMMAND_SET_RECORD_LABEL = "setRecordLabel";
    public static final String COMMAND_UNSET_RECORD_LABEL = "unsetRecordLabel";
    public static final String COMMAND_SYNC = "sync";

    /**
     * Query parameter names appended to the service URIs; Uri.Builder percent-encodes the values,
     * so sids and GUIDs can be passed raw.
     */
    public static final String HTTP_PARAM_SID = "sid";
    public static final String HTTP_PARAM_QUERY = "q";
    public static final String HTTP_PARAM_PATIENT_GUID = "patientGuid";
    public static final String HTTP_PARAM_RECORD_GUID = "recordGuid";
    public static final String HTTP_PARAM_FORMAT = "f";
    public static final String HTTP_PARAM_SUPPRESS_WEB_URL = "suppressWebsiteUrl";
    /**
     * Values for the f parameter choosing what the patient or requisition endpoint returns: JSON
     * for patient detail, which is parsed, and the other formats for bodies that are read as raw
     * bytes.
     */
    public static final String FORMAT_JSON = "JSON";
    public static final String FORMAT_CUMULATIVE_PDF = "CUM.PAT.PDF";
    public static final String FORMAT_REQUEST_PDF = "REQ.PAT.PDF";
    public static final String FORMAT_TEST_GRAPH = "GRAPH.TEST";
    public static final String HTTP_PARAM_REQUISITION_GUID = "requisitionGuid";
    public static final String HTTP_PARAM_REQ_NO = "reqNo";
    /**
     * Name of the test-code parameter for graph requests; testGraph sets it to a single code
     * wrapped in pipes.
     */
    public static final String HTTP_PARAM_TEST_CODE = "GraphSetCodes";
    public static final String HTTP_PARAM_CONTEXT = "c";
    public static final String HTTP_PARAM_LABEL = "l";


    /**
     * Both base URLs are read once from JVM system properties when the class loads, falling back
     * to the given defaults when a property is absent.
     */
    public static final String BASE_URL_LIVE = System.getProperty("alvovan.patriarch.url", "https://secure.pathology-portal.example/Patriarch");
    public static final String BASE_URL_TEST = System.getProperty("alvovan.patriarch.testurl", "https://development.pathology-portal.example/Patriarch");
    /**
     * Mutable state shared by every caller in the process; the URIs below are concatenated from it
     * at class load, so assigning BASE_URL alone would leave them pointing at the old base.
     */
    public static String BASE_URL = BASE_URL_LIVE;

    /**
     * Each HTTP helper reads these fields when it builds a request, so after setTestMode only
     * requests built later use the new base.
     */
    public static String URI_LATEST = BASE_URL+"/webresources/result/latest";
    public static String URI_SEARCH = BASE_URL+"/webresources/result/search";
    public static String URI_PATIENT = BASE_URL+"/webresources/result/patient";
    public static String URI_REQUISITION = BASE_URL+"/webresources/result/requisition";

    /**
     * Switches all four endpoints between the live and the test base; because the parameter is a
     * boxed Boolean, passing null throws a NullPointerException on unboxing before any field
     * changes.
     */
    public static void setTestMode(Boolean test){
        if (test)
            BASE_URL = BASE_URL_TEST;
        else
            BASE_URL = BASE_URL_LIVE;
        // Recomputed only after BASE_URL has been chosen, since each URI is derived from it.
        URI_LATEST = BASE_URL + "/webresources/result/latest";
        URI_SEARCH = BASE_URL + "/webresources/result/search";
        URI_PATIENT = BASE_URL + "/webresources/result/patient";
        URI_REQUISITION = BASE_URL + "/webresources/result/requisition";
    }

    /**
     * Last status message, error text and cause, written by worker threads through sendMessage and
     * sendError and reset by clearMessage and clearError; onStartCommand replays the non-null ones
     * for the getMessage and getError commands, so a screen that registers late can still show
     * them.
     */
    private String currentMessage, currentError;
    private Throwable currentCause;
    /**
     * Most recent thread of each kind; only getPatientThread is read again, to interrupt a live
     * one, while the others are simply overwritten and an earlier thread keeps running to
     * completion.
     */
    private GetLatestThread getLatestThread;
    private GetPatientThread getPatientThread;
    private GetSidThread getSidThread;
    private GetPatientListThread getPatientListThread;
    private GetPatientCumulativeThread getPatientCumulativeThread;
    private GetRequestPdfThread getRequestPdfThread;
    private GetPatientTestGraphThread getPatientTestGraphThread;
    private SetLabelThread setLabelThread;
    private UnsetLabelThread unsetLabelThread;

    public PatriarchService() {
        super();
    }

    /**
     * Only logs; nothing is prepared here because every command builds its own thread and, where
     * needed, its own cache.
     */
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Binding is not supported: returning null means clients reach the service only through
     * startService and the broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the main thread, so every network or account call is handed to a new thread and this
     * method only reads extras and starts it. Every path, including a null intent or an absent
     * command, returns START_STICKY_COMPATIBILITY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service without a pending
        // command; there is nothing to dispatch then.
        if (intent == null)
            return Service.START_STICKY_COMPATIBILITY;
        // An intent without a command string is ignored the same way.
        String cmd = intent.getStringExtra(PARAM_COMMAND);
        if (cmd == null)
            return Service.START_STICKY_COMPATIBILITY;
        Log.i(TAG, "onStartCommand(" + cmd + ")");
        // Replays the stored message only when one exists; with none, nothing is broadcast and the
        // caller gets no reply at all.
        if (cmd.equals(COMMAND_GET_CURRENT_MESSAGE)) {
            if (currentMessage != null)
                BroadcastMessage(currentMessage);
        }
        else if (cmd.equals(COMMAND_GET_CURRENT_ERROR)) {
            if (currentError != null)
                BroadcastError(currentError, currentCause);
        }
        else if (cmd.equals(COMMAND_GET_SID)) {
            // The get-sid command needs an account; without one the request is only logged and no
            // thread or broadcast follows.
            Account account = intent.getParcelableExtra(PARAM_ACCOUNT);
            if (account == null)
                Log.e(TAG, "Command " + COMMAND_GET_SID + ": No account provided");
            else {
                getSidThread = new GetSidThread(account);
                getSidThread.start();
            }
        }
        else if (cmd.equals(COMMAND_GET_LATEST)) {
            Account account = intent.getParcelableExtra(PARAM_ACCOUNT);
            String sid = intent.getStringExtra(PARAM_SID);
            // When both a sid and an account arrive, the sid wins and the account is never used,
            // so no token lookup happens.
            if ((sid == null) && (account == null))
                Log.e(TAG, "Command " + COMMAND_GET_LATEST + ": SID or an account must be suplied");
            else {
                if (sid != null)
                    getLatestThread = new GetLatestThread(sid);
                else
                    getLatestThread = new GetLatestThread(account);
                getLatestThread.start();
            }
        }
        else if (cmd.equals(COMMAND_GET_PATIENT_DETAIL)) {
            Account account = intent.getParcelableExtra(PARAM_ACCOUNT);
            String sid = intent.getStringExtra(PARAM_SID);
            Patient patient = intent.getParcelableExtra(PARAM_PATIENT);
            if ((sid == null) && (account == null))
                Log.e(TAG, "Command " + COMMAND_GET_PATIENT_DETAIL + ": SID or an account must be suplied");
            else if (patient == null)
                Log.e(TAG, "Command " + COMMAND_GET_PATIENT_DETAIL + ": No patient provided");
            else {
                // A still-running detail thread is interrupted before being replaced. Interrupt
                // only sets a flag and the thread's run method never checks it, so unless the
                // blocking request reacts to it, the old thread may still broadcast its patient
                // after the new one starts.
                if (getPatientThread != null) {
                    if (getPatientThread.isAlive()) {
                        Log.w(TAG, "Thread is busy... interrupting");
                        getPatientThread.interrupt();
                    }
                }
                else
                    Log.i(TAG, "getPatientThread is null!");
                // The new thread gets the sid when one was sent, otherwise the account, the same
                // rule the other commands follow.
                if (sid != null)
                    getPatientThread = new GetPatientThread(sid, patient);
                else
                    getPatientThread = new GetPatientThread(account, patient);
                getPatientThread.start();
            }
        }
        else if (cmd.equals(COMMAND_GET_PATIENT_LIST)) {
            Account account = intent.getParcelableExtra(PARAM_ACCOUNT);
            ArrayList<Patient> patientList = intent.getParcelableArrayListExtra(PARAM_PATIENT_LIST);
            // The list is sorted in place by Patient's natural order before the thread starts,
            // which fixes the order in which the detail broadcasts are sent.
            Collections.sort(patientList);
            // Only an account is accepted for this command; a sid extra is not read, so the thread
            // always looks up a token.
            if (account == null)
                Log.e(TAG, "Command " + COMMAND_GET_PATIENT_DETAIL + ": SID or an account must be suplied");
            else {
                getPatientListThread = new GetPatientListThread(account, patientList);
                getPatientListThread.start();
            }
        }
        else if (cmd.equals(COMMAND_SET_PATIENT_DETAIL)) {
            // No server call: the given patient is rebroadcast as a got-detail event, so listeners
            // handle it exactly as a fetched one.
            Patient patient = intent.getParcelableExtra(PARAM_PATIENT);
            BroadcastPatient(patient);
        }
        else if (cmd.equals(COMMAND_GET_PATIENT_CUMULATIVE)) {
            Account account = intent.getParcelableExtra(PARAM_ACCOUNT);
            String sid = intent.getStringExtra(PARAM_SID);
            Patient patient = intent.getParcelableExtra(PARAM_PATIENT);
            if ((sid == null) && (account == null))
                Log.e(TAG, "Command " + COMMAND_GET_PATIENT_CUMULATIVE + ": SID or an account must be suplied");
            else {
                try {
                    // The cache is opened here on the main thread, before the worker exists; if
                    // constructing or opening it throws, the failure is only logged and neither a
                    // thread nor an error broadcast follows.
                    CacheManager cache = new CacheManager(this, account);
                    cache.open();
                    // The open cache is handed to the thread, which writes the PDF into it before
                    // broadcasting the GUID.
                    if (sid != null) {
                        getPatientCumulativeThread = new GetPatientCumulativeThread(cache, sid, patient);
                    }
                    else
                        getPatientCumulativeThread = new GetPatientCumulativeThread(cache, account, patient);
                    getPatientCumulativeThread.start();
                }
                catch (Exception ex) {
                    Log.e(TAG, "Command " + COMMAND_GET_PATIENT_CUMULATIVE + ": Error opening cache ", ex);
                }
            }
        }
        else if (cmd.equals(COMMAND_GET_REQUEST_PDF)) {
            Account account = intent.getParcelableExtra(PARAM_ACCOUNT);
            String sid = intent.getStringExtra(PARAM_SID);
            Request request = intent.getParcelableExtra(PARAM_REQUEST);
            if ((sid == null) && (account == null))
                Log.e(TAG, "Command " + COMMAND_GET_REQUEST_PDF + ": SID or an account must be suplied");
            else {
                try {
                    // As for the cumulative report: the cache opens first, and an exception from
                    // opening it ends the command with just a log entry.
                    CacheManager cache = new CacheManager(this, account);
                    cache.open();
                    if (sid != null) {
                        getRequestPdfThread = new GetRequestPdfThread(cache, sid, request);
                    }
                    else
                        getRequestPdfThread = new GetRequestPdfThread(cache, account, request);
                    getRequestPdfThread.start();
                }
                catch (Exception ex) {
                    Log.e(TAG, "Command " + COMMAND_GET_REQUEST_PDF + ": Error opening cache ", ex);
                }
            }
        }
        else if (cmd.equals(COMMAND_GET_PATIENT_TEST_GRAPH)) {
            Account account = intent.getParcelableExtra(PARAM_ACCOUNT);
            String sid = intent.getStringExtra(PARAM_SID);
            Patient patient = intent.getParcelableExtra(PARAM_PATIENT);
            String testCode = intent.getStringExtra(PARAM_TEST_CODE);
            // Only the presence of a sid or an account is checked; patient and test code are
            // passed on unchecked.
            if ((sid == null) && (account == null))
                Log.e(TAG, "Command " + COMMAND_GET_PATIENT_TEST_GRAPH + ": SID or an account must be suplied");
            else {
                // Graph bytes travel in the broadcast itself, so this branch needs no cache.
                if (sid != null)
                    getPatientTestGraphThread = new GetPatientTestGraphThread(sid, patient, testCode);
                else
                    getPatientTestGraphThread = new GetPatientTestGraphThread(account, patient, testCode);
                getPatientTestGraphThread.start();
            }
        }
        else if (cmd.equals(COMMAND_SET_RECORD_LABEL)) {
            Account account = intent.getParcelableExtra(PARAM_ACCOUNT);
            String sid = intent.getStringExtra(PARAM_SID);
            String context = intent.getStringExtra(PARAM_CONTEXT);
            String label = intent.getStringExtra(PARAM_LABEL);
            String recordGuid = intent.getStringExtra(PARAM_RECORD_GUID);
            if ((sid == null) && (account == null))
                Log.e(TAG, "Command " + COMMAND_SET_RECORD_LABEL + ": SID or an account must be suplied");
            else {
                // Label commands pass context, label and record GUID through unchanged, nulls
                // included; the thread checks again that a sid or an account is present.
                if (sid != null)
                    setLabelThread = new SetLabelThread(sid, context, label, recordGuid);
                else
                    setLabelThread = new SetLabelThread(account, context, label, recordGuid);
                setLabelThread.start();
            }
        }
        else if (cmd.equals(COMMAND_UNSET_RECORD_LABEL)) {
            Account account = intent.getParcelableExtra(PARAM_ACCOUNT);
            String sid = intent.getStringExtra(PARAM_SID);
            String context = intent.getStringExtra(PARAM_CONTEXT);
            String label = intent.getStringExtra(PARAM_LABEL);
            String recordGuid = intent.getStringExtra(PARAM_RECORD_GUID);
            if ((sid == null) && (account == null))
                Log.e(TAG, "Command " + COMMAND_UNSET_RECORD_LABEL + ": SID or an account must be suplied");
            else {
                if (sid != null)
                    unsetLabelThread = new UnsetLabelThread(sid, context, label, recordGuid);
                else
                    unsetLabelThread = new UnsetLabelThread(account, context, label, recordGuid);
                unsetLabelThread.start();
            }
        }
        Log.i(TAG, "onHandleIntent(" + cmd + ") complete.");
        return Service.START_STICKY_COMPATIBILITY;
    }

    /* === BROADCASTS === */
    public void BroadcastMessage(String message) {
        // Public so other code can broadcast a status; clearMessage sends it with a null message,
        // which receivers read as no current status.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EVENT_MESSAGE);
        // Limits delivery to receivers inside this app's package.
        intent.setPackage(getPackageName());
        intent.putExtra(PARAM_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Stores the message before broadcasting so a later getMessage command can replay it.
     */
    private void sendMessage(String message) {
        this.currentMessage = message;
        BroadcastMessage(message);
    }

    /**
     * Forgets the stored message and broadcasts null so listeners can hide any progress text.
     */
    private void clearMessage() {
        this.currentMessage = null;
        BroadcastMessage(null);
    }

    /**
     * The cause travels as a Serializable extra, since Throwable implements Serializable; a null
     * error with a null cause tells listeners the error is cleared.
     */
    private void BroadcastError(String error, Throwable cause) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EVENT_ERROR);
        intent.setPackage(getPackageName());
        intent.putExtra(PARAM_ERROR, error);
        intent.putExtra(PARAM_CAUSE, cause);
        sendBroadcast(intent);
    }

    /**
     * Stores error and cause before broadcasting, so the getError command can replay them.
     */
    private void sendError(String error, Throwable cause){
        this.currentError = error;
        this.currentCause = cause;
        BroadcastError(error, cause);
    }

    /**
     * Rethrows the exception so that catch order picks a user-facing text: cancelled or failed
     * authentication, any IOException as a communication error, JsonSyntaxException as a malformed
     * response, and anything else as a general exception naming its class. JsonSyntaxException is
     * unchecked, so it has to come before the final Exception branch, which alone also logs the
     * stack trace. For example, an AuthenticatorException from the token lookup becomes
     * "Authentication failed!".
     */
    private void sendError(Exception e){
        try {throw e;}
        catch(OperationCanceledException ex) {
            sendError("Authentication cancelled!", ex);
        }
        catch(AuthenticatorException ex) {
            sendError("Authentication failed!", ex);
        } catch (IOException e1) {
            sendError("Communication error", e1);
        } catch (JsonSyntaxException ex) {
            sendError("Malformed response!", ex);
        }
        catch(Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            sendError("General exception! (" + ex.getClass().getName() + ")", ex);
        }
    }

    /**
     * Forgets the stored error and cause and broadcasts nulls so listeners can dismiss a shown
     * error; every fetch thread except the two label threads calls it before its first step.
     */
    private void clearError(){
        this.currentError = null;
        this.currentCause = null;
        BroadcastError(null, null);
    }

    /**
     * Sends the session id so listeners can keep it and pass it to the sid variants of the
     * helpers, which skips the account lookup next time.
     */
    private void BroadcastSid(String sid) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EVENT_GOT_SID);
        intent.setPackage(getPackageName());
        intent.putExtra(PARAM_SID, sid);
        sendBroadcast(intent);
    }

    /**
     * The sid goes out with the list so a receiver can reuse it; the list must be an ArrayList at
     * runtime, otherwise this cast throws ClassCastException.
     */
    private void BroadcastLatest(String sid, List<Model> latest) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EVENT_GOT_LATEST);
        intent.setPackage(getPackageName());
        intent.putExtra(PARAM_SID, sid);
        intent.putParcelableArrayListExtra(PARAM_LATEST, (ArrayList<? extends Parcelable>) latest);
        sendBroadcast(intent);
    }

    /**
     * Used both for fetched detail and for the set-patient command; the patient is sent as a
     * Parcelable extra.
     */
    private void BroadcastPatient(Patient patient) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EVENT_GOT_PATIENT_DETAIL);
        intent.setPackage(getPackageName());
        intent.putExtra(PARAM_PATIENT, patient);
        sendBroadcast(intent);
    }

    /**
     * Sent with no extras when a list fetch ends, whether it succeeded or failed, and also when
     * fetching the latest list fails.
     */
    private void BroadcastGetPatientListDone(){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EVENT_GET_PATIENT_LIST_DONE);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Carries only the patient GUID; the PDF is already in the cache under
     * REPORT_TYPE_CUMULATIVE_PDF and that GUID.
     */
    private void BroadcastCumulative(String patientGuid) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EVENT_GOT_PATIENT_CUMULATIVE);
        intent.setPackage(getPackageName());
        intent.putExtra(PARAM_PATIENT_GUID, patientGuid);
        sendBroadcast(intent);
    }

    /**
     * The argument is the requisition GUID, not the PDF; it goes out under the requisition-GUID
     * key, and the bytes are read from the cache under REPORT_TYPE_REQUEST_PDF.
     */
    private void BroadcastRequestPdf(String requestPdf) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EVENT_GOT_REQUEST_PDF);
        intent.setPackage(getPackageName());
        intent.putExtra(PARAM_REQUISITION_GUID, requestPdf);
        sendBroadcast(intent);
    }

    /**
     * Unlike the PDFs, the graph bytes travel inside the broadcast.
     */
    private void BroadcastGraph(byte[] graph) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EVENT_GOT_PATIENT_TEST_GRAPH);
        intent.setPackage(getPackageName());
        intent.putExtra(PARAM_GRAPH, graph);
        sendBroadcast(intent);
    }

    /* AUTHENTICATION */
    private String getSid(Account account) throws OperationCanceledException, AuthenticatorException, IOException {
        // Blocks until the AccountManager returns a token of this type, so it runs only on the
        // worker threads; its three checked exceptions reach sendError(Exception), which maps each
        // to a message.
        return AccountManager.get(this).blockingGetAuthToken(account, "za.co.alvovan.Accounts", false);
    }

    /* == THREADS == */
    public class GetSidThread extends Thread {
        /**
         * Fetches a token and nothing else: it clears the error, broadcasts the sid and clears the
         * message, or reports the exception.
         */
        private static final String TAG = "GetSidThread";
        private Account account;

        public GetSidThread(Account account) {
            super();
            this.account = account;
        }

        public void run() {
            Log.i(TAG, "Thread started");
            try {
                clearError();
                String sid = getSid(account);
                BroadcastSid(sid);
                clearMessage();
            } catch (Exception ex) {
                sendError(ex);
            }
            Log.i(TAG, "Thread completed");
        }
    }

    /**
     * Resolves the sid once, keeps it in its field and announces it before the search. On success
     * it broadcasts the list; on failure it reports the error and also sends the list-done event,
     * so a screen waiting for list loading can stop.
     */
    public class GetLatestThread extends Thread {
        private static final String TAG = "GetLatestThread";
        private String sid;
        private Account account;

        public GetLatestThread(Account account) {
            super();
            this.account = account;
        }

        public GetLatestThread(String sid) {
            super();
            this.sid = sid;
        }

        public void run() {
            Log.i(TAG, "Thread started");
            try {
                clearError();
                if (sid == null) {
                    sendMessage("Authenticating");
                    sid = getSid(account);
                    BroadcastSid(sid);
                }
                sendMessage("Retrieving latest patients");
                // The latest list is a search for the folder:latest query through the blocking
                // HTTP method.
                ModelList latest = PatriarchService.latest(sid);
                BroadcastLatest(sid, latest);
                clearMessage();
            } catch (Exception ex) {
                sendError(ex);
                BroadcastGetPatientListDone();
            }
            Log.i(TAG, "Thread completed");
        }
    }

    /**
     * Fetches detail for one patient; the incoming patient supplies only its name for the status
     * text and its GUID for the request, and the broadcast carries the server's copy.
     */
    public class GetPatientThread extends Thread {
        private static final String TAG = "GetPatientThread";
        private String sid;
        private Account account;
        private Patient patient;

        private GetPatientThread(Account account, Patient patient) {
            super();
            this.account = account;
            this.patient = patient;
        }

        private GetPatientThread(String sid, Patient patient) {
            super();
            this.sid = sid;
            this.patient = patient;
        }

        public void run() {
            Log.i(TAG, "Thread started");
            try {
                clearError();
                if (sid == null) {
                    sendMessage("Authenticating");
                    sid = getSid(account);
                    BroadcastSid(sid);
                }
                sendMessage("Retrieving detail for patient " + this.patient.getName());
                Patient detailedPatient = PatriarchService.patient(sid, this.patient.getGuid());
                BroadcastPatient(detailedPatient);
                clearMessage();
            } catch (Exception ex) {
                sendError(ex);
            }
            Log.i(TAG, "Thread completed");
        }
    }

    /**
     * Fetches detail for each patient in turn, using one token for all of them.
     */
    public class GetPatientListThread extends Thread {
        private static final String TAG = "GetPatientListThread";
        private String sid;
        private Account account;
        private List<Patient> patients;

        public GetPatientListThread(Account account, List<Patient> patients) {
            super();
            this.account = account;
            this.patients = patients;
        }

        public void run() {
            Log.i(TAG, "Thread started");
            try {
                clearError();
                // The constructor never sets sid, so this lookup always runs and uses the account.
                if (sid == null) {
                    sid = getSid(account);
                    BroadcastSid(sid);
                }
                for (Patient patient : patients) {
                    sendMessage("Fetching patient " + patient.getName());
                    // Only JsonSyntaxException is caught per patient: a malformed reply is
                    // reported and the loop moves on, while any other exception leaves the loop
                    // through the outer catch and the remaining patients are skipped.
                    try {
                        // Each patient is fetched by GUID with the shared sid and broadcast as
                        // soon as it arrives, so listeners see results one at a time.
                        Patient detailedPatient = PatriarchService.patient(sid, patient.getGuid());
                        BroadcastPatient(detailedPatient);
                    }
                    catch (JsonSyntaxException ex){
                        Log.e(TAG, "Malformed response", ex);
                        sendError("Malformed response receiving patient " + patient.getName(), ex);
                    }
                }
            } catch (Exception ex) {
                sendError(ex);
            }
            finally {
                clearMessage();
                BroadcastGetPatientListDone();
                Log.i(TAG, "Thread completed");
            }
        }
    }

    /**
     * Downloads a patient's cumulative report PDF, stores it in the cache and only then broadcasts
     * the GUID, since receivers read the bytes back from the cache.
     */
    public class GetPatientCumulativeThread extends Thread {
        private static final String TAG = "PatientCumulativeThread";
        private CacheManager cache;
        private String sid;
        private Account account;
        private Patient patient;

        public GetPatientCumulativeThread(CacheManager cache, Account account, Patient patient) {
            super();
            this.cache = cache;
            this.account = account;
            this.patient = patient;
        }

        public GetPatientCumulativeThread(CacheManager cache, String sid, Patient patient) {
            super();
            this.cache = cache;
            this.sid = sid;
            this.patient = patient;
        }

        public void run() {
            Log.i(TAG, "Thread started");
            try {
                clearError();
                if (sid == null) {
                    sendMessage("Authenticating");
                    sid = getSid(account);
                    BroadcastSid(sid);
                }
                sendMessage("Fetching cumulative for " + patient.getName());
                byte[] cumulativePdf = PatriarchService.cumulativePdf(sid, patient.getGuid());
                // The cache write must finish before the broadcast below, otherwise a receiver
                // could look up the GUID before the bytes are stored.
                cache.putBytes(REPORT_TYPE_CUMULATIVE_PDF, patient.getGuid(), cumulativePdf);
                BroadcastCumulative(patient.getGuid());
                clearMessage();
            } catch (Exception ex) {
                sendError(ex);
            }
            Log.i(TAG, "Thread completed");
        }
    }

    /**
     * Same flow for a requisition: the status text uses the request number, while the HTTP request
     * and the cache key both use its GUID.
     */
    public class GetRequestPdfThread extends Thread {
        private static final String TAG = "GetRequestPdfThread";
        private CacheManager cache;
        private String sid;
        private Account account;
        private Request request;

        public GetRequestPdfThread(CacheManager cache, Account account, Request request) {
            super();
            this.cache = cache;
            this.account = account;
            this.request = request;
        }

        public GetRequestPdfThread(CacheManager cache, String sid, Request request) {
            super();
            this.cache = cache;
            this.sid = sid;
            this.request = request;
        }

        public void run() {
            Log.i(TAG, "Thread started");
            try {
                clearError();
                if (sid == null) {
                    sendMessage("Authenticating");
                    sid = getSid(account);
                    BroadcastSid(sid);
                }
                sendMessage("Fetching requisition report for " + request.getNumber());
                byte[] requestPdf = PatriarchService.requestPdf(sid, request.getGuid());
                cache.putBytes(REPORT_TYPE_REQUEST_PDF, request.getGuid(), requestPdf);
                BroadcastRequestPdf(request.getGuid());
                clearMessage();
            } catch (Exception ex) {
                sendError(ex);
            }
            Log.i(TAG, "Thread completed");
        }
    }

    /**
     * Fetches a graph image for one test code of a patient and broadcasts the bytes directly; it
     * declares no TAG, so it logs under the service's tag.
     */
    public class GetPatientTestGraphThread extends Thread {
        private String sid;
        private Account account;
        private Patient patient;
        private String testCode;

        public GetPatientTestGraphThread(Account account, Patient patient, String testCode) {
            super();
            this.account = account;
            this.patient = patient;
            this.testCode = testCode;
        }

        public GetPatientTestGraphThread(String sid, Patient patient, String testCode) {
            super();
            this.sid = sid;
            this.patient = patient;
            this.testCode = testCode;
        }

        public void run() {
            Log.i(TAG, "Thread started");
            try {
                clearError();
                if (sid == null) {
                    sendMessage("Authenticating");
                    sid = getSid(account);
                    BroadcastSid(sid);
                }
                sendMessage("Graphing...");
                byte[] testGraph = PatriarchService.testGraph(sid, patient.getGuid(), testCode);
                BroadcastGraph(testGraph);
                clearMessage();
            } catch (Exception ex) {
                sendError(ex);
            }
            Log.i(TAG, "Thread completed");
        }
    }

    /**
     * Adds a label to a record through AuthService. It neither clears the error nor posts status
     * messages and sends no result broadcast; only a looked-up sid and errors are broadcast.
     */
    public class SetLabelThread extends Thread {

        private static final String TAG = "SetLabelThread";
        private String sid;
        private Account account;
        private String context, label, recordGuid;
        
        public SetLabelThread(Account account, String context, String label, String recordGuid) {
            super();
            this.account = account;
            this.context = context;
            this.label = label;
            this.recordGuid = recordGuid;
        }
        
        public SetLabelThread(String sid, String context, String label, String recordGuid) {
            super();
            this.sid = sid;
            this.context = context;
            this.label = label;
            this.recordGuid = recordGuid;
        }
        
        @Override
        public void run() {
            Log.i(TAG, "Thread started");
            try {
                // Repeats the dispatcher's check, so a thread built from null arguments only logs.
                if ((sid == null) && (account == null))
                    Log.e(TAG, "Neither sid nor account has be suplied");
                else {
                    if (sid == null) {
                        sid = getSid(account);
                        BroadcastSid(sid);
                    }
                    AuthService.setLabel(sid, context, label, recordGuid);
                }
            } catch (Exception ex) {
                sendError(ex);
            }
            Log.i(TAG, "Thread completed");
        }
    }

    /**
     * Mirror of SetLabelThread that calls AuthService.removeLabel; it logs under the service's tag
     * because it declares none.
     */
    public class UnsetLabelThread extends Thread {
        
        private String sid;
        private Account account;
        private String context, label, recordGuid;
        
        public UnsetLabelThread(Account account, String context, String label, String recordGuid) {
            super();
            this.account = account;
            this.context = context;
            this.label = label;
            this.recordGuid = recordGuid;
        }
        
        public UnsetLabelThread(String sid, String context, String label, String recordGuid) {
            super();
            this.sid = sid;
            this.context = context;
            this.label = label;
            this.recordGuid = recordGuid;
        }
        
        @Override
        public void run() {
            Log.i(TAG, "Thread started");
            try {
                if ((sid == null) && (account == null))
                    Log.e(TAG, "Neither sid nor account has be suplied");
                else {
                    if (sid == null) {
                        sid = getSid(account);
                        BroadcastSid(sid);
                    }
                    AuthService.removeLabel(sid, context, label, recordGuid);
                }
            } catch (Exception ex) {
                sendError(ex);
            }
            Log.i(TAG, "Thread completed");
        }
    }

    /* == SYNC == */

    public static void sync(Context context) {
        // Sends the sync command value to the service through an explicit intent.
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_SYNC);
        context.startService(intent);
    }

    /* == ASYNC INTERFACE == */
    public static void getCurrentMessage(Context context){
        // Each static helper below builds an explicit intent for this class, sets the command and
        // its inputs, and returns at once; results arrive later as broadcasts. This one asks for
        // the stored status message to be rebroadcast.
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_GET_CURRENT_MESSAGE);
        context.startService(intent);
    }

    /**
     * Asks for the stored error and cause to be rebroadcast; nothing comes back when none is
     * stored.
     */
    public static void getCurrentError(Context context){
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_GET_CURRENT_ERROR);
        context.startService(intent);
    }

    /**
     * Requests only a token for the account; the answer is the got-sid broadcast or an error
     * broadcast.
     */
    public static void getSid(Context context, Account account) {
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_GET_SID);
        intent.putExtra(PatriarchService.PARAM_ACCOUNT, account);
        context.startService(intent);
    }

    /**
     * Only an account variant exists here; the service broadcasts the sid it obtains before the
     * latest list.
     */
    public static void getLatest(Context context, Account account) {
        Log.i(TAG, "PatriarchService.getLatest(...)");
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_GET_LATEST);
        intent.putExtra(PatriarchService.PARAM_ACCOUNT, account);
        context.startService(intent);
    }

    /**
     * Account variant: the service fetches a token first and broadcasts it before the patient
     * detail.
     */
    public static void getPatient(Context context, Account account, Patient patient) {
        Log.i(TAG, "PatriarchService.getPatient(account)");
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_GET_PATIENT_DETAIL);
        intent.putExtra(PatriarchService.PARAM_ACCOUNT, account);
        intent.putExtra(PatriarchService.PARAM_PATIENT, patient);
        context.startService(intent);
    }

    /**
     * Sid variant: no account lookup, the sid goes straight into the request.
     */
    public static void getPatient(Context context, String sid, Patient patient) {
        Log.i(TAG, "PatriarchService.getPatient(sid)");
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_GET_PATIENT_DETAIL);
        intent.putExtra(PatriarchService.PARAM_SID, sid);
        intent.putExtra(PatriarchService.PARAM_PATIENT, patient);
        context.startService(intent);
    }

    /**
     * Makes the service rebroadcast the given patient as a got-detail event without any network
     * call.
     */
    public static void setPatient(Context context, Patient patient) {
        Log.i(TAG, "PatriarchService.setPatient()");
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_SET_PATIENT_DETAIL);
        intent.putExtra(PatriarchService.PARAM_PATIENT, patient);
        context.startService(intent);
    }

    /**
     * The list is cast to ArrayList for the extra, and the service reads it back as an ArrayList
     * of Patient, so the caller must pass Patients in an ArrayList.
     */
    public static void getPatientList(Context context, Account account, List<Model> patients) {
        Log.i(TAG, "PatriarchService.getPatientList(account)");
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_GET_PATIENT_LIST);
        intent.putExtra(PatriarchService.PARAM_ACCOUNT, account);
        intent.putParcelableArrayListExtra(PatriarchService.PARAM_PATIENT_LIST, (ArrayList<? extends Parcelable>) patients);
        context.startService(intent);
    }

    /**
     * Account variant; the result broadcast carries only the patient GUID, and the PDF is read
     * from the cache.
     */
    public static void getPatientCumulative(Context context, Account account, Patient patient) {
        Log.i(TAG, "PatriarchService.getPatientCumulative(account)");
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_GET_PATIENT_CUMULATIVE);
        intent.putExtra(PatriarchService.PARAM_ACCOUNT, account);
        intent.putExtra(PatriarchService.PARAM_PATIENT, patient);
        context.startService(intent);
    }

    /**
     * Sid variant of the cumulative request, skipping the token lookup.
     */
    public static void getPatientCumulative(Context context, String sid, Patient patient) {
        Log.i(TAG, "PatriarchService.getPatientCumulative(sid)");
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_GET_PATIENT_CUMULATIVE);
        intent.putExtra(PatriarchService.PARAM_SID, sid);
        intent.putExtra(PatriarchService.PARAM_PATIENT, patient);
        context.startService(intent);
    }

    /**
     * The result is the request-PDF broadcast carrying the requisition GUID; the PDF sits in the
     * cache under REPORT_TYPE_REQUEST_PDF.
     */
    public static void getRequestPdf(Context context, Account account, Request request) {
        Log.i(TAG, "PatriarchService.getRequestPdf(account)");
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_GET_REQUEST_PDF);
        intent.putExtra(PARAM_ACCOUNT, account);
        intent.putExtra(PARAM_REQUEST, request);
        context.startService(intent);
    }

    /**
     * Sid variant of the requisition PDF request, skipping the token lookup.
     */
    public static void getRequestPdf(Context context, String sid, Request request) {
        Log.i(TAG, "PatriarchService.getPatientCumulative(sid)");
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_GET_REQUEST_PDF);
        intent.putExtra(PatriarchService.PARAM_SID, sid);
        intent.putExtra(PatriarchService.PARAM_REQUEST, request);
        context.startService(intent);
    }

    /**
     * The graph comes back as raw bytes in the graph broadcast.
     */
    public static void getGraph(Context context, Account account, Patient patient, String testCode) {
        Log.i(TAG, "PatriarchService.getPatientCumulative(account)");
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_GET_PATIENT_TEST_GRAPH);
        intent.putExtra(PARAM_ACCOUNT, account);
        intent.putExtra(PARAM_PATIENT, patient);
        intent.putExtra(PARAM_TEST_CODE, testCode);
        context.startService(intent);
    }

    /**
     * labelContext is sent as the context extra and is separate from the Android context that
     * starts the service.
     */
    public static void setLabel(Context context, Account account, String labelContext, String label, String recordGuid) {
        Log.i(TAG, "PatriarchService.setLabel(account)");
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_SET_RECORD_LABEL);
        intent.putExtra(PatriarchService.PARAM_ACCOUNT, account);
        intent.putExtra(PatriarchService.PARAM_CONTEXT, labelContext);
        intent.putExtra(PatriarchService.PARAM_LABEL, label);
        intent.putExtra(PatriarchService.PARAM_RECORD_GUID, recordGuid);
        context.startService(intent);
    }
    
    /**
     * Same extras as setLabel, but the unset command makes the service remove the label.
     */
    public static void unsetLabel(Context context,  Account account, String labelContext, String label, String recordGuid) {
        Log.i(TAG, "PatriarchService.setLabel(account)");
        Intent intent = new Intent(context, PatriarchService.class);
        intent.putExtra(PatriarchService.PARAM_COMMAND, PatriarchService.COMMAND_UNSET_RECORD_LABEL);
        intent.putExtra(PatriarchService.PARAM_ACCOUNT, account);
        intent.putExtra(PatriarchService.PARAM_CONTEXT, labelContext);
        intent.putExtra(PatriarchService.PARAM_LABEL, label);
        intent.putExtra(PatriarchService.PARAM_RECORD_GUID, recordGuid);
        context.startService(intent);
    }

    /* == HTTP INTERFACE == */

    private static androidx.util.net.http.Request _search(String sid, String query) {
        // Builds the search URL; Uri.Builder percent-encodes sid and query, and only the base URI
        // is logged, so the sid value stays out of the log.
        String endpoint = Uri.parse(URI_SEARCH).buildUpon()
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .appendQueryParameter(HTTP_PARAM_QUERY, query)
                .build().toString();
        Log.i(TAG, "Calling " + URI_SEARCH);
        return new androidx.util.net.http.Request("GET", endpoint);
    }

    /**
     * Blocking search: the body is parsed once into GenericResponse, whose throwIfNotOk raises a
     * Fault for a non-OK status, then again as a JSON tree whose results array is turned into a
     * ModelList through Model.newInstance. An empty results array yields an empty list.
     */
    public static ModelList search(String sid, String query) throws IOException, Fault {
        String response = _search(sid, query).send().asString();
        Gson gson = new Gson();
        GenericResponse genericResponse = gson.fromJson(response, GenericResponse.class);
        genericResponse.throwIfNotOk();
        ModelList models = new ModelList();
        JsonArray jsonResults = new JsonParser().parse(response).getAsJsonObject().getAsJsonArray("results");
        for (int i=0; i < jsonResults.size(); i++){
            JsonObject jsonModel = jsonResults.get(i).getAsJsonObject();
            Model model = Model.newInstance(jsonModel);
            models.add(model);
        }
        return models;
    }

    /**
     * Callback form of search: a non-OK response goes to onError with the response's fault,
     * transport failures are passed through unchanged, and a good response is parsed exactly as in
     * the blocking form. The returned AsyncTask gives the caller a handle on the request.
     */
    public static AsyncTask<?,?,?> search(final String sid, String query, final ObjectRequestCallback<ModelList> callback){
        return _search(sid, query).send(new RequestCallback() {
            @Override
            public void onResponse(androidx.util.net.http.Request request, Response response) {
                String json = response.asString();
                Gson gson = new Gson();
                GenericResponse resp = gson.fromJson(json, GenericResponse.class);
                if (resp.isOk()) {
                    ModelList models = new ModelList();
                    JsonArray jsonResults = new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("results");
                    for (int i=0; i < jsonResults.size(); i++){
                        JsonObject jsonModel = jsonResults.get(i).getAsJsonObject();
                        Model model = Model.newInstance(jsonModel);
                        models.add(model);
                    }
                    callback.onObject(request, models);
                }
                else
                    callback.onError(request, resp.getFault());
            }

            @Override
            public void onError(androidx.util.net.http.Request request, Throwable thrown) {
                callback.onError(request, thrown);
            }
        });
    }

    /**
     * The latest list is a search with the query folder:latest.
     */
    public static ModelList latest(String sid) throws Fault, JsonSyntaxException, IOException {
        return search(sid, "folder:latest");
    }

    /**
     * Callback form of latest, using the same query.
     */
    public static AsyncTask<?, ?, ?> latest(String sid, ObjectRequestCallback<ModelList> callback){
        return search(sid, "folder:latest", callback);
    }

    /**
     * Asks for JSON and sets suppressWebsiteUrl to 1; the query values are encoded by Uri.Builder.
     */
    public static androidx.util.net.http.Request _patient(String sid, String patientGuid) {
        String endpoint = Uri.parse(URI_PATIENT).buildUpon()
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .appendQueryParameter(HTTP_PARAM_PATIENT_GUID, patientGuid)
                .appendQueryParameter(HTTP_PARAM_FORMAT, FORMAT_JSON)
                .appendQueryParameter(HTTP_PARAM_SUPPRESS_WEB_URL, "1")
                .build().toString();
        Log.i(TAG, "Calling " + URI_PATIENT);
        return new androidx.util.net.http.Request("GET", endpoint);
    }

    /**
     * Exactly one patient must come back: a non-OK response throws its Fault, and any other count
     * throws a new Fault naming it, so an empty list gives "0 patients returned. Expected only 1".
     */
    public static Patient patient(String sid, String patientGuid) throws IOException, JsonSyntaxException, Fault {
        PatientResponse response = _patient(sid, patientGuid).send().asObject(PatientResponse.class);
        response.throwIfNotOk();
        List<Patient> patients = response.getPatients();
        if (patients.size() != 1)
            throw new Fault(Integer.toString(patients.size()) + " patients returned. Expected only 1");
        return patients.get(0);
    }

    /**
     * Callback form of patient with the same one-patient rule; unlike the other callback forms it
     * is an instance method, so it needs a service object.
     */
    public AsyncTask<?,?,?> patient(String sid, String patientGuid, final ObjectRequestCallback<Patient> callback){
        return _patient(sid, patientGuid).send(new RequestCallback() {
            @Override
            public void onResponse(androidx.util.net.http.Request request, Response response) {
                PatientResponse patientResponse = response.asObject(PatientResponse.class);
                if (patientResponse.isOk()) {
                    List<Patient> patients = patientResponse.getPatients();
                    if (patients.size() == 1)
                        callback.onObject(request, patients.get(0));
                    else
                        callback.onError(request, new Fault(Integer.toString(patients.size()) + " patients returned. Expected only 1"));
                }
                else
                    callback.onError(request, patientResponse.getFault());
            }

            @Override
            public void onError(androidx.util.net.http.Request request, Throwable thrown) {
                callback.onError(request, thrown);
            }
        });
    }

    /**
     * Blocking graph request on the patient URI with the graph format; the test code is wrapped in
     * pipes, so ALB is sent as |ALB|, and the body is returned as raw bytes without a status
     * check.
     */
    public static byte[] testGraph(String sid, String patientGuid, String testCode) throws IOException {
        String endpoint = Uri.parse(URI_PATIENT).buildUpon()
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .appendQueryParameter(HTTP_PARAM_PATIENT_GUID, patientGuid)
                .appendQueryParameter(HTTP_PARAM_FORMAT, FORMAT_TEST_GRAPH)
                .appendQueryParameter(HTTP_PARAM_TEST_CODE, "|"+testCode+"|")
                .build().toString();
        Log.i(TAG, "Calling " + URI_PATIENT);
        return new androidx.util.net.http.Request("GET", endpoint).send().asByteArray();
    }

    /**
     * Builds the cumulative PDF request; unlike _patient it does not send suppressWebsiteUrl.
     */
    public static androidx.util.net.http.Request _cumulativePdf(String sid, String patientGuid) {
        String endpoint = Uri.parse(URI_PATIENT).buildUpon()
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .appendQueryParameter(HTTP_PARAM_PATIENT_GUID, patientGuid)
                .appendQueryParameter(HTTP_PARAM_FORMAT, FORMAT_CUMULATIVE_PDF)
                .build().toString();
        Log.i(TAG, "Calling " + URI_PATIENT);
        return new androidx.util.net.http.Request("GET", endpoint);
    }

    /**
     * Blocking form; the body is returned as raw bytes with no status check.
     */
    public static byte[] cumulativePdf(String sid, String patientGuid) throws IOException {
        return _cumulativePdf(sid, patientGuid).send().asByteArray();
    }

    /**
     * Callback form; the whole body goes to onObject as bytes, whatever it contains.
     */
    public static AsyncTask<?,?,?> cumulativePdf(String sid, String patientGuid, final ObjectRequestCallback<byte[]> callback) {
        return _cumulativePdf(sid, patientGuid).send(new RequestCallback() {
            @Override
            public void onResponse(androidx.util.net.http.Request request, Response response) {
                callback.onObject(request, response.asByteArray());
            }

            @Override
            public void onError(androidx.util.net.http.Request request, Throwable thrown) {
                callback.onError(request, thrown);
            }
        });
    }

    /**
     * Requisition PDFs use the requisition URI and are keyed by the requisition GUID, not the
     * patient GUID.
     */
    private static androidx.util.net.http.Request _requestPdf(String sid, String requisitionGuid) {
        String endpoint = Uri.parse(URI_REQUISITION).buildUpon()
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .appendQueryParameter(HTTP_PARAM_REQUISITION_GUID, requisitionGuid)
                .appendQueryParameter(HTTP_PARAM_FORMAT, FORMAT_REQUEST_PDF)
                .build().toString();
        Log.i(TAG, "Calling " + URI_REQUISITION);
        return new androidx.util.net.http.Request("GET", endpoint);
    }

    /**
     * Blocking form; the body is returned as raw bytes.
     */
    public static byte[] requestPdf(String sid, String requisitionGuid) throws IOException {
        return _requestPdf(sid, requisitionGuid).send().asByteArray();
    }

    /**
     * Callback form; transport errors reach onError unchanged.
     */
    public static AsyncTask<?,?,?> requestPdf(String sid, String requisitionGuid, final ObjectRequestCallback<byte[]> callback) {
        return _requestPdf(sid, requisitionGuid).send(new RequestCallback() {
            @Override
            public void onResponse(androidx.util.net.http.Request request, Response response) {
                callback.onObject(request, response.asByteArray());
            }

            @Override
            public void onError(androidx.util.net.http.Request request, Throwable thrown) {
                callback.onError(request, thrown);
            }
        });
    }

}
