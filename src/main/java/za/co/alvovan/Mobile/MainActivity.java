package za.co.alvovan.Mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Mobile.IO.PatriarchService;

/**
 * Splash screen that moves to AccountSelectionActivity after 2000 ms.
 */
public class MainActivity extends Activity {

    Timer timer;
    TimerTask timerTask;
    private Boolean testMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.testMode = false;

        // Show splash screen for 2 seconds (this is a bit of a hack).

        // Schedule transition to next activity after 2 seconds
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the UI thread.
                Intent i = new Intent();
                i.setClass(getApplicationContext(), AccountSelectionActivity.class);
                startActivity(i);
                MainActivity.this.finish();
            }
        };

        this.timer = new Timer();
        this.timer.schedule(this.timerTask, 2000);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task keeps a splash that has already been destroyed from starting the
        // next screen; cancelling the timer ends its thread.
        this.timerTask.cancel();
        this.timer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!this.testMode) {
            // Touching with five or more fingers at once switches both services into test mode.
            // The flag makes this happen only once, and nothing here turns it off.
            if (motionEvent.getPointerCount() >= 5) {
                this.testMode = true;
                Toast.makeText(this, "Entering Test Mode", Toast.LENGTH_LONG).show();
                PatriarchService.setTestMode(true);
                AuthService.setTestMode(true);
            }
        }

        return super.onTouchEvent(motionEvent);
    }
}
