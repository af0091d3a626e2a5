/*
 * Builds a horizontal strip of day items for a span of dates and keeps it in step with a list of
 * trips in both directions. The constructor turns the first and last dates into the data array,
 * padded with three greyed days on each side, and init inflates one item per day, maps every day
 * to a trip-list position in dateHash and wires the listeners. When the strip stops scrolling it
 * snaps to the centred day, highlights it, updates the month text and scrolls the trip list to
 * that day's position. When the user drags the trip list, the top trip's start or end date goes
 * through scrollToDate, which coalesces requests on the shared handler before scrollToPosition
 * highlights and scrolls. currentPosition is the single highlighted index that all these paths
 * read and replace.
 */
package info.obvobex.startrackwebservices.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class CalendarDaysCustomAdapter {

	/**
	 * Each day keeps the time of day of the first or last date it came from, so day lookups use
	 * sameDate; dateHash is only read with elements of this array, so its Date keys match exactly.
	 */
	public Date[] data; // the first three and the last three positions are padding days
	public Context context;
	/**
	 * Fallback item width in pixels, used when the first item is missing or, in scrollToPosition,
	 * has no measured width yet.
	 */
	public int CALENDAR_TEXTVIEW_WIDTH = 0;
	public LinearLayout calendarListLayout;
	private TextView dateTextView;
	public CalendarScrollView scrollView;
	/**
	 * Index into data of the highlighted day; scrollToPosition and onScrollStopped reset the old
	 * item to white before replacing it.
	 */
	private int currentPosition;
	/**
	 * Maps each day in data to the trip-list position the strip scrolls to when that day is
	 * selected; filled in init.
	 */
	private HashMap <Date, Integer> dateHash;
	private ListView tripListView;
	private ArrayList<TripInformation> trips;
	/**
	 * Index into trips whose end date chooses the day highlighted first.
	 */
	private int dateCurrentPosition;
	/**
	 * Created on the thread running init and shared by the initial scroll and
	 * scrollToDateRunnable.
	 */
	private Handler handler;

	public CalendarDaysCustomAdapter(Date firstDate, Date lastDate, CalendarScrollView scrollView, LinearLayout listLayout, Context context, int currentDatePosition, ListView tripListView, ArrayList<TripInformation> trips, TextView dateText) {
		this.data = daysArrayGenerator(firstDate.getTime(), lastDate.getTime());
		this.scrollView = scrollView;
		this.calendarListLayout = listLayout;
		this.context = context;
		this.dateCurrentPosition = currentDatePosition;
		this.tripListView = tripListView;
		this.trips = trips;
		this.dateTextView = dateText;
		// init reads data, trips, dateCurrentPosition and all the views, so it must run after
		// every field above is assigned.
		init();
	}

	public int getCount() {
		return this.data != null ? this.data.length : 0;
	}

	@SuppressLint("ClickableViewAccessibility")
	public void init() {
		//populate scrollview with calendar 

		for(int i = 0; i < data.length; i++) {
			View retval = View.inflate(context, R.layout.calendar_item_layout, null);

			TextView title = (TextView)retval.findViewById(R.id.calendarItemText);
			TextView day = (TextView)retval.findViewById(R.id.txtCalendarDay);

			//**************Format the day **************
			SimpleDateFormat dt = new SimpleDateFormat("d", Locale.getDefault());
			// Captured once, from the first item's title, while the field is still 0.
			if(CALENDAR_TEXTVIEW_WIDTH == 0)
				CALENDAR_TEXTVIEW_WIDTH = title.getWidth();

			title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

			title.setText(dt.format(data[i]));

			dt = new SimpleDateFormat("EEE", Locale.getDefault());
			day.setText(dt.format(data[i]).toUpperCase(Locale.getDefault()));

			// Indexes 0–2 and the last three (i >= count-3) are greyed; this is exactly the range
			// isValid rejects, so changeColorOfItem never recolours them.
			if(i<3 || i>getCount()-4) {
				title.setTextColor(Color.argb(255, 95, 95, 95));
				day.setTextColor(Color.argb(255, 95, 95, 95));
			}

			calendarListLayout.addView(retval);
		}
		
		// Walks the days from last to first: a day matching an entry from datesByTrips takes that
		// entry's position, and any other day inherits the position of the nearest later matched
		// day, or 0 if there is none. Example: entries (day 10, position 2) and (day 5, position
		// 4) give days after 10 position 0, days 10 down to 6 position 2, and day 5 and earlier
		// position 4.
		dateHash = new HashMap<Date, Integer>();
		LinkedList<DateAndPosition> list = datesByTrips();
		int pos = 0;
		for(int i = data.length-1; i >= 0; i--) {
			DateAndPosition dateAndPos = removeIfContained(list, data[i]);
			
			if(dateAndPos != null) {
				pos = dateAndPos.getPosition();
			}
			
			dateHash.put(data[i], pos);
		}
		
		// Returns false so the scroll view still handles the touch itself; the listener only adds
		// the startScrollerTask call when the finger lifts.
		scrollView.setOnTouchListener(new View.OnTouchListener() { 
			@Override
			public boolean onTouch(View v, MotionEvent event) {            
				if(event.getAction() == MotionEvent.ACTION_UP) {            
					scrollView.startScrollerTask(); 
				}
				return false; 
			} 
		});

		scrollView.setOnScrollStoppedListener(new CalendarScrollView.OnScrollStoppedListener() {
			@Override
			public void onScrollStopped() {
				int scrollTo, positionSelected, lastPositionSelected;

				RelativeLayout v = (RelativeLayout)calendarListLayout.getChildAt(0);
				// The first item's width is taken as the width of every item.
				int textViewWidth = v!=null ? v.getWidth() : CALENDAR_TEXTVIEW_WIDTH;

				// where to scroll
				int screenWidth = scrollView.getWidth();
				int calendarScrollX = scrollView.getScrollX();
				// Snap: the index of the item under the screen centre, then the offset that
				// centres that item. Example: scrollX 250, screen 600, item width 100 gives index
				// (250+300)/100 = 5 and offset 5*100 - 300 + 50 = 250.
				scrollTo = (calendarScrollX + screenWidth/2) / textViewWidth;
				
				scrollTo  = scrollTo  * textViewWidth - screenWidth / 2 + textViewWidth / 2;
				scrollView.scrollTo(scrollTo, scrollView.getScrollY());
				
				//update values
				positionSelected = (calendarScrollX + screenWidth/2) / textViewWidth;
				// positionSelected comes from the offset read before the snap, so it names the
				// same item as the snap target.
				lastPositionSelected = currentPosition;
				
				changeColorOfItem(lastPositionSelected, Color.WHITE);
				currentPosition = positionSelected;
				changeColorOfItem(currentPosition, Color.BLACK);
				
				Date d = data[currentPosition];
				dateTextView.setText(DateTool.prettyMonthYear(d.getTime(), context));
				
				// Every day in data has an entry in dateHash, so any index inside data yields a
				// trip position here.
				tripListView.smoothScrollToPosition(dateHash.get(d));
			}
		});
		
		// Only scrolls begun by touch move the calendar. A touch scroll sets stopCount to 1, a
		// fling right after it keeps isTouchScroll, and idle or a fling with no touch before it
		// clears both.
		tripListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// currentPosition is still 0 when this listener is built, because it is assigned only
			// further down, so these start as 0 and true.
			int lastVisibleItem =currentPosition;
			int stopCount=0;
			boolean isTouchScroll=false;
			boolean zeroScrolled = currentPosition == 0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
				{
					stopCount=1;
					isTouchScroll=true;
				}
				else if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING && stopCount==1)
				{
					isTouchScroll=true;
				}
				else
				{
					stopCount=0;
					isTouchScroll=false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				if(isTouchScroll){

					// A new top trip moves the calendar to its start date; trip dates are in
					// seconds, hence the *1000.
					if(firstVisibleItem != lastVisibleItem) {
						Date date = new Date(trips.get(firstVisibleItem).getStartPointDate()*1000L);

						scrollToDate(date); // start date of trip
						lastVisibleItem = firstVisibleItem;
						zeroScrolled = false;
					}
					else if(firstVisibleItem == 0) {
						// While trip 0 stays on top, a list sitting exactly at its top (child top
						// 0) shows trip 0's end date, which datesByTrips also maps to position 0.
						// Once the list leaves the top, zeroScrolled allows one switch back to the
						// start date.
						View v = tripListView.getChildAt(0);
						int chScroll = v != null ? v.getTop() : 0;

						if(chScroll == 0) {
							Date date = new Date(trips.get(firstVisibleItem).getEndPointDate()*1000L);
							scrollToDate(date); // end date of trip
							zeroScrolled = true;
						}
						else if(zeroScrolled) {
							zeroScrolled = false;
							Date date = new Date(trips.get(firstVisibleItem).getStartPointDate()*1000L);
							scrollToDate(date); // start date of trip
						}

						lastVisibleItem = firstVisibleItem;
					}
				}
			}
		});
		
		// Posted rather than run directly, so the first scroll happens in a later pass of the
		// thread's message loop, after init returns.
		currentPosition = getPositionByCurrentDate();
		Runnable run = new Runnable() {

			@Override
			public void run() {
				scrollToPosition(currentPosition);
			}
		};
		handler = new Handler();
		handler.post(run);
	}

	/**
	 * Returns the highest index in data whose calendar day equals the end date of
	 * trips[dateCurrentPosition], or 0 when no day matches.
	 */
	private int getPositionByCurrentDate() {
		for(int i = data.length-1; i >= 0; i--) {

			Date d = data[i];
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);

			Date aDate = new Date(trips.get(dateCurrentPosition).getEndPointDate()*1000L);
			Calendar aux = Calendar.getInstance();
			aux.setTime(aDate);

			if(sameDate(cal, aux)) {
				return i;
			}
		}

		return 0;
	}
	
	/**
	 * Finds the first entry on the same calendar day as date and removes it from list, so it
	 * cannot match another day. Returns that entry, or null when none matches.
	 */
	private DateAndPosition removeIfContained(LinkedList<DateAndPosition> list, Date date) {
		DateAndPosition dateAndPosition = null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		Calendar aux = Calendar.getInstance();
		
		for(DateAndPosition d : list) {
			aux.setTime(d.getDate());
			
			if(sameDate(cal, aux)) {
				dateAndPosition = d;
				break;
			}
		}
		
		if(dateAndPosition != null)
			list.remove(dateAndPosition);
		
		return dateAndPosition;
	}
	
	/**
	 * Compares only day, month and year, each in its Calendar's time zone, so time of day is
	 * ignored.
	 */
	private boolean sameDate(Calendar c1, Calendar c2) {
		return c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
				&& c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
	}
	
	/**
	 * Trip 0 contributes its end and start days, both truncated to midnight and both at position
	 * 0. Each later trip i adds its end date at position i-1 when
	 * DateTool.beforeWithoutHours(last, end) holds, otherwise its start date at position i when
	 * that holds; the added date becomes last. Returns null when trips is empty.
	 */
	private LinkedList<DateAndPosition> datesByTrips() {
		LinkedList<DateAndPosition> list = null;

		if(trips.size() > 0) {
			list = new LinkedList<DateAndPosition>();
			Date last = new Date(trips.get(0).getEndPointDate()*1000L);
			Date first = new Date(trips.get(0).getStartPointDate()*1000L);
			Calendar aux = Calendar.getInstance();
			aux.setTime(last);
			aux.set(Calendar.MILLISECOND, 0);
			aux.set(Calendar.SECOND, 0);
			aux.set(Calendar.MINUTE, 0);
			aux.set(Calendar.HOUR_OF_DAY, 0);
			list.add(new DateAndPosition(aux.getTime(), 0));
			aux.setTime(first);
			aux.set(Calendar.MILLISECOND, 0);
			aux.set(Calendar.SECOND, 0);
			aux.set(Calendar.MINUTE, 0);
			aux.set(Calendar.HOUR_OF_DAY, 0);
			list.add(new DateAndPosition(aux.getTime(), 0));
			last = first;
			
			for(int i = 1; i < trips.size(); i++) {
				Date d = new Date(trips.get(i).getEndPointDate()*1000L);
				if(DateTool.beforeWithoutHours(last, d)) {
					list.add(new DateAndPosition(d, i-1));
					last = d;
				}
				else {
					d = new Date(trips.get(i).getStartPointDate()*1000L);
					if(DateTool.beforeWithoutHours(last, d)) {
						list.add(new DateAndPosition(d, i));
						last = d;
					}
				}
			}
		}

		return list;
	}

	//Creating dates array from the first date to the last date, with three padding days on each side
	private Date[] daysArrayGenerator(long firstDateMillis, long lastDateMillis) {
		// Trace: first = day 1 at 10:00, last = day 3 at 15:00. lastDate becomes day 3 at 00:00,
		// so the loop adds days 1 and 2 at 10:00 and stops at day 3 at 10:00. isLast is false, so
		// day 3 at 15:00 is added, then days 4–6 at 15:00 after it and days -2 to 0 at 10:00
		// before it, nine in all.
		Calendar aux = Calendar.getInstance();
		aux.setTimeInMillis(firstDateMillis);
		aux.set(Calendar.MILLISECOND, 0);
		aux.set(Calendar.SECOND, 0);
		aux.set(Calendar.MINUTE, 0);
		aux.set(Calendar.HOUR_OF_DAY, 0);
		
		Calendar lastDate = Calendar.getInstance();
		lastDate.setTimeInMillis(lastDateMillis);
		lastDate.set(Calendar.MILLISECOND, 0);
		lastDate.set(Calendar.SECOND, 0);
		lastDate.set(Calendar.MINUTE, 0);
		lastDate.set(Calendar.HOUR_OF_DAY, 0);

		Calendar iterator = Calendar.getInstance();
		iterator.setTimeInMillis(firstDateMillis);
		// The loop stops once iterator reaches lastDate's midnight. isLast records whether the day
		// added last was the last day, so that day is not appended a second time.
		boolean isLast = false;
		LinkedList<Date> days = new LinkedList<Date>();

		// add the days from the beginning to end of data
		while(iterator.before(lastDate)) {
			days.add(new Date(iterator.getTimeInMillis()));
			if(iterator.get(Calendar.DAY_OF_MONTH) == lastDate.get(Calendar.DAY_OF_MONTH)
				&& iterator.get(Calendar.MONTH) == lastDate.get(Calendar.MONTH)
				&& iterator.get(Calendar.YEAR) == lastDate.get(Calendar.YEAR))
				isLast = true;
			else
				isLast = false;
			
			iterator.add(Calendar.DAY_OF_MONTH, 1);
		}

		// assign the first date date
		iterator.setTimeInMillis(firstDateMillis);
		// Each addFirst goes in front of the previous one, so the three leading padding days end
		// up in ascending order.
		iterator.add(Calendar.DAY_OF_MONTH, -1);
		days.addFirst(new Date(iterator.getTimeInMillis()));
		iterator.add(Calendar.DAY_OF_MONTH, -1);
		days.addFirst(new Date(iterator.getTimeInMillis()));
		iterator.add(Calendar.DAY_OF_MONTH, -1);
		days.addFirst(new Date(iterator.getTimeInMillis()));

		// assign last date
		iterator.setTimeInMillis(lastDateMillis);
		if(!isLast)
			days.addLast(new Date(iterator.getTimeInMillis()));

		// Three padding days follow the last date.
		iterator.add(Calendar.DAY_OF_MONTH, 1);
		days.addLast(new Date(iterator.getTimeInMillis()));
		iterator.add(Calendar.DAY_OF_MONTH, 1);
		days.addLast(new Date(iterator.getTimeInMillis()));
		iterator.add(Calendar.DAY_OF_MONTH, 1);
		days.addLast(new Date(iterator.getTimeInMillis()));

		Date[] result = new Date[days.size()];

		for(int i=0; i<result.length; i++)
			result[i] = days.get(i);

		return result;
	}

	//Select the item at the position and scroll to it
	public void scrollToPosition(int pos) {
		// Scrolls so that item pos-3 sits at the left edge, which leaves the selected item fourth
		// from the left. Example: pos 10 with items 100 pixels wide scrolls to 700.
		int dif = 3;
		changeColorOfItem(currentPosition,Color.WHITE);
		currentPosition = pos;
		changeColorOfItem(pos, Color.BLACK);
		
		Date d = data[currentPosition];
		dateTextView.setText(DateTool.prettyMonthYear(d.getTime(), context));
		pos = pos - dif;

		// width of the calendar items
		RelativeLayout v = (RelativeLayout)calendarListLayout.getChildAt(0);
		// Uses CALENDAR_TEXTVIEW_WIDTH until the first item has a measured width.
		pos *= v!=null && v.getWidth()>0 ? v.getWidth() : CALENDAR_TEXTVIEW_WIDTH; 

		scrollView.smoothScrollTo(pos, scrollView.getScrollY());
	}
	
	/**
	 * Keeps at most one scroll queued on the handler. A date on the same calendar day as
	 * dateToScroll is dropped; otherwise it replaces dateToScroll, and the runnable is removed and
	 * posted again. dateToScroll is kept after the runnable runs, so a repeat of the last
	 * requested day is ignored.
	 */
	public void scrollToDate(Date date) {
		if(date != null) {
			if(dateToScroll == null) {
				dateToScroll = date;
				handler.removeCallbacks(scrollToDateRunnable);
				handler.post(scrollToDateRunnable);
			}
			else {
				Calendar cDate = Calendar.getInstance();
				Calendar cDateToScroll = Calendar.getInstance();
				cDate.setTimeInMillis(date.getTime());
				cDateToScroll.setTimeInMillis(dateToScroll.getTime());
				cDate.set(Calendar.HOUR_OF_DAY, 0);
				cDate.set(Calendar.MINUTE, 0);
				cDate.set(Calendar.SECOND, 0);
				cDate.set(Calendar.MILLISECOND, 0);
				
				cDateToScroll.set(Calendar.HOUR_OF_DAY, 0);
				cDateToScroll.set(Calendar.MINUTE, 0);
				cDateToScroll.set(Calendar.SECOND, 0);
				cDateToScroll.set(Calendar.MILLISECOND, 0);
				
				if(!cDate.equals(cDateToScroll)) {
					dateToScroll = date;
					handler.removeCallbacks(scrollToDateRunnable);
					handler.post(scrollToDateRunnable);
				}
			}
		}
	}
	Date dateToScroll = null;
	Runnable scrollToDateRunnable = new Runnable() {
		@Override
		public void run() {
			// Scrolls to the first day in data on the same calendar day as dateToScroll; nothing
			// happens if no day in data matches.
			if(dateToScroll != null) {
				handler.removeCallbacks(scrollToDateRunnable);

				for(int i = 0; i<data.length; i++) {
					Date aDate = data[i];
					Calendar cal = Calendar.getInstance();
					cal.setTime(aDate);

					Calendar aux = Calendar.getInstance();
					aux.setTime(dateToScroll);

					if(sameDate(cal, aux)) {
						scrollToPosition(i);
						break;
					}
				}
			}
		}
	};
	
	/**
	 * Change the color of the indicated item
	 * @param pos  the position to change the color
	 * @param color  the color to set to the TextView in the position
	 */
	public void changeColorOfItem(int pos, int color) {
		// Skips padding positions. Child 1 takes color as given. Child 0 gets R.color.white when
		// color is black and white when color is white, and is left alone for any other color.
		if(isValid(pos)) { 
			TextView aux = ((TextView)((RelativeLayout)calendarListLayout.getChildAt(pos)).getChildAt(0));
			TextView text = ((TextView)((RelativeLayout)calendarListLayout.getChildAt(pos)).getChildAt(1));
			if(text!=null)
				text.setTextColor(color);

			if(aux!=null)
			{
				if(color == Color.BLACK) {
					aux.setTextColor(context.getResources().getColor(R.color.white));
				}
				else if(color == Color.WHITE) {
					aux.setTextColor(color);
				}
			}
		}
	}

	/**
	 * True only for the non-padding indexes 3 through length-4; with 13 days that is 3 to 9.
	 */
	private boolean isValid(int pos) {
		return pos >= 3 && pos <= (data.length-1)-3;
	}
	
	/**
	 * Pairs a day with the trip-list position datesByTrips assigned to it.
	 */
	private class DateAndPosition {
		Date date;
		int position;
		
		public DateAndPosition(Date date, int position) {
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
