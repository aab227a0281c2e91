/*
 * Shows the signed-in user's profile and, when enabled, their balance, loaded from the server with
 * a Volley POST. onCreateView builds a ProfileViews holder, then setupListeners creates the
 * session, wires the buttons and calls updateProfileView. updateProfileView picks between the
 * profile and no-connection layouts and starts loadProfile. A successful response becomes a
 * UserProfile, which bindProfile writes into the views, including the circular photo and the
 * optional email verification button. Edits and login come back through onActivityResult, which
 * reloads the profile or restarts the main screen, and onDestroy cancels the last stored request.
 */
package com.telrolia.mubeng.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.act.AccountBalanceAct;
import com.telrolia.mubeng.act.act.AccountProfileUpdateAct;
import com.telrolia.mubeng.act.act.AccountSettingAct;
import com.telrolia.mubeng.act.ap.AppViewActivity;
import com.telrolia.mubeng.act.aut.LgnAct;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.UserProfile;
import com.telrolia.mubeng.widget.dialog.BalanceTopupDialog;
import com.telrolia.mubeng.widget.dialog.BalanceWithdrawDialog;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountProfileFragment extends Fragment {
    private static final String TAG = AccountProfileFragment.class.getSimpleName();

    /**
     * Created in setupListeners before any network call, because updateProfileView, the request
     * parameters and the balance dialogs all read it.
     */
    private SessionPrefs session;

    private View rootView;
    private ProfileViews views;

    /**
     * Null until the first successful profile response and replaced by each later load;
     * bindProfile and both balance dialogs read it.
     */
    private UserProfile profile;
    /**
     * Holds whichever request was created last, profile load or verification email; the balance
     * dialogs receive it and onDestroy() releases it.
     */
    private StringRequest request;

    /**
     * Looks up each widget of the profile layout once per inflation, so the rest of the fragment
     * reads fields instead of repeating findViewById; onCreateView also stores it as the root
     * view's tag.
     */
    public static class ProfileViews {
        public final RelativeLayout balanceLayout;
        public final RelativeLayout noConnectionLayout;
        public final Button noConnectionButton;

        public final RelativeLayout profileLayout;
        public final ImageView accountPhoto;
        public final ImageButton editSettingButton;
        public final Button editProfileButton;
        public final Button logoutButton;
        public final TextView usernameText;
        public final TextView nameText;
        public final TextView bioText;

        public final TextView balanceAppText;
        public final Button balanceTotalButton;
        public final Button topupButton;
        public final Button withdrawButton;

        public final Button verifyEmailButton;

        public ProfileViews(View view) {
            balanceLayout = (RelativeLayout) view.findViewById(R.id.balance_layout);
            noConnectionLayout = (RelativeLayout) view.findViewById(R.id.no_connection_layout);
            noConnectionButton = (Button) view.findViewById(R.id.no_connection_button);
            profileLayout = (RelativeLayout) view.findViewById(R.id.profile_layout);
            accountPhoto = (ImageView) view.findViewById(R.id.account_photo);
            editSettingButton = (ImageButton) view.findViewById(R.id.button_edit_setting);
            editProfileButton = (Button) view.findViewById(R.id.button_edit_profile);
            logoutButton = (Button) view.findViewById(R.id.button_logout);
            usernameText = (TextView) view.findViewById(R.id.account_username);
            nameText = (TextView) view.findViewById(R.id.account_name);
            bioText = (TextView) view.findViewById(R.id.account_bio);

            balanceAppText = (TextView) view.findViewById(R.id.account_balance_app);
            balanceTotalButton = (Button) view.findViewById(R.id.account_balance_total);
            topupButton = (Button) view.findViewById(R.id.account_balance_topup);
            withdrawButton = (Button) view.findViewById(R.id.account_balance_withdraw);

            verifyEmailButton = (Button) view.findViewById(R.id.email_verified_warning);
        }
    }

    public AccountProfileFragment() { }

    public static AccountProfileFragment newInstance() {
        return new AccountProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_act_prf, container, false);
        views = new ProfileViews(rootView);
        rootView.setTag(views);
        setupListeners();
        return rootView;
    }

    /**
     * Two request codes are handled. requestCodeStorage, from the edit profile and settings
     * screens, reloads the profile only on RESULT_OK. defaultThemeIndex, from the login screen
     * opened by logout, restarts AppViewActivity and finishes the host activity whatever the
     * result code. If the two codes were equal, the first branch would take both cases.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppHelper.requestCodeStorage) {
            if (resultCode == Activity.RESULT_OK) {
                updateProfileView();
            }
        } else if (requestCode == AppHelper.defaultThemeIndex) {
            Intent mainIntent = new Intent(getContext(), AppViewActivity.class);
            startActivity(mainIntent);
            getActivity().finish();
        }
    }

    /**
     * Reloads only when there is a connection and the user is logged in; connected but logged out
     * leaves both layouts as they were. With no connection the profile layout is hidden and the
     * retry layout shown, and its button calls back into this method.
     */
    private void updateProfileView() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (session.isLoggedIn()) {
                views.profileLayout.setVisibility(View.VISIBLE);
                views.noConnectionLayout.setVisibility(View.GONE);
                loadProfile();
            }
        } else {
            views.profileLayout.setVisibility(View.GONE);
            views.noConnectionLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setupListeners() {
        // The session must exist before updateProfileView runs further down, because that call and
        // loadProfile's parameters read it.
        session = new SessionPrefs(getActivity());

        views.noConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateProfileView();
            }
        });

        // go to edit profile
        views.editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent profileIntent = new Intent(getContext(), AccountProfileUpdateAct.class);
                // The result returns to onActivityResult under requestCodeStorage, where RESULT_OK
                // triggers a reload.
                startActivityForResult(profileIntent, AppHelper.requestCodeStorage);
            }
        });

        // go to edit setting
        views.editSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent accountIntent = new Intent(getContext(), AccountSettingAct.class);
                startActivityForResult(accountIntent, AppHelper.requestCodeStorage);
            }
        });

        // logout
        views.logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        // Starts the first load as soon as the listeners are set; Volley delivers the response
        // later on the main thread, and it fills the widgets held in views.
        updateProfileView();

        AppHelper.setThemedBackground(getContext(), views.editProfileButton);
        AppHelper.setThemedTextColor(getContext(), views.logoutButton);

        AppHelper.setThemedBackground(getContext(), views.topupButton);
        AppHelper.setThemedBackground(getContext(), views.withdrawButton);

        views.topupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new dialog from the current profile, request and session;
                // profile is still null if no load has succeeded yet. The cast below requires the
                // hosting context to be an AppCompatActivity.
                BalanceTopupDialog topupDialog = new BalanceTopupDialog();
                topupDialog.setAccount(profile);
                topupDialog.setRequest(request);
                topupDialog.setSession(session);
                topupDialog.setContext(getContext());
                topupDialog.show(((android.support.v7.app.AppCompatActivity) getContext()).getSupportFragmentManager(), "balance_topup");
            }
        });

        views.withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BalanceWithdrawDialog withdrawDialog = new BalanceWithdrawDialog();
                withdrawDialog.setAccount(profile);
                withdrawDialog.setRequest(request);
                withdrawDialog.setSession(session);
                withdrawDialog.setContext(getContext());
                withdrawDialog.show(((android.support.v7.app.AppCompatActivity) getContext()).getSupportFragmentManager(), "balance_withdraw");
            }
        });
    }

    /**
     * Clears the session first, then opens the login screen for a result. Its return, with any
     * result code, is handled in onActivityResult by restarting AppViewActivity.
     */
    private void logout() {
        session.logout();
        Intent loginIntent = new Intent(getActivity(), LgnAct.class);
        startActivityForResult(loginIntent, AppHelper.defaultThemeIndex);
    }

    /**
     * Posts the session token, the default locale's display language (for example "English") and
     * the app_view_uid string, then parses the reply. When the error flag is false, the "profile"
     * object becomes a UserProfile and is bound. A true error flag, a malformed body or a network
     * failure is only logged, so the views keep whatever they showed before.
     */
    private void loadProfile() {
        // POST request
        request = new StringRequest(Request.Method.POST,
                AppHelper.accountProfileUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "load_account_profile", AppHelper.responseKey, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppHelper.errorKey);
                    if (!error) {
                        JSONObject profileObj = jObj.getJSONObject("profile");
                        profile = new UserProfile(profileObj, 0);
                        bindProfile();
                    } else {
                        String errorMessage = jObj.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "load_account_profile", AppHelper.errorStatusKey, errorMessage));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "load_account_profile", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {

            // Volley calls this when it builds the request body, so the token is read at send
            // time, not when the request object is created.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put(AppHelper.appUidKey, AccountProfileFragment.this.getString(R.string.app_view_uid));

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "load_account_profile");
    }

    private void bindProfile() {
        // The photo value is appended to the base URL as it is.
        String url = AppHelper.userPhotoUrl + profile.photo;

        Context context = getContext();
        // getContext() is null once the fragment is detached, so the photo load is skipped if the
        // response arrives after that; the text fields below are still set.
        if (context != null) {
            Glide
                    .with(context)
                    .asBitmap()
                    .load(url)
                    .apply(AppHelper.centerCropImageOptions())
                    .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(views.accountPhoto) {
                        @Override
                        protected void setResource(Bitmap bitmap) {
                            // A null bitmap leaves the previous image in place; otherwise the
                            // bitmap is wrapped in a circular drawable before it is shown.
                            if (bitmap != null) {
                                android.support.v4.graphics.drawable.RoundedBitmapDrawable roundedBitmap;
                                roundedBitmap = android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(AccountProfileFragment.this.getContext().getResources(), bitmap);
                                roundedBitmap.setCircular(true);
                                views.accountPhoto.setImageDrawable(roundedBitmap);
                            }
                        }
                    });
        }


        views.usernameText.setText(profile.username);
        views.nameText.setText(profile.name);
        views.bioText.setText(profile.bio);

        // Only a flag of exactly 1 shows the balance section; any other value hides it.
        if (profile.balanceFlag == 1) {
            views.balanceLayout.setVisibility(View.VISIBLE);
            views.balanceAppText.setText(profile.appName);
            AppHelper.setThemedTextColor(getContext(), views.balanceAppText);

            // Joins the currency with the total formatted using the default locale's grouping. For
            // example, currency "USD" and a total of 1234567 in a US English locale give "USD
            // 1,234,567".
            String balanceTotal = String.format(
                    Locale.getDefault(),
                    "%s %s",
                    profile.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(profile.balanceTotal));

            views.balanceTotalButton.setText(balanceTotal);
            AppHelper.setThemedTextColor(getContext(), views.balanceTotalButton);
            views.balanceTotalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent accountBalanceIntent = new Intent(getContext(), AccountBalanceAct.class);
                    startActivity(accountBalanceIntent);
                }
            });
        } else {
            views.balanceLayout.setVisibility(View.GONE);
        }

        // The warning shows only when the email is unverified and verification is required.
        // verifiedEmail 0 with needVerifiedEmail 1 shows it, while verifiedEmail 1 hides it
        // whatever the other flag is. Each bind sets a new click listener in place of the old one.
        if (profile.verifiedEmail != 1 && profile.needVerifiedEmail == 1) {
            AppHelper.setThemedBackground(getContext(), views.verifyEmailButton);
            views.verifyEmailButton.setVisibility(View.VISIBLE);
            views.verifyEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.account_profile_verified_email_send_title))
                            .setMessage(getString(R.string.account_profile_verified_email_send_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestEmailVerification();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create()
                            .show();
                }
            });
        } else {
            views.verifyEmailButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the connection and login state before sending, and shows a toast when either check
     * fails. The button is disabled before the request starts, so repeated taps cannot queue more
     * emails while one is pending.
     */
    private void requestEmailVerification() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (session.isLoggedIn()) {
                views.verifyEmailButton.setEnabled(false);
                sendVerificationEmail();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the token and display language only, without the app uid that loadProfile sends. On
     * success it hides the warning button and shows the server's message in a toast. A server
     * error shows its message and re-enables the button, and a parse or network failure re-enables
     * it without a toast.
     */
    private void sendVerificationEmail() {
        // POST request
        request = new StringRequest(Request.Method.POST,
                AppHelper.verifyEmailUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "account_verify_email", AppHelper.responseKey, response));

                String message;

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppHelper.errorKey);

                    if (!error) {
                        views.verifyEmailButton.setVisibility(View.GONE);
                        message = jObj.getString(AppHelper.messageKey);
                    } else {
                        views.verifyEmailButton.setEnabled(true);
                        message = jObj.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "account_verify_email", AppHelper.errorStatusKey, message));
                    }

                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    views.verifyEmailButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "account_verify_email", AppHelper.errorStatusKey, error.getMessage()));
                views.verifyEmailButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "account_verify_email");
    }

    @Override
    public void onDestroy() {
        // Cancelling stops Volley from delivering the response, so its listeners are not called
        // after the fragment is destroyed; only the request held in the field is cancelled.
        if (request != null) request.cancel();
        super.onDestroy();
    }
}
