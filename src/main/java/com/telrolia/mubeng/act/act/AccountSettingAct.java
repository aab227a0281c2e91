/*
 * Hosts AccountSettingFragment under a themed toolbar and holds one shipment Recipient that code
 * with a reference to the activity can set and read. The layout comes from the session flag, and
 * the fragment is added only when there is no saved state. The up arrow acts as back.
 */
package com.telrolia.mubeng.act.act;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.account.AccountSettingFragment;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Recipient;

public class AccountSettingAct extends AppCompatActivity {

    /**
     * This starts as null and is not saved across recreation, so readers must handle null until
     * setShipmentAddress is called again.
     */
    private Recipient shipmentAddress;

    /**
     * Replaces any earlier value with the given Recipient; null is accepted and clears it.
     */
    public void setShipmentAddress(Recipient recipient) {
        shipmentAddress = recipient;
    }

    /**
     * Returns the last value passed to setShipmentAddress, or null if none was set since this
     * instance was created.
     */
    public Recipient getShipmentAddress() {
        return shipmentAddress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionPrefs sessionManager = new SessionPrefs(this);
        // The black layout is used when isPremiumIconEnabled is true; otherwise the default one is
        // used.
        setContentView(sessionManager.isPremiumIconEnabled() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            AppHelper.setThemedBackground(this, toolbar);
            TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            AppHelper.setThemedTextAlpha(this, toolbarTitle);
        }

        // With saved state present the restored fragment is already in R.id.container, so a new
        // one is not added. The Recipient field is not restored, though.
        if (savedInstanceState == null) {
            AccountSettingFragment accountSettingFragment = new AccountSettingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, accountSettingFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home id comes from the up arrow turned on by setDisplayHomeAsUpEnabled.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
