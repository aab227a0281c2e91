/*
 * Lets the user rate an order with one to five stars, add a note and crop up to five images into a
 * pager, then submit. Submitting checks the rating, the connection and the login, then posts the
 * review with the order id from the activity's intent. Only after the server reports no error does
 * it start one upload per filled image slot. uploadPending tracks the outstanding uploads, and
 * each upload callback clears its slot and calls finishIfUploadsDone. That call finishes the
 * activity with RESULT_OK once no upload remains, or at once when no image was chosen.
 */
package com.telrolia.mubeng.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.orderadapter.ReviewImagePagerAdapter;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GiveReviewFragment extends Fragment {

    private static final String LOG_TAG = GiveReviewFragment.class.getSimpleName();

    /**
     * The toolbar title is found through the host activity; the other views are found inside the
     * inflated fragment view.
     */
    public static class GiveReviewViewHolder {
        public final TextView toolbarTitle;
        public final Button submitButton;

        public final EditText noteInput;
        public final LinearLayout ratingLayout;
        public final ViewPager imagePager;

        public GiveReviewViewHolder(View rootView, Activity context) {
            this.toolbarTitle = (TextView) context.findViewById(R.id.toolbar_title);
            this.submitButton = (Button) rootView.findViewById(R.id.button_give_review);
            this.noteInput = (EditText) rootView.findViewById(R.id.give_review_note);
            this.ratingLayout = (LinearLayout) rootView.findViewById(R.id.rating_layout);
            this.imagePager = (ViewPager) rootView.findViewById(R.id.image_pager);
        }
    }

    /**
     * Reassigned by postReview and again by each uploadImage call, so it refers only to the most
     * recent request.
     */
    private StringRequest request;
    /** The image uploads by slot, so onDestroy() cancels every one still running. */
    private StringRequest[] uploadRequests = new StringRequest[5];

    private View rootView;
    private GiveReviewViewHolder views;

    /**
     * Star count from 1 to 5 once a star is tapped; -1 means none is chosen, which
     * submitButtonClicked rejects because it needs a value above zero.
     */
    private int rating = -1;
    private String uniqueId;

    private ProgressDialog progressDialog;

    private SessionPrefs session;
    private ImageView[] ratingStars;

    private ReviewImagePagerAdapter imageAdapter;
    /**
     * Five image slots, null where no image was picked; the array is handed to the pager adapter,
     * and the uploads read from it by slot number.
     */
    private Uri[] imageUris;
    /**
     * The slot the next crop result is stored in; it is set from outside through setImageIndex and
     * saved across state restores.
     */
    private int imageIndex;
    /**
     * Indexed like imageUris; true marks an upload still in flight, false means done or never
     * started.
     */
    private boolean[] uploadPending;

    /**
     * Disables the button first so that a second tap cannot post the review twice. Each failed
     * check, tried in the order rating, connection, login, shows a message and enables the button
     * again.
     */
    private void submitButtonClicked() {
        views.submitButton.setEnabled(false);

        if (rating > 0) {
            if (AppHelper.isNetworkConnected(getActivity())) {
                if (session.isLoggedIn()) {
                    postReview(views.noteInput.getText().toString());
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    views.submitButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                views.submitButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.order_give_review_no_rating, Toast.LENGTH_SHORT).show();
            views.submitButton.setEnabled(true);
        }
    }

    /**
     * While the progress dialog is hidden no upload was ever started, so the activity finishes at
     * once. While it shows, finishing waits until no slot in uploadPending is still true.
     */
    private void finishIfUploadsDone() {
        if (progressDialog.isShowing()) {
            boolean allDone = true;
            // Assumes uploadPending already holds five entries, which postReview sets up before
            // any upload starts.
            for (int i = 0; i < 5; i++) {
                if (uploadPending[i]) allDone = false;
            }
            if (!allDone) return;
        }

        // Reached either with no image chosen, or when the last pending upload has answered,
        // whether it succeeded or failed.
        progressDialog.dismiss();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Opens the dialog only once, although uploadImage calls this for every image it starts.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Posts the rating and note for the order in uniqueId. The response decides whether images are
     * uploaded, or whether the button is enabled again with the server's message.
     */
    private void postReview(final String note) {
        request = new StringRequest(Request.Method.POST,
                AppHelper.orderGiveReviewUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(LOG_TAG, String.format("[%s][%s] %s", "order_give_review",
                                AppHelper.responseKey, response));
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean(AppHelper.errorKey);

                            if (!error) {

                                // Each selected image is uploaded separately after the review is saved
                                uploadPending = new boolean[5];
                                // Each flag is set before its upload is queued. Volley delivers
                                // responses on the main thread, so no upload callback can run
                                // until this loop and the finishIfUploadsDone call below have
                                // returned. The pending set is therefore complete before any slot
                                // is cleared.
                                for (int i = 0; i < 5; i++) {
                                    if (imageUris[i] != null) {
                                       uploadPending[i] = true;
                                       uploadImage(i);
                                    } else {
                                        uploadPending[i] = false;
                                    }
                                }

                                // With images in slots 0 and 3 the flags are true, false, false,
                                // true, false and the dialog is showing, so this call returns and
                                // the later of the two upload callbacks finishes. With no images
                                // the dialog never opened, so this finishes at once.
                                finishIfUploadsDone();
                            } else {
                                String errorMessage = jsonResponse.getString(AppHelper.errorMessageKey);
                                Log.e(LOG_TAG, String.format("[%s][%s] %s", "order_give_review",
                                        AppHelper.errorStatusKey, errorMessage));

                                views.submitButton.setEnabled(true);
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON, or that lacks the error key, gets the
                            // same message as a lost connection.
                            e.printStackTrace();
                            views.submitButton.setEnabled(true);
                            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, String.format("[%s][%s] %s", "order_give_review",
                        AppHelper.errorStatusKey, error.getMessage()));
                // Transport failures are only logged and enable the button again; no message is
                // shown.
                views.submitButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                // getDisplayLanguage sends the language's name as written in the default locale,
                // such as English, not a code like en.
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", uniqueId);
                params.put("note", note);
                params.put("rating", String.valueOf(rating));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "order_give_review");
    }

    /**
     * Must run after the view holder exists, since every step uses views. It builds the session,
     * the progress dialog, the five stars and the empty image slots before passing those slots to
     * the adapter.
     */
    private void initView() {
        this.session = new SessionPrefs(getContext());

        views.toolbarTitle.setText(getString(R.string.order_give_review_title));

        progressDialog = new ProgressDialog(getActivity());
        // The user cannot dismiss the dialog, so only finishIfUploadsDone closes it, and its
        // showing state keeps marking that uploads were started.
        progressDialog.setCancelable(false);

        createRatingStars();
        imageUris = new Uri[5];

        imageAdapter = new ReviewImagePagerAdapter(getContext(), imageUris, this);
        this.views.imagePager.setAdapter(imageAdapter);

        this.views.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitButtonClicked();
            }
        });
        AppHelper.setThemedBackground(getContext(), this.views.submitButton);
    }

    /**
     * Takes a zero-based star index: tapping the third star passes 2, which gives rating 3 and
     * fills stars 0 to 2. onResume passes rating - 1, so an unset rating of -1 becomes index -2.
     * That index empties every star and keeps the rating at -1.
     */
    private void setRating(int position) {
        rating = position + 1;
        for (int i = 0; i < 5; i++) {
            if (i <= position) {
                ratingStars[i].setImageResource(R.drawable.star);
            } else {
                ratingStars[i].setImageResource(R.drawable.star_transparant);
            }
        }
    }

    /**
     * Clears the layout first so a second call does not add the stars twice. All five stars share
     * one LayoutParams with an end margin, and each listener keeps its own final copy of the loop
     * index.
     */
    public void createRatingStars() {
        views.ratingLayout.removeAllViews();

        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.order_give_review_rating_star_width),
                getResources().getDimensionPixelSize(R.dimen.order_give_review_rating_star_height)
        );
        lps.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.order_give_review_rating_star_margin_end), 0);

        ratingStars = new ImageView[5];
        for (int i = 0; i < 5; i++) {
            ratingStars[i] = new ImageView(getActivity());
            ratingStars[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            ratingStars[i].setLayoutParams(lps);
            ratingStars[i].setImageResource(R.drawable.star_transparant);
            views.ratingLayout.addView(ratingStars[i]);

            final int position = i;
            ratingStars[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRating(position);
                }
            });
        }
    }

    /**
     * Chooses the slot for the next crop result; onActivityResult writes there, so this must be
     * called before the crop activity returns.
     */
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Queues one image upload for a slot. uploadPending[index] must already be true, because every
     * callback path clears it and then checks whether all uploads are done.
     */
    private void uploadImage(final int index) {
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        showProgress();

        request = new StringRequest(
                Request.Method.POST,
                AppHelper.orderUploadReviewImageUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(LOG_TAG, String.format("[%s][%s] %s", "save_image", AppHelper.responseKey, response));
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean(AppHelper.errorKey);

                            if (error) {
                                String errorMessage = jsonResponse.getString(AppHelper.errorMessageKey);
                                Log.e(LOG_TAG, String.format("[%s][%s] %s", "save_image", AppHelper.errorStatusKey, errorMessage));
                                views.submitButton.setEnabled(true);
                            }
                            // A server-reported error still clears the slot, so a failed image
                            // never holds back finishing; the JSON and transport failure paths
                            // below do the same.
                            uploadPending[index] = false;
                            finishIfUploadsDone();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            views.submitButton.setEnabled(true);
                            uploadPending[index] = false;
                            finishIfUploadsDone();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, String.format("[%s][%s] %s", "save_image", AppHelper.errorStatusKey, error.getMessage()));
                        views.submitButton.setEnabled(true);
                        uploadPending[index] = false;
                        finishIfUploadsDone();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so the image is read and encoded
                // at send time from the slot's current Uri. The extension is taken from the Uri
                // path and is also sent as image_type.
                String imageExtension = MimeTypeMap.getFileExtensionFromUrl(
                        Uri.fromFile(new File(imageUris[index].getPath())).toString());
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUris[index]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String encodedImage = AppHelper.encodeBitmapBase64(bitmap, imageExtension);

                Map<String, String> params = new HashMap<String, String>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", uniqueId);
                params.put("image", encodedImage);
                params.put("image_type", imageExtension);
                // The zero-based slot, from 0 to 4.
                params.put("position", String.valueOf(index));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "save_image");
        uploadRequests[index] = request;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.frg_ord_gv_rvw, container, false);
        this.views = new GiveReviewViewHolder(this.rootView, getActivity());
        this.rootView.setTag(this.views);

        // The order id is sent as unique_id with the review and with every image.
        uniqueId = getActivity().getIntent().getStringExtra(AppHelper.selectedOrderIdKey);

        initView();

        return this.rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only crop results are handled. A successful crop fills the slot named by imageIndex, and
        // setting the same adapter again rebuilds the pager pages so the new image appears.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {
                imageUris[imageIndex] = result.getUri();
                views.imagePager.setAdapter(imageAdapter);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error is only logged; the slot keeps whatever it held before.
                Exception error = result.getError();
                Log.e(AppHelper.cropImageKey, error.getMessage());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onViewStateRestored reads these back, and onResume then redraws the stars from the
        // rating.
        outState.putInt("selected_rating", rating);
        outState.putInt("image_index", imageIndex);
    }

    @Override
    public void onDestroy() {
        // Cancels whichever request was started last and every image upload.
        if (request != null) {
            request.cancel();
        }
        for (StringRequest upload : uploadRequests) {
            if (upload != null) {
                upload.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            rating = savedInstanceState.getInt("selected_rating");
            imageIndex = savedInstanceState.getInt("image_index");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onViewStateRestored, so a restored rating is drawn here as well as a fresh
        // one.
        setRating(rating - 1);
    }

}
