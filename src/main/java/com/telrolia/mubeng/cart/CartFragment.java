/*
 * Shows the signed-in user's cart, lets them choose an address, courier, service and payment type,
 * keeps the totals current, and posts the checkout. onCreateView reads the origin extras from the
 * host activity's intent, wires the views in setupViews, and loads the cart once; requestCart
 * builds `cart` and binds it. bindCartItems leads to updateSubtotal, which either asks the server
 * for a shipping cost (loadExpeditionCost) or goes straight to updateGrandTotal. Picker screens
 * replace this fragment in R.id.container, and onResume rebinds every section from the kept `cart`
 * when the user comes back. Every network call stores its Volley request in the shared `request`
 * field, which onDestroy cancels.
 */
package com.telrolia.mubeng.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.crt.chcact;
import com.telrolia.mubeng.act.crt.ctact;
import com.telrolia.mubeng.act.ord.OrderDriverFindActivity;
import com.telrolia.mubeng.act.usr.AddressUpdActivity;
import com.telrolia.mubeng.adapter2.QuantityAdapter;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Cart;
import com.telrolia.mubeng.model.ShippingService;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a host activity whose layout has an R.id.container for the picker fragments and an
 * R.id.toolbar_title view, because CartViews looks the title up in the activity rather than in
 * this fragment's layout.
 */
public class CartFragment extends Fragment {

    private static final String TAG = CartFragment.class.getSimpleName();

    private View rootView;
    /**
     * Created in setupViews and replaced in loadExpeditionCost. loadCart, loadAddress,
     * validateAndCheckout and every getParams read it, so setupViews has to run before any of
     * them.
     */
    private SessionPrefs session;
    /**
     * Holds only the most recently created request. requestCart, requestAddress and submitCheckout
     * overwrite it without cancelling, so onDestroy can cancel only the last one.
     */
    private StringRequest request;
    /**
     * Rebuilt in every onCreateView, so after a picker is closed it points at the new view tree
     * rather than the destroyed one.
     */
    private CartViews views;

    /**
     * Read from the host intent on each onCreateView. The int values fall back to -1 when an extra
     * is absent and are sent to the server as "-1".
     */
    private String appViewUid;
    private int originProvince;
    private int originCity;
    private int originDistrict;
    private String originName;

    private Boolean needsLoad = true;
    /**
     * Null until the first cart response with a non-null "cart" arrives. onResume,
     * onActivityResult, the picker openers and validateAndCheckout check for null before using it.
     */
    private Cart cart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_cart, container, false);
        // The holder finds every view once, so later code does not repeat findViewById calls.
        views = new CartViews(rootView, getActivity());
        // Stores the holder as the root view's tag, so anything that has only the root view can
        // still reach the holder.
        rootView.setTag(views);

        Intent i = getActivity().getIntent();
        appViewUid = i.getStringExtra(AppHelper.selectedAppViewIdKey);
        originProvince = i.getIntExtra(AppHelper.selectedListOriginProvinceKey, -1);
        originCity = i.getIntExtra(AppHelper.selectedListOriginCityKey, -1);
        originDistrict = i.getIntExtra(AppHelper.selectedListOriginDistrictKey, -1);
        originName = i.getStringExtra(AppHelper.selectedListOriginNameDistrictKey);

        // Must come before loadCart, because it creates `session`, and loadCart calls
        // session.isLoggedIn().
        setupViews();

        // needsLoad makes the cart load once; a view rebuilt after a picker keeps the cart and the
        // choices made on it.
        if (needsLoad) {
            // Cleared before the checks in loadCart. If loadCart stops because there is no network
            // or no login, a rebuilt view does not try again, so only a new fragment instance
            // reloads the cart.
            needsLoad = false;
            loadCart();
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AddressUpdActivity is started with the same request code (see updateAddressButton), so
        // an OK result here reloads the address into a loaded cart.
        if (requestCode == AppHelper.requestCodeGallery
                && resultCode == Activity.RESULT_OK && cart != null) {
            loadAddress();
        }
    }

    /**
     * Public, and this fragment is passed to each QuantityAdapter created in bindCartItems. It
     * recalculates the item total and the total weight, shows the item total, and then refreshes
     * the shipping cost or the grand total.
     */
    public void updateSubtotal() {
        int count = cart.items.size();
        int totalCost = 0;
        int totalWeight = 0;

        // For example, items (qty 2, price 15000, weight 300) and (qty 1, price 5000, weight 200)
        // give totalCost 35000 and weight 800. The weight is later sent to the cost lookup.
        for (int i = 0; i < count; i++) {
            totalCost += (cart.items.get(i).qty * cart.items.get(i).price);
            totalWeight += (cart.items.get(i).qty * cart.items.get(i).weight);
        }

        cart.totalCost = totalCost;
        cart.weight = totalWeight;
        // Uses grouping separators for the default locale, so 35000 is shown as "35,000" with an
        // English locale and as "35.000" with an Indonesian one.
        views.totalItemText.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.totalCost)));
        views.totalItemCurrency.setText(cart.currency);

        // The cost is fetched from the server only for a chosen non-COD courier with type 0.
        // In every other case the stored shipping price is used directly.
        if (cart.shippingService != null
                && cart.shippingService.type == 0
                && cart.courierName != null
                && !cart.courierName.equals("COD")) {
            // Asynchronous. The grand total is not refreshed here; it changes only when the
            // response finds a matching service and updateFreightCharge runs.
            loadExpeditionCost();
        } else {
            // No lookup is needed, so the grand total is recalculated at once from the new
            // totalCost and any stored service price.
            updateGrandTotal();
        }
    }

    /**
     * Shows the freight charge, then recomputes the grand total. updatePaymentVisibility and each
     * matched cost in requestExpeditionTypes call it.
     */
    public void updateFreightCharge() {
        // This expects `cart.courierName` to be set. For a non-COD courier it also reads
        // `shippingService.price`, so shippingService must be present.
        if (cart.courierName.equals("COD")) {
            views.freightChargeText.setText("0");
        } else {
            views.freightChargeText.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.shippingService.price)));
        }
        views.freightChargeCurrency.setText(cart.currency);
        // updateGrandTotal adds shippingService.price whenever a service object exists, without
        // regard to the "0" shown above for COD.
        updateGrandTotal();
    }

    /**
     * Example: a totalCost of 35000 with a service price of 9000 gives a totalPrice of 44000. With
     * no service, totalPrice equals totalCost. submitCheckout sends this value as "total".
     */
    public void updateGrandTotal() {
        if (cart.shippingService != null) {
            cart.totalPrice = cart.totalCost + cart.shippingService.price;
        } else {
            cart.totalPrice = cart.totalCost;
        }
        views.totalPriceText.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.totalPrice)));
        views.totalPriceCurrency.setText(cart.currency);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is stored as [x, y] and read back in onViewStateRestored(...).
        outState.putIntArray("SCROLL_POSITION", new int[]{views.scrollView.getScrollX(), views.scrollView.getScrollY()});
    }

    @Override
    public void onDestroy() {
        // A Volley request that is cancelled does not deliver its response, so listeners that
        // touch views or getActivity() do not run after the fragment is gone.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray("SCROLL_POSITION");
            if (position != null) {
                // Posted so the scroll runs after the restored view has been laid out. Before
                // layout the content has no height, so the scroll would be clamped to the top.
                views.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        views.scrollView.scrollTo(position[0], position[1]);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the first cart response there is nothing to bind. Later, this redraws the
        // recreated view from the choices stored on `cart`.
        if (cart != null) {
            updatePaymentVisibility();
            bindAddress();
            // Creates a new adapter and recalculates the subtotal. That can start another cost
            // lookup when a non-COD courier with a type-0 service is set.
            bindCartItems();
            updateExpeditionVisibility();
            updateDropshipVisibility();
            bindPaymentLabel();
        }
    }

    private void setupViews() {
        // The only place besides loadExpeditionCost where `session` is assigned.
        session = new SessionPrefs(getContext());

        views.toolbarTitle.setText(getString(R.string.cart_view_title));

        views.updateAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), AddressUpdActivity.class);
                // Uses the same request code that onActivityResult checks, so a successful address
                // edit triggers loadAddress.
                startActivityForResult(i, AppHelper.requestCodeGallery);
            }
        });

        views.expeditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExpeditionPage();
            }
        });

        views.expeditionTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExpeditionTypePage();
            }
        });

        views.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndCheckout();
            }
        });

        views.useDropshipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                views.dropshipNameInputLayout.setEnabled(isChecked);
                views.dropshipPhoneInputLayout.setEnabled(isChecked);
            }
        });
        // setChecked fires the listener only when the checked state changes, so the two layouts
        // are also disabled directly to start in a known state.
        views.useDropshipCheckBox.setChecked(false);
        views.dropshipNameInputLayout.setEnabled(false);
        views.dropshipPhoneInputLayout.setEnabled(false);

        views.paymentTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentTypePage();
            }
        });

        AppHelper.setThemedTextColor(getContext(), views.addressDefaultText);
        AppHelper.setThemedTextColor(getContext(), views.expeditionButton);
        AppHelper.setThemedTextColor(getContext(), views.expeditionTypeButton);
        AppHelper.setThemedTextColor(getContext(), views.paymentTypeButton);
        AppHelper.setThemedTextColor(getContext(), views.totalPriceLabel);

        AppHelper.setThemedBackground(getContext(), views.checkoutButton);
    }

    /**
     * Shows the courier, shows or hides the service picker, and refreshes the freight. For
     * example, courier "JNE" with a type-0 service coded "REG" keeps the picker visible, fills it
     * with "REG" and shows that service's price. COD, or a type-1 service, hides the picker.
     */
    private void updatePaymentVisibility() {
        // A null courierName shows an empty field.
        views.expeditionField.setText(cart.courierName);

        // A COD courier or a type of 1 hides the expedition type picker. A courier with no
        // service yet takes the else branch below.
        if (cart.courierName != null && (cart.courierName.equals("COD") || cart.shippingService != null && cart.shippingService.type == 1)) {
            views.expeditionTypeLayout.setVisibility(View.GONE);
            views.paymentTypeText.setVisibility(View.VISIBLE);
            views.paymentTypeInputLayout.setVisibility(View.VISIBLE);
            views.paymentTypeButton.setVisibility(View.VISIBLE);
        } else {
            views.expeditionTypeLayout.setVisibility(View.VISIBLE);
            views.paymentTypeText.setVisibility(View.VISIBLE);
            views.paymentTypeInputLayout.setVisibility(View.VISIBLE);
            views.paymentTypeButton.setVisibility(View.VISIBLE);

            if (cart.shippingService == null) {
                // With no service chosen, updateFreightCharge is skipped, so the freight and grand
                // total text keep their previous values.
                return;
            }
            views.expeditionTypeField.setText(cart.shippingService.code);
        }

        updateFreightCharge();
    }

    private void bindPaymentLabel() {
        // A null title leaves the field's current text unchanged rather than clearing it.
        if (cart.paymentTypeTitle != null) {
            views.paymentField.setText(cart.paymentTypeTitle);
        }
    }

    private void openExpeditionPage() {
        AppHelper.hideKeyboard(getActivity());
        // The courier picker is opened only after an address with a district is known, because the
        // cost lookup sends that district as "destination".
        if (cart != null && cart.districtName != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment fragment = new ExpeditionFragment();
            fragmentTransaction.setCustomAnimations(R.anim.animation_enter, R.anim.leave, R.anim.an_leave_bck, R.anim.enter_back);
            // Replacing this fragment destroys its view but keeps the instance on the back stack.
            // Pressing back runs onCreateView and then onResume, which rebind from `cart`.
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
            fragmentTransaction.commit();
        } else Toast.makeText(getContext(), R.string.cart_expedition_not_select_address, Toast.LENGTH_SHORT).show();

    }

    private void openExpeditionTypePage() {
        AppHelper.hideKeyboard(getActivity());
        // A service can only be picked once a courier is set.
        if (cart != null && cart.courierName != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment fragment = new ExpeditionTypeFragment();
            fragmentTransaction.setCustomAnimations(R.anim.animation_enter, R.anim.leave, R.anim.an_leave_bck, R.anim.enter_back);
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
            fragmentTransaction.commit();
        } else Toast.makeText(getContext(), R.string.cart_expedition_not_select_expedition, Toast.LENGTH_SHORT).show();

    }

    private void openPaymentTypePage() {
        AppHelper.hideKeyboard(getActivity());
        // Unlike the other pickers, this one opens even before the cart has loaded.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new PaymentTypeFragment();
        fragmentTransaction.setCustomAnimations(R.anim.animation_enter, R.anim.leave, R.anim.an_leave_bck, R.anim.enter_back);
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();
    }

    /**
     * Runs the checks in order, and the first one that fails shows its message and blocks
     * checkout. The order is: no cart or a zero total, no district, no courier, no service for a
     * non-COD courier, no network, not logged in, then no payment type. Only when all pass does it
     * call submitCheckout.
     */
    private void validateAndCheckout() {
        Boolean ready = true;
        Toast toast;

        // A cart with no items gives a totalCost of 0 from updateSubtotal, so it is rejected here.
        if (cart == null || cart.totalCost == 0) {
            ready = false;
            toast = Toast.makeText(getContext(), R.string.cart_expedition_no_item, Toast.LENGTH_SHORT);
        } else if (cart.districtName == null) {
            ready = false;
            toast = Toast.makeText(getContext(), R.string.cart_expedition_not_select_address, Toast.LENGTH_SHORT);
        } else if (cart.courierName == null && cart.useExpedition == 1) {
            ready = false;
            toast = Toast.makeText(getContext(), R.string.cart_expedition_not_select_expedition, Toast.LENGTH_SHORT);
        } else if (cart.serviceCode == null && cart.useExpedition == 1 && !cart.courierName.equals("COD")) {
            ready = false;
            toast = Toast.makeText(getContext(), R.string.cart_expedition_not_select_expedition_type, Toast.LENGTH_SHORT);
        } else if (!AppHelper.isNetworkConnected(getActivity())) {
            ready = false;
            toast = Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT);
        } else if (!session.isLoggedIn()) {
            ready = false;
            toast = Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT);
        } else if (cart.paymentTypeId == -1 && cart.useExpedition == 1 && !cart.courierName.equals("COD")
                // Checks whether a payment type is still missing for this kind of order
                ? cart.shippingService != null && cart.shippingService.type != 1
                : cart.paymentTypeId == -1 && cart.useExpedition == 0) {
            // Trace of the ternary above. With no payment type, expedition on and courier "JNE",
            // checkout is blocked if the service is not type 1, and a type-1 service passes. COD
            // with expedition on goes to the second condition, which is false because
            // useExpedition is 1. An order without expedition and with no payment type is blocked.
            ready = false;
            toast = Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT);
        } else {
            toast = null;
        }
        if (toast != null) {
            toast.show();
        }

        if (ready) {
            submitCheckout();
        }
    }

    private void submitCheckout() {
        // Disabled so repeated taps cannot post the order twice. Every failure path below enables
        // it again, and success finishes the activity.
        views.checkoutButton.setEnabled(false);

        request = new StringRequest(Request.Method.POST, AppHelper.orderCheckoutUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "checkout", AppHelper.responseKey, response));

                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (!responseObject.getBoolean(AppHelper.errorKey)) {
                        Intent i;

                        // A driver_flag of 1 goes to the driver search screen, and any other value
                        // goes to chcact. Both receive the order's "unique_id".
                        if (responseObject.getJSONObject("order").getInt("driver_flag") == 1) {
                            i = new Intent(getContext(), OrderDriverFindActivity.class);
                            i.putExtra(AppHelper.selectedOrderIdKey,
                                    responseObject.getJSONObject("order").getString("unique_id"));
                        } else {
                            i = new Intent(getContext(), chcact.class);
                            i.putExtra(AppHelper.selectedOrderIdKey,
                                    responseObject.getJSONObject("order").getString("unique_id"));
                        }
                        CartFragment.this.startActivity(i);
                        // Finishes the cart activity, so back from the next screen does not return
                        // to a cart that was already checked out.
                        getActivity().finish();
                    } else {
                        String errorString = responseObject.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "checkout", AppHelper.errorStatusKey, errorString));
                        Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
                        views.checkoutButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    views.checkoutButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "checkout", AppHelper.errorStatusKey, error.getMessage()));
                views.checkoutButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the cart and the form
                // fields are read at send time, not when the request is created.
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                JSONArray cartItemsArray = new JSONArray();
                JSONObject cartItemsObject;
                try {
                    for (int i = 0, count = cart.items.size(); i < count; i++) {
                        cartItemsObject = new JSONObject();
                        cartItemsObject.put("type", cart.items.get(i).type);
                        cartItemsObject.put("view_uid", cart.items.get(i).viewUid);
                        cartItemsObject.put("title", cart.items.get(i).title);
                        // Sends only the first image of each item, so every item needs at least
                        // one entry in `images`.
                        cartItemsObject.put("image", cart.items.get(i).images[0]);
                        cartItemsObject.put("currency", cart.items.get(i).currency);
                        cartItemsObject.put("price", cart.items.get(i).price);
                        cartItemsObject.put("qty", cart.items.get(i).qty);
                        cartItemsObject.put("weight", cart.items.get(i).weight);
                        cartItemsArray.put(cartItemsObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("cart", cartItemsArray.toString());
                // The grand total from updateGrandTotal, so it includes the service price whenever
                // a service object is set.
                params.put("total", String.valueOf(cart.totalPrice));
                if (cart.useExpedition == 1) {
                    // The courier is lowercased here, while requestExpeditionTypes sends it
                    // unchanged.
                    params.put("courier", cart.courierName.toLowerCase());
                    if (cart.serviceCode != null) {
                        params.put("expedition_type", cart.serviceCode);
                    }
                    // The coordinate and exp_* fields are sent only for a type 1 service
                    // that has routePoints. Other orders omit them entirely.
                    if (cart.shippingService != null
                            && cart.shippingService.type == 1
                            && cart.shippingService.routePoints != null) {
                        params.put("exp_type", String.valueOf(cart.shippingService.type));
                        params.put("exp_view_uid", cart.shippingService.viewUid);
                        params.put("origin_lat", cart.shippingService.routePoints.originLat);
                        params.put("origin_lng", cart.shippingService.routePoints.originLng);
                        params.put("destination_lat", cart.shippingService.routePoints.destinationLat);
                        params.put("destination_lng", cart.shippingService.routePoints.destinationLng);
                        params.put("customer_lat", cart.shippingService.routePoints.customerLat);
                        params.put("customer_lng", cart.shippingService.routePoints.customerLng);
                    }
                }
                if (cart.useDropship == 1) {
                    // Sent only when the cart allows dropship. The name and phone are sent
                    // whenever they are non-empty, even if the box is unchecked.
                    params.put("use_dropship_flag", views.useDropshipCheckBox.isChecked() ? "1" : "0");
                    if (views.dropshipNameField.getText().length() > 0)
                        params.put("dropship_name", views.dropshipNameField.getText().toString());
                    if (views.dropshipPhoneField.getText().length() > 0)
                        params.put("dropship_phone", views.dropshipPhoneField.getText().toString());
                }
                params.put("note", views.noteField.getText().toString());
                // A COD courier without a chosen payment type is sent as payment type 2
                params.put("payment_type", String.valueOf((cart.courierName != null && cart.courierName.equals("COD")) && cart.paymentTypeId == -1 ? 2 : cart.paymentTypeId));
                // Example values for "payment_type": COD with -1 sends "2", any courier with
                // payment type 3 sends "3", and a type-1 service that passed validation with -1
                // sends "-1".
                return params;
            }
        };

        // add the request object to the queue to be executed
        AppController.getInstance().addToRequestQueue(request, "checkout");
    }

    /**
     * Loads only when online and logged in. Otherwise it shows a toast and, because needsLoad is
     * already false, does not retry on this instance.
     */
    private void loadCart() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (session.isLoggedIn()) {
                requestCart();
            } else Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the origin chosen in the host intent with the user's token and display language, then
     * builds `cart` and binds every section. A response whose "cart" is null leaves `cart` null.
     */
    private void requestCart() {
        request = new StringRequest(Request.Method.POST, AppHelper.cartViewUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_cart", AppHelper.responseKey, response));
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (!responseObject.getBoolean(AppHelper.errorKey)) {
                        if (!responseObject.isNull("cart")) {
                            JSONObject jsonObject = responseObject.getJSONObject("cart");
                            cart = new Cart(jsonObject, 0);
                            // -1 means that no payment type has been chosen yet.
                            // validateAndCheckout and the "payment_type" parameter both check for
                            // that value.
                            cart.paymentTypeId = -1;
                            // `originDistrictId` and `originDistrictName` carry the origin district id and name
                            // from the intent. requestExpeditionTypes later sends them as "origin"
                            // and "origin_name". Renaming or reusing these fields breaks the cost
                            // lookup.
                            cart.originDistrictId = originDistrict;
                            cart.originDistrictName = originName;
                            // Passes the loaded cart to the host activity only when it is a ctact.
                            // Other hosts get no header.
                            if (getActivity() instanceof ctact) {
                                ((ctact) getActivity()).setCartHeader(cart);
                            }

                            // Binds the items first, which sets totalCost and weight, so a cost
                            // lookup started from updateSubtotal sends the current weight.
                            bindCartItems();
                            bindAddress();
                            updateExpeditionVisibility();
                            updateDropshipVisibility();
                        }
                    } else {
                        String errorString = responseObject.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "view_cart", AppHelper.errorStatusKey, errorString));
                        Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "view_cart", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                // getDisplayLanguage returns the language name in the default locale (for example
                // "English"), not a language code.
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("app_view_uid", appViewUid);
                params.put("origin_province", String.valueOf(originProvince));
                params.put("origin_city", String.valueOf(originCity));
                params.put("origin_district", String.valueOf(originDistrict));
                return params;
            }
        };

        // add the request object to the queue to be executed
        AppController.getInstance().addToRequestQueue(request, "view_cart");
    }

    /**
     * Reached only from onActivityResult, after an address edit on a loaded cart. It uses the same
     * network and login checks as loadCart.
     */
    private void loadAddress() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (session.isLoggedIn()) {
                requestAddress();
            } else Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shares the "view_cart" log label and queue tag with requestCart. Anything that cancels by
     * that tag stops both requests.
     */
    private void requestAddress() {
        request = new StringRequest(Request.Method.POST, AppHelper.cartViewAddressUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_cart", AppHelper.responseKey, response));
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (!responseObject.getBoolean(AppHelper.errorKey)) {
                        if (!responseObject.isNull("address")) {
                            JSONObject jsonObject = responseObject.getJSONObject("address");
                            // Updates only the address part of the existing cart in place. The
                            // items and choices stay, so only bindAddress is needed.
                            cart.updateFromJson(jsonObject);
                            bindAddress();
                        }
                    } else {
                        String errorString = responseObject.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "view_cart", AppHelper.errorStatusKey, errorString));
                        Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "view_cart", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                return params;
            }
        };

        // add the request object to the queue to be executed
        AppController.getInstance().addToRequestQueue(request, "view_cart");
    }

    private void bindCartItems() {
        // A new adapter on each call, given the live `cart.items` list and this fragment.
        // updateSubtotal then recalculates from the same list.
        QuantityAdapter cartListAdapter = new QuantityAdapter(getContext(), R.layout.lst_crt_itm, cart.items, this);
        views.cartList.setAdapter(cartListAdapter);
        updateSubtotal();
    }

    private void bindAddress() {
        // Null values show as empty text, so a cart without an address shows blank fields.
        views.nameText.setText(cart.fullName);
        views.addressText.setText(cart.address);
        views.phoneText.setText(cart.phoneNumber);
        views.provinceText.setText(cart.provinceName);
        views.cityText.setText(cart.cityName);
        views.districtText.setText(cart.districtName);
    }

    private void updateExpeditionVisibility() {
        // Any value other than 1 hides the courier section.
        views.expeditionLayout.setVisibility(cart.useExpedition == 1 ? View.VISIBLE : View.GONE);
    }

    private void updateDropshipVisibility() {
        // Dropship is shown only when the cart allows it and the service is not type 1. A
        // missing service counts as "not type 1".
        views.dropshipLayout.setVisibility(cart.useDropship == 1 && (cart.shippingService == null || cart.shippingService.type != 1) ? View.VISIBLE : View.GONE);
    }

    private void loadExpeditionCost() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            // Replaces the session created in setupViews with one built from the activity.
            session = new SessionPrefs(getActivity());
            requestExpeditionTypes();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server for the cost options of the selected courier, using the cart's total weight
     * and its origin and destination districts. It then keeps the option whose service equals
     * `cart.serviceCode`.
     */
    private void requestExpeditionTypes() {
        // The field keeps a single request. The earlier one gets cancel() before the reference is
        // replaced, because it could not be reached afterwards.
        if (request != null) {
            request.cancel();
        }
        request = new StringRequest(Request.Method.POST, AppHelper.getExpeditionTypeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_expedition_type", AppHelper.responseKey, response));
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (!responseObject.getBoolean(AppHelper.errorKey)) {
                        if (responseObject.isNull("expedition_type")) {
                            // A response without "expedition_type" ends the whole host activity
                            // with RESULT_OK, not just this screen.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else {
                            JSONArray courier = responseObject.getJSONArray("expedition_type");
                            // Only a service whose name equals `cart.serviceCode` is used, and only
                            // the first entry of its "cost" array. If several couriers offer that
                            // service, each match replaces shippingService and refreshes the
                            // freight, so the last match wins.
                            for (int i = 0, count = courier.length(); i < count; i++) {
                                String code = courier.getJSONObject(i).getString("code");
                                // The code is upper-cased only for the display name. `matchedService.code`
                                // keeps the service string exactly as received.
                                code = code.toUpperCase();
                                JSONArray costs = courier.getJSONObject(i).getJSONArray("costs");
                                for (int j = 0, totalCosts = costs.length(); j < totalCosts; j++) {
                                    String service = costs.getJSONObject(j).getString("service");
                                    if (service.equals(cart.serviceCode)) {
                                        // The new object gets only the fields set below, so
                                        // anything else on the previous shippingService, such as
                                        // its type or route points, is replaced by the defaults of
                                        // a new ShippingService.
                                        ShippingService matchedService = new ShippingService();
                                        matchedService.code = costs.getJSONObject(j).getString("service");
                                        matchedService.name = code + " " + costs.getJSONObject(j).getString("service");
                                        JSONArray costList = costs.getJSONObject(j).getJSONArray("cost");
                                        JSONObject firstCost = costList.getJSONObject(0);
                                        // Example: courier code "jne" with an option {service
                                        // "REG", cost [{value 9000, etd "2-3"}]} and serviceCode
                                        // "REG" gives the name "JNE REG", the code "REG" and the
                                        // price 9000. If nothing matches, the old service and the
                                        // totals stay as they were.
                                        matchedService.price = firstCost.getInt("value");
                                        matchedService.etd = firstCost.getString("etd");
                                        cart.shippingService = matchedService;
                                        // Finally update the freight charge
                                        updateFreightCharge();
                                    }
                                }
                            }
                        }
                    } else {
                        String errorString = responseObject.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "view_expedition_type", AppHelper.errorStatusKey, errorString));
                        Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "view_expedition_type", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                // courierName is set on this path, because updateSubtotal calls loadExpeditionCost
                // only when courierName is non-null.
                params.put("courier", cart.courierName);
                params.put("weight", String.valueOf(cart.weight));
                params.put("origin", String.valueOf(cart.originDistrictId));
                params.put("origin_name", cart.originDistrictName);
                params.put("destination", String.valueOf(cart.districtId));
                params.put("destination_name", cart.districtName);
                return params;
            }
        };

        // add the request object to the queue to be executed
        AppController.getInstance().addToRequestQueue(request, "view_expedition_type");
    }

    /**
     * Holds every view the fragment uses, found once per inflated layout. Each cast must match the
     * widget type in the layout, or construction throws.
     */
    public static class CartViews {
        public final ScrollView scrollView;
        public final TextView toolbarTitle;

        public final RelativeLayout expeditionLayout;

        public final ListView cartList;
        public final TextView noteField;

        public final TextView nameText;
        public final TextView addressText;
        public final TextView addressDefaultText;
        public final TextView phoneText;
        public final TextView provinceText;
        public final TextView cityText;
        public final TextView districtText;
        public final ImageButton updateAddressButton;

        public final TextView totalPriceLabel;
        public final TextView totalItemText;
        public final TextView totalItemCurrency;
        public final TextView freightChargeText;
        public final TextView freightChargeCurrency;
        public final TextView totalPriceText;
        public final TextView totalPriceCurrency;

        public final TextInputLayout expeditionInputLayout;
        public final TextInputEditText expeditionField;
        public final Button expeditionButton;

        public final FrameLayout expeditionTypeLayout;
        public final TextInputLayout expeditionTypeInputLayout;
        public final TextInputEditText expeditionTypeField;
        public final Button expeditionTypeButton;

        public final Button checkoutButton;

        public final FrameLayout dropshipLayout;
        public final CheckBox useDropshipCheckBox;
        public final TextInputLayout dropshipNameInputLayout;
        public final TextInputEditText dropshipNameField;
        public final TextInputLayout dropshipPhoneInputLayout;
        public final TextInputEditText dropshipPhoneField;

        public final TextInputLayout paymentTypeInputLayout;
        public final TextView paymentTypeText;
        public final TextInputEditText paymentField;
        public final Button paymentTypeButton;


        public CartViews(View rootView, Activity activity) {
            scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
            // The toolbar title is part of the activity's layout, not this fragment's, so it is
            // looked up through the activity.
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);

            expeditionLayout = (RelativeLayout) rootView.findViewById(R.id.layout_expedition);

            cartList = (ListView) rootView.findViewById(R.id.list_cart);

            noteField = (TextView) rootView.findViewById(R.id.note);

            nameText = (TextView) rootView.findViewById(R.id.name_text);
            addressText = (TextView) rootView.findViewById(R.id.address_text);
            addressDefaultText = (TextView) rootView.findViewById(R.id.address_default);
            phoneText = (TextView) rootView.findViewById(R.id.phone_text);
            provinceText = (TextView) rootView.findViewById(R.id.province_text);
            cityText = (TextView) rootView.findViewById(R.id.city_text);
            districtText = (TextView) rootView.findViewById(R.id.district_text);
            updateAddressButton = (ImageButton) rootView.findViewById(R.id.update_address);

            totalPriceLabel = (TextView) rootView.findViewById(R.id.total_price_label);
            totalItemText = (TextView) rootView.findViewById(R.id.total_item);
            totalItemCurrency = (TextView) rootView.findViewById(R.id.total_item_currency);
            freightChargeText = (TextView) rootView.findViewById(R.id.freight_charge);
            freightChargeCurrency = (TextView) rootView.findViewById(R.id.freight_charge_currency);
            totalPriceText = (TextView) rootView.findViewById(R.id.total_price);
            totalPriceCurrency = (TextView) rootView.findViewById(R.id.total_price_currency);

            expeditionInputLayout = (TextInputLayout) rootView.findViewById(R.id.input_expedition_layout);
            expeditionField = (TextInputEditText) rootView.findViewById(R.id.expedition);
            expeditionButton = (Button) rootView.findViewById(R.id.cart_expedition_button);

            expeditionTypeLayout = (FrameLayout) rootView.findViewById(R.id.expedition_type_layout);
            expeditionTypeInputLayout = (TextInputLayout) rootView.findViewById(R.id.input_expedition_type_layout);
            expeditionTypeField = (TextInputEditText) rootView.findViewById(R.id.expedition_type);
            expeditionTypeButton = (Button) rootView.findViewById(R.id.cart_expedition_type_button);

            checkoutButton = (Button) rootView.findViewById(R.id.button_checkout);

            dropshipLayout = (FrameLayout) rootView.findViewById(R.id.layout_dropship);
            useDropshipCheckBox = (CheckBox) rootView.findViewById(R.id.check_use_dropship);
            dropshipNameInputLayout = (TextInputLayout) rootView.findViewById(R.id.dropship_name_layout);
            dropshipNameField = (TextInputEditText) rootView.findViewById(R.id.dropship_name);
            dropshipPhoneInputLayout = (TextInputLayout) rootView.findViewById(R.id.dropship_phone_layout);
            dropshipPhoneField = (TextInputEditText) rootView.findViewById(R.id.dropship_phone);

            paymentTypeInputLayout = (TextInputLayout) rootView.findViewById(R.id.input_payment_type_layout);
            paymentTypeText = (TextView) rootView.findViewById(R.id.payment_type);
            paymentField = (TextInputEditText) rootView.findViewById(R.id.payment);
            paymentTypeButton = (Button) rootView.findViewById(R.id.cart_payment_type_button);
        }
    }
}
