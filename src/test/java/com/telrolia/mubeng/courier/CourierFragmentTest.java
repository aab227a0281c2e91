/*
 * Robolectric tests of the courier trip screen in ItmVActivity. The customer sets a pick-up point
 * by search or on the map, then sets a destination by moving the map and tapping the marker
 * button, and then sees the distance, a price and a buy button. Opened with courier flag 0, buying
 * leads to the driver search or to chcact. With flag 1 the origin is fixed, and the route and
 * price come back as the activity result. Map moves go through the GoogleMap and a main-looper
 * idle, and place lookups go through TripGeocoder, whose answer is primed just before each search
 * or tap.
 */
package com.telrolia.mubeng.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.aut.LgnAct;
import com.telrolia.mubeng.act.crt.chcact;
import com.telrolia.mubeng.act.crt.ctact;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.act.ord.OrderDriverFindActivity;
import com.telrolia.mubeng.cart.CartFragmentTest;
import com.telrolia.mubeng.helper.AppHelper;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Replaces every Geocoder the app creates with TripGeocoder, so lookups by name and by position
 * both return the list the test set last.
 */
@Config(shadows = TripGeocoder.class)
public class CourierFragmentTest extends ShopTest {

    /**
     * Opens the trip screen for a courier view id: flag 0 gives the standalone mode, and flag 1
     * gives the fixed-origin mode that returns its result.
     */
    private static ItmVActivity open(String viewUid, int courierFlag) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), ItmVActivity.class)
                .putExtra(AppHelper.selectedListViewIdKey, viewUid)
                .putExtra(AppHelper.selectedListCourrierFlagKey, courierFlag));
    }

    private static ItmVActivity open(Intent intent) throws Exception {
        ItmVActivity activity = Robolectric.buildActivity(ItmVActivity.class, intent).setup().get();
        // The CourierFragment is attached after setup, so tests wait for it before touching its
        // views.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CourierFragment);
        return activity;
    }

    /** The map of the screen (the stand-in's GoogleMap). */
    private static GoogleMap map(ItmVActivity activity) throws Exception {
        Fragment courier = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        MapView view = (MapView) courier.getChildFragmentManager().findFragmentById(R.id.map).getView();
        // getMapAsync answers through a callback, so the map is caught in a reference that the
        // wait can poll.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        view.getMapAsync(map::set);
        await(() -> map.get() != null);
        return map.get();
    }

    /** Types a place into the origin field and searches it. */
    private static void searchOrigin(ItmVActivity activity, String line, double lat, double lng) {
        // The geocoder answer is primed before the click, because the search looks up the typed
        // line through it.
        Trips.geocoderFinds(line, lat, lng);
        // The autocomplete origin field is a platform fragment, so it is found through
        // getFragmentManager rather than the support manager.
        View field = activity.getFragmentManager().findFragmentById(R.id.origin).getView();
        ((EditText) field.findViewById(R.id.place_autocomplete_search_input)).setText(line);
        field.findViewById(R.id.place_autocomplete_search_button).performClick();
    }

    /** Moves the map centre to the point and sets it with the marker button. */
    private static void pickOnMap(ItmVActivity activity, String line, double lat, double lng) throws Exception {
        map(activity).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        // Idling the main looper runs the queued camera callbacks, so the screen has the new
        // centre before the marker button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // The reverse lookup of the new centre returns this line.
        Trips.geocoderFinds(line, lat, lng);
        activity.findViewById(R.id.locationMarkertext).performClick();
    }

    private static String shown(ItmVActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aTripIsPricedByTiersAndOrderedThenDriversAreSought() throws Exception {
        logIn("user@example.com", "secret");
        Trips.deviceAt(-6.8915, 107.6107);
        ItmVActivity activity = open("c-1", 0);
        await(() -> text(activity.findViewById(R.id.map)).contains("Driver"));

        searchOrigin(activity, "Jl. Ganesha 10", -6.8915, 107.6107);
        // The marker label switches to Set destination once the origin is set, so the next marker
        // tap sets the destination.
        await(() -> shown(activity, R.id.locationMarkertext).equals("Set destination"));
        pickOnMap(activity, "Jl. Soekarno Hatta 1", -6.98, 107.65);
        // For this 10.8 km route the price shown is Rp 30,000, formatted with comma grouping.
        await(() -> shown(activity, R.id.price).equals("Rp 30,000"));

        assertEquals("(10.8 km)", shown(activity, R.id.distance));
        assertTrue(activity.findViewById(R.id.button_buy).isEnabled());
        Spinner payment = (Spinner) activity.findViewById(R.id.payment_type);
        assertEquals("Direct payment", payment.getSelectedItem());
        assertTrue(text(activity.findViewById(R.id.map)).contains("Pick-up point\nDestination\n"));

        activity.findViewById(R.id.button_buy).performClick();
        await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Buying in this mode finishes the screen and starts the driver search.
        assertEquals(OrderDriverFindActivity.class.getName(), next.getComponent().getClassName());

        // the driver search offers the trip, at the server's fare, to the drivers
        Robolectric.buildActivity(OrderDriverFindActivity.class, next).setup();
        String driver = server.login("budi", "secret3");
        // Logged in as a driver, the test polls the waiting list until a third order appears. The
        // new trip is the last one, at index 2, and its fare matches the price shown.
        await(() -> Trips.post("account/driver_waiting_view", driver).getJSONArray("order").length() == 3);
        JSONArray waiting = Trips.post("account/driver_waiting_view", driver).getJSONArray("order");
        assertEquals(30000, waiting.getJSONObject(2).getInt("total_price"));
    }

    @Test
    public void aTripWithoutDriversGoesOnToThePaymentInstructions() throws Exception {
        logIn("user@example.com", "secret");
        Trips.deviceAt(-6.9147, 107.6098);
        ItmVActivity activity = open("c-2", 0);
        // From this device position no origin search is needed. Buy stays disabled until a
        // destination is picked, the route prices at Rp 35,000, and buying opens chcact with a
        // 32-character order id.
        assertFalse(activity.findViewById(R.id.button_buy).isEnabled());
        pickOnMap(activity, "Jl. Soekarno Hatta 1", -6.98, 107.65);
        await(() -> shown(activity, R.id.price).equals("Rp 35,000"));

        activity.findViewById(R.id.button_buy).performClick();
        await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(chcact.class.getName(), next.getComponent().getClassName());
        assertEquals(32, next.getStringExtra(AppHelper.selectedOrderIdKey).length());
    }

    @Test
    public void aTripOverTheMaximumDistanceCannotBeBought() throws Exception {
        logIn("user@example.com", "secret");
        Trips.deviceAt(-6.8915, 107.6107);
        ItmVActivity activity = open("c-1", 0);

        searchOrigin(activity, "Jl. Ganesha 10", -6.8915, 107.6107);
        await(() -> shown(activity, R.id.locationMarkertext).equals("Set destination"));
        pickOnMap(activity, "Monas, Jakarta", -6.1754, 106.8272);
        // This destination is far past the 25 km limit. A price of Rp 243,000 is still shown, but
        // a toast warns and buy stays disabled.
        await(() -> shown(activity, R.id.price).equals("Rp 243,000"));

        assertEquals("The distance must not be more than 25 km.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.button_buy).isEnabled());
    }

    @Test
    public void fromTheCartTheFixedOriginRouteAndPriceGoBack() throws Exception {
        logIn("user@example.com", "secret");
        Trips.deviceAt(-6.9147, 107.6098);
        // Flag 1 fills the origin with a fixed depot address and disables the field, so only the
        // destination can be chosen.
        ItmVActivity activity = open("c-2", 1);
        EditText origin = (EditText) activity.getFragmentManager().findFragmentById(R.id.origin).getView()
                .findViewById(R.id.place_autocomplete_search_input);
        assertEquals("Depot, Jl. Asia Afrika 1, Bandung", origin.getText().toString());
        assertFalse(origin.isEnabled());

        pickOnMap(activity, "Jl. Soekarno Hatta 1", -6.98, 107.65);
        await(() -> shown(activity, R.id.price).startsWith("Rp "));
        activity.findViewById(R.id.button_buy).performClick();
        await(activity::isFinishing);

        // The result carries the route as string extras and the price as a long. The origin and
        // customer latitude are the device's -6.9147 even though the field shows the depot, and
        // the price 35000 matches the shown Rp 35,000.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("-6.9147", result.getStringExtra("origin_lat"));
        assertEquals("107.65", result.getStringExtra("destination_lng"));
        assertEquals("-6.9147", result.getStringExtra("customer_lat"));
        assertEquals("Rp 35,000", shown(activity, R.id.price));
        assertEquals(35000, result.getLongExtra("price", 0));
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void fromTheCartsCourierListTheTripIsTheShippingAndTheOrderSeeksADriver() throws Exception {
        logIn("user@example.com", "secret");
        Trips.deviceAt(-6.8915, 107.6107);
        ctact cart = CartFragmentTest.openCheckout("shop-3", 6, 153, 2101, "Kebayoran Baru");
        // shop-3's expedition list offers the trip courier as entry 3, and picking it starts the
        // trip screen for a result instead of choosing at once.
        assertTrue(CartFragmentTest.pick(cart, R.id.cart_expedition_button, 3).contains("POS\nKita Ride\n"));
        ShadowActivity.IntentForResult trip = shadowOf(cart).getNextStartedActivityForResult();
        ItmVActivity activity = open(trip.intent);
        searchOrigin(activity, "Jl. Ganesha 10", -6.8915, 107.6107);
        await(() -> shown(activity, R.id.locationMarkertext).equals("Set destination"));
        pickOnMap(activity, "Jl. Soekarno Hatta 1", -6.98, 107.65);
        await(() -> shown(activity, R.id.price).equals("Rp 30,000"));
        activity.findViewById(R.id.button_buy).performClick();
        await(activity::isFinishing);

        // The trip screen's result is handed back to the cart by hand, because Robolectric does
        // not deliver activity results on its own.
        shadowOf(cart).receiveResult(trip.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        CartFragmentTest.pick(cart, R.id.cart_payment_type_button, 0);
        CartFragmentTest.shows(cart, "Kita Ride\nChoose\nPayment\nDirect payment\n");
        // The shipping cost now holds the trip fare: Rp 150,000 of items plus Rp 30,000 of
        // shipping makes Rp 180,000.
        CartFragmentTest.shows(cart, "Items\nRp\n150,000\nShipping cost\nRp\n30,000\nTotal\nRp\n180,000\n");
        cart.findViewById(R.id.button_checkout).performClick();
        await(cart::isFinishing);
        Intent next = shadowOf(cart).getNextStartedActivity();
        assertEquals(OrderDriverFindActivity.class.getName(), next.getComponent().getClassName());
        // The stored order keeps that total, the picked destination and a distance in metres
        // within 100 of 10760, matching the 10.8 km route.
        JSONObject order = server.find("orders", "unique_id", next.getStringExtra(AppHelper.selectedOrderIdKey));
        assertEquals(180000, order.getInt("total_price"));
        assertEquals(-6.98, order.getDouble("destination_lat"), 1e-9);
        assertEquals(10760, order.getInt("distance"), 100);
    }

    @Test
    public void loggedOutTheRouteAsksForALoginAndWithoutLocationBuyingWarns() throws Exception {
        // Logged out and with no device position set, placing the destination asks for a login,
        // and buying warns that location permission is needed.
        ItmVActivity activity = open("c-2", 0);
        pickOnMap(activity, "Jl. Soekarno Hatta 1", -6.98, 107.65);
        assertEquals(LgnAct.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.button_buy).performClick();
        assertEquals("Location permission is needed.", ShadowToast.getTextOfLatestToast());
    }
}
