/*
 * Displays one listing taken from the hosting ItmVActivity. The screen has an image slider sized
 * from the screen width, title, description, category, counters, and controls to like, message,
 * open discussions, share and save the current image. onCreateView wires the listeners and
 * session, then binds the item only when needsLoad is set. onDestroyView sets needsLoad again, so
 * a recreated view is bound anew. A like is posted to the server with the button disabled until a
 * reply or failure enables it again. A success reply carrying flag_like updates the item and swaps
 * the button's icon and handler. Several hide flags on the item, each compared with 1, hide parts
 * of the layout, and hideInfoMenu decides whether the options menu is inflated.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.aut.LgnAct;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.act.itm.itdact;
import com.telrolia.mubeng.act.msg.msgcvnac;
import com.telrolia.mubeng.adapter3.ImagePagerAdapter;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Listing;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemViewFragment extends Fragment {

    private static final String TAG = ItemViewFragment.class.getSimpleName();
    /**
     * Assigned only when the host activity is an ItmVActivity. bindItem, the menu callbacks and
     * the click handlers all read it.
     */
    private Listing item;
    private View rootView;
    private SessionPrefs session;
    /**
     * Holds only the latest like request, so onDestroy can cancel it; it is null until the first
     * like.
     */
    private StringRequest request;
    /**
     * Starts out true, is cleared after the first bind, and is set again in onDestroyView(). Together these
     * control whether onCreateView re-reads and re-binds the item.
     */
    private Boolean needsLoad = true;
    private ItemViewHolder holder;

    /**
     * Views looked up once per created view; the toolbar title is found in the activity's layout,
     * not the fragment's.
     */
    public static class ItemViewHolder {
        public final TextView toolbarTitle;
        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;
        public final TextView titleText;
        public final TextView seenText;
        public final TextView likeCountText;
        public final TextView descriptionText;
        public final TextView categoryLabelText;
        public final TextView categoryText;
        public final FloatingActionButton likeButton;
        public final Button messageButton;
        public final LinearLayout ratingLayout;
        public final LinearLayout infoLayout;
        public final ImageView discussionIcon;
        public final TextView discussionText;

        public ItemViewHolder(View view, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            sliderLayout = (RelativeLayout) view.findViewById(R.id.slider_layout);
            sliderPager = (ViewPager) view.findViewById(R.id.slider_pager);
            titleText = (TextView) view.findViewById(R.id.title);
            seenText = (TextView) view.findViewById(R.id.product_seen);
            likeCountText = (TextView) view.findViewById(R.id.product_like);
            descriptionText = (TextView) view.findViewById(R.id.blog_info_description);
            categoryLabelText = (TextView) view.findViewById(R.id.blog_info_category_text);
            categoryText = (TextView) view.findViewById(R.id.blog_info_category);
            likeButton = (FloatingActionButton) view.findViewById(R.id.like_fab);
            messageButton = (Button) view.findViewById(R.id.button_message);
            ratingLayout = (LinearLayout) view.findViewById(R.id.rating_discussion_layout);
            infoLayout = (LinearLayout) view.findViewById(R.id.blog_info_layout);
            discussionIcon = (ImageView) view.findViewById(R.id.discussion_icon);
            discussionText = (TextView) view.findViewById(R.id.discussion_text);
        }
    }

    public ItemViewFragment() {
        // setHasOptionsMenu(true) is called here in the constructor, so it takes effect before any lifecycle
        // callback runs.
        setHasOptionsMenu(true);
    }

    /**
     * value is true to like and false to unlike. Connectivity is checked first, then login. A
     * logged-out user is sent to the login screen and no request goes out.
     */
    private void handleLikeClick(boolean value) {
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (session.isLoggedIn()) {
                sendLike(value);
            } else {
                Intent intent = new Intent(getContext(), LgnAct.class);
                startActivity(intent);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Height is the screen width times a float ratio from resources. For example, a width of 1080
     * px and a ratio of 0.75 gives 810 px, and the int cast truncates any fraction.
     */
    private void setSliderHeight() {
        TypedValue outValue = new TypedValue();
        // The dimen resource holds a plain float, so it is read through TypedValue.getFloat rather
        // than as a dimension.
        getResources().getValue(R.dimen.item_slider_height_from_width_ratio, outValue, true);
        float heightFromWidth = outValue.getFloat();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = (int) (metrics.widthPixels * heightFromWidth);
        // The slider's layout params are replaced with a fresh set, so rules or margins given in
        // XML for that layout are not carried over.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        holder.sliderLayout.setLayoutParams(params);
    }

    /**
     * Needs a non-null item and the session set by setupListeners, since the message click and
     * updateLikeButton depend on them.
     */
    private void bindItem() {
        holder.toolbarTitle.setText(item.title);
        setupSlider();
        holder.titleText.setText(item.title);
        holder.descriptionText.setText(item.content);
        // A negative id on either level means no category is shown, and the text keeps its layout
        // default. For example, categoryId 2 and subCategoryId 0 give the first sub-category of
        // the third group.
        if ((item.categoryId >= 0) && (item.subCategoryId >= 0)) {
            String categoryText = getString(AppHelper.CategoryGroup.values()[item.categoryId].getNameResId());
            String subCategoryText = getString(AppHelper.CategoryGroup.values()[item.categoryId].getCategories()[item.subCategoryId].getNameResId());
            holder.categoryText.setText(String.format(Locale.getDefault(), getString(R.string.item_view_category_format), categoryText, subCategoryText));
        }
        // Counters are shown as plain decimal numbers with no formatting.
        holder.seenText.setText(String.valueOf(item.seen));
        holder.likeCountText.setText(String.valueOf(item.numLike));
        updateLikeButton();

        holder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;

                if (session.isLoggedIn()) {
                    // When the item has no appViewUid, a tap does nothing at all.
                    if (item.appViewUid == null) {
                        return;
                    }

                    intent = new Intent(getContext(), msgcvnac.class);
                    // The numeric from and to type codes are passed unchanged to the conversation
                    // screen.
                    intent.putExtra(AppHelper.selectedMessageFromTypeKey, 2);
                    intent.putExtra(AppHelper.selectedMessageToViewIdKey, item.appViewUid);
                    intent.putExtra(AppHelper.selectedMessageToTypeKey, 1);
                    // The message box is prefilled with the title, the share text and a blank
                    // line.
                    intent.putExtra(AppHelper.selectedMessageContentKey, item.title + "\n" + item.share + "\n\n");
                } else {
                    intent = new Intent(getContext(), LgnAct.class);
                }
                startActivity(intent);
            }
        });

        // Each hide flag hides its views only when it equals 1; any other value shows them.
        if (item.hideInfoLike == 1) {
            holder.likeButton.setVisibility(View.GONE);
        } else {
            holder.likeButton.setVisibility(View.VISIBLE);
        }
        if (item.hideInfo == 1) {
            holder.infoLayout.setVisibility(View.GONE);
            holder.ratingLayout.setVisibility(View.GONE);
        } else {
            holder.infoLayout.setVisibility(View.VISIBLE);
            holder.ratingLayout.setVisibility(View.VISIBLE);
            // The discussion count is formatted only when the info block is visible.
            holder.discussionText.setText(String.format(getString(R.string.item_view_discussion_count), item.discussionCount));
        }
        if (item.hideInfoProduct == 1) {
            holder.categoryLabelText.setVisibility(View.GONE);
            holder.categoryText.setVisibility(View.GONE);
        } else {
            holder.categoryLabelText.setVisibility(View.VISIBLE);
            holder.categoryText.setVisibility(View.VISIBLE);
        }
        if (item.hideInfoMessage == 1) {
            holder.messageButton.setVisibility(View.GONE);
        } else {
            holder.messageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon shows the current like state, and the click handler sends the opposite value, so
     * each tap toggles.
     */
    private void updateLikeButton() {
        if (item.flagLike) {
            holder.likeButton.setImageResource(R.drawable.like);
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleLikeClick(false);
                }
            });
        } else {
            holder.likeButton.setImageResource(R.drawable.like_transparent);
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleLikeClick(true);
                }
            });
        }
        // Enables the button again after sendLike disabled it, both on first bind and after a
        // successful toggle.
        holder.likeButton.setEnabled(true);
    }

    private void setupSlider() {
        // With no item or no image list the pager gets no adapter and the indicator keeps its
        // layout default.
        if (item != null && item.imageList != null) {
            holder.sliderPager.setAdapter(new ImagePagerAdapter(getActivity(), item.imageList));

            CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.slider_indicator);
            // The indicator is attached only for two or more images. With one or zero it is made
            // INVISIBLE, which keeps its space in the layout.
            if (item.imageList.size() > 1) {
                indicator.setViewPager(holder.sliderPager);
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The button is disabled first to stop repeat taps. Every reply path enables it again: success
     * through updateLikeButton, and the rest directly.
     */
    private void sendLike(final boolean value) {
        holder.likeButton.setEnabled(false);
        request = new StringRequest(Request.Method.POST, AppHelper.itemLikeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "like_item", AppHelper.responseKey, response));
                try {
                    JSONObject obj = new JSONObject(response);
                    if (!obj.getBoolean(AppHelper.errorKey)) {
                        if (!obj.isNull("flag_like")) {
                            // Any positive flag_like counts as liked and zero or below as not
                            // liked. The server's value wins over the one that was sent.
                            item.flagLike = (obj.getInt("flag_like") > 0);
                            updateLikeButton();
                        } else {
                            // A success reply without flag_like leaves the state unchanged and
                            // only makes the button tappable again.
                            holder.likeButton.setEnabled(true);
                        }
                    } else {
                        String errorMessage = obj.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", "like_item", AppHelper.errorStatusKey, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        holder.likeButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    holder.likeButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "like_item", AppHelper.errorStatusKey, error.getMessage()));
                holder.likeButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", item.viewUid);
                // The requested state is sent as "1" for like and "0" for unlike.
                params.put("flag_like", (value) ? "1" : "0");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "like_item");
    }

    /**
     * Creates the session before bindItem runs, because onCreateView calls this first. It also
     * sizes the slider, which needs the holder.
     */
    private void setupListeners() {
        session = new SessionPrefs(getContext());
        setSliderHeight();
        // One listener is shared by the icon and the count text, so both open the same discussion
        // list.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDiscussionList();
            }
        };
        holder.discussionIcon.setOnClickListener(onClickListener);
        holder.discussionText.setOnClickListener(onClickListener);
        AppHelper.setThemedBackgroundTint(getContext(), holder.likeButton);
        if (session.isPremiumIconEnabled()) {
            holder.likeButton.setImageResource(R.drawable.plus_black);
        }
    }

    /**
     * Passes only the item's viewUid; the discussion screen gets the listing from that id.
     */
    private void openDiscussionList() {
        Intent intent = new Intent(getContext(), itdact.class);
        intent.putExtra(AppHelper.selectedListViewIdKey, item.viewUid);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Makes the next onCreateView bind the item again. Without it, a recreated view would show
        // only layout defaults.
        needsLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_blog, container, false);
        holder = new ItemViewHolder(rootView, getActivity());
        rootView.setTag(holder);

        setupListeners();

        // The item is taken from the hosting activity and bound only once per view lifecycle
        if (needsLoad) {
            needsLoad = false;
            // The item is fetched again on each bind, so changes the activity made to it are
            // picked up.
            if (getActivity() instanceof ItmVActivity) {
                item = ((ItmVActivity) getActivity()).getItem();
            }
            bindItem();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only when hideInfoMenu is 0. Any other value leaves it empty, which
        // hides share and download.
        if (item.hideInfoMenu == 0) {
            // The premium setting picks between two menu resources.
            int menuResourceId = session.isPremiumIconEnabled() ? R.menu.list_black : R.menu.list;
            inflater.inflate(menuResourceId, menu);
        } else {
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parameter is named item and hides the field, so the listing is reached as this.item
        // below.
        int selectedId = item.getItemId();

        if (selectedId == R.id.share) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET keeps the chooser's target out of this task when
            // the task is reset from the launcher.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // Send some text to share
            intent.putExtra(Intent.EXTRA_TEXT, this.item.share);

            startActivity(Intent.createChooser(intent, getString(R.string.list_share_chooser)));
        } else if (selectedId == R.id.download) {
            // The bounds check stops a download when there is no image list or the pager position
            // is past it. The file name is taken at the tap, so a swipe during loading keeps it.
            if (getContext() != null && this.item.imageList != null && holder.sliderPager.getCurrentItem() < this.item.imageList.size()) {
                final String imageName = this.item.imageList.get(holder.sliderPager.getCurrentItem());
                // The URL is the base listImageUrl followed by the stored image name, while the
                // saved file uses the bare name.
                final String imageUrl = AppHelper.listImageUrl + this.item.imageList.get(holder.sliderPager.getCurrentItem());
                // Glide loads the bitmap asynchronously, and saving to the gallery happens only
                // once the resource is ready.
                Glide.with(getContext()).asBitmap().load(imageUrl).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                        AppHelper.saveImageToGallery(getContext(), bitmap, imageName);
                    }
                });
            }
        }

        // Returns the superclass result, so share and download are not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancels only the last like request, if one was ever sent.
        if (request != null) {
            request.cancel();
        }

        super.onDestroy();
    }

}
