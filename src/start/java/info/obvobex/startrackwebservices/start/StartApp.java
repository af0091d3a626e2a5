/*
 * Drives the app from its splash screen to the main screen or a login dialog, all inside one
 * Robolectric test and against a stub server started for the run. start() builds the first
 * activity and then polls. On each pass it builds any activity or service the app has started
 * since the last pass, fills in and submits the login form once, and advances the main looper in
 * small steps. It stops when the main screen appears, when a non-progress dialog shows after
 * login, or when thirty seconds of wall time pass. show() then reports the last screen through
 * print(), and the server is stopped in the finally block.
 */
package info.obvobex.startrackwebservices.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import info.obvobex.startrackwebservices.LoginActivity;
import info.obvobex.startrackwebservices.MainActivity;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.SplashActivity;
import info.obvobex.startrackwebservices.stubserver.StubServer;

/**
 * The start: does the host's part for the app under Robolectric. It starts stubs/server, hands the launcher
 * activity a link that adds that server, starts each activity and service the app asks for, types the
 * credentials on the login screen, and prints what the screen shows (and writes a screenshot).
 * Run by `mvn -B -Pstart test` (see README); not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Its shadow records the activities and services the app asks to start, and the loop reads
     * them from there and builds them by hand.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // The port comes from the start.port system property and is 0 when unset; the client,
        // user, password and screenshot path can be overridden the same way.
        StubServer server = StubServer.start(Integer.getInteger("start.port", 0));
        try {
            // The splash activity gets a VIEW intent whose d parameter carries the stub server's
            // host.
            Uri link = Uri.parse("stsaws://open?name=Local&d=" + server.host());
            Activity screen = Robolectric.buildActivity(SplashActivity.class,
                    new Intent(Intent.ACTION_VIEW, link)).setup().get();
            // The deadline is in wall-clock time, not looper time: the looper clock below moves
            // 100 ms per pass however long a pass really takes.
            long end = System.currentTimeMillis() + 30000;
            boolean typed = false;
            // Each pass builds at most one pending activity and one pending service, so a burst of
            // starts is worked through over several passes.
            while (System.currentTimeMillis() < end && !(screen instanceof MainActivity)) {
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    // The class is loaded from getComponent(), so every started intent must name
                    // its component; the previous screen is replaced here and not finished.
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                }
                Intent service = shadowOf(app).getNextStartedService();
                if (service != null) {
                    // Only create and one startCommand, with flags 0 and start id 1, are run; the
                    // service is neither bound nor destroyed.
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                            .asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
                }
                // typed makes the credentials go in only once, on the first login screen seen, and
                // also arms the dialog check below.
                if (screen instanceof LoginActivity && !typed) {
                    typed = true;
                    ((EditText) screen.findViewById(R.id.entryClient)).setText(System.getProperty("start.client", StubServer.CLIENT));
                    ((EditText) screen.findViewById(R.id.entryUser)).setText(System.getProperty("start.user", StubServer.USER));
                    ((EditText) screen.findViewById(R.id.entryPassword)).setText(System.getProperty("start.password", StubServer.PASSWORD));
                    screen.findViewById(R.id.btnLogin).performClick();
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Once login has been submitted, any showing dialog that is not a progress dialog
                // is taken as the answer and ends the loop early; a dialog seen before login does
                // not.
                if (typed && dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                    break;
                }
                // idleFor runs the main looper's due tasks while moving its clock 100 ms, and the
                // short real sleep leaves time for other threads, such as requests to the stub
                // server.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(5);
            }
            // Two more seconds of looper time let the last screen run its posted work before it is
            // printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            show(screen);
        } finally {
            server.stop();
        }
    }

    private void show(Activity screen) throws Exception {
        System.out.println("=== Resumed activity: " + screen.getClass().getSimpleName());
        System.out.println("=== Title: " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        View root = screen.getWindow().getDecorView();
        // Width and height are kept at 1 or more because createBitmap rejects a zero size, which a
        // view that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is made absolute so the printed location points at the written file.
        File png = new File(System.getProperty("start.screenshot", "target/start-screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screenshot: " + png);
    }

    /**
     * Prints the text of each visible TextView, buttons and edit fields included, depth first; a
     * view that is not VISIBLE hides its whole subtree. The indent is passed to children
     * unchanged, so only the dialog's lines are set apart.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
