/*
 * Shows cart listings as rows, each with a checkbox, image, title, price, quantity stepper and
 * delete button. The user's edits go straight into the Listing objects of the shared items list.
 * The checkbox and the minus and plus buttons change only the in-memory listing. The delete button
 * goes through showDeleteConfirmation, which checks the connection and login before asking, and
 * then deleteCart removes the row at once and sends a POST through the app's Volley queue. The
 * items list is the one passed in, so the caller holding it sees the quantities, checked flags and
 * removals.
 */
package com.telrolia.mubeng.adapter2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Listing;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartAdapter extends ArrayAdapter<Listing> {

    private static final String TAG = CartAdapter.class.getSimpleName();

    /**
     * Looks up the row's child views by id; findViewById returns null for any id missing from the
     * inflated layout.
     */
    public static class CartViewHolder {
        public final CheckBox checkBox;
        public final ImageView image;
        public final TextView title;
        public final TextView price;
        public final TextView quantity;
        public final Button minusButton;
        public final Button plusButton;
        public final ImageButton deleteButton;

        public CartViewHolder(View view) {
            checkBox = (CheckBox) view.findViewById(R.id.check_box);
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            price = (TextView) view.findViewById(R.id.price);
            quantity = (TextView) view.findViewById(R.id.quantity);
            minusButton = (Button) view.findViewById(R.id.minus);
            plusButton = (Button) view.findViewById(R.id.plus);
            deleteButton = (ImageButton) view.findViewById(R.id.delete);
        }
    }

    private Context context;
    private int layoutResId;
    /**
     * The list that is shown and edited; it is not given to ArrayAdapter, so getCount and getView
     * read it directly.
     */
    private ArrayList<Listing> items;
    /**
     * Holds the caller's request until deleteCart replaces it with a new delete request.
     */
    private StringRequest request;
    /**
     * Supplies the login state checked before deleting and the token sent with the delete.
     */
    private SessionPrefs session;

    public CartAdapter(Context context, int layoutResId, ArrayList<Listing> items, StringRequest request) {
        // The superclass gets no list, so its own item storage stays empty and every count and row
        // comes from items.
        super(context, layoutResId);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        this.request = request;
        session = new SessionPrefs(context);
    }

    /**
     * Precondition: context must be an Activity, because it is cast for the network check. The
     * network is checked before login, so an offline user sees the connection message even when
     * logged out. Only when both checks pass is the dialog shown, and only its yes button reaches
     * deleteCart.
     */
    private void showDeleteConfirmation(String uniqueId, int position) {
        if(AppHelper.isNetworkConnected((Activity) context)) {
            if(session.isLoggedIn()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(context.getString(R.string.cart_header_delete_confirmation_title));
                alertDialog.setMessage(context.getString(R.string.cart_header_delete_confirmation_message));
                alertDialog.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCart(uniqueId, position);
                    }
                });
                // A null listener makes cancel just close the dialog, with nothing deleted.
                alertDialog.setNegativeButton(context.getString(R.string.cancel), null);
                alertDialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * position must still index the same listing in items when this runs: the row's listeners are
     * bound again on each getView, and a removal redraws the rows (notifyDataSetChanged).
     */
    private void deleteCart(final String uniqueId, final int position) {
        // Posts the token, the device's display language name (for example English) and the
        // listing's unique_id as form fields built in getParams.
        request = new StringRequest(Request.Method.POST, AppHelper.cartDeleteUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "delete_cart", AppHelper.responseKey, response));
                        try {
                            // A body that is not JSON, or that lacks the error key, lands in the
                            // catch and shows the connection message instead of a server message.
                            JSONObject json = new JSONObject(response);
                            // A failure can arrive as a normal response whose error flag is true,
                            // and its server message is shown. The row removed below is not put
                            // back in any failure case.
                            if(json.getBoolean(AppHelper.errorKey)) {
                                String errorMessage = json.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "delete_cart", AppHelper.errorStatusKey, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures give only the generic connection message; the
                        // local removal has already happened.
                        Log.e(TAG, String.format("[%s][%s] %s", "delete_cart", AppHelper.errorStatusKey, error.getMessage()));
                        Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", uniqueId);
                return params;
            }
        };
        // The row is removed locally without waiting for the server's answer
        items.remove(position);
        notifyDataSetChanged();
        // Sent only after the row is gone, so the response handlers can only show messages.
        AppController.getInstance().addToRequestQueue(request, "delete_cart");
    }

    @Override
    public int getCount() {
        // Counts items rather than the superclass list, which stays empty.
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Listing item = items.get(position);
        final CartViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }
        // A new holder is built even for a recycled row, so every lookup runs again on each call.
        viewHolder = new CartViewHolder(convertView);
        convertView.setTag(viewHolder);
        // Listeners are bound on every call, for the item and position that the row shows now
        viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Reads the shown text rather than item.qty. For example, text 3 becomes 2 and
                    // item.qty is set to 2, while at 0 the text stays 0. Text that does not parse
                    // is shown as 0 without changing item.qty.
                    int qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                    if(qty > 0) {
                        viewHolder.quantity.setText(String.valueOf(--qty));
                    }
                    item.qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                } catch(NumberFormatException e) {
                    viewHolder.quantity.setText("0");
                }
            }
        });
        viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                    // Capped at item.maxQty: with maxQty 5, text 4 becomes 5 and text 5 stays 5.
                    // In both cases item.qty then mirrors the resulting text.
                    if(qty < item.maxQty) {
                        viewHolder.quantity.setText(String.valueOf(++qty));
                    }
                    item.qty = Integer.parseInt(viewHolder.quantity.getText().toString());
                } catch(NumberFormatException e) {
                    viewHolder.quantity.setText("0");
                }
            }
        });
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the box's new state into the listing, so it survives the row being
                // rebound.
                item.checked = viewHolder.checkBox.isChecked();
            }
        });
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the cart's unique id for the server and the row's position for the local
                // removal.
                showDeleteConfirmation(item.cartUniqueId, position);
            }
        });
        // Precondition: item.images must have at least one entry, or indexing it throws.
        String url = AppHelper.listImageUrl+item.images[0];

        Glide.with(context)
                .load(url)
                .apply(AppHelper.defaultImageOptions())
                .into(viewHolder.image);

        viewHolder.title.setText(item.title);
        // Shows the currency, a space and the price grouped for the default locale. For example, a
        // price of 1234.5 with a US English locale shows as 1,234.5 after the currency.
        viewHolder.price.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        viewHolder.quantity.setText(String.valueOf(item.qty));
        // Checkbox and quantity are reset from the listing on each bind, so a recycled row never
        // keeps another listing's state.
        viewHolder.checkBox.setChecked(item.checked);
        AppHelper.setThemedTextColor(context, viewHolder.price);
        AppHelper.setButtonThemeTint(context, viewHolder.checkBox);
        return convertView;
    }
}
