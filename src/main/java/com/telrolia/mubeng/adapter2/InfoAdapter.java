/*
 * Shows Lookup entries as two-line rows, with the code as the title and the name as the detail.
 * The list is held by this adapter rather than by ArrayAdapter, so getCount and getView both read
 * items.
 */
package com.telrolia.mubeng.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.model.Lookup;

import java.util.ArrayList;

public class InfoAdapter extends ArrayAdapter<Lookup> {

    private static final String TAG = InfoAdapter.class.getSimpleName();

    public static class InfoViewHolder {
        public final TextView titleView;
        public final TextView detailView;

        public InfoViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.title);
            detailView = (TextView) view.findViewById(R.id.detail);
        }
    }

    private Context context;
    private int layoutResId;
    private ArrayList<Lookup> items;

    public InfoAdapter(Context context, int layoutResId, ArrayList<Lookup> items) {
        super(context, layoutResId);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Lookup item = items.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }
        // The holder is rebuilt on each call, whether or not the row is recycled, and both texts
        // are overwritten so no earlier entry's text remains.
        InfoViewHolder viewHolder = new InfoViewHolder(convertView);
        convertView.setTag(viewHolder);
        viewHolder.titleView.setText(item.code);
        viewHolder.detailView.setText(item.name);
        return convertView;
    }
}
