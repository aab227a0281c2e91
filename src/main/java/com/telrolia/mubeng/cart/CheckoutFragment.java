/*
 * Shows the cart grouped by supplier and sends one selected group to the server for checkout.
 * onCreateView builds a CheckoutHolder, then initView takes the groups from the host chact and
 * binds them through a SupplierAdapter; that adapter's selected position drives both validation
 * and submission. Tapping the checkout button runs validateAndCheckout, which stops at the first
 * failing check with a toast and only otherwise calls submitCheckout. submitCheckout disables the
 * button while its POST is in flight. A successful reply opens ctact with the chosen group's
 * location and view uid and finishes this activity, while every failure path re-enables the
 * button.
 */
package com.telrolia.mubeng.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.crt.chact;
import com.telrolia.mubeng.act.crt.ctact;
import com.telrolia.mubeng.adapter2.SupplierAdapter;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Cart;
import com.telrolia.mubeng.model.Listing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutFragment extends Fragment {
    private static final String TAG = CheckoutFragment.class.getSimpleName();

    private View view;
    /**
     * Views looked up once in onCreateView; every handler below reaches its widgets through this
     * holder.
     */
    private CheckoutHolder holder;

    /**
     * Last request built by submitCheckout; refreshList hands the current value to SupplierAdapter
     * and onDestroy cancels it.
     */
    private StringRequest request;

    /**
     * Supplier groups taken from the host chact; the adapter's selected position is an index into
     * this list.
     */
    private ArrayList<Cart> cartHeaders;
    private SessionPrefs session;
    /**
     * Created only when cartHeaders is non-empty; its selected position, -1 for none, decides
     * which group is checked out.
     */
    private SupplierAdapter adapter;

    /**
     * The checks run in order, and the first failure shows its toast and skips the rest. The
     * selection check must come before hasCheckedItems, which indexes cartHeaders with the
     * selected position and would throw on -1. Example: a logged-out user with nothing selected
     * sees only the no-selection message.
     */
    private void validateAndCheckout() {
        Boolean valid = true;
        if (adapter.getSelectedPosition() == -1) {
            Toast.makeText(getContext(), R.string.cart_header_no_select_error, Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (!session.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (!hasCheckedItems()) {
            Toast.makeText(getContext(), R.string.cart_header_no_product_error, Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (!AppHelper.isNetworkConnected(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if (valid) {
            submitCheckout();
        }
    }

    private void submitCheckout() {
        // Disabling blocks a second tap from sending a duplicate checkout while this one is
        // pending.
        holder.checkoutButton.setEnabled(false);
        // The group selected now is the one checked out, even if another is tapped meanwhile.
        final Cart selected = cartHeaders.get(adapter.getSelectedPosition());
        // Volley calls getParams when it builds the body, so item quantities and checked flags are
        // read at send time rather than here.
        request = new StringRequest(
                Request.Method.POST,
                AppHelper.cartCheckoutUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "checkout", AppHelper.responseKey, response));

                        try {
                            JSONObject object = new JSONObject(response);
                            // The reply must be a JSON object with a boolean under errorKey, where
                            // false means success; a missing key or a non-JSON body throws and
                            // lands in the catch below.
                            if (!object.getBoolean(AppHelper.errorKey)) {

                                Intent checkoutIntent = new Intent(getContext(), ctact.class);
                                // Every extra is read from the group that was checked out.
                                checkoutIntent.putExtra(AppHelper.selectedListOriginCityKey, selected.cityId);
                                checkoutIntent.putExtra(AppHelper.selectedListOriginDistrictKey, selected.districtId);
                                checkoutIntent.putExtra(AppHelper.selectedListOriginNameDistrictKey, selected.districtName);
                                checkoutIntent.putExtra(AppHelper.selectedAppViewIdKey, selected.supplierViewUid);
                                checkoutIntent.putExtra(AppHelper.selectedListOriginProvinceKey, selected.provinceId);
                                CheckoutFragment.this.startActivity(checkoutIntent);
                                // Finishing the host after starting ctact takes this screen off
                                // the back stack, so Back from ctact does not return to the
                                // submitted cart.
                                getActivity().finish();
                            } else {

                                // A server-reported error shows the reply's own message text as it
                                // is.
                                String message = object.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "checkout", AppHelper.errorStatusKey, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                                holder.checkoutButton.setEnabled(true);
                            }
                        } catch (JSONException je) {
                            // A malformed reply is shown as a connection error, and the button is
                            // re-enabled so the user can try again.
                            je.printStackTrace();
                            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

                            holder.checkoutButton.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged and re-enable the button; no toast is
                // shown here.
                Log.e(TAG, String.format("[%s][%s] %s", "checkout", AppHelper.errorStatusKey, error.getMessage()));

                holder.checkoutButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(AppHelper.tokenKey, session.getUserToken());
                // getDisplayLanguage gives the language name in the device locale, for example
                // English for en_US, not a language code.
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());

                JSONArray cartArray = new JSONArray();

                try {
                    ArrayList<Listing> selectedItems = selected.items;

                    int length = selectedItems.size();

                    // Every item of the group is sent, checked or not, with checked as the string
                    // 1 or 0. Example: two items with only the first checked give two objects
                    // whose checked values are "1" and "0".
                    for (int index = 0; index < length; index++) {
                        JSONObject cartObject = new JSONObject();
                        cartObject.put("cart_unique_id", selectedItems.get(index).cartUniqueId);
                        cartObject.put("qty", selectedItems.get(index).qty);
                        cartObject.put("checked", String.valueOf(selectedItems.get(index).checked ? 1 : 0));

                        cartArray.put(cartObject);
                    }
                } catch (JSONException je) {
                    // If a put fails, the items added before it stay in the array and the request
                    // still goes out with that partial list.
                    je.printStackTrace();
                }

                params.put("cart", cartArray.toString());
                return params;
            }
        };

        AppController.getInstance().addLongToRequestQueue(request, "checkout");
    }

    /**
     * At least one group shows the list and hides the empty text; an empty list does the reverse
     * and leaves adapter unset.
     */
    private void refreshList() {
        if (cartHeaders.size() > 0) {
            adapter = new SupplierAdapter(getContext(), R.layout.lst_crt_hdr, cartHeaders, request);
            holder.listView.setAdapter(adapter);

            holder.emptyView.setVisibility(View.GONE);
            holder.layout.setVisibility(View.VISIBLE);
        } else {
            holder.emptyView.setVisibility(View.VISIBLE);
            holder.layout.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after holder is assigned, because it writes the toolbar title and wires the button
     * through it; session is created here before any click can reach validateAndCheckout.
     */
    private void initView() {
        session = new SessionPrefs(getContext());

        holder.titleView.setText(getString(R.string.cart_header_view_title));

        // cartHeaders is only set when the host is chact; otherwise refreshList fails on null.
        if (getActivity() instanceof chact) cartHeaders = ((chact) getActivity()).getCartHeaders();

        refreshList();

        holder.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndCheckout();
            }
        });

        AppHelper.setThemedBackground(getContext(), holder.checkoutButton);
    }

    /**
     * True when at least one item in the selected group is checked; an empty group gives false. It
     * needs a valid selected position, which validateAndCheckout checks first.
     */
    private boolean hasCheckedItems() {
        boolean hasChecked = false;
        ArrayList<Listing> listings = cartHeaders.get(adapter.getSelectedPosition()).items;
        int length = listings.size();

        for (int i = 0; i < length; i++) {
            if (listings.get(i).checked) {
                hasChecked = true;
            }
        }

        return hasChecked;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_cart_hdr, container, false);
        holder = new CheckoutHolder(view, getActivity());
        view.setTag(holder);

        // holder has to exist before initView, which reads every view from it.
        initView();

        return view;
    }

    @Override
    public void onDestroy() {
        // A cancelled Volley request does not deliver to its listeners, so they cannot touch the
        // views or getActivity() after the fragment is destroyed.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    /**
     * The title view is found on the host activity, the list, button, layout and empty text inside
     * this fragment's inflated layout.
     */
    public static class CheckoutHolder {
        public final TextView titleView, emptyView;
        public final ListView listView;
        public final Button checkoutButton;
        public final RelativeLayout layout;

        public CheckoutHolder(View view, Activity activity) {
            titleView = (TextView) activity.findViewById(R.id.toolbar_title);

            listView = (ListView) (view.findViewById(R.id.list_cart));
            checkoutButton = (Button) view.findViewById(R.id.button_checkout);
            layout = (RelativeLayout) view.findViewById(R.id.cart_layout);
            emptyView = (TextView) view.findViewById(R.id.no_cart);
        }
    }
}
