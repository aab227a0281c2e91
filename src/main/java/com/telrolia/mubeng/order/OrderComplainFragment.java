/*
 * Lets the user write a complaint note for a selected order, attach up to five cropped images and
 * submit them. Tapping submit checks the note, the network and the login, then posts the note.
 * When the server answers without error it returns a view_uid, and each filled image slot is then
 * uploaded as its own request tagged with that id and its slot position. The shared uploadPending
 * array tracks which slots have not yet answered, and finishIfUploaded opens the
 * submitted-complaint activity and closes this one once none remain. Image slots are filled in
 * onActivityResult from the cropper, at the slot index last given to setImageIndex.
 */
package com.telrolia.mubeng.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.ord.ordsubcomact;
import com.telrolia.mubeng.orderadapter.ComplainImagePagerAdapter;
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

public class OrderComplainFragment extends android.support.v4.app.Fragment {

    private static final String TAG = OrderComplainFragment.class.getSimpleName();

    /**
     * Order id read from the hosting activity's intent in onCreateView; it is sent as unique_id
     * with the complaint and with every image upload.
     */
    private String uniqueId;
    private SessionPrefs session;
    private View rootView;

    /**
     * View references for this screen; the same holder is also stored as the root view's tag.
     */
    private ComplainViews views;
    private StringRequest request;
    /** The image uploads by slot, so onDestroy() cancels every one still running. */
    private StringRequest[] uploadRequests = new StringRequest[5];
    private ComplainImagePagerAdapter imageAdapter;

    private ProgressDialog progressDialog;
    /**
     * Five image slots; the same array is handed to the pager adapter, so a slot written here
     * shows in the pager once the adapter is set again. A null slot has no image and is skipped on
     * submit.
     */
    private Uri[] imageUris;
    /**
     * Slot that the next successful crop result is written into; saved in onSaveInstanceState and
     * read back in onViewStateRestored.
     */
    private int imageIndex;

    /**
     * Id returned by a successful complaint response; each upload's getParams sends it, so it has
     * to be assigned before any upload is queued.
     */
    private String viewUid;
    /**
     * Recreated for each successful complaint response; true marks a slot whose upload has not
     * answered yet.
     */
    private boolean[] uploadPending;

    /**
     * The progress dialog being shown is the sign that uploads were started, because only
     * uploadImage shows it. With no images the else branch finishes at once. Example: slots 0 and
     * 2 filled gives pending [true, false, true, false, false]; the first answer clears slot 0 and
     * the screen stays, and the second clears slot 2, so every flag is false and the activity
     * finishes.
     */
    private void finishIfUploaded() {
        boolean uploaded = true;
        if (progressDialog.isShowing()) {
            // Five slots, matching the imageUris and uploadPending arrays.
            for (int i = 0; i < 5; i++) {
                if (uploadPending[i]) {
                    uploaded = false;
                }
            }

            // Reached only when every slot is cleared; success, server error, parse failure and
            // network error all clear their slot, so each of them counts toward finishing.
            if (uploaded) {
                progressDialog.dismiss();
                Intent submittedIntent = new Intent(getContext(), ordsubcomact.class);
                startActivity(submittedIntent);
                getActivity().finish();
            }
        } else {
            progressDialog.dismiss();
            Intent submittedIntent = new Intent(getContext(), ordsubcomact.class);
            startActivity(submittedIntent);
            getActivity().finish();
        }
    }

    /**
     * Guards against calling show() again, since uploadImage runs once per filled slot.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * submit() has already disabled the button; every failure path here enables it again, while on
     * success it stays disabled until the screen finishes.
     */
    private void submitComplaint(final String note) {
        request = new StringRequest(Request.Method.POST, AppHelper.orderGiveComplainUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "order_give_complain", AppHelper.responseKey, response));
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean(AppHelper.errorKey);
                            if (!error) {

                                // Assigned before the loop because each upload reads viewUid when
                                // its parameters are built.
                                viewUid = jsonResponse.getString("view_uid");
                                uploadPending = new boolean[5];
                                // Each slot's flag is set to true before its upload is queued, so
                                // the upload's answer always has a flag to clear.
                                for (int i = 0; i < 5; i++) {
                                    if (imageUris[i] != null) {
                                        uploadPending[i] = true;
                                        uploadImage(i);
                                    } else {
                                        uploadPending[i] = false;
                                    }
                                }

                                // With no filled slots the dialog was never shown and this
                                // finishes at once; otherwise the dialog is showing and flags are
                                // still true, so it returns and waits for the uploads.
                                finishIfUploaded();

                            } else {
                                String errorMessage = jsonResponse.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "order_give_complain", AppHelper.errorStatusKey, errorMessage));
                                views.submitButton.setEnabled(true);
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            views.submitButton.setEnabled(true);
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "order_give_complain", AppHelper.errorStatusKey, error.getMessage()));
                views.submitButton.setEnabled(true);
            }
        }) {
            // Parameters are built when the request is sent, using the note captured when
            // submitComplaint was called.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                // Sends the name of the device language, for example "English" for an English
                // locale.
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", uniqueId);
                params.put("note", note);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "order_give_complain");
    }

    private void setupViews() {
        session = new SessionPrefs(getContext());

        views.toolbarTitle.setText(getString(R.string.order_give_complain_title));

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        imageUris = new Uri[5];
        imageAdapter = new ComplainImagePagerAdapter(getContext(), imageUris, OrderComplainFragment.this);
        views.imagePager.setAdapter(imageAdapter);

        views.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        AppHelper.setThemedBackground(getContext(), views.submitButton);
    }

    /**
     * The button is disabled first so repeated taps cannot queue duplicate complaints; each
     * rejection path enables it again. The checks run in order: non-empty note, network, login.
     */
    private void submit() {
        views.submitButton.setEnabled(false);
        if (views.noteInput.getText().length() > 0) {
            if (AppHelper.isNetworkConnected(getActivity())) {
                if (session.isLoggedIn()) {
                    submitComplaint(views.noteInput.getText().toString());
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    views.submitButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                views.submitButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.order_give_complain_no_complain, Toast.LENGTH_SHORT).show();
            views.submitButton.setEnabled(true);
        }
    }

    /**
     * Shows the progress dialog, which finishIfUploaded then reads as the sign that uploads are
     * under way.
     */
    private void uploadImage(final int position) {
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        showProgress();

        // Each upload overwrites the request field and is also kept in uploadRequests for onDestroy().
        request = new StringRequest(Request.Method.POST, AppHelper.orderUploadComplainImageUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "save_image", AppHelper.responseKey, response));
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean(AppHelper.errorKey);
                            if (!error) {

                            } else {
                                String errorMessage = jsonResponse.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "save_image", AppHelper.errorStatusKey, errorMessage));
                                views.submitButton.setEnabled(true);
                            }
                            // The slot is cleared whether the server reported success or an error,
                            // so one rejected image does not keep the screen open.
                            uploadPending[position] = false;
                            finishIfUploaded();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            views.submitButton.setEnabled(true);
                            uploadPending[position] = false;
                            finishIfUploaded();
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "save_image", AppHelper.errorStatusKey, error.getMessage()));
                views.submitButton.setEnabled(true);
                uploadPending[position] = false;
                finishIfUploaded();
            }
        }) {
            // The image is read from its URI and Base64-encoded here, when the request is sent,
            // not when it is queued.
            @Override
            protected Map<String, String> getParams() {
                // Extension taken from the file path of the URI, for example a path ending in
                // "crop.jpg" gives "jpg"; it is used for encoding and sent as image_type.
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(imageUris[position].getPath())).toString());
                Bitmap image = null;
                try {
                    image = MediaStore.Images.Media.getBitmap(OrderComplainFragment.this.getActivity().getContentResolver(), imageUris[position]);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String encodedImage = AppHelper.encodeBitmapBase64(image, fileExtension);

                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", uniqueId);
                params.put("view_uid", viewUid);
                params.put("image", encodedImage);
                params.put("image_type", fileExtension);
                // Slot index 0 to 4, matching this upload's place in imageUris.
                params.put("position", String.valueOf(position));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "save_image");
        // Stored by slot so onDestroy can cancel each upload.
        uploadRequests[position] = request;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ord_gv_cmp, container, false);
        views = new ComplainViews(rootView, getActivity());
        rootView.setTag(views);

        uniqueId = getActivity().getIntent().getStringExtra(AppHelper.selectedOrderIdKey);

        setupViews();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 203: result of the image cropper, 204: cropping failed
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                imageUris[imageIndex] = resultUri;
                // Setting the same adapter again makes the pager rebuild its pages from the shared
                // array, so the new image appears.
                views.imagePager.setAdapter(imageAdapter);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(AppHelper.cropImageKey, error.getMessage());
            }
        }
    }

    /**
     * Chooses which slot the next crop result fills; the value must lie between 0 and 4 to index
     * imageUris.
     */
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("image_index", imageIndex);
    }

    @Override
    public void onDestroy() {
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
            imageIndex = savedInstanceState.getInt("image_index");
        }
    }

    /**
     * The toolbar title is looked up in the activity, because the toolbar sits outside the
     * fragment layout; the other views come from the fragment root.
     */
    public static class ComplainViews {

        public final TextView toolbarTitle;
        public final Button submitButton;
        public final EditText noteInput;
        public final ViewPager imagePager;

        public ComplainViews(View v, Activity activity) {
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            submitButton = v.findViewById(R.id.button_give_complain);
            noteInput = v.findViewById(R.id.give_complain_note);
            imagePager = v.findViewById(R.id.image_pager);
        }

    }
}
