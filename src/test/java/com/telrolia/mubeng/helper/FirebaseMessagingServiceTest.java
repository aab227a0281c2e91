/*
 * Robolectric tests that hand data messages straight to the app's FirebaseMessagingService and
 * read what it posts from the shadow NotificationManager. The category value chooses the screen a
 * notification's tap opens and the extras it carries, and category 5 posts nothing. In chat
 * messages the sender and receiver are swapped in the extras. The token test triggers a refresh
 * and waits for the server to store the token for the logged-in user only.
 */
package com.telrolia.mubeng.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.act.AccountBalanceAct;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.act.itm.itdca;
import com.telrolia.mubeng.act.msg.msgcvnac;
import com.telrolia.mubeng.act.ord.ordcpact;
import com.telrolia.mubeng.act.ord.ordetact;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Data messages become notifications that open the right screen; the token goes to the server. */
public class FirebaseMessagingServiceTest extends ShopTest {

    /** Delivers a data message of key/value pairs and returns what it notified (empty or one). */
    private static Notification[] push(String... pairs) {
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After the cancelAll above, the array holds only what this message posted.
        return pushMore(pairs);
    }

    /** As push, but the notifications shown before stay; returns all shown ones. */
    private static Notification[] pushMore(String... pairs) {
        Bundle data = new Bundle();
        // Each pair becomes a string entry of the message data, so numbers arrive as text.
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // setupService creates the service, and the message is passed in directly with no Firebase
        // connection.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Every notification currently shown, including earlier ones that were not cancelled.
        return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
    }

    /** Checks the activity a notification's tap starts and all its extras (AppHelper key, value pairs). */
    private static void assertOpens(Notification notification, Class<?> activity, Object... extras) {
        // The saved intent is the one the PendingIntent was made from.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        // Missing extras count as an empty bundle, so an intent with no extras matches an empty
        // list.
        Bundle sent = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        // The size check fails on any unlisted extra; values compare with equals, so Integer 1
        // differs from the string "1".
        assertEquals(extras.length / 2, sent.size());
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i + 1], sent.get((String) extras[i]));
        }
    }

    @Test
    public void eachCategoryNotifiesWithItsScreenAndUnknownOnesNothing() {
        Notification chat = push("category", "0", "title", "Rina", "message", "Is it in stock?",
                "from_type", "2", "from_view_uid", "user-2", "to_type", "1", "to_view_uid", "shop-1")[0];
        assertEquals("Rina", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Is it in stock?", chat.extras.getString(Notification.EXTRA_TEXT));
        // The string types become ints and the sides swap: from type 1 shop-1, to type 2 user-2.
        assertOpens(chat, msgcvnac.class, AppHelper.selectedMessageFromTypeKey, 1, AppHelper.selectedMessageFromViewIdKey, "shop-1",
                AppHelper.selectedMessageToTypeKey, 2, AppHelper.selectedMessageToViewIdKey, "user-2");

        // In category 4, order_status 1 opens ordcpact and order_status 3 opens ordetact.
        assertOpens(push("category", "4", "title", "Order", "message", "Confirmed", "view_uid", "ord-1", "order_status", "1")[0],
                ordcpact.class, AppHelper.selectedOrderIdKey, "ord-1");
        assertOpens(push("category", "4", "title", "Order", "message", "Sent", "view_uid", "ord-2", "order_status", "3")[0],
                ordetact.class, AppHelper.selectedOrderIdKey, "ord-2");
        assertOpens(push("category", "6", "title", "Discussion", "message", "New reply", "view_uid", "d-1", "list_view_uid", "p-1")[0],
                itdca.class, AppHelper.selectedDiscussionViewIdKey, "d-1", AppHelper.selectedListViewIdKey, "p-1");
        assertOpens(push("category", "7", "title", "Batik dress", "message", "Back in stock", "view_uid", "p-2")[0],
                ItmVActivity.class, AppHelper.selectedListViewIdKey, "p-2");
        // Category 9 opens ordetact with driverFlagKey 1 as well as the order id.
        assertOpens(push("category", "9", "title", "Driver", "message", "On the way", "view_uid", "ord-3")[0],
                ordetact.class, AppHelper.driverFlagKey, 1, AppHelper.selectedOrderIdKey, "ord-3");
        // Category 10 opens AccountBalanceAct with no extras at all.
        assertOpens(push("category", "10", "title", "Balance", "message", "Top-up received")[0], AccountBalanceAct.class);

        assertEquals(0, push("category", "5", "title", "Other", "message", "Ignored").length);
    }

    @Test
    public void twoChatsToOneUserKeepTheirNotificationsAndEachOpensItsOwnConversation() {
        Notification rina = push("category", "0", "title", "Rina", "message", "Is it in stock?",
                "from_type", "2", "from_view_uid", "user-2", "to_type", "1", "to_view_uid", "shop-1")[0];
        // A second chat to the same shop from another sender adds a notification instead of
        // replacing the first one.
        assertEquals(2, pushMore("category", "0", "title", "Budi", "message", "Is it sent?",
                "from_type", "2", "from_view_uid", "user-3", "to_type", "1", "to_view_uid", "shop-1").length);
        // The first notification still opens Rina's conversation, not Budi's.
        assertOpens(rina, msgcvnac.class, AppHelper.selectedMessageFromTypeKey, 1, AppHelper.selectedMessageFromViewIdKey, "shop-1",
                AppHelper.selectedMessageToTypeKey, 2, AppHelper.selectedMessageToViewIdKey, "user-2");
    }

    @Test
    public void aRefreshedTokenIsStoredForTheLoggedInUser() throws Exception {
        logIn("user@example.com", "secret");
        // The token reaches the server later, so the user record is polled.
        Robolectric.setupService(FirebaseInstanceIDService.class).onTokenRefresh();
        await(() -> server.find("users", "view_uid", "user-1").has("firebase_tokens"));
        JSONArray tokens = server.find("users", "view_uid", "user-1").getJSONArray("firebase_tokens");
        assertEquals(1, tokens.length());
        // Exactly one token is stored, equal to the current instance ID token; user-2 stays
        // without one.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), tokens.getString(0));
        assertFalse(server.find("users", "view_uid", "user-2").has("firebase_tokens"));
    }
}
