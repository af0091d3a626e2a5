/*
 * Builds a horizontally scrolling day strip and keeps it in step with a trip list: the constructor
 * expands a date range into padded days, inflates one item per day and maps each day to a trip
 * index. When a scroll stops, the strip snaps to the centred day, highlights it, shows its month
 * and year, and scrolls the trip list to the mapped trip. The mapping used depends on scroll
 * direction. scrollToPosition and scrollToDate move the strip programmatically, sharing
 * currentPosition with the snap handler so the previous highlight is cleared.
 */
package info.obvobex.startrackwebservices.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.TripInformation;
import info.obvobex.startrackwebservices.util.DateTool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class TripsWithMapAdapter {

	/**
	 * Index i here is also the child index of the matching item in calendarListLayout; the first
	 * three and last three entries are padding days.
	 */
	public Date[] data;
	public Context context; 
	private int currentPosition;
	/**
	 * Index into trips whose end date picks the day selected when the strip is first shown.
	 */
	private int dateCurrentPosition;
	/**
	 * Day to trip index lookups: left maps a day to the nearest day with a trip at or before it,
	 * right to the nearest at or after it.
	 */
	private HashMap<Date, Integer> dateHashLeft, dateHashRight;
	public CalendarScrollView scrollView;
	public LinearLayout calendarListLayout;
	public int CALENDAR_TEXTVIEW_WIDTH = 0;
	private ArrayList<TripInformation> trips;
	private TextView dateTextView;

	private TandemScrollView tripListView;
		
	public TripsWithMapAdapter(Date firstDate, Date lastDate, CalendarScrollView scrollView, LinearLayout calendarListLayout, Context context, int initialPosition, TandemScrollView tripListView, ArrayList<TripInformation> trips, TextView dateTextView) {
		this.data = daysArrayGenerator(firstDate.getTime(), lastDate.getTime());
		this.scrollView = scrollView;
		this.calendarListLayout = calendarListLayout;
		this.context = context;
		this.dateCurrentPosition = initialPosition;
		this.tripListView = tripListView;
		this.trips = trips;
		this.dateTextView = dateTextView;
		// Runs last because init reads trips, dateTextView and the views assigned above.
		init();
	}

	public int getCount() {
		return data != null?data.length:0;
	}
		
	@SuppressLint("ClickableViewAccessibility")
	public void init() {
		for (int i = 0; i < data.length; i++) {
			@SuppressLint("InflateParams") View itemView = View.inflate(context, R.layout.calendar_item_layout, null);
			TextView textView = (TextView) itemView.findViewById(R.id.calendarItemText);
			TextView day = (TextView) itemView.findViewById(R.id.txtCalendarDay);

			SimpleDateFormat sdf = new SimpleDateFormat("d", Locale.getDefault());
			if (CALENDAR_TEXTVIEW_WIDTH == 0) {
				CALENDAR_TEXTVIEW_WIDTH = textView.getWidth(); 
			}
			textView.setGravity(Gravity.CENTER);
			textView.setText(sdf.format(data[i]));
			sdf = new SimpleDateFormat("EEE", Locale.getDefault());
			day.setText(sdf.format(data[i]).toUpperCase(Locale.getDefault()));
			// Greys the three padding days at each end; isValid uses the same bounds, so
			// highlighting never recolours them.
			if (i < 3 || i > getCount() - 4) {
				textView.setTextColor(Color.argb(255, 95, 95, 95));
				day.setTextColor(Color.argb(255, 95, 95, 95));
			}
			calendarListLayout.addView(itemView);
		}
		// Now let's create the correspondence between a date and the entry position so they can be related with the trips.
		dateHashLeft = new HashMap<>();
		// Walking forward, a day with a trip consumes its entry and updates lastPos, which then
		// carries over to following days without trips; days before the first matched day keep 0.
		LinkedList<DateAndPosition> dateAndPositions = datesByTrips();
		
		int lastPos = 0;
		for(Date date : data) {
			DateAndPosition dateAndPosition = removeIfContained(dateAndPositions, date);
			if(dateAndPosition != null)
				lastPos = dateAndPosition.getPosition();
			dateHashLeft.put(date, lastPos);
		}
		
		dateHashRight = new HashMap<>();
		dateAndPositions = datesByTrips();
		
		// Scanning backwards, days after the last day that has a trip map to trip 0, the newest.
		lastPos = 0;
		
		for(int i = data.length - 1; i >= 0; i--) {
			DateAndPosition dateAndPosition = removeIfContained(dateAndPositions, data[i]);
			if(dateAndPosition != null)
				lastPos = dateAndPosition.getPosition();
			dateHashRight.put(data[i], lastPos);
		}
		
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Turning the flag off while a finger is down stops onScrollStopped from snapping
				// or moving the trip list mid-drag.
				scrollView.setScrollAttachedViewEnabled(false);
				if (event.getAction() == MotionEvent.ACTION_UP) { // fires when user lets go
					scrollView.startScrollerTask();
					scrollView.setScrollAttachedViewEnabled(true);
				}
				return false;
			}
		});
			
		scrollView.setOnScrollStoppedListener(new CalendarScrollView.OnScrollStoppedListener(){

			@Override
			public void onScrollStopped() {
				if (scrollView.isScrollAttachedViewEnabled()) {
					// Center the scroll when it has stopped scrolling.
					RelativeLayout rlItem = (RelativeLayout)calendarListLayout.getChildAt(0);
					int width = rlItem != null?rlItem.getWidth():CALENDAR_TEXTVIEW_WIDTH; 
					int widthHalf = scrollView.getWidth() / 2;
					// Picks the item under the viewport centre and scrolls so its centre meets the
					// viewport's. Example: item width 100, view width 500, scrollX 1320 gives
					// curPosition (1320+250)/100 = 15 and realOffset 1500-250+50 = 1300.
					int curPosition =  (scrollView.getScrollX() + widthHalf) / width;
					int realOffset = curPosition * width - widthHalf + (width / 2);
					scrollView.scrollTo(realOffset, scrollView.getScrollY());
					
					changeColorOfItem(currentPosition, Color.WHITE);
					currentPosition = curPosition;
					changeColorOfItem(currentPosition, Color.BLACK);
					Date selectedDate = data[currentPosition];
					dateTextView.setText(DateTool.prettyMonthYear(selectedDate.getTime(), context));
					// -1: scrolled left, 1: scrolled right
					if(scrollView.getScrollDirection() == CalendarScrollView.LEFT_SCROLL) {
						// Other direction values leave the trip list where it is.
						tripListView.smoothScrollToPosition(dateHashLeft.get(selectedDate));
					} else if(scrollView.getScrollDirection() == CalendarScrollView.RIGHT_SCROLL) {
						tripListView.smoothScrollToPosition(dateHashRight.get(selectedDate));
					}
					
				}
			}
				
		});
		// The posted runnable then calls scrollToPosition with this same value, so the
		// white-then-black recolour simply highlights it.
		this.currentPosition = getPositionByCurrentDate();
		Runnable r = new Runnable()
		   {
		      @Override
		      public void run()
		      {
		    	  scrollToPosition(currentPosition);
		      }
		   };

		   // A Handler created here posts to the current thread's looper, so the scroll runs after
		   // init returns rather than inside the constructor.
		   new Handler().post(r);// go			
	}

	private int getPositionByCurrentDate() {
		for(int i = data.length - 1; i >= 0; i--) {
			Date date = data[i];
			Calendar dataCal = Calendar.getInstance();
			dataCal.setTime(date);
			// Trip timestamps are in seconds, hence the conversion to milliseconds.
			Date currentDate = new Date(trips.get(dateCurrentPosition).getEndPointDate() * 1000L);
			Calendar currentDateCal = Calendar.getInstance();
			currentDateCal.setTime(currentDate);
			if(sameDate(dataCal,currentDateCal))
				return i;
		}
		// No matching day falls back to index 0, a padding day that changeColorOfItem ignores.
		return 0;
	}

	// If the list contains a date, return the entry and remove it
	private DateAndPosition removeIfContained(LinkedList<DateAndPosition> dateAndPositions, Date date) {
		// Matching is by calendar day, since data entries keep the time of day of the range
		// bounds.
		Calendar auxCal = Calendar.getInstance();
		auxCal.setTime(date);
		Calendar temp = Calendar.getInstance();
		for(DateAndPosition dateAndPosition : dateAndPositions) {
			temp.setTime(dateAndPosition.getDate());
			if(sameDate(auxCal, temp)) {
				// Returning right after the removal keeps the for-each from advancing over the
				// modified list; consumed entries also shorten later scans.
				dateAndPositions.remove(dateAndPosition);
				return dateAndPosition;
			}
		}
		return null;
	}

	// Checks if the two dates are the same.
	private boolean sameDate(Calendar auxCal, Calendar temp) {
		// Compares only day, month and year in the default time zone, ignoring time of day.
		return auxCal.get(Calendar.DAY_OF_MONTH) == temp.get(Calendar.DAY_OF_MONTH) && auxCal.get(Calendar.MONTH) == temp.get(Calendar.MONTH) && auxCal.get(Calendar.YEAR) == temp.get(Calendar.YEAR);
	}

	// Create an array with the dates and its positions
	private LinkedList<DateAndPosition> datesByTrips() {
		// With no trips this returns null rather than an empty list.
		if(trips.size() > 0) {
			LinkedList<DateAndPosition> out = new LinkedList<>();
			Date firstDate = new Date(trips.get(trips.size() - 1).getStartPointDate() * 1000L);
			Calendar firstDateCal = Calendar.getInstance();
			firstDateCal.setTime(firstDate);
			firstDateCal.set(Calendar.MILLISECOND, 0);
			firstDateCal.set(Calendar.SECOND, 0);
			firstDateCal.set(Calendar.MINUTE, 0);
			firstDateCal.set(Calendar.HOUR_OF_DAY, 0);
			// Only this first entry is truncated to midnight; later entries keep their start
			// times, which sameDate ignores.
			out.add(new DateAndPosition(firstDateCal.getTime(),trips.size() - 1));
			for(int i = trips.size() - 2; i >= 0; i--) {
				Date startDate = new Date(trips.get(i).getStartPointDate() * 1000L);
				// Each candidate is tested against the last added entry's date, so trips sharing a
				// start day with that entry are skipped.
				if(DateTool.beforeWithoutHours(startDate, firstDate)) {
					out.add(new DateAndPosition(startDate, i));
					firstDate = startDate;
				}
			}
			return out;
		} else {
			return null;
		}
	}

	public void scrollToPosition(int position) {
		changeColorOfItem(currentPosition, Color.WHITE);
		currentPosition = position;
		changeColorOfItem(currentPosition, Color.BLACK);
		Date selectedDate = data[currentPosition];
		dateTextView.setText(DateTool.prettyMonthYear(selectedDate.getTime(), context));
		// Leave three items before the selected one.
		int newPosition = currentPosition - 3;
		RelativeLayout rlItem = (RelativeLayout)calendarListLayout.getChildAt(0);
		// Falls back to the stored width while the first item has not been measured.
		int width = (rlItem != null && rlItem.getWidth() > 0)?rlItem.getWidth():CALENDAR_TEXTVIEW_WIDTH;
		int finalLocation = newPosition * width;
		scrollView.smoothScrollTo(finalLocation, scrollView.getScrollY());
	}
	
	/**
	 * Linear search by calendar day; a date outside data leaves the strip unchanged.
	 */
	public void scrollToDate(Date date) {
		// Convert a date into a position in the array.
		for(int i = 0; i < data.length; i++) {
			Date currentDate = data[i];
			Calendar currentCal = Calendar.getInstance();
			currentCal.setTime(currentDate);
			Calendar selectedCal = Calendar.getInstance();
			selectedCal.setTime(date);
			if(sameDate(currentCal,selectedCal)) {
				scrollToPosition(i);
				break;
			}
		}
	}

	public void changeColorOfItem(int position, int color) {
		if(isValid(position)) {
			// Child 0 is the day number and child 1 the weekday, as laid out by
			// calendar_item_layout; only the weekday's colour is changed.
			TextView textView = (TextView) ((RelativeLayout)calendarListLayout.getChildAt(position)).getChildAt(0);
			TextView day = (TextView) ((RelativeLayout)calendarListLayout.getChildAt(position)).getChildAt(1);
			if(day != null)
				day.setTextColor(color);
		}
	}
	
	private boolean isValid(int position) {
		// Example: with 9 entries only positions 3 to 5, the real days, are valid.
		return position >= 3 && position <= data.length - 4;
	}

	private Date[] daysArrayGenerator(long firstDate, long lastDate) {
		Calendar firstDateCal = Calendar.getInstance();
		firstDateCal.setTimeInMillis(firstDate);
		firstDateCal.set(Calendar.MILLISECOND, 0);
		firstDateCal.set(Calendar.SECOND, 0);
		firstDateCal.set(Calendar.MINUTE, 0);
		firstDateCal.set(Calendar.HOUR_OF_DAY, 0);
		Calendar lastDateCal = Calendar.getInstance();
		lastDateCal.setTimeInMillis(lastDate);
		lastDateCal.set(Calendar.MILLISECOND, 0);
		lastDateCal.set(Calendar.SECOND, 0);
		lastDateCal.set(Calendar.MINUTE, 0);
		lastDateCal.set(Calendar.HOUR_OF_DAY, 0);
				
		Calendar auxCal = Calendar.getInstance();
		// Stepping starts from the raw firstDate, so the generated days carry its time of day.
		auxCal.setTimeInMillis(firstDate);
		LinkedList<Date> days = new LinkedList<>();
		
		boolean lastDayInserted = false;
		
		// Include first date
		while(auxCal.before(lastDateCal)) {
			days.add(new Date(auxCal.getTimeInMillis()));
			// Records whether the latest entry already falls on the last day, so the last date is
			// not appended twice.
			if (auxCal.get(Calendar.DAY_OF_MONTH) == lastDateCal.get(Calendar.DAY_OF_MONTH) && auxCal.get(Calendar.MONTH) == lastDateCal.get(Calendar.MONTH) && auxCal.get(Calendar.YEAR) == lastDateCal.get(Calendar.YEAR)) {
				lastDayInserted = true;
			} else {
				lastDayInserted = false;
			}
			auxCal.add(Calendar.DATE, 1);
		}
		
		auxCal.setTimeInMillis(firstDate);
		// Prepends the three padding days before the range, newest last so they end up in
		// ascending order.
		auxCal.add(Calendar.DATE, -1);
		days.addFirst(new Date(auxCal.getTimeInMillis()));
		auxCal.add(Calendar.DATE, -1);
		days.addFirst(new Date(auxCal.getTimeInMillis()));
		auxCal.add(Calendar.DATE, -1);
		days.addFirst(new Date(auxCal.getTimeInMillis()));
		auxCal.setTimeInMillis(lastDate);
		// In the example, 11 Mar is not 12 Mar, so 12 Mar 09:00 is appended, then 13 to 15 Mar,
		// giving 9 entries with 7 to 9 Mar in front.
		if(!lastDayInserted)
			days.addLast(new Date(auxCal.getTimeInMillis()));
		auxCal.add(Calendar.DATE, 1);
		days.addLast(new Date(auxCal.getTimeInMillis()));
		auxCal.add(Calendar.DATE, 1);
		days.addLast(new Date(auxCal.getTimeInMillis()));
		auxCal.add(Calendar.DATE, 1);
		days.addLast(new Date(auxCal.getTimeInMillis()));
		Date[] out = new Date[days.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = days.get(i);
		}
		return out;
	}

	/**
	 * Pairs a day that starts a trip with that trip's index in trips.
	 */
	private class DateAndPosition {
		Date date;
		int position;
		public DateAndPosition(Date date, int position) {
			super();
			this.date = date;
			this.position = position;
		}
		
		public Date getDate() {
			return date;
		}

		public int getPosition() {
			return position;
		}
	}
}
