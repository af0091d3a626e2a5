/*
 * Pages a place's details through fragments that are created on first request and cached per
 * position, with the page count fixed by the size passed in. Positions 0 and 2 show assets at the
 * place by its id, and position 1 shows assets near the place model. Page titles are localized
 * labels in uppercase.
 */
package info.obvobex.startrackwebservices.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import info.obvobex.startrackwebservices.MainActivity;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.fragments.place.AssetsHereFragment;
import info.obvobex.startrackwebservices.fragments.place.AssetsNearbyFragment;
import info.obvobex.startrackwebservices.models.PlaceModel;

import java.util.Locale;

public class PlaceSectionsAdapter extends FragmentPagerAdapter {
	private final Context context;
	private Fragment[] fragments;
	private final PlaceModel placeModel;
	
	public PlaceSectionsAdapter(Context context, FragmentManager fm, int size, PlaceModel placeModel) {
		super(fm);
		this.context = context;
		fragments = new Fragment[size];
		this.placeModel = placeModel;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		// Positions outside 0 to size-1 get a placeholder fragment that is not cached.
		if (position < 0 || position >= getCount()) fragment = MainActivity.PlaceholderFragment.newInstance(position);
		else {
			fragment = fragments[position];
			// Caches the new fragment so later requests for this position return the same
			// instance.
			if (fragment == null) {
				if (position == 0) {
					fragment = AssetsHereFragment.newInstance(position, placeModel.getId());
				} else if (position == 1) {
					fragment = AssetsNearbyFragment.newInstance(placeModel);
				} else if (position == 2) {
					fragment = AssetsHereFragment.newInstance(position, placeModel.getId());
					
				}
				fragments[position] = fragment;
			}
		}
		return (fragment);
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Locale l = Locale.getDefault();
		String s=null;
		// Positions other than 0 to 2 get a null title.
		switch (position) {
		case 0:
			s=context.getResources().getString(R.string.here).toUpperCase(l);
		    break;
		case 1:
			s=context.getResources().getString(R.string.nearby).toUpperCase(l);
		    break;
		case 2:
			s=context.getResources().getString(R.string.stops).toUpperCase(l);
		    break;
		}
		return s;
	}
}
