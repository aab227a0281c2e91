/*
 * Hosts the account screen's tab pager and shows either it, a no-connection layout or a login
 * prompt. onCreateView builds a TabViews holder, and initViews creates the session, wires the
 * retry and login buttons and calls decideContent. When the device is connected and the user is
 * logged in, decideContent attaches the pager adapter, fills the tabs, links the pager and the tab
 * layout both ways, reselects the last chosen tab and restyles the tabs. A successful login
 * returns through onActivityResult and runs decideContent again.
 */
package com.telrolia.mubeng.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.aut.LgnAct;
import com.telrolia.mubeng.adapter.main.TabPagerAdapter;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.wdg.tl.actl;

public class AccountTabsFragment extends android.support.v4.app.Fragment {
    public static int tabIndex = 0;

    private static final String TAG = AccountTabsFragment.class.getSimpleName();

    private SessionPrefs session;
    /**
     * Index of the last selected tab, starting at 0; it persists across decideContent calls so the
     * same tab is reselected.
     */
    private int selectedTab;

    private View rootView;
    private TabViews views;
    private TabPagerAdapter pagerAdapter;

    /**
     * toolbarTitle is looked up in the host activity rather than in the fragment's view, so that
     * activity's layout must contain toolbar_title.
     */
    public static class TabViews {
        public final TextView toolbarTitle;
        public final ViewPager tabPager;
        public final actl tabLayout;

        public final RelativeLayout contentLayout;
        public final RelativeLayout noConnectionLayout;
        public final Button noConnectionButton;
        public final RelativeLayout needLoginLayout;
        public final Button needLoginButton;

        public TabViews(View view, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            tabPager = (ViewPager) view.findViewById(R.id.account_pager);
            tabLayout = (actl) view.findViewById(R.id.account_tab);

            contentLayout = (RelativeLayout) view.findViewById(R.id.main_layout);

            noConnectionLayout = (RelativeLayout) view.findViewById(R.id.no_connection_layout);
            noConnectionButton = (Button) view.findViewById(R.id.no_connection_button);

            needLoginLayout = (RelativeLayout) view.findViewById(R.id.need_login_layout);
            needLoginButton = (Button) view.findViewById(R.id.need_login_button);
        }
    }

    public AccountTabsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance with the child fragment manager, so the pages belong
        // to this fragment, and the same adapter is reused each time setupTabs runs.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_act, container, false);
        views = new TabViews(rootView, getActivity());
        rootView.setTag(views);

        initViews();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the login screen refreshes the content; any other result leaves
        // the login prompt showing.
        if (requestCode == AppHelper.defaultThemeIndex) {
            if (resultCode == Activity.RESULT_OK) {
                decideContent();
            }
        }
    }

    private void initViews() {
        views.toolbarTitle.setText(getString(R.string.account_toolbar_title));

        // Must be created before decideContent runs at the end of this method, since decideContent
        // reads the login state.
        session = new SessionPrefs(getActivity());

        views.needLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent loginIntent = new Intent(getActivity(), LgnAct.class);
                startActivityForResult(loginIntent, AppHelper.defaultThemeIndex);
            }
        });

        views.noConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decideContent();
            }
        });

        decideContent();
    }

    /**
     * Leaves exactly one of the three layouts visible. Connected and logged in shows the content,
     * connected but logged out shows the login prompt, and offline shows the retry layout.
     */
    private void decideContent() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (session.isLoggedIn()) {
                views.contentLayout.setVisibility(View.VISIBLE);
                views.noConnectionLayout.setVisibility(View.GONE);
                views.needLoginLayout.setVisibility(View.GONE);
                setupTabs();
                // Restores the last chosen tab; getTabAt must return a tab at this index once
                // populateTabs has run.
                views.tabLayout.getTabAt(selectedTab).select();
                updateTabStyles();
            } else {
                views.contentLayout.setVisibility(View.GONE);
                views.noConnectionLayout.setVisibility(View.GONE);
                views.needLoginLayout.setVisibility(View.VISIBLE);
            }
        } else {
            views.contentLayout.setVisibility(View.GONE);
            views.noConnectionLayout.setVisibility(View.VISIBLE);
            views.needLoginLayout.setVisibility(View.GONE);
        }
    }

    private void setupTabs() {
        views.tabPager.setAdapter(pagerAdapter);
        views.tabLayout.populateTabs();

        // Pager swipes move the tab indicator through this listener, and tab taps move the pager
        // through the one added next, keeping the two in step.
        views.tabPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(views.tabLayout));
        views.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Passing false jumps straight to the page without a smooth scroll; the index is
                // saved so decideContent can restore it later.
                views.tabPager.setCurrentItem(tab.getPosition(), false);
                selectedTab = tab.getPosition();
                updateTabStyles();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab p0) { }

            @Override
            public void onTabReselected(TabLayout.Tab p0) { }
        });
    }

    private void updateTabStyles() {
        // The styling follows the pager's current page rather than selectedTab.
        final int index = views.tabPager.getCurrentItem();
        // The loop covers AppHelper.AccountTab.values().length tabs, so the tab layout must hold
        // at least that many tabs or getTabAt would fail.
        final int tabSize = AppHelper.AccountTab.values().length;
        for (int i = 0; i < tabSize; i++) {
            // Every tab must have a custom view that contains tab_menu_text and tab_menu_line;
            // otherwise the lookups below fail.
            View base = views.tabLayout.getTabAt(i).getCustomView();
            TextView textView = (TextView) base.findViewById(R.id.tab_menu_text);
            View view = base.findViewById(R.id.tab_menu_line);

            if (index == i) {
                // selected tab uses the theme colors
                AppHelper.setThemedTextColor(getContext(), textView);
                AppHelper.setThemedBackground(getContext(), view);
            } else {
                // other tabs use the inactive colors
                textView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.account_tab_menu_text_inactive));
                textView.setBackgroundColor(Color.WHITE);
                view.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.account_tab_menu_line_inactive));
            }
        }
    }
}
