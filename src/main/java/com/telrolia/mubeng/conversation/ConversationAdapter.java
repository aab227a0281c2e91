/*
 * Renders a chat conversation as list rows, one per message in the shared list. Each row picks its
 * layout and avatar from the message's role, loads the avatar as a circle, and shows either an
 * image or the text. A text that contains an order number gets a button that posts the number to
 * the server and opens an order screen, depending on the order's status. A long press offers copy,
 * forward or remove, and remove is handed to the message fragment. The adapter reads rows straight
 * from the list given to its constructor, not from the ArrayAdapter's own storage.
 */
package com.telrolia.mubeng.conversation;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.ord.ordcpact;
import com.telrolia.mubeng.act.ord.ordetact;
import com.telrolia.mubeng.messages.MessageFragment;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.ChatUser;
import com.telrolia.mubeng.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationAdapter extends ArrayAdapter<Message> {

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    /**
     * Used for starting activities, reading strings and loading images; tryOpenOrder casts it to
     * Activity, so the adapter must be built with an Activity context or that cast throws
     * ClassCastException.
     */
    private Context context;
    private int layoutResId;
    /**
     * Rows, the count and every message lookup come from this list, shared with the caller; after
     * changing it the caller must call notifyDataSetChanged for the list view to redraw.
     */
    private ArrayList<Message> items;
    /**
     * Avatar source for messages whose role is anything other than 1.
     */
    private ChatUser otherParticipant;
    /**
     * Avatar source for messages with role 1.
     */
    private ChatUser selfParticipant;

    private SessionPrefs session;
    /**
     * Holds the most recent order lookup; each requestOrder call replaces it before queuing the
     * new one.
     */
    private StringRequest request;
    /**
     * Receives remove requests from the long-press menu, keyed by the message's viewUid.
     */
    private MessageFragment messageFragment;

    public ConversationAdapter(Context context,
                               int layoutResId,
                               ArrayList<Message> items,
                               ChatUser otherParticipant,
                               ChatUser selfParticipant,
                               SessionPrefs session,
                               StringRequest request,
                               MessageFragment messageFragment) {
        // Only the layout id is passed up, so the base class holds no items; getCount and getView
        // below work from items instead.
        super(context, layoutResId);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        this.otherParticipant = otherParticipant;
        this.selfParticipant = selfParticipant;
        this.session = session;
        this.request = request;
        this.messageFragment = messageFragment;
    }

    @Override
    public int getCount() {
        // Overridden because the base ArrayAdapter storage is empty and would report zero rows.
        return this.items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Message message = this.items.get(position);
        ChatUser participant;

        // Role 1 inflates limel with the self avatar, and any other role inflates limer with the
        // other participant's. A fresh view is inflated on every call and convertView is not
        // reused, so each row gets its own ViewHolder.
        if (message.role == 1) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.limel, parent, false);
            participant = selfParticipant;
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.limer, parent, false);
            participant = otherParticipant;
        }

        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        String participantImageUrl = "";
        // Types 0 and 2 prefix the photo name with the user-photo base URL, and any other type
        // uses the app-icon base, e.g. photo "a.png" becomes userPhotoUrl + "a.png".
        if (participant.type == 0 || participant.type == 2) {
            participantImageUrl = AppHelper.userPhotoUrl + participant.photo;
        } else {
            participantImageUrl = AppHelper.appIconUrl + participant.photo;
        }
        final ImageView participantImageTarget = viewHolder.photo;
        Glide.with(getContext())
                .asBitmap()
                .load(participantImageUrl)
                .apply(AppHelper.centerCropImageOptions())
                .into(new BitmapImageViewTarget(participantImageTarget) {
                    // Overriding setResource wraps the decoded bitmap in a circular drawable, so
                    // the avatar is drawn round instead of as the plain center-cropped square.
                    @Override
                    protected void setResource(Bitmap bitmap) {
                        android.support.v4.graphics.drawable.RoundedBitmapDrawable roundBitmap =
                                RoundedBitmapDrawableFactory.create(ConversationAdapter.this.getContext().getResources(), bitmap);
                        roundBitmap.setCircular(true);
                        participantImageTarget.setImageDrawable(roundBitmap);
                    }
                });

        viewHolder.time.setText(AppHelper.formatDateTime(message.creationDate));

        // For image messages content holds the image URL, which is used both to load the thumbnail
        // and to open the full image.
        if (message.type == 1) {  // message is image
            viewHolder.orderButton.setVisibility(View.GONE);
            viewHolder.content.setVisibility(View.GONE);
            viewHolder.image.setVisibility(View.VISIBLE);
            Glide.with(context).load(message.content)
                    .apply(AppHelper.defaultImageOptions())
                    .into(viewHolder.image);

            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = message.content;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                }
            });
        } else {  // message is text
            // Text rows; if content is null the order button keeps whatever visibility the
            // inflated layout gives it.
            viewHolder.content.setText(message.content);

            if (message.content != null) {
                // Only the first match is used, since find() is called once; a message naming two
                // orders gets a button for the first one only.
                Pattern orderNumberPattern = Pattern.compile(AppHelper.orderNumberPattern);
                Matcher matchedOrderNumber = orderNumberPattern.matcher(message.content);
                if (matchedOrderNumber.find()) {
                    final String orderNumber = matchedOrderNumber.group();
                    viewHolder.orderButton.setVisibility(View.VISIBLE);
                    viewHolder.orderButton.setText(String.format(Locale.getDefault(),
                            context.getString(R.string.message_conversation_order), orderNumber));
                    viewHolder.orderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The button stays disabled until tryOpenOrder or the request
                            // callbacks re-enable it, which stops repeated taps from queuing
                            // duplicate lookups.
                            view.setEnabled(false);
                            tryOpenOrder(orderNumber, (Button) view);
                        }
                    });

                    AppHelper.setThemedBackground(context, viewHolder.orderButton);
                } else {
                    viewHolder.orderButton.setVisibility(View.GONE);
                }
            }
        }

        // One listener is shared by the bubble layout and the text view, so a long press on either
        // opens the same menu. The menu indexes 0, 1 and 2 in onClick match the order of
        // menuItems.
        View.OnLongClickListener messageLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                CharSequence[] menuItems = new CharSequence[] {
                        getContext().getString(R.string.message_conversation_options_copy),
                        getContext().getString(R.string.message_conversation_options_forward),
                        getContext().getString(R.string.message_conversation_options_remove)
                };
                android.support.v7.app.AlertDialog.Builder contextMenuDialog = new android.support.v7.app.AlertDialog.Builder(getContext());
                contextMenuDialog.setTitle(getContext().getString(R.string.message_conversation_options_title));
                contextMenuDialog.setItems(menuItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {  // copy message
                            ClipboardManager clipboard = (ClipboardManager) getContext()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            // Copies content as-is, so for an image message the clipboard receives
                            // its URL.
                            ClipData clip = ClipData.newPlainText("TEXT", message.content);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getContext(), context.getString(
                                    R.string.message_conversation_options_copy_success), Toast.LENGTH_SHORT).show();
                        } else if (i == 1) {  // forward message
                            Intent forwardIntent = new Intent(Intent.ACTION_SEND);
                            forwardIntent.setType("text/plain");
                            // Marks the chooser activity to be cleared from the task if the task
                            // is reset, so it does not reappear when the app is relaunched.
                            forwardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            forwardIntent.putExtra(Intent.EXTRA_TEXT, message.content);
                            context.startActivity(Intent.createChooser(forwardIntent,
                                    context.getString(R.string.message_conversation_share_chooser)));
                        } else if (i == 2) {  // remove message
                            new android.support.v7.app.AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.message_conversation_remove_title))
                                    .setMessage(context.getString(R.string.message_conversation_remove_message))
                                    .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Only the viewUid is passed; the fragment decides
                                            // whether the message may be deleted and updates the
                                            // list.
                                            messageFragment.deleteMessageIfAllowed(message.viewUid);
                                        }
                                    })
                                    .setNegativeButton(context.getString(R.string.cancel), null)
                                    .create()
                                    .show();
                        }
                    }
                });
                contextMenuDialog.show();
                // Returning false reports the long press as not consumed, so the view's own
                // long-click handling can still run.
                return false;
            }
        };

        viewHolder.messageLayout.setOnLongClickListener(messageLongClickListener);
        viewHolder.content.setOnLongClickListener(messageLongClickListener);

        return convertView;
    }

    /**
     * Checks connectivity, then login, then that the activity is not finishing. Only when all
     * three pass does it send the request and return with the button left disabled; every other
     * path re-enables the button at once.
     */
    private void tryOpenOrder(final String orderNumber, final Button button) {
        if (!AppHelper.isNetworkConnected((Activity) this.context)) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!this.session.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else if (!((Activity) getContext()).isFinishing()) {
            requestOrder(orderNumber, button);
            return;
        }
        button.setEnabled(true);
    }

    private void requestOrder(final String orderNo, final Button orderButton) {
        // POSTs the order number to openOrderUrl; the JSON reply decides which screen, if any, is
        // opened.
        this.request = new StringRequest(Request.Method.POST, AppHelper.openOrderUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "open_order", AppHelper.responseKey, response));
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            // A false error flag means success; a missing or null "order" then
                            // opens nothing and just re-enables the button below.
                            if (!responseJson.getBoolean(AppHelper.errorKey)) {
                                final String uniqueIdField = "unique_id";
                                final String statusField = "status";
                                if (!responseJson.isNull("order")) {
                                    JSONObject orderJson = responseJson.getJSONObject("order");
                                    int status = orderJson.getInt(statusField);
                                    String uniqueId = orderJson.getString(uniqueIdField);
                                    Intent intent;
                                    // Only statuses 0 and 2 can be opened. order_status is
                                    // compared as an object with the string "1", so only the
                                    // string "1" selects ordcpact, and any other value, including
                                    // a JSON number 1, selects ordetact.
                                    if (status == 2 || status == 0) {
                                        if (orderJson.get("order_status").equals(String.valueOf(1))) {
                                            intent = new Intent(context, ordcpact.class);
                                        } else {
                                            intent = new Intent(context, ordetact.class);
                                        }
                                        // The screen receives the order's unique_id, not the order
                                        // number that was matched in the message.
                                        intent.putExtra(AppHelper.selectedOrderIdKey, uniqueId);
                                        context.startActivity(intent);
                                    } else {
                                        Toast toast = Toast.makeText(ConversationAdapter.this.getContext(),
                                                context.getString(R.string.message_conversation_order_not_allowed),
                                                Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }
                            } else {
                                // On a server error, the server's own message is logged and shown
                                // to the user.
                                String message = responseJson.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "open_order", AppHelper.errorStatusKey, message));
                                Toast toast = Toast.makeText(ConversationAdapter.this.getContext(), message, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            // Reached on every parsed reply. A missing key or bad JSON throws
                            // JSONException instead, and the catch block re-enables the button.
                            orderButton.setEnabled(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            orderButton.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure is only logged and the button re-enabled; the user gets
                // no toast.
                Log.e(TAG, String.format("[%s][%s] %s", "open_order", AppHelper.errorStatusKey, error.getMessage()));
                orderButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when building the POST body; the language is the display name
                // of the default locale (e.g. "English"), not a language code.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("order_no", orderNo);
                return params;
            }
        };

        // Adding request to request queue.
        AppController.getInstance().addToRequestQueue(this.request, "open_order");
    }

    /**
     * Looks up the row's views once per inflation; both limel and limer must contain every one of
     * these ids, or later calls on the missing view fail.
     */
    public static class ViewHolder {

        public final ImageView photo;
        public final ImageView image;
        public final TextView content;
        public final TextView time;
        public final Button orderButton;
        public final LinearLayout messageLayout;

        public ViewHolder(View itemView) {
            photo = (ImageView) itemView.findViewById(R.id.photo);
            image = (ImageView) itemView.findViewById(R.id.image);
            content = (TextView) itemView.findViewById(R.id.content);
            time = (TextView) itemView.findViewById(R.id.time);
            orderButton = (Button) itemView.findViewById(R.id.order);
            messageLayout = (LinearLayout) itemView.findViewById(R.id.message_layout);
        }
    }
}
