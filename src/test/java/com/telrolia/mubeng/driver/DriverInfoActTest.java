/*
 * Robolectric tests of the driver screen, opened the way a user reaches it from the home toolbar.
 * Each test logs in a seeded user, places the device, drives the register, waiting and history
 * tabs, and then checks both the views and the server's records through Trips.post. Every activity
 * controller a test builds is recorded in opened and torn down after the test.
 */
package com.telrolia.mubeng.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.act.DriverInfoAct;
import com.telrolia.mubeng.act.ap.AppViewActivity;
import com.telrolia.mubeng.act.ord.ordetact;
import com.telrolia.mubeng.courier.Trips;
import com.telrolia.mubeng.helper.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DriverInfoActTest extends ShopTest {
    /**
     * Controllers in the order they were built, home before driver screen.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The driver tabs' fragments are shared by every driver screen, so each screen is closed. */
    @After
    public void closeScreens() {
        // Newest first, so the driver screen is destroyed before the home that started it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }

    /** Opens the driver screen from the home toolbar's Driver entry. */
    private DriverInfoAct openFromHome() throws Exception {
        // setup takes the home through create, start and resume; the menu click waits until the
        // navigation layout exists.
        ActivityController<AppViewActivity> home = Robolectric.buildActivity(AppViewActivity.class).setup();
        opened.add(home);
        await(() -> home.get().findViewById(R.id.navigation_layout) != null);
        // Robolectric only records the started intent and does not launch it, so the driver screen
        // is built from that intent by hand.
        shadowOf(home.get()).clickMenuItem(R.id.driver);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(DriverInfoAct.class.getName(), intent.getComponent().getClassName());
        ActivityController<DriverInfoAct> driver = Robolectric.buildActivity(DriverInfoAct.class, intent).setup();
        opened.add(driver);
        return driver.get();
    }

    /**
     * The fragment's root view is null until the fragment has created it, so callers await before
     * using it.
     */
    private static View tab(AppHelper.DriverInfoTab tab) {
        return tab.getFragment().getView();
    }

    /**
     * Reads the user's account from the server, independent of what the screen shows.
     */
    private static JSONObject account(String token) throws Exception {
        return Trips.post("account/driver_view", token).getJSONObject("account");
    }

    @Test
    public void aNewDriverAppliesWithPlateModelAndVehicle() throws Exception {
        // For eka the register tab must show Apply and hide the taking-orders checkbox, as it does
        // for a user who has not applied.
        logIn("eka", "secret5");
        Trips.deviceAt(-6.92, 107.62);
        DriverInfoAct activity = openFromHome();
        View register = tab(AppHelper.DriverInfoTab.REGISTER);
        await(() -> register.findViewById(R.id.button_apply).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, register.findViewById(R.id.driver_order).getVisibility());

        // An Apply with both fields empty must set both errors, not just the first.
        register.findViewById(R.id.button_apply).performClick();
        assertEquals("License plate must not be empty.",
                String.valueOf(((TextInputLayout) register.findViewById(R.id.driver_license_plate_layout)).getError()));
        assertEquals("Vehicle model must not be empty.",
                String.valueOf(((TextInputLayout) register.findViewById(R.id.driver_model_layout)).getError()));

        ((EditText) register.findViewById(R.id.driver_license_plate)).setText("D 4321 EF");
        ((EditText) register.findViewById(R.id.driver_model)).setText("Honda Beat");
        ((Spinner) register.findViewById(R.id.type_spinner)).setSelection(5);
        // Spinner position 5 is stored by the server as driver_type 5. The activity then finishes
        // with RESULT_OK.
        register.findViewById(R.id.button_apply).performClick();
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A fresh login returns a new token for the same user, and the account it reads shows
        // driver_status 1 after the application.
        JSONObject account = account(server.login("eka", "secret5"));
        assertEquals(1, account.getInt("driver_status"));
        assertEquals("D 4321 EF", account.getString("driver_license_plate"));
        assertEquals("Honda Beat", account.getString("driver_model"));
        assertEquals(5, account.getInt("driver_type"));
    }

    @Test
    public void anActiveDriverReportsThePositionTakesOrdersAndOpensTheActiveOrder() throws Exception {
        // budi has a driver record: the box is checked, the plate is filled and locked, and an
        // order is active.
        logIn("budi", "secret3");
        Trips.deviceAt(-6.95, 107.63);
        DriverInfoAct activity = openFromHome();
        View register = tab(AppHelper.DriverInfoTab.REGISTER);
        // The map view's text says Your location once the device position has been read.
        await(() -> text(register.findViewById(R.id.map_view)).contains("Your location"));

        CheckBox accepting = (CheckBox) register.findViewById(R.id.driver_order);
        assertTrue(accepting.isChecked());
        assertFalse(register.findViewById(R.id.driver_license_plate).isEnabled());
        assertEquals("D 1234 AB", ((TextView) register.findViewById(R.id.driver_license_plate)).getText().toString());
        // the position reported on open is where the customers' maps now show the driver
        String customer = server.login("user", "secret");
        // Another user's view_driver query at the driver's point returns the driver first, with
        // the latitude the screen reported when it opened.
        JSONObject near = Trips.post("item/view_driver", customer, "item_view_uid", "c-1", "driver_lat", "-6.95", "driver_lng", "107.63");
        assertEquals(-6.95, near.getJSONArray("driver").getJSONObject(0).getDouble("driver_lat"), 1e-9);

        accepting.setChecked(false);
        register.findViewById(R.id.button_update).performClick();
        // The toast confirms the update, so the server is read only after it has stored
        // driver_order 0.
        await(() -> "You are not taking orders".equals(ShadowToast.getTextOfLatestToast()));
        String driver = server.login("budi", "secret3");
        assertEquals(0, account(driver).getInt("driver_order"));
        // a driver not taking orders is offered no trips and can take none
        assertEquals(0, Trips.post("account/driver_waiting_view", driver).getJSONArray("order").length());
        // The refusal comes back as error true inside a normal reply, so post returns rather than
        // throwing.
        assertTrue(Trips.post("order/confirm_driver", driver, "unique_id", "ord-201").getBoolean("error"));

        TextView active = (TextView) register.findViewById(R.id.driver_order_active);
        assertEquals("Active order: JJ1000204", active.getText().toString());
        active.performClick();
        // Tapping the active order starts ordetact for ord-204 with driverFlagKey 1, the same
        // extras the waiting list uses.
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(ordetact.class.getName(), order.getComponent().getClassName());
        assertEquals("ord-204", order.getStringExtra(AppHelper.selectedOrderIdKey));
        assertEquals(1, order.getIntExtra(AppHelper.driverFlagKey, 0));
    }

    @Test
    public void theWaitingTabListsTripsWithoutADriverAndTheHistoryTheDonesOnes() throws Exception {
        logIn("budi", "secret3");
        Trips.deviceAt(-6.95, 107.63);
        DriverInfoAct activity = openFromHome();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.driver_info_tab);

        // Tab 1 is waiting and tab 2 history; a list's adapter is set only after its trips have
        // loaded.
        tabs.getTabAt(1).select();
        ListView waiting = (ListView) tab(AppHelper.DriverInfoTab.WAITING).findViewById(R.id.order_list);
        await(() -> waiting.getAdapter() != null);
        assertEquals(2, waiting.getAdapter().getCount());
        // Each row is built by asking the adapter directly, with no recycled view, so no list
        // layout is needed.
        View row = waiting.getAdapter().getView(0, null, waiting);
        // The newline after the number keeps it from matching a longer number that begins with the
        // same digits.
        assertTrue(text(row).contains("JJ1000201\n"));
        assertTrue(text(row).contains("Rp 10,000\n"));
        assertTrue(text(waiting.getAdapter().getView(1, null, waiting)).contains("JJ1000202\n"));
        row.findViewById(R.id.detail_text).performClick();
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(ordetact.class.getName(), order.getComponent().getClassName());
        assertEquals("ord-201", order.getStringExtra(AppHelper.selectedOrderIdKey));
        assertEquals(1, order.getIntExtra(AppHelper.driverFlagKey, 0));

        tabs.getTabAt(2).select();
        // The history fragment's view may not exist yet when its tab is selected, so both the view
        // and its adapter are awaited.
        await(() -> tab(AppHelper.DriverInfoTab.HISTORY) != null
                && ((ListView) tab(AppHelper.DriverInfoTab.HISTORY).findViewById(R.id.order_list)).getAdapter() != null);
        ListView history = (ListView) tab(AppHelper.DriverInfoTab.HISTORY).findViewById(R.id.order_list);
        // Only the one done trip, JJ1000203, appears in history.
        assertEquals(1, history.getAdapter().getCount());
        assertTrue(text(history.getAdapter().getView(0, null, history)).contains("JJ1000203\n"));
    }
}
