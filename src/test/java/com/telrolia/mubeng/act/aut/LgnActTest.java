/*
 * Tests the login screen against the server. submit fills both fields and clicks the login button.
 * A correct login finishes the screen with RESULT_OK and a saved session token, while empty fields
 * or a wrong password leave the user logged out.
 */
package com.telrolia.mubeng.act.aut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.helper.SessionPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LgnActTest extends ShopTest {

    private static void submit(Activity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void loginSavesTheServersTokenAndReturnsOk() throws Exception {
        Activity activity = Robolectric.buildActivity(LgnAct.class).setup().get();
        // The login is made with the user's e-mail address as the username.
        submit(activity, "user@example.com", "secret");
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SessionPrefs session = new SessionPrefs(activity);
        assertTrue(session.isLoggedIn());
        // The saved token is 32 characters long.
        assertEquals(32, session.getUserToken().length());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordKeepTheUserLoggedOut() throws Exception {
        Activity activity = Robolectric.buildActivity(LgnAct.class).setup().get();
        // Both empty fields are flagged by a single submit.
        submit(activity, "", "");
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.login_username_layout)).getError());
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.login_password_layout)).getError());

        // The form is valid, so the request reaches the server, whose refusal comes back as a
        // toast while the screen stays open and no session is saved.
        submit(activity, "user", "wrong");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(new SessionPrefs(activity).isLoggedIn());
    }
}
