package com.telrolia.mubeng.act.aut;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login form: e-mail or username and password. On success the token is saved and the activity
 * finishes with RESULT_OK.
 */
public class LgnAct extends AppCompatActivity {
    private static final String TAG = "LgnAct";

    private SessionPrefs session;
    private StringRequest request;
    private TextInputEditText usernameInput;
    private TextInputLayout usernameLayout;
    private TextInputEditText passwordInput;
    private TextInputLayout passwordLayout;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionPrefs(this);
        setContentView(session.isPremiumIconEnabled() ? R.layout.act_def_black : R.layout.act_def);
        getLayoutInflater().inflate(R.layout.act_login, (ViewGroup) findViewById(R.id.container));

        HostAct.setUpToolbar(this);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.login_toolbar_title);

        usernameInput = (TextInputEditText) findViewById(R.id.login_username);
        usernameLayout = (TextInputLayout) findViewById(R.id.login_username_layout);
        passwordInput = (TextInputEditText) findViewById(R.id.login_password);
        passwordLayout = (TextInputLayout) findViewById(R.id.login_password_layout);
        loginButton = (Button) findViewById(R.id.login_button);
        AppHelper.setThemedBackground(this, loginButton);

        usernameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                usernameLayout.setErrorEnabled(false);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                passwordLayout.setErrorEnabled(false);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
    }

    private Boolean validateForm() {
        Boolean valid = true;
        String empty = getString(R.string.form_error_empty);
        if (usernameInput.length() == 0) {
            usernameLayout.setError(String.format(empty, getString(R.string.login_form_username)));
            valid = false;
        }
        if (passwordInput.length() == 0) {
            passwordLayout.setError(String.format(empty, getString(R.string.login_form_password)));
            valid = false;
        }
        return valid;
    }

    /**
     * The button stays disabled while a request is pending; every failure turns it back on.
     */
    private void submitForm() {
        if (!validateForm()) {
            return;
        }
        if (!AppHelper.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        loginButton.setEnabled(false);
        login(usernameInput.getText().toString(), passwordInput.getText().toString());
    }

    private void login(final String username, final String password) {
        final String customTag = "login";
        request = new StringRequest(Request.Method.POST, AppHelper.loginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", customTag, AppHelper.responseKey, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean(AppHelper.errorKey)) {
                        session.saveLogin(jsonObject.getString("token"));
                        setResult(RESULT_OK);
                        finish();
                        return;
                    }
                    String errorMsg = jsonObject.getString(AppHelper.errorMessageKey);
                    Log.e(TAG, String.format("[%s][%s] %s", customTag, AppHelper.errorStatusKey, errorMsg));
                    Toast.makeText(LgnAct.this, errorMsg, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loginButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, String.format("[%s][%s] %s", customTag, AppHelper.errorStatusKey, e.getMessage()));
                loginButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put(AppHelper.appUidKey, getString(R.string.app_view_uid));
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, customTag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }
}
