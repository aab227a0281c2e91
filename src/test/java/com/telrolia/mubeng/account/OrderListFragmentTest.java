/*
 * Drives the account screen's order list against the shop server. A logged-out user sees only the
 * login prompt. A logged-in user's orders match the server's records in count, run newest first
 * and open the screen that matches each order. With the server stopped, a load shows the no-order
 * text and a connection toast. The screen lives in a static controller so the public static
 * helpers can open and close it, and each test closes it afterwards.
 */
package com.telrolia.mubeng.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.act.AcAct;
import com.telrolia.mubeng.act.ord.ordacpac;
import com.telrolia.mubeng.act.ord.ordcpact;
import com.telrolia.mubeng.act.ord.ordetact;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.wdg.tl.actl;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class OrderListFragmentTest extends ShopTest {

    /**
     * Only one account screen is tracked; openAccount overwrites the field, so opening twice
     * without closeAccount leaves the first screen undestroyed.
     */
    private static ActivityController<AcAct> account;

    /**
     * Opens the account screen. The account tabs keep their fragments in AppHelper.AccountTab for
     * the whole run, so the screen is destroyed after each test (closeAccount) to free them.
     */
    public static AcAct openAccount() {
        account = Robolectric.buildActivity(AcAct.class).setup();
        return account.get();
    }

    @After
    public void closeAccountScreen() {
        closeAccount();
    }

    public static void closeAccount() {
        if (account != null) {
            // Steps through pause, stop and destroy in lifecycle order, then clears the field so a
            // second call does nothing.
            account.pause().stop().destroy();
            account = null;
        }
    }

    /** Opens Account › SHOPPING and waits for the order list. */
    public static ListView openShopping(AcAct account) throws Exception {
        ((actl) account.findViewById(R.id.account_tab)).getTabAt(1).select();
        // Runs the looper until the list view exists, is visible and has an adapter, which the
        // tests take as the loaded order list.
        await(() -> {
            ListView list = (ListView) account.findViewById(R.id.order_list);
            return list != null && list.getVisibility() == View.VISIBLE && list.getAdapter() != null;
        });
        return (ListView) account.findViewById(R.id.order_list);
    }

    public static View row(ListView list, String orderNo) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView, so its text comes from the adapter
            // rather than from whatever the ListView laid out.
            View row = list.getAdapter().getView(i, null, list);
            // Matching the order number plus a newline as the whole first line keeps JJ1000001
            // from matching a row that starts JJ10000010.
            if (text(row).startsWith(orderNo + "\n")) {
                return row;
            }
        }
        throw new AssertionError("no row " + orderNo);
    }

    @Test
    public void loggedOutNothingLoads() throws Exception {
        AcAct account = openAccount();
        assertEquals(View.VISIBLE, account.findViewById(R.id.need_login_layout).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.main_layout).getVisibility());
    }

    @Test
    public void listsTheUsersOrdersNewestFirstAndOpensEachByItsStatus() throws Exception {
        logIn("user", "secret");
        AcAct account = openAccount();
        ListView list = openShopping(account);

        assertEquals(new JSONArray(server.records("orders", "user", "user-1")).length(), list.getAdapter().getCount());
        assertTrue(text(row(list, "JJ1000001")).startsWith("JJ1000001\nBatik Corner\n"
                + account.getString(R.string.order_status_waiting_supplier_confirmation) + "\n2026-12-10 08:00:00\n"));
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            String newer = text(list.getAdapter().getView(i - 1, null, list)).split("\n")[3];
            assertTrue(newer.compareTo(text(list.getAdapter().getView(i, null, list)).split("\n")[3]) >= 0);
        }

        ShadowActivity shadow = shadowOf(account);
        // Each route is order number, expected screen class and expected order id extra; two of
        // the orders are expected to open ordetact.
        String[][] routes = {{"JJ1000002", ordcpact.class.getName(), "ord-2"}, {"JJ1000005", ordacpac.class.getName(), "ord-5"},
                {"JJ1000008", ordetact.class.getName(), "ord-8"}, {"JJ1000006", ordetact.class.getName(), "ord-6"}};
        for (String[] route : routes) {
            row(list, route[0]).findViewById(R.id.detail_text).performClick();
            Intent opened = shadow.getNextStartedActivity();
            assertEquals(route[1], opened.getComponent().getClassName());
            assertEquals(route[2], opened.getStringExtra(AppHelper.selectedOrderIdKey));
        }
    }

    @Test
    public void aFailedLoadSaysSoAndShowsTheNoOrderText() throws Exception {
        logIn("user", "secret");
        // Stopping the server before the screen opens makes the order request fail, so the error
        // path is taken.
        server.stop();
        AcAct account = openAccount();
        ((actl) account.findViewById(R.id.account_tab)).getTabAt(1).select();
        await(() -> account.findViewById(R.id.no_order).isShown());
        assertEquals(account.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
    }
}
