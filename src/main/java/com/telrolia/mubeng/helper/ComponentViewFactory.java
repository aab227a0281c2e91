/*
 * Builds the Android view for one app component by choosing a layout from its category number:
 * plain text, an embedded web page or HTML fragment, a map with a marker, a paged item list, or a
 * call-to-action list. All web views go through configureWebView and loadWebPage, which also send
 * link clicks back into the same view and pass file downloads to DownloadManager. List components
 * are drawn by createListView, and their reload button drives fetchList, which posts the current
 * page to the server, appends the returned items through updateListAdapter and stores the new page
 * counters. The Component object is the shared state: createComponentView clears and may set its
 * webView field, and paging changes its list, currentPage and numPage.
 */
package com.telrolia.mubeng.helper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.adapter.CtaListAdapter;
import com.telrolia.mubeng.adapter.ItemAdapter;
import com.telrolia.mubeng.adapter.ItemColorAdapter;
import com.telrolia.mubeng.adapter.ItemDetailAdapter;
import com.telrolia.mubeng.adapter.ItemImageAdapter;
import com.telrolia.mubeng.act.ap.AppViewActivity;
import com.telrolia.mubeng.model.AppInfo;
import com.telrolia.mubeng.model.Component;
import com.telrolia.mubeng.model.Listing;
import com.telrolia.mubeng.wdg.ehgv;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentViewFactory {

    private static final String TAG = ComponentViewFactory.class.getSimpleName();

    /**
     * These booleans are read from AppSettings once, when the class is initialised; later changes
     * to AppSettings do not reach the copies used by configureWebView.
     */
    static boolean javaScriptEnabled = AppSettings.webJavaScriptEnabled;
    static boolean flagB = AppSettings.flagD;
    static boolean geolocationEnabled = AppSettings.webGeolocationEnabled;
    static boolean flagD = AppSettings.flagF;
    static boolean flagE = AppSettings.flagG;
    static boolean supportZoom = AppSettings.webSupportZoom;
    static boolean saveFormData = AppSettings.webSaveFormData;
    static boolean javaScriptDisabled = AppSettings.webJavaScriptDisabled;
    static boolean flagI = AppSettings.flagK;

    /**
     * Dispatches on component.category: 0 text, 3 web URL, 5 inline HTML (premium only), 2 map, 1
     * list, 4 call-to-action (premium only), null gives an empty View. Any other value, and
     * categories 4 or 5 when appInfo.premium is false, fall to the last branch and show attr1 as
     * plain text; for example, category 5 without premium shows the raw HTML markup in a TextView.
     */
    public static View createComponentView(final Context context, ViewGroup parent, final Component component, final int themeIndex, AppInfo appInfo) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        if (component != null) {
            // Cleared on every build so the component never keeps a WebView from an earlier view;
            // only the web branch sets it again.
            component.webView = null;
        }

        if (component != null && component.category == 0) {
            view = inflater.inflate(R.layout.ap_view_menu_txt, parent, false);

            TextView component_title = (TextView) view.findViewById(R.id.component_title);
            TextView component_content = (TextView) view.findViewById(R.id.component_content);

            component_title.setText(component.name);
            component_content.setText(component.attr1);

            // The background image is loaded asynchronously by Glide and applied only for premium
            // apps; component.alpha is a percentage turned into a 0–255 alpha by
            // AppHelper.percentToAlpha.
            if (component.background != null && appInfo.premium) {
                final ScrollView component_frame = (ScrollView) view.findViewById(R.id.component_frame);
                String imageUrl = AppHelper.compBackgroundUrl + component.background;
                Glide.with(context).load(imageUrl).apply(AppHelper.defaultImageOptions()).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        // setBackground needs API 16, so on older devices the downloaded image is
                        // simply not applied.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            component_frame.setBackground(drawable);
                            component_frame.getBackground().setAlpha(AppHelper.percentToAlpha(component.alpha));
                        }
                    }
                });
            }
        } else if (component != null && (component.category == 3 || (component.category == 5 && appInfo.premium))) {
            view = inflater.inflate(R.layout.ap_view_menu_lnk, parent, false);

            WebView web_view = (WebView) view.findViewById(R.id.web_view);
            final RelativeLayout loading = (RelativeLayout) view.findViewById(R.id.loading);

            // Third-party cookie acceptance is a per-WebView setting only from Lollipop on; older
            // versions keep the global default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(web_view, true);
            }
            // Settings, the WebViewClient and the download listener must be in place before any
            // content is loaded, or the first page would use the defaults.
            configureWebView(context, web_view, loading);

            if (component.category == 5) {
                // Wraps the HTML fragment in attr1 in a full page with a device-width viewport, an
                // external stylesheet and the bundled PTSans font from the app assets, so images
                // scale down to the screen width.
                web_view.loadDataWithBaseURL("", "<html><head><meta name=\"viewport\"" +
                        " content=\"width=device-width, initial-scale=1\"><link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\"></head><body><style type=\"text/css\">" +
                        "@font-face {font-family: MyFont;src: url(\"file:///android_asset/PTSans-Regular.ttf\")}" +
                        "body,* {font-family: MyFont; font-size: large;}img{display: inline;height: auto;max-width: 100% !important;}</style>" +
                        component.attr1 +
                        "</body></html>", "text/html", "UTF-8", "");
            } else {
                // Uses the parent's context cast to Activity rather than the context argument, so
                // the parent must be attached to an Activity here.
                loadWebPage((Activity) parent.getContext(), web_view, loading, component.attr1);
            }

            // Kept on the component so code holding the Component can reach the live WebView;
            // every other branch leaves it null because of the reset above.
            component.webView = web_view;
        } else if (component != null && component.category == 2) {
            view = inflater.inflate(R.layout.ap_view_menu_map, parent, false);

            MapView map_view = (MapView) view.findViewById(R.id.map_view);
            // MapView needs onCreate before use and onResume before it draws; both run at once
            // here with an empty Bundle, so no saved map state is restored.
            map_view.onCreate(new Bundle());
            map_view.onResume();

            map_view.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
                @Override
                public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
                    // attr1 holds the latitude and attr2 the longitude as decimal strings, such as
                    // "51.5" and "-0.12"; a non-numeric value makes parseDouble throw inside this
                    // callback.
                    Double latitude = Double.parseDouble(component.attr1);
                    Double longitude = Double.parseDouble(component.attr2);
                    LatLng latLng = new LatLng(latitude, longitude);
                    googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng).title(component.name));
                    googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, context.getResources().getInteger(R.integer.my_component_default_zoom_map)));
                    // The marker and camera are set first; the my-location layer is turned on only
                    // if at least one of fine or coarse location permission is granted, otherwise
                    // the callback returns here.
                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    googleMap.setMyLocationEnabled(true);
                }
            });
        } else if (component != null && component.category == 1) {
            view = inflater.inflate(R.layout.ap_view_menu_lst, parent, false);

            // With an empty list no list view is built and the reload button is never wired, but
            // the background below is still applied.
            if (component.list.size() > 0) {
                final FrameLayout frame_list = (FrameLayout) view.findViewById(R.id.frame_list);
                final RelativeLayout reload_loading = (RelativeLayout) view.findViewById(R.id.reload_loading);
                final Button reload_button = (Button) view.findViewById(R.id.reload_button);

                // The returned view is captured by the click listener so each reload replaces the
                // adapter on this same view.
                final AbsListView listView = createListView(context, frame_list, component, themeIndex);

                reload_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        reloadList(context, reload_loading, reload_button, component, listView, themeIndex);
                    }
                });

                // Sets the first visibility of the reload button from the page counters already on
                // the component and hides the spinner.
                updateReloadButton(reload_loading, reload_button, component);
            }

            if (component.background != null && appInfo.premium) {
                final ScrollView component_frame = (ScrollView) view.findViewById(R.id.component_frame);
                String imageUrl = AppHelper.compBackgroundUrl + component.background;
                Glide.with(context).load(imageUrl).apply(AppHelper.defaultImageOptions()).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            component_frame.setBackground(drawable);
                            component_frame.getBackground().setAlpha(AppHelper.percentToAlpha(component.alpha));
                        }
                    }
                });
            }
        } else if (component != null && component.category == 4 && appInfo.premium) {
            // premium only
            view = inflater.inflate(R.layout.app_view_component_cta, parent, false);

            TextView component_title = (TextView) view.findViewById(R.id.component_title);
            TextView component_content = (TextView) view.findViewById(R.id.component_content);

            component_title.setText(component.name);
            component_content.setText(component.attr1);

            if (component.background != null && appInfo.premium) {
                final ScrollView component_frame = (ScrollView) view.findViewById(R.id.component_frame);
                String imageUrl = AppHelper.compBackgroundUrl + component.background;
                Glide.with(context).load(imageUrl).apply(AppHelper.defaultImageOptions()).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            component_frame.setBackground(drawable);
                            component_frame.getBackground().setAlpha(AppHelper.percentToAlpha(component.alpha));
                        }
                    }
                });
            }

            FrameLayout list = (FrameLayout) view.findViewById(R.id.frame_list);

            // With no call-to-action entries the frame stays empty.
            if (component.cta.size() > 0) {
                setupCtaList(context, list, component);
            }
        } else if (component == null) {
            // Returns before inflating anything, so a null component gives a blank view with no
            // layout.
            return new View(context);
        } else {
            // Fallback for unknown categories and for premium-only categories shown to non-premium
            // apps.
            view = inflater.inflate(R.layout.ap_view_menu_txt, parent, false);

            TextView component_title = (TextView) view.findViewById(R.id.component_title);
            TextView component_content = (TextView) view.findViewById(R.id.component_content);

            component_title.setText(component.name);
            component_content.setText(component.attr1);

            if (component.background != null && appInfo.premium) {
                final ScrollView component_frame = (ScrollView) view.findViewById(R.id.component_frame);
                String imageUrl = AppHelper.compBackgroundUrl + component.background;
                Glide.with(context).load(imageUrl).apply(AppHelper.defaultImageOptions()).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            component_frame.setBackground(drawable);
                            component_frame.getBackground().setAlpha(AppHelper.percentToAlpha(component.alpha));
                        }
                    }
                });
            }
        }

        return view;
    }

    /**
     * Clears the frame first so repeated calls do not stack lists, then picks a template from
     * attr1: 1 image grid, 2 grid with details, 3 spaced grid, anything else (including a
     * non-integer) the coloured list. The returned view is what reloads later update.
     */
    public static AbsListView createListView(final Context context, FrameLayout parent, Component component, int themeIndex) {
        parent.removeAllViews();

        int template;
        // isInteger guards parseInt from throwing; for example "2" gives template 2, while "abc"
        // gives 0 and so the list template.
        if (AppHelper.isInteger(component.attr1)) {
            template = Integer.parseInt(component.attr1);
        } else {
            template = 0;
        }

        if (template == 1) {
            // template_grid
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the layout parameters of the XML root are ignored and
            // addView applies the frame's defaults.
            View list_view = inflater.inflate(R.layout.ap_li_st_gr, null);
            parent.addView(list_view);

            // updateListAdapter installs a grid adapter only when the view is a GridView, so the
            // type returned here decides which adapter a reload puts back.
            ehgv list_grid = (ehgv) list_view.findViewById(R.id.list_grid);
            list_grid.setExpanded(true);
            list_grid.setAdapter(new ItemImageAdapter(context, R.layout.l_a_l_g, component.list));

            return list_grid;
        } else if (template == 2) {
            // template_grid_info
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View list_view = inflater.inflate(R.layout.ap_li_st_gr_in, null);
            parent.addView(list_view);

            ehgv list_grid_info = (ehgv) list_view.findViewById(R.id.list_grid_info);
            list_grid_info.setExpanded(true);
            list_grid_info.setAdapter(new ItemDetailAdapter(context, R.layout.l_a_l_g_i, component.list));

            return list_grid_info;
        } else if (template == 3) {
            // template_grid_space
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View list_view = inflater.inflate(R.layout.ap_li_st_gr_sp, null);
            parent.addView(list_view);

            ehgv list_grid_space = (ehgv) list_view.findViewById(R.id.list_grid_space);
            list_grid_space.setExpanded(true);
            list_grid_space.setAdapter(new ItemAdapter(context, R.layout.l_a_l_g_s, component.list));

            return list_grid_space;
        } else {
            // template_list
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listView = inflater.inflate(R.layout.ap_li_st_li, null);
            parent.addView(listView);

            ListView list = (ListView) listView.findViewById(R.id.list);
            // Only the list template uses themeIndex; the grid adapters ignore it.
            list.setAdapter(new ItemColorAdapter(context, R.layout.lst_ap_lt_lt, component.list, themeIndex));

            return list;
        }
    }

    /**
     * Applies one shared WebView setup: settings taken from the static flags, a download handler,
     * hardware layering, a client that keeps navigation inside this view and shows or hides the
     * loading overlay, and the activity's chrome client when there is one.
     */
    private static void configureWebView(final Context context, final WebView webView, final RelativeLayout layout) {
        WebSettings webSettings = webView.getSettings();

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);

        // When javaScriptDisabled is set the call is skipped entirely and the WebView keeps its
        // default JavaScript setting.
        if (!javaScriptDisabled) {
            webSettings.setJavaScriptEnabled(javaScriptEnabled);
        }

        webSettings.setSaveFormData(saveFormData);
        webSettings.setSupportZoom(supportZoom);

        webSettings.setGeolocationEnabled(geolocationEnabled);
        // File URLs may be loaded, but scripts running in a file URL may not read other files or
        // other origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // Hands any download started in the page to DownloadManager, passing the page's cookies
        // and user agent so the server sees the same session; the file name is guessed from the
        // URL, Content-Disposition and MIME type and the file goes to the public Downloads folder.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Download the file using DownloadManager
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(context.getString(R.string.dl_downloading));
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // The request is built in every case but only enqueued when AppHelper reports
                // storage permission; otherwise the user gets a failure toast and nothing is
                // downloaded.
                if (AppHelper.checkStoragePermission(context)) {
                    dm.enqueue(request);
                    Toast.makeText(context, context.getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.list_download_failed_permission), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Hardware layering is used from KitKat on; the mixed-content mode setter exists only from
        // Lollipop, so it is set in that branch alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hardware layer on KITKAT (4.4).
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        webView.setVerticalScrollBarEnabled(false);

        // Force links to open in the WebView instead of the native browser:
        webView.setWebViewClient(new WebViewClient() {

            // This overload is the one WebView calls from API 24 on, and the String overload below
            // serves older versions; both send the URL through loadWebPage and return true so
            // WebView does not navigate on its own.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Uses the captured webView and overlay rather than the view argument, so the
                // overlay toggled is always the one paired with this WebView.
                loadWebPage((Activity) view.getContext(), webView, layout, url);
                return true;
            }

            @Override
            public void onPageFinished(WebView views, String url) {
                // Undoes what loadWebPage did before loading: hides the overlay and shows the page
                // again.
                layout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loadWebPage((Activity) view.getContext(), webView, layout, url);
                return true;
            }

        });

        // Force the WebView to use the custom WebChromeClient:
        if (context instanceof AppViewActivity) {
            // Other contexts keep WebView's default chrome client.
            webView.setWebChromeClient(((AppViewActivity) context).getChromeClient());
        }
    }

    /**
     * Clears the frame and shows the component's call-to-action entries in a fresh ListView; any
     * previous list in the frame is removed.
     */
    public static void setupCtaList(Context context, FrameLayout parent, Component component) {
        parent.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listView = inflater.inflate(R.layout.app_cta_list, null);
        parent.addView(listView);

        ListView list = (ListView) listView.findViewById(R.id.list);
        list.setAdapter(new CtaListAdapter(context, R.layout.list_app_cta_list, component.cta));
    }

    private static void showReloadLoading(RelativeLayout reload_loading, Button reload_button) {
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift while
        // the spinner shows.
        reload_button.setVisibility(View.INVISIBLE);
        reload_loading.setVisibility(View.VISIBLE);
    }

    /**
     * Has three outcomes: with a network connection and a valid URL it shows the overlay, hides
     * the page and loads; with an invalid URL it only logs; with no connection it shows a toast.
     * In the last two cases visibility is left as it was.
     */
    private static void loadWebPage(Activity activity, WebView webView, RelativeLayout layout, String url) {
        if (AppHelper.isNetworkConnected(activity)) {
            if (AppHelper.isValidUrl(url)) {
                layout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);

                webView.loadUrl(url);
            } else {
                Log.d("web_view", activity.getString(R.string.wrong_url_format));
            }
        } else {
            Toast.makeText(activity, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private static void reloadList(Context context, RelativeLayout reload_loading, Button reload_button, Component component, AbsListView listView, int themeIndex) {
        // The context is cast to Activity, so list reloads assume the component view was built
        // with an Activity context.
        if (AppHelper.isNetworkConnected((Activity) context)) {
            fetchList(context, reload_loading, reload_button, component, listView, themeIndex);
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends the new items to component.list, then installs a fresh adapter of the same kind
     * createListView chose: for a GridView, attr1 2 gives the detail adapter, 3 the spaced one and
     * anything else the image one; any other view gets the coloured list adapter.
     */
    private static void updateListAdapter(Context context, Component component, JSONArray moreList, AbsListView listView, int themeIndex) {
        component.list = Listing.appendArray13(component.list, moreList);
        listView.setAdapter(listView instanceof GridView ?
                (AppHelper.isInteger(component.attr1) && Integer.parseInt(component.attr1) == 2) ?
                        new ItemDetailAdapter(context, R.layout.l_a_l_g_i, component.list) :
                        (AppHelper.isInteger(component.attr1) && Integer.parseInt(component.attr1) == 3) ?
                                new ItemAdapter(context, R.layout.l_a_l_g_s, component.list) :
                                new ItemImageAdapter(context, R.layout.l_a_l_g, component.list) :
                new ItemColorAdapter(context, R.layout.lst_ap_lt_lt, component.list, themeIndex));
    }

    private static void updateReloadButton(RelativeLayout reload_loading, Button reload_button, Component component) {
        // With currentPage 1 and numPage 3 the button stays visible; at 3 of 3 it is hidden. The
        // spinner is hidden in both cases.
        if (component.currentPage < component.numPage) {
            reload_button.setVisibility(View.VISIBLE);
        } else {
            reload_button.setVisibility(View.INVISIBLE);
        }
        reload_loading.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the spinner, then posts the view uid, current page and language to the list endpoint;
     * the response callbacks update the component and reset the button.
     */
    private static void fetchList(final Context context, final RelativeLayout reload_loading, final Button reload_button, final Component component, final AbsListView listView, final int themeIndex) {
        showReloadLoading(reload_loading, reload_button);

        // POST request
        StringRequest listRequest = new StringRequest(Request.Method.POST, AppHelper.appViewListUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "load_list", AppHelper.responseKey, response));

                        try {
                            JSONObject responseObj = new JSONObject(response);

                            // Parsing json object response
                            // response will be a json object
                            boolean error = responseObj.getBoolean(AppHelper.errorKey);

                            if (!error) {
                                JSONObject listsObj = responseObj.getJSONObject("lists");

                                // Items are appended before the counters are read, so a response
                                // whose list parses but whose counters do not still shows the new
                                // items while currentPage keeps its old value.
                                updateListAdapter(context, component, listsObj.getJSONArray("list"), listView, themeIndex);

                                // The server's page number is stored and sent as the next
                                // request's currentPage, and numPage decides when the button
                                // disappears.
                                component.currentPage = listsObj.getInt("currentPage");
                                component.numPage = listsObj.getInt("numPage");
                            } else {
                                // Error. Get the error message
                                String errorMsg = responseObj.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "load_list", AppHelper.errorStatusKey, errorMsg));
                            }

                            // Each of the four ways a request can end (success, server error flag,
                            // bad JSON, network error) calls updateReloadButton, so the spinner is
                            // always cleared.
                            updateReloadButton(reload_loading, reload_button, component);
                        } catch (JSONException e) {
                            e.printStackTrace();

                            updateReloadButton(reload_loading, reload_button, component);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "load_list", AppHelper.errorStatusKey, error.getMessage()));

                        updateReloadButton(reload_loading, reload_button, component);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Sends the language's display name in the default locale, such as "English" or
                // "Deutsch", not a language code.
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", component.viewUid);
                // Read when Volley builds the request body, so it carries the page stored by the
                // last successful response.
                params.put("currentPage", String.valueOf(component.currentPage));
                return params;
            }
        };

        // Queued on the app-wide Volley queue under the tag "load_list"; Volley delivers the
        // callbacks on the main thread, which lets them touch the views directly.
        AppController.getInstance().addToRequestQueue(listRequest, "load_list");
    }
}
