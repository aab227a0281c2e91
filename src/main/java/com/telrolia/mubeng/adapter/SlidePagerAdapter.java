/*
 * Feeds a ViewPager with one image page per Slide in AppInfo.sliders. A tapped slide that names a
 * component opens the pager fragment on that component's position in AppInfo.components. Each page
 * view is inflated on demand, added to the container, and returned as its own key, so destroyItem
 * and isViewFromObject work on the view itself.
 */
package com.telrolia.mubeng.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.LayoutBuilder;
import com.telrolia.mubeng.model.AppInfo;
import com.telrolia.mubeng.model.Slide;

import java.util.ArrayList;

public class SlidePagerAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Slide> slides;
    private AppInfo appInfo;


    public SlidePagerAdapter(Context context, AppInfo appInfo) {
        this.context = context;
        this.appInfo = appInfo;
        // The slides list is appInfo's own list, so getCount and instantiateItem follow whatever
        // it holds.
        this.slides = appInfo.sliders;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Slide slide = slides.get(position);
        // The page is inflated without attaching; it is added to the container by hand below, as
        // PagerAdapter requires.
        View itemView = inflater.inflate(R.layout.list_app_slide, container, false);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.image);

        String image = AppHelper.appSliderUrl + slide.image;
        Glide.with(context)
                .load(image)
                .apply(AppHelper.defaultImageOptions())
                .into(imageView);

        // Adding at index 0 places each new page first among the container's children; the pager
        // lays pages out by position, not child order.
        container.addView(itemView, 0);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slides without a component id do nothing on tap.
                if (slide.componentViewUid != null) {
                    int pageposition = 0;
                    int componentCount = appInfo.components.size();
                    // A linear scan where the last match wins and no match leaves position 0. For
                    // example, with component ids a, b and c and a slide pointing at b, the page
                    // position is 1.
                    for (int i = 0; i < componentCount; i++) {
                        if (appInfo.components.get(i).viewUid.equals(slide.componentViewUid)) {
                            pageposition = i;
                        }
                    }
                    LayoutBuilder.showPagerFragment(context, appInfo, pageposition);
                }
            }
        });

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object is the page view itself, so a view matches only its own key.
        return view.equals(object);
    }

    @Override
    public int getCount() {
        return slides.size();
    }

}
