/*
 * Shows a single menu component inside a frame, building its content with ComponentViewFactory
 * from the component, theme index and app info passed to newInstance.
 */
package com.telrolia.mubeng.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.ComponentViewFactory;
import com.telrolia.mubeng.model.AppInfo;
import com.telrolia.mubeng.model.Component;

public class MenuFragment extends Fragment {

    /* Class debugging constant */
    @SuppressWarnings("unused")
    private static final String TAG = MenuFragment.class.getSimpleName();
    private int themeIndex;
    private Component menuItem;

    private AppInfo appInfo;
    private View view;

    /**
     * The three values go straight into fields rather than an arguments bundle, and onCreateView
     * reads them when it builds the view.
     */
    public static MenuFragment newInstance(Component menuItem, int themeIndex, AppInfo appInfo) {
        MenuFragment f = new MenuFragment();
        f.menuItem = menuItem;
        f.themeIndex = themeIndex;
        f.appInfo = appInfo;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_menu_view, container, false);

        FrameLayout componentView = (FrameLayout) view.findViewById(R.id.component_view);
        // Clearing the frame first leaves the factory's view as its only child.
        componentView.removeAllViews();
        componentView.addView(ComponentViewFactory.createComponentView(this.getContext(), componentView, menuItem, themeIndex, appInfo));

        return view;
    }

}
