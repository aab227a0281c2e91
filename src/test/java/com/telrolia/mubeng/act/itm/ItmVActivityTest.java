/*
 * Tests the item view screen. open builds ItmVActivity from an intent that carries an item uid and
 * a courier flag, and waits until a fragment is in the container or the activity has finished. The
 * item's kind on the server and the flag decide which fragment is shown. The tests then read text,
 * visibility, adapter counts, menu items and star icons to check each kind's fields and the blocks
 * the hide flags remove.
 */
package com.telrolia.mubeng.act.itm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.courier.CourierFragment;
import com.telrolia.mubeng.courier.ItemViewFragment;
import com.telrolia.mubeng.courier.ProductFragment;
import com.telrolia.mubeng.courier.ServiceFragment;
import com.telrolia.mubeng.helper.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ItmVActivityTest extends ShopTest {

    private static ItmVActivity open(String viewUid, int courierFlag) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItmVActivity.class)
                .putExtra(AppHelper.selectedListViewIdKey, viewUid)
                .putExtra(AppHelper.selectedListCourrierFlagKey, courierFlag);
        ItmVActivity activity = Robolectric.buildActivity(ItmVActivity.class, intent).setup().get();
        // An unknown uid finishes the activity instead of adding a fragment, so either outcome
        // ends the wait.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null || activity.isFinishing());
        return activity;
    }

    private static Fragment shown(ItmVActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void aProductOpensTheProductScreenWithItsTitle() throws Exception {
        ItmVActivity activity = open("p-1", 0);
        assertTrue(shown(activity) instanceof ProductFragment);
        assertEquals("Batik shirt", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(text(activity.findViewById(R.id.price)).contains("185,000"));
    }

    @Test
    public void theListingTypeAndTheCourierFlagPickTheScreen() throws Exception {
        assertTrue(shown(open("s-1", 0)) instanceof ServiceFragment);
        assertTrue(shown(open("c-1", 0)) instanceof CourierFragment);
        assertTrue(shown(open("b-1", 0)) instanceof ItemViewFragment);
        // With the courier flag set to 1, the product that otherwise opens ProductFragment opens
        // CourierFragment, and an unknown uid finishes the screen.
        assertTrue(shown(open("p-1", 1)) instanceof CourierFragment);
        assertTrue(open("no-such-item", 0).isFinishing());
    }

    /**
     * Counts the child ImageViews whose drawable was created from R.drawable.star, so five filled
     * stars give 5. Every child must be an ImageView, or the cast fails.
     */
    public static int stars(View layout) {
        int filled = 0;
        for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++) {
            ImageView star = (ImageView) ((ViewGroup) layout).getChildAt(i);
            filled += shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star ? 1 : 0;
        }
        return filled;
    }

    /**
     * This overload returns the view's visibility constant, not a fragment.
     */
    private static int shown(ItmVActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void eachKindShowsItsFieldsAndTheHideFlagsHideTheirBlocks() throws Exception {
        ItmVActivity product = open("p-1", 0);
        String screen = text(product.findViewById(R.id.container));
        for (String field : new String[]{"Long sleeve cotton batik shirt, size M to XL.", "300 g", "Sukajadi, Bandung, Jawa Barat",
                "JNE, POS", "Batik Corner", "80% of discussions answered", "70% of messages answered", "120", "12", "2 reviews", "2 discussions"}) {
            assertTrue(field + " in\n" + screen, screen.contains(field + "\n"));
        }
        // The text must also contain the " / " separator.
        assertTrue(screen, screen.contains(" / "));
        assertEquals(View.VISIBLE, shown(product, R.id.slider_indicator));
        // The product's slider has three pages.
        assertEquals(3, ((android.support.v4.view.ViewPager) product.findViewById(R.id.slider_pager)).getAdapter().getCount());
        assertEquals(5, stars(product.findViewById(R.id.seller_rating_layout)));
        // ListView.getAdapter also counts added header and footer views. Taking two off leaves the
        // two reviews.
        assertEquals(2, ((ListView) product.findViewById(R.id.review_list)).getAdapter().getCount() - 2);
        assertTrue(shadowOf(product).getOptionsMenu().findItem(R.id.share) != null);

        // This item's hide flags remove its like button, seller info, message button, reviews and
        // shipping block, and they also drop the share menu item.
        ItmVActivity hidden = open("p11-1", 0);
        for (int id : new int[]{R.id.like_fab, R.id.seller_info_layout, R.id.button_message, R.id.review_list, R.id.expedition_layout}) {
            assertEquals(View.GONE, shown(hidden, id));
        }
        // The slider indicator is made INVISIBLE rather than GONE, so it still takes up its space.
        assertEquals(View.INVISIBLE, shown(hidden, R.id.slider_indicator));
        assertNull(shadowOf(hidden).getOptionsMenu().findItem(R.id.share));

        ItmVActivity service = open("s-2", 0);
        assertTrue(text(service.findViewById(R.id.container)).contains("By appointment\n"));
        // The service's working-hour list has six rows.
        assertEquals(6, ((ListView) service.findViewById(R.id.service_info_working_hour)).getAdapter().getCount());

        ItmVActivity post = open("b-1", 0);
        assertTrue(text(post.findViewById(R.id.container)).contains("Our new Toraja roast is in the cafe this week.\n"));
        assertEquals(View.GONE, shown(post, R.id.blog_info_category));

        ItmVActivity courier = open("c-2", 0);
        assertEquals("Pickup delivery from our depot", ((TextView) courier.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(text(courier.findViewById(R.id.container)).contains("Depot, Jl. Asia Afrika 1, Bandung\n"));
    }
}
