/*
 * Lets the user choose a pickup and a drop-off point on a map, gets a route for them from the
 * server, draws and prices it, and then either returns the trip to the calling activity or places
 * an order. The pick flow runs on shared state. pickMode says which end is being picked, camera
 * moves refresh pickedLocation, and committing it fills originLocation or destinationLocation.
 * Once both ends are set, showRoute requests directions and RouteParseTask draws the line and
 * calls updateFare, which enables buying. Each request is stored in pendingRequest so onDestroy
 * can cancel it. onCreateView fills item before any handler reads it.
 */
package com.telrolia.mubeng.courier;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.aut.LgnAct;
import com.telrolia.mubeng.act.crt.chcact;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.act.msg.msgcvnac;
import com.telrolia.mubeng.act.ord.OrderDriverFindActivity;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Listing;
import com.telrolia.mubeng.model.Lookup;
import com.telrolia.mubeng.model.PriceTier;
import com.telrolia.mubeng.widget.dialog.InputNoteDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom fragment sub item mode orders
 */
public class CourierFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Log tag prefixed to every log line this fragment writes.
     */
    private static final String tag = CourierFragment.class.getSimpleName();

    /**
     * Kept across onCreateView calls so an already inflated view can be detached from its old
     * parent and returned again when inflation fails.
     */
    private View rootView;
    private CourierViews views;

    /**
     * Set back to true in onDestroyView, so each newly created view is filled from the item
     * exactly once.
     */
    private Boolean firstLoad = true;

    private String itemId;
    /**
     * Source of titles, prices, distance limits, fixed ends and flags. It is taken from the
     * hosting activity in onCreateView and read directly by most methods below.
     */
    private Listing item;

    /**
     * Created in initViews only while the fragment has an activity. It supplies the login state
     * and token for every request.
     */
    private SessionPrefs session;
    /**
     * Each of the three request builders overwrites this field. onDestroy can therefore only
     * cancel the request that was started last.
     */
    private StringRequest pendingRequest;

    /**
     * Assigned in onMapReady. The camera and marker code in the click handlers dereferences it.
     */
    private GoogleMap map;
    /**
     * When origin and destination are both non-null a route can be drawn. Each is assigned either
     * from pickedLocation or from the item's preset coordinates.
     */
    private Location originLocation;
    private Location destinationLocation;
    /**
     * Candidate point that is not yet committed. It comes from the map centre in useMapCenter,
     * from a place search, or from a preset. The marker button copies it into the end named by
     * pickMode.
     */
    private Location pickedLocation;
    /**
     * Lets clearRoute skip map.clear() when nothing route-related has been drawn since the last
     * clear.
     */
    private boolean routeShown = false;
    /**
     * Cached driver markers. They are re-added after every map.clear() so that clearing a route
     * does not also remove the drivers.
     */
    private ArrayList<MarkerOptions> driverMarkers;

    /**
     * Read from the launching intent with a default of 0. The value 1 makes the buy button return
     * the trip as an activity result instead of ordering, and hides the contact and payment
     * inputs.
     */
    private int source;
    /**
     * -1 means no picking, 0 means picking the origin, 1 means picking the destination, and 2
     * means a route is shown. Only setPickMode assigns values other than the initial -1.
     */
    private int pickMode;
    /**
     * Last known device position, or the fixed default coordinates used in onMapReady. It is sent
     * with orders and driver lookups.
     */
    private LatLng customerLatLng;
    private LatLng cameraCenter;
    /**
     * Route length in metres from the last parsed directions. isDistanceAllowed compares it with
     * the item's limit in kilometres.
     */
    private int distanceMeters;
    /**
     * Fare computed by updateFare, always a multiple of 1000 unless item.minPrice wins. It is sent
     * with the order or returned in the result intent.
     */
    private long price;

    /**
     * Parallel to paymentTypeNames: spinner position i shows paymentTypeNames[i] and submits
     * paymentTypes.get(i).typeId.
     */
    private ArrayList<Lookup> paymentTypes;
    private String[] paymentTypeNames;

    /**
     * Fused location client used for every last-location lookup. It is created in initViews.
     */
    FusedLocationProviderClient locationClient;

    /**
     * Without this call the fragment would not take part in the options menu, so
     * onCreateOptionsMenu would never run.
     */
    public CourierFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Looks up every view once and holds the result. The toolbar title comes from the activity,
     * the map is a child fragment, and both place autocomplete fragments come from the activity's
     * platform fragment manager. Their inner text field and search button are then read from each
     * autocomplete fragment's own view.
     */
    public static class CourierViews {
        public final TextView toolbarTitle;
        public final Button buyButton;
        public final Button messageButton;
        public final SupportMapFragment mapFragment;
        public final Button locationMarkerButton;
        public final LinearLayout bottomContainer;
        public final TextView priceView;
        public final TextView distanceView;
        public final TextView termView;
        public final LinearLayout locationMarkerContainer;
        public final PlaceAutocompleteFragment originAutocomplete;
        public final PlaceAutocompleteFragment destinationAutocomplete;
        public final EditText originInput;
        public final EditText destinationInput;
        public final ImageButton originSearchButton;
        public final ImageButton destinationSearchButton;
        public final ImageButton originPickButton;
        public final ImageButton destinationPickButton;
        public final EditText nameInput;
        public final EditText phoneInput;
        public final EditText noteInput;
        public final LinearLayout infoTopLayout;
        public final Spinner paymentSpinner;

        public CourierViews(final View v, final Activity a, final Fragment f) {
            toolbarTitle = (TextView) a.findViewById(R.id.toolbar_title);

            buyButton = (Button) v.findViewById(R.id.button_buy);
            messageButton = (Button) v.findViewById(R.id.button_message);

            // The map fragment is nested in this fragment, so it has to be found through the child
            // fragment manager rather than the activity's manager.
            mapFragment = (SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map);

            locationMarkerButton = (Button) v.findViewById(R.id.locationMarkertext);
            bottomContainer = (LinearLayout) v.findViewById(R.id.container_bottom);
            priceView = (TextView) v.findViewById(R.id.price);
            distanceView = (TextView) v.findViewById(R.id.distance);
            termView = (TextView) v.findViewById(R.id.term);
            locationMarkerContainer = (LinearLayout) v.findViewById(R.id.locationMarker);

            // The autocomplete fragments are platform fragments owned by the activity. They must
            // already have views here, because getView() is dereferenced right below.
            originAutocomplete = (PlaceAutocompleteFragment) a.getFragmentManager()
                    .findFragmentById(R.id.origin);
            destinationAutocomplete = (PlaceAutocompleteFragment) a.getFragmentManager()
                    .findFragmentById(R.id.destination);
            // The autocomplete widget's own input and button are pulled out so the code can set
            // their text, text size and enabled state directly.
            originInput = (EditText) originAutocomplete.getView().findViewById(
                    R.id.place_autocomplete_search_input);
            destinationInput = (EditText) destinationAutocomplete.getView().findViewById(
                    R.id.place_autocomplete_search_input);
            originSearchButton = (ImageButton) originAutocomplete.getView().findViewById(
                    R.id.place_autocomplete_search_button);
            destinationSearchButton = (ImageButton) destinationAutocomplete.getView().findViewById(
                    R.id.place_autocomplete_search_button);
            originPickButton = (ImageButton) v.findViewById(R.id.origin_button);
            destinationPickButton = (ImageButton) v.findViewById(R.id.destination_button);

            nameInput = (EditText) v.findViewById(R.id.name);
            phoneInput = (EditText) v.findViewById(R.id.phone);
            noteInput = (EditText) v.findViewById(R.id.note);

            infoTopLayout = (LinearLayout) v.findViewById(R.id.info_top_layout);
            paymentSpinner = (Spinner) v.findViewById(R.id.payment_type);
        }
    }

    /**
     * The next onCreateView fills the new view from the item again, because firstLoad is reset
     * here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        firstLoad = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Detaching a reused rootView from its previous parent first lets it be returned again. A
        // view that still has a parent cannot be added to another container.
        if (rootView != null) {
            final ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // On an InflateException, rootView keeps the view from the previous call, which the step
        // above has already detached.
        try {
            rootView = inflater.inflate(R.layout.fragment_item_view_courrier, container, false);
        } catch (InflateException e) {
            /* keep the previously inflated view */
        }

        // The holder is rebuilt on every call because the autocomplete and map fragments may be
        // new instances. It is also stored as the root view's tag.
        views = new CourierViews(rootView, getActivity(), this);
        rootView.setTag(views);

        // itemId and source come from the hosting activity's intent. A missing source extra reads
        // as 0, which selects the ordering path.
        Intent i = getActivity().getIntent();
        itemId = i.getStringExtra(AppHelper.selectedListViewIdKey);
        source = i.getIntExtra(AppHelper.selectedListCourrierFlagKey, 0);

        // Creates the location client and session and wires the listeners. Those listeners read
        // item only when fired, so running this before item is set is fine.
        initViews();

        // Only the first creation per view lifecycle takes the item from ItmVActivity and fills
        // the views. Under any other host activity item is not assigned here.
        if (firstLoad) {
            firstLoad = false;
            if (getActivity() instanceof ItmVActivity) {
                item = ((ItmVActivity) getActivity()).getItem();
            }
            populateFromItem();
        }

        return rootView;
    }

    /**
     * The menu is inflated only when hideInfoMenu is 0. The premium-icon setting selects the black
     * menu variant.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (item.hideInfoMenu == 0) {
            inflater.inflate(session.isPremiumIconEnabled() ? R.menu.list_courrier_black
                    : R.menu.list_courrier, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The parameter item shadows the field, which is why the share text is read through
        // this.item.
        int id = item.getItemId();

        if (id == R.id.share) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.putExtra(Intent.EXTRA_TEXT, this.item.share);
            startActivity(Intent.createChooser(intent, getString(R.string.list_share_chooser)));
        }

        // The superclass result is returned even after the share action has been handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Any request still pending in pendingRequest is passed to its cancel() call here, before the
        // super call.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        super.onDestroy();
    }

    /**
     * Wires every listener. The buy, marker, pick and search handlers all feed the shared location
     * fields and call showRoute or setPickMode, and the map callback is requested last.
     */
    private void initViews() {
        if (getActivity() != null) {
            locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            session = new SessionPrefs(getContext());
        }

        // Buying waits for a priced route: updateFare enables the button.
        views.buyButton.setEnabled(false);
        views.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // When neither fine nor coarse location is granted, the handler asks for both,
                // shows a toast and stops. The user has to tap again after granting.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            AppHelper.requestCodeChat);
                    Toast.makeText(getContext(), getString(R.string.permission_location_error),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The device position is refreshed on every tap. A null last location ends the tap
                // with a toast before anything is submitted or returned.
                locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            customerLatLng =
                                    new LatLng(location.getLatitude(), location.getLongitude());
                        } else {
                            Toast.makeText(getContext(),
                                    getString(R.string.permission_location_error),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Nothing happens when appViewUid is null.
                        if (item.appViewUid != null) {
                            // With source 1 the trip goes back to the caller: the coordinates as
                            // string extras, the price as a long extra, and RESULT_OK. The
                            // activity then finishes.
                            if (source == 1) {
                                Intent intent = new Intent();
                                intent.putExtra("origin_lat",
                                        String.valueOf(originLocation.getLatitude()));
                                intent.putExtra("origin_lng",
                                        String.valueOf(originLocation.getLongitude()));
                                intent.putExtra("destination_lat",
                                        String.valueOf(destinationLocation.getLatitude()));
                                intent.putExtra("destination_lng",
                                        String.valueOf(destinationLocation.getLongitude()));
                                intent.putExtra("customer_lat",
                                        String.valueOf(customerLatLng.latitude));
                                intent.putExtra("customer_lng",
                                        String.valueOf(customerLatLng.longitude));
                                intent.putExtra("price", price);
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            } else {
                                // Ordering first re-checks the route length against the limit.
                                // That check shows its own toast when the route is too long.
                                if (isDistanceAllowed()) {
                                    attemptCheckout();
                                }
                            }
                        }
                    }
                });
            }
        });

        // onMapReady runs later. Until then map stays null.
        views.mapFragment.getMapAsync(this);

        // Both ends are cleared before populateFromItem may fill them again from the item's
        // presets.
        originLocation = null;
        destinationLocation = null;

        // Commits pickedLocation to the end named by pickMode, but only when reverse geocoding
        // gives an address. In modes 2 and -1 neither end changes. For example, with pickMode 0
        // and a destination already set, the origin is stored and showRoute runs. With no
        // destination yet, picking moves on to the destination.
        views.locationMarkerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (pickedLocation != null) {
                    final String address = AppHelper
                            .getAddressFromLocation(getActivity(), pickedLocation.getLatitude(),
                                    pickedLocation.getLongitude());
                    if (address != null) {
                        if (pickMode == 0) {
                            // Sharing the pickedLocation object is harmless here: useMapCenter and
                            // the place listeners always create a new Location and never change
                            // this one.
                            originLocation = pickedLocation;
                            views.originInput.setText(address);
                        } else if (pickMode == 1) {
                            destinationLocation = pickedLocation;
                            views.destinationInput.setText(address);
                        }
                        if (originLocation != null && destinationLocation != null) {
                            showRoute();
                        } else {
                            if (pickMode == 0) {
                                setPickMode(1);
                            }
                        }
                    }
                }
            }
        });

        // Centres the map on the existing origin or on the device position, then enters origin
        // picking. setPickMode(0) runs at once, before the asynchronous location result arrives.
        views.originPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (originLocation != null) {
                    final CameraUpdate cu = CameraUpdateFactory
                            .newLatLngZoom(new LatLng(originLocation.getLatitude(),
                                            originLocation.getLongitude()),
                                    getResources().getInteger(
                                            R.integer.list_courrier_default_zoom_map));
                    map.moveCamera(cu);
                } else {
                    // When location permission is missing, the request is made under
                    // requestCodeOrder and the camera stays where it is. Picking mode is still
                    // switched below.
                    if (ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                AppHelper.requestCodeOrder);
                    } else {
                        locationClient.getLastLocation()
                                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        if (location != null) {
                                            customerLatLng =
                                                    new LatLng(location.getLatitude(),
                                                            location.getLongitude());
                                            final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(customerLatLng,
                                                    getResources().getInteger(
                                                            R.integer.list_courrier_default_zoom_map));
                                            map.moveCamera(cu);
                                        } else {
                                            Toast.makeText(getContext(),
                                                    getString(R.string.permission_location_error),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                    }
                }
                // Refused and turned into -1 by setPickMode when the item fixes the origin.
                setPickMode(0);
            }
        });

        // Mirror of the origin pick button for the destination. The picking mode is switched to 1
        // whatever the camera branch did.
        views.destinationPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (destinationLocation != null) {
                    final CameraUpdate cu = CameraUpdateFactory
                            .newLatLngZoom(new LatLng(destinationLocation.getLatitude(),
                                            destinationLocation.getLongitude()),
                                    getResources().getInteger(
                                            R.integer.list_courrier_default_zoom_map));
                    map.moveCamera(cu);
                } else {
                    if (ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                AppHelper.requestCodeOrder);
                    } else {
                        locationClient.getLastLocation()
                                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        if (location != null) {
                                            customerLatLng =
                                                    new LatLng(location.getLatitude(),
                                                            location.getLongitude());
                                            final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(customerLatLng,
                                                    getResources().getInteger(
                                                            R.integer.list_courrier_default_zoom_map));
                                            map.moveCamera(cu);
                                        } else {
                                            Toast.makeText(getContext(),
                                                    getString(R.string.permission_location_error),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                    }
                }
                setPickMode(1);
            }
        });

        // getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid scaling
        // it a second time.
        views.originInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.text_size_medium_small));
        views.destinationInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.text_size_medium_small));
        views.originAutocomplete.setHint(getString(R.string.item_view_courrier_origin));
        views.destinationAutocomplete.setHint(getString(R.string.item_view_courrier_destination));

        // Autocomplete suggestions for both fields are restricted to a single country code.
        AutocompleteFilter filter = new AutocompleteFilter.Builder().setCountry("ID").build();
        views.originAutocomplete.setFilter(filter);
        views.destinationAutocomplete.setFilter(filter);

        // A chosen place becomes the origin at once and its geocoded address fills the field. With
        // the destination still missing, the flow moves on to destination picking. Otherwise the
        // route is drawn.
        views.originAutocomplete.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onError(final Status status) {
            }

            @Override
            public void onPlaceSelected(final Place place) {
                pickedLocation = new Location("");
                pickedLocation.setLatitude(place.getLatLng().latitude);
                pickedLocation.setLongitude(place.getLatLng().longitude);
                final String address = AppHelper
                        .getAddressFromLocation(getActivity(), pickedLocation.getLatitude(),
                                pickedLocation.getLongitude());
                originLocation = pickedLocation;
                views.originInput.setText(address);
                if (originLocation != null && destinationLocation != null) {
                    showRoute();
                } else {
                    setPickMode(1);
                }
            }
        });
        // A chosen place becomes the destination. With the origin still missing, the flow returns
        // to origin picking. Otherwise the route is drawn.
        views.destinationAutocomplete.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onError(final Status status) {
            }

            @Override
            public void onPlaceSelected(final Place place) {
                pickedLocation = new Location("");
                pickedLocation.setLatitude(place.getLatLng().latitude);
                pickedLocation.setLongitude(place.getLatLng().longitude);
                final String address = AppHelper
                        .getAddressFromLocation(getActivity(), pickedLocation.getLatitude(),
                                pickedLocation.getLongitude());
                destinationLocation = pickedLocation;
                views.destinationInput.setText(address);
                if (originLocation != null && destinationLocation != null) {
                    showRoute();
                } else {
                    setPickMode(0);
                }
            }
        });

        // The buy button gets both the themed background and its tint.
        AppHelper.setThemedBackground(getContext(), rootView.findViewById(R.id.button_buy));
        AppHelper.setThemedBackgroundTint(getContext(), rootView.findViewById(R.id.button_buy));

        // Tapping the note field opens a dialog and passes this fragment to it through
        // setNoteSource. getNote and setNote below expose the field's text.
        views.noteInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputNoteDialog f = new InputNoteDialog();
                f.setNoteSource(CourierFragment.this);
                f.show(getActivity().getSupportFragmentManager(), "input_note");
            }
        });
    }

    /**
     * Plain average of the two latitudes and the two longitudes. For example, (0, 10) and (2, 20)
     * give (1, 15). It is only used to pre-centre the camera before fitting the bounds.
     */
    private LatLng midpoint(LatLng p1, LatLng p2) {
        return new LatLng((p1.latitude + p2.latitude) / 2, (p1.longitude + p2.longitude) / 2);
    }

    /**
     * maxDistance is in kilometres and distanceMeters is in metres. With maxDistance 25 the limit
     * is 25000, so 25000 m passes and 25001 m fails with a toast.
     */
    private boolean isDistanceAllowed() {
        boolean isDistanceAllowed = distanceMeters <= item.maxDistance * 1000;
        if (!isDistanceAllowed) {
            Toast.makeText(getContext(), String.format(Locale.getDefault(),
                    getString(R.string.item_view_courrier_max_distance),
                            item.maxDistance), Toast.LENGTH_LONG)
                    .show();
        }
        return isDistanceAllowed;
    }

    /**
     * Clears any earlier route first, which also restores the driver markers. Next it sends the
     * directions request, whose polyline and fare arrive later in RouteParseTask. The two end
     * markers are placed right away and the camera is fitted to both ends.
     */
    private void showRoute() {
        clearRoute();
        final LatLng origin =
                new LatLng(originLocation.getLatitude(), originLocation.getLongitude());
        final LatLng destination =
                new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude());
        requestDirections(origin, destination);
        map.addMarker(new MarkerOptions().position(origin)
                .title(getString(R.string.item_view_courrier_origin)));
        map.addMarker(new MarkerOptions().position(destination)
                .title(getString(R.string.item_view_courrier_destination)));
        // Marks the map as carrying route drawings, so the next clearRoute will wipe them.
        routeShown = true;

        // The jump to the midpoint is followed by an animated fit to the bounds of both ends.
        map.moveCamera(CameraUpdateFactory
                .newLatLng(midpoint(origin, destination)));
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(origin);
        builder.include(destination);
        LatLngBounds bounds = builder.build();
        // Padding is 350 px when both map sides exceed 700 px, and otherwise half the shorter side
        // minus 100. For example, 1080×1500 gives 350 and 600×1000 gives 200.
        int width = views.mapFragment.getView().getWidth();
        int height = views.mapFragment.getView().getHeight();
        CameraUpdate cu = CameraUpdateFactory
                .newLatLngBounds(bounds, (700 < width && 700 < height) ? 350 : Math.min(width, height) / 2 - 100);
        map.animateCamera(cu);

        // Mode 2 hides the centre marker and shows the price panel. It also stops camera moves
        // from replacing pickedLocation.
        setPickMode(2);
    }

    /**
     * map.clear() removes every marker and polyline. Only the cached driver markers are put back.
     */
    private void clearRoute() {
        if (routeShown) {
            map.clear();
            addDriverMarkers();
            routeShown = false;
        }
    }

    /**
     * Turns a directions JSON object into lists of points, each point stored as a map with string
     * keys lat and lng.
     */
    public class RouteParser {
        /**
         * Decodes the encoded polyline format. Each char minus 63 supplies 5 bits, lowest chunk
         * first, while bit 0x20 says more chunks follow. The low bit of the result flags a
         * negative value, and each value is a delta added to the running latitude or longitude. A
         * string that stops mid-value throws, and parseDirections catches that.
         */
        private List<LatLng> decodePolyline(final String encoded) {
            final List<LatLng> poly = new ArrayList<>();
            int index = 0;
            final int len = encoded.length();
                int lat = 0, lng = 0;

            while (index < len) {
                    int b;
                    int shift = 0;
                    int result = 0;
                do {
                    // Example: 'A' is 65, so b is 2. That has no continuation bit, so result is 2,
                    // which decodes to +1 and a step of 0.00001 degrees once divided by 1E5.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zig-zag sign decoding: an even result r gives r/2, and an odd result gives
                // ~(r>>1). For example, 1 gives -1 and 3 gives -2.
                final int dlat = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
                lat += dlat;

                shift = 0;
                result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                final int dlng = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
                lng += dlng;

                // Coordinates are stored scaled by 1E5, so the integer sums are divided back into
                // degrees.
                LatLng p = new LatLng((((double) lat / 1E5)),
                        (((double) lng / 1E5)));
                poly.add(p);
            }

            return poly;
        }


        /**
         * Walks routes, then legs, then steps, decodes each step's polyline and appends the points
         * in order. If parsing fails partway, the lists gathered so far are still returned.
         */
        public List<List<HashMap<String, String>>> parseDirections(final JSONObject jObject) {

            List<List<HashMap<String, String>>> routes = new ArrayList<>();
            JSONArray jRoutes;
            JSONArray jLegs;
            JSONArray jSteps;

            try {

                jRoutes = jObject.getJSONArray("routes");

                /** Traversing all routes */
                for (int i = 0; i < jRoutes.length(); i++) {
                    jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
                    List path = new ArrayList<>();

                    /** Traversing all legs */
                    for (int j = 0; j < jLegs.length(); j++) {
                        jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");

                        /** Traversing all steps */
                        for (int k = 0; k < jSteps.length(); k++) {
                            String polyline = "";
                            polyline = (String) ((JSONObject) ((JSONObject) jSteps.get(k)).get("polyline")).get("points");
                            List<LatLng> list = decodePolyline(polyline);

                            /** Traversing all points */
                            for (int l = 0; l < list.size(); l++) {
                                HashMap<String, String> hm = new HashMap<>();
                                hm.put("lat", Double.toString((list.get(l)).latitude));
                                hm.put("lng", Double.toString((list.get(l)).longitude));
                                path.add(hm);
                            }
                        }
                        routes.add(path);
                    }
                }

            } catch (final JSONException e) {
                e.printStackTrace();
            } catch (final Exception e) {

            }
            return routes;
        }
    }

    /**
     * Parses directions text off the main thread, then draws and prices on the main thread.
     * AsyncTask makes the fields set in doInBackground visible in onPostExecute.
     */
    private class RouteParseTask extends
            AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        /**
         * Set to an empty string once the JSON parses, so onPostExecute can check its length. It
         * stays null only when parsing fails, and then routes is null as well.
         */
        private String errorMessage;
        /**
         * Distance object of the first leg of the first route. It stays null when the response has
         * no routes or legs, which skips pricing.
         */
        private JSONObject distanceObject;

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            List<List<HashMap<String, String>>> routes = null;

            try {
                final JSONObject jObject = new JSONObject(jsonData[0]);
                errorMessage = "";
                if (!jObject.isNull("error_message")) {
                    errorMessage = jObject.getString("error_message");
                }
                Log.d("ParserTask", jsonData[0]);
                RouteParser parser = new RouteParser();
                Log.d("ParserTask", parser.toString());
                routes = parser.parseDirections(jObject);

                Log.d("ParserTask", "Executing routes");
                Log.d("ParserTask", routes.toString());
                // Reached after parseDirections returns. A missing first route or leg throws into
                // the catch below, so routes is still returned but no distance is recorded.
                distanceObject = jObject.getJSONArray("routes")
                        .getJSONObject(0).getJSONArray("legs")
                        .getJSONObject(0).getJSONObject("distance");

            } catch (final Exception e) {
                Log.d("ParserTask", e.toString());
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(final List<List<HashMap<String, String>>> routes) {
            // Directions text that did not parse leaves no route to draw and no fare to set.
            if (routes == null) return;
            // Each pass builds a new PolylineOptions from one point list. Only the one built last
            // is added to the map.
            PolylineOptions lineOptions = null;

            for (int i = 0; i < routes.size(); i++) {
                final ArrayList<LatLng> points = new ArrayList<>();
                lineOptions = new PolylineOptions();
                final List<HashMap<String, String>> path = routes.get(i);

                for (int j = 0; j < path.size(); j++) {
                    final HashMap<String, String> point = path.get(j);

                    final double lat = Double.parseDouble(point.get("lat"));
                    final double lng = Double.parseDouble(point.get("lng"));
                    final LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }

                lineOptions.addAll(points);
                lineOptions.width(10.0F);
                lineOptions.color(Color.RED);

                Log.d("onPostExecute", "onPostExecute lineoptions decoded");
            }

            // Stays null when routes is empty, and then nothing is drawn.
            if (lineOptions == null) {
                Log.d("onPostExecute", "without Polylines drawn");
            } else {
                map.addPolyline(lineOptions);
            }

            try {
                // A fare needs both the display text and the numeric value. When either is
                // missing, a toast appears only if the server sent an error_message.
                if (distanceObject == null || distanceObject.isNull("text") || distanceObject.isNull("value")) {
                    if (errorMessage.length() > 0) {
                        Log.e(tag, String.format("[%s][%s] %s",
                                "ERROR_COURRIER", AppHelper.errorStatusKey, errorMessage));
                        Toast.makeText(getContext(), getString(R.string.item_view_courrier_error),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The value is passed on as metres. updateFare prices it and checks it against
                    // the limit.
                    updateFare(distanceObject.getString("text"),
                            distanceObject.getInt("value"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the distance in brackets and computes the fare. Tiered pricing walks tiers from the
     * last to the first. Each tier whose threshold, given in km, the remaining metres reach
     * charges the excess at its per-km price and trims the remainder down to that threshold. The
     * total is rounded up to a thousand and the minimum price applied. The tiers must be in
     * ascending threshold order for this to split the distance correctly.
     */
    private void updateFare(String formattedDistance, int distance) {
        views.distanceView.setText(String.format(Locale.getDefault(), "(%s)", formattedDistance));
        long customPrice;
        int tieredPrice;
        if (item.priceCustom) {
            ArrayList<PriceTier> tier = item.courierPrices;
            int tierSize = tier.size();
            // With no tiers the tiered price is 0, so the fare equals minPrice.
            if (tierSize <= 0) {
                tieredPrice = 0;
            } else {
                long remaining = distance;
                long delta;
                int total = 0;
                // Example: tiers {0 km at 5000, 10 km at 3000} and 15500 m. The 10 km tier adds
                // 5500×3000/1000 = 16500 and leaves 10000 m. The 0 km tier adds 50000, for a total
                // of 66500, which is rounded to 67000.
                for (int i = tierSize - 1; i >= 0; i--) {
                    PriceTier priceTier = tier.get(i);
                    if (remaining >= priceTier.greaterThan * 1000) {
                        delta = remaining - priceTier.greaterThan * 1000;
                        total += delta * priceTier.price / 1000;
                        remaining -= delta;
                    }
                }
                // Rounds up to the next multiple of 1000. For example, 66500 becomes
                // ceil(66.5)×1000 = 67000, and an exact 66000 stays.
                tieredPrice = (int) Math.ceil(total / 1000.0) * 1000;
            }
            customPrice = Math.max(tieredPrice, item.minPrice);
        } else {
            // Flat rate per km, rounded up to a thousand. For example, 7300 m at 4000 gives
            // 7.3×4000 = 29200, which becomes ceil(29.2)×1000 = 30000, unless minPrice is higher.
            customPrice = Math.max((int) Math.ceil((distance / 1000.0) * item.price / 1000.0) * 1000, item.minPrice);
        }
        // The amount is grouped by the default locale's number format and prefixed with the item's
        // currency.
        views.priceView.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(customPrice)));
        // Stored for the order request, the result intent and later distance checks.
        price = customPrice;
        distanceMeters = distance;

        // Buying is enabled only for routes within the limit. isDistanceAllowed also shows the
        // over-limit toast.
        if (isDistanceAllowed()) {
            views.buyButton.setEnabled(true);
        } else {
            views.buyButton.setEnabled(false);
        }
    }

    /**
     * Fills the views from item, wires the message button, pre-fills the contact fields and
     * applies any preset origin or destination. That choice locks fields and sets the starting
     * pick mode. It then shows or hides parts of the screen based on source and the item's flags.
     */
    private void populateFromItem() {
        views.toolbarTitle.setText(item.title);
        views.termView.setText(item.content);

        if (item.purchasable) {
            views.buyButton.setVisibility(View.VISIBLE);
        } else {
            views.buyButton.setVisibility(View.GONE);
        }

        // A logged-in user with a target appViewUid gets a conversation started with a composed
        // message. The message holds the title, the share text, both addresses, a directions link
        // built from both ends' coordinates, and the contact and note fields. It therefore relies
        // on both ends being set. A user who is not logged in is sent to LgnAct.
        views.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent;
                if (session.isLoggedIn()) {
                    if (item.appViewUid == null) {
                        return;
                    }
                    intent = new Intent(getContext(), msgcvnac.class);
                    intent.putExtra(AppHelper.selectedMessageFromTypeKey, 2);
                    intent.putExtra(AppHelper.selectedMessageToViewIdKey, item.appViewUid);
                    intent.putExtra(AppHelper.selectedMessageToTypeKey, 1);
                    intent.putExtra(AppHelper.selectedMessageContentKey,
                            item.title + "\n" + item.share + "\n\n"
                                    + String.format(Locale.getDefault(),
                                    getString(R.string.item_view_courrier_message),
                                    views.originInput.getText(),
                                    views.destinationInput.getText(),
                                    String.format(Locale.getDefault(),
                                            AppHelper.directionsUrlFormat,
                                            originLocation.getLatitude(),
                                            originLocation.getLongitude(),
                                            destinationLocation.getLatitude(),
                                            destinationLocation.getLongitude()),
                                    views.nameInput.getText(),
                                    views.phoneInput.getText(),
                                    views.noteInput.getText()));
                } else {
                    intent = new Intent(getContext(), LgnAct.class);
                }
                startActivity(intent);
            }
        });

        if (item.userName != null) {
            views.nameInput.setText(item.userName);
        }

        if (item.userPhone != null) {
            views.phoneInput.setText(item.userPhone);
        }

        // -1 marks that no mode has been chosen yet. The destination branch below enables its
        // controls and switches to destination picking only while the value is still -1.
        pickMode = -1;

        // A preset origin is committed immediately and its controls are locked. The flow then asks
        // for the destination while either end is missing.
        if (item.setOriginFlag) {
            pickedLocation = new Location("");
            pickedLocation.setLatitude(item.originLat);
            pickedLocation.setLongitude(item.originLng);
            originLocation = pickedLocation;
            views.originInput.setText(item.originAddress);
            if (originLocation == null || destinationLocation == null) {
                setPickMode(1);
            }

            views.originPickButton.setEnabled(false);
            views.originInput.setEnabled(false);
            views.originSearchButton.setEnabled(false);
        } else {
            views.originPickButton.setEnabled(true);
            views.originInput.setEnabled(true);
            views.originSearchButton.setEnabled(true);
            setPickMode(0);
        }
        // A preset destination is committed the same way. With both ends preset, the earlier
        // setPickMode(1) was refused and left -1, and onMapLoaded later draws the route, which
        // sets mode 2.
        if (item.setDestinationFlag) {
            pickedLocation = new Location("");
            pickedLocation.setLatitude(item.destinationLat);
            pickedLocation.setLongitude(item.destinationLng);
            destinationLocation = pickedLocation;
            views.destinationInput.setText(item.destinationAddress);
            if (originLocation == null || destinationLocation == null) {
                setPickMode(0);
            }

            views.destinationPickButton.setEnabled(false);
            views.destinationInput.setEnabled(false);
            views.destinationSearchButton.setEnabled(false);
        } else {
            if (pickMode == -1) {
                views.destinationPickButton.setEnabled(true);
                views.destinationInput.setEnabled(true);
                views.destinationSearchButton.setEnabled(true);
                setPickMode(1);
            }
        }

        // When the trip is returned to the caller, no order is placed, so the contact inputs and
        // the payment choice are hidden.
        if (source == 1) {
            views.infoTopLayout.setVisibility(View.GONE);
            views.paymentSpinner.setVisibility(View.GONE);
        } else {
            views.infoTopLayout.setVisibility(View.VISIBLE);
            views.paymentSpinner.setVisibility(View.VISIBLE);
        }

        // The message button is hidden only when hideInfoMessage is exactly 1.
        if (item.hideInfoMessage == 1) {
            views.messageButton.setVisibility(View.GONE);
        } else {
            views.messageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Places the order only with a network connection and a logged-in session. Otherwise it opens
     * the login screen or shows a no-connection toast.
     */
    private void attemptCheckout() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (session.isLoggedIn()) {
                submitOrder();
            } else {
                final Intent intent = new Intent(getContext(), LgnAct.class);
                startActivity(intent);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables buying while the request is in flight to prevent duplicate orders. The button is
     * re-enabled after a server error, an unparseable response or a network failure. On success
     * the screen moves on and this activity finishes.
     */
    private void submitOrder() {
        views.buyButton.setEnabled(false);

        pendingRequest = new StringRequest(Request.Method.POST,
                AppHelper.orderCheckoutCourrierUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.d(tag, String.format("[%s][%s] %s", "checkout_courrier",
                        AppHelper.responseKey, response));
                boolean isAppError = false;
                try {
                    final JSONObject jsonObj = new JSONObject(response);
                    if (!jsonObj.getBoolean(AppHelper.errorKey)) {
                        final Intent intent;
                        // driver_flag 1 leads to the driver search screen and any other value
                        // leads to chcact. Both receive the new order's unique_id.
                        if (jsonObj.getJSONObject("order").getInt("driver_flag") == 1) {
                            intent = new Intent(getContext(), OrderDriverFindActivity.class);
                            intent.putExtra(AppHelper.selectedOrderIdKey,
                                    jsonObj.getJSONObject("order").getString("unique_id"));
                        } else {
                            intent = new Intent(getContext(), chcact.class);
                            intent.putExtra(AppHelper.selectedOrderIdKey,
                                    jsonObj.getJSONObject("order").getString("unique_id"));
                        }
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        final String errorMessage = jsonObj.getString(AppHelper.errorMessageKey);
                        Log.e(tag, String.format("[%s][%s] %s", "checkout_courrier",
                                AppHelper.errorStatusKey, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        isAppError = true;
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    /* cannot load order */
                    isAppError = true;
                }
                if (isAppError) {
                    views.buyButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.e(tag, String.format("[%s][%s] %s", "checkout_courrier",
                        AppHelper.errorStatusKey, error.getMessage()));
                views.buyButton.setEnabled(true);
            }
        }) {
            // Volley calls getParams when it builds the request body, so these values are read at
            // send time rather than when the request object is created.
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("item_view_uid", item.viewUid);
                params.put("name", views.nameInput.getText().toString());
                params.put("phone", views.phoneInput.getText().toString());
                params.put("note", views.noteInput.getText().toString());
                params.put("origin_lat", String.valueOf(originLocation.getLatitude()));
                params.put("origin_lng", String.valueOf(originLocation.getLongitude()));
                params.put("destination_lat", String.valueOf(destinationLocation.getLatitude()));
                params.put("destination_lng", String.valueOf(destinationLocation.getLongitude()));
                params.put("price", String.valueOf(price));
                // The customer coordinates are sent only when a device or default position is
                // known.
                if (customerLatLng != null) {
                    params.put("customer_lat", String.valueOf(customerLatLng.latitude));
                    params.put("customer_lng", String.valueOf(customerLatLng.longitude));
                }
                // The spinner position indexes paymentTypes, which fetchDirections fills. The two
                // stay aligned because the adapter is built from paymentTypeNames in the same
                // order.
                int position = views.paymentSpinner.getSelectedItemPosition();
                // The server expects the payment type's id, which is stored in typeId.
                params.put("payment_type", String.valueOf(paymentTypes.get(position).typeId));
                params.put(AppHelper.appUidKey, getString(R.string.app_view_uid));
                return params;
            }
        };

        // Queued under a tag string that names the endpoint.
        AppController.getInstance().addToRequestQueue(pendingRequest, "checkout_courrier");
    }

    /**
     * Same gate as attemptCheckout: with no network a toast is shown, and with no login the login
     * screen opens. No directions are requested in either case.
     */
    private void requestDirections(final LatLng origin, final LatLng destination) {
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (session.isLoggedIn()) {
                fetchDirections(origin, destination);
            } else {
                final Intent intent = new Intent(getContext(), LgnAct.class);
                startActivity(intent);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts both ends to the server. result.direction is handed as a JSON string to RouteParseTask
     * for drawing and pricing. result.payment_type replaces the payment list and the spinner
     * adapter.
     */
    private void fetchDirections(final LatLng origin, final LatLng destination) {

        pendingRequest = new StringRequest(Request.Method.POST,
                AppHelper.itemViewDirectionUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.d(tag, String.format("[%s][%s] %s", "view_direction",
                        AppHelper.responseKey, response));
                try {
                    final JSONObject jsonObj = new JSONObject(response);
                    if (!jsonObj.getBoolean(AppHelper.errorKey)) {
                        JSONObject jsonResult;
                        if (!jsonObj.isNull("result")) {
                            jsonResult = jsonObj.getJSONObject("result");
                            if (!jsonResult.isNull("direction")) {
                               new RouteParseTask()
                                       .execute(jsonResult.getString("direction"));
                            }
                            if (!jsonResult.isNull("payment_type")) {
                                final JSONArray jsonArray = jsonResult.getJSONArray("payment_type");
                                final int size = jsonArray.length();
                                paymentTypes = new ArrayList<>();
                                paymentTypeNames = new String[size];
                                for (int i = 0; i < size; i++) {
                                    Lookup lookup = new Lookup();
                                    lookup.typeId =
                                            jsonArray.getJSONObject(i).getInt("id");
                                    lookup.code =
                                            jsonArray.getJSONObject(i).getString("title");
                                    paymentTypes.add(lookup);
                                    paymentTypeNames[i] = lookup.code;
                                }
                                // getContext() is null once the fragment has been detached, and in
                                // that case the spinner is left unchanged.
                                if (getContext() != null) {
                                    final ArrayAdapter<String> paymentTypeAdapter =
                                            new ArrayAdapter<>(getContext(),
                                                    R.layout.simple_spinner_item,
                                                    paymentTypeNames);
                                    paymentTypeAdapter.setDropDownViewResource(
                                            R.layout.simple_spinner_dropdown_item);
                                    views.paymentSpinner.setAdapter(paymentTypeAdapter);

                                    // A single payment option is shown but locked. The spinner is
                                    // selectable only with two or more options.
                                    if (size > 1) {
                                        views.paymentSpinner.setEnabled(true);
                                    } else {
                                        views.paymentSpinner.setEnabled(false);
                                    }
                                }
                            }
                        }
                    } else {
                        final String errorMessage = jsonObj.getString(AppHelper.errorMessageKey);
                        Log.e(tag, String.format("[%s][%s] %s", "view_direction",
                                AppHelper.errorStatusKey, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    /* cannot load direction */
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.e(tag, String.format("[%s][%s] %s", "view_direction",
                        AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put(AppHelper.appUidKey, getString(R.string.app_view_uid));
                params.put("origin_lat", String.valueOf(origin.latitude));
                params.put("origin_lng", String.valueOf(origin.longitude));
                params.put("destination_lat", String.valueOf(destination.latitude));
                params.put("destination_lng", String.valueOf(destination.longitude));
                params.put("item_view_uid", item.viewUid);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(pendingRequest, "view_direction");
    }

    /**
     * Same network and login gate as the other request starters, here in front of the driver
     * lookup.
     */
    private void loadDriversIfOnline() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (session.isLoggedIn()) {
                fetchDrivers();
            } else {
                final Intent intent = new Intent(getContext(), LgnAct.class);
                startActivity(intent);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the current position as driver_lat and driver_lng. It replaces the cached marker list
     * with one marker per returned driver, choosing the icon from the item's courier type, and
     * adds them to the map.
     */
    private void fetchDrivers() {

        pendingRequest = new StringRequest(Request.Method.POST,
                AppHelper.itemViewDriverUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.d(tag, String.format("[%s][%s] %s", "view_driver",
                        AppHelper.responseKey, response));
                try {
                    final JSONObject jsonObj = new JSONObject(response);
                    if (!jsonObj.getBoolean(AppHelper.errorKey)) {
                        final JSONArray jsonArray = jsonObj.getJSONArray("driver");
                        final int size = jsonArray.length();
                        driverMarkers = new ArrayList<>();
                        for (int i = 0; i < size; i++) {
                            final LatLng latLng = new LatLng(
                                    jsonArray.getJSONObject(i).getDouble("driver_lat"),
                                    jsonArray.getJSONObject(i).getDouble("driver_lng"));
                            final MarkerOptions marker = new MarkerOptions();
                            marker.position(latLng)
                                    .title(getString(R.string.item_view_courrier_driver));
                            // Every known courier type has its own icon. Any other value falls
                            // back to the generic driver icon.
                            if (item.courierType == Listing.TYPE_CAR) {
                                marker.icon(BitmapDescriptorFactory.fromResource(
                                        R.drawable.ic_car_circle));
                            } else if (item.courierType ==
                                    Listing.TYPE_MINI_TRUCK) {
                                marker.icon(BitmapDescriptorFactory.fromResource(
                                        R.drawable.ic_truck_mini_circle));
                            } else if (item.courierType ==
                                    Listing.TYPE_TRUCK) {
                                marker.icon(BitmapDescriptorFactory.fromResource(
                                        R.drawable.ic_truck_circle));
                            } else if (item.courierType ==
                                    Listing.TYPE_MINI_BUS) {
                                marker.icon(BitmapDescriptorFactory.fromResource(
                                        R.drawable.ic_bus_mini_circle));
                            } else if (item.courierType ==
                                    Listing.TYPE_BUS) {
                                marker.icon(BitmapDescriptorFactory.fromResource(
                                        R.drawable.ic_bus_circle));
                            } else if (item.courierType ==
                                    Listing.TYPE_TRICYCLE) {
                                marker.icon(BitmapDescriptorFactory.fromResource(
                                        R.drawable.ic_tricycle_circle));
                            } else if (item.courierType ==
                                    Listing.TYPE_SERVICE) {
                                marker.icon(BitmapDescriptorFactory.fromResource(
                                        R.drawable.ic_service_circle));
                            } else if (item.courierType ==
                                    Listing.TYPE_OTHER) {
                                marker.icon(BitmapDescriptorFactory.fromResource(
                                        R.drawable.ic_other_circle));
                            } else {
                                marker.icon(BitmapDescriptorFactory.fromResource(
                                        R.drawable.ic_driver_circle));
                            }
                            driverMarkers.add(marker);
                        }
                        addDriverMarkers();
                    } else {
                        final String errorMessage = jsonObj.getString(AppHelper.errorMessageKey);
                        Log.e(tag, String.format("[%s][%s] %s", "view_driver",
                                AppHelper.errorStatusKey, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.e(tag, String.format("[%s][%s] %s", "view_driver",
                        AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("item_view_uid", item.viewUid);
                // Reads customerLatLng, which onMapReady sets before calling loadDriversIfOnline.
                params.put("driver_lat", String.valueOf(customerLatLng.latitude));
                params.put("driver_lng", String.valueOf(customerLatLng.longitude));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(pendingRequest, "view_driver");
    }

    /**
     * Does nothing before the first driver response.
     */
    private void addDriverMarkers() {
        if (driverMarkers != null) {
            for (MarkerOptions m : driverMarkers) {
                map.addMarker(m);
            }
        }
    }

    public String getNote() {
        return views.noteInput.getText().toString();
    }

    public void setNote(String value) {
        views.noteInput.setText(value);
    }

    /**
     * Exposes the current pick mode, using the -1 to 2 values described at the field.
     */
    public int getPickMode() {
        return pickMode;
    }

    /**
     * Stores the map, then settles the position only if it is still unknown. Without permission it
     * asks for it and uses fixed default coordinates. With permission it uses the last location,
     * or the same default when there is none. Drivers load once a position is known. The listeners
     * that drive picking and the deferred preset route are registered at the end.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;

        if (customerLatLng == null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        AppHelper.requestCodeChat);

                // Fixed default coordinates, used while no permission has been granted.
                customerLatLng = new LatLng(-6.178403817595555, 106.83267849999993);
                if (item.driverFlag == 1) {
                    loadDriversIfOnline();
                }
                final CameraUpdate cu = CameraUpdateFactory
                        .newLatLngZoom(customerLatLng, getResources().getInteger(
                                R.integer.list_courrier_default_zoom_map));
                map.moveCamera(cu);

            } else {
                // Shows the device's own location layer. This runs only when a location permission
                // is granted.
                map.setMyLocationEnabled(true);
                locationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location == null) {
                                    customerLatLng =
                                            new LatLng(-6.178403817595555,
                                                    106.83267849999993);
                                    Toast.makeText(getContext(),
                                            getString(R.string.permission_location_error),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    customerLatLng =
                                            new LatLng(location.getLatitude(),
                                                    location.getLongitude());
                                }
                                // Drivers are requested after customerLatLng is set, because
                                // fetchDrivers sends it.
                                if (item.driverFlag == 1) {
                                    loadDriversIfOnline();
                                }
                                final CameraUpdate cu = CameraUpdateFactory
                                        .newLatLngZoom(customerLatLng, getResources().getInteger(
                                                R.integer.list_courrier_default_zoom_map));
                                map.moveCamera(cu);
                            }
                        });
            }
        }

        // While picking, every camera movement makes the map centre the new candidate point and
        // clears any drawn route. In mode 2 moving the map leaves the route alone.
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                if (pickMode != 2) {
                    useMapCenter();
                }

            }
        });

        // Draws the route once map tiles are loaded when both ends were preset, so the bounds are
        // fitted against a laid-out map.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (originLocation != null && destinationLocation != null) {
                    showRoute();
                }
            }
        });
    }

    /**
     * Takes the camera target as the new candidate point and clears any route. A new Location is
     * created each time, so an end already committed from an earlier candidate is not changed.
     */
    public void useMapCenter() {
        cameraCenter = map.getCameraPosition().target;
        clearRoute();
        try {
            pickedLocation = new Location("");
            pickedLocation.setLatitude(cameraCenter.latitude);
            pickedLocation.setLongitude(cameraCenter.longitude);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts 0 only when the item does not fix the origin, 1 only when it does not fix the
     * destination, and 2 always. Any other case sets -1 and leaves the views unchanged. For
     * example, setPickMode(1) on a fixed destination yields -1. Modes 0 and 1 show the centre
     * marker with the matching label and hide the price panel. Mode 2 does the reverse and hides
     * the keyboard.
     */
    public void setPickMode(final int mode) {
        if ((mode == 0 && !item.setOriginFlag) || (mode == 1 && !item.setDestinationFlag) || mode == 2) {
            pickMode = mode;
        } else {
            pickMode = -1;
            return;
        }
        if (pickMode == 0 || pickMode == 1) {
            views.locationMarkerContainer.setVisibility(View.VISIBLE);
            views.bottomContainer.setVisibility(View.GONE);
            if (pickMode == 0) {
                views.locationMarkerButton.setText(R.string.item_view_courrier_origin_select);
            } else {
                views.locationMarkerButton
                        .setText(R.string.item_view_courrier_destination_select);
            }
        } else {
            views.locationMarkerContainer.setVisibility(View.GONE);
            views.bottomContainer.setVisibility(View.VISIBLE);
            AppHelper.hideKeyboard(getActivity());
        }
    }
}
