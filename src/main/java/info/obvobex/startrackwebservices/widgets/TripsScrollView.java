package info.obvobex.startrackwebservices.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Extends a HorizontalScrollView to prevent touches on
 * this one from affecting the parent scrollviews.
 * <p/>
 * To use it, simple remove it from your layout and set
 * the listView as a child to this view to prevent multiple touches.
 * <code>
 * <p/>
 * ...
 * <FrameLayout
 * android:layout_width="fill_parent"
 * android:layout_height="0dip"
 * android:layout_weight="1">
 * <ListView android:id="@id/android:list"
 * xmlns:android="http://schemas.android.com/apk/res/android"
 * android:layout_width="fill_parent"
 * android:layout_height="fill_parent"
 * android:cacheColorHint="#00000000" />
 * <TextView android:id="@id/android:empty"
 * xmlns:android="http://schemas.android.com/apk/res/android"
 * android:layout_width="fill_parent"
 * android:layout_height="fill_parent"
 * android:background="@drawable/empty_background" />
 * </FrameLayout>
 * </code>
 * <p/>
 * ...to something likes this:
 * <p/>
 * <code>
 * <FrameLayout
 * android:layout_width="fill_parent"
 * android:layout_height="0dip"
 * android:layout_weight="1">
 * <TripsScrollView
 * android:layout_width="fill_parent"
 * android:layout_height="fill_parent"
 * android:id="@+id/scrollView1" android:background="#fff">
 * <ListView android:id="@id/android:list"
 * android:layout_width="fill_parent"
 * android:layout_height="fill_parent"
 * android:cacheColorHint="#00000000" />
 * </TripsScrollView>
 * <TextView android:id="@id/android:empty"
 * android:layout_width="fill_parent"
 * android:layout_height="fill_parent"
 * android:background="@drawable/empty_background" />
 * </FrameLayout>
 * </code>
 */
public class TripsScrollView extends HorizontalScrollView
{

	public TripsScrollView(Context p_context, AttributeSet p_attrs)
	{
		super(p_context, p_attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent p_event)
	{
		// Takes every touch event, so children never receive touches directly and all gestures
		// reach this view's onTouchEvent.
		return true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent p_event)
	{
		// Override this method to prevent
		// outside touches from scrolling
		// the activity itself
		if (p_event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Only moves ask the parent to stop intercepting; down and up leave the parent free. A
			// detached view has no parent, hence the null check.
			if (getParent() != null)
			{
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return super.onTouchEvent(p_event);
	}
}
