/*
 * Opens order detail screens through PaymentTest.open, with an order uid and a further string, and
 * checks the amounts shown and the track, receive, review, complain and cancel buttons. The
 * actions change orders on the test server, and PaymentTest.status reads the stored status back.
 * One test gives an order amounts past the int range before opening it. Another opens the same
 * order twice to check that the server refuses a cancel from the older screen.
 */
package com.telrolia.mubeng.act.ord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.order.PaymentTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Customer side: the order detail and its actions. */
public class OrderDetailTest extends ShopTest {

    @Test
    public void shippedOrderShowsItsDetailAndIsReceived() throws Exception {
        logIn("user", "secret");
        ordetact detail = PaymentTest.open(ordetact.class, "ord-6", "JJ1000006");
        String shown = text(detail.findViewById(R.id.container));
        for (String part : new String[]{"Order Shipped", "Kopi Nusantara", "Gayo coffee beans 250 g", "Batik shirt",
                "Rp 260,000", "Rp 18,000", "Rp 278,411", "Bank transfer", "Jl. Dago 10", "Courier: JNE REG",
                "Waybill: JNE0123456789", "Dropship: Toko Sari (081299990000)"}) {
            assertTrue(part + " in " + shown, shown.contains(part));
        }
        // The review button stays hidden until the order has been received.
        assertEquals(View.GONE, detail.findViewById(R.id.button_review).getVisibility());

        detail.findViewById(R.id.button_track).performClick();
        // Tracking starts TrackOrderAct with the order's uid as an extra.
        Intent track = shadowOf(detail).getNextStartedActivity();
        assertEquals(TrackOrderAct.class.getName(), track.getComponent().getClassName());
        assertEquals("ord-6", track.getStringExtra(AppHelper.selectedOrderIdKey));

        detail.findViewById(R.id.button_receive).performClick();
        // Receiving shows the review button once the server has answered. The stored status
        // becomes 4, the order shows as received, and the receive button is hidden.
        await(() -> detail.findViewById(R.id.button_review).getVisibility() == View.VISIBLE);
        assertEquals(4, PaymentTest.status(server, "ord-6"));
        assertTrue(text(detail.findViewById(R.id.container)).contains("Order Received"));
        assertEquals(View.GONE, detail.findViewById(R.id.button_receive).getVisibility());

        // The review and complain buttons each start their own activity.
        detail.findViewById(R.id.button_review).performClick();
        assertEquals(GiveReviewAct.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        detail.findViewById(R.id.button_complain).performClick();
        assertEquals(OrderComplainAct.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void amountsBeyondTheIntRangeAreShownWhole() throws Exception {
        logIn("user", "secret");
        JSONObject order = server.find("orders", "unique_id", "ord-6");
        // Each amount exceeds Integer.MAX_VALUE (2,147,483,647); for example, 3,000,000,000 would
        // not fit. The test passes only if every digit is shown.
        order.put("subtotal", 3000185000L).put("total_price", 3000203411L);
        order.getJSONArray("lines").getJSONObject(0).put("price", 3000000000L);
        String shown = text(PaymentTest.open(ordetact.class, "ord-6", "JJ1000006").findViewById(R.id.container));
        for (String amount : new String[]{"Rp 3,000,000,000", "Rp 3,000,185,000", "Rp 3,000,203,411"}) {
            assertTrue(amount + " in " + shown, shown.contains(amount));
        }
    }

    @Test
    public void cancelIsAllowedWhileWaitingOrConfirmedAndRefusedOnceCanceled() throws Exception {
        logIn("user", "secret");
        ordetact waiting = PaymentTest.open(ordetact.class, "ord-1", "Waiting for Confirmation");
        waiting.findViewById(R.id.button_cancel).performClick();
        await(() -> text(waiting.findViewById(R.id.container)).contains("Order Canceled"));
        // A canceled order has the stored status -2.
        assertEquals(-2, PaymentTest.status(server, "ord-1"));

        ordetact booking = PaymentTest.open(ordetact.class, "ord-8", "Note: Short on the sides");
        // This second screen is opened before the cancel, so it still offers the cancel button.
        // Its later cancel is refused by the server with a toast.
        ordetact stale = PaymentTest.open(ordetact.class, "ord-8", "Note: Short on the sides");
        assertTrue(text(booking.findViewById(R.id.container)).contains("Booking: 2026-12-14 10:30"));
        booking.findViewById(R.id.button_cancel).performClick();
        await(() -> text(booking.findViewById(R.id.container)).contains("Order Canceled"));
        assertEquals(-2, PaymentTest.status(server, "ord-8"));
        stale.findViewById(R.id.button_cancel).performClick();
        await(() -> "This order cannot be changed in its present state".equals(ShadowToast.getTextOfLatestToast()));
    }
}
