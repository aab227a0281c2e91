/*
 * Describes one shipping option and formats it as a localized label from its name, optional
 * estimated delivery time, a caller-given weight and a grouped price.
 */
package com.telrolia.mubeng.model;

import android.content.Context;

import com.telrolia.mubeng.R;

import java.text.NumberFormat;
import java.util.Locale;

public class ShippingService {
    public String code;
    public String name;
    public String viewUid;
    public int type = 0;
    public int price;
    public String etd;
    public RoutePoints routePoints;

    /**
     * Chooses the resource string by whether etd is empty and passes the arguments in that order.
     * Price is grouped for the default locale, so 15000 becomes 15,000 under an English locale.
     * etd must not be null.
     */
    public String formatLabel(Context context, String weight) {
        if (etd.length() == 0) {
            return String.format(Locale.getDefault(), context.getString(R.string.cart_expedition_type_full_name), name, weight, NumberFormat.getNumberInstance(Locale.getDefault()).format(price));
        } else {
            return String.format(Locale.getDefault(), context.getString(R.string.cart_expedition_type_full_name_with_etd), name, etd, weight, NumberFormat.getNumberInstance(Locale.getDefault()).format(price));
        }
    }
}
