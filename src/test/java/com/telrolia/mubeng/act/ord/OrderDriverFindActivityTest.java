/*
 * Checks the driver search screen from start to end. A customer opens OrderDriverFindActivity for
 * order ord-205. The test then reads the driver's waiting list straight from the test server and
 * sees it grow from two trips to three, with that order added last. Tapping the finish button then
 * closes the screen.
 */
package com.telrolia.mubeng.act.ord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.courier.Trips;
import com.telrolia.mubeng.helper.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OrderDriverFindActivityTest extends ShopTest {

    @Test
    public void theSearchOffersTheTripToTheDriversAndFinishCloses() throws Exception {
        // The app runs as the customer. The driver's session token is taken separately, so the
        // waiting list can be read without changing the app's login.
        logIn("user@example.com", "secret");
        String driver = server.login("budi", "secret3");
        // This is the count before the screen opens. The later wait for 3 shows that opening the
        // screen added exactly one trip.
        assertEquals(2, Trips.post("account/driver_waiting_view", driver).getJSONArray("order").length());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDriverFindActivity.class)
                .putExtra(AppHelper.selectedOrderIdKey, "ord-205");
        Activity activity = Robolectric.buildActivity(OrderDriverFindActivity.class, intent).setup().get();
        // Waits until the finish button is in the view tree before reading the title or clicking
        // it.
        await(() -> activity.findViewById(R.id.button_finish) != null);
        assertEquals("Finding Driver", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        // The count is polled until it reaches 3, so index 2 is then the trip the screen offered.
        await(() -> Trips.post("account/driver_waiting_view", driver).getJSONArray("order").length() == 3);
        assertEquals("JJ1000205", Trips.post("account/driver_waiting_view", driver).getJSONArray("order")
                .getJSONObject(2).getString("order_no"));

        activity.findViewById(R.id.button_finish).performClick();
        assertTrue(activity.isFinishing());
    }
}
