/*
 * Robolectric tests that use each kind of shop navigation the way a user does and check the
 * component it shows. openShop and tapTab are package-private so that the other tests here reuse
 * them. Rows are tapped through the AdapterView shadow's item click, and tabs by clicking the tab
 * view itself.
 */
package com.telrolia.mubeng.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.ap.AppViewActivity;
import com.telrolia.mubeng.menu.MenuFragment;
import com.telrolia.mubeng.search.AppViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The taps: a drawer row, a list row, a grid cell and a tab each show their component. */
public class LayoutBuilderTapsTest extends ShopTest {

    /**
     * Passes the shop's app view id under selectedAppViewIdKey and returns only once the app_view
     * view exists.
     */
    static AppViewActivity openShop(String appViewUid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppViewActivity.class)
                .putExtra(AppHelper.selectedAppViewIdKey, appViewUid);
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class, intent).setup().get();
        await(() -> activity.findViewById(R.id.app_view) != null);
        return activity;
    }

    /** Taps the tab of that position as the user does (TabLayout's first child holds the tab views). */
    static void tapTab(View tabLayout, int position) {
        ((ViewGroup) ((ViewGroup) tabLayout).getChildAt(0)).getChildAt(position).performClick();
    }

    private static void tapRow(AppViewActivity activity, int listId, int position) {
        // performItemClick goes through the item click listener as a tap does, without needing the
        // row to be laid out.
        shadowOf((AdapterView<?>) activity.findViewById(listId)).performItemClick(position);
    }

    @Test
    public void aDrawerRowFillsTheContentFrame() throws Exception {
        AppViewActivity shop = openShop("shop-3");
        tapRow(shop, R.id.drawer_list, 2);
        // Row 2's component replaces the frame's earlier content, so the products shown before are
        // gone.
        await(() -> text(shop.findViewById(R.id.content_frame)).contains("Our cafe"));
        assertFalse(text(shop.findViewById(R.id.content_frame)).contains("Gayo coffee beans"));
    }

    @Test
    public void listAndGridTapsOpenTheComponentAndBackReturnsToTheList() throws Exception {
        AppViewActivity list = openShop("shop-4");
        tapRow(list, R.id.drawer_list, 1);
        // A list tap puts a MenuFragment in the container; back restores the AppViewFragment with
        // the drawer list visible.
        await(() -> list.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
        assertEquals("Opening hours\nLaundry Mon-Sat 08:00-17:00, salon by appointment.\n", text(list.findViewById(R.id.container)));
        list.onBackPressed();
        await(() -> list.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppViewFragment);
        assertEquals(View.VISIBLE, list.findViewById(R.id.drawer_list).getVisibility());

        AppViewActivity grid = openShop("shop-5");
        tapRow(grid, R.id.grid_list, 1);
        await(() -> grid.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
        // The grid works the same way: cell 1 shows its component in the container.
        assertTrue(text(grid.findViewById(R.id.container)).contains("Pick origin and destination on the map; the fare is per km."));
    }

    @Test
    public void aTabShowsItsPage() throws Exception {
        AppViewActivity shop = openShop("shop-1");
        ViewPager pager = (ViewPager) shop.findViewById(R.id.navigation_pager);
        TabLayout tabs = (TabLayout) shop.findViewById(R.id.navigation_layout);
        tapTab(tabs, 5);
        // The pager moves as soon as the tab is tapped, but the page's content arrives later.
        assertEquals(5, pager.getCurrentItem());
        await(() -> text(pager).contains("Find us"));
        int theme = AppHelper.getThemeColor(shop);
        // The selected tab's custom view takes the darkened theme colour, while an unselected one
        // keeps the plain theme colour.
        assertEquals(AppHelper.darkenColor(theme), ((ColorDrawable) tabs.getTabAt(5).getCustomView().getBackground()).getColor());
        assertEquals(theme, ((ColorDrawable) tabs.getTabAt(0).getCustomView().getBackground()).getColor());
    }
}
