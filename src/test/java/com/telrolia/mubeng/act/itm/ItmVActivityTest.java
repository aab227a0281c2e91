package com.telrolia.mubeng.act.itm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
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
        assertTrue(shown(open("p-1", 1)) instanceof CourierFragment);
        assertTrue(open("no-such-item", 0).isFinishing());
    }
}
