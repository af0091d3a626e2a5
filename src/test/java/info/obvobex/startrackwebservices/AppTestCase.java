package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.services.UpdaterService;
import info.obvobex.startrackwebservices.stubserver.StubServer;

/**
 * Runs the app under Robolectric against a fresh stubs/server: the app's saved server points at it,
 * and the helpers do the host's part (start what the app asked to start) while the main looper runs
 * with the clock moving.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StubServer server;
    protected StartrackApp app;

    @Before
    public void startServer() {
        server = StubServer.start(0);
        app = (StartrackApp) RuntimeEnvironment.getApplication();
        String saved = "Local," + server.host() + ",https://" + server.host() + "/images/logo.gif";
        app.getSharedPreferences(StartrackApp.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putString("stsaws_server", saved)
                .putStringSet("stsaws_servers", Collections.singleton(saved))
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, the clock moving, until the condition holds (20 s at most). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity, checks its class and starts it as Android would. */
    protected <T extends Activity> T started(Class<T> activityClass) throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Starts the service the app asked for, as Android would. */
    protected UpdaterService startedUpdater() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(UpdaterService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(UpdaterService.class, intent).create().startCommand(0, 1).get();
    }

    /** An overlay computation of the app's is under way. */
    protected static boolean computing() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().startsWith("info.obvobex.startrackwebservices.")) {
                return true;
            }
        }
        return false;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in with the seeded account through the login screen and returns the main screen. */
    protected MainActivity logIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.entryClient, StubServer.CLIENT);
        type(login, R.id.entryUser, StubServer.USER);
        type(login, R.id.entryPassword, StubServer.PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        return started(MainActivity.class);
    }
}
