/*
 * Collects the date, time, phone, note and payment type for a service checkout, then posts them to
 * the checkout endpoint and opens the placed order screen. The Cart built on the first view
 * creation is handed to the host csact, and PaymentTypeFragment, opened over this fragment on the
 * back stack, writes the chosen payment type into it. When the user returns, onResume shows that
 * payment type. validateForm gates submitCheckout, which disables the checkout button until the
 * request fails or the activity finishes. The date lives in calendar and the time in hour and
 * minute, and all are read back when the request parameters are built.
 */
package com.telrolia.mubeng.cart;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.crt.chcact;
import com.telrolia.mubeng.act.crt.csact;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Cart;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartServiceFragment extends Fragment
{

    private static final String TAG = CartServiceFragment.class.getSimpleName();
    private SessionPrefs session;
    /**
     * Kept so onDestroy can cancel a checkout request that is still in flight.
     */
    private StringRequest serviceRequest;

    /**
     * Holds the chosen date and starts at the current date and time, so the date picker opens on
     * today until a date is set.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * -1 marks that no time has been picked, and the time picker then opens at the initial hour
     * and minute taken from resources.
     */
    private int hour = -1;
    private int minute = -1;

    /**
     * Read from the launching intent on each view creation; itemViewUid is sent as item_view_uid
     * with the checkout, and appViewUid becomes the Cart's supplierViewUid.
     */
    private String itemViewUid;
    private String appViewUid;
    /**
     * Only the first view builds the Cart; a view rebuilt after returning from the payment picker
     * keeps the existing order.
     */
    private Boolean initPending = true;
    private View rootView;
    /**
     * Rebuilt with each inflated layout, which is why setupViews attaches the listeners again
     * every time.
     */
    private CartServiceViews views;
    /**
     * Shared with the host activity and PaymentTypeFragment, which fill in its payment type
     * fields.
     */
    private Cart order;

    /**
     * Hides the keyboard and swaps PaymentTypeFragment into the container; putting the transaction
     * on the back stack lets the picker's back press return to this same fragment instance with
     * its fields kept.
     */
    private void openPaymentTypePicker()
    {
        AppHelper.hideKeyboard(getActivity());
        android.support.v4.app.FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
        PaymentTypeFragment f = new PaymentTypeFragment();

        // The first two animations run on the forward swap, and the last two run when the back
        // stack pops.
        t.setCustomAnimations(R.anim.animation_enter, R.anim.leave, R.anim.an_leave_bck, R.anim.enter_back);
        t.replace(R.id.container, f);
        t.addToBackStack(f.getClass().getName());
        t.commit();
    }
    private void showPaymentType()
    {
        // paymentTypeTitle holds the chosen payment type's title; it stays null until a type is
        // confirmed.
        if (order.paymentTypeTitle != null)
        {
            views.paymentView.setText(order.paymentTypeTitle);
        }
    }

    private void setupViews()
    {
        // A new SessionPrefs is made per view creation; validateForm reads the login state from
        // it, and getParams reads the token.
        session = new SessionPrefs(getContext());
        views.toolbarTitle.setText(getString(R.string.cart_service_view_title));

        // Writes the picked day into calendar, leaves its time-of-day fields untouched, clears the
        // date error and redraws the field.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                views.dateLayout.setErrorEnabled(false);
                updateDateField();
            }
        };
        views.dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens on the calendar's current fields, so a second open shows the date picked
                // last.
                new DatePickerDialog(getActivity(), date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        views.timeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the last picked time when one is set, otherwise the resource defaults.
                int initialHour = hour != -1 ? hour : getContext().getResources().getInteger(R.integer.cart_service_form_form_initial_hour);
                int initialMinute = minute != -1 ? minute : getContext().getResources().getInteger(R.integer.cart_service_form_form_initial_minute);
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        hour = hourOfDay;
                        // Qualified because the listener parameter named minute hides the field.
                        CartServiceFragment.this.minute = minute;
                        // Zero-padded 24-hour text, for example hour 9 and minute 5 become 09:05.
                        views.timeField.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, CartServiceFragment.this.minute));
                        views.timeLayout.setErrorEnabled(false);
                    }
                }, initialHour, initialMinute, true);
                timePickerDialog.setTitle(getContext().getString(R.string.cart_service_time_picker));
                timePickerDialog.show();
            }
        });
        views.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateForm();
            }
        });
        views.paymentTypeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPaymentTypePicker();
            }
        });
        AppHelper.setThemedTextColor(getContext(), views.paymentTypeButton);
        AppHelper.setThemedBackground(getContext(), views.checkoutButton);
    }

    private void updateDateField()
    {
        // Formats with Locale.US so digits and month names don't follow the device locale; this
        // text is later sent unchanged as the date parameter.
        String format = getString(R.string.cart_service_form_date_format);
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        views.dateField.setText(sdf.format(calendar.getTime()));
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so each tap shows only one
     * error. For example, an empty date with no network shows only the date error. Field errors
     * appear on the input layouts, while network, login and payment problems appear as toasts.
     */
    private void validateForm()
    {
        String errorRequiredFormat = getString(R.string.form_error_empty);
        Boolean formValid = true;
        if (views.dateField.getText().toString().length() == 0)
        {
            formValid = false;
            String dateField = getString(R.string.cart_service_form_date);
            views.dateLayout.setError(String.format(errorRequiredFormat, dateField));
        }
        else if (!AppHelper.isNetworkConnected(getActivity()))
        {
            formValid = false;
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
        else if (!session.isLoggedIn())
        {
            formValid = false;
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        }
        else if (views.timeField.getText().toString().length() == 0)
        {
            formValid = false;
            String timeField = getString(R.string.cart_service_form_time);
            views.timeLayout.setError(String.format(errorRequiredFormat, timeField));
        }
        else if (order.paymentTypeId == -1)
        {
            formValid = false;
            Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
        }

        if (formValid) {
            submitCheckout();
        }
    }

    /**
     * Disables the button first so repeated taps can't queue a second checkout; the error branch,
     * the JSON catch and the error listener below each enable it again.
     */
    private void submitCheckout()
    {
        views.checkoutButton.setEnabled(false);
        serviceRequest = new StringRequest(Request.Method.POST, AppHelper.orderCheckoutServiceUrl,  new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "checkout_service", AppHelper.responseKey, response));

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // getBoolean throws JSONException if the key is missing or not a boolean, and
                    // that case lands in the catch below.
                    Boolean error = jsonResponse.getBoolean(AppHelper.errorKey);

                    if (!error) {
                        // On success the new order's unique_id goes to chcact, and this activity
                        // finishes so it leaves the task.
                        JSONObject placedOrder = jsonResponse.getJSONObject("order");
                        String orderId = placedOrder.getString("unique_id");

                        Intent placedOrderIntent = new Intent(getContext(), chcact.class);
                        placedOrderIntent.putExtra(AppHelper.selectedOrderIdKey, orderId);
                        CartServiceFragment.this.startActivity(placedOrderIntent);
                        getActivity().finish();
                    } else {
                        String errorMessage = jsonResponse.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "checkout_service", AppHelper.errorStatusKey, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        views.checkoutButton.setEnabled(true);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    views.checkoutButton.setEnabled(true);
                }
            }
        }
            ,new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, String.format("[%s][%s] %s", "checkout_service", AppHelper.errorStatusKey, error.getMessage()));
                views.checkoutButton.setEnabled(true);
            }
        }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("item_view_uid", itemViewUid);
                params.put("date", views.dateField.getText().toString());
                params.put("hour", String.valueOf(hour));
                params.put("minute", String.valueOf(minute));
                params.put("phone", views.phoneField.getText().toString());
                params.put("note", views.noteField.getText().toString());
                // paymentTypeId carries the chosen payment type id, copied from Lookup.typeId.
                params.put("payment_type", String.valueOf(order.paymentTypeId));
                return params;
            }
        };

        // Tagged checkout_service in the shared request queue.
        AppController.getInstance().addToRequestQueue(serviceRequest, "checkout_service");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs again each time the picker pops back; the views, intent extras and listeners are
        // rebuilt, but the Cart is kept.
        rootView = inflater.inflate(R.layout.ment_crt_svc, container, false);
        views = new CartServiceViews(rootView, getActivity());
        rootView.setTag(views);
        Intent intent = getActivity().getIntent();
        this.itemViewUid = intent.getStringExtra(AppHelper.selectedListViewIdKey);
        this.appViewUid = intent.getStringExtra(AppHelper.selectedAppViewIdKey);

        setupViews();
        if (initPending)
        {
            initPending = false;
            order = new Cart();
            // -1 marks that no payment type has been chosen yet
            order.paymentTypeId=-1;
            order.supplierViewUid = appViewUid;
            // Handing the Cart to csact is how PaymentTypeFragment reaches it through
            // getCartHeader.
            if (getActivity() instanceof csact)
            {
                ((csact) getActivity()).setCartHeader(order);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        if (this.serviceRequest != null)
        {
            // Cancelling stops Volley from delivering the response after this fragment is gone.
            serviceRequest.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // order is null only before any view has been created; otherwise this shows a type picked
        // in PaymentTypeFragment.
        if (order !=null)
        {
            showPaymentType();
        }
    }


    /**
     * Looks up each widget once per layout; the toolbar title is found in the activity rather than
     * in this fragment's layout.
     */
    public static class CartServiceViews{

        public final TextView toolbarTitle;
        public final TextInputLayout dateLayout;
        public final TextInputLayout timeLayout;
        public final EditText dateField;
        public final EditText timeField;
        public final EditText phoneField;
        public final EditText noteField;
        public final Button checkoutButton ;
        public final TextInputLayout paymentTypeLayout;
        public final TextInputEditText paymentView;
        public final Button paymentTypeButton;
        public CartServiceViews(View rootView, Activity activity)
        {
            this.toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            this.dateLayout = (TextInputLayout) rootView.findViewById(R.id.date_layout);
            this.timeLayout = (TextInputLayout) rootView.findViewById(R.id.time_layout);
            this.dateField = (EditText) rootView.findViewById(R.id.date);
            this.timeField = (EditText) rootView.findViewById(R.id.time);
            this.phoneField = (EditText) rootView.findViewById(R.id.phone);
            this.noteField = (EditText) rootView.findViewById(R.id.note);
            this.checkoutButton = (Button) rootView.findViewById(R.id.button_checkout);
            this.paymentTypeLayout = (TextInputLayout) rootView.findViewById(R.id.input_payment_type_layout);
            this.paymentView = (TextInputEditText) rootView.findViewById(R.id.payment);
            this.paymentTypeButton = (Button)rootView.findViewById(R.id.cart_payment_type_button);
        }
    }



}
