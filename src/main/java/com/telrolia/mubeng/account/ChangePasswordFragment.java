/*
 * Shows a change-password form whose old-password field appears only when the server reports an
 * earlier update. On the first view it creates the session and posts to accountPasswordViewUrl.
 * The reply's updated count goes into oldPasswordUpdated, which decides whether the old field is
 * visible, whether validateForm checks it and whether updatePassword sends it. The menu's check
 * item validates the form, then posts the new password; a successful reply finishes the activity
 * with RESULT_OK, and each failure path enables the item again. onDestroyView resets firstLoad so
 * each new view fetches again, and onDestroy cancels the last request held.
 */
package com.telrolia.mubeng.account;

import android.app.Activity;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ChangePasswordFragment
 * Fragment for change user password.
 */
public class ChangePasswordFragment extends Fragment {
    private static final String TAG = ChangePasswordFragment.class.getSimpleName();
    /**
     * True until onCreateView starts the fetch, and set back to true by onDestroyView, so the
     * fetch runs once per view.
     */
    public Boolean firstLoad = true;
    private ViewHolder holder;
    private SessionPrefs session;
    /**
     * Only the most recent request is kept, because each new request replaces the reference, and
     * that is the one onDestroy cancels.
     */
    private StringRequest request;
    private View rootView;
    /**
     * The server's updated count for the current password. At 0, which is also the value before
     * the fetch answers, the old field is hidden, not validated and not sent; any positive value
     * shows it and requires it.
     */
    private int oldPasswordUpdated;

    /**
     * instance constructor
     */
    public ChangePasswordFragment() {
        // enable the options menu
        setHasOptionsMenu(true);
    }

    /**
     * update password
     *
     * @param item        MenuItem
     * @param oldPassword old password
     * @param newPassword new password
     */
    private void updatePassword(final MenuItem item, final String oldPassword, final String newPassword) {
        // submitForm has disabled item before this runs. Every failure path below enables it again
        // so the user can retry, while success leaves it disabled as the activity finishes.
        request = new StringRequest(Request.Method.POST,
                AppHelper.accountPasswordUpdateUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "update_my_user_password", AppHelper.responseKey, response));
                        try {
                            JSONObject jObj = new JSONObject(response);

                            // A true error flag means the update was refused, so its message is
                            // shown and the item becomes usable again.
                            if (jObj.getBoolean(AppHelper.errorKey)) {
                                String errorMessage = jObj.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "update_my_user_password", AppHelper.errorStatusKey, errorMessage));

                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                item.setEnabled(true);

                                return;
                            }

                            // RESULT_OK passes the outcome to whatever started the activity before
                            // the screen closes.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } catch (JSONException e) {
                            // A reply that cannot be parsed shows no message and only enables the
                            // item again.
                            e.printStackTrace();
                            item.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "update_my_user_password", AppHelper.errorStatusKey, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley builds these params when it sends the request, so oldPasswordUpdated is
                // read at that moment.
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                // The device locale's display name is sent, for example "English", not a code such
                // as "en".
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                // old_password is included under the same condition that shows the old field, so a
                // hidden field is never sent.
                if (oldPasswordUpdated > 0) {
                    params.put("old_password", oldPassword);
                }
                params.put("new_password", newPassword);

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "update_my_user_password");
    }

    /**
     * check for network connection then load network data
     */
    private void checkConnectionAndLoad() {
        // The session is created here because the getParams of both requests and submitForm read
        // it, and this method runs on every first load of a view.
        session = new SessionPrefs(getActivity());
        if (AppHelper.isNetworkConnected(getActivity())) {
            fetchPasswordInfo();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * fetch my password info
     */
    private void fetchPasswordInfo() {
        request = new StringRequest(Request.Method.POST,
                AppHelper.accountPasswordViewUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_my_user_password", AppHelper.responseKey, response));
                        try {
                            JSONObject jObj = new JSONObject(response);

                            if (jObj.getBoolean(AppHelper.errorKey)) {
                                String errorMessage = jObj.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_my_user_password", AppHelper.errorStatusKey, errorMessage));

                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // A null user_password closes the screen with the same RESULT_OK that
                            // a successful change uses.
                            if (jObj.isNull("user_password")) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();

                                return;
                            }

                            // parse my password
                            JSONObject myPassword = jObj.getJSONObject("user_password");
                            // getInt throws if updated is missing or not numeric; the catch then
                            // leaves oldPasswordUpdated and the field visibility as they were.
                            oldPasswordUpdated = myPassword.getInt("updated");

                            updateOldPasswordVisibility();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "view_my_user_password", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "view_my_user_password");
    }

    /**
     * update old password input visibility
     */
    private void updateOldPasswordVisibility() {
        // GONE removes the field from the layout entirely, so the new-password fields move up into
        // its place.
        int visibility = oldPasswordUpdated > 0 ? View.VISIBLE : View.GONE;
        holder.oldPasswordLayout.setVisibility(visibility);
    }

    /**
     * validate form
     *
     * @return Boolean
     */
    private Boolean validateForm() {
        // The old and new fields both record their errors in valid, so each can show its own
        // message in one pass. The repeat checks come last and return false directly.
        Boolean valid = true;
        String errorEmpty = getString(R.string.form_error_empty);
        String errorMinLength = getString(R.string.form_error_min_length);

        // validate old password
        if (oldPasswordUpdated > 0) {
            String oldPassword = getString(R.string.account_setting_password_form_old_password);
            int oldPasswordMinLength = getResources().
                    getInteger(R.integer.account_setting_password_form_old_password_min_length);

            // Length counts characters in the field. With a minimum of 6, for example, an entry of
            // 4 characters gets the min-length error and an empty one gets the empty error.
            if (holder.oldPassword.length() == 0) {
                // form_error_empty is a format string that takes the field label;
                // form_error_min_length takes the label and the minimum.
                holder.oldPasswordLayout.setError(String.format(errorEmpty,
                        oldPassword));
                valid = false;
            } else if (holder.oldPassword.length() < oldPasswordMinLength) {
                holder.oldPasswordLayout.setError(String.format(errorMinLength,
                        oldPassword,
                        Integer.valueOf(oldPasswordMinLength)));
                valid = false;
            }
        }

        // validate new password
        String newPassword = getString(R.string.account_setting_password_form_new_password);
        int newPasswordMinLength = getResources().
                getInteger(R.integer.account_setting_password_form_new_password_min_length);

        if (holder.newPassword.length() == 0) {
            holder.newPasswordLayout.setError(String.format(errorEmpty,
                    newPassword));
            valid = false;
        } else if (holder.newPassword.length() < newPasswordMinLength) {
            holder.newPasswordLayout.setError(String.format(errorMinLength,
                    newPassword,
                    Integer.valueOf(newPasswordMinLength)));
            valid = false;
        }

        // validate repeat password
        String repeatPassword = getString(R.string.account_setting_password_form_repeat_password);
        int repeatPasswordMinLength = getResources().
                getInteger(R.integer.account_setting_password_form_repeat_password_min_length);

        if (holder.repeatPassword.length() == 0) {
            holder.repeatPasswordLayout.setError(String.format(errorEmpty,
                    repeatPassword));
            return false;
        } else if (holder.repeatPassword.length() < repeatPasswordMinLength) {
            holder.repeatPasswordLayout.setError(String.format(errorMinLength,
                    repeatPassword,
                    Integer.valueOf(repeatPasswordMinLength)));
            return false;
        } else if (!holder.repeatPassword.getText().
                toString().equals(holder.newPassword.getText().toString())) {
            // The repeat field is compared only after it passes its own length checks, and the
            // comparison is an exact, case-sensitive match of the full texts.
            String errorNotSame = getString(R.string.account_setting_password_form_password_not_same);
            holder.repeatPasswordLayout.setError(errorNotSame);
            return false;
        }

        return valid;
    }

    /**
     * new instance
     *
     * @return ChangePasswordFragment
     */
    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    /**
     * add input text watchers
     */
    private void addTextWatchers() {
        // Each watcher clears only its own field's error after any change, so an error lasts until
        // the next edit of that field.
        holder.oldPassword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // reset errors on input
                holder.oldPasswordLayout.setErrorEnabled(false);
            }
        });

        holder.newPassword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // reset errors on input
                holder.newPasswordLayout.setErrorEnabled(false);
            }
        });

        holder.repeatPassword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // reset errors on input
                holder.repeatPasswordLayout.setErrorEnabled(false);
            }
        });
    }

    /**
     * when form is submitting
     *
     * @param item MenuItem
     */
    private void submitForm(MenuItem item) {
        // The item is disabled first so a second tap cannot send a second request; the final line
        // enables it again on every path that sends nothing.
        item.setEnabled(false);
        if (validateForm()) {
            if (AppHelper.isNetworkConnected(getActivity())) {
                if (session.isLoggedIn()) {
                    // Returning here leaves the item disabled, and the callbacks of updatePassword
                    // enable it again when needed.
                    updatePassword(item, holder.oldPassword.getText().toString(),
                            holder.newPassword.getText().toString());
                    return;
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
        item.setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting firstLoad makes the next onCreateView fetch the password info again and create
        // the session anew.
        firstLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.frgt_act_stg_pss_form, container, false);

        holder = new ViewHolder(rootView, getActivity());
        rootView.setTag(holder);

        addTextWatchers();
        // A new view starts from the layout default, so it takes the visibility that validation
        // and submission use until the fetch below answers.
        updateOldPasswordVisibility();

        if (firstLoad) {
            firstLoad = false;

            checkConnectionAndLoad();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This reads session, so it depends on checkConnectionAndLoad having set it during
        // onCreateView.
        inflater.inflate(session.isPremiumIconEnabled() ? R.menu.chk_black : R.menu.chk, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            submitForm(item);
        }

        // After a submit, the superclass result is still returned for the check item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops Volley from delivering a late reply to callbacks that use getActivity
        // and the holder.
        if (request != null)
            request.cancel();
        super.onDestroy();
    }

    /**
     * view holder for available views
     */
    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final TextInputEditText oldPassword;
        public final TextInputLayout oldPasswordLayout;
        public final TextInputEditText newPassword;
        public final TextInputLayout newPasswordLayout;
        public final TextInputEditText repeatPassword;
        public final TextInputLayout repeatPasswordLayout;

        public ViewHolder(View itemView, Activity parent) {
            // The toolbar title is taken from the host activity's layout, while the form fields
            // come from this fragment's view.
            toolbarTitle = (TextView) parent.findViewById(R.id.toolbar_title);
            oldPassword = (TextInputEditText) itemView.findViewById(R.id.old_password);
            oldPasswordLayout = (TextInputLayout) itemView.findViewById(R.id.old_password_layout);
            newPassword = (TextInputEditText) itemView.findViewById(R.id.new_password);
            newPasswordLayout = (TextInputLayout) itemView.findViewById(R.id.new_password_layout);
            repeatPassword = (TextInputEditText) itemView.findViewById(R.id.repeat_password);
            repeatPasswordLayout = (TextInputLayout) itemView.findViewById(R.id.repeat_password_layout);
        }
    }
}
