/*
 * Tests the cart list chact, opened from the home toolbar's Cart item, where lines are grouped by
 * seller. screen idles the main looper for 100 ms and then gathers the container's text. all finds
 * the shown views with a given id in layout order, so tests can reach the first or second of a
 * repeated control by index. The tests tick, delete and change lines, check a quantity limit, and
 * check that checkout hands the chosen seller's id and origin district to ctact. Other tests cover
 * an empty cart, a seller tapped while checkout runs, and a delete that fails.
 */
package com.telrolia.mubeng.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.crt.chact;
import com.telrolia.mubeng.act.crt.ctact;
import com.telrolia.mubeng.helper.AppHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "h1200dp")
public class CheckoutFragmentTest extends ShopTest {

    /** The home's toolbar Cart opens chact, which shows the cart once it is loaded. */
    static chact openCart() throws Exception {
        Activity home = launch();
        shadowOf(home).clickMenuItem(R.id.cart);
        Intent intent = shadowOf(home).getNextStartedActivity();
        chact cart = Robolectric.buildActivity(chact.class, intent).setup().get();
        // Waits until the container hosts CheckoutFragment, which happens once the cart has
        // loaded.
        await(() -> cart.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CheckoutFragment);
        return cart;
    }

    /** The texts the activity's screen shows once its lists are laid out. */
    public static String screen(Activity activity) {
        // Advances the main looper's clock by 100 ms, so posted and delayed layout work runs
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return text(activity.findViewById(R.id.container));
    }

    /** The shown views with the id under root, in layout order. */
    static List<View> all(View root, int id) {
        // Walks the tree depth-first, visiting root before its children. A view is collected only
        // if its id matches and isShown is true, which means it and all its ancestors are visible.
        // For example, two shown rows that each hold a check_box give both boxes, in child order.
        List<View> found = new ArrayList<>();
        if (root.getId() == id && root.isShown()) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    @Test
    public void linesBySellerAreTickedCountedDeletedAndCheckedOut() throws Exception {
        logIn("user@example.com", "secret");
        chact cart = openCart();
        View root = cart.findViewById(R.id.container);
        assertTrue(screen(cart), screen(cart).contains("Batik Corner\nBandung\n"));
        assertTrue(screen(cart), screen(cart).contains("Kopi Nusantara\nJakarta Selatan\n"));

        // Toggling the first check box leaves no product selected, so checkout reports the
        // no-product error.
        all(root, R.id.check_box).get(0).performClick();
        root.findViewById(R.id.button_checkout).performClick();
        assertEquals(cart.getString(R.string.cart_header_no_product_error), ShadowToast.getTextOfLatestToast());

        // Deleting the first line and confirming the dialog removes Batik shirt from the list.
        all(root, R.id.delete).get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !screen(cart).contains("Batik shirt"));

        // the row that now shows Batik dress (quantity 2) acts on it
        all(root, R.id.check_box).get(0).performClick();
        // Two minus taps take Batik dress from 2 to 0, outside the allowed 1 to 3, so checkout
        // refuses. Two plus taps bring it back to 2.
        all(root, R.id.minus).get(0).performClick();
        all(root, R.id.minus).get(0).performClick();
        root.findViewById(R.id.button_checkout).performClick();
        await(() -> "Quantity of Batik dress must be 1 to 3".equals(ShadowToast.getTextOfLatestToast()));
        all(root, R.id.plus).get(0).performClick();
        all(root, R.id.plus).get(0).performClick();
        root.findViewById(R.id.button_checkout).performClick();
        await(cart::isFinishing);
        Intent next = shadowOf(cart).getNextStartedActivity();
        assertEquals(ctact.class.getName(), next.getComponent().getClassName());
        assertEquals("shop-2", next.getStringExtra(AppHelper.selectedAppViewIdKey));
        // Checkout passes the seller id shop-2 and origin district 352 to ctact.
        assertEquals(352, next.getIntExtra(AppHelper.selectedListOriginDistrictKey, 0));

        ctact checkout = Robolectric.buildActivity(ctact.class, next).setup().get();
        await(() -> screen(checkout).contains("Batik dress"));
        assertEquals("2", ((android.widget.TextView) checkout.findViewById(R.id.quantity)).getText().toString());
        // Reopening the cart shows the deleted line stays gone.
        assertFalse(screen(openCart()).contains("Batik shirt"));
    }

    @Test
    public void anEmptyCartSaysSo() throws Exception {
        logIn("budi", "secret3");
        chact cart = openCart();
        // budi has no cart lines, so the no_cart view is shown.
        assertTrue(cart.findViewById(R.id.no_cart).isShown());
    }

    @Test
    public void theCheckedOutSellerOpensThoughAnotherIsTappedMeanwhile() throws Exception {
        logIn("user@example.com", "secret");
        chact cart = openCart();
        View root = cart.findViewById(R.id.container);
        // A second seller's radio button is tapped right after checkout. The screen still opens
        // shop-2, the seller chosen when checkout was tapped.
        root.findViewById(R.id.button_checkout).performClick();
        all(root, R.id.radio_button).get(1).performClick();
        await(cart::isFinishing);
        assertEquals("shop-2", shadowOf(cart).getNextStartedActivity().getStringExtra(AppHelper.selectedAppViewIdKey));
    }

    @Test
    public void aDeleteThatFailsSaysSo() throws Exception {
        logIn("user@example.com", "secret");
        chact cart = openCart();
        // With the server stopped, the confirmed delete fails and shows the no-connection toast.
        server.stop();
        all(cart.findViewById(R.id.container), R.id.delete).get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> cart.getString(R.string.no_connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
