/*
 * Shows an app's details by handing the AppInfo held by the host AppViewActivity to LayoutBuilder,
 * which fills a frame in this fragment's layout. onCreateView inflates, reads the info and
 * populates only when it was found.
 */
package com.telrolia.mubeng.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.ap.AppViewActivity;
import com.telrolia.mubeng.helper.LayoutBuilder;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.AppInfo;

public class AppViewFragment extends Fragment {
    private static final String TAG = AppViewFragment.class.getSimpleName();
    private View rootView;
    private SessionPrefs session;
    private AppInfo appView;

    /**
     * When the host is not an AppViewActivity, appView stays null and the frame is left empty.
     */
    private void loadAppView() {
        this.session = new SessionPrefs(getContext());
        if (getActivity() instanceof AppViewActivity) {
            this.appView = ((AppViewActivity) getActivity()).getAppInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.ap_view, container, false);
        FrameLayout layout = (FrameLayout) this.rootView.findViewById(R.id.app_view);
        loadAppView();
        // A null AppInfo, whether from another host or from the activity, skips population.
        if (this.appView != null) {
            LayoutBuilder.populateLayout(getContext(), layout, this.appView);
        }
        return this.rootView;
    }
}
