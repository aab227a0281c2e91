/*
 * Tests the review screen GiveReviewAct and the complaint screen OrderComplainAct for order ord-7:
 * each refuses to submit until its required input exists, then stores the entry with its picked
 * image on the test server, which the tests read through server.records. start builds a screen
 * with the order id and waits for the image pager's slots, and pickImage runs the cropper round
 * trip by hand, from the slot click through the gallery answer to the result handed back. The
 * third test leaves each screen while two uploads run and compares counts of save_image log lines
 * before and after destroy.
 */
package com.telrolia.mubeng.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.ord.GiveReviewAct;
import com.telrolia.mubeng.act.ord.OrderComplainAct;
import com.telrolia.mubeng.act.ord.ordsubcomact;
import com.telrolia.mubeng.courier.ItemReviewFragmentTest;
import com.telrolia.mubeng.helper.AppHelper;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** A review (then shown in the listing's reviews) and a complaint, each with an image picked through the cropper. */
public class GiveReviewFragmentTest extends ShopTest {

    private static <T extends Activity> T open(Class<T> type) throws Exception {
        // Only the activity is returned; tests that must later pause and destroy the screen use
        // start to keep the controller.
        return start(type).get();
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(AppHelper.selectedOrderIdKey, "ord-7");
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // The pager's children are the image slots, so waiting for at least one ensures pickImage
        // has a slot view to click.
        await(() -> ((ViewGroup) screen.get().findViewById(R.id.image_pager)).getChildCount() > 0);
        return screen;
    }

    /** Submits two picked images and leaves the screen while they upload: no upload answers the screen once it is gone. */
    private static void leaveWhileTwoImagesUpload(ActivityController<?> screen, int submit) throws Exception {
        pickImage(screen.get(), 0);
        pickImage(screen.get(), 1);
        // The newest dialog before submitting is remembered, so a dialog opened by the submit can
        // be told apart from any shown earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.get().findViewById(submit).performClick();
        // one main-looper task at a time, so the screen is left as soon as its uploads start
        long end = System.currentTimeMillis() + 15000;
        // Loops until a dialog other than the remembered one is showing; each pass runs one queued
        // task, or sleeps 20 ms while background work goes on, and fails after 15 seconds.
        while (ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing()) {
            assertTrue(System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Counts the log lines starting with [save_image] written so far; any written after
        // destroy raises the count and fails the final assertion.
        long answered = ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("[save_image]")).count();
        screen.pause().stop().destroy();
        // The pause lets the running uploads finish, and idling then delivers whatever answers
        // they queued on the main looper.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(answered, ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("[save_image]")).count());
    }

    /** Taps an image slot shown by the pager and picks a drawn picture in the cropper, which hands it back. */
    private static void pickImage(Activity host, int shown) throws Exception {
        ViewPager pager = (ViewPager) host.findViewById(R.id.image_pager);
        pager.getChildAt(shown).findViewById(R.id.image).performClick();
        // Clicking the slot's image starts the cropper for a result; the request is kept so the
        // crop result returns under it.
        ShadowActivity.IntentForResult cropRequest = shadowOf(host).getNextStartedActivityForResult();

        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The cropper's started picture request is answered RESULT_OK with the file's URI, after
        // which the cropper must be finishing.
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        assertTrue(crop.isFinishing());
        // The result goes back under the host's own request intent, so the host can match it to
        // its request.
        shadowOf(host).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    @Test
    public void reviewNeedsARatingThenStoresStarsNoteAndImage() throws Exception {
        logIn("user", "secret");
        GiveReviewAct review = open(GiveReviewAct.class);
        review.findViewById(R.id.button_give_review).performClick();
        // Submitting with no star chosen only shows the no-rating toast.
        assertEquals(review.getString(R.string.order_give_review_no_rating), ShadowToast.getTextOfLatestToast());

        ((ViewGroup) review.findViewById(R.id.rating_layout)).getChildAt(3).performClick();
        ((EditText) review.findViewById(R.id.give_review_note)).setText("Lovely colours");
        // The fourth rating child was tapped above, which the records store as rating 4; one
        // picture goes into slot 0.
        pickImage(review, 0);
        review.findViewById(R.id.button_give_review).performClick();
        await(review::isFinishing);
        // RESULT_OK tells the caller the review went through.
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());

        // Order ord-7 holds listings p-1 and p-2, and one review record is stored per listing,
        // each with the same rating, note and single image.
        JSONArray reviews = new JSONArray(server.records("reviews", "order", "ord-7"));
        assertEquals(2, reviews.length());
        for (int i = 0; i < reviews.length(); i++) {
            JSONObject stored = reviews.getJSONObject(i);
            assertEquals("p-" + (i + 1), stored.getString("listing"));
            assertEquals(4, stored.getInt("rating"));
            assertEquals("Lovely colours", stored.getString("comment"));
            assertEquals(1, stored.getJSONArray("images").length());
        }
        // The order's review_flag is set to 1 once the reviews are stored.
        assertEquals(1, new JSONArray(server.records("orders", "unique_id", "ord-7")).getJSONObject(0).getInt("review_flag"));

        ListView list = (ListView) ItemReviewFragmentTest.openReviews("p-2").findViewById(R.id.review_list);
        // Position 1 of p-2's reviews is the new one; it has one image, so the second image view
        // stays gone.
        View shown = list.getAdapter().getView(1, null, list);
        assertEquals("Demo User\nLovely colours\n", text(shown));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.image2).getVisibility());
    }

    @Test
    public void complaintNeedsANoteThenIsStoredWithItsImage() throws Exception {
        logIn("user", "secret");
        OrderComplainAct complain = open(OrderComplainAct.class);
        complain.findViewById(R.id.button_give_complain).performClick();
        // Without a note, submitting only shows the no-complaint toast.
        assertEquals(complain.getString(R.string.order_give_complain_no_complain), ShadowToast.getTextOfLatestToast());

        ((EditText) complain.findViewById(R.id.give_complain_note)).setText("One shirt is torn");
        pickImage(complain, 0);
        complain.findViewById(R.id.button_give_complain).performClick();
        await(complain::isFinishing);

        JSONObject stored = new JSONArray(server.records("complaints", "order", "ord-7")).getJSONObject(0);
        assertEquals("One shirt is torn", stored.getString("note"));
        assertEquals(1, stored.getJSONArray("images").length());

        // Submitting also starts ordsubcomact, whose finish button closes it.
        Intent submitted = shadowOf(complain).getNextStartedActivity();
        assertEquals(ordsubcomact.class.getName(), submitted.getComponent().getClassName());
        ordsubcomact done = Robolectric.buildActivity(ordsubcomact.class, submitted).setup().get();
        done.findViewById(R.id.button_finish).performClick();
        assertTrue(done.isFinishing());
    }

    @Test
    public void leavingWhileImagesUploadStopsEveryUpload() throws Exception {
        logIn("user", "secret");
        ActivityController<GiveReviewAct> review = start(GiveReviewAct.class);
        ((ViewGroup) review.get().findViewById(R.id.rating_layout)).getChildAt(3).performClick();
        // A rating is set first so the review passes its check and its uploads actually start.
        leaveWhileTwoImagesUpload(review, R.id.button_give_review);

        ActivityController<OrderComplainAct> complain = start(OrderComplainAct.class);
        ((EditText) complain.get().findViewById(R.id.give_complain_note)).setText("One shirt is torn");
        leaveWhileTwoImagesUpload(complain, R.id.button_give_complain);
    }
}
