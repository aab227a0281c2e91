package com.telrolia.mubeng.act.crt;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.cart.CartFragment;
import com.telrolia.mubeng.model.Cart;

/**
 * Hosts CartFragment and the pickers it opens (expedition, service, payment type), which share the cart being checked out.
 */
public class ctact extends HostAct {
    private Cart cartHeader;

    public Cart getCartHeader() {
        return cartHeader;
    }

    public void setCartHeader(Cart cartHeader) {
        this.cartHeader = cartHeader;
    }

    @Override
    protected Fragment newFragment() {
        return new CartFragment();
    }
}
