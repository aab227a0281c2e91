/*
 * Shows the logged-in user's balance entries and account summary, all fetched by one POST request.
 * onCreateView binds the views through BalanceViews and styles them in initViews.
 * checkLoginAndLoad then queues the request only when a network is present and the session is
 * logged in. The response handler stores the entry list and the profile, then showBalances and
 * showProfile render them. showProfile also wires the top-up and withdraw buttons to dialogs that
 * share this fragment's profile, request and session. The request is kept in a field so onDestroy
 * can cancel it.
 */
package com.telrolia.mubeng.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.adapter.main.BalanceAdapter;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Transaction;
import com.telrolia.mubeng.model.UserProfile;
import com.telrolia.mubeng.widget.dialog.BalanceTopupDialog;
import com.telrolia.mubeng.widget.dialog.BalanceWithdrawDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBalanceFragment extends Fragment {
    private static final String TAG = AccountBalanceFragment.class.getSimpleName();
    /**
     * Null until the first successful response; each load replaces the whole list instead of
     * appending to it.
     */
    private ArrayList<Transaction> balances;
    private View rootView;
    private BalanceViews views;
    /**
     * The last queued request; onDestroy cancels it, and both dialogs are handed it.
     */
    private StringRequest balanceRequest;
    /**
     * Set only from the response's "profile" object, so the top-up and withdraw buttons get their
     * listeners only after a successful load.
     */
    private UserProfile profile;
    private SessionPrefs session;

    /**
     * The list is made INVISIBLE rather than GONE, so it keeps its space while the request is
     * pending; it stays hidden if the response never leads to showBalances.
     */
    private void loadBalance() {
        this.views.balanceList.setVisibility(View.INVISIBLE);
        this.balanceRequest = new StringRequest(Request.Method.POST, AppHelper.accountBalanceViewUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(AccountBalanceFragment.TAG, String.format("[%s][%s] %s", "view_account_balance", AppHelper.responseKey, response));
                try {
                    JSONObject result = new JSONObject(response);
                    // getBoolean throws JSONException when the error key is missing, which sends
                    // control to the catch below.
                    if (result.getBoolean(AppHelper.errorKey)) {
                        String errorReason = result.getString(AppHelper.errorMessageKey);
                        Log.e(AccountBalanceFragment.TAG, String.format("[%s][%s] %s", "view_account_balance", AppHelper.errorStatusKey, errorReason));
                        Toast.makeText(AccountBalanceFragment.this.getActivity(), errorReason, Toast.LENGTH_SHORT).show();
                    } else if (!result.isNull("balance")) {
                        // The list is shown before the profile is read, so if "profile" is missing
                        // the entries appear but the summary and buttons stay unset.
                        AccountBalanceFragment.this.balances = Transaction.parseList(result.getJSONArray("balance"));
                        AccountBalanceFragment.this.showBalances();
                        JSONObject account = result.getJSONObject("profile");
                        AccountBalanceFragment.this.profile = new UserProfile(account, 0);
                        AccountBalanceFragment.this.showProfile();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(AccountBalanceFragment.TAG, String.format("[%s][%s] %s", "view_account_balance", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, AccountBalanceFragment.this.session.getUserToken());
                // getDisplayLanguage gives the language name in the default locale's own language,
                // for example "English" for en-US or "Deutsch" for de-DE.
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put(AppHelper.appUidKey, AccountBalanceFragment.this.getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(this.balanceRequest, "view_account_balance");
    }

    /**
     * A null or empty list swaps the list for the empty-state text; otherwise a new adapter is
     * built over the current entries on every load.
     */
    private void showBalances() {
        if (this.balances == null || this.balances.size() <= 0) {
            this.views.balanceList.setVisibility(View.GONE);
            this.views.noBalanceView.setVisibility(View.VISIBLE);
            return;
        }
        this.views.balanceList.setVisibility(View.VISIBLE);
        this.views.noBalanceView.setVisibility(View.GONE);
        this.views.balanceList.setAdapter(new BalanceAdapter(getActivity(), R.layout.list_account_balance, this.balances));
        this.views.balanceList.setVisibility(View.VISIBLE);
    }

    private void showProfile() {
        this.views.appNameView.setText(this.profile.appName);
        AppHelper.setThemedTextColor(getContext(), this.views.appNameView);
        // The total is grouped by the default locale: a currency string X with a whole-number
        // total of 1234567 under en-US shows "X 1,234,567".
        this.views.totalView.setText(String.format(Locale.getDefault(), "%s %s", this.profile.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(this.profile.balanceTotal)));
        AppHelper.setThemedTextColor(getContext(), this.views.totalView);
        // Listeners are set again on each showProfile call and replace the earlier ones; each
        // click builds a fresh dialog.
        this.views.topupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BalanceTopupDialog dialog = new BalanceTopupDialog();
                dialog.setAccount(AccountBalanceFragment.this.profile);
                dialog.setRequest(AccountBalanceFragment.this.balanceRequest);
                dialog.setSession(AccountBalanceFragment.this.session);
                dialog.setContext(AccountBalanceFragment.this.getContext());
                // The cast expects the fragment's context to be an AppCompatActivity host; any
                // other host throws ClassCastException here.
                dialog.show(((android.support.v7.app.AppCompatActivity) AccountBalanceFragment.this.getContext()).getSupportFragmentManager(), "balance_topup");
            }
        });
        this.views.withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BalanceWithdrawDialog dialog = new BalanceWithdrawDialog();
                dialog.setAccount(AccountBalanceFragment.this.profile);
                dialog.setRequest(AccountBalanceFragment.this.balanceRequest);
                dialog.setSession(AccountBalanceFragment.this.session);
                dialog.setContext(AccountBalanceFragment.this.getContext());
                dialog.show(((android.support.v7.app.AppCompatActivity) AccountBalanceFragment.this.getContext()).getSupportFragmentManager(), "balance_withdraw");
            }
        });
    }

    /**
     * The session is created here as well, so getParams can read a token even if it runs before
     * checkLoginAndLoad replaces the session.
     */
    private void initViews() {
        this.session = new SessionPrefs(getActivity());
        // The title view belongs to the activity's toolbar, not to this fragment's layout.
        this.views.titleView.setText(getString(R.string.account_balance_title));
        AppHelper.setThemedBackground(getContext(), this.views.topupButton);
        AppHelper.setThemedBackground(getContext(), this.views.withdrawButton);
    }

    /**
     * The network is checked before login; each failed check shows its own toast and sends no
     * request.
     */
    private void checkLoginAndLoad() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            this.session = new SessionPrefs(getActivity());
            if (this.session.isLoggedIn()) {
                loadBalance();
                return;
            }
            Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        this.rootView = inflater.inflate(R.layout.fragment_account_balance, container, false);
        // BalanceViews needs the activity to find the toolbar title, so the fragment must already
        // be attached at this point.
        this.views = new BalanceViews(this.rootView, getActivity());
        this.rootView.setTag(this.views);
        initViews();
        // A new load starts each time the view is created, for example when the fragment comes
        // back from the back stack.
        checkLoginAndLoad();
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Volley does not deliver a response for a cancelled request, so the listeners above
        // cannot run after the fragment is destroyed.
        if (this.balanceRequest != null) {
            this.balanceRequest.cancel();
        }
        super.onDestroy();
    }

    /**
     * Looks up every view once, so later code reads these fields instead of calling findViewById
     * again.
     */
    public static class BalanceViews {
        public final TextView titleView;
        public final ListView balanceList;
        public final TextView noBalanceView;
        public final TextView appNameView;
        public final TextView totalView;
        public final Button topupButton;
        public final Button withdrawButton;

        public BalanceViews(View view, Activity activity) {
            // Found in the activity's layout; it is null if that layout has no toolbar_title.
            this.titleView = (TextView) activity.findViewById(R.id.toolbar_title);
            this.balanceList = (ListView) view.findViewById(R.id.balance_list);
            this.noBalanceView = (TextView) view.findViewById(R.id.no_balance);
            this.appNameView = (TextView) view.findViewById(R.id.account_balance_app);
            this.totalView = (TextView) view.findViewById(R.id.account_balance_total);
            this.topupButton = (Button) view.findViewById(R.id.account_balance_topup);
            this.withdrawButton = (Button) view.findViewById(R.id.account_balance_withdraw);
        }
    }
}
