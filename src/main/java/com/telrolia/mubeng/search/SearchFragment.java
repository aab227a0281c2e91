package com.telrolia.mubeng.search;

import android.os.Bundle;
import android.support.design.widget.p;
import android.support.v4.app.i;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.adapter.TabsPagerAdapter;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.wdg.tl.SearchTabLayout;

public class SearchFragment extends i {
    private static final String TAG = "a";
    private View rootView;
    private SearchViews holder;
    private TabsPagerAdapter pagerAdapter;
    private int currentTab;

    // Highlights the selected tab and greys out the others
    private void updateTabStyles() {
        int currentPosition = this.holder.pager.getCurrentItem();
        // The tab count comes from the SearchSortTab enum, not the adapter, so the layout must
        // hold at least that many tabs or a(i) fails.
        int tabCount = AppHelper.SearchSortTab.values().length;
        for (int i = 0; i < tabCount; i++) {
            View customView = this.holder.tabLayout.a(i).a();
            TextView menu = (TextView) customView.findViewById(R.id.tab_menu_text);
            View menuLine = customView.findViewById(R.id.tab_menu_line);
            if (currentPosition == i) {
                AppHelper.setThemedTextColor(l(), menu);
                AppHelper.setThemedBackground(l(), menuLine);
            } else {
                menu.setTextColor(android.support.v4.a.b.c(l(), R.color.search_product_tab_inactive));
                menuLine.setBackgroundColor(android.support.v4.a.b.c(l(), R.color.search_product_tab_inactive));
            }
        }
    }

    private void setupViews() {
        setupPager();
        // Selects the tab saved in currentTab after the pager is wired, so the selection also
        // moves the pager.
        this.holder.tabLayout.a(this.currentTab).e();
        updateTabStyles();
    }

    private void setupPager() {
        this.holder.pager.setAdapter(this.pagerAdapter);
        // Clears any tabs before the pager listener is attached, so a rebuilt view does not keep
        // stale listeners.
        this.holder.tabLayout.d();
        this.holder.pager.a(new p.f(this.holder.tabLayout));
        this.holder.tabLayout.a(new p.b() {
            @Override
            public void b(p.e tab) {
            }

            @Override
            public void c(p.e tab) {
            }

            @Override
            public void a(p.e tab) {
                // Jumps without animation; the tab index is used directly as the pager position,
                // so both must share one order.
                SearchFragment.this.holder.pager.a(tab.c(), false);
                SearchFragment.this.currentTab = tab.c();
                SearchFragment.this.updateTabStyles();
            }
        });
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_search, container, false);
        this.holder = new SearchViews(this.rootView);
        this.rootView.setTag(this.holder);
        setupViews();
        return this.rootView;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // The adapter is built in the create step, before any view exists, so it survives view
        // recreation while the fragment lives.
        this.pagerAdapter = new TabsPagerAdapter(q());
    }

    public void reloadCurrentTab() {
        // Only product pages can be reset; other page types are left untouched.
        i page = this.pagerAdapter.a(this.holder.pager.getCurrentItem());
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
