/*
 * Lists the user's discussion comments fetched by POST, and keeps the list's scroll position
 * across state saves. onCreateView binds the views, creates the session and reads any saved scroll
 * index. It then calls checkLoginAndLoad, which queues the request only when the device is online
 * and the user is logged in. The response fills discussions; showDiscussions sets a new adapter
 * and restores the position by posting setSelection to the list. onActivityResult reloads when the
 * discussion request code comes back, and onSaveInstanceState records the first visible row.
 */
package com.telrolia.mubeng.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.adapter.main.DiscussionAdapter;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Comment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDiscussionFragment extends Fragment {
    private static final String TAG = AccountDiscussionFragment.class.getSimpleName();
    /**
     * Null until the first successful response; each load replaces it.
     */
    private ArrayList<Comment> discussions;
    private View rootView;
    private DiscussionViews views;
    /**
     * Index of the first visible row to return to; 0 means no restore.
     */
    private int scrollPosition;
    /**
     * Kept so onDestroy can cancel a pending load.
     */
    private StringRequest discussionRequest;
    private SessionPrefs session;

    /**
     * When the device is online but the user is not logged in, nothing happens and no message is
     * shown; only the offline case shows a toast.
     */
    private void checkLoginAndLoad() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            this.session = new SessionPrefs(getActivity());
            if (this.session.isLoggedIn()) {
                loadDiscussions();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadDiscussions() {
        // Hidden but still taking its space until results arrive; it stays hidden if the response
        // is an error or cannot be parsed.
        this.views.listView.setVisibility(View.INVISIBLE);
        this.discussionRequest = new StringRequest(Request.Method.POST, AppHelper.accountDiscussionViewUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(AccountDiscussionFragment.TAG, String.format("[%s][%s] %s", "view_account_discussion", AppHelper.responseKey, response));
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean(AppHelper.errorKey)) {
                        String errorReason = result.getString(AppHelper.errorMessageKey);
                        Log.e(AccountDiscussionFragment.TAG, String.format("[%s][%s] %s", "view_account_discussion", AppHelper.errorStatusKey, errorReason));
                        Toast.makeText(AccountDiscussionFragment.this.getActivity(), errorReason, Toast.LENGTH_SHORT).show();
                    } else if (!result.isNull("discussion")) {
                        AccountDiscussionFragment.this.discussions = Comment.parseListWithTitle(result.getJSONArray("discussion"));
                        AccountDiscussionFragment.this.showDiscussions();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(AccountDiscussionFragment.TAG, String.format("[%s][%s] %s", "view_account_discussion", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the token and the display language are sent with this request.
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, AccountDiscussionFragment.this.session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(this.discussionRequest, "view_account_discussion");
    }

    private void showDiscussions() {
        // A null or empty result swaps the list for the empty-state text.
        if (this.discussions == null || this.discussions.size() <= 0) {
            this.views.listView.setVisibility(View.GONE);
            this.views.emptyView.setVisibility(View.VISIBLE);
            return;
        }
        this.views.listView.setVisibility(View.VISIBLE);
        this.views.emptyView.setVisibility(View.GONE);
        // A new adapter starts the list at the top again, which is why the saved row is reapplied
        // afterwards.
        this.views.listView.setAdapter(new DiscussionAdapter(getActivity(), R.layout.list_account_discussion, this.discussions, this));
        // For example, with a saved position of 12 the posted runnable calls setSelection(12)
        // after layout, so row 12 is shown at the top. A position of 0 is skipped because the top
        // is already shown.
        if (this.scrollPosition != 0) {
            // restore the saved scroll position once the list has been laid out
            this.views.listView.post(new Runnable() {
                @Override
                public void run() {
                    AccountDiscussionFragment.this.views.listView.setSelection(AccountDiscussionFragment.this.scrollPosition);
                }
            });
        }
        this.views.listView.setVisibility(View.VISIBLE);
    }

    public static AccountDiscussionFragment newInstance() {
        return new AccountDiscussionFragment();
    }

    /**
     * Gives the session to getParams even when checkLoginAndLoad never reaches its own assignment.
     */
    private void initSession() {
        this.session = new SessionPrefs(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_account_discussion, container, false);
        this.views = new DiscussionViews(this.rootView, getActivity());
        this.rootView.setTag(this.views);
        initSession();
        // The scroll position is read both here and in onViewStateRestored(), so it is set whichever
        // callback runs first.
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent, which means no scroll is restored.
            this.scrollPosition = savedInstanceState.getInt("SCROLL_POSITION");
        }
        checkLoginAndLoad();
        return this.rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppHelper.requestCodeDiscussion) {
            checkLoginAndLoad();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The checks skip the save when no list view exists yet.
        if (outState != null && this.views != null && this.views.listView != null) {
            outState.putInt("SCROLL_POSITION", this.views.listView.getFirstVisiblePosition());
            // Storing the value in the field as well lets a reload from onActivityResult return to
            // the same row without a saved bundle.
            this.scrollPosition = this.views.listView.getFirstVisiblePosition();
        }
    }

    @Override
    public void onDestroy() {
        // A cancelled Volley request delivers no response, so showDiscussions cannot run after
        // destruction.
        if (this.discussionRequest != null) {
            this.discussionRequest.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            this.scrollPosition = savedInstanceState.getInt("SCROLL_POSITION");
        }
    }

    public static class DiscussionViews {
        public final TextView titleView;
        public final ListView listView;
        public final TextView emptyView;

        public DiscussionViews(View view, Activity activity) {
            // Looked up in the activity's layout, not the fragment's.
            this.titleView = (TextView) activity.findViewById(R.id.toolbar_title);
            this.listView = (ListView) view.findViewById(R.id.discussion_list);
            this.emptyView = (TextView) view.findViewById(R.id.no_discussion);
        }
    }
}
