package com.telrolia.mubeng.act.ord;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.act.tracking.LocationTrackingAct;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.DeliveryOrder;
import com.telrolia.mubeng.model.Order;
import com.telrolia.mubeng.orderadapter.OrderLineAdapter;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order detail for the order in selectedOrderIdKey: status, lines, amounts, shipping and driver,
 * with the actions the order's state allows. With driverFlagKey 1 it is the driver's view of the
 * order. An order with an active driver is followed on the map through LocationTrackingAct.
 */
public class ordetact extends LocationTrackingAct {

    private static final String TAG = "ordetact";

    private boolean driverMode;
    private String orderId;
    private Order order;

    /**
     * Holds only the most recent request. onDestroy cancels this one alone; requests sent before
     * it are not cancelled here.
     */
    private StringRequest request;

    private SessionPrefs sessionManager;

    private ViewHolder views;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionPrefs(this);
        setContentView(sessionManager.isPremiumIconEnabled() ? R.layout.act_def_black : R.layout.act_def);
        // The detail layout goes into the container of the base layout, so this must follow
        // setContentView.
        getLayoutInflater().inflate(R.layout.act_ord_det, (ViewGroup) findViewById(R.id.container));

        HostAct.setUpToolbar(this);

        // Must come after both layouts are inflated, or every lookup here finds nothing.
        views = new ViewHolder(this);
        // MapView needs the activity's lifecycle calls forwarded to it, starting with this one.
        views.mapView.onCreate(savedInstanceState);

        orderId = getIntent().getStringExtra(AppHelper.selectedOrderIdKey);
        // A missing extra reads as 0, so the customer view is the default.
        driverMode = getIntent().getIntExtra(AppHelper.driverFlagKey, 0) == 1;

        setupViews();
        // The "view_detail" tag selects the branch in sendRequest that parses and shows the order.
        checkAndRequest(driverMode ? AppHelper.orderViewDetailDriverUrl : AppHelper.orderViewDetailUrl, "view_detail");
    }

    private void setupViews() {
        views.toolbarTitle.setText(getString(R.string.order_detail_title));

        // Each action posts the order id under its own tag; any tag other than "view_detail"
        // reloads the order on success.
        views.receiveButton.setOnClickListener(actionListener(AppHelper.orderReceiveUrl, "receive"));
        views.cancelButton.setOnClickListener(actionListener(AppHelper.orderCancelUrl, "cancel"));
        views.driverConfirmButton.setOnClickListener(actionListener(AppHelper.orderConfirmDriverUrl, "confirm_driver"));
        views.driverCancelButton.setOnClickListener(actionListener(AppHelper.orderDriverCancelUrl, "driver_cancel"));
        views.driverDoneButton.setOnClickListener(actionListener(AppHelper.orderDriverDoneUrl, "driver_done"));

        views.trackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(orderIntent(TrackOrderAct.class));
            }
        });
        views.reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so that onActivityResult can reload the order after a
                // review.
                startActivityForResult(orderIntent(GiveReviewAct.class), AppHelper.requestCodeReview);
            }
        });
        views.complainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(orderIntent(OrderComplainAct.class));
            }
        });

        AppHelper.setThemedTextColor(this, views.orderNoLabel);
        AppHelper.setThemedTextColor(this, views.linesLabel);
        AppHelper.setThemedTextColor(this, views.paymentMethodLabel);
        AppHelper.setThemedTextColor(this, views.shipmentLabel);
        AppHelper.setThemedTextColor(this, views.driverLabel);
        AppHelper.setThemedTextColor(this, views.trackButton);
        AppHelper.setThemedTextColor(this, views.reviewButton);
        AppHelper.setThemedTextColor(this, views.complainButton);
        AppHelper.setThemedTextColor(this, views.cancelButton);
        AppHelper.setThemedTextColor(this, views.driverCancelButton);
        AppHelper.setThemedBackground(this, views.receiveButton);
        AppHelper.setThemedBackground(this, views.driverConfirmButton);
        AppHelper.setThemedBackground(this, views.driverDoneButton);
    }

    private Intent orderIntent(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra(AppHelper.selectedOrderIdKey, orderId);
        return intent;
    }

    private View.OnClickListener actionListener(final String url, final String tag) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndRequest(url, tag);
            }
        };
    }

    /**
     * Nothing is sent, and a toast is shown, when there is no connection or no login. Connection
     * is checked first.
     */
    private void checkAndRequest(String url, String tag) {
        if (!AppHelper.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!sessionManager.isLoggedIn()) {
            Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            return;
        }

        sendRequest(url, tag);
    }

    /**
     * Posts the order id to url. The "view_detail" reply carries the order under "order"; any
     * other request is an action, and its success reloads the order and marks the result OK.
     */
    private void sendRequest(String url, final String tag) {
        request = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", tag, AppHelper.responseKey, response));
                        try {
                            JSONObject obj = new JSONObject(response);

                            // The error flag is checked before the tag. A reply without errorKey
                            // throws, is caught below, and leaves the screen as it was.
                            if (obj.getBoolean(AppHelper.errorKey)) {
                                String message = obj.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", tag, AppHelper.errorStatusKey, message));
                                Toast.makeText(ordetact.this, message, Toast.LENGTH_SHORT).show();
                            } else if (!tag.equals("view_detail")) {
                                // Tells the calling screen that the order changed, then fetches
                                // its new state.
                                setResult(RESULT_OK);
                                reloadOrder();
                            } else if (!obj.isNull("order")) {
                                order = new Order(obj.getJSONObject("order"), 4);
                                showOrder();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures are only logged; the user sees no message.
                        Log.e(TAG, String.format("[%s][%s] %s", tag, AppHelper.errorStatusKey, error.getMessage()));
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, sessionManager.getUserToken());
                // This sends the language name in the default locale, e.g. "English" for en_US or
                // "Deutsch" for de_DE, not a code.
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", orderId);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Goes through the connection and login checks again, the same as the first load.
     */
    private void reloadOrder() {
        checkAndRequest(driverMode ? AppHelper.orderViewDetailDriverUrl : AppHelper.orderViewDetailUrl, "view_detail");
    }

    /**
     * An order is still running while its status is 0 (waiting) to 3 (sent) and neither the
     * driver nor the customer has cancelled the driver.
     */
    private boolean isRunning() {
        // Reads order, so it may only run after a detail reply has set it. For example, status 2
        // with driverDriverCancel 1 is not running.
        return order.orderStatus >= 0 && order.orderStatus <= 3
                && order.driverDriverCancel == 0 && order.driverCustomerCancel == 0;
    }

    /**
     * With currency "IDR" and 150000, this gives "IDR 150,000" under en_US and "IDR 150.000" under
     * de_DE.
     */
    private String formatPrice(long value) {
        return String.format(Locale.getDefault(), "%s %s", order.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(value));
    }

    /**
     * Sets text on view and shows it, or hides view when value is null.
     */
    private void showText(TextView view, String value, String text) {
        view.setVisibility(value != null ? View.VISIBLE : View.GONE);
        view.setText(text);
    }

    private void showOrder() {
        views.statusTitle.setText(AppHelper.getOrderStatusTitle(order.orderStatus, this));
        views.statusHeader.setText(AppHelper.getOrderStatusHeader(order.orderStatus, this));
        views.statusDetail.setText(AppHelper.getOrderStatusDetail(order.orderStatus, this));
        views.orderNo.setText(order.orderNo);
        views.supplierName.setText(order.supplierName);
        Glide.with(this).load(AppHelper.appIconUrl + order.supplierIcon)
                .apply(AppHelper.defaultImageOptions()).into(views.supplierIcon);

        // "lines" is the one required key of the detail; without it the rest of the order is unset.
        views.lines.removeAllViews();
        // Rows are rebuilt on every load, so the removeAllViews above keeps a reload from doubling
        // them.
        if (order.lines != null) {
            OrderLineAdapter adapter = new OrderLineAdapter(this, R.layout.li_ord_line, order.lines);
            for (int i = 0; i < adapter.getCount(); i++) {
                // A null convertView makes the adapter build each row fresh; the adapter is used
                // only to make these views.
                views.lines.addView(adapter.getView(i, null, views.lines));
            }
        }

        views.subtotal.setText(formatPrice(order.subtotal));
        views.freightCharge.setText(formatPrice(order.freightCharge));
        views.totalPrice.setText(formatPrice(order.totalPrice));

        // 1: paid to the seller, 2: paid directly, otherwise bank transfer
        views.paymentMethodValue.setText(getString(order.paymentType == 1 ? R.string.order_detail_payment_seller
                : order.paymentType == 2 ? R.string.order_detail_payment_direct : R.string.order_detail_payment_jj));

        showText(views.address, order.address, getString(R.string.order_detail_address, order.fullName,
                order.phoneNumber, order.address, order.districtName, order.cityName, order.provinceName));
        showText(views.expedition, order.expedition, getString(R.string.order_detail_expedition,
                order.expedition, order.service != null ? order.service : ""));
        showText(views.waybill, order.waybill, getString(R.string.order_detail_waybill, order.waybill));
        // Shown only when useDropshipFlag is 1 and dropshipName is not null.
        showText(views.dropship, order.useDropshipFlag == 1 ? order.dropshipName : null,
                getString(R.string.order_detail_dropship, order.dropshipName, order.dropshipPhone));
        showText(views.bookDate, order.bookDate, getString(R.string.order_detail_book_date,
                order.bookDate, order.hour, order.minute));
        showText(views.note, order.note, getString(R.string.order_detail_note, order.note));
        showText(views.rejectNote, order.rejectNote, getString(R.string.order_detail_reject_note, order.rejectNote));
        // Passing null hides the customer line outside driver mode.
        showText(views.customerUsername, driverMode ? order.customerUsername : null,
                getString(R.string.order_detail_customer, order.customerUsername));

        views.driverLayout.setVisibility(order.driver != null ? View.VISIBLE : View.GONE);
        if (order.driver != null) {
            views.driverName.setText(order.driver.name);
            views.driverPhone.setText(order.driver.phone);
            views.driverVehicle.setText(getString(R.string.order_detail_driver_vehicle,
                    order.driver.driverLicensePlate, order.driver.driverModel));
            Glide.with(this).load(AppHelper.userPhotoUrl + order.driver.photo)
                    .apply(AppHelper.defaultImageOptions()).into(views.driverPhoto);
        }

        // Customer: receive once the supplier has sent (3), cancel while waiting (0) or confirmed
        // (1), review and complain once received (4), track when there is a waybill.
        views.receiveButton.setVisibility(!driverMode && order.orderStatus == 3 ? View.VISIBLE : View.GONE);
        views.cancelButton.setVisibility(!driverMode && (order.orderStatus == 0 || order.orderStatus == 1)
                ? View.VISIBLE : View.GONE);
        views.reviewButton.setVisibility(!driverMode && order.orderStatus == 4 && order.reviewFlag == 0
                ? View.VISIBLE : View.GONE);
        views.complainButton.setVisibility(!driverMode && order.orderStatus == 4 ? View.VISIBLE : View.GONE);
        views.trackButton.setVisibility(!driverMode && order.waybill != null ? View.VISIBLE : View.GONE);

        // Driver: accept a running order that has no driver yet; cancel or finish it once assigned.
        boolean driverRunning = driverMode && isRunning();
        views.driverConfirmButton.setVisibility(driverRunning && order.driverAssigned == null ? View.VISIBLE : View.GONE);
        views.driverCancelButton.setVisibility(driverRunning && order.driverAssigned != null ? View.VISIBLE : View.GONE);
        views.driverDoneButton.setVisibility(driverRunning && order.driverAssigned != null ? View.VISIBLE : View.GONE);

        // A running order with a driver is followed on the map; startOrderTracking runs once.
        if (order.driverAssigned != null && isRunning() && !trackingStarted) {
            views.mapView.setVisibility(View.VISIBLE);
            views.mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Checked again here because a reload before the map is ready queues another
                    // callback.
                    if (trackingStarted) return;
                    // With no lines the camera keeps its default position, but tracking still
                    // starts.
                    if (order.lines != null && order.lines.size() > 0) {
                        DeliveryOrder line = order.lines.get(0);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(line.originLat, line.originLng),
                                getResources().getInteger(R.integer.order_detail_default_zoom_map)));
                    }
                    startOrderTracking(googleMap, orderId);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a review that returns RESULT_OK passes RESULT_OK on and reloads the order.
        if (requestCode == AppHelper.requestCodeReview && resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK);
            reloadOrder();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back rather than going to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        views.mapView.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super so that the last reply is not handled on a destroyed screen.
        if (request != null) request.cancel();
        super.onDestroy();
    }

    public static class ViewHolder {

        public final TextView toolbarTitle;
        public final MapView mapView;
        public final TextView statusTitle;
        public final TextView statusHeader;
        public final TextView statusDetail;
        public final TextView orderNoLabel;
        public final TextView orderNo;
        public final ImageView supplierIcon;
        public final TextView supplierName;
        public final TextView linesLabel;
        public final LinearLayout lines;
        public final TextView subtotal;
        public final TextView freightCharge;
        public final TextView totalPrice;
        public final TextView paymentMethodLabel;
        public final TextView paymentMethodValue;
        public final TextView shipmentLabel;
        public final TextView address;
        public final TextView expedition;
        public final TextView waybill;
        public final TextView dropship;
        public final TextView bookDate;
        public final TextView note;
        public final TextView rejectNote;
        public final LinearLayout driverLayout;
        public final TextView driverLabel;
        public final ImageView driverPhoto;
        public final TextView driverName;
        public final TextView driverPhone;
        public final TextView driverVehicle;
        public final TextView customerUsername;
        public final Button trackButton;
        public final Button reviewButton;
        public final Button complainButton;
        public final Button cancelButton;
        public final Button receiveButton;
        public final Button driverCancelButton;
        public final Button driverConfirmButton;
        public final Button driverDoneButton;

        public ViewHolder(Activity activity) {
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            mapView = activity.findViewById(R.id.map_view);
            statusTitle = activity.findViewById(R.id.status_title);
            statusHeader = activity.findViewById(R.id.status_header);
            statusDetail = activity.findViewById(R.id.status_detail);
            orderNoLabel = activity.findViewById(R.id.order_no_label);
            orderNo = activity.findViewById(R.id.order_no);
            supplierIcon = activity.findViewById(R.id.supplier_icon);
            supplierName = activity.findViewById(R.id.supplier_name);
            linesLabel = activity.findViewById(R.id.lines_label);
            lines = activity.findViewById(R.id.lines);
            subtotal = activity.findViewById(R.id.subtotal);
            freightCharge = activity.findViewById(R.id.freight_charge);
            totalPrice = activity.findViewById(R.id.total_price);
            paymentMethodLabel = activity.findViewById(R.id.payment_method_label);
            paymentMethodValue = activity.findViewById(R.id.payment_method_value);
            shipmentLabel = activity.findViewById(R.id.shipment_label);
            address = activity.findViewById(R.id.address);
            expedition = activity.findViewById(R.id.expedition);
            waybill = activity.findViewById(R.id.waybill);
            dropship = activity.findViewById(R.id.dropship);
            bookDate = activity.findViewById(R.id.book_date);
            note = activity.findViewById(R.id.note);
            rejectNote = activity.findViewById(R.id.reject_note);
            driverLayout = activity.findViewById(R.id.driver_layout);
            driverLabel = activity.findViewById(R.id.driver_label);
            driverPhoto = activity.findViewById(R.id.driver_photo);
            driverName = activity.findViewById(R.id.driver_name);
            driverPhone = activity.findViewById(R.id.driver_phone);
            driverVehicle = activity.findViewById(R.id.driver_vehicle);
            customerUsername = activity.findViewById(R.id.customer_username);
            trackButton = activity.findViewById(R.id.button_track);
            reviewButton = activity.findViewById(R.id.button_review);
            complainButton = activity.findViewById(R.id.button_complain);
            cancelButton = activity.findViewById(R.id.button_cancel);
            receiveButton = activity.findViewById(R.id.button_receive);
            driverCancelButton = activity.findViewById(R.id.button_driver_cancel);
            driverConfirmButton = activity.findViewById(R.id.button_driver_confirm);
            driverDoneButton = activity.findViewById(R.id.button_driver_done);
        }
    }
}
