package info.obvobex.startrackwebservices;

import android.app.Fragment;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

/** A finger on the map stand-in: taps a marker where it is on screen, clicks the shown balloon. */
public final class MapTaps {

    private MapTaps() {
    }

    /** The fragment's GoogleMap (getMapAsync answers on the main looper; run it before reading). */
    public static GoogleMap[] mapOf(Fragment fragment) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) fragment).getMapAsync(googleMap -> map[0] = googleMap);
        return map;
    }

    public static void tap(Fragment fragment, GoogleMap map, Marker marker) {
        Point p = map.getProjection().toScreenLocation(marker.getPosition());
        View view = fragment.getView();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /** The info window shown over the map, or null. */
    public static View balloon(Fragment fragment) {
        ViewGroup view = (ViewGroup) fragment.getView();
        return view.getChildCount() > 0 ? view.getChildAt(view.getChildCount() - 1) : null;
    }
}
