/*
 * Backs a horizontal pager of complaint image slots, one page per entry in the URI array. A slot
 * shows its chosen image, or the layout's default when the entry is null. Tapping a slot first
 * tells the complaint fragment which index was tapped, then launches the crop screen sized from
 * integer resources, with the result sent to that fragment.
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
import com.telrolia.mubeng.order.OrderComplainFragment;

public class ComplainImagePagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Fixed-length array of slots; a null entry is an empty slot still shown as a page.
     */
    private Uri[] images;
    /**
     * Both records the tapped slot index and receives the crop result.
     */
    private OrderComplainFragment cropListener;

    public ComplainImagePagerAdapter(Context context, Uri[] images, OrderComplainFragment cropListener) {
        this.context = context;
        this.images = images;
        this.cropListener = cropListener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Object instantiateItem(final ViewGroup parent, final int position) {
        View view = this.inflater.inflate(R.layout.liogci, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // Only a non-null URI replaces the default image and switches it to FIT_XY, which
        // stretches the picture to fill the slot without keeping its aspect ratio.
        Uri uri = this.images[position];
        if (uri != null) {
            viewHolder.image.setImageURI(uri);
            viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int aspectX = context.getResources().getInteger(R.integer.order_give_complain_image_aspect_x);
                int aspectY = context.getResources().getInteger(R.integer.order_give_complain_image_aspect_y);
                int outputX = context.getResources().getInteger(R.integer.order_give_complain_image_output_x);
                int outputY = context.getResources().getInteger(R.integer.order_give_complain_image_output_y);
                // Must run before the crop starts so the fragment knows which slot the returned
                // image belongs to.
                ComplainImagePagerAdapter.this.cropListener.setImageIndex(position);
                com.theartofdev.edmodo.cropper.CropImage.activity()
                        .setAspectRatio(aspectX, aspectY)
                        .setRequestedSize(outputX, outputY)
                        .start(ComplainImagePagerAdapter.this.context, ComplainImagePagerAdapter.this.cropListener);
            }
        });

        // The pager requires instantiateItem to add the page to its container itself; the view is
        // also the key object returned.
        parent.addView(view, 0);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Since the returned key is the page view, a page matches only its own view.
        return view.equals(object);
    }

    // Each page takes this fraction of the pager width.
    @Override
    public float getPageWidth(int position) {
        // 0.38 lets about two and a half slots show at once, e.g. a 1000 px pager gives 380 px
        // pages.
        return 0.38F;
    }

    @Override
    public int getCount() {
        // Counts null slots too, so empty slots always get a page.
        return this.images.length;
    }

    public static class ViewHolder {

        public final ImageView image;

        public ViewHolder(View itemView) {
            image = (ImageView) itemView.findViewById(R.id.image);
        }
    }
}
