/*
 * Shows a two-party conversation and lets the user send text, upload a cropped photo and delete a
 * message, each as a Volley POST to the messaging server. The participants come from the host
 * activity's intent extras and go into every request as from/to type and view id, together with
 * the session token and display language. Any successful response that carries a "message" object
 * goes through bindConversation, which rebuilds the toolbar title, both users, the message list
 * and a fresh adapter, then jumps to the last row. Requests are kept in a list and in a shared
 * field so onDestroy can cancel them. initViews must run before any request, since it creates the
 * session that getParams reads and the progress dialog that the upload uses.
 */
package com.telrolia.mubeng.messages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.conversation.ConversationAdapter;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.ChatUser;
import com.telrolia.mubeng.model.Message;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the conversation screen: it builds the views in onCreateView, sends network
 * calls from user actions, and rebinds the whole list on each server reply.
 */
public class MessageFragment extends Fragment {
    private final static String TAG = MessageFragment.class.getSimpleName();

    /**
     * Kept because the layout listener measures it and onDestroyView must unregister the listener
     * from the same view tree.
     */
    private View rootView;
    private MessageViews views;

    private int fromType;
    /**
     * Holds "-" when the intent extra is missing, so getParams never puts a null view id into the
     * request.
     */
    private String fromViewUid;

    private int toType;
    private String toViewUid;

    /**
     * Replaced wholesale on every bind, never appended to; it is the list the current adapter
     * shows.
     */
    private ArrayList<Message> messages;

    private ProgressDialog progressDialog;
    private SessionPrefs session;

    private ChatUser fromUser;
    private ChatUser toUser;

    /**
     * Stays null until the first successful bind, which is why scrollToBottom checks it.
     */
    private ConversationAdapter adapter;
    private Boolean keyboardVisible = false;
    /**
     * Overwritten by each new request, so it only ever refers to the latest one; bindConversation
     * hands whatever it holds at that moment to the adapter.
     */
    private StringRequest request;
    /** Every request queued, so teardown can cancel those still in flight. */
    private final ArrayList<StringRequest> requests = new ArrayList<>();
    /**
     * Stored so the exact listener instance added in initViews can be removed in onDestroyView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Starts true and is cleared when onCreateView loads; onDestroyView sets it again, so a view
     * recreated after destruction fetches the conversation afresh.
     */
    private Boolean needsRefresh = true;

    /**
     * Holds the widgets looked up once per created view; the toolbar title belongs to the activity
     * layout, while the rest come from the fragment's own inflated view.
     */
    public static class MessageViews {
        public final TextView toolbarTitle;
        public final EditText messageInput;
        public final ImageButton photoButton;
        public final ImageButton sendButton;
        public final ListView messageList;

        public MessageViews(View v, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            messageInput = (EditText) v.findViewById(R.id.msg_input);
            photoButton = (ImageButton) v.findViewById(R.id.btn_photo);
            sendButton = (ImageButton) v.findViewById(R.id.btn_send);
            messageList = (ListView) v.findViewById(R.id.list);
        }
    }

    @Override
    public void onDestroyView() {
        // The view's layout listener goes with the view.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
        // Setting this after teardown means the next onCreateView call treats the conversation as
        // stale and reloads it.
        needsRefresh = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_msg_conv, container, false);
        views = new MessageViews(rootView, getActivity());
        // The holder is also attached as the root view's tag, so code holding only the view can
        // reach the widgets.
        rootView.setTag(views);

        Intent intent = getActivity().getIntent();

        fromViewUid = intent.getStringExtra(AppHelper.selectedMessageFromViewIdKey);
        if (fromViewUid == null) {
            fromViewUid = "-";
        }
        // A missing type extra becomes 0, sent to the server as "0".
        fromType = intent.getIntExtra(AppHelper.selectedMessageFromTypeKey, 0);

        toViewUid = intent.getStringExtra(AppHelper.selectedMessageToViewIdKey);
        if (toViewUid == null) {
            toViewUid = "-";
        }
        toType = intent.getIntExtra(AppHelper.selectedMessageToTypeKey, 0);

        // Prefills the input when the intent carries draft text; the cursor goes after the last
        // character, e.g. "hi" puts the selection at 2.
        String text = intent.getStringExtra(AppHelper.selectedMessageContentKey);
        if (text != null) {
            views.messageInput.setText(text);
            int position = views.messageInput.getText().length();
            views.messageInput.setSelection(position);
        }

        // Must come before the load below: initViews creates the session and progress dialog that
        // the request code depends on.
        initViews();

        if (needsRefresh) {
            needsRefresh = false;
            loadMessagesIfOnline();
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 203: crop request, 204: crop error result
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The cropper packs its outcome into the result intent; its URI points at the cropped
            // image file.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // Result codes other than OK and the crop error code, such as a cancel, fall through
            // and are ignored.
            if (resultCode == Activity.RESULT_OK) {
                uploadPhoto(result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                // Log.e needs a non-null message, so a missing message text is logged as "null".
                Log.e(AppHelper.cropImageKey, String.valueOf(error.getMessage()));
            }
        }

    }

    /**
     * Checks connectivity before uploading; when offline, only a toast is shown and the cropped
     * file is not sent.
     */
    private void uploadPhoto(Uri uri) {
        if (AppHelper.isNetworkConnected(getActivity())) {
            uploadImage(uri);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the participants' ids and types and, on success, rebinds the screen from the returned
     * "message" object; a server-side error shows its text as a toast and leaves the current list
     * alone.
     */
    public void fetchMessages() {
        request = new StringRequest(Request.Method.POST, AppHelper.messageGetUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "get_messages", AppHelper.responseKey, response));

                try {
                    JSONObject obj = new JSONObject(response);

                    // A missing error key or malformed body throws JSONException, which the catch
                    // below only prints, so the screen stays unchanged.
                    if (obj.getBoolean(AppHelper.errorKey)) {
                        String message = obj.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "get_messages", AppHelper.errorStatusKey, message));

                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A response with no "message" value, or an explicit null, leaves the current
                    // conversation on screen.
                    if (!obj.isNull("message")) {
                        JSONObject message = obj.getJSONObject("message");
                        bindConversation(message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "get_messages", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("from_type", String.valueOf(fromType));
                params.put("from_view_uid", fromViewUid);
                params.put("to_type", String.valueOf(toType));
                params.put("to_view_uid", toViewUid);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "get_messages");
        requests.add(request);

    }

    /**
     * The input field is cleared before the request is built; the text still reaches the server
     * because the final parameter is captured for getParams.
     */
    public void sendMessage(final String input) {

        views.messageInput.setText(null);

        request = new StringRequest(Request.Method.POST, AppHelper.messageSendUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "send_message", AppHelper.responseKey, response));

                try {
                    JSONObject obj = new JSONObject(response);

                    if (obj.getBoolean(AppHelper.errorKey)) {
                        String message = obj.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "send_message", AppHelper.errorStatusKey, message));

                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!obj.isNull("message")) {
                        JSONObject message = obj.getJSONObject("message");
                        bindConversation(message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "send_message", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("from_type", String.valueOf(fromType));
                params.put("from_view_uid", fromViewUid);
                params.put("to_type", String.valueOf(toType));
                params.put("to_view_uid", toViewUid);
                // The raw text is sent as typed; the send button only rules out empty input, so
                // whitespace-only text still gets here.
                params.put("input", input);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "send_message");
        requests.add(request);

    }

    /**
     * Rebuilds the whole conversation from one JSON object; fields are read in order, so a missing
     * later key throws after the toolbar title has already changed but before the list is
     * replaced.
     */
    private void bindConversation(JSONObject message) throws JSONException {
        String chatTitle = message.getString("title");
        views.toolbarTitle.setText(chatTitle);

        String fromUserName = message.getString("from_name");
        String fromUserImage = message.getString("from_image");
        int fromUserType = message.getInt("from_type");
        fromUser = new ChatUser(fromUserName, fromUserImage, fromUserType);

        String toUserName = message.getString("to_name");
        String toUserImage = message.getString("to_image");
        int toUserType = message.getInt("to_type");
        toUser = new ChatUser(toUserName, toUserImage, toUserType);

        JSONArray messagesArr = message.getJSONArray("messages");
        // Message.parseList turns the "messages" array into models, and the reverse flips their
        // order: an array [c, b, a] becomes [a, b, c], and the scroll below then selects index 2
        // (count 3 minus 1).
        messages = Message.parseList(messagesArr);

        Collections.reverse(messages);

        // A new adapter is made on every bind; it gets both users, the session, the latest request
        // and this fragment.
        adapter = new ConversationAdapter(getContext(), R.layout.limel, messages, toUser, fromUser, session, request, this);

        views.messageList.setAdapter(adapter);

        scrollToBottom(false);
    }

    private void initViews() {
        session = new SessionPrefs(getActivity());

        progressDialog = new ProgressDialog(getActivity());
        // Non-cancelable, so the upload dialog closes only through hideProgress in the upload's
        // success or error listener.
        progressDialog.setCancelable(false);

        views.photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the crop activity with this fragment as the result target, so the
                // outcome arrives in this fragment's onActivityResult.
                CropImage.activity().start(getContext(), MessageFragment.this);
            }
        });

        views.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field does nothing; any non-empty text goes through the connectivity
                // check before sending.
                if (views.messageInput.getText().length() > 0) {
                    sendMessageIfOnline(views.messageInput.getText().toString());
                }
            }
        });

        // The listener is added once per created view, removed with it, and fires on every layout
        // pass, so scrolling to the bottom repeats while the keyboard stays open.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);

                // Compares the full root view height with the visible window frame; e.g. a root
                // height of 1920 and a frame from 0 to 1100 gives 820, above the 500 threshold, so
                // the keyboard counts as open and the list jumps to the end.
                int heightDiff = rootView.getRootView().getHeight() - (rect.bottom - rect.top);
                if (heightDiff > 500) {
                    keyboardVisible = true;
                    scrollToBottom(true);
                } else {
                    keyboardVisible = false;
                }
            }
        });

        AppHelper.setThemedBackground(getContext(), views.photoButton);
        AppHelper.setThemedBackground(getContext(), views.sendButton);
        // The premium icon set only swaps the button images after the themed backgrounds have been
        // applied.
        if (session.isPremiumIconEnabled()) {
            views.photoButton.setImageResource(R.drawable.ic_photo_black);
            views.sendButton.setImageResource(R.drawable.send_black);
        }

    }

    /**
     * Shared by onCreateView and reload: when offline, the list is not fetched and only a toast is
     * shown.
     */
    private void loadMessagesIfOnline() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            fetchMessages();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Guards against showing an already visible dialog; hideProgress below applies the same guard
     * in reverse.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Selects the last adapter row without animation; before the first bind the adapter is null
     * and nothing moves.
     */
    private void scrollToBottom(Boolean smooth) {
        if(adapter != null) {
            views.messageList.setSelection(adapter.getCount() - 1);
        }
    }

    /**
     * Shows a blocking progress dialog, then queues an upload whose parameters include the cropped
     * photo as a Base64 string.
     */
    private void uploadImage(final Uri fileUri) {
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        showProgress();

        request = new StringRequest(Request.Method.POST, AppHelper.messageUploadImageUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgress();
                Log.d(TAG, String.format("[%s][%s] %s", "upload_image", AppHelper.responseKey, response));

                try {
                    JSONObject obj = new JSONObject(response);

                    // An upload error is logged but, unlike fetch and send, not shown to the user.
                    if (obj.getBoolean(AppHelper.errorKey)) {
                        String message = obj.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "upload_image", AppHelper.errorStatusKey, message));

                        return;
                    }

                    if (!obj.isNull("message")) {
                        JSONObject message = obj.getJSONObject("message");
                        bindConversation(message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                Log.e(TAG, String.format("[%s][%s] %s", "upload_image", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Uri uri = Uri.fromFile(new File(fileUri.getPath()));
                // The extension is taken from the file path, e.g. a path ending in "crop.jpg"
                // gives "jpg", which is sent as image_type and also passed to the encoder.
                String imageType = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

                Bitmap image = null;
                try {
                    image = MediaStore.Images.Media.getBitmap(MessageFragment.this.getActivity().getContentResolver(), fileUri);

                    int maxWidth = MessageFragment.this.getResources().getInteger(R.integer.message_photo_max_width);
                    int maxHeight = MessageFragment.this.getResources().getInteger(R.integer.message_photo_max_height);
                    // Shrinks the decoded image to the maximum width and height set in the integer
                    // resources before encoding.
                    image = AppHelper.scaleBitmap(image, maxWidth, maxHeight);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String encodedImage = AppHelper.encodeBitmapBase64(image, imageType);

                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("from_type", String.valueOf(fromType));
                params.put("from_view_uid", fromViewUid);
                params.put("to_type", String.valueOf(toType));
                params.put("to_view_uid", toViewUid);
                params.put("image", encodedImage);
                params.put("image_type", imageType);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "upload_image");
        requests.add(request);
    }

    private void sendMessageIfOnline(String input) {

        if (AppHelper.isNetworkConnected(getActivity())) {
            sendMessage(input);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server to delete the message with this view id; like the other calls, a successful
     * reply rebinds the whole conversation.
     */
    private void removeMessage(final String messageUid) {
        request = new StringRequest(Request.Method.POST, AppHelper.messageRemoveUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "remove_message", AppHelper.responseKey, response));

                try {
                    JSONObject obj = new JSONObject(response);

                    if (obj.getBoolean(AppHelper.errorKey)) {
                        String message = obj.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "remove_message", AppHelper.errorStatusKey, message));

                        // Unlike the other handlers, this toast uses the context from getActivity().
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!obj.isNull("message")) {
                        JSONObject message = obj.getJSONObject("message");
                        bindConversation(message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "remove_message", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                // view_uid names the single message to delete, while the from/to fields scope it
                // to this conversation.
                params.put("view_uid", messageUid);
                params.put("from_type", String.valueOf(fromType));
                params.put("from_view_uid", fromViewUid);
                params.put("to_type", String.valueOf(toType));
                params.put("to_view_uid", toViewUid);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "remove_message");
        requests.add(request);
    }

    /**
     * Public entry point that repeats the connectivity-checked fetch.
     */
    public void reload() {
        loadMessagesIfOnline();
    }

    /**
     * Runs three checks in order, each ending the call early when it fails: network connectivity,
     * a logged-in session, and the activity not finishing; only when all pass is the delete
     * request queued.
     */
    public void deleteMessageIfAllowed(final String messageUid) {
        if (AppHelper.isNetworkConnected(getActivity())) {
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (session.isLoggedIn()) {
        } else {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Assumes the context returned by getContext() is an Activity; any other context fails this cast.
        if (!((Activity) getContext()).isFinishing()) {
        } else {
            return;
        }

        removeMessage(messageUid);
    }

    /**
     * Cancels every request still in flight; the shared request field holds only the most recent.
     */
    @Override
    public void onDestroy() {
        if(request != null) {
            request.cancel();
        }
        for (StringRequest queued : requests) {
            queued.cancel();
        }
        super.onDestroy();
    }
}
