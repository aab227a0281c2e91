/*
 * Robolectric tests of the pages that seed shops show for each component type, and of the contact
 * buttons. Shops open through LayoutBuilderTapsTest.openShop. A page is reached either by tapping
 * a tab and reading the pager, or by tapping a list or grid row and reading the list inside the
 * MenuFragment put in the container. A button's effect is read from the next activity the
 * application recorded as started, or from a toast or a log line when nothing started.
 */
package com.telrolia.mubeng.helper;

import static com.telrolia.mubeng.helper.LayoutBuilderTapsTest.openShop;
import static com.telrolia.mubeng.helper.LayoutBuilderTapsTest.tapTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.ap.AppViewActivity;
import com.telrolia.mubeng.menu.MenuFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The component pages of the seed's shops, and the contact buttons. */
public class ComponentViewFactoryTest extends ShopTest {

    /** The views of the type under root (a loading WebView is hidden). */
    private static <T extends View> List<T> findAll(View root, Class<T> type) {
        // Depth-first, root before its children in child order, with no visibility check.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Throws IndexOutOfBoundsException when nothing matches, which fails the test.
        return findAll(root, type).get(0);
    }

    /**
     * Taps a tab of a tab layout shop and returns its pager, which then holds that page and its
     * neighbours.
     */
    private static View page(AppViewActivity shop, int position) throws Exception {
        // The pager is returned, not the page, so its text also covers the neighbour pages; that
        // is why the asserts use contains.
        tapTab(shop.findViewById(R.id.navigation_layout), position);
        await(() -> true);
        return shop.findViewById(R.id.navigation_pager);
    }

    /** Opens a list or grid shop's component and returns its CTA button rows once laid out. */
    private static ListView ctaList(String appViewUid, int listId, int position, int rows) throws Exception {
        AppViewActivity shop = openShop(appViewUid);
        shadowOf((AdapterView<?>) shop.findViewById(listId)).performItemClick(position);
        await(() -> shop.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
        // Looking up the list inside the container avoids matching a list elsewhere in the shop.
        ListView list = (ListView) shop.findViewById(R.id.container).findViewById(R.id.list);
        // Waits for exactly the expected number of button rows, so that getChildAt(row) exists.
        await(() -> list.getChildCount() == rows);
        return list;
    }

    private static Intent tap(ListView ctaList, int row) {
        ctaList.getChildAt(row).findViewById(R.id.cta_button_layout).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap must be read in order;
        // null means the tap started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void textWebHtmlAndMapPagesAndTheNonPremiumFallback() throws Exception {
        AppViewActivity market = openShop("shop-1");
        assertTrue(text(page(market, 0)).contains("Welcome\nWelcome to the Demo Market."));

        // Page 5 holds the map; its camera target arrives in a callback, so a one-slot array
        // carries it out of the lambda.
        MapView map = find(page(market, 5), MapView.class);
        assertTrue(text(map).startsWith("Find us\n"));
        LatLng[] target = new LatLng[1];
        map.getMapAsync(googleMap -> target[0] = googleMap.getCameraPosition().target);
        await(() -> target[0] != null);
        assertEquals(-6.8915, target[0].latitude, 1e-9);
        assertEquals(107.6107, target[0].longitude, 1e-9);

        List<String> loaded = new ArrayList<>();
        // Several WebViews can sit in the pager, so the test passes if any one of them loaded the
        // address.
        for (WebView web : findAll(page(market, 6), WebView.class)) {
            loaded.add(shadowOf(web).getLastLoadedUrl());
        }
        assertTrue(loaded.toString(), loaded.contains("http://example.com/"));
        String html = null;
        for (WebView web : findAll(page(market, 8), WebView.class)) {
            // Only a WebView that loaded data overwrites html, so the last one with data wins.
            html = shadowOf(web).getLastLoadDataWithBaseURL() != null ? shadowOf(web).getLastLoadDataWithBaseURL().data : html;
        }
        assertTrue(html, html.contains("<h3>About us</h3>") && html.contains("file:///android_asset/PTSans-Regular.ttf"));

        // In shop17-1 the same kinds of components show as plain text, and the HTML paragraph
        // appears as its raw tags.
        AppViewActivity plain = openShop("shop17-1");
        assertTrue(text(page(plain, 0)).contains("Call the stall\nOrders by phone\n"));
        assertTrue(text(page(plain, 1)).contains("Our story\n<p>A family stall since 1990.</p>\n"));
    }

    @Test
    public void eachContactButtonStartsItsApp() throws Exception {
        Intent whatsApp = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=6281200000009")).setPackage("com.whatsapp");
        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = "com.whatsapp";
        installed.activityInfo.name = "com.whatsapp.Main";
        // Registering the WhatsApp intent as resolvable lets the first button find an installed
        // app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(whatsApp, installed);

        AppViewActivity market = openShop("shop-1");
        ListView cta = find(page(market, 7), ListView.class);
        // Six button rows: WhatsApp, LINE, dial, e-mail chooser, Instagram and a web link, in that
        // order.
        await(() -> cta.getChildCount() == 6);
        // filterEquals compares action, data, type, package, component and categories, and ignores
        // extras.
        assertTrue(whatsApp.filterEquals(tap(cta, 0)));
        assertEquals("line://ti/p/~demomarket", tap(cta, 1).getDataString());
        Intent dial = tap(cta, 2);
        assertEquals(Intent.ACTION_DIAL + " tel:0221234567", dial.getAction() + " " + dial.getDataString());
        Intent chooser = tap(cta, 3);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Both the address and the subject are percent-encoded in the mailto data.
        assertEquals("mailto:help%40example.com?subject=Question%20about%20an%20order", mail.getDataString());
        Intent instagram = tap(cta, 4);
        assertEquals("com.instagram.android http://instagram.com/_u/demomarket", instagram.getPackage() + " " + instagram.getDataString());
        assertEquals("http://example.com/blog", tap(cta, 5).getDataString());

        // Grid cell 1 of shop-7 opens a component with three buttons; rows 1 and 2 are the web
        // links.
        ListView social = ctaList("shop-7", R.id.grid_list, 1, 3);
        assertEquals("https://www.facebook.com/homeliving", tap(social, 1).getDataString());
        assertEquals("https://twitter.com/homeliving", tap(social, 2).getDataString());
    }

    @Test
    public void badLinksAndAMissingWhatsAppAreReported() throws Exception {
        ListView warranty = ctaList("shop17-2", R.id.drawer_list, 0, 2);
        // A null intent shows the tap started nothing; the reason comes as a toast.
        assertNull(tap(warranty, 0));
        assertEquals("The link is not valid.", ShadowToast.getTextOfLatestToast());

        ListView homeLiving = ctaList("shop-7", R.id.grid_list, 1, 3);
        // No WhatsApp app is registered in this test, so shop-7's first button starts nothing and
        // shows the toast.
        assertNull(tap(homeLiving, 0));
        assertEquals("Kamu belum memiliki WhatsApp", ShadowToast.getTextOfLatestToast());

        // Clearing the log makes the first web_view entry belong to this page.
        ShadowLog.clear();
        WebView web = find(page(openShop("shop17-1"), 2), WebView.class);
        // Page 2's bad link is never loaded, and the error goes only to the log.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals("The link is not valid.", ShadowLog.getLogsForTag("web_view").get(0).msg);
    }
}
