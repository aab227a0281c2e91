/*
 * Lists Order rows for an OrderListFragment, each showing the order number, supplier icon and
 * name, creation date, and a status label from AppHelper.getOrderStatusText. The detail button
 * picks a target activity from category and orderStatus. It launches that activity through the
 * host with requestCodePayment, passing uniqueId under selectedOrderIdKey, so the fragment
 * receives the result.
 */
package com.telrolia.mubeng.adapter.main;

import android.app.Activity;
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
import com.telrolia.mubeng.act.ord.ordacpac;
import com.telrolia.mubeng.act.ord.ordcpact;
import com.telrolia.mubeng.act.ord.ordetact;
import com.telrolia.mubeng.account.OrderListFragment;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Order;

import java.util.ArrayList;

public class OrderAdapter extends ArrayAdapter<Order> {

    private static final String TAG = OrderAdapter.class.getSimpleName();

    private Context context;
    private int layoutId;
    private ArrayList<Order> items;
    private OrderListFragment host;

    public OrderAdapter(Context context, int resource, ArrayList<Order> list, OrderListFragment host) {
        super(context, resource);

        this.context = context;
        this.layoutId = resource;
        this.items = list;
        this.host = host;
    }

    @Override
    public int getCount() {
        // The row count follows items, which the superclass never receives.
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Order item = items.get(position);
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // Inflated only when no row is offered for reuse; the holder below then binds
            // whichever view is used.
            convertView = layoutInflater.inflate(this.layoutId, parent, false);
        }

        final OrderViewHolder holder = new OrderViewHolder(convertView);
        convertView.setTag(holder);

        // Set data
        holder.title.setText(item.orderNo);
        // The supplier icon address is AppHelper.appIconUrl plus the order's supplierIcon, loaded
        // by Glide with the default options.
        String url = AppHelper.appIconUrl + item.supplierIcon;
        Glide.with(context).load(url).apply(AppHelper.defaultImageOptions()).into(holder.icon);
        holder.dateText.setText(item.creationDate);
        holder.sellerName.setText(item.supplierName);

        String status = AppHelper.getOrderStatusText(item.orderStatus, getContext());
        holder.status.setText(status);

        // Replaced on each bind, and it captures the final item, so a recycled row routes by the
        // order it now displays.
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;

                // Category is checked first, so a category 5 order always opens ordetact whatever
                // its status. For example, category 5 with status 1 goes to ordetact. Any other
                // category with status 1 goes to ordcpact, with status 2 to ordacpac, and with any
                // other status, such as 3, to ordetact.
                if (item.category == 5) {

                    intent = new Intent(getContext(), ordetact.class);

                } else if (item.orderStatus == 1) {

                    intent = new Intent(getContext(), ordcpact.class);

                } else if (item.orderStatus == 2) {

                    intent = new Intent(getContext(), ordacpac.class);

                } else {
                    intent = new Intent(getContext(), ordetact.class);
                }

                // Every branch shares these extras and this request code, so a new branch only
                // needs its target class.
                intent.putExtra(AppHelper.selectedOrderIdKey, item.uniqueId);
                host.startActivityForResult(intent, AppHelper.requestCodePayment);

            }
        });

        // Applied on each bind, so reused rows keep the themed button text colour.
        AppHelper.setThemedTextColor(this.context, holder.detailButton);

        return convertView;
    }

    public static class OrderViewHolder {

        public final ImageView icon;
        public final TextView title;
        public final TextView status;
        public final Button detailButton;
        public final TextView dateText;
        public final TextView sellerName;

        public OrderViewHolder(View view) {
            this.icon = (ImageView)view.findViewById(R.id.icon);
            this.title = (TextView)view.findViewById(R.id.title_text);
            this.status = (TextView)view.findViewById(R.id.status);
            this.detailButton = (Button)view.findViewById(R.id.detail_text);
            this.dateText = (TextView)view.findViewById(R.id.date_text);
            this.sellerName = (TextView)view.findViewById(R.id.seller_name);
        }
    }
}
