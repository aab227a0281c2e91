/*
 * Posts a reply under one existing discussion of a list item. Both the item id and the parent
 * discussion id are read from the host activity's intent when the view is created. A tap with
 * non-empty text checks connectivity, then queues a form POST of the session token, display
 * language, both ids and the reply text. The send button stays disabled until the server answers.
 * Success returns RESULT_OK and closes the host activity, while a server error, an unparsable
 * reply or a network failure re-enables the button.
 */
package com.telrolia.mubeng.courier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public class ItemDiscussionChildAddFragment extends Fragment {
    private static final String LOG_TAG = ItemDiscussionChildAddFragment.class.getSimpleName();

    private View rootView;
    private String viewUid;
    /**
     * Identifies the parent discussion the reply belongs to; it is sent alongside viewUid, which
     * names the item.
     */
    private String discussionViewUid;
    private SessionPrefs session;
    private StringRequest request;
    private DiscussionChildAddViews views;

    /**
     * The title is looked up on the activity, not on the inflated layout, so it depends on the
     * activity's toolbar already existing; the button id differs from the top-level add screen's.
     */
    public static class DiscussionChildAddViews {
        public final TextView toolbarTitle;
        public final EditText commentInput;
        public final Button sendButton;

        public DiscussionChildAddViews(final View v, final Activity activity) {
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            commentInput = v.findViewById(R.id.comment);
            sendButton = v.findViewById(R.id.send_discussion_child);
        }
    }

    /**
     * Offline taps show a toast and leave the button enabled, so nothing is queued and nothing
     * needs undoing.
     */
    private void submitIfConnected(final String text) {
        if (AppHelper.isNetworkConnected(getActivity())) {
            submitChildComment(text);
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void setupViews() {
        session = new SessionPrefs(getActivity());
        views.toolbarTitle.setText(getString(R.string.item_discussion_child_add_title));
        views.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only zero-length input is ignored; whitespace-only text passes the check below
                // and is posted.
                String text = views.commentInput.getText().toString();
                if (text.length() > 0) {
                    // The button is disabled while a request is in flight, so a reply is sent
                    // once.
                    submitIfConnected(text);
                }
            }
        });
        AppHelper.setThemedBackground(getContext(), views.sendButton);
    }

    private void submitChildComment(final String text) {
        // Turned off before queueing and back on in each failure path, so at most one reply is
        // pending from this screen at a time.
        views.sendButton.setEnabled(false);
        request = new StringRequest(Request.Method.POST, AppHelper.itemDiscussionChildAddUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.d(LOG_TAG, String.format("[%s][%s] %s", "item_discussion_child_add", AppHelper.responseKey, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing or non-boolean error key throws JSONException and falls into the
                    // catch, which re-enables the button without any toast.
                    final boolean error = jObj.getBoolean(AppHelper.errorKey);
                    if (!error) {
                        // RESULT_OK is set before finishing so the caller that opened this screen
                        // can react to the new reply.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    else {
                        final String errorMessage = jObj.getString(AppHelper.errorMessageKey);
                        Log.e(LOG_TAG, String.format("[%s][%s] %s", "item_discussion_child_add", AppHelper.errorStatusKey, errorMessage));
                        // The server's own message is shown to the user, and the text box keeps
                        // its content for another try.
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        views.sendButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    views.sendButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Network failures only log and re-enable the button; the user sees no message.
                Log.e(LOG_TAG, String.format("[%s][%s] %s", "item_discussion_child_add", AppHelper.errorStatusKey, error.getMessage()));
                views.sendButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Built when Volley prepares the body, after queueing, so the session set in
                // setupViews and both ids from onCreateView are already assigned.
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                // Sends the language's display name in the default locale, not an ISO code.
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", viewUid);
                params.put("discussion_view_uid", discussionViewUid);
                params.put("comment", text);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "item_discussion_child_add");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_disc_chd_ad, container, false);

        views = new DiscussionChildAddViews(rootView, getActivity());
        rootView.setTag(views);

        // Both extras come from the same intent; a missing extra leaves its field null.
        Intent intent = getActivity().getIntent();
        viewUid = intent.getStringExtra(AppHelper.selectedListViewIdKey);
        discussionViewUid = intent.getStringExtra(AppHelper.selectedDiscussionViewIdKey);

        setupViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Only the last request built is referenced; the send button allows one at a time.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }
}
