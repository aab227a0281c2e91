/*
 * Drives SessionPrefs through logged out, logged in and logged out again on the Robolectric
 * application context, checking isLoggedIn and the "-" token it reports when no one is logged in.
 */
package com.telrolia.mubeng.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionPrefsTest {

    @Test
    public void loginStateFollowsSaveLoginAndLogout() {
        Context context = RuntimeEnvironment.getApplication();
        SessionPrefs session = new SessionPrefs(context);
        assertFalse(session.isLoggedIn());
        assertEquals("-", session.getUserToken());

        session.saveLogin("token-42");
        // A second instance on the same context must already see the saved token, which shows the
        // login is kept outside the object that saved it.
        SessionPrefs reread = new SessionPrefs(context);
        assertTrue(reread.isLoggedIn());
        assertEquals("token-42", reread.getUserToken());

        reread.logout();
        assertFalse(session.isLoggedIn());
        assertEquals("-", session.getUserToken());
    }
}
