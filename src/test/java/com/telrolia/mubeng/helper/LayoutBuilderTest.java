/*
 * Robolectric tests of the screen shell built for each shop layout, of paging a product list with
 * Load more, and of a slider whose tap opens a component. Shops open through a private openShop
 * that waits for the app info. Slider timers are counted as live JVM threads named Timer-, the
 * name java.util.Timer gives its unnamed threads. This lets a test check that showing a slider
 * starts one timer and that leaving it ends that timer.
 */
package com.telrolia.mubeng.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.ap.AppViewActivity;
import com.telrolia.mubeng.menu.MenuFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LayoutBuilderTest extends ShopTest {

    private static AppViewActivity openShop(String appViewUid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppViewActivity.class)
                .putExtra(AppHelper.selectedAppViewIdKey, appViewUid);
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class, intent).setup().get();
        // The app info must be loaded before any shell view can be checked.
        await(() -> activity.getAppInfo() != null);
        await(() -> true);
        return activity;
    }

    /**
     * Depth-first search that skips hidden subtrees and returns the first visible reload_button,
     * or null.
     */
    private static Button visibleLoadMore(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == R.id.reload_button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = visibleLoadMore(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void eachLayoutCodeBuildsItsShell() throws Exception {
        // Each shop has its own layout and must build its own shell: tabs, content frame, drawer
        // list, grid or slider; shop-7 builds both a slider and a grid.
        assertNotNull(openShop("shop-2").findViewById(R.id.navigation_layout));
        assertNotNull(openShop("shop-3").findViewById(R.id.content_frame));
        assertNotNull(openShop("shop-4").findViewById(R.id.drawer_list));
        assertNotNull(openShop("shop-5").findViewById(R.id.grid_list));
        assertNotNull(openShop("shop-6").findViewById(R.id.slider_pager));
        Activity gridSlider = openShop("shop-7");
        assertNotNull(gridSlider.findViewById(R.id.slider_pager));
        assertNotNull(gridSlider.findViewById(R.id.grid_list));
    }

    @Test
    public void loadMoreAppendsTheNextPageOfAListUntilTheLast() throws Exception {
        Activity home = launch();
        // The first page's products must be shown before the Load more button is looked for.
        await(() -> text(home.getWindow().getDecorView()).contains("Cassava chips"));
        Button loadMore = visibleLoadMore(home.getWindow().getDecorView());
        assertEquals("Load more", loadMore.getText().toString());

        loadMore.performClick();
        await(() -> text(home.getWindow().getDecorView()).contains("Teak wall clock"));
        assertTrue(text(home.getWindow().getDecorView()).contains("Power bank 10000 mAh"));
        // Once the last page is in, the button becomes INVISIBLE rather than GONE, so it keeps its
        // space.
        assertEquals(View.INVISIBLE, loadMore.getVisibility());
    }

    /** The live timer threads, one per shown slider. */
    private static long timers() {
        // Counts every live thread named Timer-, including any from other code, so tests compare
        // against a count taken beforehand.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    /** The slide's component replaces the home, whose slider timer then ends. */
    @Test
    public void aSlideOpensTheComponentItNames() throws Exception {
        // Taken before the shop opens, so the difference is only this slider's timer.
        long timers = timers();
        AppViewActivity shop = openShop("shop-6");
        ViewPager slider = (ViewPager) shop.findViewById(R.id.slider_pager);
        await(() -> slider.getChildCount() > 0);
        assertEquals(timers + 1, timers());
        // Each page is added in front of the pages before it, so the first slide is the last child.
        slider.getChildAt(slider.getChildCount() - 1).performClick();
        // Tapping the slide puts a MenuFragment in the container; leaving the home ends its timer,
        // so the count returns to the earlier value.
        await(() -> shop.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
        assertTrue(text(shop.findViewById(R.id.container)).contains("Power bank 10000 mAh"));
        await(() -> timers() == timers);
    }
}
