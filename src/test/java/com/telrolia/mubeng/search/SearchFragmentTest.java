/*
 * Tests the product search: a query typed in the home toolbar's search item starts SearchAct,
 * whose container fragment holds one child fragment per AppHelper.SearchSortTab. tab finds a
 * sort's page by matching the child fragments against sort.getFragment(), titles reads the titles
 * of its product grid, and searchView walks the view tree depth first for the first SearchView.
 * The single test checks each sort order, load more, opening a hit, a query superseded by a later
 * one, and a query with no hits.
 */
package com.telrolia.mubeng.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;
import com.telrolia.mubeng.act.ap.AppViewActivity;
import com.telrolia.mubeng.act.ap.SearchAct;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.helper.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The home's toolbar search, the four sort tabs, load more, a tap and no hits. */
public class SearchFragmentTest extends ShopTest {

    private static View tab(SearchAct search, AppHelper.SearchSortTab sort) {
        // Pages are matched by identity, so getFragment must return the very instance that was
        // added; get() throws when no page matches.
        return search.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments().stream()
                .filter(page -> page == sort.getFragment()).findFirst().get().getView();
    }

    /** The titles shown in a sort tab's grid, one per line. */
    private static String titles(SearchAct search, AppHelper.SearchSortTab sort) {
        ViewGroup grid = (ViewGroup) tab(search, sort).findViewById(R.id.search_product_grid);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.append(text(grid.getChildAt(i).findViewById(R.id.title)));
        }
        return titles.toString();
    }

    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        // Plain views fail the loop condition at once and return null, so the first SearchView in
        // depth-first order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void toolbarSearchShowsTheShopsHitsPerSortOrderPageByPage() throws Exception {
        AppViewActivity home = (AppViewActivity) launch();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        // The search item is awaited until present and visible, since the toolbar menu may not be
        // built when the activity starts.
        await(() -> toolbar.getMenu().findItem(R.id.search) != null && toolbar.getMenu().findItem(R.id.search).isVisible());
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.search);
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery("o", true);

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchAct.class.getName(), started.getComponent().getClassName());
        SearchAct search = Robolectric.buildActivity(SearchAct.class, started).setup().get();
        // Popular shows four hits on the first page; load more adds the remaining two.
        String popular = "Gayo coffee beans 250 g\nPower bank 10000 mAh\nPickup delivery from our depot\nTeak wall clock\n";
        await(() -> titles(search, AppHelper.SearchSortTab.POPULAR).equals(popular));
        assertEquals("Popular\nLatest\nCheapest\nMost Expensive\n", text(search.findViewById(R.id.search_tab)));
        assertEquals("Which power bank to buy\nNew roast arrived\nPickup delivery from our depot\nTeak wall clock\n",
                titles(search, AppHelper.SearchSortTab.LATEST));

        View loadMore = tab(search, AppHelper.SearchSortTab.POPULAR).findViewById(R.id.search_product_reload_button);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        await(() -> titles(search, AppHelper.SearchSortTab.POPULAR).equals(popular + "Which power bank to buy\nNew roast arrived\n"));
        // After the second page the button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, loadMore.getVisibility());

        // The tab strip's first child holds the tab views, so index 2 is Cheapest and 3 Most
        // Expensive, matching the labels checked above.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) search.findViewById(R.id.search_tab)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        await(() -> titles(search, AppHelper.SearchSortTab.CHEAPEST).equals(
                "Which power bank to buy\nNew roast arrived\nPickup delivery from our depot\nGayo coffee beans 250 g\n"));
        tabs.getChildAt(3).performClick();
        await(() -> titles(search, AppHelper.SearchSortTab.MOST_EXPENSIVE).equals(
                "Teak wall clock\nPower bank 10000 mAh\nGayo coffee beans 250 g\nPickup delivery from our depot\n"));

        ((ViewGroup) tab(search, AppHelper.SearchSortTab.MOST_EXPENSIVE).findViewById(R.id.search_product_grid)).getChildAt(1).performClick();
        Intent item = shadowOf(search).getNextStartedActivity();
        assertEquals(ItmVActivity.class.getName(), item.getComponent().getClassName());
        // Child 1 of the most-expensive grid is its second title, the power bank, whose id is p-5.
        assertEquals("p-5", item.getStringExtra(AppHelper.selectedListViewIdKey));

        SearchView query = searchView(search.getWindow().getDecorView());
        query.setQuery("power", true);
        query.setQuery("coffee", true); // sent while the query before it still loads: only its own hits show
        await(() -> titles(search, AppHelper.SearchSortTab.MOST_EXPENSIVE).equals("Gayo coffee beans 250 g\n"));
        Thread.sleep(500); // the earlier query's answer would be in by now
        await(() -> true);
        assertEquals("Gayo coffee beans 250 g\n", titles(search, AppHelper.SearchSortTab.MOST_EXPENSIVE));

        query.setQuery("zzz", true);
        View empty = tab(search, AppHelper.SearchSortTab.MOST_EXPENSIVE).findViewById(R.id.text_no_product);
        // A query with no hits shows the empty-result text in the tab.
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(search.getString(R.string.fragment_search_product_empty), text(empty).trim());
    }
}
