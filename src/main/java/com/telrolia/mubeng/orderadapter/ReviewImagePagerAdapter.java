/*
 * Drives a horizontal pager of image slots for a review, one page per URI entry, and null entries
 * stay as empty slots with the layout's default image. A tap on any slot saves that slot's index
 * in the review fragment and opens the image cropper with aspect ratio and output size taken from
 * integer resources. The fragment then receives the cropped result.
 */
package com.telrolia.mubeng.orderadapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.order.GiveReviewFragment;

public class ReviewImagePagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Slot array whose length fixes the page count; entries may be null.
     */
    private Uri[] images;
    /**
     * Review fragment that takes the tapped index and the crop result.
     */
    private GiveReviewFragment cropListener;

    public ReviewImagePagerAdapter(Context context, Uri[] images, GiveReviewFragment cropListener) {
        this.context = context;
        this.images = images;
        this.cropListener = cropListener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Object instantiateItem(final ViewGroup parent, final int position) {
        View view = inflater.inflate(R.layout.lirdgrim, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // A null URI keeps the layout's placeholder; a set one is stretched with FIT_XY to fill
        // the slot.
        Uri uri = images[position];
        if (uri != null) {
            viewHolder.image.setImageURI(uri);
            viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int aspectX = context.getResources().getInteger(R.integer.order_give_review_image_aspect_x);
                int aspectY = context.getResources().getInteger(R.integer.order_give_review_image_aspect_y);
                int outputX = context.getResources().getInteger(R.integer.order_give_review_image_output_x);
                int outputY = context.getResources().getInteger(R.integer.order_give_review_image_output_y);
                // Recording the index before starting the crop lets the fragment place the cropped
                // image in the right slot.
                ReviewImagePagerAdapter.this.cropListener.setImageIndex(position);
                com.theartofdev.edmodo.cropper.CropImage.activity()
                        .setAspectRatio(aspectX, aspectY)
                        .setRequestedSize(outputX, outputY)
                        .start(context, ReviewImagePagerAdapter.this.cropListener);
            }
        });

        // The page is added to the container here as the pager requires, and the same view is
        // returned as its key.
        parent.addView(view, 0);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches a page to its key by the view itself, because instantiateItem returns the view.
        return view.equals(object);
    }

    // Each page takes this fraction of the pager width.
    @Override
    public float getPageWidth(int position) {
        // With 0.38 of the width per page, about two and a half slots are visible; a 720 px pager
        // gives pages about 273 px wide.
        return 0.38F;
    }

    @Override
    public int getCount() {
        // Page count equals the array length, empty slots included.
        return this.images.length;
    }

    public static class ViewHolder {

        public final ImageView image;

        public ViewHolder(View itemView) {
            image = (ImageView) itemView.findViewById(R.id.image);
        }
    }
}
