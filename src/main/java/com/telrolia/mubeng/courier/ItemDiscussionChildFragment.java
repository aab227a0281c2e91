/*
 * Shows the comments of one discussion thread for an item and lets a logged-in user add a new one.
 * onCreateView reads the two ids from the host activity's intent and wires the add button. It then
 * posts those ids, with the session token and display language, to the server. The JSON reply is
 * parsed into Comment objects and shown in a list, or in an empty-text view when the list is
 * empty. A success reply whose "discussion" is null closes the host activity with RESULT_OK.
 * Coming back from the add screen with RESULT_OK loads the list again, and onDestroy cancels the
 * last request.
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
import com.telrolia.mubeng.act.itm.itdcaaac;
import com.telrolia.mubeng.adapter3.CommentAdapter;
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

public class ItemDiscussionChildFragment extends Fragment {

    private static final String TAG = ItemDiscussionChildFragment.class.getSimpleName();
    private View rootView;
    private String viewUid;
    /**
     * Both ids come from the host activity's intent extras in onCreateView. They are sent
     * unchanged to the server and to the add screen, and either is null when its extra is absent.
     */
    private String discussionViewUid;
    /**
     * Null until the first successful reply, then replaced as a whole on each load rather than
     * appended to.
     */
    private ArrayList<Comment> discussions;
    private StringRequest request;
    private SessionPrefs session;
    private DiscussionViews holder;

    /**
     * Views looked up once per created view. The toolbar title is searched in the activity's
     * layout rather than the fragment's, so the activity must already have its content view set.
     */
    public static class DiscussionViews {
        public final TextView toolbarTitle;
        public final TextView emptyText;
        public final ListView listView;
        public final FloatingActionButton addButton;

        public DiscussionViews(View view, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            emptyText = (TextView) view.findViewById(R.id.no_discussion_child_text);
            listView = (ListView) view.findViewById(R.id.discussion_child_list);
            addButton = (FloatingActionButton) view.findViewById(R.id.add_discussion_child_fab);
        }
    }

    /**
     * getParams below runs when Volley builds the body, so the ids and session are read at send
     * time. session must therefore be set before the request goes out; refresh sets it just before
     * calling here.
     */
    private void loadDiscussions() {
        request = new StringRequest(Request.Method.POST, AppHelper.itemDiscussionChildUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "item_discussion", AppHelper.responseKey, response));
                try {
                    JSONObject obj = new JSONObject(response);
                    // An "error" value of false means success. getBoolean throws when the key is
                    // missing, which lands in the JSONException branch.
                    if (!obj.getBoolean(AppHelper.errorKey)) {
                        if (!obj.isNull("discussion")) {
                            JSONObject discussionObj = obj.getJSONObject("discussion");
                            discussions = Comment.parseList(discussionObj.getJSONArray("discussions"));
                            showDiscussions();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // On a server-reported error the message is shown as a toast and the
                        // current list is left as it was.
                        String errorMessage = obj.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "item_discussion", AppHelper.errorStatusKey, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged; the list keeps its previous state.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are logged only, with no message for the user.
                Log.e(TAG, String.format("[%s][%s] %s", "item_discussion", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                // Sends the language's display name for the default locale, for example "English",
                // not a language code.
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", viewUid);
                params.put("discussion_view_uid", discussionViewUid);
                return params;
            }
        };
        // The request is kept in a field so that onDestroy() can cancel it.
        AppController.getInstance().addToRequestQueue(request, "item_discussion");
    }

    /**
     * Precondition: discussions is non-null, which loadDiscussions guarantees by setting it just
     * before this call. A new adapter is built on each call.
     */
    private void showDiscussions() {
        if (discussions.size() > 0) {
            holder.listView.setVisibility(View.VISIBLE);
            holder.emptyText.setVisibility(View.GONE);
            holder.listView.setAdapter(new CommentAdapter(getContext(), R.layout.liidc, discussions));
        } else {
            holder.listView.setVisibility(View.GONE);
            holder.emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the session that the click handler and later loads rely on, so it must run before
     * the first button tap.
     */
    private void setupAddButton() {
        session = new SessionPrefs(getActivity());
        holder.toolbarTitle.setText(getString(R.string.item_discussion_child_title));
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isLoggedIn()) {
                    Intent intent = new Intent(getContext(), itdcaaac.class);
                    intent.putExtra(AppHelper.selectedListViewIdKey, viewUid);
                    intent.putExtra(AppHelper.selectedDiscussionViewIdKey, discussionViewUid);
                    // The add screen is started with requestCodeCamera, and onActivityResult
                    // matches the same constant to decide on a reload.
                    startActivityForResult(intent, AppHelper.requestCodeCamera);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        AppHelper.setThemedBackgroundTint(getContext(), holder.addButton);
        // Runs after the tint so the premium icon replaces the button's default image.
        if (session.isPremiumIconEnabled()) {
            holder.addButton.setImageResource(R.drawable.plus_black);
        }
    }

    /**
     * When offline only a toast is shown, and whatever list is on screen stays.
     */
    private void refresh() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            // Recreates the session object before each load so getParams works from a freshly
            // built instance.
            session = new SessionPrefs(getActivity());
            loadDiscussions();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the holder must exist before setupAddButton, and the ids must be read
        // before refresh, because the request parameters use them.
        rootView = inflater.inflate(R.layout.frg_disc_cid, container, false);
        holder = new DiscussionViews(rootView, getActivity());
        rootView.setTag(holder);

        final Intent intent = getActivity().getIntent();
        viewUid = intent.getStringExtra(AppHelper.selectedListViewIdKey);
        discussionViewUid = intent.getStringExtra(AppHelper.selectedDiscussionViewIdKey);

        setupAddButton();
        refresh();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the add screen reloads; a cancelled return leaves the list
        // untouched.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppHelper.requestCodeCamera) {
            if (resultCode == Activity.RESULT_OK) {
                refresh();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only the most recent request is held, and it is null when nothing was ever sent, for
        // example when offline.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

}
