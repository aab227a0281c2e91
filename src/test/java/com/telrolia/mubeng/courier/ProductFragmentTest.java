package com.telrolia.mubeng.courier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.ap.AppViewActivity;
import com.telrolia.mubeng.act.aut.LgnAct;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.act.msg.msgcvnac;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class ProductFragmentTest extends ShopTest {

    private static ItmVActivity openProduct() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItmVActivity.class)
                .putExtra(AppHelper.selectedListViewIdKey, "p-1");
        ItmVActivity activity = Robolectric.buildActivity(ItmVActivity.class, intent).setup().get();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProductFragment);
        return activity;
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
        new SessionPrefs(RuntimeEnvironment.getApplication()).saveLogin("any");
        ItmVActivity activity = openProduct();

        activity.findViewById(R.id.button_message).performClick();
        Intent message = next(activity);
        assertEquals(msgcvnac.class.getName(), message.getComponent().getClassName());
        assertEquals("shop-2", message.getStringExtra(AppHelper.selectedMessageToViewIdKey));
        assertEquals("Batik shirt\nBatik shirt - Batik Corner\n\n", message.getStringExtra(AppHelper.selectedMessageContentKey));

        activity.findViewById(R.id.seller_info_view_button).performClick();
        Intent shop = next(activity);
        assertEquals(AppViewActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("shop-2", shop.getStringExtra(AppHelper.selectedAppViewIdKey));

        activity.getSupportFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Batik shirt - Batik Corner", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
