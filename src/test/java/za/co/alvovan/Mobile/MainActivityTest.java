/*
 * Follows the app from its launcher intent through the splash and account selection to the sign-in
 * wizard, with no account set up, printing each screen's text on the way. A second test sends a
 * five-pointer touch to the splash, which puts both service classes into test mode. It then checks
 * through StubServer.log that AuthService calls go to the development paths. The finally turns
 * test mode off again so later tests use the usual hosts.
 */
package za.co.alvovan.Mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Accounts.WizardActivity;
import za.co.alvovan.Mobile.IO.PatriarchService;
import za.co.alvovan.stubs.StubServer;
import za.co.alvovan.test.AppTest;

public class MainActivityTest extends AppTest {

    /** The start: the launcher intent, then each screen until the app waits for the user. */
    @Test
    public void launcherLeadsThroughTheSplashToTheSignInWizard() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The time is taken before launch, so the check below measures how long the splash stays
        // up.
        long shown = System.currentTimeMillis();
        Activity splash = launch(launcher);
        System.out.println("Screen: " + screen(splash));
        Intent selection = nextActivity();
        // The splash must hold for at least 1900 ms before the next screen is started.
        assertTrue(System.currentTimeMillis() - shown >= 1900);
        assertEquals(AccountSelectionActivity.class.getName(), selection.getComponent().getClassName());
        Activity accounts = launch(selection);
        System.out.println("Screen: " + screen(accounts));
        Intent wizard = nextActivity();
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
        String screen = screen(launch(wizard));
        System.out.println("Screen: " + screen);
        // The screen text is the failure message, so a failing run shows what was on screen.
        assertTrue(screen, screen.contains("[Sign in]") && screen.contains("[Register]") && screen.contains("[Forgot password]"));
    }

    @Test
    public void fivePointersSwitchBothServicesToTheirTestHosts() throws Exception {
        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        try {
            MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[5];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[5];
            for (int i = 0; i < 5; i++) {
                pointers[i] = new MotionEvent.PointerProperties();
                pointers[i].id = i;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = 10 * i;
            }
            // One ACTION_MOVE carries five pointers, with ids 0 to 4 and x spread 10 apart, and
            // pointer count 5 is what the splash is given.
            MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            splash.onTouchEvent(touch);
            assertTrue(PatriarchService.URI_SEARCH.startsWith(PatriarchService.BASE_URL_TEST));
            String sid = AuthService.login("mokoena", "secret1", "ZA-PATH", "1.28").getSessionGuid();
            // The last logged path shows where each call went, here under
            // /development/AuthService.
            assertEquals("/development/AuthService/webresources/session/login", StubServer.log.get(StubServer.log.size() - 1));
            AuthService.setLabel(sid, AuthService.CONTEXT_REQUISITION, "READ", "REQ-11");
            assertEquals("/development/AuthService/webresources/account/label/set", StubServer.log.get(StubServer.log.size() - 1));
            AuthService.registrationTypes("ZA-PATH");
            assertEquals("/development/AuthService/webresources/account/registrationTypes", StubServer.log.get(StubServer.log.size() - 1));
        } finally {
            // Test mode is switched off in the finally, so a failed assertion cannot leave it on
            // for other tests.
            PatriarchService.setTestMode(false);
            AuthService.setTestMode(false);
        }
    }
}
