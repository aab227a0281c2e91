/*
 * Hosts the search result pages in a ViewPager with a custom tab strip, and keeps pager, tabs and
 * tab colours in step. onCreate builds the pager adapter on the child fragment manager.
 * onCreateView binds the views, links pager and tabs in both directions, selects currentTab and
 * paints the tabs. Selecting a tab moves the pager without animation, stores the index and
 * restyles every tab. reloadCurrentTab asks the visible page to restart its product search.
 */
package com.telrolia.mubeng.search;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.adapter.TabsPagerAdapter;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.wdg.tl.SearchTabLayout;

public class SearchFragment extends Fragment {
    private static final String TAG = SearchFragment.class.getSimpleName();
    private View rootView;
    private SearchViews holder;
    private TabsPagerAdapter pagerAdapter;
    /**
     * Defaults to 0; the field outlives view recreation, so setupViews reselects the last tab the
     * user chose.
     */
    private int currentTab;

    // Highlights the selected tab and greys out the others
    private void updateTabStyles() {
        // For example, with the pager on item 1 and three tabs, tab 1 gets the themed colours and
        // tabs 0 and 2 get the inactive colour.
        int currentPosition = this.holder.pager.getCurrentItem();
        // The tab count comes from the SearchSortTab enum, not the adapter, so the layout must
        // hold at least that many tabs or getTabAt(i) fails.
        int tabCount = AppHelper.SearchSortTab.values().length;
        for (int i = 0; i < tabCount; i++) {
            // Each tab's custom view must contain both tab_menu_text and tab_menu_line.
            View customView = this.holder.tabLayout.getTabAt(i).getCustomView();
            TextView menu = (TextView) customView.findViewById(R.id.tab_menu_text);
            View menuLine = customView.findViewById(R.id.tab_menu_line);
            if (currentPosition == i) {
                AppHelper.setThemedTextColor(getContext(), menu);
                AppHelper.setThemedBackground(getContext(), menuLine);
            } else {
                menu.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.search_product_tab_inactive));
                menuLine.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.search_product_tab_inactive));
            }
        }
    }

    private void setupViews() {
        setupPager();
        // Runs after setupPager, so the selection listener already exists to move the pager and
        // record the tab.
        this.holder.tabLayout.getTabAt(this.currentTab).select();
        updateTabStyles();
    }

    private void setupPager() {
        this.holder.pager.setAdapter(this.pagerAdapter);
        // Builds the tab views before the pager listener is attached.
        this.holder.tabLayout.populateTabs();
        // Forwards pager swipes to the tab strip; the listener below handles the opposite
        // direction.
        this.holder.pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(this.holder.tabLayout));
        this.holder.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The false argument jumps straight to the page with no scroll animation.
                SearchFragment.this.holder.pager.setCurrentItem(tab.getPosition(), false);
                SearchFragment.this.currentTab = tab.getPosition();
                SearchFragment.this.updateTabStyles();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_search, container, false);
        this.holder = new SearchViews(this.rootView);
        this.rootView.setTag(this.holder);
        setupViews();
        return this.rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate rather than onCreateView, so the same adapter and its child-managed
        // pages survive view recreation.
        this.pagerAdapter = new TabsPagerAdapter(getChildFragmentManager());
    }

    public void reloadCurrentTab() {
        // Only a page that is a SearchProductFragment is reset; any other page type is left alone.
        Fragment page = this.pagerAdapter.getItem(this.holder.pager.getCurrentItem());
        if (page instanceof SearchProductFragment) {
            ((SearchProductFragment) page).resetProducts();
        }
    }

    public static class SearchViews {
        public final ViewPager pager;
        public final SearchTabLayout tabLayout;

        public SearchViews(View view) {
            this.pager = (ViewPager) view.findViewById(R.id.search_pager);
            this.tabLayout = (SearchTabLayout) view.findViewById(R.id.search_tab);
        }
    }
}
