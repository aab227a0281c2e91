/*
 * Tests AddressUpdActivity, the address form that the checkout screen ctact opens for a result.
 * The province, city and district fields are filled through list pickers driven by
 * CartFragmentTest.pick. Each list depends on the region picked before it. The check menu item
 * validates every field and puts errors on the TextInputLayouts. Only when all fields pass does it
 * save and finish with RESULT_OK, after which the cart reloads the new address. Other tests open
 * the form offline, and stop the server so that region lists fail to load.
 */
package com.telrolia.mubeng.address.region;

import static com.telrolia.mubeng.cart.CartFragmentTest.openCheckout;
import static com.telrolia.mubeng.cart.CartFragmentTest.pick;
import static com.telrolia.mubeng.cart.CartFragmentTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.crt.ctact;
import com.telrolia.mubeng.act.usr.AddressUpdActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "h1200dp")
public class UserAddressFragmentTest extends ShopTest {

    /**
     * Reads an EditText's current text.
     */
    private static String field(Activity form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /**
     * Returns the layout's error text, or null when the field passed validation.
     */
    private static CharSequence error(Activity form, int layout) {
        return ((TextInputLayout) form.findViewById(layout)).getError();
    }

    @Test
    public void theAddressIsEditedWithRegionPickersAndTheCartShowsIt() throws Exception {
        logIn("user@example.com", "secret");
        // Opens checkout for shop-2 with origin province 9, city 23 and district 352 (Sukajadi).
        ctact cart = openCheckout("shop-2", 9, 23, 352, "Sukajadi");
        cart.findViewById(R.id.update_address).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(cart).getNextStartedActivityForResult();
        assertEquals(AddressUpdActivity.class.getName(), opened.intent.getComponent().getClassName());
        AddressUpdActivity form = Robolectric.buildActivity(AddressUpdActivity.class, opened.intent).setup().get();
        // The form fills in from the saved address. The test waits for the name field before
        // reading the regions.
        await(() -> field(form, R.id.address_name).equals("Demo User"));
        assertEquals("Jawa Barat Bandung Coblong", field(form, R.id.address_province) + " " + field(form, R.id.address_city)
                + " " + field(form, R.id.address_district));

        ((EditText) form.findViewById(R.id.address_name)).setText("Sa");
        ((EditText) form.findViewById(R.id.address_address)).setText("");
        // Picking row 1, DKI Jakarta, clears city and district. The joined string therefore ends
        // in two spaces, one for each empty field.
        assertTrue(pick(form, R.id.address_province_button, 1).contains("Jawa Barat\nDKI Jakarta\n"));
        assertEquals("DKI Jakarta  ", field(form, R.id.address_province) + " " + field(form, R.id.address_city)
                + " " + field(form, R.id.address_district));
        shadowOf(form).clickMenuItem(R.id.check);
        // "Sa" has two characters, below the three-character minimum. The province has no error
        // because one was picked.
        assertEquals("Name must be at least 3 characters.", error(form, R.id.address_name_layout));
        assertEquals("Address must not be empty.", error(form, R.id.address_address_layout));
        assertEquals("City must not be empty.", error(form, R.id.address_city_layout));
        assertEquals("District must not be empty.", error(form, R.id.address_district_layout));
        assertNull(error(form, R.id.address_province_layout));

        ((EditText) form.findViewById(R.id.address_name)).setText("Sari Dewi");
        ((EditText) form.findViewById(R.id.address_address)).setText("Jl. Tegar Beriman 5");
        // Row 0 of the province list is Jawa Barat. Row 1 of the city list that follows is Kab.
        // Bogor, and row 0 of its district list is Cibinong.
        pick(form, R.id.address_province_button, 0);
        assertTrue(pick(form, R.id.address_city_button, 1).contains("Kota Bandung\nKab. Bogor\n"));
        assertTrue(pick(form, R.id.address_district_button, 0).contains("Cibinong\n"));
        shadowOf(form).clickMenuItem(R.id.check);
        await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Passing the form's result to the cart makes it reload its header. The header's district
        // id becomes 1041, the one saved for Cibinong.
        shadowOf(cart).receiveResult(opened.intent, Activity.RESULT_OK, null);
        await(() -> cart.getCartHeader().districtId == 1041);
        shows(cart, "Sari Dewi\nJl. Tegar Beriman 5\n081200000001\nCibinong\nBogor\nJawa Barat\n");
    }

    @Test
    public void openedOfflineTheFormShowsItsMenuAndTheCheckNamesTheMissingRegions() throws Exception {
        logIn("user@example.com", "secret");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Removing the active network before setup makes the form's load fail with the
        // no-connection toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AddressUpdActivity form = Robolectric.buildActivity(AddressUpdActivity.class).setup().get();
        assertEquals(form.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());

        // The network is back, but nothing was loaded, so the check flags province and district as
        // empty. Tapping the province button then adds a second toast.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        shadowOf(form).clickMenuItem(R.id.check);
        assertEquals("Province must not be empty.", error(form, R.id.address_province_layout));
        assertEquals("District must not be empty.", error(form, R.id.address_district_layout));
        form.findViewById(R.id.address_province_button).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aRegionListThatFailsToLoadSaysSo() throws Exception {
        logIn("user@example.com", "secret");
        AddressUpdActivity form = Robolectric.buildActivity(AddressUpdActivity.class).setup().get();
        await(() -> field(form, R.id.address_name).equals("Demo User"));
        // The server is stopped after the form has loaded, so every region list request fails.
        server.stop();
        int[] buttons = {R.id.address_province_button, R.id.address_city_button, R.id.address_district_button};
        for (int i = 0; i < buttons.length; i++) {
            form.findViewById(buttons[i]).performClick();
            // A fresh copy of the expected count is needed so the lambda can capture it. Each
            // failed list adds one toast, and back closes the picker before the next button.
            int shown = i + 1;
            await(() -> ShadowToast.shownToastCount() == shown);
            assertEquals(form.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
            form.onBackPressed();
        }
    }
}
