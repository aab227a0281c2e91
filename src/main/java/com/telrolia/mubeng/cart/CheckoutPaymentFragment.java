/*
 * Shows the payment instructions for a placed order: the total due, the confirmation code, the
 * bank account and the reject deadline, all read from the Order held by the host chcact. The view
 * detail button opens orddetpayact with the order id from the launching intent. The confirm button
 * opens ordconpayac with the same id and also finishes this activity.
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
import com.telrolia.mubeng.act.ord.ordconpayac;
import com.telrolia.mubeng.act.ord.orddetpayact;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Order;

import java.text.NumberFormat;
import java.util.Locale;

public class CheckoutPaymentFragment extends Fragment
{

    private static final String TAG = CheckoutPaymentFragment.class.getSimpleName();
    private SessionPrefs session;

    /**
     * Binding runs only on the first view creation after onDestroyView(); later rebuilds keep the earlier
     * text.
     */
    private Boolean firstLoad = true;
    private String orderUniqueId;
    private StringRequest request;
    private View rootView;
    private CheckoutViews views;
    /**
     * Set only when the host is chcact; bindCheckoutData reads its fields and so needs it set.
     */
    private Order checkout;

    /**
     * Runs on each view creation because the buttons are new objects each time; it also sets the
     * toolbar title and the themed colours.
     */
    private void setupListeners()
    {
        session = new SessionPrefs(getContext());
        views.toolbarTitle.setText(getString(R.string.cart_checkout_title));
        AppHelper.setThemedTextColor(getContext(), views.totalPaymentLabel);
        AppHelper.setThemedTextColor(getContext(), views.viewDetailButton);
        AppHelper.setThemedTextColor(getContext(), views.paymentMethodLabel);
        AppHelper.setThemedBackground(getContext(), views.confirmButton);

        views.viewDetailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent invoiceDetail = new Intent(getContext(), orddetpayact.class);
                invoiceDetail.putExtra(AppHelper.selectedOrderIdKey, orderUniqueId);
                startActivity(invoiceDetail);
            }
        });

        views.confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent paymentConfirm = new Intent(getContext(), ordconpayac.class);
                paymentConfirm.putExtra(AppHelper.selectedOrderIdKey, orderUniqueId);
                startActivity(paymentConfirm);
                // Finishing removes this screen, so going back from the confirm screen does not
                // land here.
                getActivity().finish();
            }
        });

    }

    /**
     * Each line fills a format string resource with fields from checkout, so checkout must be
     * non-null here.
     */
    private void bindCheckoutData()
    {
        // The number is grouped by the default locale; with a US default, a totalPrice of 1500000
        // shows as the currency, a space and 1,500,000.
        views.totalPayment.setText(String.format(Locale.getDefault(),"%s %s", checkout.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(checkout.totalPrice)));

        views.information.setText(String.format(Locale.getDefault(),getString(R.string.checkout_information), checkout.confirmationCode));

        // The account number and the account name are passed to the string in that order.
        views.bankAccount.setText(String.format(Locale.getDefault(),getString(R.string.checkout_bank_account), checkout.bcaAccountNumber, checkout.bcaAccountName));

        // rejectDay is passed first and rejectDate second.
        views.warning.setText(String.format(Locale.getDefault(),getString(R.string.checkout_warning), checkout.rejectDay, checkout.rejectDate));

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Resetting here makes the binding in onCreateView repeat for every newly created view.
        firstLoad = true;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.frg_check, container, false);
        views = new CheckoutViews(rootView, getActivity());
        rootView.setTag(views);

        Intent intent = getActivity().getIntent();
        this.orderUniqueId = intent.getStringExtra(AppHelper.selectedOrderIdKey);
        setupListeners();
        if (firstLoad)
        {
            firstLoad = false;
            if (getActivity() instanceof chcact)
            {
                // The Order is taken from chcact rather than fetched, so this screen shows
                // whatever that activity holds.
                this.checkout = ((chcact) getActivity()).getOrder();
            }
            bindCheckoutData();
        }
        return rootView;
    }
    @Override
    public void onDestroy()
    {
        if (this.request != null)
        {
            // Cancels the request only if one was assigned.
            request.cancel();
        }
        super.onDestroy();
    }


    /**
     * The toolbar title comes from the activity, and the remaining widgets come from this
     * fragment's layout.
     */
    public static class CheckoutViews{

        public final TextView toolbarTitle;
        public final TextView totalPaymentLabel;
        public final TextView totalPayment;
        public final TextView paymentMethodLabel;
        public final TextView information;
        public final TextView warning;
        public final TextView bankAccount;
        public final Button viewDetailButton;
        public final Button confirmButton;

        public CheckoutViews(View rootView, Activity activity)
        {
            this.toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            this.totalPaymentLabel = (TextView) rootView.findViewById(R.id.total_payment_label);
            this.totalPayment = (TextView) rootView.findViewById(R.id.total_payment);
            this.paymentMethodLabel = (TextView)rootView.findViewById(R.id.payment_method_label);
            this.information = (TextView)rootView.findViewById(R.id.information);
            this.warning = (TextView) rootView.findViewById(R.id.warning);
            this.bankAccount = (TextView) rootView.findViewById(R.id.payment_method_bca_account);
            this.viewDetailButton = (Button) rootView.findViewById(R.id.view_detail);
            this.confirmButton = (Button) rootView.findViewById(R.id.button_confirm);
        }
    }

}
