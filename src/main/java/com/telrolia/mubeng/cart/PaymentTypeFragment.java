/*
 * Lists the payment types the server offers for the current app view and lets the user pick one
 * into the shared Cart. loadOrder takes the Cart from the host ctact or csact, and
 * fetchPaymentTypes posts the Cart's supplierViewUid and fills the list from the response. Tapping
 * an item records its position, and the first tap rebuilds the options menu so the check action
 * appears. Choosing check copies the type's id and title into the Cart and goes back. If the
 * response has no payment_type, the host activity finishes with RESULT_OK.
 */
package com.telrolia.mubeng.cart;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.crt.csact;
import com.telrolia.mubeng.act.crt.ctact;
import com.telrolia.mubeng.adapter2.InfoAdapter;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Cart;
import com.telrolia.mubeng.model.Lookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTypeFragment  extends Fragment
{

    private static final String TAG = PaymentTypeFragment.class.getSimpleName();
    private SessionPrefs session;
    private StringRequest request;

    private View rootView;
    private PaymentTypeViews views;

    private Cart order;

    /**
     * Filled only from a successful response; selectedIndex indexes into this list.
     */
    private ArrayList<Lookup> paymentTypes;
    /**
     * Turns true on the first tap and never turns back; it decides whether onCreateOptionsMenu
     * inflates the check menu.
     */
    private Boolean hasSelection = false;
    /**
     * Stays -1 until an item is tapped, and by then hasSelection is also true, so the check action
     * never reads index -1.
     */
    private int selectedIndex = -1;

    public PaymentTypeFragment()
    {
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    private void fetchPaymentTypes()
    {
        request = new StringRequest(Request.Method.POST, AppHelper.cartPaymentTypeUrl, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_payment_type", AppHelper.responseKey, response));
                try {

                    JSONObject jsonResponse = new JSONObject(response);
                    Boolean error = jsonResponse.getBoolean(AppHelper.errorKey);

                    if (!error) {
                        // isNull is true both for a missing key and for a JSON null.
                        if (!jsonResponse.isNull("payment_type"))
                        {
                            JSONArray jsonPayments = jsonResponse.getJSONArray("payment_type");
                            int paymentCount = jsonPayments.length();
                            // A new list is made per response, so a repeated load replaces the old
                            // entries rather than adding to them.
                            paymentTypes = new ArrayList<>();
                            for (int i = 0; i < paymentCount; i++)
                            {
                                Lookup payment = new Lookup();
                                // The Lookup fields are reused: typeId holds the id, code the
                                // title, name the detail.
                                payment.typeId = jsonPayments.getJSONObject(i).getInt("id");
                                payment.code = jsonPayments.getJSONObject(i).getString("title");
                                payment.name = jsonPayments.getJSONObject(i).getString("detail");
                                paymentTypes.add(payment);
                            }
                            InfoAdapter adapter =new InfoAdapter(getActivity(), R.layout.list_cart_payment_type,paymentTypes);
                            views.paymentTypeList.setAdapter(adapter);
                            views.paymentTypeList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Marks the tapped row so it shows as chosen.
                                    view.setSelected(true);
                                    selectedIndex = position;

                                   // Only the first tap rebuilds the menu; later taps only move
                                   // selectedIndex.
                                   if (!hasSelection)
                                   {
                                       hasSelection = true;
                                       getActivity().invalidateOptionsMenu();
                                   }
                                }
                            });
                        }
                        else
                        {
                            // With no payment types the picker is skipped, and the whole host
                            // activity closes reporting RESULT_OK.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMessage = jsonResponse.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "view_payment_type", AppHelper.errorStatusKey, errorMessage));
                        // On a server error the message is shown and the list keeps its earlier
                        // contents.
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    // A parse failure is only printed, and the list keeps its earlier contents.
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A network failure is only logged, and no toast is shown.
                Log.e(TAG, String.format("[%s][%s] %s", "view_payment_type", AppHelper.errorStatusKey, error.getMessage()));
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // session is set by checkConnectionAndFetch before this request is queued.
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                // supplierViewUid is the app view uid that CartServiceFragment put in the order.
                params.put("app_view_uid", order.supplierViewUid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "view_payment_type");
    }
    private void loadOrder()
    {
        // order stays null for any other host activity.
        if (getActivity() instanceof ctact)
        {
            this.order = ((ctact) getActivity()).getCartHeader();
        }
        else if (getActivity() instanceof csact)
        {
            this.order = ((csact) getActivity()).getCartHeader();
        }

        views.toolbarTitle.setText(getString(R.string.cart_select_payment_type));

        checkConnectionAndFetch();

    }

    /**
     * Without a connection nothing is fetched and session stays null; the check menu needs a tap
     * on the loaded list, so onCreateOptionsMenu then never reaches session.
     */
    private void checkConnectionAndFetch() {
        if (AppHelper.isNetworkConnected(getActivity()))
        {
            session = new SessionPrefs(getActivity());
            fetchPaymentTypes();
        }
        else
        {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_cart_payment_type, container, false);
        views = new PaymentTypeViews(rootView, getActivity());
        rootView.setTag(views);

        // Runs on every view creation, so the list is fetched again whenever the view is rebuilt.
        loadOrder();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Uses the black icon variant when the session's premium icon flag is set.
        if (hasSelection)
            menuInflater.inflate(session.isPremiumIconEnabled() ? R.menu.chk_black : R.menu.chk, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.check)
        {
            // selectedIndex is valid here because the check item exists only after a tap; the
            // Lookup's typeId and code become the Cart's paymentTypeId and paymentTypeTitle.
            order.paymentTypeId = paymentTypes.get(selectedIndex).typeId;
            order.paymentTypeTitle = paymentTypes.get(selectedIndex).code;
            // Pops back to the previous fragment; CartServiceFragment shows the new title in its
            // onResume.
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        if (this.request != null)
        {
            // Cancels an outstanding fetch so its listener does not run after this fragment is
            // gone.
            request.cancel();
        }
        super.onDestroy();
    }


    /**
     * The toolbar title is found in the activity, and the list is found in this fragment's layout.
     */
    public static class PaymentTypeViews{

        public final TextView toolbarTitle;
        public final ListView paymentTypeList;

        public PaymentTypeViews(View rootView, Activity activity)
        {
            this.toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            this.paymentTypeList = (ListView) rootView.findViewById(R.id.list);
        }
    }

}
