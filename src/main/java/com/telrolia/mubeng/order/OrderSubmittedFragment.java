/*
 * Shows a fixed screen that sets the host activity's toolbar title and offers a themed button
 * whose tap finishes the host activity. It makes no requests and keeps no state beyond its views.
 */
package com.telrolia.mubeng.order;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppHelper;

public class OrderSubmittedFragment extends Fragment  {

    private static final String LOG_TAG = OrderSubmittedFragment.class.getSimpleName();

    public static class OrderSubmittedViewHolder {
        public final TextView toolbarTitle;
        public final Button finishButton;

        /**
         * The toolbar title is looked up through the activity; the button is looked up inside the
         * inflated fragment view.
         */
        public OrderSubmittedViewHolder(View rootView, Activity context) {
            this.toolbarTitle = (TextView) context.findViewById(R.id.toolbar_title);
            this.finishButton = (Button) rootView.findViewById(R.id.button_finish);
        }
    }

    private OrderSubmittedViewHolder views;

    private View rootView;

    /**
     * Needs views to be set, so onCreateView builds the holder before calling this.
     */
    private void initViews() {
        this.views.toolbarTitle.setText(getString(R.string.order_submitted_complain_title));
        this.views.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity rather than only removing this fragment, and
                // sets no result first.
                getActivity().finish();
            }
        });
        AppHelper.setThemedBackground(getContext(), this.views.finishButton);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.frg_ord_sub, container, false);
        this.views = new OrderSubmittedViewHolder(this.rootView, getActivity());
        this.rootView.setTag(this.views);

        initViews();
        return this.rootView;
    }

}
