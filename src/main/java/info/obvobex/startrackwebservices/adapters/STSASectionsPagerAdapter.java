/*
 * Supplies the pages of a swipeable tab strip with five fixed sections, each an ExtendedFragment
 * created lazily on first request and kept in an array sized by the constructor's count. getItem
 * builds and caches a page. getPageTitle and getIcon map the same positions 0 to 4 to an
 * upper-cased string resource and to a selected or unselected drawable. getSimpleTitle returns the
 * class name of a cached page, creating it through getItem when needed. Positions outside the
 * array fall back to a placeholder fragment from MainActivity.
 */
package info.obvobex.startrackwebservices.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.Log;

import info.obvobex.startrackwebservices.MainActivity;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.fragments.AlertsFragment;
import info.obvobex.startrackwebservices.fragments.AssetsFragment;
import info.obvobex.startrackwebservices.fragments.DriversFragment;
import info.obvobex.startrackwebservices.fragments.ExtendedFragment;
import info.obvobex.startrackwebservices.fragments.PlacesFragment;
import info.obvobex.startrackwebservices.fragments.SettingsFragment;

import java.util.Locale;

public class STSASectionsPagerAdapter extends FragmentPagerAdapter
{
    private final Context context;
    /**
     * One slot per tab. A slot stays null until getItem first fills it, and after that the same
     * fragment instance is handed out again. Its length is the page count.
     */
    private ExtendedFragment [] tabsArray;

    public STSASectionsPagerAdapter(Context context, FragmentManager fm, int count)
    {
        super(fm);
        this.context = context;
        tabsArray = new ExtendedFragment[count];
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment;
        // Valid positions reuse or create the cached fragment. Anything outside 0..count-1 gets a
        // fresh placeholder that is never cached.
        if (position>=0 && position<getCount())
        {
            fragment = tabsArray[position];
            if (fragment!=null)
                Log.d("FRAGS","Returning fragment #"+tabsArray[position]+" for stack #"+position);
            else
            {
                fragment = null;

                // The position picks the section class. With a count above 5, the extra slots
                // leave fragment null, that null is stored, and the slot is tried again on the
                // next call.
                if (position == 0 )
                    fragment = new AssetsFragment();
                else if (position == 1)
                    fragment = new PlacesFragment();
                else if (position == 2)
                    fragment = new DriversFragment();
                else if (position == 3)
                    fragment = new AlertsFragment();
                else if (position == 4)
                    fragment = new SettingsFragment();
                // Caching here is what makes later calls, including those from getSimpleTitle,
                // return the same instance.
                tabsArray[position] = (ExtendedFragment)fragment;
            }
        }
        else
            fragment = MainActivity.PlaceholderFragment.newInstance(position);

        return fragment;
    }

    @Override
    public int getCount()
    {
        // Fixed at construction, so the page count never changes afterwards.
        return tabsArray.length;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Upper-casing uses the device's default locale, so a title resource "Assets" becomes
        // "ASSETS". Unknown positions return null, which gives no title.
        Locale l = Locale.getDefault();
        String simpleTitle;
        switch (position) {
            case 0:
                simpleTitle = context.getResources().getString(R.string.assets);
                simpleTitle = simpleTitle.toUpperCase(l);
                break;
            case 1:
                simpleTitle = context.getResources().getString(R.string.places);
                simpleTitle = simpleTitle.toUpperCase(l);
                break;
            case 2:
                simpleTitle = context.getResources().getString(R.string.drivers);
                simpleTitle = simpleTitle.toUpperCase(l);
                break;
            case 3:
                simpleTitle = context.getResources().getString(R.string.alerts);
                simpleTitle = simpleTitle.toUpperCase(l);
                break;
            case 4:
                simpleTitle = context.getResources().getString(R.string.settings);
                simpleTitle = simpleTitle.toUpperCase(l);
                break;
            default:
                simpleTitle = null;
                break;
        }
        return simpleTitle;
    }

    /**
     * Returns the highlighted variant when selected is true. Any position beyond 4 falls back to
     * one generic drawable whatever the selection. The resource id is resolved through the stored
     * context on every call.
     */
    public Drawable getIcon(int position, boolean selected)
    {
        int icon;
        switch (position) {
            case 0:
                if (selected)
                    icon = R.drawable.ic_action_assets_active;
                else
                    icon = R.drawable.ic_action_assets;
                break;
            case 1:
                if (selected)
                    icon = R.drawable.ic_action_places_active;
                else
                    icon = R.drawable.ic_action_places;
                break;
            case 2:
                if (selected)
                    icon = R.drawable.ic_drivers_active;
                else
                    icon = R.drawable.ic_drivers;
                break;
            case 3:
                if (selected)
                    icon = R.drawable.ic_action_alerts_active;
                else
                    icon = R.drawable.ic_action_alerts;
                break;
            case 4:
                if (selected)
                    icon = R.drawable.ic_action_settings_active;
                else
                    icon = R.drawable.ic_action_settings;
                break;
            default:
                icon = R.drawable.assets_white;
                break;
        }
        return context.getResources().getDrawable(icon);
    }

    /**
     * Each case casts the page from getItem to its expected class before asking for its simple
     * name, so the call creates and caches the fragment if it does not exist yet. Positions
     * outside 0..4 yield the literal "NO_FRAGMENT".
     */
    public String getSimpleTitle(int position)
    {
        String simpleTitle;
        switch (position)
        {
            case 0:
                simpleTitle = ((AssetsFragment)getItem(position)).getClass().getSimpleName();
                break;
            case 1:
                simpleTitle = ((PlacesFragment)getItem(position)).getClass().getSimpleName();
                break;
            case 2:
                simpleTitle = ((DriversFragment)getItem(position)).getClass().getSimpleName();
                break;
            case 3:
                simpleTitle = ((AlertsFragment)getItem(position)).getClass().getSimpleName();
                break;
            case 4:
                simpleTitle = ((SettingsFragment)getItem(position)).getClass().getSimpleName();
                break;
            default:
                simpleTitle = "NO_FRAGMENT";
                break;
        }
        return simpleTitle;
    }
}
