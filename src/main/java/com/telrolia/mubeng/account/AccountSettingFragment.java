/*
 * Builds the account settings screen: a pager of sections supplied by a SectionPagerAdapter,
 * paired with a tab strip whose active tab uses the themed colours and whose other tabs use fixed
 * inactive colours. onCreate makes the adapter. onCreateView then inflates the layout, gathers the
 * views into a ViewHolder and runs initToolbar, which sets the activity's toolbar title, starts a
 * SessionPrefs and calls setupTabs. setupTabs links the pager and tabs in both directions, selects
 * the tab stored in currentTab and restyles every tab. currentTab follows each tab selection, so a
 * view rebuilt while the fragment lives reopens on that tab.
 */
package com.telrolia.mubeng.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.adapter.main.SectionPagerAdapter;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.wdg.tl.acstl;

/**
 * AccountSettingFragment
 * Fragment for account setting section.
 */
public class AccountSettingFragment extends Fragment {
    private static final String TAG = AccountSettingFragment.class.getSimpleName();
    private ViewHolder holder;
    private SessionPrefs session;
    /**
     * Index of the selected tab: 0 at first, updated by the tab listener, and selected again when
     * the view is rebuilt.
     */
    private int currentTab;
    private SectionPagerAdapter adapter;
    private View rootView;

    /**
     * style for active and inactive tab menu
     */
    private void updateTabStyles() {
        // Each tab is compared with the pager's current page rather than the tab strip's
        // selection, which is why the tab listener moves the pager before it calls this method.
        int currentItem = holder.pager.getCurrentItem();
        // The loop count comes from the AccountSettingTab enum, so every position below it needs a
        // tab with a custom view that holds tab_menu_text and tab_menu_line.
        int numberOfTabs = AppHelper.AccountSettingTab.values().length;

        for (int i = 0; i < numberOfTabs; i++) {
            View tab = holder.tabLayout.getTabAt(i).getCustomView();

            TextView text = (TextView) tab.findViewById(R.id.tab_menu_text);
            View line = tab.findViewById(R.id.tab_menu_line);

            if (currentItem == i) {
                // active tab
                AppHelper.setThemedTextColor(getContext(), text);
                AppHelper.setThemedBackground(getContext(), line);
            } else {
                // inactive tab
                text.setTextColor(ContextCompat.getColor(getContext(),
                        R.color.account_setting_tab_menu_text_inactive));
                // Only the inactive branch sets a background on the text view, and it is plain
                // white.
                text.setBackgroundColor(Color.WHITE);

                line.setBackgroundColor(ContextCompat.getColor(getContext(),
                        R.color.account_setting_tab_menu_line_inactive));
            }
        }
    }

    /**
     * set toolbar title and initialize tabs
     */
    private void initToolbar() {
        holder.toolbarTitle.setText(getString(R.string.account_setting_toolbar_title));

        // start session manager
        session = new SessionPrefs(getActivity());

        setupTabs();
    }

    /**
     * setup tab menu
     */
    private void setupTabs() {
        setupPager();

        // updateTabStyles is called directly after select() so the tabs get styled even when the
        // selection does not change and the listener stays silent, as on a first build with
        // currentTab at 0.
        TabLayout.Tab tab = holder.tabLayout.getTabAt(currentTab);
        tab.select();
        updateTabStyles();
    }

    /**
     * changing the content when switching tabs
     */
    private void setupPager() {
        // The adapter is created in onCreate(Bundle), which has to run before onCreateView or this
        // would set a null adapter.
        holder.pager.setAdapter(adapter);
        holder.tabLayout.populateTabs();
        // Pager swipes reach the tab strip through this listener, and tab taps reach the pager
        // through the listener below, so the two stay in step whichever one the user touches.
        holder.pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(holder.tabLayout));
        holder.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // false turns off the page animation, and the page is set before updateTabStyles
                // reads getCurrentItem.
                holder.pager.setCurrentItem(tab.getPosition(), false);
                currentTab = tab.getPosition();

                updateTabStyles();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.frg_act_stg, container, false);

        // init view holder and tag
        holder = new ViewHolder(getActivity(), rootView);
        rootView.setTag(holder);

        initToolbar();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child fragment manager makes the section pages belong to this fragment rather than
        // to the activity.
        adapter = new SectionPagerAdapter(getChildFragmentManager());
    }

    /**
     * view holder for available views
     */
    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final ViewPager pager;
        public final acstl tabLayout;

        public ViewHolder(Activity activity, View itemView) {
            // The toolbar title is looked up in the host activity, not in the inflated layout, so
            // the activity's layout must contain toolbar_title.
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            pager = (ViewPager) itemView.findViewById(R.id.account_setting_pager);
            tabLayout = (acstl) itemView.findViewById(R.id.account_setting_tab);
        }
    }
}
