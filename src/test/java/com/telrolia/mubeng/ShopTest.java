package com.telrolia.mubeng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrolia.mubeng.helper.SessionPrefs;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopserver.ShopServer;

/**
 * Base of the tests that run the app against the stand-in shop server, which listens where the
 * mubeng.baseUrl setting (surefire's system properties) points the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {
    protected ShopServer server;

    @Before
    public void startServer() {
        // Each test gets a fresh server from the seed file, so no test sees another's changes. The
        // path is relative to the working directory.
        server = new ShopServer(new File("stubs/server/seed.json"));
        // Only the port of mubeng.baseUrl is used. Without that property, URI.create throws a
        // NullPointerException.
        server.start(URI.create(System.getProperty("mubeng.baseUrl")).getPort());
    }

    @After
    public void stopServer() {
        // Runs after each test even when it fails, so every test's server is stopped.
        server.stop();
    }

    /** Logs a seed user in on the server and keeps the token as the app does after a login. */
    protected void logIn(String username, String password) {
        new SessionPrefs(RuntimeEnvironment.getApplication()).saveLogin(server.login(username, password));
    }

    /** Starts the activity that the manifest declares for MAIN/LAUNCHER. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Throws if no activity matches. With several matches, the first one found is started.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, main).setup().get();
    }

    /**
     * Runs the main looper until the condition holds: Volley answers on its own threads and
     * delivers on the main looper.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in time");
    }

    /** The texts of the shown TextViews under view, one per line. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden group is skipped whole, so its children count as hidden even if their own
        // visibility is VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels appear. Empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
