package com.telrolia.mubeng.act;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single-container host shared by the screens that show one fragment: the themed toolbar is
 * the action bar, its up arrow acts as back, and on a fresh start showFragment() puts the screen's
 * fragment into the container. The fragment reads its extras from this activity's intent.
 */
public abstract class HostAct extends AppCompatActivity {
    /**
     * Subclasses share this one log tag.
     */
    private static final String TAG = HostAct.class.getSimpleName();

    /**
     * Holds the only load this host starts. onDestroy cancels it so its callbacks do not run after
     * the activity is gone.
     */
    private StringRequest request;

    /**
     * Called on every showFragment, so it must return a new instance each time.
     */
    protected abstract Fragment newFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before setUpToolbar, which looks the toolbar up in it.
        setContentView(new SessionPrefs(this).isPremiumIconEnabled() ? R.layout.act_def_black : R.layout.act_def);

        setUpToolbar(this);

        // After recreation, the fragment manager restores the existing fragment. Loading again
        // would send a second request and replace that fragment.
        if (savedInstanceState == null) {
            load();
        }
    }

    /** Makes the themed toolbar of act_def the action bar, with the up arrow and no default title. */
    public static void setUpToolbar(AppCompatActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clearing the title leaves only the toolbar_title text view visible.
            activity.setTitle(null);
            AppHelper.setThemedBackground(activity, toolbar);
            AppHelper.setThemedTextAlpha(activity, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }
    }

    /**
     * Screens whose fragment reads data from its host in onCreateView override this to load that
     * data with loadThenShow first.
     */
    protected void load() {
        showFragment();
    }

    protected void showFragment() {
        // The reply may arrive after the activity state is saved. A plain commit would throw
        // IllegalStateException at that point.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, newFragment()).commitAllowingStateLoss();
    }

    /**
     * Reads the reply's data into this host before the fragment is shown.
     */
    protected void onLoaded(JSONObject result) throws JSONException {
    }

    /**
     * Posts key=value with the session's token and language to url. A good reply goes to
     * onLoaded and then the fragment is shown; no network, an error reply or a failed request
     * shows a toast and closes the screen.
     */
    protected void loadThenShow(String url, final String key, final String value) {
        if (!AppHelper.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            // Returning here ensures no request is queued while the screen closes.
            finish();
            return;
        }
        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", key, AppHelper.responseKey, response));
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean(AppHelper.errorKey)) {
                        Toast.makeText(HostAct.this, result.getString(AppHelper.errorMessageKey), Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    // onLoaded runs first so that the fragment finds the data when it builds its
                    // view.
                    onLoaded(result);
                    showFragment();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure closes the screen without a toast.
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", key, AppHelper.errorStatusKey, error.getMessage()));
                // Every request failure shows the no-connection message, whatever its cause.
                Toast.makeText(HostAct.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, new SessionPrefs(HostAct.this).getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put(key, value);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, key);
    }

    @Override
    protected void onDestroy() {
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back key instead of navigating to a parent activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
