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
 * TabLayout filled from AccountTab values using the tab_ant_menu layout.
 */
public class actl extends TabLayout {
    public actl(Context context) {
        super(context);
    }

    public actl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public actl(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private void addTabItem(int title) {
        // No parent at inflation; the tab attaches the view when it is set as its custom view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_ant_menu, null);
        TextView tabMenuText = ((TextView) view.findViewById(R.id.tab_menu_text));
        tabMenuText.setText(getContext().getString(title));
        TabLayout.Tab tab = newTab();
        tab.setCustomView(view);
        addTab(tab);
    }

    /**
     * Adds tabs in AccountTab declaration order; calling twice doubles them.
     */
    public void populateTabs() {
        int l = AppHelper.AccountTab.values().length;
        for (int x = 0; x < l; x++) {
            addTabItem(AppHelper.AccountTab.values()[x].getTitleResId());
        }
    }
}
