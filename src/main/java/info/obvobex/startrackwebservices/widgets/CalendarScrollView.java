/*
 * Horizontal scroll view that reports when scrolling stops by sampling its scroll offset every
 * NEW_CHECK milliseconds once startScrollerTask is called. Each sample also records the scroll
 * direction. When two consecutive samples are equal, the registered OnScrollStoppedListener is
 * notified and sampling ends. The touch-scrolling and attached-view flags are only stored here for
 * callers to read.
 */
package info.obvobex.startrackwebservices.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CalendarScrollView extends HorizontalScrollView
{
	private OnScrollStoppedListener onScrollStoppedListener;

	public final static int LEFT_SCROLL = -1;
	public final static int NO_SCROLL = 0;
	public final static int RIGHT_SCROLL = 1;
	/**
	 * Delay in milliseconds between samples, passed to postDelayed.
	 */
	public final static int NEW_CHECK = 100;

	/**
	 * Offset from the previous sample, which the runnable compares with the current getScrollX().
	 */
	private int initialPosition;

	private Runnable scrollerTask;
	private boolean touchScrolling = false;
	private boolean scrollAttachedView;

	/**
	 * Defecto = NO SCROLL
	 */
	private int scrollDirection = NO_SCROLL;

	public CalendarScrollView(Context context)
	{
		super(context);
		touchScrolling = false;
		initRunnable();
	}

	public CalendarScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initRunnable();
	}

	public CalendarScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initRunnable();
	}

	private void initRunnable()
	{
		scrollerTask = new Runnable()
		{

			public void run()
			{
				int newPosition = getScrollX();
				// For example, previous 300 and current 250 gives LEFT_SCROLL and posts another
				// check; if the next sample is still 250, the listener fires. An unchanged offset
				// leaves the last direction in place.
				if (initialPosition > newPosition)
				{
					setScrollDirection(LEFT_SCROLL);
				}
				if (initialPosition < newPosition)
				{
					setScrollDirection(RIGHT_SCROLL);
				}

				if (initialPosition - newPosition == 0)
				{
					if (onScrollStoppedListener != null)
					{

						onScrollStoppedListener.onScrollStopped();
					}
				}
				else
				{
					// Only a moving view reposts, so the chain ends by itself once scrolling
					// halts.
					initialPosition = getScrollX();
					CalendarScrollView.this.postDelayed(scrollerTask, NEW_CHECK);
				}
			}
		};
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{

		super.onScrollChanged(l, t, oldl, oldt);
	}

	public void setOnScrollStoppedListener(CalendarScrollView.OnScrollStoppedListener listener)
	{
		onScrollStoppedListener = listener;
	}

	public interface OnScrollStoppedListener
	{
		void onScrollStopped();
	}

	public void startScrollerTask()
	{
		// Each call starts its own chain of checks.
		initialPosition = getScrollX();
		CalendarScrollView.this.postDelayed(scrollerTask, NEW_CHECK);
	}

	public boolean isTouchScrolling()
	{
		return touchScrolling;
	}

	public void setTouchScrolling(boolean touchScrolling)
	{
		this.touchScrolling = touchScrolling;
	}

	public boolean isScrollAttachedViewEnabled()
	{
		return scrollAttachedView;
	}

	public void setScrollAttachedViewEnabled(boolean scrollAttachedView)
	{
		this.scrollAttachedView = scrollAttachedView;
	}

	public int getScrollDirection()
	{
		return scrollDirection;
	}

	public void setScrollDirection(int scrollDirection)
	{
		this.scrollDirection = scrollDirection;
	}

}
