/*
 * Lets the user post a new top-level comment on the discussion of one list item, whose id comes
 * from the host activity's intent. onCreateView binds the widgets, reads that id and wires the
 * send button. A tap with non-empty text checks connectivity, then queues a form POST of the
 * session token, display language, item id and comment on the shared Volley queue. A reply whose
 * error flag is false returns RESULT_OK and closes the host activity. Every other outcome turns
 * the send button back on so the user can retry, and onDestroy cancels the last queued request.
 */
package com.telrolia.mubeng.courier;

import android.app.Activity;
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

public class ItemDiscussionAddFragment extends Fragment {
    private static final String LOG_TAG = ItemDiscussionAddFragment.class.getSimpleName();

    private View rootView;
    private String viewUid;
    private SessionPrefs session;
    private StringRequest request;
    private DiscussionAddViews views;

    /**
     * Holds the widgets the fragment uses. The title comes from the activity rather than from the
     * fragment layout, so the activity's own layout must already be in place when onCreateView
     * builds this holder.
     */
    public static class DiscussionAddViews {
        public final TextView toolbarTitle;
        public final EditText commentInput;
        public final Button sendButton;

        public DiscussionAddViews(final View v, final Activity activity) {
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            commentInput = v.findViewById(R.id.comment);
            sendButton = v.findViewById(R.id.send_discussion);
        }
    }

    /**
     * When offline, only a toast is shown: nothing is queued and the button is never disabled.
     */
    private void submitIfConnected(final String text) {
        if (AppHelper.isNetworkConnected(getActivity())) {
            submitComment(text);
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void setupViews() {
        session = new SessionPrefs(getActivity());
        views.toolbarTitle.setText(getString(R.string.item_discussion_add_title));
        views.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only an empty string is rejected, so text of just spaces still has a length
                // above zero and is sent.
                String text = views.commentInput.getText().toString();
                if (text.length() > 0) {
                    // The button is disabled while a request is pending, so fast repeated taps
                    // post the comment once.
                    submitIfConnected(text);
                }
            }
        });
        AppHelper.setThemedBackground(getContext(), views.sendButton);
    }

    private void submitComment(final String text) {
        // Disabled before the request is queued. Every listener path below turns it back on except
        // success, which closes the activity instead.
        views.sendButton.setEnabled(false);
        request = new StringRequest(Request.Method.POST, AppHelper.itemDiscussionAddUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.d(LOG_TAG, String.format("[%s][%s] %s", "item_discussion_add", AppHelper.responseKey, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException if the key is missing or not a boolean,
                    // which lands in the catch below and re-enables the button.
                    final boolean error = jObj.getBoolean(AppHelper.errorKey);
                    if (!error) {
                        // The result is set before finish so the activity's caller receives
                        // RESULT_OK.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    else {
                        final String errorMessage = jObj.getString(AppHelper.errorMessageKey);
                        Log.e(LOG_TAG, String.format("[%s][%s] %s", "item_discussion_add", AppHelper.errorStatusKey, errorMessage));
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
                Log.e(LOG_TAG, String.format("[%s][%s] %s", "item_discussion_add", AppHelper.errorStatusKey, error.getMessage()));
                views.sendButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                // getDisplayLanguage sends the language's name as shown in the default locale,
                // such as English on an English device, not a code like en.
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", viewUid);
                params.put("comment", text);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "item_discussion_add");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_item_discussion_add, container, false);

        views = new DiscussionAddViews(rootView, getActivity());
        rootView.setTag(views);

        // Read once each time the view is created and captured by getParams for every send from
        // this view.
        viewUid = getActivity().getIntent().getStringExtra(AppHelper.selectedListViewIdKey);

        setupViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // request stays null until the first send; cancelling keeps the listeners from running
        // against a destroyed fragment.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }
}
