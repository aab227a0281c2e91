package com.telrolia.mubeng.act.crt;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.cart.CartServiceFragment;
import com.telrolia.mubeng.model.Cart;

/**
 * Hosts CartServiceFragment and the payment-type picker it opens, which share the service booking.
 */
public class csact extends HostAct {
    private Cart cartHeader;

    public Cart getCartHeader() {
        return cartHeader;
    }

    public void setCartHeader(Cart cartHeader) {
        this.cartHeader = cartHeader;
    }

    @Override
    protected Fragment newFragment() {
        return new CartServiceFragment();
    }
}
