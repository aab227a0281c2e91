/*
 * Checks that launching the app builds the home screen and its tabs from the server's app view,
 * and that a later launch with the server stopped still shows that home screen with its title.
 */
package com.telrolia.mubeng.act.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;

import org.junit.Test;

public class AppViewActivityTest extends ShopTest {

    static void awaitHome(Activity activity) throws Exception {
        // The navigation layout exists only once the home screen has been built, so its presence
        // marks the end of loading.
        await(() -> activity.findViewById(R.id.navigation_layout) != null);
    }

    @Test
    public void launcherShowsTheHomeBuiltFromTheServersAppView() throws Exception {
        Activity activity = launch();
        awaitHome(activity);

        String screen = text(activity.getWindow().getDecorView());
        assertTrue(screen, screen.startsWith("Demo Market\n"));
        for (String tab : new String[]{"Welcome", "Products", "Services", "Rides", "News", "Find us", "Website", "Contact", "About"}) {
            assertTrue(tab + " in\n" + screen, screen.contains(tab + "\n"));
        }
    }

    @Test
    public void secondStartWithTheServerDownShowsTheCachedAppView() throws Exception {
        awaitHome(launch());
        // The server is stopped after the first launch, so the second launch can only use what the
        // first one kept.
        server.stop();

        Activity offline = launch();
        awaitHome(offline);
        assertEquals("Demo Market", ((android.widget.TextView) offline.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
