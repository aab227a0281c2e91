/*
 * Exercises the account screen end to end through the shop server. The first test reaches it from
 * the launcher's toolbar and walks its states: no connection, then a login prompt that starts
 * LgnAct, then, after a login result, the profile with its balance. Another test sends an
 * unverified address a verification e-mail, then logs out, which clears the session and returns
 * home. The last checks that the discussion tab lists the user's comments, whose clicks open the
 * thread or the listing.
 */
package com.telrolia.mubeng.act.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.ap.AppViewActivity;
import com.telrolia.mubeng.act.aut.LgnAct;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.act.itm.itdca;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AcActTest extends AccountTest {

    @Test
    public void theToolbarsAccountShowsOfflineThenLoginThenTheProfileWithTheBalance() throws Exception {
        Activity home = launch();
        // The home screen may not have built its navigation when launch returns, so the looper
        // runs until it exists.
        await(() -> home.findViewById(R.id.navigation_layout) != null);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.account));
        // The toolbar's account item starts an activity; its intent is reused below so the account
        // screen starts just as it would from home.
        Intent entry = next(home);

        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept before being cleared so the same network can be restored for the retry.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AcAct account = Robolectric.buildActivity(AcAct.class, entry).setup().get();
        // The tab content is the fragment held in container, so its states are read from that
        // fragment's view.
        View tabs = account.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.no_connection_layout).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network restored and no one logged in, the retry moves the screen on to the
        // login prompt.
        tabs.findViewById(R.id.no_connection_button).performClick();
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.need_login_layout).getVisibility());
        tabs.findViewById(R.id.need_login_button).performClick();
        Intent login = next(account);
        assertEquals(LgnAct.class.getName(), login.getComponent().getClassName());

        // Logging in on the server and in SessionPrefs first, then returning RESULT_OK for the
        // login intent, makes the screen reload as after a real login.
        logIn("sari", "secret6");
        shadowOf(account).receiveResult(login, Activity.RESULT_OK, null);
        await(() -> text(account.findViewById(R.id.profile_layout)).contains("Sari Wulandari"));
        String profile = text(account.findViewById(R.id.profile_layout));
        assertTrue(profile, profile.contains("sari\nCoffee lover from Jakarta\n"));
        assertTrue(profile, profile.contains("Demo Market\nRp 600,000\n"));
        assertEquals(View.GONE, account.findViewById(R.id.email_verified_warning).getVisibility());
    }

    @Test
    public void anUnverifiedEmailIsSentAVerificationAndLogoutReturnsHome() throws Exception {
        logIn("tono", "secret7");
        AcAct account = openAccount("Tono Hartono");
        assertEquals(View.GONE, account.findViewById(R.id.balance_layout).getVisibility());
        View verify = account.findViewById(R.id.email_verified_warning);
        verify.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The verification request is answered on Volley's threads, so the test waits for its
        // toast.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("A verification e-mail has been sent to tono@example.com", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, verify.getVisibility());

        account.findViewById(R.id.button_logout).performClick();
        // Logout clears the session at once, before the login screen returns any result.
        assertFalse(new SessionPrefs(account).isLoggedIn());
        Intent login = next(account);
        assertEquals(LgnAct.class.getName(), login.getComponent().getClassName());
        // Cancelling the login after logout sends the user to AppViewActivity and finishes the
        // account screen.
        shadowOf(account).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(AppViewActivity.class.getName(), next(account).getComponent().getClassName());
        assertTrue(account.isFinishing());
    }

    @Test
    public void theDiscussionTabListsTheUsersCommentsThatOpenTheirThreadAndListing() throws Exception {
        logIn("sari", "secret6");
        AcAct account = openAccount("Sari Wulandari");
        ((TabLayout) account.findViewById(R.id.account_tab)).getTabAt(2).select();
        await(() -> account.findViewById(R.id.discussion_list).isShown());
        ListView list = (ListView) account.findViewById(R.id.discussion_list);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are built with a null convertView, so each is a fresh view carrying its own click
        // listeners.
        View reply = list.getAdapter().getView(0, null, list);
        View thread = list.getAdapter().getView(1, null, list);
        assertEquals("Batik shirt\nSari Wulandari\nI would like one in XL too.\n2026-11-23 14:45:00\nView discussion\n", text(reply));
        assertTrue(text(thread), text(thread).startsWith("Gayo coffee beans 250 g\nSari Wulandari\nIs this a light or a dark roast?\n"));

        reply.findViewById(R.id.view_discussion).performClick();
        Intent discussion = next(account);
        assertEquals(itdca.class.getName(), discussion.getComponent().getClassName());
        // Both extras joined in one string: listing uid first, then discussion uid.
        assertEquals("p-1 d-1", discussion.getStringExtra(AppHelper.selectedListViewIdKey) + " " + discussion.getStringExtra(AppHelper.selectedDiscussionViewIdKey));
        // Clicking the second row's title opens its listing in ItmVActivity rather than the
        // thread.
        thread.findViewById(R.id.title_text).performClick();
        Intent listing = next(account);
        assertEquals(ItmVActivity.class.getName(), listing.getComponent().getClassName());
        assertEquals("p-3", listing.getStringExtra(AppHelper.selectedListViewIdKey));
    }
}
