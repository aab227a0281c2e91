/*
 * Hosts UserAddressFragment in an activity with a themed toolbar. It also holds a Recipient that
 * other code sets and reads through the accessor pair. onCreate picks a layout from a session
 * preference, turns on the up arrow, and adds the fragment only on first creation.
 */
package com.telrolia.mubeng.act.usr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.address.region.UserAddressFragment;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Recipient;

public class AddressUpdActivity extends AppCompatActivity {
    /**
     * Null until setAddress is called; this class does not write it to saved state.
     */
    private Recipient address;

    public void setAddress(Recipient address) {
        this.address = address;
    }

    public Recipient getAddress() {
        return this.address;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int layoutRes;
        super.onCreate(savedInstanceState);
        // The premium-icon preference selects the black layout variant; both layouts must contain
        // the toolbar and container ids used below.
        if (new SessionPrefs(this).isPremiumIconEnabled()) {
            layoutRes = R.layout.act_def_black;
        } else {
            layoutRes = R.layout.act_def;
        }
        setContentView(layoutRes);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clears the action bar's own title; the separate toolbar_title view is styled on the
            // next lines.
            setTitle(null);
            AppHelper.setThemedBackground(this, toolbar);
            AppHelper.setThemedTextAlpha(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            UserAddressFragment mainFragment = new UserAddressFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mainFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here, as a back press; every other item goes to the
        // superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }
}
