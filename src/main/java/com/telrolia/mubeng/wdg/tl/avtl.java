package com.telrolia.mubeng.wdg.tl;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.AppInfo;

import java.util.Locale;

/**
 * TabLayout built from the components of an AppInfo, each tab showing a name, optional list count
 * and a remotely loaded icon.
 */
public class avtl extends TabLayout {
    private Context context;

    public avtl(Context context) {
        super(context);
        this.context = context;
    }

    public avtl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    public avtl(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
    }

    private void addMenuItem(AppInfo appInfo, int position) {
        // A null entry in components is skipped, so the tab count can be smaller than the list
        // size and tab positions then stop matching component indexes.
        com.telrolia.mubeng.model.Component component = appInfo.components.get(position);
        if (null == component)
            return;
        View view = LayoutInflater.from(getContext()).inflate(R.layout.ap_view_menu_icn, null);
        TextView menuName = ((TextView) view.findViewById(R.id.tab_menu_text));
        menuName.setText(component.name);
        TextView listNumber = ((TextView) view.findViewById(R.id.tab_menu_text_num));
        // The count badge appears only when the app has numList set to 1 and the component's
        // category is 1; otherwise it is removed from layout.
        if (appInfo.numList == 1 && component.category == 1) {
            listNumber.setVisibility(View.VISIBLE);
            listNumber.setText(String.format(Locale.getDefault(), context.getString(R.string.list_count), component.listCount));
        } else {
            listNumber.setVisibility(View.GONE);
        }

        // Custom text colour applies only to premium apps, and -1 in colorFont means keep the
        // layout's colour.
        if (appInfo.premium && appInfo.colorFont != -1) {
            menuName.setTextColor(appInfo.colorFont);
            listNumber.setTextColor(appInfo.colorFont);
        }

        ImageView iconView = (ImageView) view.findViewById(R.id.tab_menu_icon);

        // Icon URL is the fixed base plus the component's icon value, so icon must be a path
        // relative to that base.
        String imageUrl = AppHelper.compIconUrl + component.icon;
        Glide.with(context)
                .load(imageUrl)
                .apply(AppHelper.defaultImageOptions())
                .into(iconView);

        TabLayout.Tab tab = newTab();
        tab.setCustomView(view);
        addTab(tab);
    }

    /**
     * Size is read once before the loop; components must not change while tabs are being added.
     */
    public void addAllMenuItems(AppInfo appInfo) {
        int l = appInfo.components.size();
        for (int x = 0; x < l; x++) {
            addMenuItem(appInfo, x);
        }
    }
}
