/*
 * Tests the chat screen msgcvnac against the test server, whose base URL comes from the
 * mubeng.baseUrl system property. chat() logs in and builds the screen with the extras that pick
 * the conversation with shop-2, and openChat then waits until the list holds the expected number
 * of rows. row and menu build rows through the adapter and drive the long-press menu, while post,
 * read and stored call the server's api/v3 endpoints directly to check what it holds. The tests
 * cover sending text or empty input, a send that races with loading and closing, a cropped photo
 * upload, copy, forward and remove, order buttons, and a push that reloads the open chat.
 */
package com.telrolia.mubeng.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.msg.msgcvnac;
import com.telrolia.mubeng.act.ord.ordcpact;
import com.telrolia.mubeng.act.ord.ordetact;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.FirebaseMessagingService;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessageFragmentTest extends ShopTest {

    /** The chat with the seller of p-1 (shop-2) as the item's message button opens it. */
    private msgcvnac openChat(int messages) throws Exception {
        // setup takes the activity through create, start, resume and visible, so the first load
        // has begun; messages is the row count the conversation must reach.
        msgcvnac activity = chat().setup().get();
        awaitRows(activity, messages);
        return activity;
    }

    private ActivityController<msgcvnac> chat() {
        logIn("user@example.com", "secret");
        // The extras give sender type 2 and receiver shop-2 of type 1; the content extra is what
        // the first send posts when the input is still empty, as the first test shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), msgcvnac.class)
                .putExtra(AppHelper.selectedMessageFromTypeKey, 2)
                .putExtra(AppHelper.selectedMessageToViewIdKey, "shop-2")
                .putExtra(AppHelper.selectedMessageToTypeKey, 1)
                .putExtra(AppHelper.selectedMessageContentKey, "Batik shirt\nBatik shirt - Batik Corner\n\n");
        return Robolectric.buildActivity(msgcvnac.class, intent);
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    private static void awaitRows(Activity activity, int count) throws Exception {
        // The adapter is null-checked before its count is read, and the count must match exactly,
        // so one row too many also keeps the wait from succeeding.
        await(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == count);
    }

    /** The row (oldest first) whose text holds the given text, made as the list makes it. */
    private static View row(Activity activity, String content) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new view for each position, so the
            // returned row is a fresh copy rather than the one attached to the list.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.content)).getText().toString().contains(content)) {
                return row;
            }
        }
        throw new AssertionError("no row with " + content);
    }

    /** Long-presses the row and picks an item of the message menu (0 copy, 1 forward, 2 remove). */
    private static void menu(Activity activity, String content, int item) {
        row(activity, content).findViewById(R.id.message_layout).performLongClick();
        // The long press opens the message menu as the newest dialog; item is passed as both
        // position and id of the clicked entry.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
    }

    /** Posts to an endpoint of the stand-in as the app does and returns the answer. */
    private static JSONObject post(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs are key, value, key, value, and only values are URL-encoded; an odd count
            // makes pairs[i + 1] throw. For example ("input", "a b") becomes input=a+b.
            body.append(i > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        // The base URL must end with a slash because the path is appended directly: path
        // message/get becomes the base followed by api/v3/message/get.php.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("mubeng.baseUrl") + "api/v3/" + path + ".php").openConnection();
        // Enabling output makes HttpURLConnection send the form body, which turns the request into
        // a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(read(connection), StandardCharsets.UTF_8));
    }

    private static byte[] read(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; the buffer is never
            // empty, so a blocking read does not return 0 before then.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    /** The messages the server holds between the login user and shop-2, newest first. */
    private JSONArray stored() throws Exception {
        // A fresh token is fetched for each call, and "-" goes as from_view_uid for the user side;
        // the reply's message.messages array is returned whole, so its length counts every stored
        // message in the conversation.
        return post("message/get", "token", server.login("user", "secret"), "from_type", "2", "from_view_uid", "-",
                "to_type", "1", "to_view_uid", "shop-2").getJSONObject("message").getJSONArray("messages");
    }

    @Test
    public void theConversationShowsAndATextIsSentButAnEmptyOneIsNot() throws Exception {
        // The conversation starts with four messages from the server.
        msgcvnac activity = openChat(4);
        assertEquals("Batik Corner", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(text(row(activity, "size L is in stock")).contains("Yes, size L is in stock."));

        // With the input empty, send posts the content extra, which becomes the fifth row at
        // position 4 (oldest first) and leaves the input empty.
        activity.findViewById(R.id.btn_send).performClick();
        awaitRows(activity, 5);
        assertEquals("Batik shirt\nBatik shirt - Batik Corner\n\n", ((TextView) list(activity).getAdapter()
                .getView(4, null, list(activity)).findViewById(R.id.content)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.msg_input)).getText().toString());

        // This second empty send adds nothing: the counts below are six, made of four, the content
        // extra and Thanks.
        activity.findViewById(R.id.btn_send).performClick();
        ((TextView) activity.findViewById(R.id.msg_input)).setText("Thanks");
        activity.findViewById(R.id.btn_send).performClick();
        awaitRows(activity, 6);
        JSONArray stored = stored();
        assertEquals(6, stored.length());
        // stored() is newest first, so index 0 is the text just sent; the server records role 1
        // for it.
        assertEquals("Thanks", stored.getJSONObject(0).getString("content"));
        assertEquals(1, stored.getJSONObject(0).getInt("role"));
    }

    @Test
    public void aTextSentWhileTheChatLoadsThenClosingLeavesNoReplyToTheClosedChat() throws Exception {
        // The controller is kept and setup is not used, so the activity can later be paused,
        // stopped and destroyed before its answers are delivered.
        ActivityController<msgcvnac> chat = chat().create().start().resume(); // the messages still load
        chat.get().findViewById(R.id.btn_send).performClick();
        // The poll gives up after 15 seconds; if the text never reaches the server the loop ends
        // anyway and the count check after destroy fails.
        for (long end = System.currentTimeMillis() + 15000; stored().length() < 5 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20); // the text reaches the server; the main looper, which delivers replies, waits
        }
        chat.pause().stop().destroy();
        // Exactly one message was added by the send made during loading.
        assertEquals(5, stored().length());
        Thread.sleep(500); // both replies are back; neither may reach the closed chat
        // Running the queued main-looper tasks after destroy is the check itself: this test fails
        // only if delivering a reply to the closed chat throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCroppedPhotoIsUploadedAndServedFromItsUrl() throws Exception {
        msgcvnac activity = openChat(4);
        activity.findViewById(R.id.btn_photo).performClick();
        // The photo button starts the cropper for a result; its intent is kept so the result can
        // be returned under the same request.
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());

        // the cropper stand-in asks for a picture, which the gallery answers with a file
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        // A 60 by 40 solid red bitmap saved as PNG in the cache directory is the picture the
        // gallery returns.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The cropper's own request for a picture is answered RESULT_OK with the file's URI, after
        // which the cropper must be finishing with its result set.
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        assertTrue(crop.isFinishing());
        // The cropper's result code and intent are handed to the chat, as the system does when the
        // cropper closes.
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        awaitRows(activity, 5);
        // Position 4 is the new fifth row; an image message shows the image view and hides the
        // text view.
        View row = list(activity).getAdapter().getView(4, null, list(activity));
        assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.content).getVisibility());
        JSONObject image = stored().getJSONObject(0);
        // Type 1 marks the stored message as an image, and its content is the URL under
        // api/messageimage/ on the same server.
        assertEquals(1, image.getInt("type"));
        String url = image.getString("content");
        assertTrue(url, url.startsWith(System.getProperty("mubeng.baseUrl") + "api/messageimage/"));
        byte[] served = read((HttpURLConnection) new URL(url).openConnection());
        // Bytes FF D8 begin every JPEG file, so the picked PNG is served back as JPEG data.
        assertEquals((byte) 0xFF, served[0]);
        assertEquals((byte) 0xD8, served[1]);
    }

    @Test
    public void longPressCopiesForwardsAndRemovesOnlyOwnMessages() throws Exception {
        msgcvnac activity = openChat(4);
        // Menu item 0 on the seller's message puts its text on the clipboard and confirms with a
        // toast.
        menu(activity, "size L is in stock", 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Yes, size L is in stock.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message copied.", ShadowToast.getTextOfLatestToast());

        // Item 1 starts a chooser whose wrapped intent carries the message text as EXTRA_TEXT.
        menu(activity, "size L is in stock", 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Yes, size L is in stock.", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // the seller's message may not go
        menu(activity, "size L is in stock", 2);
        // Item 2 asks for confirmation first; the refusal for a message the user did not write
        // comes back later as a toast, so it is awaited rather than checked at once.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove this message?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "You can only remove your own messages".equals(ShadowToast.getTextOfLatestToast()));

        // the user's own one goes
        menu(activity, "size L available?", 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing the user's own message takes the list from four rows to three, and the server
        // keeps the seller's message while dropping the user's.
        awaitRows(activity, 3);
        assertTrue(stored().toString().contains("size L is in stock"));
        assertFalse(stored().toString().contains("size L available?"));
    }

    @Test
    public void theOrderButtonOpensTheUsersOrdersOnly() throws Exception {
        msgcvnac activity = openChat(4);
        // A row whose text names an order number gets an order button labelled with that number.
        Button button = (Button) row(activity, "JJ1000101").findViewById(R.id.order);
        assertEquals("Open order JJ1000101", button.getText().toString());
        button.performClick();
        // The started activity is read only once the button is enabled again.
        await(() -> button.isEnabled());
        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(ordcpact.class.getName(), payment.getComponent().getClassName());
        // JJ1000101 opens ordcpact while JJ1000102 below opens ordetact, so the screen differs per
        // order; both receive the order id under selectedOrderIdKey.
        assertEquals("ord-101", payment.getStringExtra(AppHelper.selectedOrderIdKey));

        row(activity, "JJ1000102").findViewById(R.id.order).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ordetact.class.getName(), detail.getComponent().getClassName());
        assertEquals("ord-102", detail.getStringExtra(AppHelper.selectedOrderIdKey));

        // another customer's order, named in a new message
        ((TextView) activity.findViewById(R.id.msg_input)).setText("Is JJ1000103 mine?");
        activity.findViewById(R.id.btn_send).performClick();
        awaitRows(activity, 5);
        row(activity, "JJ1000103").findViewById(R.id.order).performClick();
        await(() -> "This order cannot be opened.".equals(ShadowToast.getTextOfLatestToast()));
        // Another customer's order starts no screen at all; only the toast appears.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPushedMessageReloadsTheOpenChat() throws Exception {
        msgcvnac activity = openChat(4);
        // the seller answers from the shop's side
        JSONObject sent = post("message/send", "token", server.login("rina", "secret2"), "from_type", "1",
                "from_view_uid", "shop-2", "to_type", "2", "to_view_uid", "user-1", "input", "Your shirt is packed.");
        assertEquals(false, sent.getBoolean("error"));

        // A fake app task whose top activity is msgcvnac is registered with the activity manager,
        // so the service sees the chat as the task's top screen.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(activity, msgcvnac.class);
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
        Bundle push = new Bundle();
        // The push carries data fields only; category "0" and the from and to pairs name this
        // conversation.
        push.putString("category", "0");
        push.putString("title", "Batik Corner");
        push.putString("message", "Your shirt is packed.");
        push.putString("from_type", "1");
        push.putString("from_view_uid", "shop-2");
        push.putString("to_type", "2");
        push.putString("to_view_uid", "user-1");
        // onMessageReceived is called directly with a RemoteMessage built from the bundle, as on a
        // delivered push.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));

        awaitRows(activity, 5);
        assertTrue(text(row(activity, "packed")).contains("Your shirt is packed."));
    }
}
