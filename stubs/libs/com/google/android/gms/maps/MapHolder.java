// Stand-in helper (no counterpart in Google Maps): the GoogleMap and pending getMapAsync callbacks shared by MapFragment and SupportMapFragment.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

final class MapHolder {

    static final String ARG_OPTIONS = "MapOptions";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;
    private MapLayout view;

    /** The fragment's view: a plain FrameLayout (taking taps) bound to the (kept) GoogleMap; pending callbacks are posted. */
    FrameLayout createView(Context context, GoogleMapOptions options) {
        if (map == null) {
            map = new GoogleMap(options);
        }
        view = new MapLayout(context, map);
        map.setView(view);
        for (OnMapReadyCallback callback : pending) {
            post(callback);
        }
        pending.clear();
        return view;
    }

    void destroyView() {
        view = null;
        if (map != null) {
            map.setView(null);
        }
    }

    /** Calls back on the main thread, once the fragment's view exists. */
    void getMapAsync(OnMapReadyCallback callback) {
        if (view != null) {
            post(callback);
        } else {
            pending.add(callback);
        }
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
