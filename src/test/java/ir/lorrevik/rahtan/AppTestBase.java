/*
 * Base for Robolectric tests of the app's screens. It starts one stub server per test class and
 * resets the app's static state before each test. Helpers start activities, read views, sign in
 * through the real login screen, or store a saved login and rerun the application's onCreate.
 * waitFor is the only sync point: a test acts, then lets the main looper run until what it expects
 * has appeared.
 */
package ir.lorrevik.rahtan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ir.lorrevik.rahtan.http.HTTPRequest;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stub.FitnessServer;

/** Runs the app's screens in Robolectric against the stub server, which HTTPRequest.serverUrl points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static FitnessServer server;

    @BeforeClass
    public static void startServer() {
        // One server serves every test of the class, so data saved by one test is still there for
        // the next.
        server = FitnessServer.start(FitnessServer.portFromSetting());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetAppState() {
        // Static fields survive from one test to the next in the same JVM, so each one is reset to
        // what a fresh start has.
        HTTPRequest.resetValues();
        HesanActivity.isCoach = false;
        MainActivity.instance = null;
        MainActivity.userInfo = null;
    }

    /** Lets the main looper run (posted work and finished requests) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // A wait gives up after 15 seconds; the sleep gives the requests time to finish between
        // idles.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the tasks ready on the main looper, so callbacks from finished requests run
            // before the check.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent waitForStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Peek only tests for a started intent; get also takes it off, so the next waitForStarted
        // waits for a newer one.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        // setup() drives the activity through create, start and resume until it is visible.
        return controller.setup().get();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Intent intentFor(Class<? extends Activity> activityClass) {
        return new Intent(RuntimeEnvironment.getApplication(), activityClass);
    }

    /** Signs in through LoginActivity as a user does and returns the MainActivity that it opens. */
    protected static MainActivity signIn(String userName, String password) {
        LoginActivity login = start(LoginActivity.class, intentFor(LoginActivity.class));
        ((TextView) login.findViewById(R.id.username)).setText(userName);
        ((TextView) login.findViewById(R.id.pass)).setText(password);
        // Calls the click handler directly, with no view.
        login.onLoginClick(null);
        Intent main = waitForStarted(login);
        return start(MainActivity.class, main);
    }

    /** Saves a login as LoginActivity does, its session since expired, and lets the application restore it. */
    protected static void saveLogin(String userName, String password, boolean coach) {
        // The cookie is removed, so the application must sign in again with the stored name and
        // password.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.lorrevik.rahtan", Context.MODE_PRIVATE).edit()
                .putString(HesanApplication.userNameKey, userName)
                .putString(HesanApplication.userPassKey, password)
                .putBoolean(HesanApplication.userIsCoachKey, coach)
                .remove(HesanApplication.cookieKey)
                .commit();
        ((HesanApplication) RuntimeEnvironment.getApplication()).onCreate();
    }
}
