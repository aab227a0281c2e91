/*
 * Hosts a pager of driver information pages under a custom tab strip, keeping the two in sync and
 * highlighting the selected tab in the theme color. onCreate creates the pager adapter from the
 * child fragment manager. onCreateView then builds the view holder and calls initViews, which sets
 * the toolbar title, wires the pager and tab listeners and selects the remembered tab.
 * updateTabStyles restyles every tab after each selection.
 */
package com.telrolia.mubeng.driver;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.adapter.summary.StatusPagerAdapter;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.wdg.tl.DriverInfoLayout;

public class DriverInfoFragment extends Fragment {

    /* Class debugging constant */
    @SuppressWarnings("unused")
    private static final String TAG = DriverInfoFragment.class.getSimpleName();

    /* Variable to access layout elements */
    private ViewHolder views;

    /* Variable to hold information of user session */
    private SessionPrefs session;

    /* Variable with the adapter of fragment pager */
    private StatusPagerAdapter adapter;

    private View view;
    /**
     * Position of the last tab the user chose; it starts at 0 and is kept only in this instance.
     */
    private int selectedTab;

    /**
     * Function to initiate view.
     */
    private void initViews() {
        views.toolbarTitle.setText(this.getString(R.string.driver_info_toolbar_title));

        this.session = new SessionPrefs(getActivity());
        setupPager();

        // setupPager must run first so the tabs exist for getTabAt. updateTabStyles is also called
        // directly, because selecting a tab that is already selected does not reach onTabSelected.
        views.tabLayout.getTabAt(selectedTab).select();
        updateTabStyles();
    }

    /**
     * Function to set up fragment pager.
     */
    private void setupPager() {
        // onCreate runs before onCreateView, so the adapter is already built when it is set here.
        views.pager.setAdapter(this.adapter);
        views.tabLayout.populateTabs();

        // Swiping the pager moves the tab selection through this listener, while the tab listener
        // below moves the pager.
        views.pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(views.tabLayout));
        views.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The pager jumps without smooth scrolling; its current item is set before
                // restyling because updateTabStyles reads it.
                views.pager.setCurrentItem(tab.getPosition(), false);
                selectedTab = tab.getPosition();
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

    /**
     * Function to update tab style and highlight tab from selected position.
     */
    private void updateTabStyles() {
        // The highlight follows the pager's current item rather than selectedTab; the two match
        // once onTabSelected has moved the pager.
        int position = views.pager.getCurrentItem();

        // The loop needs at least as many tabs as DriverInfoTab values, each with a custom view
        // that holds tab_menu_text and tab_menu_line.
        int tabCount = AppHelper.DriverInfoTab.values().length;
        for (int index = 0; index < tabCount; index++) {
            View tab = views.tabLayout.getTabAt(index).getCustomView();

            TextView textView = (TextView) tab.findViewById(R.id.tab_menu_text);
            View line = tab.findViewById(R.id.tab_menu_line);

            if (position == index) {
                AppHelper.setThemedTextColor(this.getContext(), textView);
                AppHelper.setThemedBackground(this.getContext(), line);
            } else {
                // Inactive tabs get the inactive text and line colors and a white text background,
                // which undoes the themed look of a tab that was selected before.
                textView.setTextColor(android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.driver_info_tab_menu_text_inactive));
                textView.setBackgroundColor(Color.WHITE);
                line.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.driver_info_tab_menu_line_inactive));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_driver_info, container, false);

        views = new ViewHolder(view, this.getActivity());
        view.setTag(views);

        initViews();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child fragment manager nests the pager's page fragments inside this fragment.
        this.adapter = new StatusPagerAdapter(this.getChildFragmentManager());
    }

    /**
     * Class to hold views of layout.
     */
    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final ViewPager pager;
        public final DriverInfoLayout tabLayout;

        public ViewHolder(View rootView, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            pager = (ViewPager) rootView.findViewById(R.id.driver_info_pager);
            tabLayout = (DriverInfoLayout) rootView.findViewById(R.id.driver_info_tab);
        }
    }

}
