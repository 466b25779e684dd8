package za.co.alvovan.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import za.co.alvovan.stubs.StubServer;

/**
 * What Android does around the app and Robolectric leaves to the test: the stand-in server with
 * the app's URL settings pointing at it, started services run, broadcasts and AsyncTask results
 * delivered, and the account manager calling the app's authenticator (ShadowAppAccountManager).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String TYPE = "za.co.alvovan.Accounts";

    static {
        try {
            StubServer.start();
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
    }

    protected Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Before
    public void setUpAndroid() throws IOException {
        StubServer.start();
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        ShadowAppAccountManager.bind();
        // Each test is a new process with new folders, where FileProvider's static cache keeps the old ones.
        try {
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
    }

    /** Adds a signed-in account as the sign-in screen does. */
    protected Account account(String name, String password, String realm) {
        Account account = new Account(name, TYPE);
        AccountManager.get(app).addAccountExplicitly(account, password, null);
        AccountManager.get(app).setUserData(account, "realm", realm);
        return account;
    }

    /** Runs the services started so far, delivers broadcasts and finished background work. */
    @SuppressWarnings("unchecked")
    protected void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException x) {
                throw new IllegalStateException(x);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the condition holds, as a user waits for the screen. */
    protected void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Waited in vain for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException x) {
                throw new IllegalStateException(x);
            }
        }
    }

    /** Waits for the next activity the app starts and returns its intent. */
    protected Intent nextActivity() {
        final Intent[] next = new Intent[1];
        await("an activity to start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity an intent names, as Android does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException x) {
            throw new IllegalStateException(x);
        }
    }

    /** The screen as a person sees it: activity, title and the texts shown. */
    protected static String screen(Activity activity) {
        StringBuilder texts = new StringBuilder();
        texts(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\":" + texts;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
