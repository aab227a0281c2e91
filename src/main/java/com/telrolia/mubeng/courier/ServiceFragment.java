/*
 * Shows one service listing in a fragment. onCreateView inflates the layout, gathers its views
 * into a ServiceViewHolder and wires listeners in setupListeners, then on a fresh view takes the
 * Listing from an ItmVActivity host and renders it in bindItem. The like button runs a loop: a
 * click goes through handleLikeClick, sendLikeRequest disables the button and posts to the server,
 * and the reply sets item.flagLike and calls updateLikeButton, which swaps the icon and listener
 * and enables the button. Other buttons start activities with the listing's view ids as extras,
 * sending a user with no session to LgnAct. The fields item, holder, session and rootView are
 * shared by all these paths; session is created in setupListeners, and later click handlers and
 * the options menu read it.
 */
package com.telrolia.mubeng.courier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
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
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.adapter3.ImagePagerAdapter;
import com.telrolia.mubeng.adapter3.ReviewWithImagesAdapter;
import com.telrolia.mubeng.adapter3.WorkingHourAdapter;
import com.telrolia.mubeng.act.ap.AppViewActivity;
import com.telrolia.mubeng.act.aut.LgnAct;
import com.telrolia.mubeng.act.crt.csact;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.act.itm.itdact;
import com.telrolia.mubeng.act.itm.itreact;
import com.telrolia.mubeng.act.msg.msgcvnac;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Listing;
import com.telrolia.mubeng.model.WorkingHour;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceFragment extends Fragment {

    private static final String TAG = ServiceFragment.class.getSimpleName();

    /**
     * Used both as the prefix in log lines and as the request-queue tag for like requests, so
     * queued like requests can be found by this one value.
     */
    private final static String TAG_REQ_LIKE_ITEM = "like_item";

    private String itemId;
    /**
     * The listing on screen. It is set only in onCreateView, from an ItmVActivity host, and
     * bindItem, the click listeners and the options menu read its fields without a null check.
     */
    private Listing item;
    /**
     * True until the current view has been bound; onDestroyView sets it back to true so a
     * recreated view is filled again.
     */
    private Boolean needsBinding = true;

    /**
     * Holds only the most recent like request so onDestroy can cancel it; each new like click
     * replaces it.
     */
    private StringRequest likeRequest;
    private SessionPrefs session;

    private View rootView;
    /**
     * Built once per inflated view in onCreateView; every method that touches widgets goes through
     * it.
     */
    private ServiceViewHolder holder;

    public ServiceFragment() {
        // Without this, the host never calls onCreateOptionsMenu or onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /*
     * Sends like / unlike request to item server
     */
    private void sendLikeRequest(final boolean liked) {
        // Disabling first keeps repeated taps from queuing more requests while one is pending.
        // Each outcome enables it again: the error flag, a missing flag_like, a JSON parse
        // failure, a network error, or updateLikeButton on success.
        holder.likeFab.setEnabled(false);
        // A form-encoded POST whose body comes from getParams below; the reply is read as a JSON
        // string.
        likeRequest = new StringRequest(Request.Method.POST, AppHelper.itemLikeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_REQ_LIKE_ITEM, AppHelper.responseKey, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException when the key is missing or not a boolean,
                    // which lands in the catch and enables the button again.
                    boolean error = jsonObject.getBoolean(AppHelper.errorKey);
                    if (error) {
                        String message = jsonObject.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_REQ_LIKE_ITEM, AppHelper.errorStatusKey, message));
                        // The server's own message is shown to the user, and the like state stays
                        // as it was.
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        holder.likeFab.setEnabled(true);
                    } else {
                        // A missing or null flag_like leaves item.flagLike and the icon unchanged
                        // and only enables the button again.
                        if (!jsonObject.isNull("flag_like")) {
                            // Any positive integer counts as liked: 1 gives true, 0 gives false.
                            item.flagLike = jsonObject.getInt("flag_like") > 0;
                            updateLikeButton();
                        } else {
                            holder.likeFab.setEnabled(true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    holder.likeFab.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_REQ_LIKE_ITEM, AppHelper.errorStatusKey, error.getMessage()));
                // flagLike is left unchanged, so the icon still shows the state from before the
                // tap.
                holder.likeFab.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the token is read from the
                // session at send time, not when the listener was set up.
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", item.viewUid);
                // The requested state, not the current one, e.g. tapping an unliked item sends
                // "1".
                params.put("flag_like", liked ? "1" : "0");
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(likeRequest, TAG_REQ_LIKE_ITEM);
    }

    /**
     * isLike is the state to ask for. With no network only a toast appears, and with no session
     * LgnAct starts; on both paths the button keeps its icon and listener.
     */
    private void handleLikeClick(boolean isLike) {
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (session.isLoggedIn()) {
                sendLikeRequest(isLike);
            } else {
                // show login activity
                Intent loginIntent = new Intent(getContext(), LgnAct.class);
                startActivity(loginIntent);
            }
        } else {
            Toast.makeText(getContext(), com.telrolia.mubeng.R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each listener asks for the opposite of the current state. For example, when flagLike is true
     * the filled icon shows and a tap sends flag_like "0"; after the reply this method runs again
     * and swaps both back.
     */
    private void updateLikeButton() {
        // update button onclick listener
        if (item.flagLike) {
            holder.likeFab.setImageResource(com.telrolia.mubeng.R.drawable.like);
            holder.likeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleLikeClick(false);
                }
            });
        } else {
            // flag_like == 0
            holder.likeFab.setImageResource(com.telrolia.mubeng.R.drawable.like_transparent);
            holder.likeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleLikeClick(true);
                }
            });
        }
        // Enables the button again after a successful like request, and on the first bind from
        // bindItem.
        holder.likeFab.setEnabled(true);
    }

    private void openReviews() {
        // itreact gets the listing's viewUid under the selected list view key.
        Intent intent = new Intent(getContext(), itreact.class);
        intent.putExtra(AppHelper.selectedListViewIdKey, item.viewUid);
        startActivity(intent);

    }

    private void openDiscussions() {
        // Same extra as openReviews, but for itdact.
        Intent intent = new Intent(getContext(), itdact.class);
        intent.putExtra(AppHelper.selectedListViewIdKey, item.viewUid);
        startActivity(intent);
    }

    private void openServiceBooking() {
        Intent intent;
        // Only a user with a session gets csact, with both the listing and the seller app view
        // ids; otherwise LgnAct starts with no extras.
        if (session.isLoggedIn()) {
            intent = new Intent(getContext(), csact.class);
            intent.putExtra(AppHelper.selectedListViewIdKey, item.viewUid);
            intent.putExtra(AppHelper.selectedAppViewIdKey, item.appViewUid);
        } else {
            intent = new Intent(getContext(), LgnAct.class);
        }
        startActivity(intent);
    }

    /*
     * Renders item on the UI
     */
    private void bindItem() {
        holder.toolbarTitle.setText(item.title);

        // setup product image slider
        setupSlider();

        holder.title.setText(item.title);

        // update price only if it's greater than zero
        if (item.price > 0)
            holder.price.setText(String.format(Locale.getDefault(), "%s %s",
                    item.currency, NumberFormat.getNumberInstance(Locale.getDefault())
                            .format(item.price)));
        else
            holder.price.setText(null);
        holder.description.setText(item.content);

        // update item category
        if (item.categoryId >= 0 && item.subCategoryId >= 0)
            holder.category.setText(String.format(Locale.getDefault(),
                    getString(com.telrolia.mubeng.R.string.item_view_category_format),
                    getString(AppHelper.CategoryGroup.values()[item.categoryId].getNameResId()),
                    getString(AppHelper.CategoryGroup.values()[item.categoryId].getCategories()[item.subCategoryId].getNameResId())));

        // parse working hours and remove closed days
        ArrayList<WorkingHour> workingHourList = new ArrayList<>();
        // Only days flagged enabled are passed on, so closed days get no row in the list.
        for (int i = 0, size = item.workingDays.length; i < size; i++)
            if (item.workingDays[i].enabled) {
                workingHourList.add(item.workingDays[i]);
            }

        WorkingHourAdapter workingHourAdapter = new WorkingHourAdapter(getActivity(),
                com.telrolia.mubeng.R.layout.fr_work_hr, workingHourList);
        holder.workingHours.setAdapter(workingHourAdapter);

        holder.sellerName.setText(item.appName);

        holder.soldCount.setText(String.valueOf(item.sold));
        holder.seenCount.setText(String.valueOf(item.seen));
        holder.likeCount.setText(String.valueOf(item.numLike));
        // For a service the quantity field always shows the fixed stock text, not a number.
        holder.quantity.setText(getString(com.telrolia.mubeng.R.string.item_view_service_info_stock_service));

        holder.byAppointment.setText(getString(item.byAppointment ?
                com.telrolia.mubeng.R.string.item_view_service_by_appointment_yes :
                com.telrolia.mubeng.R.string.item_view_service_by_appointment_no));

        // update seller response rate
        holder.sellerRateDiscussion.setText(String.format(Locale.getDefault(),
                getString(com.telrolia.mubeng.R.string.item_view_discussion_rate),
                item.sellerDiscussionRate));
        holder.sellerRateMessage.setText(String.format(Locale.getDefault(),
                getString(com.telrolia.mubeng.R.string.item_view_message_rate),
                item.sellerMessageRate));

        // update seller photo
        final String sellerProfilePhotoUrl = AppHelper.appIconUrl + item.appIcon;
        final ImageView sellerImageView = holder.sellerImage;

        // Loads a bitmap and not a drawable so setResource below can wrap it in a circular
        // RoundedBitmapDrawable.
        Glide.with(getContext()).asBitmap().load(sellerProfilePhotoUrl).apply(AppHelper.centerCropImageOptions()).into(
                new BitmapImageViewTarget(sellerImageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // A null bitmap leaves the image view as it is.
                        if (resource != null) {
                            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(
                                    ServiceFragment.this.getContext().getResources(), resource);
                            rounded.setCircular(true);
                            sellerImageView.setImageDrawable(rounded);
                        }
                    }
                });

        // Sets the like icon and listener for the flagLike value that came with the listing.
        updateLikeButton();
        AppHelper.showRatingStars(getActivity(), holder.sellerRatingLayout, item.sellerRating);

        // Resolved at click time. With no session, LgnAct starts. With a session but no seller
        // appViewUid, nothing happens. Otherwise msgcvnac opens with from type 2, to type 1, and a
        // draft of the title, the share text and a blank line.
        holder.buttonMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (session.isLoggedIn()) {
                    if (item.appViewUid == null)
                        return;

                    intent = new Intent(getContext(), msgcvnac.class);
                    intent.putExtra(AppHelper.selectedMessageFromTypeKey, 2);
                    intent.putExtra(AppHelper.selectedMessageToViewIdKey, item.appViewUid);
                    intent.putExtra(AppHelper.selectedMessageToTypeKey, 1);
                    intent.putExtra(AppHelper.selectedMessageContentKey, item.title + "\n" + item.share + "\n\n");
                } else {
                    intent = new Intent(getContext(), LgnAct.class);
                }
                startActivity(intent);
            }
        });

        // Each hide flag hides its views only when it equals 1; any other value shows them.
        if (item.hideInfoLike == 1)
            holder.likeFab.setVisibility(View.GONE);
        else
            holder.likeFab.setVisibility(View.VISIBLE);

        if (item.hideInfo == 1) {
            holder.infoLayout.setVisibility(View.GONE);
            holder.ratingDiscussionLayout.setVisibility(View.GONE);
        } else {
            holder.infoLayout.setVisibility(View.VISIBLE);
            holder.ratingDiscussionLayout.setVisibility(View.VISIBLE);
        }

        if (item.hideInfoSeller == 1) {
            holder.sellerInfoLayout.setVisibility(View.GONE);
            holder.sellerInfoText.setVisibility(View.GONE);
        } else {
            holder.sellerInfoLayout.setVisibility(View.VISIBLE);
            holder.sellerInfoText.setVisibility(View.VISIBLE);
        }

        if (item.hideInfoProduct == 1)
            holder.productInfoLayout.setVisibility(View.GONE);
        else
            holder.productInfoLayout.setVisibility(View.VISIBLE);

        if (item.hideInfoMessage == 1)
            holder.buttonMessage.setVisibility(View.GONE);
        else
            holder.buttonMessage.setVisibility(View.VISIBLE);

        // update ratings
        if (item.purchasable) {
            final View.OnClickListener openReviews = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openReviews();
                }
            };
            holder.ratingLayout.setOnClickListener(openReviews);
            holder.reviewText.setOnClickListener(openReviews);

            // The list appears only when there are reviews and hideInfoRating is 0. The empty
            // header and footer views are added before setAdapter, which older Android versions
            // require for ListView headers.
            if (item.reviewCount > 0 && item.hideInfoRating == 0) {
                holder.reviewList.addHeaderView(new View(getActivity()));
                holder.reviewList.addFooterView(new View(getActivity()));
                holder.reviewSeeAll.setOnClickListener(openReviews);
                holder.reviewList.setAdapter(new ReviewWithImagesAdapter(getContext(),
                        com.telrolia.mubeng.R.layout.liviews, item.reviews));
                holder.reviewSeeAll.setVisibility(View.VISIBLE);
                holder.reviewList.setVisibility(View.VISIBLE);
                holder.ratingText.setVisibility(View.VISIBLE);
            } else {
                holder.reviewSeeAll.setVisibility(View.GONE);
                holder.reviewList.setVisibility(View.GONE);
                holder.ratingText.setVisibility(View.GONE);
            }
            // The counts fill the format held in the string resources, even when the list itself
            // is hidden.
            holder.reviewText.setText(String.format(getString(com.telrolia.mubeng.R.string.item_view_review_count), item.reviewCount));
            holder.discussionText.setText(String.format(getString(com.telrolia.mubeng.R.string.item_view_discussion_count), item.discussionCount));
            AppHelper.showRatingStars(getActivity(), holder.ratingLayout, item.reviewRating);

            holder.buttonBuy.setVisibility(View.VISIBLE);

        } else {
            // Runs after the hide-flag checks, so a non-purchasable listing hides the info and
            // rating-discussion layouts whatever hideInfo says.
            holder.reviewSeeAll.setVisibility(View.GONE);
            holder.reviewList.setVisibility(View.GONE);
            holder.ratingText.setVisibility(View.GONE);
            holder.ratingDiscussionLayout.setVisibility(View.GONE);
            holder.infoLayout.setVisibility(View.GONE);
            holder.buttonBuy.setVisibility(View.GONE);
        }
    }

    /**
     * Returns with no change when there is no listing or no image list, and then the pager has no
     * adapter.
     */
    private void setupSlider() {
        if (item == null || item.imageList == null)
            return;

        // image slider
        holder.sliderPager.setAdapter(new ImagePagerAdapter(getActivity(), item.imageList));
        CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.slider_indicator);

        // remove indicator if there is only one image
        if (item.imageList.size() > 1) {
            indicator.setViewPager(holder.sliderPager);
        } else {
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks each view up once per inflated layout. Its fields are final, so a new view needs a new
     * holder.
     */
    public static class ServiceViewHolder {
        public final TextView toolbarTitle;
        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;
        public final TextView title;
        public final TextView price;
        public final TextView description;
        public final TextView category;
        public final ListView workingHours;
        public final TextView byAppointment;
        public final Button sellerButton;
        public final TextView sellerName;
        public final ImageView sellerImage;
        public final TextView soldCount;
        public final TextView seenCount;
        public final TextView likeCount;
        public final TextView quantity;
        public final FloatingActionButton likeFab;
        public final TextView reviewText;
        public final LinearLayout ratingLayout;
        public final LinearLayout sellerRatingLayout;
        public final ListView reviewList;
        public final Button reviewSeeAll;
        public final TextView ratingText;
        public final ImageView discussionIcon;
        public final TextView discussionText;
        public final TextView sellerRateDiscussion;
        public final TextView sellerRateMessage;
        public final Button buttonBuy;
        public final Button buttonMessage;
        public final RelativeLayout ratingDiscussionLayout;
        public final LinearLayout infoLayout;
        public final TextView sellerInfoText;
        public final LinearLayout sellerInfoLayout;
        public final RelativeLayout productInfoLayout;

        public ServiceViewHolder(final View parent, final Activity activity) {
            // The toolbar title is looked up in the host activity's view tree, not in the
            // fragment's layout, so the activity's content must already be set.
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            sliderLayout = (RelativeLayout) parent.findViewById(R.id.slider_layout);
            sliderPager = (ViewPager) parent.findViewById(R.id.slider_pager);
            title = (TextView) parent.findViewById(R.id.title);
            price = (TextView) parent.findViewById(R.id.price);
            description = (TextView) parent.findViewById(R.id.service_info_description);
            category = (TextView) parent.findViewById(R.id.service_info_category);
            workingHours = (ListView) parent.findViewById(R.id.service_info_working_hour);
            byAppointment = (TextView) parent.findViewById(R.id.service_info_by_appointment);
            sellerButton = (Button) parent.findViewById(R.id.seller_info_view_button);
            sellerName = (TextView) parent.findViewById(R.id.seller_info_name);
            sellerImage = (ImageView) parent.findViewById(R.id.seller_info_image);
            soldCount = (TextView) parent.findViewById(R.id.service_sold);
            seenCount = (TextView) parent.findViewById(R.id.service_seen);
            likeCount = (TextView) parent.findViewById(R.id.service_like);
            quantity = (TextView) parent.findViewById(R.id.service_quantity);
            likeFab = (FloatingActionButton) parent.findViewById(R.id.like_fab);
            reviewText = (TextView) parent.findViewById(R.id.review_text);
            ratingLayout = (LinearLayout) parent.findViewById(R.id.rating_layout);
            sellerRatingLayout = (LinearLayout) parent.findViewById(R.id.seller_rating_layout);
            reviewList = (ListView) parent.findViewById(R.id.review_list);
            reviewSeeAll = (Button) parent.findViewById(R.id.review_see_all);
            ratingText = (TextView) parent.findViewById(R.id.service_rating_text);
            discussionIcon = (ImageView) parent.findViewById(R.id.discussion_icon);
            discussionText = (TextView) parent.findViewById(R.id.discussion_text);
            sellerRateDiscussion = (TextView) parent.findViewById(R.id.seller_info_rate_discussion);
            sellerRateMessage = (TextView) parent.findViewById(R.id.seller_info_rate_message);
            buttonBuy = (Button) parent.findViewById(R.id.button_buy);
            buttonMessage = (Button) parent.findViewById(R.id.button_message);
            ratingDiscussionLayout = (RelativeLayout) parent.findViewById(R.id.rating_discussion_layout);
            infoLayout = (LinearLayout) parent.findViewById(R.id.info_layout);
            sellerInfoText = (TextView) parent.findViewById(R.id.seller_info_text);
            sellerInfoLayout = (LinearLayout) parent.findViewById(R.id.seller_info_layout);
            productInfoLayout = (RelativeLayout) parent.findViewById(R.id.product_info_layout);
        }
    }

    /**
     * Runs before bindItem and before item is known, so these listeners read item only when
     * clicked. session is created first because the handlers, updateLikeButton's clicks and the
     * options menu rely on it.
     */
    private void setupListeners() {
        session = new SessionPrefs(getContext());

        // Done here so the slider has its final height before the pager is given images in
        // bindItem.
        adjustSliderHeight();

        // make discussion icon and text clickable
        final View.OnClickListener openDiscussions = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDiscussions();
            }
        };
        holder.discussionIcon.setOnClickListener(openDiscussions);
        holder.discussionText.setOnClickListener(openDiscussions);

        holder.buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Booking is ignored when the listing has no seller appViewUid.
                if (item.appViewUid != null)
                    openServiceBooking();
            }
        });

        holder.sellerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AppViewActivity.class);
                // Unlike the buy button, this passes appViewUid without a null check.
                intent.putExtra(AppHelper.selectedAppViewIdKey, item.appViewUid);
                startActivity(intent);
            }
        });

        AppHelper.setThemedTextColor(getContext(), (TextView) rootView.findViewById(R.id.price));
        AppHelper.setThemedTextColor(getContext(), (TextView) rootView.findViewById(R.id.price));
        AppHelper.setThemedTextColor(getContext(), (TextView) rootView.findViewById(R.id.seller_info_view_button));
        AppHelper.setThemedTextColor(getContext(), (TextView) rootView.findViewById(R.id.seller_info_view_button));
        AppHelper.setThemedBackground(getContext(), rootView.findViewById(R.id.button_buy));
        AppHelper.setThemedBackgroundTint(getContext(), rootView.findViewById(R.id.button_buy));
        AppHelper.setThemedTextColor(getContext(), holder.reviewSeeAll);
        AppHelper.setThemedTextColor(getContext(), holder.reviewSeeAll);
        AppHelper.setThemedBackgroundTint(getContext(), holder.likeFab);

        // The premium setting swaps the like button image for the plus icon.
        if (session.isPremiumIconEnabled())
            holder.likeFab.setImageResource(com.telrolia.mubeng.R.drawable.plus_black);
    }

    /*
     * Adjusts image slider height based on screen width
     */
    private void adjustSliderHeight() {
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.item_service_slider_height_from_width_ratio, typedValue, true);
        float sliderHeightRatio = typedValue.getFloat();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The result is in pixels, because widthPixels is in pixels.
        int sliderHeightPixels = (int) (metrics.widthPixels * sliderHeightRatio);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, sliderHeightPixels);
        // Replaces the slider layout's params: full parent width and the computed height.
        holder.sliderLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView builds a new view and holder, which must be filled again, e.g.
        // when the fragment comes back from the back stack.
        needsBinding = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(com.telrolia.mubeng.R.layout.frag_svc, container, false);

        holder = new ServiceViewHolder(rootView, getActivity());
        // Stores the holder on the root view as its tag.
        rootView.setTag(holder);

        // Read from the host activity's intent under the same key that openReviews and
        // openDiscussions send.
        itemId = getActivity().getIntent().getStringExtra(AppHelper.selectedListViewIdKey);
        setupListeners();

        if (needsBinding) {
            needsBinding = false;
            // Only an ItmVActivity host supplies the listing; the instanceof check guards the
            // cast.
            if(getActivity() instanceof ItmVActivity) item = ((ItmVActivity) getActivity()).getItem();
            bindItem();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A hideInfoMenu of 0 shows the menu, and the premium setting picks the black-icon
        // variant. It reads item and session, which onCreateView has set up by now.
        if (item.hideInfoMenu == 0)
            inflater.inflate(session.isPremiumIconEnabled() ? com.telrolia.mubeng.R.menu.list_black : com.telrolia.mubeng.R.menu.list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parameter named item shadows the field, so the listing is reached through this.item
        // below.
        int id = item.getItemId();

        if (id == R.id.share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // Lets the share target open as its own document in the recents list, apart from this
            // task.
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            share.putExtra(Intent.EXTRA_TEXT, this.item.share);

            // The chooser makes the user pick a target each time, with the title from the string
            // resources.
            startActivity(Intent.createChooser(share, getString(com.telrolia.mubeng.R.string.list_share_chooser)));
        } else if (id == R.id.download) {
            // The bounds check matters because the pager position can exceed the list when the
            // list is shorter than the pages shown, or there is no list; without it get() would
            // throw. The name is taken at the tap, so a swipe during loading keeps it.
            if (getContext() != null && this.item.imageList != null && holder.sliderPager.getCurrentItem() < this.item.imageList.size()) {
                // The bare image name doubles as the file name for the saved copy. The URL adds
                // the list image base path to it.
                final String imgName = this.item.imageList.get(holder.sliderPager.getCurrentItem());
                String imgUrl = AppHelper.listImageUrl + this.item.imageList.get(holder.sliderPager.getCurrentItem());
                // onResourceReady runs only when the bitmap loads; if loading fails, nothing is
                // saved and no message is shown.
                Glide.with(getContext()).asBitmap().load(imgUrl).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        AppHelper.saveImageToGallery(ServiceFragment.this.getContext(), resource, imgName);
                    }
                });
            }
        }

        // Both branches fall through here, so the result is whatever the superclass returns for
        // this item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops Volley from delivering the reply to listeners that touch holder and the
        // button after the fragment is gone; only the last request sent is cancelled.
        if (likeRequest != null)
            likeRequest.cancel();
        super.onDestroy();
    }

}
