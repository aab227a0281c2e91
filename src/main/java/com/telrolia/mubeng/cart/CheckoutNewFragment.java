/*
 * Shows a fixed title and message for a newly placed order, with a confirm button that closes the
 * host activity. The order id comes from the launching intent, and the Order comes from the host
 * when that host is chcact.
 */
package com.telrolia.mubeng.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.crt.chcact;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Order;

public class CheckoutNewFragment extends Fragment
{

    private static final String TAG = CheckoutNewFragment.class.getSimpleName();

    /**
     * Reset in onDestroyView() so the order is read again when the view is destroyed; later rebuilds skip the
     * reload.
     */
    private Boolean firstLoad = true;

    private String orderUniqueId;
    private StringRequest request;

    private View rootView;
    private CheckoutNewViews views;
    private Order checkout;

    /**
     * Runs on every view creation because each inflate produces a new button that needs its
     * listener.
     */
    private void setupToolbar()
    {
        views.toolbarTitle.setText(getString( R.string.cart_checkout_new_title));
        views.confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().finish();
            }
        });
        AppHelper.setThemedBackground(getContext(), views.confirmButton);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Setting firstLoad back here means the block in onCreateView runs again for every new
        // view, not only the first.
        firstLoad = true;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.frg_chk_nw, container, false);
        views = new CheckoutNewViews(rootView, getActivity());
        rootView.setTag(views);
        Intent intent = getActivity().getIntent();
        // The id arrives under the same key that CartServiceFragment uses when it starts chcact.
        this.orderUniqueId = intent.getStringExtra(AppHelper.selectedOrderIdKey);

        setupToolbar();

        if (firstLoad)
        {
            firstLoad = false;
            // checkout stays null when the host is any other activity.
            if (getActivity() instanceof chcact)
            {
                this.checkout = ((chcact) getActivity()).getOrder();
            }
            views.contentText.setText(getString( R.string.cart_checkout_new_content));
        }
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // Cancels the request only if one was assigned.
        if (this.request != null)
        {
            request.cancel();
        }
        super.onDestroy();
    }


    /**
     * The toolbar title is looked up in the activity, and the other widgets are looked up in this
     * fragment's layout.
     */
    public static class CheckoutNewViews{

        public final TextView toolbarTitle;
        public final TextView contentText;
        public final Button confirmButton;
        public CheckoutNewViews(View rootView, Activity activity)
        {
            this.toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            this.contentText = (TextView) rootView.findViewById(R.id.content);
            this.confirmButton = (Button)rootView.findViewById(R.id.button_confirm);
        }
    }

}
