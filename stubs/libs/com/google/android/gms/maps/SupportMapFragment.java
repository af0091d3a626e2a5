// Stand-in for Google Maps' SupportMapFragment (support-v4 Fragment): its view is a plain FrameLayout and its GoogleMap a stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final MapHolder holder = new MapHolder();

    /** Used when the fragment is declared in a layout (&lt;fragment class=...&gt;). */
    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return holder.createView(inflater.getContext(), null);
    }

    @Override
    public void onDestroyView() {
        holder.destroyView();
        super.onDestroyView();
    }

    /** Calls back on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        holder.getMapAsync(callback, null);
    }
}
