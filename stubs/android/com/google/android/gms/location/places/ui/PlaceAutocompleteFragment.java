// Stand-in for com.google.android.gms.location.places.ui.PlaceAutocompleteFragment (Play services Places, which no
// registry serves). A search button and a text field; the typed name is looked up with the host's
// Geocoder (its API 33 listener form; the host is SDK 35) and the first match, in the filter's
// country if one is set, goes to the listener as a Place. No match or a failed lookup goes to onError.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.telrolia.mubeng.R;

import java.util.List;

public class PlaceAutocompleteFragment extends Fragment {
    /** CommonStatusCodes.ERROR */
    private static final int ERROR = 13;

    private final Handler main = new Handler(Looper.getMainLooper());
    private EditText input;
    private AutocompleteFilter filter;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ImageButton button = new ImageButton(context);
        button.setId(R.id.place_autocomplete_search_button);
        button.setImageResource(android.R.drawable.ic_menu_search);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        input = new EditText(context);
        input.setId(R.id.place_autocomplete_search_input);
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.addView(button);
        layout.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return layout;
    }

    public void setHint(CharSequence hint) {
        input.setHint(hint);
    }

    public void setFilter(AutocompleteFilter filter) {
        this.filter = filter;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search() {
        final String name = input.getText().toString();
        final String country = filter == null ? null : filter.getCountry();
        new Geocoder(input.getContext()).getFromLocationName(name, 5, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                for (Address address : addresses) {
                    if (address.hasLatitude() && address.hasLongitude()
                            && (country == null || country.equalsIgnoreCase(address.getCountryCode()))) {
                        deliver(name, address, null);
                        return;
                    }
                }
                deliver(name, null, "No place found for " + name);
            }

            @Override
            public void onError(String errorMessage) {
                deliver(name, null, errorMessage);
            }
        });
    }

    /** The geocoder may answer on another thread; the listener is called on the main thread. */
    private void deliver(final String name, final Address address, final String error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (address == null) {
                    listener.onError(new Status(ERROR, error));
                    return;
                }
                final LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                listener.onPlaceSelected(new Place() {
                    @Override
                    public CharSequence getName() {
                        // This is the typed text, not a name taken from the geocoded address,
                        // unlike the real Place, which gives the selected place's name.
                        return name;
                    }

                    @Override
                    public LatLng getLatLng() {
                        return latLng;
                    }
                });
            }
        });
    }
}
