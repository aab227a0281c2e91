/*
 * Fills one list row per Component from the AppInfo's component list, showing the icon loaded from
 * the component icon URL, the name and, when the config asks for it, a list count. numList equal
 * to 1 enables the count for category-1 components, and a premium config whose colorFont is not -1
 * applies that colour to both texts. The list comes from the config by reference.
 */
package com.telrolia.mubeng.adapter.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.AppInfo;
import com.telrolia.mubeng.model.Component;

import java.util.ArrayList;
import java.util.Locale;

public class ComponentListAdapter extends ArrayAdapter<Component> {

    private Context context;
    private int layout;
    private ArrayList<Component> items;
    private AppInfo config;

    public ComponentListAdapter(Context context, int rowLayoutId, AppInfo config) {
        super(context, rowLayoutId);
        this.context = context;
        layout = rowLayoutId;
        this.config = config;
        // No copy is made, so the adapter always counts the config's current list.
        items = config.components;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Component item = items.get(position);
        // A supplied convertView is reused, so each view below is rebound on every call.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);

        ComponentCellHolder holder = new ComponentCellHolder(convertView);
        convertView.setTag(holder);

        String url = AppHelper.compIconUrl + item.icon;
        Glide.with(context).load(url).apply(AppHelper.defaultImageOptions()).into(holder.icon);

        holder.text.setText(item.name);

        // Both conditions are needed; e.g. with numList 1, a category-1 component with listCount 3
        // shows its count, while any other category hides it.
        if (config.numList == 1 && item.category == 1) {
            holder.textNum.setVisibility(View.VISIBLE);
            holder.textNum.setText(String.format(Locale.getDefault(), context.getString(R.string.list_count), item.listCount));
        } else {
            // GONE removes the count from layout so it leaves no gap.
            holder.textNum.setVisibility(View.GONE);
        }

        // -1 is the "no custom colour" value; otherwise the int goes straight to setTextColor.
        if (config.premium && config.colorFont != -1) {
            holder.text.setTextColor(config.colorFont);
            holder.textNum.setTextColor(config.colorFont);
        }

        return convertView;
    }

    /**
     * Groups a row's icon, name and count views.
     */
    public static class ComponentCellHolder {
        public final ImageView icon;
        public final TextView text;
        public final TextView textNum;

        public ComponentCellHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.component_icon);
            text = (TextView) view.findViewById(R.id.component_text);
            textNum = (TextView) view.findViewById(R.id.component_text_num);
        }
    }
}
