/*
 * Tests the account settings screen, whose pager holds a shipment tab and a password tab, against
 * the test server. openSettings clicks the Account screen's settings button, builds the activity
 * from the started intent and waits for the fetched address, and openPasswordTab then selects the
 * second tab. The enum AppHelper.AccountSettingTab hands out the tab fragments, so saves are sent
 * to those fragments directly, and the tests release them before the same fragments are added to a
 * new settings screen.
 */
package com.telrolia.mubeng.act.act;

import static com.telrolia.mubeng.cart.CartFragmentTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class AccountSettingActTest extends AccountTest {

    /** Opens the settings from the profile's button, once the shipment tab shows the address. */
    private static AccountSettingAct openSettings(AcAct account) throws Exception {
        account.findViewById(R.id.button_edit_setting).performClick();
        AccountSettingAct settings = Robolectric.buildActivity(AccountSettingAct.class, next(account)).setup().get();
        // The address arrives from an asynchronous fetch, so the screen is returned only once the
        // field has text.
        await(() -> ((EditText) settings.findViewById(R.id.address_address)).length() > 0);
        return settings;
    }

    private static AccountSettingAct openPasswordTab(AcAct account) throws Exception {
        AccountSettingAct settings = openSettings(account);
        ((TabLayout) settings.findViewById(R.id.account_setting_tab)).getTabAt(1).select();
        // isShown is true only when the layout and every parent are visible, so this waits until
        // the password page is actually displayed.
        await(() -> settings.findViewById(R.id.old_password_layout).isShown());
        return settings;
    }

    private static void submitPassword(AccountSettingAct settings, String old, String password, String repeat) {
        ((EditText) settings.findViewById(R.id.old_password)).setText(old);
        ((EditText) settings.findViewById(R.id.new_password)).setText(password);
        ((EditText) settings.findViewById(R.id.repeat_password)).setText(repeat);
        // The check action is sent to the PASSWORD tab's fragment itself rather than through the
        // activity.
        AppHelper.AccountSettingTab.PASSWORD.getFragment().onOptionsItemSelected(new RoboMenuItem(R.id.check));
    }

    @Test
    public void theShipmentAddressAndThePasswordAreChanged() throws Exception {
        logIn("sari", "secret6");
        AcAct account = openAccount("Sari Wulandari");
        AccountSettingAct settings = openSettings(account);
        String shipment = text(settings.findViewById(R.id.account_setting_pager));
        // The pager's text also holds the chooser buttons' labels, which is why each stored value
        // is followed by a label.
        assertTrue(shipment, shipment.contains("Jl. Tebet Raya 5\n081200000006\nDKI Jakarta\nSelect Province\nJakarta Selatan\nSelect City\nTebet\n"));
        ((EditText) settings.findViewById(R.id.address_address)).setText("Jl. Tegar Beriman 5");
        // pick chooses the entry at the given index in a chooser and returns the list's text. That
        // selects Jawa Barat, then the second city, Kab. Bogor, then Cibinong.
        assertTrue(pick(settings, R.id.address_province_button, 0).contains("Jawa Barat\nDKI Jakarta\n"));
        assertTrue(pick(settings, R.id.address_city_button, 1).contains("Kota Bandung\nKab. Bogor\n"));
        assertTrue(pick(settings, R.id.address_district_button, 0).contains("Cibinong\n"));
        // The save goes to the SHIPMENT fragment; the screen then finishes with RESULT_OK.
        AppHelper.AccountSettingTab.SHIPMENT.getFragment().onOptionsItemSelected(new RoboMenuItem(R.id.check));
        await(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        for (AppHelper.AccountSettingTab tab : AppHelper.AccountSettingTab.values()) {
            release(tab.getFragment()); // as when the finished screen is destroyed
        }

        // The same Account screen opens the settings again, so the address is read back from what
        // the server stored. The city then shows as Bogor.
        AccountSettingAct password = openPasswordTab(account);
        String saved = text(password.findViewById(R.id.account_setting_pager));
        assertTrue(saved, saved.contains("Jl. Tegar Beriman 5\n081200000006\nJawa Barat\nSelect Province\nBogor\nSelect City\nCibinong\n"));
        submitPassword(password, "secret6", "newsecret6", "newsecret6");
        await(password::isFinishing);
        // Logging in directly at the server checks the change: the new password gives no error and
        // the old one does.
        assertFalse(post("basic/login", "username=sari", "password=newsecret6").getBoolean("error"));
        assertTrue(post("basic/login", "username=sari", "password=secret6").getBoolean("error"));
    }

    @Test
    public void aRepeatThatDiffersAndAWrongOldPasswordAreRefused() throws Exception {
        logIn("sari", "secret6");
        AccountSettingAct settings = openPasswordTab(openAccount("Sari Wulandari"));
        // A repeat that differs is caught locally and flagged on the repeat field before any
        // request is sent.
        submitPassword(settings, "wrong-old", "newsecret6", "newsecret7");
        assertEquals("The passwords do not match.", ((TextInputLayout) settings.findViewById(R.id.repeat_password_layout)).getError().toString());

        // With a matching repeat the request reaches the server, which refuses the wrong old
        // password with a toast while the screen stays open.
        submitPassword(settings, "wrong-old", "newsecret6", "newsecret6");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The old password is wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
    }

    /** The kept password fragment's new view hides the old password that is not needed, even before its fetch answers. */
    @Test
    public void aReopenedFormKeepsTheUnneededOldPasswordHidden() throws Exception {
        // For this account the fetched settings hide the old password field, as the wait below
        // confirms.
        logIn("user", "secret");
        AcAct account = openAccount("Demo User");
        AccountSettingAct settings = openSettings(account);
        await(() -> settings.findViewById(R.id.old_password_layout).getVisibility() == View.GONE);
        for (AppHelper.AccountSettingTab tab : AppHelper.AccountSettingTab.values()) {
            release(tab.getFragment()); // as when the screen is left
        }

        // With the server stopped the second screen's fetch can't answer, so the field must
        // already be hidden when the kept fragment builds its new view.
        server.stop();
        account.findViewById(R.id.button_edit_setting).performClick();
        AccountSettingAct again = Robolectric.buildActivity(AccountSettingAct.class, next(account)).setup().get();
        await(() -> true);
        assertEquals(View.GONE, again.findViewById(R.id.old_password_layout).getVisibility());
    }
}
