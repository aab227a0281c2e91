/*
 * Loads product search results page by page into a grid, for the search code given at creation.
 * initViews wires the load-more button and calls resetProducts, which cancels any pending request,
 * empties the list and loads from page 0. loadProducts reads the current query from SearchAct when
 * that is the host, and requestProducts posts it with the page number. The response merges the
 * items, stores currentPage and totalPages, and updateLoadButton shows the button only while more
 * pages remain. showLoading and updateLoadButton switch between the button and the spinner around
 * each request.
 */
package com.telrolia.mubeng.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.ap.SearchAct;
import com.telrolia.mubeng.adapter.ItemListAdapter;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Listing;
import com.telrolia.mubeng.wdg.ehgv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchProductFragment extends Fragment {
    private static final String TAG = SearchProductFragment.class.getSimpleName();
    /**
     * Set by newInstance as a plain field, not in the arguments bundle, so an instance the system
     * recreates from saved state starts with 0.
     */
    public int searchCode;
    /**
     * Holds the results gathered so far; resetProducts replaces it with an empty list.
     */
    private ArrayList<Listing> products;
    private View rootView;
    private ProductViews views;
    private StringRequest request;
    private SessionPrefs session;
    /**
     * The page number last reported by the server; it is 0 after a reset and is sent back with the
     * next request.
     */
    private int currentPage;
    /**
     * Stays 0 until a response arrives, which keeps the load-more button hidden.
     */
    private int totalPages;
    private String searchQuery;

    private void showProducts(JSONArray array) {
        // The parsed items are merged into the existing list through Listing.appendArray10, and
        // the result replaces the field; an empty result shows the no-product text.
        this.products = Listing.appendArray10(this.products, array);
        if (this.products == null || this.products.size() <= 0) {
            this.views.layoutProduct.setVisibility(View.GONE);
            this.views.noProductText.setVisibility(View.VISIBLE);
            return;
        }
        // A new adapter is built over the whole accumulated list on every page.
        this.views.grid.setAdapter(new ItemListAdapter(getActivity(), R.layout.list_search_product, this.products));
        this.views.layoutProduct.setVisibility(View.VISIBLE);
        this.views.noProductText.setVisibility(View.GONE);
    }

    private void initViews() {
        this.session = new SessionPrefs(getActivity());
        this.views.grid.setExpanded(true);
        this.views.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchProductFragment.this.loadProducts();
            }
        });
        AppHelper.setThemedTextColor(getContext(), this.views.reloadButton);
        // Every view creation therefore starts a fresh search from page 0.
        resetProducts();
    }

    private void showLoading() {
        this.views.reloadButton.setVisibility(View.INVISIBLE);
        this.views.reloadLoading.setVisibility(View.VISIBLE);
    }

    // Shows the "load more" button only while further pages remain
    private void updateLoadButton() {
        // For example, page 2 of 5 shows the button, and page 5 of 5 hides it.
        if (this.currentPage < this.totalPages) {
            this.views.reloadButton.setVisibility(View.VISIBLE);
        } else {
            this.views.reloadButton.setVisibility(View.INVISIBLE);
        }
        this.views.reloadLoading.setVisibility(View.INVISIBLE);
    }

    public static SearchProductFragment newInstance(int searchCode) {
        SearchProductFragment f = new SearchProductFragment();
        f.searchCode = searchCode;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_search_product, container, false);
        this.views = new ProductViews(this.rootView);
        this.rootView.setTag(this.views);
        initViews();
        return this.rootView;
    }

    public void resetProducts() {
        // Starting from page 0 with a fresh list discards earlier results, so a new query does not
        // mix with old pages; a request still pending for the earlier query is cancelled.
        if (this.request != null) {
            this.request.cancel();
        }
        this.products = new ArrayList<>();
        this.currentPage = 0;
        loadProducts();
    }

    public void loadProducts() {
        // When offline, only a toast is shown and no request is sent.
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (getActivity() instanceof SearchAct) {
                // The query is read again on every load; under any other host it keeps its
                // previous value, which is null at first.
                this.searchQuery = ((SearchAct) getActivity()).getSearchQuery();
            }
            requestProducts();
            return;
        }
        Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    public void requestProducts() {
        // The button is hidden first so it cannot be pressed again while this request is pending.
        showLoading();
        this.request = new StringRequest(Request.Method.POST, AppHelper.searchProductAppUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(SearchProductFragment.TAG, String.format("[%s][%s] %s", "load_search_product", AppHelper.responseKey, response));
                try {
                    JSONObject result = new JSONObject(response);
                    // Server errors are only logged; the button state is still restored below.
                    if (result.getBoolean(AppHelper.errorKey)) {
                        String errorReason = result.getString(AppHelper.errorMessageKey);
                        Log.e(SearchProductFragment.TAG, String.format("[%s][%s] %s", "load_search_product", AppHelper.errorStatusKey, errorReason));
                    } else {
                        JSONObject data = result.getJSONObject("products");
                        SearchProductFragment.this.showProducts(data.getJSONArray("item"));
                        // The page counters are read after the items are shown; if either key is
                        // missing, the catch restores the button using the old counters.
                        SearchProductFragment.this.currentPage = data.getInt("currentPage");
                        SearchProductFragment.this.totalPages = data.getInt("numPage");
                    }
                    // Runs on both the error and success paths, so the spinner is always cleared
                    // after a parsed response.
                    SearchProductFragment.this.updateLoadButton();
                } catch (JSONException e) {
                    e.printStackTrace();
                    SearchProductFragment.this.updateLoadButton();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(SearchProductFragment.TAG, String.format("[%s][%s] %s", "load_search_product", AppHelper.errorStatusKey, error.getMessage()));
                SearchProductFragment.this.updateLoadButton();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, SearchProductFragment.this.session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put(AppHelper.appUidKey, SearchProductFragment.this.getString(R.string.app_view_uid));
                // Sends the last page the server reported, or 0 after resetProducts.
                params.put("currentPage", String.valueOf(SearchProductFragment.this.currentPage));
                // The query key is left out entirely while no query has been read.
                if (SearchProductFragment.this.searchQuery != null) {
                    params.put("searchQuery", SearchProductFragment.this.searchQuery);
                }
                params.put("searchCode", String.valueOf(SearchProductFragment.this.searchCode));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(this.request, "load_search_product");
    }

    @Override
    public void onDestroy() {
        if (this.request != null) {
            this.request.cancel();
        }
        super.onDestroy();
    }

    /**
     * Looks up every view once; the reload button and spinner are swapped by showLoading and
     * updateLoadButton.
     */
    public static class ProductViews {
        public final ehgv grid;
        public final Button reloadButton;
        public final RelativeLayout reloadLoading;
        public final RelativeLayout layoutProduct;
        public final TextView noProductText;

        public ProductViews(View view) {
            this.grid = (ehgv) view.findViewById(R.id.search_product_grid);
            this.reloadButton = (Button) view.findViewById(R.id.search_product_reload_button);
            this.reloadLoading = (RelativeLayout) view.findViewById(R.id.search_product_reload_loading);
            this.layoutProduct = (RelativeLayout) view.findViewById(R.id.layout_product);
            this.noProductText = (TextView) view.findViewById(R.id.text_no_product);
        }
    }
}
