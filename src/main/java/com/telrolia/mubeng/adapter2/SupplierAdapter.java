/*
 * Lists the cart grouped by supplier. Each row shows the supplier's round icon, name, city and a
 * radio button, plus a nested list of that supplier's listings driven by a CartAdapter. At most
 * one row is marked selected, tracked by selectedPosition. Tapping the row layout, radio button,
 * icon, name or city selects that row and redraws the list, so every radio button is reset from
 * the stored position. Callers read the choice through getSelectedPosition.
 */
package com.telrolia.mubeng.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Cart;

import java.util.ArrayList;

public class SupplierAdapter extends ArrayAdapter<Cart> {
    public static class SupplierViewHolder {
        public final RelativeLayout layout;
        public final RadioButton radioButton;
        public final ImageView icon;
        public final TextView name;
        public final TextView city;
        public final ListView itemList;

        public SupplierViewHolder(View view) {
            layout = (RelativeLayout) view.findViewById(R.id.supplier_layout);
            radioButton = (RadioButton) view.findViewById(R.id.radio_button);
            icon = (ImageView) view.findViewById(R.id.supplier_icon);
            name = (TextView) view.findViewById(R.id.supplier_name);
            city = (TextView) view.findViewById(R.id.supplier_city);
            itemList = (ListView) view.findViewById(R.id.list_item);
        }
    }

    private Context context;
    private int layoutResId;
    private ArrayList<Cart> suppliers;
    private int selectedPosition = -1;
    private StringRequest request;

    public SupplierAdapter(Context context, int layoutResId, ArrayList<Cart> suppliers, StringRequest request) {
        super(context, layoutResId);
        this.context = context;
        this.layoutResId = layoutResId;
        this.suppliers = suppliers;
        // Overrides the field's initial -1, so the first supplier is selected until the user picks
        // another.
        this.selectedPosition = 0;
        this.request = request;
    }

    /**
     * Redraws all rows so the earlier radio button is unchecked and the new one checked.
     */
    private void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Index into the suppliers list; it is 0 before any tap, which with an empty list points at no
     * supplier.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return suppliers.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Cart supplier = suppliers.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }
        SupplierViewHolder viewHolder = new SupplierViewHolder(convertView);
        convertView.setTag(viewHolder);
        // The icon name is joined directly onto the base icon URL.
        String url = AppHelper.appIconUrl + supplier.supplierIcon;
        final ImageView icon = viewHolder.icon;
        // Loads the icon as a bitmap and shows it as a rounded drawable
        Glide.with(context)
                .asBitmap()
                .load(url)
                .apply(AppHelper.centerCropImageOptions())
                .into(new BitmapImageViewTarget(icon) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Wraps the loaded bitmap so it is drawn as a circle, using the adapter
                        // context's resources.
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(SupplierAdapter.this.getContext().getResources(), resource);
                        drawable.setCircular(true);
                        icon.setImageDrawable(drawable);
                    }
                });
        viewHolder.name.setText(supplier.supplierName);
        viewHolder.city.setText(supplier.cityName);
        // A new CartAdapter is made on each bind, including after every selection redraw. It works
        // on supplier.items itself, so cart edits and deletions land in that supplier's list, and
        // every nested adapter starts with the same request.
        viewHolder.itemList.setAdapter(new CartAdapter(context, R.layout.licahi, supplier.items, request));
        // The radio state is set from the stored position rather than left from the tapped view.
        // This keeps a single checked radio across recycled rows.
        viewHolder.radioButton.setChecked(position == selectedPosition);
        viewHolder.layout.setTag(position);
        // Every clickable part selects the same row, so a tap anywhere on the supplier header
        // chooses it.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedPosition(position);
            }
        });
        viewHolder.radioButton.setTag(position);
        viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedPosition(position);
            }
        });
        viewHolder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedPosition(position);
            }
        });
        viewHolder.name.setTag(position);
        viewHolder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedPosition(position);
            }
        });
        viewHolder.city.setTag(position);
        viewHolder.city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedPosition(position);
            }
        });
        AppHelper.setThemedTextColor(context, viewHolder.city);
        AppHelper.setButtonThemeTint(context, viewHolder.radioButton);
        return convertView;
    }
}
