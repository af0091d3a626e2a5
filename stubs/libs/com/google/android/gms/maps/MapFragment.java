// Stand-in for Google Maps' MapFragment (framework android.app.Fragment): its view is a plain FrameLayout and its GoogleMap a stand-in.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final MapHolder holder = new MapHolder();

    /** Also used when the fragment is declared in a layout (&lt;fragment class=...&gt;). */
    public MapFragment() {
    }

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putParcelable(MapHolder.ARG_OPTIONS, options);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return holder.createView(inflater.getContext(), options());
    }

    @Override
    public void onDestroyView() {
        holder.destroyView();
        super.onDestroyView();
    }

    /** Calls back on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        holder.getMapAsync(callback, options());
    }

    private GoogleMapOptions options() {
        Bundle args = getArguments();
        return args != null ? (GoogleMapOptions) args.getParcelable(MapHolder.ARG_OPTIONS) : null;
    }
}
