/*
 * Shows the detail page for one listing and handles the actions taken on it. onCreateView inflates
 * the layout and wraps its views in a ProductViewHolder. It then calls setupListeners, which
 * creates the session, sizes the slider and attaches the handlers that do not need listing data.
 * Only after that does it bind the Listing taken from the host activity. The like and add-to-cart
 * actions post form requests through the AppController queue; their callbacks update the shared
 * product and re-enable the button that was disabled while the request was in flight. The request
 * field holds whichever request was built last, and onDestroy cancels it.
 */
package com.telrolia.mubeng.courier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.ap.AppViewActivity;
import com.telrolia.mubeng.act.aut.LgnAct;
import com.telrolia.mubeng.act.crt.ctact;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.act.itm.itdact;
import com.telrolia.mubeng.act.itm.itreact;
import com.telrolia.mubeng.act.msg.msgcvnac;
import com.telrolia.mubeng.adapter3.ImagePagerAdapter;
import com.telrolia.mubeng.adapter3.ReviewWithImagesAdapter;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Listing;
import com.telrolia.mubeng.widget.dialog.BuySuccessDialog;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment state is shared by all methods: product supplies every bound value, viewHolder holds
 * the views, session answers login and token questions, and request tracks the latest network
 * call.
 */
public class ProductFragment extends Fragment
{

    /**
     * Used as the log tag for the request and response lines written by the two Volley callbacks.
     */
    private static final String TAG = ProductFragment.class.getSimpleName();
    /**
     * Comes from the host ItmVActivity and is read by the binding code and by every click handler.
     * The like response changes its flagLike in place, so the next updateLikeButton sees the new
     * state.
     */
    private Listing product;
    /**
     * Set in onCreateView; setupListeners and setupImageSlider look up some views by id here
     * instead of through the holder.
     */
    private View rootView;
    /**
     * Rebuilt for each inflated view, so handlers always reach the views of the current layout.
     */
    private ProductViewHolder viewHolder;

    /**
     * requestLike and requestAddToCart each replace this reference, so only the most recent
     * request can still be cancelled.
     */
    private StringRequest request;
    /**
     * Read from the host intent's extras each time a view is created.
     */
    private String productId;
    /**
     * Created in setupListeners; bindProductData, the click handlers and the options menu all
     * depend on it.
     */
    private SessionPrefs session;

    /**
     * Tells onCreateView whether to bind data. It starts true, is cleared on the first bind and
     * set true again by the override of onDestroyView(). A view created while it is false gets listeners and
     * styles but no listing data.
     */
    private Boolean pendingLoad = true;

    /**
     * Options-menu reporting is turned on here, so the host calls onCreateOptionsMenu and
     * onOptionsItemSelected for this fragment.
     */
    public ProductFragment()
    {
        setHasOptionsMenu(true);
    }

    /**
     * Order matters here: inflate, build the holder, attach listeners (which also creates
     * session), then bind data only when pendingLoad is set.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.frag_pdct, container, false);
        viewHolder = new ProductViewHolder(rootView, getActivity());
        // Tagging the root lets code holding only the view get the holder back with getTag().
        rootView.setTag(viewHolder);
        // Taken from the same intent extra that the review and discussion screens receive as their
        // listing id.
        productId = getActivity().getIntent().getStringExtra(AppHelper.selectedListViewIdKey);

        // Runs before binding so session exists and the slider height is set before the pager gets
        // its adapter.
        setupListeners();

        if (pendingLoad)
        {
            // Cleared before binding so a later onCreateView with no call to onDestroyView() in between does
            // not bind again.
            pendingLoad = false; // the fragment was just created so set false

            // The listing comes only from an ItmVActivity host; with any other host, product keeps
            // whatever value it already had.
            if (getActivity() instanceof ItmVActivity) product = ((ItmVActivity) getActivity()).getItem();

            // This is the only bind call, so a view created while pendingLoad is false keeps the
            // values from its layout file.
            bindProductData();
        }

        return rootView;
    }


    /**
     * Copies every field of product into the holder's views and decides which sections are
     * visible. The category line indexes AppHelper.CategoryGroup.values() with categoryId and that
     * group's categories with subCategoryId; if either id is negative, the category text is left
     * unchanged. The purchasable block runs last, so it can hide layouts that the hideInfo checks
     * just made visible.
     */
    private void bindProductData()
    {
        // Main layout

        viewHolder.toolbarTitle.setText(product.title);

        // Slider

        setupImageSlider();

        // Main info

        viewHolder.title.setText(product.title);
        // A price of zero or less sets the text to null, which leaves the view empty. Otherwise
        // the currency is followed by the grouped number; for example, with currency "USD" and
        // price 1500 in a US locale, the text is "USD 1,500".
        viewHolder.price.setText((product.price > 0) ? String.format(
                Locale.getDefault(), "%s %s", product.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(product.price)) : null);

        // Description

        viewHolder.description.setText(product.content);

        // Category

        if (product.categoryId >= 0 && product.subCategoryId >= 0)
            viewHolder.category.setText(
                    String.format(Locale.getDefault(),
                            getString(R.string.item_view_category_format),
                            getString(AppHelper.CategoryGroup.values()[product.categoryId].getNameResId()),
                            getString(AppHelper.CategoryGroup
                                    .values()[product.categoryId]
                                    .getCategories()[product.subCategoryId].getNameResId())));

        // Weight

        if (product.useExpedition == 1 && product.purchasable)
        {
            // Weight, origin and courier text appear only when useExpedition equals 1 and the
            // listing is purchasable; in every other case the whole expedition layout is hidden.
            viewHolder.weight.setText(
                    String.format(Locale.getDefault(),
                            getString(R.string.item_view_weight_format),
                            product.weight));

            // The origin format receives district, city and province in that order, so the format
            // string's placeholders must follow the same order.
            viewHolder.origin.setText(

                    String.format(Locale.getDefault(),
                            getString(R.string.item_view_origin_format),
                            product.districtName, product.cityName, product.provinceName));
            viewHolder.expedition.setText(product.expedition);
            viewHolder.expeditionLayout.setVisibility(View.VISIBLE);
        } else
        {
            // GONE also removes the section's space, so the layout collapses when the listing is
            // not shipped.
            viewHolder.expeditionLayout.setVisibility(View.GONE);
        }

        // Seller info

        viewHolder.sellerName.setText(product.appName);
        // Counts go through String.valueOf, not setText(int), because an int passed to setText
        // would be taken as a string resource id.
        viewHolder.soldCount.setText(String.valueOf(product.sold));
        viewHolder.seenCount.setText(String.valueOf(product.seen));
        viewHolder.likeCount.setText(String.valueOf(product.numLike));
        viewHolder.quantity.setText(String.valueOf(product.quantity));

        // Both seller rates are passed as the only argument of their own resource format strings.
        viewHolder.sellerRateDiscussion.setText(
                String.format(Locale.getDefault(),
                        getString(R.string.item_view_discussion_rate),
                        product.sellerDiscussionRate));
        viewHolder.sellerRateMessage.setText(
                String.format(Locale.getDefault(),
                        getString(R.string.item_view_message_rate),
                        product.sellerMessageRate));

        // Load seller image
        String url = AppHelper.appIconUrl + product.appIcon;
        // Held in a final local so the anonymous target below can reach it.
        final ImageView sellerImageView = viewHolder.sellerImage;
        // The seller icon address is AppHelper.appIconUrl with the listing's appIcon appended,
        // loaded as a bitmap so it can be cropped round.
        Glide.with(getActivity())
                .asBitmap()
                .load(url)
                .apply(AppHelper.centerCropImageOptions())
                .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(sellerImageView)
                {
                    // Overrides the target's default bitmap handling so the image is shown as a
                    // circle; a null bitmap leaves the view untouched.
                    @Override
                    protected void setResource(Bitmap resource)
                    {
                        if (resource != null)
                        {
                            // RoundedBitmapDrawable with setCircular(true) clips the bitmap to a
                            // circle, using the fragment's resources for density.
                            android.support.v4.graphics.drawable.RoundedBitmapDrawable circularBitmapDrawable =
                                    android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(ProductFragment.this.getContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);

                            sellerImageView.setImageDrawable(circularBitmapDrawable);
                        }
                    }
                });

        // Like

        updateLikeButton();

        // Reviews and discussion overview

        // Stars

        AppHelper.showRatingStars(
                getActivity(), viewHolder.sellerRatingLayout,
                product.sellerRating);

        // For a logged-in user, opens the message screen addressed to the seller's appViewUid. For
        // a guest, it opens the login screen instead.
        viewHolder.messageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = null;

                if (session.isLoggedIn())
                {
                    // A listing with no seller id does nothing when the button is tapped by a
                    // logged-in user.
                    if (product.appViewUid == null) return;

                    intent = new Intent(getContext(), msgcvnac.class);
                    intent.putExtra(AppHelper.selectedMessageFromTypeKey, 2);
                    intent.putExtra(AppHelper.selectedMessageToViewIdKey, product.appViewUid);
                    intent.putExtra(AppHelper.selectedMessageToTypeKey, 1);
                    // Pre-fills the message with the title, the listing's share text and a blank
                    // line for the user to type after.
                    intent.putExtra(AppHelper.selectedMessageContentKey,
                            product.title + "\n" + product.share + "\n\n");
                } else
                {
                    // Guests are sent to login; tapping again after logging in opens the message
                    // screen.
                    intent = new Intent(getContext(), LgnAct.class);
                }

                startActivity(intent);
            }
        });

        // Hide info

        if (product.hideInfoLike == 1)
        {
            // Each hideInfo flag hides its part only when it equals exactly 1; any other value
            // shows it.
            viewHolder.likeFab.setVisibility(View.GONE);
        } else
        {
            viewHolder.likeFab.setVisibility(View.VISIBLE);
        }

        // Both layouts are reset here, but the non-purchasable branch below hides them again, so
        // they stay visible only for purchasable listings with hideInfo not equal to 1.
        if (product.hideInfo == 1)
        {
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.ratingDiscussionLayout.setVisibility(View.GONE);
        } else
        {
            viewHolder.infoLayout.setVisibility(View.VISIBLE);
            viewHolder.ratingDiscussionLayout.setVisibility(View.VISIBLE);
        }

        // The seller layout and its heading text are hidden or shown together.
        if (product.hideInfoSeller == 1)
        {
            viewHolder.sellerInfoLayout.setVisibility(View.GONE);
            viewHolder.sellerInfoText.setVisibility(View.GONE);
        } else
        {
            viewHolder.sellerInfoLayout.setVisibility(View.VISIBLE);
            viewHolder.sellerInfoText.setVisibility(View.VISIBLE);
        }

        // Hides the product info layout, which contains the fields filled above.
        if (product.hideInfoProduct == 1)
        {
            viewHolder.productInfoLayout.setVisibility(View.GONE);
        } else
        {
            viewHolder.productInfoLayout.setVisibility(View.VISIBLE);
        }

        // Hiding the message button only removes the entry point; the listener attached above
        // stays in place.
        if (product.hideInfoMessage == 1)
        {
            viewHolder.messageButton.setVisibility(View.GONE);
        } else
        {
            viewHolder.messageButton.setVisibility(View.VISIBLE);
        }

        // Reviews, discussion and buying only for purchasable posts

        if (product.purchasable)
        {
            // Load Reviews
            final View.OnClickListener openReviewsListener = new View.OnClickListener()
            {
                // Shared by the star row, the review count text and the see-all button so they all
                // open the same screen.
                @Override
                public void onClick(View v)
                {
                    openReviews();
                }
            };

            // These two taps work even when the review list itself is hidden.
            viewHolder.ratingLayout.setOnClickListener(openReviewsListener);
            viewHolder.reviewText.setOnClickListener(openReviewsListener);

            // The review preview appears only when there is at least one review and hideInfoRating
            // is 0; a count of 0 or hideInfoRating of 1 hides the list, the see-all button and the
            // rating text.
            if (product.reviewCount > 0 && product.hideInfoRating == 0)
            {
                // Empty header and footer views are added before setAdapter; older ListView
                // versions reject header views added after an adapter is set. Because binding
                // happens once per created view, each list gets one pair.
                viewHolder.reviewList.addHeaderView(new View(getActivity()));
                viewHolder.reviewList.addFooterView(new View(getActivity()));
                viewHolder.reviewSeeAllButton.setOnClickListener(openReviewsListener);

                // Each review row uses the liviews layout and is built from product.reviews.
                viewHolder.reviewList.setAdapter(
                        new ReviewWithImagesAdapter(
                                getContext(), R.layout.liviews, product.reviews));

                viewHolder.reviewSeeAllButton.setVisibility(View.VISIBLE);
                viewHolder.reviewList.setVisibility(View.VISIBLE);
                viewHolder.ratingText.setVisibility(View.VISIBLE);
            } else
            {
                viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
                viewHolder.reviewList.setVisibility(View.GONE);
                viewHolder.ratingText.setVisibility(View.GONE);
            }

            // The counts are set whether or not the list is shown, so the text still reports zero
            // reviews when the list is hidden.
            viewHolder.reviewText.setText(
                    String.format(getString(R.string.item_view_review_count), product.reviewCount));
            viewHolder.discussionText.setText(
                    String.format(getString(R.string.item_view_discussion_count), product.discussionCount));

            // Stars
            AppHelper.showRatingStars(
                    getActivity(), viewHolder.ratingLayout,
                    product.reviewRating);

            // Buy is visible only in this branch, although its click listener was attached in
            // setupListeners for every listing.
            viewHolder.buyButton.setVisibility(View.VISIBLE);
        } else
        {
            // For non-purchasable listings, the review, discussion and info sections and the buy
            // button are all hidden, whatever the hideInfo flags say.
            viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
            viewHolder.reviewList.setVisibility(View.GONE);
            viewHolder.ratingText.setVisibility(View.GONE);
            viewHolder.ratingDiscussionLayout.setVisibility(View.GONE);
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.buyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the icon and the click action from product.flagLike. A liked listing shows the
     * filled icon, and tapping it sends false (unlike); an unliked listing shows the transparent
     * icon, and tapping it sends true. It is also the point where the button is re-enabled after a
     * successful like request.
     */
    private void updateLikeButton()
    {
        View.OnClickListener onClickListener;

        // Update icon

        if (product.flagLike)
        {
            viewHolder.likeFab.setImageResource(R.drawable.like);
            onClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    handleLikeClick(false);
                }
            };
        } else
        {
            viewHolder.likeFab.setImageResource(R.drawable.like_transparent);
            onClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    handleLikeClick(true);
                }
            };
        }

        viewHolder.likeFab.setOnClickListener(onClickListener);
        // requestLike disables the button; this call turns it back on once the new state is shown.
        viewHolder.likeFab.setEnabled(true);
    }

    /**
     * Passes the listing's viewUid under the same key used to open this screen.
     */
    private void openReviews()
    {
        // Open review activity
        Intent intent = new Intent(getContext(), itreact.class);
        intent.putExtra(AppHelper.selectedListViewIdKey, product.viewUid);
        startActivity(intent);
    }

    /**
     * Uses the same key and viewUid as openReviews, but starts the discussion activity.
     */
    private void openDiscussion()
    {
        // Open discussion activity
        Intent intent = new Intent(getContext(), itdact.class);
        intent.putExtra(AppHelper.selectedListViewIdKey, product.viewUid);
        startActivity(intent);
    }

    /**
     * Checks the network first, then login. Only a connected, logged-in user reaches the cart
     * request; guests go to login, and offline users get a short toast.
     */
    private void handleBuyClick()
    {
        Intent intent;

        if (AppHelper.isNetworkConnected(getActivity()))
        {
            if (session.isLoggedIn())
            {
                requestAddToCart();
            } else
            {
                intent = new Intent(getContext(), LgnAct.class);
                startActivity(intent);
            }
        } else
        {
            Toast.makeText(
                    getContext(),
                    R.string.no_connection_error,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Disables the buy button so repeated taps cannot queue duplicate cart posts while one is
     * pending. Every outcome (success, server error, bad JSON, network error) enables it again.
     */
    private void requestAddToCart()
    {
        viewHolder.buyButton.setEnabled(false);

        request = new StringRequest(
                Request.Method.POST, AppHelper.addCartUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // Logs the raw response text under the add_cart label before it is parsed.
                        Log.d(TAG, String.format(
                                "[%s][%s] %s",
                                "add_cart",
                                AppHelper.responseKey, response));

                        try
                        {
                            JSONObject responseJson = new JSONObject(response);

                            // A false error flag means the item was added. A missing flag makes
                            // getBoolean throw, which lands in the catch below.
                            if (!responseJson.getBoolean(AppHelper.errorKey))
                            {
                                // Show order success dialog
                                View.OnClickListener onClickListenerLater = new View.OnClickListener()
                                {
                                    // "Later" closes the screen through the activity's back
                                    // handling.
                                    @Override
                                    public void onClick(View v)
                                    {
                                        getActivity().onBackPressed();
                                    }
                                };

                                // "Now" opens the cart screen for this seller and passes the
                                // listing's origin province, city and district so the cart can
                                // work from the sender's location.
                                View.OnClickListener onClickListenerNow = new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        Intent intent = new Intent(getContext(), ctact.class);
                                        intent.putExtra(AppHelper.selectedAppViewIdKey, product.appViewUid);
                                        intent.putExtra(AppHelper.selectedListOriginProvinceKey, product.provinceId);
                                        intent.putExtra(AppHelper.selectedListOriginCityKey, product.cityId);
                                        intent.putExtra(AppHelper.selectedListOriginDistrictKey, product.districtId);
                                        intent.putExtra(AppHelper.selectedListOriginNameDistrictKey, product.districtName);
                                        startActivity(intent);
                                    }
                                };

                                // Shown through the activity's fragment manager under the tag
                                // "buy_success".
                                BuySuccessDialog buySuccessDialog = new BuySuccessDialog();
                                buySuccessDialog.setListeners(onClickListenerLater, onClickListenerNow);
                                buySuccessDialog.show(getActivity().getSupportFragmentManager(), "buy_success");
                            } else
                            {
                                // The server's own message is both logged and shown to the user; a
                                // missing message key throws and goes to the catch.
                                String message = responseJson.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format(
                                        "[%s][%s] %s",
                                        "add_cart",
                                        AppHelper.errorStatusKey, message));
                                Toast.makeText(
                                        getContext(),
                                        message,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }

                            // Reached after both the success dialog and the error toast, so the
                            // user can add the item again.
                            viewHolder.buyButton.setEnabled(true);
                        } catch (JSONException e)
                        {
                            // A body that does not parse shows nothing to the user; only the stack
                            // trace is printed.
                            e.printStackTrace();
                            viewHolder.buyButton.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG, String.format(
                                "[%s][%s] %s",
                                "add_cart",
                                AppHelper.errorStatusKey, error.getMessage()));

                        // Transport failures are only logged, so the user sees nothing except the
                        // button becoming enabled again.
                        viewHolder.buyButton.setEnabled(true);
                    }
                }
        )
        {
            // Volley calls this when building the POST body, so the values are read when the
            // request is sent. The language is the default locale's display name, for example
            // "English" for an English locale, not a code.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> parameters = new HashMap<>();
                parameters.put(AppHelper.tokenKey, session.getUserToken());
                parameters.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                parameters.put("view_uid", product.viewUid);

                return parameters;
            }
        };

        // The tag "add_cart" groups this request in the shared queue.
        AppController.getInstance().addToRequestQueue(request, "add_cart");
    }

    /**
     * Prepares each listener and style that can be set up before any listing is bound. The click
     * handlers read product only when tapped, so attaching them here is fine even for a view that
     * is never bound.
     */
    private void setupListeners()
    {
        // Local variables
        final View.OnClickListener openDiscussionListener;

        // Created here rather than in the constructor because getContext() is available once the
        // fragment is attached.
        session = new SessionPrefs(getContext());

        // Setup slider height
        setupSliderHeight();

        // Open Discussion button
        openDiscussionListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openDiscussion();
            }
        };
        // The icon and the count text both open the discussion.
        viewHolder.discussionIcon.setOnClickListener(openDiscussionListener);
        viewHolder.discussionText.setOnClickListener(openDiscussionListener);

        // Buy product button
        viewHolder.buyButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Without a seller id, a tap on buy does nothing at all, not even the
                        // network check.
                        if (product.appViewUid == null) return;

                        handleBuyClick();
                    }
                }
        );

        // Opens the seller's page keyed by appViewUid; unlike buy and message, it does not check
        // whether that id is null.
        viewHolder.sellerInfoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getContext(), AppViewActivity.class);
                intent.putExtra(AppHelper.selectedAppViewIdKey, product.appViewUid);
                startActivity(intent);
            }
        });

        // Apply styles
        AppHelper.setThemedTextColor(getContext(), (TextView) rootView.findViewById(R.id.price));
        // These two views are fetched by id rather than through the holder; the buy button below
        // is the same view as viewHolder.buyButton.
        AppHelper.setThemedTextColor(getContext(), (TextView) rootView.findViewById(R.id.seller_info_view_button));
        AppHelper.setThemedBackground(getContext(), rootView.findViewById(R.id.button_buy));
        AppHelper.setThemedTextColor(getContext(), viewHolder.reviewSeeAllButton);
        AppHelper.setThemedBackgroundTint(getContext(), viewHolder.likeFab);

        // This icon lasts only while no data is bound: bindProductData calls updateLikeButton
        // afterwards, which replaces the image with one of the like icons.
        if (session.isPremiumIconEnabled())
        {
            viewHolder.likeFab.setImageResource(R.drawable.plus_black);
        }
    }

    /**
     * Same gate as buying: network first, then login, otherwise a toast.
     */
    private void handleLikeClick(boolean likeClicked)
    {
        if (AppHelper.isNetworkConnected(getActivity()))
        {
            if (session.isLoggedIn())
            {
                requestLike(likeClicked);
            } else
            {
                startActivity(new Intent(getContext(), LgnAct.class));
            }
        } else
        {
            Toast.makeText(
                    getContext(),
                    R.string.no_connection_error,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Sends the wanted like state as "1" or "0" and keeps the button disabled until an answer
     * arrives. The final state comes from the server's flag_like, not from likeClicked.
     */
    private void requestLike(final boolean likeClicked)
    {
        viewHolder.likeFab.setEnabled(false);

        request = new StringRequest(
                Request.Method.POST, AppHelper.itemLikeUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(TAG, String.format(
                                "[%s][%s] %s",
                                "like_item",
                                AppHelper.responseKey, response));

                        try
                        {
                            JSONObject responseJson = new JSONObject(response);

                            if (!responseJson.getBoolean(AppHelper.errorKey))
                            {
                                if (!responseJson.isNull("flag_like"))
                                {
                                    // Any positive value counts as liked; for example 1 gives true
                                    // and 0 gives false.
                                    product.flagLike = (responseJson.getInt("flag_like") > 0);
                                    // Redraws the icon, swaps the tap action and re-enables the
                                    // button in one step.
                                    updateLikeButton();
                                } else
                                {
                                    // With no flag_like in the reply, the icon keeps its old state
                                    // and only the button is re-enabled.
                                    viewHolder.likeFab.setEnabled(true);
                                }
                            } else
                            {
                                String message = responseJson.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format(
                                        "[%s][%s] %s",
                                        "like_item",
                                        AppHelper.errorStatusKey, message));
                                Toast.makeText(
                                        getContext(),
                                        message,
                                        Toast.LENGTH_SHORT)
                                        .show();

                                // Re-enabled after the server's error message is shown.
                                viewHolder.likeFab.setEnabled(true);
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            viewHolder.likeFab.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG, String.format(
                                "[%s][%s] %s",
                                "like_item",
                                AppHelper.errorStatusKey, error.getMessage()));

                        // Network failure leaves the like state as it was and only logs the error.
                        viewHolder.likeFab.setEnabled(true);
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> parameters = new HashMap<>();
                parameters.put(AppHelper.tokenKey, session.getUserToken());
                parameters.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                parameters.put("view_uid", product.viewUid);
                // Volley reads likeClicked from the final parameter when it builds the body.
                parameters.put("flag_like", likeClicked ? "1" : "0");

                return parameters;
            }
        };

        // Tagged "like_item"; it replaces request, so an add-to-cart request still pending can no
        // longer be cancelled by onDestroy.
        AppController.getInstance().addToRequestQueue(request, "like_item");
    }

    /**
     * Gives the pager an adapter only when both product and its image list exist; otherwise the
     * pager stays empty. The dot indicator is bound only for two or more images.
     */
    private void setupImageSlider()
    {
        // Local variables
        CircleIndicator sliderIndicator;

        if (product != null && product.imageList != null)
        {
            // Setup slider
            viewHolder.sliderPager.setAdapter(
                    new ImagePagerAdapter(getActivity(), product.imageList));

            // Setup indicator
            sliderIndicator = (CircleIndicator) rootView.findViewById(R.id.slider_indicator);

            // For example, three images bind the indicator to the pager, while one or zero images
            // hide it.
            if (product.imageList.size() > 1)
            {
                sliderIndicator.setViewPager(viewHolder.sliderPager);
            } else
            {
                // INVISIBLE keeps the indicator's space, so the slider layout does not shift.
                sliderIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sets the slider height from the screen width. For example, with a width of 1080 px and a
     * ratio of 0.75, the height is 810 px; the cast drops any fraction. The new params replace the
     * slider layout's existing ones entirely.
     */
    private void setupSliderHeight()
    {
        // Set slider height with formula height = width x ratio
        // Local variables
        DisplayMetrics displayMetrics = new DisplayMetrics();
        RelativeLayout.LayoutParams layoutParams;
        TypedValue heightFromWidthRatio = new TypedValue();
        float heightFromWidthRatioFloat;
        int height;

        // Preparation
        getResources().getValue(
                R.dimen.item_slider_height_from_width_ratio,
                heightFromWidthRatio, true);
        // The dimen resource holds a plain float ratio, read through TypedValue with references
        // resolved.
        heightFromWidthRatioFloat = heightFromWidthRatio.getFloat();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Uses the full display width in pixels, not the width of the container.
        height = (int) (displayMetrics.widthPixels * heightFromWidthRatioFloat);

        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height);
        viewHolder.sliderLayout.setLayoutParams(layoutParams);
    }

    /**
     * Setting pendingLoad after super lets the next onCreateView bind the listing into the fresh
     * view.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        pendingLoad = true;
    }

    /**
     * The menu is inflated only when hideInfoMenu is 0; premium sessions get the black icon
     * variant. product is read here, so the menu depends on the listing being set before the host
     * builds its menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // Only show the menu if it's allowed
        if (product.hideInfoMenu == 0)
        {
            menuInflater.inflate(
                    session.isPremiumIconEnabled() ? R.menu.list_black :R.menu.list,
                    menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // When the share button is pressed
            case R.id.share:
                // Shares the listing's share text as plain text through the system chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Marks the share activity to be removed from this task when the task is reset.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                shareIntent.putExtra(Intent.EXTRA_TEXT, product.share);

                startActivity(Intent.createChooser(
                        shareIntent,
                        getString(R.string.list_share_chooser)));
                break;

            case R.id.download:
                // Proceeds only while attached and while the current page is inside the image
                // list, when there is one. The file name is taken at the tap.
                if (getContext() != null && product.imageList != null &&
                        viewHolder.sliderPager.getCurrentItem() < product.imageList.size())
                {
                    // The file name is the image list entry for the current page, and the URL is
                    // listImageUrl with that same entry appended. For example, page 2 of a
                    // three-image list uses the third entry.
                    final String fileName = product.imageList.get(viewHolder.sliderPager.getCurrentItem());
                    String url = AppHelper.listImageUrl + product.imageList.get(viewHolder.sliderPager.getCurrentItem());

                    // The bitmap is fetched again, then handed to AppHelper.saveImageToGallery
                    // once it is ready; nothing is saved if the load fails.
                    Glide.with(getContext())
                            .asBitmap()
                            .load(url)
                            .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>()
                            {
                                @Override
                                public void onResourceReady(
                                        Bitmap bitmap,
                                        com.bumptech.glide.request.transition.Transition<? super Bitmap> transition)
                                {
                                    AppHelper.saveImageToGallery(
                                            ProductFragment.this.getContext(),
                                            bitmap,
                                            fileName);
                                }
                            });
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        // Only the most recent request is kept, so only that one is passed to cancel() before the
        // parent runs.
        if (request != null) request.cancel();
        // The latest request is cancelled before the parent's teardown, so its callbacks do not
        // run on a fragment that is being destroyed.
        super.onDestroy();
    }

    /**
     * Looks up every view once so binding and handlers do not repeat findViewById. Each reference
     * is final and belongs to one inflated root.
     */
    public static class ProductViewHolder
    {
        // Main layout
        public final TextView toolbarTitle;

        // Photo slider
        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;

        // Main info
        public final TextView title;
        public final TextView price;

        // Description
        public final TextView description;

        // Category
        public final TextView category;

        // Weight
        public final TextView weight;
        public final TextView origin;
        public final TextView expedition;

        // Seller info
        public final Button sellerInfoButton;
        public final TextView sellerName;
        public final ImageView sellerImage;
        public final TextView soldCount;
        public final TextView seenCount;
        public final TextView likeCount;
        public final TextView quantity;
        public final FloatingActionButton likeFab;
        public final TextView reviewText;
        /**
         * ratingLayout holds the stars for this listing's reviews, and sellerRatingLayout holds
         * the seller's stars.
         */
        public final LinearLayout ratingLayout, sellerRatingLayout;
        public final ListView reviewList;
        public final Button reviewSeeAllButton;
        public final TextView ratingText;
        public final ImageView discussionIcon;
        public final TextView discussionText;
        public final TextView sellerRateDiscussion;
        public final TextView sellerRateMessage;
        public final Button buyButton;
        public final Button messageButton;

        public final RelativeLayout ratingDiscussionLayout;
        public final LinearLayout infoLayout;
        public final RelativeLayout expeditionLayout;
        public final TextView sellerInfoText;
        public final LinearLayout sellerInfoLayout;
        public final RelativeLayout productInfoLayout;

        public ProductViewHolder(View root, Activity activity)
        {
            // The toolbar title is looked up in the activity, not in the fragment root, because
            // the toolbar belongs to the host layout.
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            sliderLayout = (RelativeLayout) root.findViewById(R.id.slider_layout);
            sliderPager = (ViewPager) root.findViewById(R.id.slider_pager);
            title = (TextView) root.findViewById(R.id.title);
            price = (TextView) root.findViewById(R.id.price);
            description = (TextView) root.findViewById(R.id.product_info_description);
            category = (TextView) root.findViewById(R.id.product_info_category);
            weight = (TextView) root.findViewById(R.id.product_info_weight);
            origin = (TextView) root.findViewById(R.id.product_info_origin);
            expedition = (TextView) root.findViewById(R.id.product_info_expedition);
            sellerInfoButton = (Button) root.findViewById(R.id.seller_info_view_button);
            sellerName = (TextView) root.findViewById(R.id.seller_info_name);
            sellerImage = (ImageView) root.findViewById(R.id.seller_info_image);
            soldCount = (TextView) root.findViewById(R.id.product_sold);
            seenCount = (TextView) root.findViewById(R.id.product_seen);
            likeCount = (TextView) root.findViewById(R.id.product_like);
            quantity = (TextView) root.findViewById(R.id.product_quantity);
            likeFab = (FloatingActionButton) root.findViewById(R.id.like_fab);
            reviewText = (TextView) root.findViewById(R.id.review_text);
            ratingLayout = (LinearLayout) root.findViewById(R.id.rating_layout);
            sellerRatingLayout = (LinearLayout) root.findViewById(R.id.seller_rating_layout);
            reviewList = (ListView) root.findViewById(R.id.review_list);
            reviewSeeAllButton = (Button) root.findViewById(R.id.review_see_all);
            ratingText = (TextView) root.findViewById(R.id.product_rating_text);
            discussionIcon = (ImageView) root.findViewById(R.id.discussion_icon);
            discussionText = (TextView) root.findViewById(R.id.discussion_text);
            sellerRateDiscussion = (TextView) root.findViewById(R.id.seller_info_rate_discussion);
            sellerRateMessage = (TextView) root.findViewById(R.id.seller_info_rate_message);
            buyButton = (Button) root.findViewById(R.id.button_buy);
            messageButton = (Button) root.findViewById(R.id.button_message);

            ratingDiscussionLayout = (RelativeLayout) root.findViewById(R.id.rating_discussion_layout);
            infoLayout = (LinearLayout) root.findViewById(R.id.info_layout);
            expeditionLayout = (RelativeLayout) root.findViewById(R.id.expedition_layout);
            sellerInfoText = (TextView) root.findViewById(R.id.seller_info_text);
            sellerInfoLayout = (LinearLayout) root.findViewById(R.id.seller_info_layout);
            productInfoLayout = (RelativeLayout) root.findViewById(R.id.product_info_layout);
        }
    }
}
