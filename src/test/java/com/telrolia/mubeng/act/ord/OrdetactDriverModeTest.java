/*
 * Tests the order detail screen ordetact opened in driver mode, with the driver flag set to 1. The
 * tests cover taking a waiting trip, delivering it, cancelling it, and the live map's GPS
 * reporting. Each test logs in as the driver through the app and opens the screen. It then checks
 * server state with Trips.post, using a separate session token from server.login. The map tests
 * seed the device position with Trips.deviceAt before opening the screen. They use Robolectric's
 * LocationManager shadow to watch location requests and inject new positions.
 */
package com.telrolia.mubeng.act.ord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.courier.Trips;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.order.PaymentTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class OrdetactDriverModeTest extends ShopTest {

    /** The order detail in driver mode, as the waiting list and the active-order button open it. */
    private static ordetact openAsDriver(String uniqueId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ordetact.class)
                .putExtra(AppHelper.selectedOrderIdKey, uniqueId).putExtra(AppHelper.driverFlagKey, 1);
        ordetact activity = Robolectric.buildActivity(ordetact.class, intent).setup().get();
        // Returns only once order_no starts with "JJ", so callers get a screen whose order has
        // finished loading.
        await(() -> shown(activity, R.id.order_no).startsWith("JJ"));
        return activity;
    }

    private static String shown(ordetact activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(ordetact activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aDriverTakesAWaitingTripAndDeliversIt() throws Exception {
        logIn("budi", "secret3");
        ordetact activity = openAsDriver("ord-201");
        assertEquals("JJ1000201", shown(activity, R.id.order_no));
        assertEquals("Customer: user", shown(activity, R.id.customer_username));
        // The lines list shows each item's name followed by its price.
        assertTrue(text(activity.findViewById(R.id.lines)).contains("City ride\nRp 10,000\n"));
        assertTrue(visible(activity, R.id.button_driver_confirm));
        // Before the driver confirms, the driver panel is hidden and only the confirm button is
        // offered.
        assertEquals(View.GONE, activity.findViewById(R.id.driver_layout).getVisibility());

        // Confirming assigns the trip to budi. The screen then shows his name and vehicle and the
        // status "Order Shipped", and swaps the confirm button for a cancel button.
        activity.findViewById(R.id.button_driver_confirm).performClick();
        await(() -> visible(activity, R.id.driver_layout));
        assertEquals("Budi", shown(activity, R.id.driver_name));
        assertEquals("D 1234 AB (Toyota Avanza)", shown(activity, R.id.driver_vehicle));
        assertEquals("Order Shipped", shown(activity, R.id.status_title));
        assertEquals(View.GONE, activity.findViewById(R.id.button_driver_confirm).getVisibility());
        assertTrue(visible(activity, R.id.button_driver_cancel));

        // the customer's own order detail now shows the driver
        logIn("user", "secret");
        ordetact customer = PaymentTest.open(ordetact.class, "ord-201", "JJ1000201");
        await(() -> visible(customer, R.id.driver_layout));
        assertEquals("Budi", shown(customer, R.id.driver_name));
        assertEquals("D 1234 AB (Toyota Avanza)", shown(customer, R.id.driver_vehicle));
        logIn("budi", "secret3");

        // Done moves the status to "Order Received" and hides the done button. The order then
        // heads the driver's history list at index 0.
        activity.findViewById(R.id.button_driver_done).performClick();
        await(() -> shown(activity, R.id.status_title).equals("Order Received"));
        assertEquals(View.GONE, activity.findViewById(R.id.button_driver_done).getVisibility());
        String driver = server.login("budi", "secret3");
        assertEquals("JJ1000201", Trips.post("account/driver_history_view", driver).getJSONArray("order")
                .getJSONObject(0).getString("order_no"));
    }

    @Test
    public void aDriverCancelsTheirTrip() throws Exception {
        logIn("budi", "secret3");
        ordetact activity = openAsDriver("ord-204");
        // Cancelling sets the status to "Order Canceled by Seller". It also clears the driver's
        // active order on the server, so account.order becomes null.
        activity.findViewById(R.id.button_driver_cancel).performClick();
        await(() -> shown(activity, R.id.status_title).equals("Order Canceled by Seller"));
        assertEquals(View.GONE, activity.findViewById(R.id.button_driver_done).getVisibility());
        assertTrue(Trips.post("account/driver_view", server.login("budi", "secret3")).getJSONObject("account").isNull("order"));
    }

    @Test
    public void theLiveMapReportsTheDevicePositionAndMovesTheMarkers() throws Exception {
        logIn("budi", "secret3");
        // Sets the device position before the screen opens.
        Trips.deviceAt(-6.9, 107.61);
        ordetact activity = openAsDriver("ord-204");
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS request may not exist right after setup, so the test waits for it. Its interval
        // is then checked to be 5000 ms.
        await(() -> !shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(visible(activity, R.id.map_view));
        assertEquals(5000, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // A simulated fix at -6.905, 107.615 should redraw the map, with the Driver marker listed
        // before the Customer marker.
        shadowOf(manager).simulateLocation(Trips.at(-6.905, 107.615));
        await(() -> text(activity.findViewById(R.id.map_view)).startsWith("Driver\nCustomer\n"));

        // the customer's own report answers the driver's new position
        JSONObject order = Trips.post("basic/location_update_order", server.login("user", "secret"),
                "order_unique_id", "ord-204", "lat", "-6.8915", "lng", "107.6107").getJSONObject("order");
        assertEquals(-6.905, order.getDouble("driver_lat"), 1e-9);
        assertEquals(107.615, order.getDouble("driver_lng"), 1e-9);
    }

    @Test
    public void theLiveMapStopsReportingWhileTheScreenIsStoppedAndGoesOnAfter() throws Exception {
        logIn("budi", "secret3");
        Trips.deviceAt(-6.9, 107.61);
        // The screen is built through the controller rather than openAsDriver so the test can
        // drive the lifecycle by hand.
        ActivityController<ordetact> controller = Robolectric.buildActivity(ordetact.class, new Intent(RuntimeEnvironment.getApplication(),
                ordetact.class).putExtra(AppHelper.selectedOrderIdKey, "ord-204").putExtra(AppHelper.driverFlagKey, 1)).setup();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        await(() -> !shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // Pausing and stopping must remove the GPS request. Idling the main looper first runs any
        // removal that was posted.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Starting and resuming again must register a new request.
        controller.start().resume();
        await(() -> !shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
