/*
 * Robolectric tests of an item's review screen, opened from the product's review link. They cover
 * the summary with count, average stars and a per-star distribution, the review rows with their
 * images, and the no-review text shown for an item without reviews or when the server cannot be
 * reached.
 */
package com.telrolia.mubeng.courier;

import static com.telrolia.mubeng.act.itm.ItmVActivityTest.stars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.act.itm.itreact;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ItemReviewFragmentTest extends ShopTest {

    /**
     * Waits for either outcome, a filled review list or the visible no-review text, so it serves
     * items both with and without reviews.
     */
    public static itreact openReviews(String viewUid) throws Exception {
        ItmVActivity item = ProductFragmentTest.open(viewUid);
        item.findViewById(R.id.review_text).performClick();
        itreact reviews = Robolectric.buildActivity(itreact.class, shadowOf(item).getNextStartedActivity()).setup().get();
        await(() -> ((ListView) reviews.findViewById(R.id.review_list)).getAdapter() != null
                || reviews.findViewById(R.id.no_review_text).getVisibility() == View.VISIBLE);
        return reviews;
    }

    private static String row(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void reviewsShowTheAverageTheCountTheDistributionAndTheImages() throws Exception {
        itreact reviews = openReviews("p-1");
        assertTrue(text(reviews.findViewById(R.id.review_scroll)).startsWith("2 reviews\n"));
        // The rating layout shows 5 stars for these ratings of 5 and 4.
        assertEquals(5, stars(reviews.findViewById(R.id.rating_layout)));
        ListView ratings = (ListView) reviews.findViewById(R.id.rating_list);
        // There is one row per star from 5 down to 1, each giving the star followed by its review
        // count: one 5, one 4 and none of the others, matching the 2 reviews.
        String[] distribution = {"5\n1\n", "4\n1\n", "3\n0\n", "2\n0\n", "1\n0\n"};
        for (int i = 0; i < distribution.length; i++) {
            assertEquals(distribution[i], row(ratings, i));
        }
        ListView list = (ListView) reviews.findViewById(R.id.review_list);
        // Reviews start at adapter position 1.
        assertEquals("Demo User\nBeautiful pattern, fits well.\n", row(list, 1));
        View first = list.getAdapter().getView(1, null, list);
        // This review's second image slot is shown and its third is hidden.
        assertEquals(View.VISIBLE, first.findViewById(R.id.image2).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.image3).getVisibility());
        assertEquals("Budi\nGood, shipping was slow.\n", row(list, 2));

        assertEquals(View.VISIBLE, openReviews("p-2").findViewById(R.id.no_review_text).getVisibility());
    }

    @Test
    public void reviewsThatCannotBeLoadedSaySo() throws Exception {
        ItmVActivity item = ProductFragmentTest.open("p-1");
        // The server stops after the product has loaded, so only the review request fails.
        server.stop();
        item.findViewById(R.id.review_text).performClick();
        itreact reviews = Robolectric.buildActivity(itreact.class, shadowOf(item).getNextStartedActivity()).setup().get();
        await(() -> reviews.findViewById(R.id.no_review_text).getVisibility() == View.VISIBLE);
        assertEquals(reviews.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
    }
}
