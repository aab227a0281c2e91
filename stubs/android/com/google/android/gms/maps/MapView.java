// Stand-in for com.google.android.gms.maps.MapView (Play services Maps, which no registry serves).
// A light grey placeholder that lists the titles of its map's markers; it draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {
    private final GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        TextView titles = new TextView(context);
        addView(titles, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        map = new GoogleMap(titles);
    }

    /** The map keeps no state of its own to restore. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    /** Nothing is drawn or held outside this view, so pausing and destroying release nothing. */
    public void onPause() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map.deliver(callback);
    }
}
