package com.telrolia.mubeng.wdg.tl;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppHelper;

/**
 * TabLayout listing the search sort options from SearchSortTab as custom-view tabs.
 */
public class SearchTabLayout extends TabLayout {
    public SearchTabLayout(Context context) {
        super(context);
    }

    public SearchTabLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SearchTabLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private void addTabItem(int title) {
        // No parent is passed; the tab becomes the view's owner once it is set as the custom view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_search_menu, null);
        TextView tabMenuText = ((TextView) view.findViewById(R.id.tab_menu_text));
        tabMenuText.setText(getContext().getString(title));
        TabLayout.Tab tab = newTab();
        tab.setCustomView(view);
        addTab(tab);
    }

    /**
     * Tab order matches SearchSortTab declaration order, and each call appends a full new set of
     * tabs.
     */
    public void populateTabs() {
        int l = AppHelper.SearchSortTab.values().length;
        for (int x = 0; x < l; x++) {
            addTabItem(AppHelper.SearchSortTab.values()[x].getNameResId());
        }
    }
}
