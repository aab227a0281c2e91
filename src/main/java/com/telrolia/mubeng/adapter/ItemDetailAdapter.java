/*
 * Binds Listing rows into a layout with an image, a title and an optional price line, and opens
 * ItmVActivity for the tapped listing. The caller's list is the only data source, and the row's
 * child views are looked up on every bind. The first image is loaded through Glide from
 * AppHelper.listImageUrl.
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

public class ItemDetailAdapter extends ArrayAdapter<Listing> {
    private Context context;
    private int layoutResId;
    private ArrayList<Listing> items;


    public ItemDetailAdapter(Context context, int layoutResourceId, ArrayList<Listing> data) {
        // The base adapter gets no data, so getCount and getView rely on items.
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
    public View getView(final int position, View row, ViewGroup parent) {
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(layoutResId, parent, false);
        }

        ImageView image = (ImageView) row.findViewById(R.id.image);
        TextView top_text = (TextView) row.findViewById(R.id.top_text);
        TextView bottom_text = (TextView) row.findViewById(R.id.bottom_text);
        View bottom = row.findViewById(R.id.bottom);

        final Listing item = items.get(position);
        top_text.setText(item.title);
        // Only a positive price shows the bottom line. Type 3 uses the per-km format string with
        // currency and amount as its two arguments; other types print the currency, a space, and
        // the locale-formatted amount, e.g. Rp and 15000 give Rp 15,000 in an English locale.
        if (item.price > 0L) {
            if (item.type == 3) {
                bottom_text.setText(String.format(Locale.getDefault(), context.getString(R.string.courrier_price_per_km),
                        item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            } else
                bottom_text.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            bottom.setVisibility(View.VISIBLE);
        } else {
            bottom_text.setText("");
            // INVISIBLE rather than GONE keeps the bottom area's space, so rows with and without a
            // price stay the same height.
            bottom.setVisibility(View.INVISIBLE);
        }

        // The row reads images[0], so each listing must carry at least one image name, which is
        // appended to the base URL.
        String firstImageUrl = AppHelper.listImageUrl + items.get(position).images[0];
        Glide.with(context)
                .load(firstImageUrl)
                .apply(AppHelper.defaultImageOptions())
                .into(image);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(context, ItmVActivity.class);
                // The list is read again at click time by position, and the listing's viewUid is
                // passed under AppHelper.selectedListViewIdKey.
                intent.putExtra(AppHelper.selectedListViewIdKey, items.get(position).viewUid);
                context.startActivity(intent);
            }
        });
        return row;
    }


}
