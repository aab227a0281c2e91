package com.telrolia.mubeng.act.act;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Base of the account screens' tests: the Account screen as their entry. */
public abstract class AccountTest extends ShopTest {

    /**
     * AppHelper's tab enums hold one fragment each for the whole run; one still added to an
     * earlier test's screen is removed, so that the next screen can add it again.
     */
    @Before
    @After
    public void releaseTabFragments() {
        for (AppHelper.AccountTab tab : AppHelper.AccountTab.values()) {
            release(tab.getFragment());
        }
        for (AppHelper.AccountSettingTab tab : AppHelper.AccountSettingTab.values()) {
            release(tab.getFragment());
        }
    }

    /**
     * Only a fragment still attached has a manager, so a detached one is skipped. The removal runs
     * now and allows state loss, so it is done before the next screen adds the fragment, even if
     * the old activity already saved its state.
     */
    static void release(Fragment fragment) {
        if (fragment.getFragmentManager() != null) {
            fragment.getFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }

    /** The Account screen, once its profile tab shows the user's name. */
    static AcAct openAccount(String name) throws Exception {
        // setup() runs create through resume, so the screen starts loading as it would for a user.
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        await(() -> text(account.findViewById(R.id.profile_layout)).contains(name));
        return account;
    }

    /**
     * Each call takes the next started intent off the queue and returns null once none is left.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Posts to the stand-in as the logged-in app user, with the form's other fields ("name=value"). */
    static JSONObject post(String endpoint, String... fields) throws Exception {
        // The token saved by the app's own login, so the request acts as that user.
        String token = new SessionPrefs(RuntimeEnvironment.getApplication()).getUserToken();
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("mubeng.baseUrl") + "api/v3/" + endpoint + ".php").openConnection();
        connection.setDoOutput(true);
        // Only the token is URL-encoded; the caller must encode the values of the extra fields.
        StringBuilder form = new StringBuilder("appuid=shop-1&token=").append(URLEncoder.encode(token, "UTF-8"));
        for (String field : fields) {
            form.append('&').append(field);
        }
        connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
        try (InputStream in = connection.getInputStream()) {
            // The "\\A" delimiter reads the whole body as one token. An empty body throws
            // NoSuchElementException, and an error status throws from getInputStream.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** The first record of a stand-in table whose key has the value, as the server now holds it. */
    JSONObject stored(String table, String key, Object value) {
        return server.find(table, key, value);
    }
}
