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
 * TabLayout whose tabs come from the DriverInfoTab values, each with a custom inflated view.
 */
public class DriverInfoLayout extends TabLayout {
    public DriverInfoLayout(Context context) {
        super(context);
    }

    public DriverInfoLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DriverInfoLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private void addTabItem(int title) {
        // Inflated without a parent because the tab takes ownership of the view through
        // setCustomView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_driver_info, null);
        TextView tabMenuText = ((TextView) view.findViewById(R.id.tab_menu_text));
        tabMenuText.setText(getContext().getString(title));
        TabLayout.Tab tab = newTab();
        tab.setCustomView(view);
        addTab(tab);
    }

    /**
     * Adds one tab per DriverInfoTab value in declaration order; calling it again appends
     * duplicates.
     */
    public void populateTabs() {
        int l = AppHelper.DriverInfoTab.values().length;
        for (int x = 0; x < l; x++) {
            addTabItem(AppHelper.DriverInfoTab.values()[x].getTitleResId());
        }
    }
}
