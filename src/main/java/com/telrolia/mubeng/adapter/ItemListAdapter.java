/*
 * Binds Listing rows with an image, a title and a price, and opens ItmVActivity for the tapped
 * listing. Each bind builds a view holder, sets the row's tag to it, and fills it from the listing
 * at that position, using the caller's list as the only data source.
 */
package com.telrolia.mubeng.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Listing;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ItemListAdapter extends ArrayAdapter<Listing> {
    private Context context;
    private int layoutResId;
    private ArrayList<Listing> items;


    public ItemListAdapter(Context context, int layoutResourceId, ArrayList<Listing> data) {
        super(context, layoutResourceId);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = data;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(layoutResId, parent, false);
        }
        // A new holder is looked up on every call, recycled or not, so the tag always matches the
        // current child views.
        ItemListViewHolder holder = new ItemListViewHolder(row);
        row.setTag(holder);
        final Listing item = items.get(position);

        //setup
        String image = AppHelper.listImageUrl + item.images[0];
        Glide.with(context)
                .load(image)
                .apply(AppHelper.defaultImageOptions())
                .into(holder.image);

        holder.title.setText(item.title);
        // A positive price becomes currency, a space and the locale-formatted amount, e.g. IDR and
        // 2500000 give IDR 2,500,000 in an English locale. The themed color is set only here, so a
        // recycled row without a price keeps whatever color it already had.
        if (item.price > 0) {
            holder.price.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            AppHelper.setThemedTextColor(context, holder.price);
        } else
            holder.price.setText(null);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(context, ItmVActivity.class);
                // The item captured at bind time supplies the viewUid, so the tap opens the
                // listing this row currently shows.
                intent.putExtra(AppHelper.selectedListViewIdKey, item.viewUid);
                context.startActivity(intent);
            }
        });
        return row;
    }


    /**
     * Caches the row's image, title and price views; the layout must use these ids with matching
     * view types.
     */
    public static class ItemListViewHolder {
        public final ImageView image;
        public final TextView title;
        public final TextView price;

        public ItemListViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            price = (TextView) view.findViewById(R.id.price);
        }
    }
}
