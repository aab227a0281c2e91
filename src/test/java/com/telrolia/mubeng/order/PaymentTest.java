/*
 * Tests the order payment screens against the test server: the instructions shown per payment
 * type, confirming a payment from the shopping history, and the payment breakdown and
 * accepted-payment screens. Both open helpers build a screen and wait until the window's text
 * contains an expected string, one from an order id and one from a ready intent, and status reads
 * order_status from the server's order record. The @After hook closes the account screen that
 * OrderListFragmentTest's helpers open.
 */
package com.telrolia.mubeng.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.account.OrderListFragmentTest;
import com.telrolia.mubeng.act.act.AcAct;
import com.telrolia.mubeng.act.ord.ordacpac;
import com.telrolia.mubeng.act.ord.ordconpayac;
import com.telrolia.mubeng.act.ord.ordcpact;
import com.telrolia.mubeng.act.ord.orddetpayact;
import com.telrolia.mubeng.act.ord.ordetact;
import com.telrolia.mubeng.helper.AppHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Pay and confirm, the payment breakdown and the accepted payment. */
public class PaymentTest extends ShopTest {

    /** Starts an order screen for the order and waits until the text shows in it. */
    public static <T extends Activity> T open(Class<T> type, String orderId, String shown) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(AppHelper.selectedOrderIdKey, orderId);
        return open(type, intent, shown);
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent, String shown) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The wait reads the whole decor view's text, so the expected string may appear anywhere
        // in the window.
        await(() -> text(activity.getWindow().getDecorView()).contains(shown));
        return activity;
    }

    /** The order's status as the server holds it. */
    public static int status(ShopServer server, String orderId) throws Exception {
        // The first record with that unique_id is used; an unknown order makes getJSONObject(0)
        // throw.
        return new JSONArray(server.records("orders", "unique_id", orderId)).getJSONObject(0).getInt("order_status");
    }

    @Test
    public void eachPaymentTypeShowsItsInstructions() throws Exception {
        logIn("user", "secret");
        open(ordcpact.class, "ord-4", "Pay the seller when you receive your order.");
        ordcpact bank = open(ordcpact.class, "ord-3", "Account number 3333444455, account name Kopi Nusantara");
        assertTrue(text(bank.findViewById(R.id.container)).contains("Please add the confirmation code 317 to the amount you transfer."));
        // The transfer amount adds the confirmation code to the order total, as the breakdown
        // below shows.
        assertTrue(text(bank.findViewById(R.id.container)).contains("Rp 159,317"));
    }

    @After
    public void closeAccount() {
        // Runs after every test in this class, whether or not that test opened the account screen.
        OrderListFragmentTest.closeAccount();
    }

    @Test
    public void confirmingFromTheHistoryMovesTheOrderToPaid() throws Exception {
        logIn("user", "secret");
        AcAct account = OrderListFragmentTest.openAccount();
        ListView list = OrderListFragmentTest.openShopping(account);
        OrderListFragmentTest.row(list, "JJ1000002").findViewById(R.id.detail_text).performClick();
        // Tapping JJ1000002's detail text starts the payment screen from the account; the intent
        // is kept to return a result for it later.
        Intent payment = shadowOf(account).getNextStartedActivity();

        ordcpact check = open(ordcpact.class, payment, "Pay to Rina, BRI 5555 6666 77, and send the receipt by chat");
        check.findViewById(R.id.button_confirm).performClick();
        // Confirm finishes the check screen and starts ordconpayac, and building that screen is
        // enough for the server status to become 2.
        assertTrue(check.isFinishing());
        Intent confirm = shadowOf(check).getNextStartedActivity();
        assertEquals(ordconpayac.class.getName(), confirm.getComponent().getClassName());
        Robolectric.buildActivity(ordconpayac.class, confirm).setup();
        await(() -> status(server, "ord-2") == 2);

        // A result for the payment request, here RESULT_CANCELED, is handed to the account, after
        // which its row must show the paid status text.
        shadowOf(account).receiveResult(payment, Activity.RESULT_CANCELED, null);
        String paid = account.getString(R.string.order_status_customer_confirm);
        await(() -> text(OrderListFragmentTest.row(list, "JJ1000002")).contains(paid));

        // A second confirmation finds the order no longer waiting for payment.
        Robolectric.buildActivity(ordconpayac.class, confirm).setup();
        // A second ordconpayac built from the same intent is refused with a toast, and the status
        // stays at 2.
        await(() -> "This order cannot be changed in its present state".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, status(server, "ord-2"));
    }

    @Test
    public void breakdownAndAcceptedPaymentShowTheAmounts() throws Exception {
        logIn("user", "secret");
        orddetpayact breakdown = open(orddetpayact.class, "ord-3", "159,317");
        String shown = text(breakdown.findViewById(R.id.container));
        // The three parts add up to the total: 150,000 + 9,000 + 317 = 159,317.
        assertTrue(shown, shown.contains("150,000") && shown.contains("9,000") && shown.contains("317"));

        ordacpac accepted = open(ordacpac.class, "ord-5", "JJ1000005");
        assertTrue(text(accepted.findViewById(R.id.container)).contains("258,208"));
        // The view-detail button opens ordetact for the same order id.
        accepted.findViewById(R.id.view_detail).performClick();
        Intent detail = shadowOf(accepted).getNextStartedActivity();
        assertEquals(ordetact.class.getName(), detail.getComponent().getClassName());
        assertEquals("ord-5", detail.getStringExtra(AppHelper.selectedOrderIdKey));
    }
}
