/*
 * Robolectric tests of the product screen in ItmVActivity. Logged out, buy, message and like lead
 * to the login screen, while message, seller and share intents carry the item's name and shop.
 * Download saves the image only with storage permission, and it keeps the tapped image even if the
 * page changes. Likes follow the server, and buy adds to the cart up to the stock, with a dialog
 * that goes to the cart or back. open waits for the container fragment, and toast waits for a
 * toast and clears it so that the next call waits for a new one.
 */
package com.telrolia.mubeng.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.ap.AppViewActivity;
import com.telrolia.mubeng.act.aut.LgnAct;
import com.telrolia.mubeng.act.crt.ctact;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.act.msg.msgcvnac;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ProductFragmentTest extends ShopTest {

    private static ItmVActivity openProduct() throws Exception {
        return open("p-1");
    }

    /**
     * Opens the item screen for a view id and waits until a fragment is in the container, because
     * it is added after setup.
     */
    static ItmVActivity open(String viewUid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItmVActivity.class)
                .putExtra(AppHelper.selectedListViewIdKey, viewUid);
        ItmVActivity activity = Robolectric.buildActivity(ItmVActivity.class, intent).setup().get();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return activity;
    }

    private static String toast() throws Exception {
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    private static int likeIcon(ItmVActivity activity) {
        // Reads the resource id that the like button's drawable was created from, which tells the
        // filled like icon from the transparent one.
        return shadowOf(((ImageView) activity.findViewById(R.id.like_fab)).getDrawable()).getCreatedFromResId();
    }

    private static Intent next(ItmVActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loggedOutBuyAndMessageAskForALogin() throws Exception {
        ItmVActivity activity = openProduct();
        activity.findViewById(R.id.button_buy).performClick();
        assertEquals(LgnAct.class.getName(), next(activity).getComponent().getClassName());
        activity.findViewById(R.id.button_message).performClick();
        assertEquals(LgnAct.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void messageSellerShopAndShareCarryTheItemsData() throws Exception {
        // Saves a login straight into the session prefs, without a server login, which is enough
        // for these buttons to act.
        new SessionPrefs(RuntimeEnvironment.getApplication()).saveLogin("any");
        ItmVActivity activity = openProduct();

        activity.findViewById(R.id.button_message).performClick();
        Intent message = next(activity);
        assertEquals(msgcvnac.class.getName(), message.getComponent().getClassName());
        // The message goes from type 2 to type 1, the shop-2 seller, with the item name and the
        // share text prefilled.
        assertEquals(2, message.getIntExtra(AppHelper.selectedMessageFromTypeKey, 0));
        assertEquals(1, message.getIntExtra(AppHelper.selectedMessageToTypeKey, 0));
        assertEquals("shop-2", message.getStringExtra(AppHelper.selectedMessageToViewIdKey));
        assertEquals("Batik shirt\nBatik shirt - Batik Corner\n\n", message.getStringExtra(AppHelper.selectedMessageContentKey));

        activity.findViewById(R.id.seller_info_view_button).performClick();
        Intent shop = next(activity);
        assertEquals(AppViewActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("shop-2", shop.getStringExtra(AppHelper.selectedAppViewIdKey));
        AppViewActivity sellersShop = Robolectric.buildActivity(AppViewActivity.class, shop).setup().get();
        await(() -> text(sellersShop.getWindow().getDecorView()).startsWith("Batik Corner\n"));
        assertTrue(text(sellersShop.getWindow().getDecorView()).contains("\nBatik\n"));

        // The share item is sent to the fragment directly, and the started intent wraps the real
        // share intent under EXTRA_INTENT, as a chooser does.
        activity.getSupportFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Batik shirt - Batik Corner", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadSavesTheShownImageOnlyWithStoragePermission() throws Exception {
        ItmVActivity activity = openProduct();
        shadowOf(activity).clickMenuItem(R.id.download);
        // Without WRITE_EXTERNAL_STORAGE the download fails with a toast. After the permission is
        // granted, the image is saved as MUBENG/p-1.png under the public Pictures folder.
        assertEquals(activity.getString(R.string.list_download_failed_permission), toast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.download);
        assertEquals(activity.getString(R.string.list_download_success), toast());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MUBENG/p-1.png");
        assertTrue(saved.length() > 0);
    }

    @Test
    public void downloadSavesTheTappedImageWhenThePageChangesWhileItLoads() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MUBENG");
        for (String viewUid : new String[]{"p-3", "s-2", "b-2"}) {
            ItmVActivity activity = open(viewUid);
            // The page turns to the second image right after the download tap, while the download
            // may still be loading. The file still takes the item's own name, and no b-suffixed
            // file appears.
            shadowOf(activity).clickMenuItem(R.id.download);
            ((ViewPager) activity.findViewById(R.id.slider_pager)).setCurrentItem(1);
            assertEquals(activity.getString(R.string.list_download_success), toast());
            // The view id is the assertion message, so a failure tells which item broke.
            assertTrue(viewUid, new File(folder, viewUid + ".png").length() > 0);
            assertFalse(viewUid, new File(folder, viewUid + "b.png").exists());
        }
    }

    @Test
    public void likeAsksForALoginThenFollowsTheServerOnProductsAndServices() throws Exception {
        ItmVActivity product = openProduct();
        product.findViewById(R.id.like_fab).performClick();
        assertEquals(LgnAct.class.getName(), next(product).getComponent().getClassName());

        logIn("user", "secret");
        product.findViewById(R.id.like_fab).performClick();
        await(() -> likeIcon(product) == R.drawable.like);
        // A fresh screen reads the count from the server: liking raises it to 3, and unliking
        // brings it back to 2.
        assertEquals("3", ((TextView) openProduct().findViewById(R.id.product_like)).getText().toString());
        product.findViewById(R.id.like_fab).performClick();
        await(() -> likeIcon(product) == R.drawable.like_transparent);
        assertEquals("2", ((TextView) openProduct().findViewById(R.id.product_like)).getText().toString());

        ItmVActivity service = open("s-1");
        service.findViewById(R.id.like_fab).performClick();
        await(() -> likeIcon(service) == R.drawable.like);
        // A reopened service screen also shows the like, so the like was stored on the server.
        assertEquals(R.drawable.like, likeIcon(open("s-1")));
    }

    @Test
    public void buyAddsOneMoreUpToTheStockAndTheDialogLeadsOnOrBack() throws Exception {
        logIn("budi", "secret3"); // a user whose cart is empty
        ItmVActivity activity = open("p-2");
        for (int n = 1; n <= 3; n++) {
            activity.findViewById(R.id.button_buy).performClick();
            // Each buy shows the buy_success dialog. After tapping through to the cart and
            // dismissing the dialog, the loop waits for it to go, so the next pass waits for a new
            // one.
            await(() -> activity.getSupportFragmentManager().findFragmentByTag("buy_success") != null);
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("buy_success");
            dialog.getDialog().findViewById(R.id.dialog_cart).performClick();
            dialog.dismissAllowingStateLoss();
            await(() -> activity.getSupportFragmentManager().findFragmentByTag("buy_success") == null);
        }
        Intent cart = next(activity);
        assertEquals(ctact.class.getName(), cart.getComponent().getClassName());
        // The cart intent carries the seller's shop, the origin province, city and district ids 9,
        // 23 and 352, and the district name.
        assertEquals("shop-2", cart.getStringExtra(AppHelper.selectedAppViewIdKey));
        assertEquals(9, cart.getIntExtra(AppHelper.selectedListOriginProvinceKey, -1));
        assertEquals(23, cart.getIntExtra(AppHelper.selectedListOriginCityKey, -1));
        assertEquals(352, cart.getIntExtra(AppHelper.selectedListOriginDistrictKey, -1));
        assertEquals("Sukajadi", cart.getStringExtra(AppHelper.selectedListOriginNameDistrictKey));

        activity.findViewById(R.id.button_buy).performClick();
        // A fourth buy is refused once the cart holds the 3 in stock.
        assertEquals("Only 3 in stock", toast());

        ItmVActivity other = openProduct();
        other.findViewById(R.id.button_buy).performClick();
        // On p-1, Continue in the buy dialog finishes the item screen.
        await(() -> other.getSupportFragmentManager().findFragmentByTag("buy_success") != null);
        ((DialogFragment) other.getSupportFragmentManager().findFragmentByTag("buy_success")).getDialog()
                .findViewById(R.id.dialog_continue).performClick();
        assertTrue(other.isFinishing());
    }
}
