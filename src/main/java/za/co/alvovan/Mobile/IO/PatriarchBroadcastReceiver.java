/*
 * Routes broadcast intents to abstract callbacks that a subclass implements, choosing the callback
 * by the intent's action string and pulling the matching extra out first. Each action is compared
 * on its own, so an intent reaches only the handler whose string it matches. Message and error
 * events turn a missing extra into a clear call instead of a set call. The message action string
 * is the one that SyncAdapter.BroadcastMessage sends.
 */
package za.co.alvovan.Mobile.IO;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import za.co.alvovan.Mobile.Model.Model;
import za.co.alvovan.Mobile.Model.Patient;

public abstract class PatriarchBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = "BroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // A present "message" extra replaces the shown message, and a missing one is read as a
        // request to clear it.
        if (action.equals("za.co.alvovan.Mobile.IO.PatriarchService.MessageEvent")) {
            String message = intent.getStringExtra("message");
            if (message != null)
                onSetMessage(message);
            else
                onClearMessage();
        }

        if (action.equals("za.co.alvovan.Mobile.IO.PatriarchService.ErrorEvent")) {
            String error = intent.getStringExtra("error");
            if (error != null) {
                // The message is cleared before the error is set, so the subclass hears about the
                // cleared message first.
                onClearMessage();
                onSetError(error);
            }
            else
                onClearError();
        }

        if ((action.equals("za.co.alvovan.Mobile.IO.PatriarchService.SidAcquiredEvent"))) {
            String sid = intent.getStringExtra("sid");
            // The sid is passed on even when the extra is absent, in which case the callback gets
            // null.
            onSid(context, sid);
        }

        if ((action.equals("za.co.alvovan.Mobile.IO.PatriarchService.LatestAcquiredEvent"))) {
            String sid = intent.getStringExtra("sid");
            // getParcelableArrayListExtra returns null when the extra is missing, and each element
            // is rebuilt through its class's Parcelable CREATOR.
            ArrayList<Model> latest =
                    intent.getParcelableArrayListExtra("latest");
            onLatest(context, sid, latest);
        }

        if ((action.equals("za.co.alvovan.Mobile.IO.PatriarchService.PatientDetailEvent"))) {
            Patient patient =
                    (Patient) intent.getParcelableExtra("patient");
            onPatientDetail(context, patient);
        }

        if ((action.equals("za.co.alvovan.Mobile.IO.PatriarchService.PatientListDoneEvent"))) {
            onPatientListDone(context);
        }

        if ((action.equals("za.co.alvovan.Mobile.IO.PatriarchService.PatientCumulativeEvent"))) {
            String patientGuid = intent.getStringExtra("patientGuid");
            onCumulativePdf(context, patientGuid);
        }

        if ((action.equals("za.co.alvovan.Mobile.IO.PatriarchService.RequestPdfEvent"))) {
            String requisitionGuid = intent.getStringExtra("requisitionGuid");
            onRequestPdf(context, requisitionGuid);
        }

        if ((action.equals("za.co.alvovan.Mobile.IO.PatriarchService.PatientTestGraphEvent"))) {
            // The graph arrives as a raw byte array, or null when the extra is absent.
            byte[] graph = intent.getByteArrayExtra("graph");
            onGraph(context, graph);
        }
    }

    /**
     * These callbacks run on the thread that delivers the broadcast, which is the main thread for
     * a receiver registered without a handler.
     */
    public abstract void onSetMessage(String message);
    public abstract void onClearMessage();

    public abstract void onSetError(String error);
    public abstract void onClearError();

    public abstract void onSid(Context context, String sid);
    public abstract void onLatest(Context context, String sid, List<Model> latest);
    public abstract void onPatientDetail(Context context, Patient patient);
    public abstract void onCumulativePdf(Context context, String patientGuid);
    public abstract void onRequestPdf(Context context, String requisitionGuid);
    public abstract void onGraph(Context context, byte[] graph);
    public abstract void onPatientListDone(Context context);
}
