/*
 * Lists the lines of a delivery order, each row showing the line's image, title, currency-prefixed
 * price and quantity. Rows come from the list given to the constructor, and views are recycled
 * when the list view supplies one.
 */
package com.telrolia.mubeng.orderadapter;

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
import com.telrolia.mubeng.model.DeliveryOrder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OrderLineAdapter extends ArrayAdapter<DeliveryOrder> {

    private Context context;
    private int layoutResId;
    private ArrayList<DeliveryOrder> items;

    public OrderLineAdapter(Context context,
                            int layoutResId,
                            ArrayList<DeliveryOrder> items) {
        // The base class gets no items, so getCount and getView read from items, and the caller
        // must call notifyDataSetChanged after changing that list.
        super(context, layoutResId);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeliveryOrder line = this.items.get(position);

        // Reuses a recycled row when given; a new ViewHolder is still built each time, so every
        // row repeats the id lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }

        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        // The line's image path is appended to listImageUrl, e.g. "p.jpg" becomes listImageUrl +
        // "p.jpg".
        String imageUrl = AppHelper.listImageUrl + line.imageUrl;
        Glide.with(context)
                .load(imageUrl)
                .apply(AppHelper.defaultImageOptions())
                .into(viewHolder.image);

        viewHolder.title.setText(line.title);
        // Currency then price grouped by the default locale; under an English locale, currency
        // "USD" and price 15000 give "USD 15,000".
        viewHolder.price.setText(String.format(Locale.getDefault(),
                "%s %s",
                line.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(line.price)));
        // The string resource supplies the format pattern, so its placeholder must match the type
        // of quantity or String.format throws.
        viewHolder.quantity.setText(String.format(Locale.getDefault(),
                getContext().getString(R.string.order_detail_lines_quantity),
                line.quantity));
        // Applied after the text is set so the price always takes the theme color.
        AppHelper.setThemedTextColor(context, viewHolder.price);

        return convertView;
    }

    public static class ViewHolder {

        public final ImageView image;
        public final TextView title;
        public final TextView price;
        public final TextView quantity;

        public ViewHolder(View view) {
            this.image = (ImageView) view.findViewById(R.id.image);
            this.title = (TextView) view.findViewById(R.id.title);
            this.price = (TextView) view.findViewById(R.id.price);
            this.quantity = (TextView) view.findViewById(R.id.quantity);
        }
    }
}
