/*
 * Loads the signed-in user's profile from the server into an edit form, validates and posts the
 * edits, and can then upload a cropped profile photo. The first view runs loadIfOnline, then
 * fetchAccount, then showAccount. The check menu item runs saveAccount, which calls validateForm
 * and then updateProfile. On success, updateProfile either hands off to uploadProfilePhoto or
 * finishes the activity with RESULT_OK. The state they share is imageUri, set by the cropper
 * result and read by showAccount, onResume and the upload, plus the request field, which onDestroy
 * cancels. The menu item stays disabled while a save is in flight.
 */
package com.telrolia.mubeng.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.UserProfile;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountProfileUpdateFragment extends Fragment {

    private static final String logTag = AccountProfileUpdateFragment.class.getSimpleName();
    /**
     * Set true in onCreate and onDestroyView and cleared in onCreateView just before the fetch, so
     * each view fetches at most once.
     */
    private Boolean needsLoad = true;
    private View rootView;
    /**
     * Each of the three request builders overwrites this, so it holds only the most recently
     * queued request, the one onDestroy cancels.
     */
    private StringRequest request;
    /**
     * Recreated by setupViews for every new view; only uploadProfilePhoto shows it.
     */
    private ProgressDialog progressDialog;
    private UserProfile account;
    private FormViews views;
    private SessionPrefs session;
    /**
     * Null until the cropper returns RESULT_OK. Once set, it is kept for the fragment's life, and
     * any later save uploads it.
     */
    private Uri imageUri;

    /**
     * Opting in here makes the host call onCreateOptionsMenu and onOptionsItemSelected for this
     * fragment.
     */
    public AccountProfileUpdateFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * The toolbar title is looked up in the activity and every other view in the inflated layout,
     * so the activity must already hold its toolbar when onCreateView runs.
     */
    public static class FormViews {
        public final TextView toolbarTitle;
        public final ImageView photoView;
        public final TextView photoError;
        public final TextInputEditText emailField;
        public final TextInputLayout emailLayout;
        public final TextInputEditText nameField;
        public final TextInputLayout nameLayout;
        public final TextInputEditText usernameField;
        public final TextInputLayout usernameLayout;
        public final TextInputEditText phoneField;
        public final TextInputLayout phoneLayout;
        public final TextInputEditText bioField;
        public final TextInputLayout bioLayout;
        public final CheckBox subscribeBox;

        public FormViews(View view, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            photoView = (ImageView) view.findViewById(R.id.account_photo);
            photoError = (TextView) view.findViewById(R.id.account_photo_error);
            emailField = (TextInputEditText) view.findViewById(R.id.account_email);
            emailLayout = (TextInputLayout) view.findViewById(R.id.account_email_layout);
            nameField = (TextInputEditText) view.findViewById(R.id.account_name);
            nameLayout = (TextInputLayout) view.findViewById(R.id.account_name_layout);
            usernameField = (TextInputEditText) view.findViewById(R.id.account_username);
            usernameLayout = (TextInputLayout) view.findViewById(R.id.account_username_layout);
            phoneField = (TextInputEditText) view.findViewById(R.id.account_phone);
            phoneLayout = (TextInputLayout) view.findViewById(R.id.account_phone_layout);
            bioField = (TextInputEditText) view.findViewById(R.id.account_bio);
            bioLayout = (TextInputLayout) view.findViewById(R.id.account_bio_layout);
            subscribeBox = (CheckBox) view.findViewById(R.id.subscribe);
        }
    }

    /**
     * Sends the cropped image after the profile text has been saved, using the view_uid and name
     * returned by that save. Success finishes the activity with RESULT_OK. A server error,
     * unparsable JSON or a network failure only logs, closes the dialog and re-enables the item,
     * so the user stays on the form and can save again, which re-posts the text before the photo.
     */
    private void uploadProfilePhoto(final MenuItem menuItem, final String viewUid, final String name) {
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        showProgress();

        request = new StringRequest(Request.Method.POST, AppHelper.accountUploadPhotoUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgress();
                Log.d(logTag, String.format("[%s][%s] %s", "save_account_profile_photo", AppHelper.responseKey, response));
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    Boolean error = jsonResponse.getBoolean(AppHelper.errorKey);
                    if (!error) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMessage = jsonResponse.getString(AppHelper.errorMessageKey);
                        Log.e(logTag, String.format("[%s][%s] %s", "save_account_profile_photo", AppHelper.errorStatusKey, errorMessage));
                        menuItem.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                Log.e(logTag, String.format("[%s][%s] %s", "save_account_profile_photo", AppHelper.errorStatusKey, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The extension comes from the last segment of the cropped file's path; for a path
                // ending in photo.jpg it is jpg. It chooses the encoding and is also sent as
                // image_type.
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(imageUri.getPath())).toString());
                Bitmap bitmap = null;

                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String encodeImage = AppHelper.encodeBitmapBase64(bitmap, extension);

                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                // This sends the language's display name for the default locale, such as English,
                // not a code such as en.
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("name", name);
                params.put("view_uid", viewUid);
                params.put("image", encodeImage);
                params.put("image_type", extension);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "save_account_profile_photo");
    }

    /**
     * Posts the form's text fields. The menu item stays disabled through success, and through the
     * photo upload when one follows, because only the failure branches here and in the upload
     * re-enable it.
     */
    private void updateProfile(final MenuItem menuItem, final String email, final String username, final String name, final String phone, final String bio, final String subscribe) {
        request = new StringRequest(Request.Method.POST, AppHelper.accountProfileUpdateUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "update_account_profile", AppHelper.responseKey, response));
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    Boolean error = jsonResponse.getBoolean(AppHelper.errorKey);
                    if (!error) {
                        // A newly picked photo is uploaded once the profile itself is saved
                        boolean uploadOk = false;
                        // If the response carries no account object, no upload happens even with a
                        // picked photo, and the activity finishes at once.
                        if (!jsonResponse.isNull("account")) {
                            JSONObject accountObj = jsonResponse.getJSONObject("account");
                            String viewUid = accountObj.getString("view_uid");
                            String nameUpdated = accountObj.getString("name");
                            if (imageUri != null) {
                                uploadProfilePhoto(menuItem, viewUid, nameUpdated);
                                uploadOk = true;
                            }
                        }
                        // For example, with no photo picked uploadOk stays false and the activity
                        // finishes here. With a photo and an account object, finishing waits for
                        // the upload's response instead.
                        if (!uploadOk) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMessage = jsonResponse.getString(AppHelper.errorMessageKey);
                        Log.e(logTag, String.format("[%s][%s] %s", "update_account_profile", AppHelper.errorStatusKey, errorMessage));
                        // The server's own message is shown, and the item is re-enabled so the
                        // user can correct the form and save again.
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        menuItem.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only logs, so re-enabling the item is the only visible change.
                Log.e(logTag, String.format("[%s][%s] %s", "update_account_profile", AppHelper.errorStatusKey, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("name", name);
                params.put("email", email);
                params.put("username", username);
                params.put("phone", phone);
                params.put("bio", bio);
                params.put("subscribe", subscribe);
                params.put(AppHelper.appUidKey, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "update_account_profile");
    }

    /**
     * Requests the current profile using the session token and app uid. An account object fills
     * the form. A null account finishes the activity with RESULT_OK. A server error shows a toast,
     * while a parse or network failure only logs. In each failing case the form stays empty, and
     * nothing retries for this view.
     */
    private void fetchAccount() {
        request = new StringRequest(Request.Method.POST, AppHelper.accountProfileViewUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "view_account_profile", AppHelper.responseKey, response));
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    Boolean error = jsonResponse.getBoolean(AppHelper.errorKey);
                    if (!error) {
                        if (!jsonResponse.isNull("account")) {
                            JSONObject accountObj = jsonResponse.getJSONObject("account");
                            account = new UserProfile(accountObj, 1);
                            showAccount();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMessage = jsonResponse.getString(AppHelper.errorMessageKey);
                        Log.e(logTag, String.format("[%s][%s] %s", "view_account_profile", AppHelper.errorStatusKey, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, String.format("[%s][%s] %s", "view_account_profile", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put(AppHelper.appUidKey, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "view_account_profile");
    }

    /**
     * Copies the loaded profile into the fields. Disabled fields still return their text in
     * saveAccount, so locked values are posted back unchanged.
     */
    private void showAccount() {
        views.nameField.setText(account.name);
        views.emailField.setText(account.email);
        views.usernameField.setText(account.username);
        views.phoneField.setText(account.phone);
        views.bioField.setText(account.bio);
        // Only a stored value of 1 checks the box; saveAccount maps the box back to 1 or 0.
        views.subscribeBox.setChecked(account.subscribe == 1);
        // Any positive changeUsername locks the username field.
        if (account.changeUsername > 0) {
            views.usernameField.setEnabled(false);
        }
        if (account.email != null) {
            // An email already on the account locks the field against edits.
            views.emailField.setEnabled(false);
        }
        // A picked photo stays shown over the server one, as it is the one a save uploads.
        if (account.photo != null && imageUri == null) {
            String photoURL = AppHelper.userPhotoUrl + account.photo;
            Glide.with(getContext()).load(photoURL).apply(AppHelper.defaultImageOptions()).into(views.photoView);
        }
    }

    /**
     * Checks email, name and username independently, so every failing field shows its error in one
     * pass. Phone and bio are not checked. Each field gets either the empty message or the
     * min-length message, never both. With a minimum of 3, "" gets the empty message, "ab" gets
     * the min-length message, and "abc" passes.
     */
    private Boolean validateForm() {
        String formErrorEmpty = getString(R.string.form_error_empty);
        String formErrorMinLength = getString(R.string.form_error_min_length);
        Boolean status = true;
        String emailLabel = getString(R.string.account_profile_form_email);
        int emailMinLength = getResources().getInteger(R.integer.account_profile_form_email_min_length);
        // Length counts every character, spaces included.
        if (views.emailField.length() == 0) {
            views.emailLayout.setError(String.format(formErrorEmpty, emailLabel));
            status = false;
        } else if (views.emailField.length() < emailMinLength) {
            // The min-length message is formatted with the field label followed by the minimum.
            views.emailLayout.setError(String.format(formErrorMinLength, emailLabel, emailMinLength));
            status = false;
        }
        String nameLabel = getString(R.string.account_profile_form_name);
        int nameMinLength = getResources().getInteger(R.integer.account_profile_form_name_min_length);
        if (views.nameField.length() == 0) {
            views.nameLayout.setError(String.format(formErrorEmpty, nameLabel));
            status = false;
        } else if (views.nameField.length() < nameMinLength) {
            views.nameLayout.setError(String.format(formErrorMinLength, nameLabel, nameMinLength));
            status = false;
        }
        String usernameLabel = getString(R.string.account_profile_form_username);
        int usernameMinLength = getResources().getInteger(R.integer.account_profile_form_username_min_length);
        if (views.usernameField.length() == 0) {
            views.usernameLayout.setError(String.format(formErrorEmpty, usernameLabel));
            status = false;
        } else if (views.usernameField.length() < usernameMinLength) {
            views.usernameLayout.setError(String.format(formErrorMinLength, usernameLabel, usernameMinLength));
            status = false;
        }
        return status;
    }

    /**
     * The check keeps a second show from stacking on a dialog that is already visible.
     */
    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * The check lets callers such as onDestroyView run this whether or not an upload ever showed
     * the dialog.
     */
    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void setupViews() {
        views.toolbarTitle.setText(getString(R.string.account_profile_update_toolbar_title));
        progressDialog = new ProgressDialog(getActivity());
        // A non-cancelable dialog cannot be dismissed with back while the upload runs.
        progressDialog.setCancelable(false);

        views.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Aspect ratio and output size come from integer resources, so the crop shape
                // changes without code edits.
                int aspectRatioX = getResources().getInteger(R.integer.account_profile_photo_aspect_x);
                int aspectRatioY = getResources().getInteger(R.integer.account_profile_photo_aspect_y);
                int outputX = getResources().getInteger(R.integer.account_profile_photo_output_x);
                int outputY = getResources().getInteger(R.integer.account_profile_photo_output_y);
                // Starting the cropper with this fragment sends its result to this fragment's
                // onActivityResult, not only to the activity's.
                CropImage.activity()
                        .setAspectRatio(aspectRatioX, aspectRatioY)
                        .setRequestedSize(outputX, outputY)
                        .start(getContext(), AccountProfileUpdateFragment.this);
            }
        });

        views.nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing a field hides its error right away. Calling setError with a message, as
                // validateForm does, turns the error display back on.
                views.nameLayout.setErrorEnabled(false);
            }
        });
        views.emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                views.emailLayout.setErrorEnabled(false);
            }
        });
        views.usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                views.usernameLayout.setErrorEnabled(false);
            }
        });
    }

    private void loadIfOnline() {
        // The session must exist before the fetch's params are built, and saveAccount and
        // onCreateOptionsMenu read it later too.
        session = new SessionPrefs(getActivity());
        if (AppHelper.isNetworkConnected(getActivity())) {
            fetchAccount();
        } else {
            // Offline, the form stays empty. needsLoad is already cleared, so the fetch only runs
            // again when a new view is created.
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disabling the item first blocks double taps. Any path that does not reach updateProfile
     * falls through to the final line, which re-enables it.
     */
    private void saveAccount(final MenuItem menuItem) {
        menuItem.setEnabled(false);
        if (validateForm()) {
            Context context = getContext();
            if (AppHelper.isNetworkConnected(getActivity())) {
                if (session.isLoggedIn()) {
                    String name = views.nameField.getText().toString();
                    String username = views.usernameField.getText().toString();
                    String email = views.emailField.getText().toString();
                    String phone = views.phoneField.getText().toString();
                    String bio = views.bioField.getText().toString();
                    Boolean subscribeOk = views.subscribeBox.isChecked();
                    // The server receives the checkbox as the string 1 or 0.
                    String subscribe = subscribeOk ? "1" : "0";

                    // The item stays disabled until the request answers
                    updateProfile(menuItem, email, username, name, phone, bio, subscribe);
                    // Returning here skips the re-enable below, leaving it to the request
                    // callbacks.
                    return;
                } else {
                    Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
        menuItem.setEnabled(true);
    }

    /**
     * Resetting the flag makes a recreated view fetch the profile again, since the new views hold
     * no data. The view's progress dialog is closed with it, as onDestroy cancels the upload that
     * would close it and the next view makes its own.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        needsLoad = true;
        hideProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment manager adds the
        // returned view to its container.
        rootView = inflater.inflate(R.layout.frg_act_prf_form, viewGroup, false);
        views = new FormViews(rootView, getActivity());

        rootView.setTag(views);

        setupViews();

        // Clearing the flag before the fetch means a failed or offline attempt is not retried for
        // this view.
        if (needsLoad) {
            needsLoad = false;
            loadIfOnline();
        }

        return rootView;
    }

    /**
     * Handles only the cropper's request code. A cancelled crop changes nothing, and any earlier
     * picked photo is kept.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the image cropper activity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Only the URI is stored here. onResume draws the preview when the fragment comes
                // back, and a later save uploads it.
                imageUri = result.getUri();
                // A picked photo clears any error shown under it.
                views.photoError.setVisibility(View.INVISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                // A crop error is logged but not shown to the user.
                Log.e(AppHelper.cropImageKey, error.getMessage());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setting the flag makes a fresh fragment instance fetch on its first view.
        needsLoad = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This reads session, so loadIfOnline must have assigned it before the menu is built. The
        // menu resource depends on the premium icon setting.
        inflater.inflate((session.isPremiumIconEnabled() ? R.menu.chk_black : R.menu.chk), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving only starts for the item with id check. The call below still runs, and its return
        // value is what this method returns.
        if (item.getItemId() == R.id.check) {
            saveAccount(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops Volley from delivering this request's callbacks, which would otherwise
        // touch the fragment's views and activity.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A picked image wins over the server photo. Clearing the background drops any placeholder
        // behind it.
        if (imageUri != null) {
            views.photoView.setImageURI(imageUri);
            views.photoView.setScaleType(ImageView.ScaleType.FIT_XY);
            views.photoView.setBackground(null);
        } else if (account != null && account.photo != null) {
            String photoURL = AppHelper.userPhotoUrl + account.photo;
            Glide.with(getContext()).load(photoURL).apply(AppHelper.defaultImageOptions()).into(views.photoView);
            views.photoView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }
}
