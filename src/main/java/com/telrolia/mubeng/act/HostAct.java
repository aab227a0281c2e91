package com.telrolia.mubeng.act;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;

/**
 * The single-container host shared by the screens that show one fragment: the themed toolbar is
 * the action bar, its up arrow acts as back, and on a fresh start showFragment() puts the screen's
 * fragment into the container. The fragment reads its extras from this activity's intent.
 */
public abstract class HostAct extends AppCompatActivity {

    protected abstract Fragment newFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new SessionPrefs(this).isPremiumIconEnabled() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            AppHelper.setThemedBackground(this, toolbar);
            AppHelper.setThemedTextAlpha(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        if (savedInstanceState == null) {
            showFragment();
        }
    }

    /**
     * Screens whose fragment reads data from its host in onCreateView load that data first and
     * call this when it has arrived.
     */
    protected void showFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, newFragment()).commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
