/*
 * Supplies a ViewPager with one page per entry of images, inflating list_app_slide and loading
 * AppHelper.listImageUrl plus the entry into its ImageView with Glide and the default image
 * options. instantiateItem builds and attaches a page, isViewFromObject matches it back, and
 * destroyItem detaches it. All three agree because the page view itself is the key object.
 */
package com.telrolia.mubeng.adapter3;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppHelper;

import java.util.ArrayList;

/**
 * Pager of listing images, one page per image name, each loaded from the list image base URL.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<String> images;

    public ImagePagerAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the view is added to container explicitly below; with
        // true, inflate would return container rather than the new page.
        View itemView = inflater.inflate(R.layout.list_app_slide, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.image);

        String url = AppHelper.listImageUrl + images.get(position);
        Glide.with(context)
                .load(url)
                .apply(AppHelper.defaultImageOptions())
                .into(imageView);

        container.addView(itemView, 0);
        // The page view is returned as the key, so the pager hands this same view back to
        // isViewFromObject and destroyItem.
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public int getCount() {
        return images.size();
    }
}
