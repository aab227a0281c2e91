/*
 * Loads the signed-in user's address from the server into an edit form, lets the user change it,
 * and posts the changes back. The first onCreateView creates the session and posts to viewUrl. A
 * successful reply becomes the Recipient held in address, which is handed to the host activity and
 * drawn into the form. A reply with no address closes the activity with RESULT_OK. Province, city
 * and district are chosen in separate fragments that replace this one on the back stack, and
 * onResume redraws those three fields from address when the form returns. The check menu item runs
 * validateForm and then updateAddress, which posts the form to updateUrl and closes the activity
 * with RESULT_OK on success.
 */
package com.telrolia.mubeng.address.region;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.act.AccountSettingAct;
import com.telrolia.mubeng.act.usr.AddressUpdActivity;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Recipient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAddressFragment extends Fragment {

    private static final String TAG = UserAddressFragment.class.getSimpleName();

    private View rootView;
    /**
     * Guards loadAddressOrWarn so that only the first onCreateView of this instance loads. Later
     * views, such as the one rebuilt after a picker, reuse the address already fetched.
     */
    private Boolean firstLoad = true;
    private SessionPrefs session;
    /**
     * Null until a fetch succeeds. The same object is handed to the host activity, and validation,
     * submit and onResume read its region ids and names.
     */
    private Recipient address;
    /**
     * Rebuilt on each onCreateView, because a picker replacing this fragment drops the old view
     * and its children.
     */
    private AddressFormViews views;
    private StringRequest request;
    // account.MyUserAddressFragment points these at the account shipment endpoints.
    protected String viewUrl = AppHelper.viewAddressUrl;
    protected String updateUrl = AppHelper.updateAddressUrl;

    public UserAddressFragment() {
        // Makes the fragment manager call onCreateOptionsMenu, which supplies the check item that
        // submits the form.
        setHasOptionsMenu(true);
    }

    /**
     * Posts the edited fields to updateUrl as form parameters, together with the session token and
     * the device's display language. The menu item stays disabled while the request is in flight.
     * Each failure path enables it again so the user can retry: an error flag in the reply, an
     * unparsable reply, or a network error. Success closes the activity, so the item needs no
     * reset there.
     */
    private void updateAddress (final MenuItem item,
                                final String name,
                                final String phoneNumber,
                                final String address,
                                final String provinceId,
                                final String cityId,
                                final String districtId) {
        // Used both as the log prefix and as the tag the request is queued under.
        final String customTag = "update_my_user_address";
        // Stored in the shared field so that onDestroy() cancels this request if it is still pending.
        // Only the most recent request, fetch or update, is held there.
        request = new StringRequest(Request.Method.POST, updateUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", customTag, AppHelper.responseKey, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A false error flag means the save worked. getBoolean throws JSONException
                    // when the key is missing or not a boolean, which lands in the catch below.
                    if (!jsonObject.getBoolean(AppHelper.errorKey)) {
                        // RESULT_OK tells the caller that started this activity that the address
                        // changed.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMsg = jsonObject.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", customTag, AppHelper.errorStatusKey, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // Only logged, with no toast; re-enabling the item lets the user submit again.
                Log.e(TAG, String.format("[%s][%s] %s", customTag, AppHelper.errorStatusKey, e.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body, so session is read at send
                // time, not when the request object is created.
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                // getDisplayLanguage gives the language name in the default locale, for example
                // "English" for en_US, not a language code.
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("full_name", name);
                params.put("phone_number", phoneNumber);
                params.put("address", address);
                params.put("province", provinceId);
                params.put("city", cityId);
                params.put("district", districtId);
                return params;
            }
        };
        // Sends the request through the app-wide queue; Volley runs the listeners above later, on
        // the main thread.
        AppController.getInstance().addToRequestQueue(request, customTag);
    }

    private void openProvincePicker() {
        AppHelper.hideKeyboard(getActivity());
        // The picker writes into the fetched address, so it does not open before a fetch succeeded.
        if (address == null) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Replaces the form in the container and puts it on the back stack under the picker's
        // class name, so Back returns to this form. When onResume() runs afterwards, it redraws the
        // region fields from address.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new ProvinceFragment();

        // The four animations are enter, exit, pop-enter and pop-exit, in that order; the pop pair
        // plays when Back returns to the form.
        transaction.setCustomAnimations(R.anim.nimation_enter,
                R.anim.nimation_leave,
                R.anim.nimation_leave_back,
                R.anim.nimation_enter_back);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Pushes CityFragment with the same transaction as the province picker, naming the back-stack
     * entry after its class. This method makes no address check before it opens.
     */
    private void openCityPicker() {
        AppHelper.hideKeyboard(getActivity());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new CityFragment();

        transaction.setCustomAnimations(R.anim.nimation_enter,
                R.anim.nimation_leave,
                R.anim.nimation_leave_back,
                R.anim.nimation_enter_back);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Same transaction for DistrictFragment. Back pops it, which rebuilds this form's view through
     * onCreateView and then runs onResume.
     */
    private void openDistrictPicker() {
        AppHelper.hideKeyboard(getActivity());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new DistrictFragment();

        transaction.setCustomAnimations(R.anim.nimation_enter,
                R.anim.nimation_leave,
                R.anim.nimation_leave_back,
                R.anim.nimation_enter_back);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * session is assigned only here, with or without a connection. Later code that reads session
     * depends on this having run.
     */
    private void loadAddressOrWarn() {
        session = new SessionPrefs(getActivity());
        // With no connection nothing is fetched and address stays null. Because firstLoad is
        // already false, no retry happens until the fragment is destroyed and shown again, so the
        // province picker and the region checks keep refusing.
        if (AppHelper.isNetworkConnected(getActivity())) {
            fetchAddress();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the token and language to viewUrl. On a reply without the error flag, it replaces
     * address with a Recipient built from user_address and then fills the form. A network error is
     * only logged, which leaves the form empty and address null.
     */
    private void fetchAddress() {
        final String customTag = "view_my_user_address";
        request = new StringRequest(Request.Method.POST, viewUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", customTag, AppHelper.responseKey, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean(AppHelper.errorKey)) {
                        // isNull is true both for a missing key and for an explicit JSON null. In
                        // either case there is no address to edit, and the activity closes with
                        // RESULT_OK.
                        if (!jsonObject.isNull("user_address")) {
                            JSONObject jsonAddress = jsonObject.getJSONObject("user_address");
                            // A new object each time, so any earlier reference held by the host is
                            // replaced just below.
                            address = new Recipient(jsonAddress, 0);
                            // The host is given the fetched address, which the region pickers
                            // read from it.
                            if (getActivity() instanceof AddressUpdActivity) {
                                ((AddressUpdActivity) getActivity()).setAddress(address);
                            }
                            if (getActivity() instanceof AccountSettingAct) {
                                ((AccountSettingAct) getActivity()).setShipmentAddress(address);
                            }
                            // Runs only after address is set, because bindRegionFields
                            // dereferences it.
                            bindAddressToForm();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jsonObject.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s", customTag, AppHelper.errorStatusKey, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparsable reply is reported with the same message as a missing
                    // connection.
                    Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, String.format("[%s][%s] %s", customTag, AppHelper.errorStatusKey, e.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, customTag);
    }

    /**
     * Copies name, phone and street into the inputs. setText fires the TextWatchers from
     * setupListeners, which also hides any errors shown on those fields.
     */
    private void bindAddressToForm() {
        views.nameInput.setText(address.fullName);
        views.phoneInput.setText(address.phoneNumber);
        views.addressInput.setText(address.address);
        bindRegionFields();
    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors show at once, and
     * returns false if any check failed. A text field gets the empty message at length 0 and the
     * minimum-length message below its resource limit. With a limit of 5, a three-letter name gets
     * the second message with the label and 5 filled in. Length counts raw characters, so spaces
     * count.
     */
    private Boolean validateForm() {
        Boolean allValid = true;
        // The empty template is formatted with the field label; the minLength template is
        // formatted with the label and the minimum count.
        String empty = getString(R.string.form_error_empty);
        String minLength = getString(R.string.form_error_min_length);
        String fieldLabel;
        int minChar;

        fieldLabel = getString(R.string.my_user_address_form_name);
        minChar = getResources().getInteger(R.integer.my_user_address_form_name_min_length);
        if (views.nameInput.length() == 0) {
            views.nameLayout.setError(String.format(empty, fieldLabel));
            allValid = false;
        } else if (views.nameInput.length() < minChar) {
            views.nameLayout.setError(String.format(minLength, fieldLabel, minChar));
            allValid = false;
        }

        fieldLabel = getString(R.string.my_user_address_form_address);
        minChar = getResources().getInteger(R.integer.my_user_address_form_address_min_length);
        if (views.addressInput.length() == 0) {
            views.addressLayout.setError(String.format(empty, fieldLabel));
            allValid = false;
        } else if (views.addressInput.length() < minChar) {
            views.addressLayout.setError(String.format(minLength, fieldLabel, minChar));
            allValid = false;
        }

        fieldLabel = getString(R.string.my_user_address_form_phone_number);
        minChar = getResources().getInteger(R.integer.my_user_address_form_phone_number_min_length);
        if (views.phoneInput.length() == 0) {
            views.phoneLayout.setError(String.format(empty, fieldLabel));
            allValid = false;
        } else if (views.phoneInput.length() < minChar) {
            views.phoneLayout.setError(String.format(minLength, fieldLabel, minChar));
            allValid = false;
        }

        // Region fields are judged by the names held in address, not by the text shown in the
        // inputs; with no address fetched, none is set.
        fieldLabel = getString(R.string.my_user_address_form_province);
        if (address == null || address.provinceName == null) {
            views.provinceLayout.setError(String.format(empty, fieldLabel));
            allValid = false;
        }

        fieldLabel = getString(R.string.my_user_address_form_city);
        if (address == null || address.cityName == null) {
            views.cityLayout.setError(String.format(empty, fieldLabel));
            allValid = false;
        }

        fieldLabel = getString(R.string.my_user_address_form_district);
        if (address == null || address.districtName == null) {
            views.districtLayout.setError(String.format(empty, fieldLabel));
            allValid = false;
        }

        return allValid;
    }

    /**
     * Sets the host toolbar title, wires the three picker buttons, and gives each input a watcher
     * that hides its layout's error once the text changes. An error set by validateForm therefore
     * stays only until the user edits that field.
     */
    private void setupListeners() {
        views.toolbarTitle.setText(R.string.my_user_address_toolbar_title);
        views.provinceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProvincePicker();
            }
        });
        views.cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCityPicker();
            }
        });
        views.districtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDistrictPicker();
            }
        });

        views.nameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                views.nameLayout.setErrorEnabled(false);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        views.addressInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                views.addressLayout.setErrorEnabled(false);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        views.phoneInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                views.phoneLayout.setErrorEnabled(false);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // Region inputs are filled by bindRegionFields, so their errors clear when a redraw sets
        // their text after a pick.
        views.provinceInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                views.provinceLayout.setErrorEnabled(false);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        views.cityInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                views.cityLayout.setErrorEnabled(false);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        views.districtInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                views.districtLayout.setErrorEnabled(false);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        AppHelper.setThemedTextColor(getContext(), views.provinceButton);
        AppHelper.setThemedTextColor(getContext(), views.cityButton);
        AppHelper.setThemedTextColor(getContext(), views.districtButton);
    }

    /**
     * An id of -1 marks an unset level and empties its input; any other id shows the stored name.
     * Each level is checked on its own, so a province can show while city and district stay blank.
     */
    private void bindRegionFields() {
        if (address.provinceId != -1) {
            views.provinceInput.setText(address.provinceName);
        } else {
            views.provinceInput.setText(null);
        }
        if (address.cityId != -1) {
            views.cityInput.setText(address.cityName);
        } else {
            views.cityInput.setText(null);
        }
        if (address.districtId != -1) {
            views.districtInput.setText(address.districtName);
        } else {
            views.districtInput.setText(null);
        }
    }

    /**
     * The item is disabled first to block a double submit. The only path that keeps it disabled is
     * a request handed to updateAddress. That method re-enables the item itself on failure, which
     * is why the early return skips the setEnabled(true) at the end.
     */
    private void submitForm(MenuItem item) {
        item.setEnabled(false);

        if (validateForm()) {
            if (AppHelper.isNetworkConnected(getActivity())) {
                if (!session.isLoggedIn()) {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                } else {
                    // Region values are sent as ids, not the names shown in the inputs. address is
                    // non-null here, because validateForm returns false when it is null.
                    updateAddress(item,
                                views.nameInput.getText().toString(),
                                views.phoneInput.getText().toString(),
                                views.addressInput.getText().toString(),
                                String.valueOf(address.provinceId),
                                String.valueOf(address.cityId),
                                String.valueOf(address.districtId));
                    return;
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
        item.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view is inflated each time, including when Back returns from a picker, so the
        // holder, listeners and field text are all rebuilt with it.
        rootView = inflater.inflate(R.layout.frag_user_frm, container, false);
        views = new AddressFormViews(rootView, getActivity());
        // Keeps the holder reachable from the root view.
        rootView.setTag(views);
        setupListeners();

        if (firstLoad) {
            firstLoad = false;
            loadAddressOrWarn();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Chooses between two check-icon menus by a session setting. Both are expected to contain
        // the check item handled in onOptionsItemSelected.
        inflater.inflate(session.isPremiumIconEnabled()
                ? R.menu.chk_black : R.menu.chk, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the check item submits; every item, the check item included, then goes on to the
        // default handling.
        if (item.getItemId() == R.id.check) {
            submitForm(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // A cancelled Volley request delivers no response, so its listeners do not call
        // getActivity() on a fragment that is gone.
        if (request != null) {
            request.cancel();
        }
        // The address is fetched again when this fragment is shown anew, not when its view comes
        // back from a picker.
        firstLoad = true;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the redraw until a fetch has succeeded, because bindRegionFields dereferences
        // address.
        if (address != null) {
            bindRegionFields();
        }
    }

    /**
     * Holds every view the form touches. The views are looked up once per inflated layout, so the
     * rest of the fragment reads fields instead of calling findViewById.
     */
    public static class AddressFormViews {

        public final TextView toolbarTitle;
        public final TextInputEditText nameInput;
        public final TextInputLayout nameLayout;
        public final TextInputEditText addressInput;
        public final TextInputLayout addressLayout;
        public final TextInputEditText phoneInput;
        public final TextInputLayout phoneLayout;
        public final Button provinceButton;
        public final TextInputEditText provinceInput;
        public final TextInputLayout provinceLayout;
        public final Button cityButton;
        public final TextInputEditText cityInput;
        public final TextInputLayout cityLayout;
        public final Button districtButton;
        public final TextInputEditText districtInput;
        public final TextInputLayout districtLayout;

        public AddressFormViews(View rootView, Activity activity) {
            // The title is searched in the whole activity window rather than in rootView, because
            // it sits outside the fragment's own layout.
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            nameInput = (TextInputEditText) rootView.findViewById(R.id.address_name);
            nameLayout = (TextInputLayout) rootView.findViewById(R.id.address_name_layout);
            addressInput = (TextInputEditText) rootView.findViewById(R.id.address_address);
            addressLayout = (TextInputLayout) rootView.findViewById(R.id.address_address_layout);
            phoneInput = (TextInputEditText) rootView.findViewById(R.id.address_phone_number);
            phoneLayout = (TextInputLayout) rootView.findViewById(R.id.address_phone_number_layout);
            // Each region has a button that opens its picker and an input that shows the chosen
            // name, wrapped in a layout that shows its error.
            provinceButton = (Button) rootView.findViewById(R.id.address_province_button);
            provinceInput = (TextInputEditText) rootView.findViewById(R.id.address_province);
            provinceLayout = (TextInputLayout) rootView.findViewById(R.id.address_province_layout);
            cityButton = (Button) rootView.findViewById(R.id.address_city_button);
            cityInput = (TextInputEditText) rootView.findViewById(R.id.address_city);
            cityLayout = (TextInputLayout) rootView.findViewById(R.id.address_city_layout);
            districtButton = (Button) rootView.findViewById(R.id.address_district_button);
            districtInput = (TextInputEditText) rootView.findViewById(R.id.address_district);
            districtLayout = (TextInputLayout) rootView.findViewById(R.id.address_district_layout);
        }
    }
}
