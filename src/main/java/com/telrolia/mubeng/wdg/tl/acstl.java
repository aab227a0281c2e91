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
 * TabLayout filled from AccountSettingTab values using the tab_act_stg_menu layout.
 */
public class acstl extends TabLayout {

    public acstl(Context context) {
        super(context);
    }

    public acstl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public acstl(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private void addTabItem(int title) {
        // Inflated parentless because setCustomView attaches the view to the tab.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_act_stg_menu, null);
        TextView tabMenuText = ((TextView) view.findViewById(R.id.tab_menu_text));
        tabMenuText.setText(getContext().getString(title));
        TabLayout.Tab tab = newTab();
        tab.setCustomView(view);
        addTab(tab);
    }

    /**
     * One tab per AccountSettingTab value in enum order; repeat calls add duplicate tabs.
     */
    public void populateTabs() {
        int l = AppHelper.AccountSettingTab.values().length;
        for (int x = 0; x < l; x++) {
            addTabItem(AppHelper.AccountSettingTab.values()[x].getTitleResId());
        }
    }

}
