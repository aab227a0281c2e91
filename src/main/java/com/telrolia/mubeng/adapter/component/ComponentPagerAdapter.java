/*
 * Supplies a ViewPager with one page per entry in the AppInfo's component list, each page built
 * from the component, the theme index and the config. The page view itself serves as the key
 * object: instantiateItem adds and returns it, isViewFromObject matches it by equality, and
 * destroyItem removes it again.
 */
package com.telrolia.mubeng.adapter.component;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrolia.mubeng.helper.ComponentViewFactory;
import com.telrolia.mubeng.model.AppInfo;
import com.telrolia.mubeng.model.Component;

import java.util.ArrayList;

/**
 * Pages are built by ComponentViewFactory, one per component, with the given themeIndex.
 */
public class ComponentPagerAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Component> items;
    private int themeIndex;
    private AppInfo config;

    public ComponentPagerAdapter(Context context, AppInfo config, int themeIndex) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = config.components;
        this.config = config;
        this.themeIndex = themeIndex;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = ComponentViewFactory.createComponentView(context, container, items.get(position), themeIndex, config);
        // PagerAdapter expects instantiateItem to attach the page to the container before
        // returning it.
        container.addView(v, 0);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so the cast holds.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public int getCount() {
        // Reads the shared component list; the pager must be notified through notifyDataSetChanged
        // if that list changes.
        return items.size();
    }
}
