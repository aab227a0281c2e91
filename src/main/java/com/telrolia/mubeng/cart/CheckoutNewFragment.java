package com.telrolia.mubeng.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.i;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.crt.chcact;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Order;

/**
 * Shows a fixed confirmation message for a new order; the button only closes the activity.
 */
public class CheckoutNewFragment extends i
{

    private static final String TAG = "g";

    /**
     * Reset in A() so the order is read again when the view is destroyed; later rebuilds skip the
     * reload.
     */
    private Boolean firstLoad = true;

    private String cartUid;
    private com.a.a.a.i request;

    private View rootView;
    private CheckoutNewViews views;
    private Order checkout;

    private void setupToolbar()
    {
        views.toolbarTitle.setText(a( R.string.cart_checkout_new_title));
        views.confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                n().finish();
            }
        });
        AppHelper.setThemedBackground(l(), (View) views.confirmButton);
    }

    @Override
    public void A()
    {
        super.A();
        firstLoad = true;
    }
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.frg_chk_nw, container, false);
        views = new CheckoutNewViews(rootView, n());
        rootView.setTag(views);
        Intent intent = n().getIntent();
        this.cartUid = intent.getStringExtra(AppHelper.selectedOrderIdKey);

        setupToolbar();

        if (firstLoad)
        {
            firstLoad = false;
            if (n() instanceof chcact)
            {
                // checkout is read but not shown; the content text is a fixed string.
                this.checkout = ((chcact) n()).getOrder();
            }
            views.contentText.setText(a( R.string.cart_checkout_new_content));
        }
        return rootView;
    }

    @Override
    public void g()
    {
        // request is never assigned here, so this stays a null check only.
        if (this.request != null)
        {
            request.h();
        }
        super.g();
    }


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
