/*
 * Robolectric test of an item's discussions: the thread list loaded from the server, the login
 * needed to add a thread, and the add screens for a thread and for a reply. Each add screen is
 * started for a result, and that result is handed back to the list before the new row is awaited.
 * post drives either add screen end to end: it types the comment, sends it, checks that the send
 * button is disabled, waits for the screen to finish and passes its result code back.
 */
package com.telrolia.mubeng.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.act.itm.itdaact;
import com.telrolia.mubeng.act.itm.itdact;
import com.telrolia.mubeng.act.itm.itdca;
import com.telrolia.mubeng.act.itm.itdcaaac;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class ItemDiscussionFragmentTest extends ShopTest {

    /**
     * Builds and sets up an activity of any type from an intent captured from another screen.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String row(ListView list, int position) {
        // A row's text is read by asking the adapter for a fresh view at that position.
        return text(list.getAdapter().getView(position, null, list));
    }

    /** Types the comment on the add screen started for a result, sends it, and hands the result back. */
    private static void post(Activity list, Class<? extends Activity> type, int send, String comment) throws Exception {
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        Activity add = start(type, started.intent);
        add.findViewById(send).performClick();
        ((EditText) add.findViewById(R.id.comment)).setText(comment);
        add.findViewById(send).performClick();
        assertFalse(add.findViewById(send).isEnabled()); // a second tap cannot post it again
        await(add::isFinishing);
        // Only the result code is passed back, with no data intent.
        shadowOf(list).receiveResult(started.intent, shadowOf(add).getResultCode(), null);
    }

    @Test
    public void threadsAndRepliesAreReadAndAddedThroughTheServer() throws Exception {
        ItmVActivity item = ProductFragmentTest.open("p-1");
        item.findViewById(R.id.discussion_text).performClick();
        itdact list = start(itdact.class, shadowOf(item).getNextStartedActivity());
        ListView threads = (ListView) list.findViewById(R.id.discussion_list);
        await(() -> threads.getAdapter() != null);
        assertTrue(row(threads, 0).startsWith("Demo User\nIs size XL still available?\n2026-11-20 09:15:00\n"));
        assertTrue(row(threads, 1).startsWith("Budi\nDoes it shrink after washing?\n"));

        list.findViewById(R.id.add_discussion_fab).performClick();
        // Logged out, the add button only shows a toast, and peek, which leaves the queue
        // untouched, finds nothing started.
        assertEquals(list.getString(R.string.not_login_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).peekNextStartedActivity());

        logIn("user", "secret");
        list.findViewById(R.id.add_discussion_fab).performClick();
        post(list, itdaact.class, R.id.send_discussion, "Is there a size S?");
        // The new thread is appended as the third row.
        await(() -> threads.getAdapter().getCount() == 3);
        assertTrue(row(threads, 2).startsWith("Demo User\nIs there a size S?\n"));

        threads.getAdapter().getView(0, null, threads).findViewById(R.id.replies).performClick();
        itdca thread = start(itdca.class, shadowOf(list).getNextStartedActivity());
        ListView replies = (ListView) thread.findViewById(R.id.discussion_child_list);
        await(() -> replies.getAdapter() != null);
        // The reply count comes from the server's discussions whose parent is d-1, which the first
        // thread is expected to be.
        int count = new JSONArray(server.records("discussions", "parent", "d-1")).length();
        assertEquals(count, replies.getAdapter().getCount());
        assertTrue(row(replies, 0).startsWith("Batik Corner\nYes, two left.\n"));

        thread.findViewById(R.id.add_discussion_child_fab).performClick();
        post(thread, itdcaaac.class, R.id.send_discussion_child, "Thank you!");
        // The new reply lands at index count, right after the existing replies.
        await(() -> replies.getAdapter().getCount() == count + 1);
        assertTrue(row(replies, count).startsWith("Demo User\nThank you!\n"));
    }
}
