/*
 * Robolectric test of the screen a placed order lands on. A bank-transfer checkout from shop-7
 * shows CheckoutPaymentFragment with the amount, account, confirmation code and deadline, and its
 * buttons open the order detail and the payment confirmation. A checkout from shop-3 with no
 * payment type picked shows CheckoutNewFragment instead. placeOrder is the shared step: it checks
 * the cart out, waits for the cart to finish and builds the chcact that the cart started.
 */
package com.telrolia.mubeng.cart;

import static com.telrolia.mubeng.cart.CartFragmentTest.checkout;
import static com.telrolia.mubeng.cart.CartFragmentTest.openCheckout;
import static com.telrolia.mubeng.cart.CartFragmentTest.pick;
import static com.telrolia.mubeng.cart.CartFragmentTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.crt.chcact;
import com.telrolia.mubeng.act.crt.ctact;
import com.telrolia.mubeng.act.ord.ordconpayac;
import com.telrolia.mubeng.act.ord.orddetpayact;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Order;
import com.telrolia.mubeng.order.PaymentTest;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * Every test here runs with a 1200dp screen height qualifier.
 */
@Config(qualifiers = "h1200dp")
public class CheckoutPaymentFragmentTest extends ShopTest {

    /** Checks the loaded cart out and opens the chcact it starts, loaded. */
    static chcact placeOrder(Activity cart) throws Exception {
        checkout(cart);
        // The cart finishing marks the checkout as done, and only after that is the started chcact
        // intent read.
        await(cart::isFinishing);
        chcact placed = Robolectric.buildActivity(chcact.class, shadowOf(cart).getNextStartedActivity()).setup().get();
        // The fragment is added after setup returns, so without this wait callers could find an
        // empty container.
        await(() -> placed.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return placed;
    }

    @Test
    public void aBankTransferShowsHowToPayAndCashOnDeliveryOnlyThanks() throws Exception {
        logIn("user@example.com", "secret");
        ctact cart = openCheckout("shop-7", 9, 78, 1041, "Cibinong");
        pick(cart, R.id.cart_expedition_button, 0);
        assertTrue(pick(cart, R.id.cart_payment_type_button, 2).contains("Bank transfer"));
        chcact placed = placeOrder(cart);
        Order order = placed.getOrder();
        assertTrue(placed.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CheckoutPaymentFragment);
        // The total is 320000 plus the confirmation code, so a code of 123 makes it 320123, shown
        // as Rp 320,123 with US comma grouping.
        assertEquals(320000 + order.confirmationCode, order.totalPrice);
        shows(placed, String.format(Locale.US, "Rp %,d", order.totalPrice));
        shows(placed, "Account number 7777888899, account name Home Living");
        shows(placed, "confirmation code " + order.confirmationCode + " ");
        shows(placed, "Please pay within 2 days (before " + order.rejectDate + ")");

        placed.findViewById(R.id.view_detail).performClick();
        Intent detail = shadowOf(placed).getNextStartedActivity();
        assertEquals(orddetpayact.class.getName(), detail.getComponent().getClassName());
        assertEquals(order.uniqueId, detail.getStringExtra(AppHelper.selectedOrderIdKey));
        placed.findViewById(R.id.button_confirm).performClick();
        Intent confirm = shadowOf(placed).getNextStartedActivity();
        assertEquals(ordconpayac.class.getName(), confirm.getComponent().getClassName());
        assertEquals(order.uniqueId, confirm.getStringExtra(AppHelper.selectedOrderIdKey));
        // Confirming also finishes the placed-order screen.
        assertTrue(placed.isFinishing());
        Robolectric.buildActivity(ordconpayac.class, confirm).setup();
        // Setting up the confirmation screen with the order id is enough for the server's payment
        // status of that order to reach 2.
        await(() -> PaymentTest.status(server, order.uniqueId) == 2);

        cart = openCheckout("shop-3", 6, 153, 2101, "Kebayoran Baru");
        pick(cart, R.id.cart_expedition_button, 0);
        placed = placeOrder(cart);
        // With no payment type picked, the order gets the thanks fragment, and its confirm button
        // closes the screen.
        assertTrue(placed.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CheckoutNewFragment);
        shows(placed, placed.getString(R.string.cart_checkout_new_content));
        placed.findViewById(R.id.button_confirm).performClick();
        assertTrue(placed.isFinishing());
    }
}
