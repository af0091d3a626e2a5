// Stand-in helper (no counterpart in Google Maps): the map fragments' view, a FrameLayout that turns taps into GoogleMap clicks and holds the shown info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

final class MapLayout extends FrameLayout {

    private final GoogleMap map;
    private final int touchSlop;

    private View infoWindow;
    private Marker infoWindowMarker;

    private boolean tracking;
    private float downX;
    private float downY;
    private boolean tapPending;
    private float tapX;
    private float tapY;

    MapLayout(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    /** Shows the window (null: none) above the marker, replacing the one shown before. */
    void setInfoWindow(View window, Marker marker) {
        if (infoWindow != null && infoWindow.getParent() == this) {
            removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
        if (window != null && window.getParent() == null) {
            infoWindow = window;
            infoWindowMarker = marker;
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            moveInfoWindow();
        }
    }

    /** Puts the shown window back above its marker, after the camera moved. */
    void moveInfoWindow() {
        if (infoWindow != null && getWidth() > 0 && getHeight() > 0) {
            infoWindow.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            placeInfoWindow();
        }
    }

    /** Its bottom centre sits TAP_RADIUS px above the marker's screen point, clear of the marker's tap area. */
    private void placeInfoWindow() {
        Point point = map.getProjection().toScreenLocation(infoWindowMarker.getPosition());
        int width = infoWindow.getMeasuredWidth();
        int height = infoWindow.getMeasuredHeight();
        int left = point.x - width / 2;
        int bottom = point.y - GoogleMap.TAP_RADIUS;
        infoWindow.layout(left, bottom - height, left + width, bottom);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindow != null) {
            placeInfoWindow();
        }
    }

    /** A press released within the touch slop of where it went down is a tap (clicks the map there). */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    tracking = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    tracking = false;
                    tapPending = true;
                    tapX = event.getX();
                    tapY = event.getY();
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** Taps the map where the last touch was released, or at the view's centre when no touch led here. */
    @Override
    public boolean performClick() {
        super.performClick();
        float x = tapPending ? tapX : (getWidth() > 0 ? getWidth() : GoogleMap.DEFAULT_WIDTH) / 2f;
        float y = tapPending ? tapY : (getHeight() > 0 ? getHeight() : GoogleMap.DEFAULT_HEIGHT) / 2f;
        tapPending = false;
        map.onTap(x, y);
        return true;
    }
}
