/*
 * Tests the service booking path. An item page showing a ServiceFragment starts csact from its buy
 * button. csact's checkout button checks date, then time, then payment type, reporting the first
 * one missing. Once all are set, the order is placed through
 * CheckoutPaymentFragmentTest.placeOrder. Date and time are entered through the platform picker
 * dialogs, which the test sets and confirms directly, idling the main looper so each choice
 * reaches its field.
 */
package com.telrolia.mubeng.cart;

import static com.telrolia.mubeng.cart.CartFragmentTest.pick;
import static com.telrolia.mubeng.cart.CheckoutPaymentFragmentTest.placeOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.crt.chcact;
import com.telrolia.mubeng.act.crt.csact;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.courier.ServiceFragment;
import com.telrolia.mubeng.helper.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "h1200dp")
public class CartServiceFragmentTest extends ShopTest {

    /**
     * Returns the layout's error text, or null when that field passed.
     */
    private static CharSequence error(csact form, int layout) {
        return ((TextInputLayout) form.findViewById(layout)).getError();
    }

    @Test
    public void aBookingNeedsDateTimeAndPaymentTypeThenIsOrdered() throws Exception {
        logIn("user@example.com", "secret");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItmVActivity.class).putExtra(AppHelper.selectedListViewIdKey, "s-1");
        ItmVActivity item = Robolectric.buildActivity(ItmVActivity.class, intent).setup().get();
        // Waits until the loaded item shows as a ServiceFragment before tapping buy.
        await(() -> item.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ServiceFragment);
        item.findViewById(R.id.button_buy).performClick();
        // The buy button starts csact, and the test builds the form from that started intent.
        csact form = Robolectric.buildActivity(csact.class, shadowOf(item).getNextStartedActivity()).setup().get();

        form.findViewById(R.id.button_checkout).performClick();
        assertEquals("Date must not be empty.", error(form, R.id.date_layout));
        form.findViewById(R.id.date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 11 appears as 12 in the date field.
        date.updateDate(2026, 11, 21);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's callback fill the date field before checkout is tapped again.
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.button_checkout).performClick();
        assertEquals("Time must not be empty.", error(form, R.id.time_layout));
        form.findViewById(R.id.time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.button_checkout).performClick();
        assertEquals(form.getString(R.string.cart_payment_type_not_select_payment_type), ShadowToast.getTextOfLatestToast());

        // Row 1 is the pay-the-seller option, which the payment field shows as "Direct payment".
        assertTrue(pick(form, R.id.cart_payment_type_button, 1).contains("Pay the seller\n"));
        ((EditText) form.findViewById(R.id.phone)).setText("081299990000");
        ((EditText) form.findViewById(R.id.note)).setText("Two shirts");
        assertEquals("2026-12-21 10:30 Direct payment", ((EditText) form.findViewById(R.id.date)).getText() + " "
                + ((EditText) form.findViewById(R.id.time)).getText() + " " + ((EditText) form.findViewById(R.id.payment)).getText());
        chcact placed = placeOrder(form);
        assertEquals(8000, placed.getOrder().totalPrice);
        // The placed booking opens on CheckoutNewFragment.
        assertTrue(placed.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CheckoutNewFragment);
    }
}
