/*
 * Two-button dialog whose buttons run click listeners supplied by the host. setListeners must be
 * called before the view is created, because onCreateView attaches whatever the two fields hold at
 * that moment.
 */
package com.telrolia.mubeng.widget.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppHelper;

/**
 * Buy Success Dialog
 */
public class BuySuccessDialog extends DialogFragment
{
    private static final String TAG = BuySuccessDialog.class.getSimpleName();

    private View.OnClickListener continueListener;
    private View.OnClickListener cartListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_buy_success, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Button continueButton = (Button) v.findViewById(R.id.dialog_continue);
        Button cartButton = (Button) v.findViewById(R.id.dialog_cart);

        AppHelper.setThemedBackground(getContext(), continueButton);
        AppHelper.setThemedBackground(getContext(), cartButton);

        // Neither button closes the dialog by itself, so a listener that should close it must call
        // dismiss; a null listener leaves its button with no action.
        continueButton.setOnClickListener(continueListener);
        cartButton.setOnClickListener(cartListener);

		return v;
	}

    public void setListeners(View.OnClickListener continueListener,
                             View.OnClickListener cartListener)
    {
        this.continueListener = continueListener;
        this.cartListener = cartListener;
    }
}
