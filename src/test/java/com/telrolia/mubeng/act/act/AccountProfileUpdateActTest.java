/*
 * Runs the account profile edit form under Robolectric against the test server. Each test logs in,
 * opens the Account screen, clicks its edit button and builds the form from the intent that click
 * started. openForm waits for the fetched e-mail, pickPhoto runs the crop activity and feeds its
 * result back to the paused form, and save sends the check action to the form's fragment. The
 * tests cover the saved profile and photo, the crop surviving a new fragment view, the upload
 * dialog closing with the form, and the field and username errors.
 */
package com.telrolia.mubeng.act.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.telrolia.mubeng.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountProfileUpdateActTest extends AccountTest {

    /** Opens the edit form from the profile's button, once the form shows the user's e-mail. */
    private static ActivityController<AccountProfileUpdateAct> openForm(AcAct account, String email) throws Exception {
        // The click records the started intent, and next() takes it off the list, so the form is
        // built from exactly the intent the Account screen made.
        account.findViewById(R.id.button_edit_profile).performClick();
        ActivityController<AccountProfileUpdateAct> form = Robolectric.buildActivity(AccountProfileUpdateAct.class, next(account)).setup();
        // The e-mail is filled only once the profile fetch has answered, so fields hold fetched
        // values before a test reads or changes them.
        await(() -> field(form.get(), R.id.account_email).getText().toString().equals(email));
        return form;
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static void save(AccountProfileUpdateAct form) {
        // The check action is handled by the fragment in the container, not by the activity, so
        // the menu item goes straight to that fragment.
        form.getSupportFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(new RoboMenuItem(R.id.check));
    }

    /** Picks a photo through the cropper stand-in and hands its result to the form, which resumes. */
    private static void pickPhoto(ActivityController<AccountProfileUpdateAct> controller) throws Exception {
        AccountProfileUpdateAct form = controller.get();
        // Clicking the photo starts the crop activity. The form is paused so that resuming it at
        // the end runs its resume path with the result in hand.
        form.findViewById(R.id.account_photo).performClick();
        controller.pause();
        Intent crop = next(form);
        // The cropper is built from the form's own intent, so its result later matches the form's
        // request.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // A real 300 by 200 PNG is written to the cache, so the URI in the cropper's result points
        // at a file that can be decoded.
        File picked = new File(form.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The cropper itself started a picker. Answering that picker with the file's URI lets the
        // cropper set its own result code and intent.
        shadowOf(cropper).receiveResult(next(cropper), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The cropper's result is passed to the form with the original crop intent, so the request
        // code the form checks is the one it used.
        shadowOf(form).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        controller.resume();
    }

    /** Under native graphics too, the form shows the cropped photo when it resumes. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theEditedProfileAndPhotoAreSavedAndShownAndTheUsernameIsThenLocked() throws Exception {
        logIn("sari", "secret6");
        AcAct account = openAccount("Sari Wulandari");
        ActivityController<AccountProfileUpdateAct> controller = openForm(account, "sari@example.com");
        AccountProfileUpdateAct form = controller.get();
        // Intents started for a result are kept in a separate list, so this one is still available
        // after next() took it. It is needed later to return the form's result to the Account
        // screen.
        Intent edit = shadowOf(account).getNextStartedActivityForResult().intent;
        // The e-mail can't be edited, while the username still can before it has been changed.
        assertFalse(field(form, R.id.account_email).isEnabled());
        assertTrue(field(form, R.id.account_username).isEnabled());
        assertEquals("081200000006", field(form, R.id.account_phone).getText().toString());

        pickPhoto(controller);
        field(form, R.id.account_name).setText("Sari Wulan");
        field(form, R.id.account_username).setText("sariw");
        field(form, R.id.account_bio).setText("Tea lover now");
        save(form);
        // The save request runs in the background, so the test waits until the form finishes
        // itself.
        await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Robolectric does not pass a finished activity's result on, so it is given to the Account
        // screen by hand with its original intent.
        shadowOf(account).receiveResult(edit, Activity.RESULT_OK, null);
        await(() -> text(account.findViewById(R.id.profile_layout)).contains("Sari Wulan\nsariw\nTea lover now\n"));
        // Once the upload is stored, the server's photo name is no longer the earlier one.
        String photo = post("account/profile").getJSONObject("profile").getString("photo");
        assertNotEquals("user-6.png", photo);
        HttpURLConnection image = (HttpURLConnection) new URL(System.getProperty("mubeng.baseUrl") + "api/userphoto/" + photo).openConnection();
        // The served photo is JPEG even though the picked file was written as PNG.
        assertEquals("image/jpeg", image.getContentType());

        // A second form opened after the save shows the username locked.
        assertFalse(field(openForm(account, "sari@example.com").get(), R.id.account_username).isEnabled());
    }

    /** A new view of the kept form fetches the profile again, yet keeps showing the crop a save would upload. */
    @Test
    public void aCropStaysShownWhenTheFormsViewIsMadeAgain() throws Exception {
        logIn("sari", "secret6");
        ActivityController<AccountProfileUpdateAct> controller = openForm(openAccount("Sari Wulandari"), "sari@example.com");
        pickPhoto(controller);
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        Fragment fragment = fragments.findFragmentById(R.id.container);
        // Detaching and then attaching destroys and rebuilds the fragment's view but keeps the
        // same fragment instance, which starts the profile fetch again.
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        Drawable crop = ((ImageView) fragment.getView().findViewById(R.id.account_photo)).getDrawable();
        // The wait ends once the new fetch has filled the e-mail. The same drawable instance must
        // still be shown, so the fetched photo must not replace the crop.
        await(() -> field(controller.get(), R.id.account_email).length() > 0);
        assertSame(crop, ((ImageView) fragment.getView().findViewById(R.id.account_photo)).getDrawable());
    }

    /** Leaving the form while its photo uploads closes the upload's progress dialog with it. */
    @Test
    public void leavingDuringTheUploadClosesItsProgressDialog() throws Exception {
        logIn("sari", "secret6");
        ActivityController<AccountProfileUpdateAct> controller = openForm(openAccount("Sari Wulandari"), "sari@example.com");
        pickPhoto(controller);
        save(controller.get());
        // The 15 second deadline fails the test rather than letting it spin forever.
        long end = System.currentTimeMillis() + 15000;
        while (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) { // one task at a time, to stop while it shows
            assertTrue(System.currentTimeMillis() < end);
            // An idle looper means background work is still pending, so the loop sleeps briefly.
            // Otherwise it runs a single task, so it stops as soon as the dialog shows and before
            // the upload can finish and dismiss it.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The form's whole lifecycle is ended while the dialog is still showing.
        controller.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyOrShortFieldsAreFlaggedTogetherAndATakenUsernameIsRefused() throws Exception {
        logIn("sari", "secret6");
        AccountProfileUpdateAct form = openForm(openAccount("Sari Wulandari"), "sari@example.com").get();
        field(form, R.id.account_name).setText("");
        field(form, R.id.account_username).setText("sa");
        // One save sets both errors, so validation checks every field instead of stopping at the
        // first bad one; the e-mail stays unflagged.
        save(form);
        assertEquals("Name must not be empty.", ((TextInputLayout) form.findViewById(R.id.account_name_layout)).getError().toString());
        assertEquals("Username must be at least 3 characters.", ((TextInputLayout) form.findViewById(R.id.account_username_layout)).getError().toString());
        assertNull(((TextInputLayout) form.findViewById(R.id.account_email_layout)).getError());

        field(form, R.id.account_name).setText("Sari");
        field(form, R.id.account_username).setText("rina");
        // These values pass the local checks, so the request reaches the server, which refuses the
        // taken username with a toast while the form stays open.
        save(form);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The username rina is already taken", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }
}
