/*
 * Presents a read-only list of Order rows for a DriverHistoryFragment. Each row shows the order
 * number, supplier icon, creation date and a currency-prefixed total price, with no click
 * handling. getCount and getView both read the caller's items list.
 */
package com.telrolia.mubeng.adapter.summary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.driver.DriverHistoryFragment;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OrderSummaryAdapter extends ArrayAdapter<Order> {

    private static final String TAG = OrderSummaryAdapter.class.getSimpleName();

    private Context context;
    private int layoutId;
    private ArrayList<Order> items;
    private DriverHistoryFragment host;

    public OrderSummaryAdapter(Context context, int resource, ArrayList<Order> list, DriverHistoryFragment host) {
        super(context, resource);

        this.context = context;
        this.layoutId = resource;
        this.items = list;
        this.host = host;
    }

    @Override
    public int getCount() {
        // The superclass gets no list from the constructor, so the count must come from items.
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Order item = items.get(position);
        if (convertView == null) {
            // A new row is inflated only when nothing is offered for reuse; the holder below then
            // binds whichever view is used.
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            convertView = layoutInflater.inflate(this.layoutId, parent, false);
        }

        final SummaryViewHolder holder = new SummaryViewHolder(convertView);
        convertView.setTag(holder);

        // Set data
        holder.title.setText(item.orderNo);
        String url = AppHelper.appIconUrl + item.supplierIcon;
        // The icon address joins AppHelper.appIconUrl and supplierIcon, and Glide loads it
        // asynchronously with the default options.
        Glide.with(this.context).load(url).apply(AppHelper.defaultImageOptions()).into(holder.icon);
        holder.date.setText(item.creationDate);

        NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
        // The number uses the default locale's grouping. For instance, currency "USD" and
        // totalPrice 980.25 under a US locale give "USD 980.25".
        String strAmount = String.format(Locale.getDefault(), "%s %s", item.currency, nf.format(item.totalPrice));
        holder.total.setText(strAmount);

        return convertView;
    }

    public static class SummaryViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final TextView date;
        public final TextView total;

        /**
         * Looks up the four views by id and casts each to its widget type, so a layout whose ids
         * point to other widget types fails here with a ClassCastException.
         */
        public SummaryViewHolder(View view) {
            this.icon = (ImageView) view.findViewById(R.id.icon);
            this.title = (TextView) view.findViewById(R.id.title_text);
            this.date = (TextView) view.findViewById(R.id.date_text);
            this.total = (TextView) view.findViewById(R.id.total);
        }
    }
}
