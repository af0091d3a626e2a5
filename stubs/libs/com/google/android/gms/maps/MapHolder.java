// Stand-in helper (no counterpart in Google Maps): the GoogleMap and the view shared by MapFragment and SupportMapFragment.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

final class MapHolder {

    static final String ARG_OPTIONS = "MapOptions";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private MapLayout view;

    /** The fragment's view: a plain FrameLayout (taking taps) bound to the (kept) GoogleMap. */
    FrameLayout createView(Context context, GoogleMapOptions options) {
        if (map == null) {
            map = new GoogleMap(options);
        }
        view = new MapLayout(context, map);
        map.setView(view);
        return view;
    }

    void destroyView() {
        view = null;
        if (map != null) {
            map.setView(null);
        }
    }

    /**
     * Calls back on the main thread. The map exists from the first call, before the fragment's view does
     * (it is laid out, and its loaded callback runs, once the view exists), so a callback asked for in
     * onCreate comes before the replies of requests started after it.
     */
    void getMapAsync(OnMapReadyCallback callback, GoogleMapOptions options) {
        if (map == null) {
            map = new GoogleMap(options);
        }
        post(callback);
    }

    private void post(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
