/*
 * Fills a list with one row per entry of counts and labels each row with the star value
 * counts.length - position, so with five counts index 0 reads 5 and index 4 reads 1. Every row's
 * ProgressBar uses maxCount as its maximum, so each bar is drawn relative to the count passed in
 * as the highest. The ArrayAdapter is built without items, so getCount comes from counts.
 */
package com.telrolia.mubeng.adapter3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrolia.mubeng.R;

/**
 * Backs the rating summary: one row per star value, from 5 stars at index 0 down to 1 star, each
 * with a bar whose length is its count relative to the highest count.
 */
public class RatingAdapter extends ArrayAdapter<Integer> {

    private int layoutId;
    private int[] counts;
    private int maxCount;

    public RatingAdapter(Context context, int resource, int[] counts, int maxCount) {
        super(context, resource);

        this.layoutId = resource;
        this.counts = counts;
        this.maxCount = maxCount;
    }

    @Override
    public int getCount() {
        return this.counts.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(this.layoutId, parent, false);
        }

        final RatingViewHolder holder = new RatingViewHolder(convertView);
        convertView.setTag(holder);

        // Example: with five counts, position 1 shows star 4 and a bar at counts[1] out of
        // maxCount; a maxCount of zero leaves every bar empty, since progress is clamped to the
        // maximum.
        holder.star.setText(String.valueOf(counts.length - position));
        holder.bar.setMax(maxCount);
        holder.bar.setProgress(counts[position]);
        holder.count.setText(String.valueOf(counts[position]));

        return convertView;
    }

    public static class RatingViewHolder {

        public final TextView star;
        public final ProgressBar bar;
        public final TextView count;

        public RatingViewHolder(View view) {
            this.star = (TextView) view.findViewById(R.id.star);
            this.bar = (ProgressBar) view.findViewById(R.id.bar);
            this.count = (TextView) view.findViewById(R.id.count);
        }
    }
}
