/*
 * Tests the seller checkout screen ctact and holds helpers that the other cart and address tests
 * reuse. openCheckout builds ctact as the cart list would open it. pick drives any list picker by
 * button and row, and shows checks the screen's text. checkout taps the button and returns the
 * latest toast. The main test walks the checks in order: courier, then service, then payment type.
 * Each missing step is reported by its own toast until the order is placed and chcact opens. Other
 * tests cover a user without an address, a recycled list row, and opening offline.
 */
package com.telrolia.mubeng.cart;

import static com.telrolia.mubeng.cart.CheckoutFragmentTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.crt.chcact;
import com.telrolia.mubeng.act.crt.ctact;
import com.telrolia.mubeng.helper.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "h1200dp")
public class CartFragmentTest extends ShopTest {

    /** ctact as the cart list opens it for a seller, loaded. */
    public static ctact openCheckout(String shop, int province, int city, int district, String districtName) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ctact.class)
                .putExtra(AppHelper.selectedAppViewIdKey, shop).putExtra(AppHelper.selectedListOriginProvinceKey, province)
                .putExtra(AppHelper.selectedListOriginCityKey, city).putExtra(AppHelper.selectedListOriginDistrictKey, district)
                .putExtra(AppHelper.selectedListOriginNameDistrictKey, districtName);
        ctact activity = Robolectric.buildActivity(ctact.class, intent).setup().get();
        await(() -> activity.getCartHeader() != null);
        return activity;
    }

    /** Opens a picker with its button, taps the row once the list is loaded, confirms and returns what the list showed. */
    public static String pick(Activity activity, int button, int row) throws Exception {
        activity.findViewById(button).performClick();
        // Waits for the picker's list view and its adapter before touching rows.
        await(() -> activity.findViewById(R.id.list) != null && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null);
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The screen is captured before tapping, so the returned text is the full list as offered.
        String shown = screen(activity);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        // The position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The check item confirms the choice. Idling the main looper lets the result reach the
        // calling screen before returning.
        shadowOf(activity).clickMenuItem(R.id.check);
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    public static void shows(Activity activity, String texts) {
        String screen = screen(activity);
        // The whole screen text is the failure message, so a mismatch prints what was shown.
        assertTrue(screen, screen.contains(texts));
    }

    static String checkout(Activity activity) {
        activity.findViewById(R.id.button_checkout).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void checkoutWithCourierServiceAndBankTransferMakesTheOrder() throws Exception {
        logIn("user@example.com", "secret");
        ctact activity = openCheckout("shop-2", 9, 23, 352, "Sukajadi");
        shows(activity, "Demo User\nJl. Dago 10\n081200000001\nCoblong\nBandung\nJawa Barat\n");
        shows(activity, "Batik shirt\nRp 185,000\n");
        // With nothing chosen, the first missing step reported is the courier.
        assertEquals(activity.getString(R.string.cart_expedition_not_select_expedition), checkout(activity));

        assertTrue(pick(activity, R.id.cart_expedition_button, 1).contains("COD\nJNE\nPOS\n"));
        assertEquals(activity.getString(R.string.cart_expedition_not_select_expedition_type), checkout(activity));

        // Row 0 is JNE REG at Rp 9,000. The totals shown later are therefore 185,000 + 9,000 =
        // 194,000.
        assertTrue(pick(activity, R.id.cart_expedition_type_button, 0).contains("JNE REG, 2-3 days (Rp 9,000)\nJNE YES, 1 days (Rp 18,000)\n"));
        assertEquals(activity.getString(R.string.cart_payment_type_not_select_payment_type), checkout(activity));

        assertTrue(pick(activity, R.id.cart_payment_type_button, 1).contains("Pay the seller"));
        shows(activity, "JNE\nChoose\nREG\nChoose\nPayment\nBank transfer\n");
        shows(activity, "Items\nRp\n185,000\nShipping cost\nRp\n9,000\nTotal\nRp\n194,000\n");

        ((EditText) activity.findViewById(R.id.note)).setText("Ring twice");
        checkout(activity);
        await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(chcact.class.getName(), next.getComponent().getClassName());
        chcact placed = Robolectric.buildActivity(chcact.class, next).setup().get();
        await(() -> placed.getOrder() != null);
        // The placed total is 194,000 plus the order's confirmation code. For example, a code of
        // 123 would give a totalPrice of 194123.
        assertEquals(194000 + placed.getOrder().confirmationCode, placed.getOrder().totalPrice);
    }

    @Test
    public void withoutAnAddressNoCourierCanBePickedNorTheOrderPlaced() throws Exception {
        logIn("rina", "secret2");
        // rina has no address. Both the checkout button and the courier button raise the same
        // toast, giving two toasts in all.
        ctact activity = openCheckout("shop-3", 6, 153, 2101, "Kebayoran Baru");
        assertEquals(activity.getString(R.string.cart_expedition_not_select_address), checkout(activity));
        activity.findViewById(R.id.cart_expedition_button).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.cart_expedition_not_select_address), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecycledLineRowActsOnTheLineItShows() throws Exception {
        logIn("user@example.com", "secret");
        // Marks cart c12-2 as checked on the server before the screen loads.
        server.find("carts", "cart_unique_id", "c12-2").put("checked", 1);
        ctact activity = openCheckout("shop-2", 9, 23, 352, "Sukajadi");
        ListView list = (ListView) activity.findViewById(R.id.list_cart);
        // the Batik shirt row, scrolled off and reused for Batik dress (quantity 2)
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        row.findViewById(R.id.plus).performClick();
        assertEquals(1, activity.getCartHeader().items.get(0).qty);
        assertEquals(3, activity.getCartHeader().items.get(1).qty);
    }

    @Test
    public void offlineTheUnloadedCartsButtonsSaySoAndAnAddressChangeWaits() throws Exception {
        logIn("user@example.com", "secret");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The network is removed before setup, so no cart loads. Checkout then says there are no
        // items, the courier button asks for an address, and the service button asks for a
        // courier.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ctact activity = Robolectric.buildActivity(ctact.class, new Intent(RuntimeEnvironment.getApplication(), ctact.class)).setup().get();
        assertEquals(activity.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.cart_expedition_no_item), checkout(activity));
        activity.findViewById(R.id.cart_expedition_button).performClick();
        assertEquals(activity.getString(R.string.cart_expedition_not_select_address), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.cart_expedition_type_button).performClick();
        assertEquals(activity.getString(R.string.cart_expedition_not_select_expedition), ShadowToast.getTextOfLatestToast());

        // Back online, an address result arrives. After a 500 ms sleep and an idle, the header is
        // still null, because an address change does not load a cart that never loaded.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.findViewById(R.id.update_address).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getCartHeader());
    }
}
