/*
 * Opens TrackOrderAct for order ord-6 once its waybill shows, then checks the courier and service
 * lines and that the history list renders its entries in order, each as a status line followed by
 * a date and time line.
 */
package com.telrolia.mubeng.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.ord.TrackOrderAct;

import org.junit.Test;

/** The track page shows the courier and the dated history. */
public class TrackOrderFragmentTest extends ShopTest {

    @Test
    public void showsCourierWaybillAndHistory() throws Exception {
        logIn("user", "secret");
        TrackOrderAct track = PaymentTest.open(TrackOrderAct.class, "ord-6", "JNE0123456789");
        String shown = text(track.findViewById(R.id.container));
        assertTrue(shown, shown.contains("JNE\n") && shown.contains("REG\n"));

        ListView history = (ListView) track.findViewById(R.id.track_list);
        await(() -> history.getAdapter() != null);
        // The history holds exactly three entries, the earliest at position 0.
        assertEquals(3, history.getAdapter().getCount());
        assertEquals("Received by the courier in Bandung\n2 December 2026 09:10\n", text(history.getAdapter().getView(0, null, history)));
        assertEquals("Arrived at the Jakarta hub\n3 December 2026 06:45\n", text(history.getAdapter().getView(1, null, history)));
        assertEquals("Out for delivery\n3 December 2026 13:20\n", text(history.getAdapter().getView(2, null, history)));
    }
}
