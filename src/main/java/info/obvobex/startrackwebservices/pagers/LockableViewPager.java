/*
 * Blocks swipe paging while a flag is set by refusing touch events in both the intercept and
 * handling phases, and otherwise defers to the standard pager behaviour.
 */
package info.obvobex.startrackwebservices.pagers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose touch paging can be switched off with {@link #lock()} and back on with {@link #unlock()}.
 */
public class LockableViewPager extends ViewPager {

    private boolean lock = false;

    public LockableViewPager(Context context) {
        super(context);
    }
    
    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void lock() {
        this.lock = true;
    }
    
    public void unlock() {
        this.lock = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false while locked keeps the pager from claiming the gesture, so child views
        // still receive their touches.
        return !this.lock && super.onInterceptTouchEvent(event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !this.lock && super.onTouchEvent(event);
    }
}
