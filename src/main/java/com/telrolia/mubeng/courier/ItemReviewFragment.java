/*
 * Shows the rating summary and the review list for one list item. onCreateView binds the views,
 * reads the item id from the host intent, adds an empty header and footer to the review list and
 * then loads if the device is online. A load POSTs token, display language and item id, and the
 * reply fills the shared fields reviewCount, ratingValue, ratingCounts, maxRatingCount and
 * reviews. showReviews renders those fields: stars for the rating value, a per-star list built
 * from the counts and their maximum, and the reviews themselves. When the count is zero it shows
 * an empty-state text instead, and a null review object closes the activity with RESULT_OK.
 */
package com.telrolia.mubeng.courier;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.adapter3.RatingAdapter;
import com.telrolia.mubeng.adapter3.ReviewWithImagesAdapter;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Review;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemReviewFragment extends Fragment {
    private static final String LOG_TAG = ItemReviewFragment.class.getSimpleName();
    /**
     * Read in reverse by loadReviews, so ratingCounts[0] comes from review_5 and ratingCounts[4]
     * from review_1.
     */
    private static final String[] REVIEW_KEYS = new String[] { "review_1", "review_2", "review_3", "review_4", "review_5" };

    private View rootView;
    private String viewUid;
    private SessionPrefs session;
    private StringRequest request;
    private ReviewViews views;

    private ArrayList<Review> reviews;
    /**
     * Decides which view showReviews displays; ratingValue, ratingCounts and reviews are only
     * refreshed when it is above zero.
     */
    private int reviewCount;
    private int ratingValue;
    /**
     * Holds five entries, allocated anew on each load that has a positive count.
     */
    private int[] ratingCounts;
    /**
     * Reset at each load that reads the counts, so it is the largest count of that load.
     */
    private int maxRatingCount = 0;

    private void checkConnectionAndLoad() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            session = new SessionPrefs(getActivity());
            loadReviews();
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadReviews() {
        request = new StringRequest(Request.Method.POST, AppHelper.itemReviewUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.d(LOG_TAG, String.format("[%s][%s] %s", "item_review", AppHelper.responseKey, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    final boolean error = jObj.getBoolean(AppHelper.errorKey);
                    if (!error) {
                        if (!jObj.isNull("review")) {
                            JSONObject jReview = jObj.getJSONObject("review");
                            // A zero count skips the rating fields and the review array, so they
                            // keep any earlier values but stay hidden because showReviews only
                            // checks the count.
                            reviewCount = jReview.getInt("review_count");
                            if (reviewCount > 0) {
                                ratingValue = jReview.getInt("review_rating");
                                ratingCounts = new int[5];
                                maxRatingCount = 0;
                                // Counts are stored from the highest rating down to the lowest
                                for (int i = 0; i < 5; i++) {
                                    // Example: with review_5 = 7, review_4 = 3, review_3 = 0,
                                    // review_2 = 1 and review_1 = 2, ratingCounts becomes {7, 3,
                                    // 0, 1, 2} and maxRatingCount ends at 7.
                                    ratingCounts[i] = jReview.getInt(REVIEW_KEYS[4 - i]);
                                    maxRatingCount = Math.max(maxRatingCount, ratingCounts[i]);
                                }
                                // Parsed only after all five counts are read, so a missing count
                                // key aborts before the review list is touched.
                                reviews = Review.parseArrayAlt(jReview.getJSONArray("reviews"));
                            }
                            showReviews();
                        }
                        else {
                            // Both an absent review key and an explicit JSON null close the screen
                            // with RESULT_OK instead of rendering.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                    else {
                        final String errorMessage = jObj.getString(AppHelper.errorMessageKey);
                        Log.e(LOG_TAG, String.format("[%s][%s] %s", "item_review", AppHelper.errorStatusKey, errorMessage));
                        // A server-reported error shows its message but does not call showReviews,
                        // so the layout stays as it was.
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Any missing key, for example one of the five review keys, aborts the whole
                    // parse; the count is cleared so the empty text shows.
                    e.printStackTrace();
                    reviewCount = 0;
                    showReviews();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.e(LOG_TAG, String.format("[%s][%s] %s", "item_review", AppHelper.errorStatusKey, error.getMessage()));
                // Re-renders with the current fields: the empty text on a first load, since
                // reviewCount starts at 0, or the results of the last successful load.
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                showReviews();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", viewUid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "item_review");
    }

    private void showReviews() {
        if (reviewCount > 0) {
            views.noReviewText.setVisibility(View.GONE);
            views.reviewScroll.setVisibility(View.VISIBLE);
            // The count is inserted into the resource's format text using the default locale.
            views.reviewText.setText(String.format(getString(R.string.item_view_review_count), reviewCount));
            AppHelper.showRatingStars(getActivity(), views.ratingLayout, ratingValue);
            // Both adapters are rebuilt on every render. The rating list gets the counts in
            // highest-first order together with their maximum.
            views.ratingList.setAdapter(new RatingAdapter(getContext(), R.layout.lirat, ratingCounts, maxRatingCount));
            views.reviewList.setAdapter(new ReviewWithImagesAdapter(getContext(), R.layout.liviews, reviews));
        }
        else {
            views.noReviewText.setVisibility(View.VISIBLE);
            views.reviewScroll.setVisibility(View.GONE);
        }
    }

    private void setupReviewViews() {
        session = new SessionPrefs(getActivity());
        views.toolbarTitle.setText(getString(R.string.item_review_title));
        // The empty header and footer are added here, before showReviews sets any adapter, because
        // older Android versions only accept ListView headers before setAdapter.
        views.reviewList.addHeaderView(new View(getActivity()));
        views.reviewList.addFooterView(new View(getActivity()));
    }

    public static class ReviewViews {
        public final TextView toolbarTitle;
        public final TextView reviewText;
        public final LinearLayout ratingLayout;
        public final ListView ratingList;
        public final ListView reviewList;
        public final TextView noReviewText;
        public final ScrollView reviewScroll;
    
        public ReviewViews(final View v, final Activity activity) {
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            reviewText = v.findViewById(R.id.review_text);
            ratingLayout = v.findViewById(R.id.rating_layout);
            ratingList = v.findViewById(R.id.rating_list);
            reviewList = v.findViewById(R.id.review_list);
            noReviewText = v.findViewById(R.id.no_review_text);
            reviewScroll = v.findViewById(R.id.review_scroll);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fg_itm_rvw, container, false);

        views = new ReviewViews(rootView, getActivity());
        rootView.setTag(views);

        viewUid = getActivity().getIntent().getStringExtra(AppHelper.selectedListViewIdKey);

        setupReviewViews();
        // Runs after setupReviewViews so the header and footer exist before a reply can set the
        // adapter.
        checkConnectionAndLoad();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending load keeps its listeners from touching views or the activity
        // after destruction.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }
}
