package info.obvobex.startrackwebservices.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.TripProfileActivity;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.TripInformation;
import info.obvobex.startrackwebservices.util.DateTool;

import java.util.ArrayList;
import java.util.Date;

/**
 * Strip of trip boxes in reverse trip order, because each box is inserted at child index 0. With 5
 * trips, child 0 shows trips.get(4) and child 4 shows trips.get(0).
 */
public class TandemScrollView extends HorizontalScrollView implements TandemListener, View.OnClickListener
{
	public static final int PADDING_HORIZONTAL = 10;
	public static final int PADDING_VERTICAL = 7;

	private TandemController mTandem = new TandemController();
	private ArrayList<TripInformation> trips;
	private LinearLayout tripsView;
	private TripProfileActivity tripActivity;
	private TripsWithMapAdapter adapter;
	private int lastScrolledPosition;

	private View selectedItemView;

	public TandemScrollView(Context context)
	{
		super(context);
	}

	public TandemScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TandemScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean registerTandemListener(TandemListener tandemListener)
	{
		return mTandem.registerTandemListener(tandemListener);
	}

	@Override
	public boolean unregisterTandemListener(TandemListener tandemListener)
	{
		return mTandem.unregisterTandemListener(tandemListener);
	}

	@Override
	public void tandemScroll(int x, int y)
	{
		// Applies a partner's offset only when mTandem reports no dispatch in progress, so this
		// view's own outgoing scroll is not fed back into it.
		if (!mTandem.isInDispatch())
		{
			scrollTo(x, y);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		if (adapter != null)
		{
			// detect if the scroll has an horizontal component.
			if (Math.abs(l - oldl) > 0)
			{
				// The adapter is told only when the centred trip changes. lastScrolledPosition
				// starts at 0, so landing on trip 0 first triggers nothing.
				int position = getPositionFromX(l);
				if (position != lastScrolledPosition)
				{
					// start dates are in seconds
					Date date = new Date(trips.get(position).getStartPointDate() * 1000L);
					adapter.scrollToDate(date);
					lastScrolledPosition = position;
				}
			}
		}
		// Partners receive every offset, including vertical-only changes and scrolls made before
		// an adapter is set.
		mTandem.dispatchTandemScroll(l, t);
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * Maps a scroll X to a trip index using the viewport centre. It expects at least one child.
	 * With 5 trips and the centre between child 1 and child 2, i is 2 and the result is 5 - 2 = 3.
	 * A centre in the last box or before the first returns 0.
	 */
	private int getPositionFromX(int x)
	{
		int position = 0;

		if (tripsView != null)
		{
			float lastBoxX = tripsView.getChildAt(0).getX();
			int center = x + (getWidth() / 2);

			for (int i = 1; i < tripsView.getChildCount(); i++)
			{
				float boxX = tripsView.getChildAt(i).getX();
				if (center >= lastBoxX && center < boxX)
				{
					position = trips.size() - i;
					break;
				}
				lastBoxX = boxX;
			}
		}

		return position;
	}

	public void setTripsAdapter(TripsWithMapAdapter adapter)
	{
		this.adapter = adapter;
	}

	public void setInnerLinearLayout(LinearLayout tripsView)
	{
		this.tripsView = tripsView;
	}

	/**
	 * position is a child index, not a trip index. smoothScrollToPosition reverses viewPosition
	 * back to position, so the scroll lands on the highlighted child.
	 */
	public void setSelected(int position)
	{
		if (tripsView != null && position >= 0 && position < tripsView.getChildCount())
		{
			if (selectedItemView != null)
			{
				selectedItemView.findViewById(R.id.tripSelectedView).setVisibility(View.GONE);
			}

			int viewPosition = tripsView.getChildCount() - position - 1;
			selectedItemView = tripsView.getChildAt(position);
			selectedItemView.findViewById(R.id.tripSelectedView).setVisibility(
					View.VISIBLE);

			smoothScrollToPosition(viewPosition);
		}
	}

	/**
	 * Sets the items to be displayed by this view.
	 *
	 * @param aCtx reference to the activity that hosts this view
	 * @param trips
	 * @param selectedTrip the trip to be highlighted
	 * @param assetID
	 */
	public void setItems(TripProfileActivity aCtx, ArrayList<TripInformation> trips, TripInformation selectedTrip,
			Long assetID)
	{
		this.tripActivity = aCtx;
		this.trips = trips;
		// Nothing is rebuilt when the layout is unset, trips is null, or aCtx is null, but trips
		// and the activity are still replaced. An empty list removes the previous boxes.
		// selectedTrip must be non-null when trips has entries.
		if (this.tripsView != null && trips != null && aCtx != null)
		{
			//Remove previous childs in case this is a reset of all data
			if (this.tripsView.getChildCount() > 0)
			{
				this.tripsView.removeAllViews();
			}

			for (TripInformation case1 : trips)
			{
				View toAdd = View.inflate(aCtx, R.layout.scroll_trip_box_layout, null);

				setTripInfoOnView(aCtx, toAdd, case1, assetID);

				if (case1.getTripId() == selectedTrip.getTripId())
				{
					View selectedView = toAdd.findViewById(R.id.tripSelectedView);
					selectedView.setVisibility(View.VISIBLE);
					selectedItemView = toAdd;
				}

				// add onClick
				((LinearLayout) toAdd).getChildAt(0).setOnClickListener(this);
				this.tripsView.addView(toAdd, 0);
			}
		}
	}

	/**
	 * Sets the items to be displayed by this view.
	 *
	 * @param aCtx reference to the activity that hosts this view
	 * @param trips
	 * @param selectedTripId id of the trip to be highlighted
	 * @param assetID
	 */
	public void setItems(TripProfileActivity aCtx, ArrayList<TripInformation> trips, Long selectedTripId,
			Long assetID)
	{
		this.tripActivity = aCtx;
		this.trips = trips;
		if (this.tripsView != null && trips != null && aCtx != null)
		{
			//Remove previous childs in case this is a reset of all data
			if (this.tripsView.getChildCount() > 0)
			{
				this.tripsView.removeAllViews();
			}
			for (TripInformation case1 : trips)
			{
				View toAdd = View.inflate(aCtx, R.layout.scroll_trip_box_layout, null);

				setTripInfoOnView(aCtx, toAdd, case1, assetID);

				// selectedTripId is unboxed, so it must not be null when trips is non-empty.
				if (case1.getTripId() == selectedTripId.longValue())
				{
					View selectedView = toAdd.findViewById(R.id.tripSelectedView);
					selectedView.setVisibility(View.VISIBLE);
					selectedItemView = toAdd;
				}

				// add onClk
				((LinearLayout) toAdd).getChildAt(0).setOnClickListener(this);
				this.tripsView.addView(toAdd, 0);
			}
		}
	}

	public void scrollToLastPosition()
	{
		// Trip index 0 maps to the last child, the box for trips.get(0).
		smoothScrollToPosition(0);
	}

	public void scrollToPosition(int position)
	{
		if (tripsView != null && position >= 0 && position < tripsView.getChildCount())
		{
			// Converts the trip index to a child index. With 5 children, trip 1 is child 3.
			int viewPosition = tripsView.getChildCount() - position - 1;
			int value = (int) tripsView.getChildAt(viewPosition).getX();
			scrollTo(value, getScrollY());
		}
	}

	public void smoothScrollToPosition(int position)
	{
		if (tripsView != null && position >= 0 && position < tripsView.getChildCount())
		{
			int viewPosition = tripsView.getChildCount() - position - 1;
			int value = (int) tripsView.getChildAt(viewPosition).getX();
			smoothScrollTo(value, getScrollY());
		}
	}

	/**
	 * Fills one trip box. Distance reads km unless assetID is in the miles-odometer list; a null
	 * assetID matches no entry. A negative fuel consumption is shown as N/A.
	 */
	public static void setTripInfoOnView(Context context, View view, TripInformation aCase, Long assetID)
	{
		StartrackApp app = (StartrackApp) context.getApplicationContext();
		TextView txtFrom = (TextView) view.findViewById(R.id.txtTripFrom);
		TextView txtTo = (TextView) view.findViewById(R.id.txtTripTo);
		TextView txtStartTime = (TextView) view.findViewById(R.id.txtTripStartTime);
		TextView txtEndTime = (TextView) view.findViewById(R.id.txtTripEndTime);
		TextView txtDistance = (TextView) view.findViewById(R.id.txtTripDistance);
		TextView txtDuration = (TextView) view.findViewById(R.id.txtTripDuration);
		TextView txtGas = (TextView) view.findViewById(R.id.txtTripGas);

		// set info
		txtFrom.setText(aCase.getStartPoint());
		txtTo.setText(aCase.getEndPoint());
		txtStartTime.setText(DateTool.prettyTimeOfDay(aCase.getStartPointDate()));
		txtEndTime.setText(DateTool.prettyTimeOfDay(aCase.getEndPointDate()));
		txtDistance.setText(aCase.getDistance() + " km");

		/*
		 * Assets with a miles odometer show the distance unit as miles
		 */
		Long[] milesIDs = app.getPreferences().getMilesOdometerIDs();
		for (Long ID : milesIDs)
		{
			if (ID.equals(assetID))
			{
				txtDistance.setText(aCase.getDistance() + " mi");
				break;
			}
		}

		txtDuration.setText(DateTool.prettyShortDuration(aCase.getDuration(), context));
		if (aCase.getFuelConsumption() >= 0)
		{
			String gas = aCase.getFuelConsumption() + " ";
			if (app.getPreferences() != null && app.getPreferences().getFuelCostUnits() != null)
			{
				gas += app.getPreferences().getFuelCostUnits();
			}
			txtGas.setText(gas);
		}
		else
		{
			txtGas.setText("N/A");
		}
	}

	@Override
	public void onClick(View v)
	{
		// Ignores clicks whose id matches this view or the inner layout; only box children pass.
		if (v.getId() != this.getId() && tripsView != null && tripsView.getId() != v.getId())
		{
			//get the view's parent in this case the one with the listview template for the trip
			View listItem = (View) v.getParent();
			int index = tripsView.indexOfChild(listItem);

			setSelected(index);
			// The child index is converted back to a trip index, since boxes are stored in
			// reverse.
			tripActivity.executeTripTask(trips.get(trips.size() - index - 1));
		}
	}
}
