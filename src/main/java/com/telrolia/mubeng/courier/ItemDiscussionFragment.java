/*
 * Shows the discussions of one list item and opens a separate screen for adding a new one.
 * onCreateView binds the views, reads the item id from the host intent, sets up the add button and
 * starts a load. A load is a connectivity check followed by a POST of token, display language and
 * item id. A successful reply is parsed into Comment objects and shown in a ListView, or as an
 * empty-state text when there are none, while a null discussion object closes the activity with
 * RESULT_OK. When the add screen returns RESULT_OK, onActivityResult runs the load again.
 */
package com.telrolia.mubeng.courier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import com.telrolia.mubeng.act.itm.itdaact;
import com.telrolia.mubeng.adapter3.ItemDiscussionAdapter;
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

public class ItemDiscussionFragment extends Fragment {
    private static final String LOG_TAG = ItemDiscussionFragment.class.getSimpleName();

    private View rootView;
    private String viewUid;
    private SessionPrefs session;
    private StringRequest request;
    private DiscussionViews views;

    /**
     * Replaced wholesale by each successful parse and only read by showDiscussions right after
     * that assignment.
     */
    private ArrayList<Comment> discussions;

    private void loadDiscussion() {
        request = new StringRequest(Request.Method.POST, AppHelper.itemDiscussionUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.d(LOG_TAG, String.format("[%s][%s] %s", "item_discussion", AppHelper.responseKey, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    final boolean error = jObj.getBoolean(AppHelper.errorKey);
                    if (!error) {
                        // isNull is true both for an absent key and for an explicit JSON null;
                        // either way the screen closes rather than showing an empty list.
                        if (!jObj.isNull("discussion")) {
                            JSONObject jDiscussion = jObj.getJSONObject("discussion");
                            // If discussions is missing, getJSONArray throws, the catch only logs,
                            // and whatever was shown before stays on screen.
                            discussions = Comment.parseList(jDiscussion.getJSONArray("discussions"));
                            showDiscussions();
                        }
                        else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                    else {
                        final String errorMessage = jObj.getString(AppHelper.errorMessageKey);
                        Log.e(LOG_TAG, String.format("[%s][%s] %s", "item_discussion", AppHelper.errorStatusKey, errorMessage));
                        // A server-reported error shows its message but leaves the current list
                        // and visibility unchanged.
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Network failures are only logged, so the screen keeps its previous state and the
                // user sees no message.
                Log.e(LOG_TAG, String.format("[%s][%s] %s", "item_discussion", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", viewUid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "item_discussion");
    }

    private void showDiscussions() {
        // A new adapter is built on every load instead of updating the old one. An empty list
        // hides the ListView so only the no-discussion text is visible.
        if (discussions.size() > 0) {
            views.discussionList.setVisibility(View.VISIBLE);
            views.noDiscussionText.setVisibility(View.GONE);
            views.discussionList.setAdapter(new ItemDiscussionAdapter(getContext(), R.layout.liid, discussions, viewUid));
        }
        else {
            views.discussionList.setVisibility(View.GONE);
            views.noDiscussionText.setVisibility(View.VISIBLE);
        }
    }

    private void setupViews() {
        session = new SessionPrefs(getActivity());
        views.toolbarTitle.setText(getString(R.string.item_discussion_title));
        views.addDiscussionFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Users who are not logged in get a toast, and the add screen is never opened.
                if (session.isLoggedIn()) {
                    Intent intent = new Intent(getContext(), itdaact.class);
                    intent.putExtra(AppHelper.selectedListViewIdKey, viewUid);
                    // This request code must match the one checked in onActivityResult; otherwise
                    // a successful post would not trigger a reload.
                    startActivityForResult(intent, AppHelper.requestCodeImage);
                }
                else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        AppHelper.setThemedBackgroundTint(getContext(), views.addDiscussionFab);
        // With the premium icon setting on, the button's image is replaced after its tint is
        // applied.
        if (session.isPremiumIconEnabled()) {
            views.addDiscussionFab.setImageResource(R.drawable.plus_black);
        }
    }

    private void refreshDiscussions() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            // A new SessionPrefs is created before each load, and getParams reads the token from
            // this instance when Volley builds the body.
            session = new SessionPrefs(getActivity());
            loadDiscussion();
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    public static class DiscussionViews {
        public final TextView toolbarTitle;
        public final TextView noDiscussionText;
        public final ListView discussionList;
        public final FloatingActionButton addDiscussionFab;

        public DiscussionViews(final View v, final Activity activity) {
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            noDiscussionText = v.findViewById(R.id.no_discussion_text);
            discussionList = v.findViewById(R.id.discussion_list);
            addDiscussionFab = v.findViewById(R.id.add_discussion_fab);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_itm_dsc, container, false);

        views = new DiscussionViews(rootView, getActivity());
        rootView.setTag(views);

        viewUid = getActivity().getIntent().getStringExtra(AppHelper.selectedListViewIdKey);

        setupViews();
        // Loading is started from onCreateView, so it runs again each time the fragment's view is
        // recreated.
        refreshDiscussions();

        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other request codes, or a cancelled add screen, leave the list as it is.
        if (requestCode == AppHelper.requestCodeImage && resultCode == Activity.RESULT_OK) {
            refreshDiscussions();
        }
    }

    @Override
    public void onDestroy() {
        // Only the most recent load is referenced, so only it is cancelled here.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }
}
