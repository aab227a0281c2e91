/*
 * Builds one row per Review. The reviewer photo comes from AppHelper.userPhotoUrl and is drawn as
 * a circle, name and comment are set as text, and AppHelper.showRatingStars fills ratingLayout. Up
 * to five image slots load from AppHelper.reviewImageUrl. Rows are recycled, so each call writes
 * every view again, and the slots past a review's images are hidden rather than left showing an
 * earlier review's picture. getCount reads items because the ArrayAdapter is built without a list.
 */
package com.telrolia.mubeng.adapter3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Review;

import java.util.ArrayList;

/**
 * Backs a list of reviews: reviewer photo and name, rating stars, comment and up to five images.
 * The rating stars need an Activity, so the adapter must be built with an Activity context.
 */
public class ReviewWithImagesAdapter extends ArrayAdapter<Review> {

    /**
     * getView casts this to Activity, so passing an application or service context makes that cast
     * throw ClassCastException.
     */
    private Context context;
    private int layoutId;
    private ArrayList<Review> items;

    public ReviewWithImagesAdapter(Context context, int resource, ArrayList<Review> list) {
        super(context, resource);

        this.context = context;
        this.layoutId = resource;
        this.items = list;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Review item = items.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(this.layoutId, parent, false);
        }

        final ReviewViewHolder holder = new ReviewViewHolder(convertView);
        convertView.setTag(holder);

        // asBitmap hands a Bitmap to the custom target, so setResource can wrap it in a circular
        // RoundedBitmapDrawable instead of showing the square image; targeting holder.photo ties
        // the load to that view.
        Glide.with(context)
                .asBitmap()
                .load(AppHelper.userPhotoUrl + item.photoUrl)
                .apply(AppHelper.centerCropImageOptions())
                .into(new BitmapImageViewTarget(holder.photo) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        drawable.setCircular(true);
                        holder.photo.setImageDrawable(drawable);
                    }
                });
        holder.name.setText(item.reviewerName);
        AppHelper.showRatingStars((Activity) context, holder.ratingLayout, item.rating);
        holder.comment.setText(item.comment);

        // Slots past the number of images are hidden; a recycled row shows them again as needed.
        for (int i = 0; i < holder.images.length; i++) {
            // Example: three imageUrls fill slots 0 to 2 and hide slots 3 and 4; with more than
            // five URLs only the first five show, because the loop runs over the five slots.
            if (i < item.imageUrls.size()) {
                holder.images[i].setVisibility(View.VISIBLE);
                Glide.with(context).load(AppHelper.reviewImageUrl + item.imageUrls.get(i))
                        .apply(AppHelper.defaultImageOptions()).into(holder.images[i]);
            } else {
                holder.images[i].setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    public static class ReviewViewHolder {

        public final ImageView photo;
        public final TextView name;
        public final LinearLayout ratingLayout;
        public final TextView comment;
        public final ImageView[] images;

        public ReviewViewHolder(View view) {
            this.photo = (ImageView) view.findViewById(R.id.photo);
            this.name = (TextView) view.findViewById(R.id.name);
            this.ratingLayout = (LinearLayout) view.findViewById(R.id.rating_layout);
            this.comment = (TextView) view.findViewById(R.id.comment);
            // The array order decides placement: imageUrls index i always goes to images[i], so
            // image is the first slot and image5 the last.
            this.images = new ImageView[] {
                    (ImageView) view.findViewById(R.id.image),
                    (ImageView) view.findViewById(R.id.image2),
                    (ImageView) view.findViewById(R.id.image3),
                    (ImageView) view.findViewById(R.id.image4),
                    (ImageView) view.findViewById(R.id.image5)
            };
        }
    }
}
