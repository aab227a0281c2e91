/*
 * Shows each Listing as a single image tile and opens ItmVActivity with that listing's viewUid
 * when the tile is tapped. Rows are inflated once and recycled. The caller's list backs the count
 * and every bind.
 */
package com.telrolia.mubeng.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Listing;

import java.util.ArrayList;

public class ItemImageAdapter extends ArrayAdapter<Listing> {
    private Context context;
    private int layoutResId;
    private ArrayList<Listing> items;


    public ItemImageAdapter(Context context, int layoutResourceId, ArrayList<Listing> data) {
        super(context, layoutResourceId);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = data;
    }


    @Override
    public int getCount() {
        // The count comes from the caller's list, because the super constructor was given none.
        return items.size();
    }


    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(layoutResId, parent, false);
        }
        ImageView imageView = (ImageView) row.findViewById(R.id.image);
        // Requires a non-empty images array; only the first entry is shown, appended to
        // AppHelper.listImageUrl and loaded with Glide's default options from AppHelper.
        String image = AppHelper.listImageUrl + items.get(position).images[0];
        Glide.with(context)
                .load(image)
                .apply(AppHelper.defaultImageOptions())
                .into(imageView);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(context, ItmVActivity.class);
                // The listing is looked up again by the captured position when the tap happens,
                // not at bind time.
                intent.putExtra(AppHelper.selectedListViewIdKey, items.get(position).viewUid);
                context.startActivity(intent);
            }
        });
        return row;
    }
}
