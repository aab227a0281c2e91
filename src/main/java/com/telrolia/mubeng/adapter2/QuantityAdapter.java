/*
 * Lists cart listings with an image, title, price and quantity stepper. Each change is written
 * into the listing's qty, and then the CartFragment is asked to recompute its subtotal. There is
 * no checkbox or delete, and the plus button's cap depends on the listing's quantity type. The
 * items list is the caller's own, so the fragment sees the changed quantities when it recomputes.
 */
package com.telrolia.mubeng.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.cart.CartFragment;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Listing;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class QuantityAdapter extends ArrayAdapter<Listing> {
    public static class QuantityViewHolder {
        public final ImageView image;
        public final TextView title;
        public final TextView price;
        public final TextView quantity;
        public final Button minusButton;
        public final Button plusButton;

        public QuantityViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            price = (TextView) view.findViewById(R.id.price);
            quantity = (TextView) view.findViewById(R.id.quantity);
            minusButton = (Button) view.findViewById(R.id.minus);
            plusButton = (Button) view.findViewById(R.id.plus);
        }
    }

    private Context context;
    private int layoutResId;
    private ArrayList<Listing> items;
    /**
     * Told after every minus or plus click, whether or not the count changed, to recompute the
     * subtotal.
     */
    private CartFragment listener;

    public QuantityAdapter(Context context, int layoutResId, ArrayList<Listing> items, CartFragment listener) {
        super(context, layoutResId);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Listing item = items.get(position);
        final QuantityViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }
        viewHolder = new QuantityViewHolder(convertView);
        convertView.setTag(viewHolder);
        // Listeners are bound on every call, for the item that the row shows now
        viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Lowers the shown count by one with a floor of zero: text 2 becomes 1 and
                    // item.qty becomes 1, while text 0 stays 0.
                    int qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                    if(qty > 0) {
                        viewHolder.quantity.setText(String.valueOf(--qty));
                    }
                    item.qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                } catch(NumberFormatException e) {
                    viewHolder.quantity.setText("0");
                }
                listener.updateSubtotal();
            }
        });
        viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // With maxQty 5, text 5 stays 5 for a listing with a quantity type set, but
                    // becomes 6 when useQuantity is TYPE_UNSET. Any count below the cap simply
                    // goes up by one.
                    int qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                    if(qty < item.maxQty) {
                        viewHolder.quantity.setText(String.valueOf(++qty));
                    } else if(item.useQuantity == Listing.TYPE_UNSET) {
                        // The maximum only applies to listings with a quantity type set
                        viewHolder.quantity.setText(String.valueOf(++qty));
                    }
                    item.qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                } catch(NumberFormatException e) {
                    viewHolder.quantity.setText("0");
                }
                // Also runs after a parse failure; in that case item.qty keeps its old value while
                // the text shows 0.
                listener.updateSubtotal();
            }
        });
        // Precondition: item.images must have at least one entry, or indexing it throws.
        String url = AppHelper.listImageUrl+item.images[0];
        Glide.with(context)
                .load(url)
                .apply(AppHelper.defaultImageOptions())
                .into(viewHolder.image);
        viewHolder.title.setText(item.title);
        viewHolder.price.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        // Quantity text is reset from item.qty on each bind, so a recycled row shows this
        // listing's count.
        viewHolder.quantity.setText(String.valueOf(item.qty));
        AppHelper.setThemedTextColor(context, viewHolder.price);
        return convertView;
    }
}
