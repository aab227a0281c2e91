/*
 * Turns each Listing in a shared list into a row holding its first image, its title and a price
 * line coloured by a theme colour chosen when the adapter is built. Views are looked up through an
 * ItemHolder that is also stored as the row's tag. Tapping a row starts ItmVActivity with that
 * listing's view id. The list is kept by reference and counted directly rather than through
 * ArrayAdapter's own storage.
 */
package com.telrolia.mubeng.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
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

public class ItemColorAdapter extends ArrayAdapter<Listing> {
    private Context context;
    private int layout;
    private ArrayList<Listing> items;
    /**
     * Index into AppHelper.ThemeColor.values(); it must be between zero and the number of theme
     * colours minus one, or binding any priced row throws.
     */
    private int colorIndex;

    public ItemColorAdapter(Context context, int resource, ArrayList<Listing> items, int colorIndex) {
        super(context, resource);
        this.context = context;
        this.layout = resource;
        this.items = items;
        this.colorIndex = colorIndex;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so title, image and detail are all set again below.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);

        // A fresh holder is built on every bind, repeating the three view lookups even for
        // recycled rows.
        ItemHolder holder = new ItemHolder(convertView);
        convertView.setTag(holder);

        Listing item = items.get(position);
        // Requires a non-empty images array.
        String url = AppHelper.listImageUrl + item.images[0];
        Glide.with(context).load(url).apply(AppHelper.defaultImageOptions()).into(holder.image);
        holder.title.setText(item.title);
        if (item.price > 0) {
            // Type 3 listings are priced per kilometre
            if (item.type == 3) {
                holder.detail.setText(String.format(Locale.getDefault(), context.getString(R.string.courrier_price_per_km), item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            } else {
                // For example, price 250 with currency "EUR" under a US default locale gives "EUR
                // 250".
                holder.detail.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            }
            holder.detail.setTextColor(ContextCompat.getColor(context, AppHelper.ThemeColor.values()[colorIndex].getColor()));
        } else {
            // The detail view keeps its visibility here, so an unpriced row still reserves the
            // price line's space.
            holder.detail.setText("");
        }

        // Re-registered on every bind so the click uses this call's position, not the one a
        // recycled row was first built for.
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

    /**
     * Groups the image, title and detail views of one row.
     */
    public static class ItemHolder {
        public final ImageView image;
        public final TextView title;
        public final TextView detail;

        public ItemHolder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            detail = (TextView) view.findViewById(R.id.detail);
        }
    }
}
