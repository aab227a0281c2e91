/*
 * Shows Order rows for a DriverWaitingFragment, with the order number, supplier icon, creation
 * date and a currency-prefixed total price. The detail button always starts ordetact through the
 * host with requestCodePayment. It sends the order's uniqueId and sets driverFlagKey to 1, so the
 * fragment gets the result.
 */
package com.telrolia.mubeng.adapter.summary;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.ord.ordetact;
import com.telrolia.mubeng.driver.DriverWaitingFragment;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OrderDetailAdapter extends ArrayAdapter<Order> {

    private static final String TAG = OrderDetailAdapter.class.getSimpleName();

    private Context context;
    private int layoutId;
    private ArrayList<Order> items;
    private DriverWaitingFragment host;

    public OrderDetailAdapter(Context context, int resource, ArrayList<Order> list, DriverWaitingFragment host) {
        super(context, resource);

        this.context = context;
        this.layoutId = resource;
        this.items = list;
        this.host = host;
    }

    @Override
    public int getCount() {
        // The size comes from items, because the constructor gives the superclass no list.
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Order item = items.get(position);
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // Inflated without attaching to parent, as the list view adds the returned row itself.
            convertView = layoutInflater.inflate(this.layoutId, parent, false);
        }

        final DetailViewHolder holder = new DetailViewHolder(convertView);
        convertView.setTag(holder);

        // Set data
        holder.title.setText(item.orderNo);
        // The icon address is AppHelper.appIconUrl followed by supplierIcon, fetched by Glide with
        // the default image options.
        String url = AppHelper.appIconUrl + item.supplierIcon;
        Glide.with(this.context).load(url).apply(AppHelper.defaultImageOptions()).into(holder.icon);
        holder.date.setText(item.creationDate);

        NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
        // Example: currency "EUR" and totalPrice 2500 under a US default locale give "EUR 2,500".
        String strAmount = String.format(Locale.getDefault(), "%s %s", item.currency, nf.format(item.totalPrice));
        holder.total.setText(strAmount);

        // Set on every bind with the final item captured, so recycled rows open the order they now
        // display.
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getContext(), ordetact.class);
                intent.putExtra(AppHelper.selectedOrderIdKey, item.uniqueId);
                // Unlike the routing in OrderAdapter, this path has no status or category check
                // and always adds the driver flag value 1.
                intent.putExtra(AppHelper.driverFlagKey, 1);
                host.startActivityForResult(intent, AppHelper.requestCodePayment);

            }
        });

        // Themed on each bind, so both inflated and reused rows keep the colour.
        AppHelper.setThemedTextColor(this.context, holder.detailButton);

        return convertView;
    }

    public static class DetailViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final TextView date;
        public final TextView total;
        public final Button detailButton;

        public DetailViewHolder(View view) {
            this.icon = (ImageView) view.findViewById(R.id.icon);
            this.title = (TextView) view.findViewById(R.id.title_text);
            this.detailButton = (Button) view.findViewById(R.id.detail_text);
            this.date = (TextView) view.findViewById(R.id.date_text);
            this.total = (TextView) view.findViewById(R.id.total);
        }
    }
}
