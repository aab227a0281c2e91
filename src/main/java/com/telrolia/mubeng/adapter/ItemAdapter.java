/*
 * Binds each Listing in a caller-supplied list to a row showing its first image, title and
 * formatted price, and opens ItmVActivity for that listing when the row is tapped. The list is
 * kept by reference and never handed to ArrayAdapter, so getCount and getView read it directly and
 * later changes show on the next refresh.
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

public class ItemAdapter extends ArrayAdapter<Listing> {

    private Context context;
    private int layout;
    private ArrayList<Listing> items;

    public ItemAdapter(Context context, int resource, ArrayList<Listing> items) {
        // The superclass gets no items; counting and lookup go only through the items field.
        super(context, resource);
        this.context = context;
        this.layout = resource;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row may be passed in, so every view below is set on each call to clear what
        // an earlier listing left behind.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);

        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView price = (TextView) convertView.findViewById(R.id.price);

        Listing item = items.get(position);
        title.setText(item.title);
        if (item.price > 0) {
            // Type 3 listings are priced per kilometre
            if (item.type == 3) {
                price.setText(String.format(Locale.getDefault(), context.getString(R.string.courrier_price_per_km), item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            } else {
                // For price 1500 and currency "USD" under a US default locale this yields "USD
                // 1,500".
                price.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            }
            AppHelper.setThemedTextColor(getContext(), price);
            price.setVisibility(View.VISIBLE);
        } else {
            price.setText("");
            // INVISIBLE keeps the price's space, so unpriced rows keep the same height as priced
            // ones; clearing the text stops a recycled row showing a stale price.
            price.setVisibility(View.INVISIBLE);
        }
        // Needs at least one image name, since index 0 is read unconditionally.
        String url = AppHelper.listImageUrl + items.get(position).images[0];
        Glide.with(context).load(url).apply(AppHelper.defaultImageOptions()).into(image);

        // The listener is replaced on every bind, so a recycled row opens the listing now at its
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ItmVActivity.class);
                intent.putExtra(AppHelper.selectedListViewIdKey, items.get(position).viewUid);
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
