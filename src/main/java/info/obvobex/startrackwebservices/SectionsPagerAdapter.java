package info.obvobex.startrackwebservices;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import info.obvobex.startrackwebservices.fragments.AlertsFragment;
import info.obvobex.startrackwebservices.fragments.AssetsFragment;
import info.obvobex.startrackwebservices.fragments.DriversFragment;
import info.obvobex.startrackwebservices.fragments.ExtendedFragment;
import info.obvobex.startrackwebservices.fragments.PlacesFragment;
import info.obvobex.startrackwebservices.fragments.SettingsFragment;

import java.util.LinkedList;
import java.util.Locale;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    // Map with the stack of fragments of each tab.
    private SparseArray<LinkedList<TabInfo>> tabsStacks = new SparseArray<>();
    /**
     * In every stack the head is the fragment currently shown for that tab, and the last element
     * is the tab's root.
     */
    private Activity activity;
    private ViewPager viewPager;
    private FragmentManager fragmentManager;

    /**
     * One empty stack is created per tab up front. getPageTitle, back and getItemId all assume a
     * stack exists for every position from 0 to getCount()-1.
     */
    public SectionsPagerAdapter(ViewPager pager, FragmentManager fm, Activity activity) {
        super(fm);

        this.activity = activity;
        viewPager = pager;
        fragmentManager = fm;

        // Initialize fragments stack for each tab.
        for (int i = 0; i < getCount(); i++) {
            tabsStacks.append(i, new LinkedList<TabInfo>());
        }
    }

    /**
     * On selecting a page, the ViewPager automatically switches to a child fragment.<br/><br />
     * This method will check whether a child fragment already exists for the specified tab.<br/>
     * If there exists one, it will be returned. Otherwise, a new child
     * fragment is created, pushed onto the tab stack and then returned.
     */
    @Override
    public Fragment getItem(int position) {
        ExtendedFragment f = null;

        // Check whether the tab position is valid.
        if (position >= 0 && position < getCount()) {
            // LinkedList.push adds at the head and peek reads the head, so this returns the most
            // recently pushed fragment.
            TabInfo tabInfo = tabsStacks.get(position).peek();
            // If an existing child fragment was previously
            // associated with the specified tab, return it.
            if (tabInfo != null) {
                Log.d("FRAGS", "Returning fragment #" + (tabsStacks.get(position).size() - 1) + " for stack #" + position);
                f = tabInfo.getFragment();
            } else {
                // With the stack still empty, this returns the uppercased default name. After the
                // push, later titles come from the stack instead.
                CharSequence title = getPageTitle(position);
                // Return a new parent fragment.
                if (position == 0) {

                    f = new AssetsFragment();
                    tabsStacks.get(position).push(new TabInfo(f, null, title.toString()));

                } else if (position == 1) {

                    f = new PlacesFragment();
                    tabsStacks.get(position).push(new TabInfo(f, null, title.toString()));

                } else if (position == 2) {

                    f = new DriversFragment();
                    tabsStacks.get(position).push(new TabInfo(f, null, title.toString()));

                } else if (position == 3) {

                    f = new AlertsFragment();
                    tabsStacks.get(position).push(new TabInfo(f, null, title.toString()));

                } else if (position == 4) {

                    f = new SettingsFragment();
                    tabsStacks.get(position).push(new TabInfo(f, null, title.toString()));

                }
            }
        }

        // Returns null for positions outside 0..getCount()-1.
        return f;
    }

    @Override
    public int getCount() {
        // The tab count is fixed at five. It must match the cases in getItem and getPageTitle.
        return 5;
    }

    public Drawable getIcon(int position, boolean selected) {
        // Any position without a case, including 2, uses this icon.
        int iconResourceId = R.drawable.assets_white;
        switch (position) {
            case 0:
                iconResourceId = selected ? R.drawable.assets_red : R.drawable.assets_blue;
                break;
            case 1:
                iconResourceId = selected ? R.drawable.places_red : R.drawable.places_blue;
                break;
            case 3:
                iconResourceId = selected ? R.drawable.alerts_red : R.drawable.alerts_blue;
                break;
            case 4:
                iconResourceId = selected ? R.drawable.settings_red : R.drawable.settings_blue;
                break;
        }
        return activity.getResources().getDrawable(iconResourceId);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;

        // A pushed title takes precedence over the tab's default name.
        if (!tabsStacks.get(position).isEmpty()) {
            title = tabsStacks.get(position).peek().getTitle();
        } else {

            Locale l = Locale.getDefault();

            switch (position) {
                case 0:
                    title = activity.getResources().getString(R.string.assets).toUpperCase(l);
                    break;
                case 1:
                    title = activity.getResources().getString(R.string.places).toUpperCase(l);
                    break;
                case 2:
                    title = activity.getResources().getString(R.string.drivers).toUpperCase(l);
                    break;
                case 3:
                    title = activity.getResources().getString(R.string.alerts).toUpperCase(l);
                    break;
                case 4:
                    title = activity.getResources().getString(R.string.settings).toUpperCase(l);
                    break;
                default:
                    title = null;
                    break;
            }
        }

        return title;
    }

    /**
     * Replaces the fragment in the specified tab position within the main FragmentManager.
     *
     * @param tabPosition The position where to replace the fragment.
     * @param fragment    The fragment instance to replace with.
     * @param args        A bundle of args to be stored with the fragment in the tab stack.
     * @param title       The title to display in the action bar.
     */
    public void replaceFragment(int tabPosition, ExtendedFragment fragment, Bundle args,
                                String title) {
        final LinkedList<TabInfo> tabStack = tabsStacks.get(tabPosition);
        ExtendedFragment newFragment, oldFragment;

        // On an empty stack only the root fragment is created. The given fragment, args and title
        // are not used.
        if (tabStack.size() == 0) {
            getItem(tabPosition);    // Creates the root fragment of the tab.
        } else {
            newFragment = fragment;
            oldFragment = tabStack.peek().getFragment();

            try {
                // The push happens before the transaction so that getItemPosition, called through
                // notifyDataSetChanged, already sees the new top.
                tabStack.push(new TabInfo(newFragment, args, title));
                Log.d("FRAGS", "Pushing new fragment into stack " + tabPosition);
            } catch (IllegalStateException e) {
                Toast.makeText(activity, activity.getResources().getString(R.string.error_no_more_space), Toast.LENGTH_LONG).show();
                return;
            }

            activity.getActionBar().setTitle(title);

            // Up navigation is enabled once there is a fragment to go back to.
            if (tabStack.size() > 1) {
                activity.getActionBar().setDisplayHomeAsUpEnabled(true);
                activity.getActionBar().setHomeButtonEnabled(true);
            }

            startUpdate(viewPager);
            FragmentTransaction ftr = fragmentManager.beginTransaction();
            ftr.detach(oldFragment).attach(newFragment).commit();
            notifyDataSetChanged();
            finishUpdate(viewPager);
        }
    }

    public int getFragmentStackSize(int tabPosition) {

        // Returns -1 for tab positions out of range.
        int size = -1;

        if (tabPosition >= 0 && tabPosition < getCount()) {
            final LinkedList<TabInfo> tabStack = tabsStacks.get(tabPosition);
            size = tabStack.size();
        }

        return size;
    }

    public int getCurrentFragmentStackSize() {

        int position = viewPager.getCurrentItem();

        final LinkedList<TabInfo> tabStack = tabsStacks.get(position);

        return tabStack.size();
    }

    /**
     * Restores the previous fragment in the stack to be displayed.
     *
     * @return True if the back operation was successful, false if there are no more fragments in the stack.
     */
    public boolean back() {

        int position = viewPager.getCurrentItem();
        final LinkedList<TabInfo> tabStack = tabsStacks.get(position);

        // The root fragment is never popped. Returning false lets the caller handle back itself.
        if (tabStack.size() <= 1)
            return false;

        ExtendedFragment topFragment = tabStack.pop().getFragment();
        ExtendedFragment backFragment = tabStack.peek().getFragment();

        activity.getActionBar().setTitle(tabStack.peek().getTitle());

        if (tabStack.size() == 1) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(false);
            activity.getActionBar().setHomeButtonEnabled(false);
        }

        startUpdate(viewPager);
        FragmentTransaction ftr = fragmentManager.beginTransaction();
        ftr.detach(topFragment).attach(backFragment).commit();
        // The popped fragment is also removed, not just detached, because it is no longer in any
        // stack.
        fragmentManager.beginTransaction().remove(topFragment).commit();
        notifyDataSetChanged();
        finishUpdate(viewPager);

        return true;
    }

    /**
     * Restores the first fragment in the stack to be displayed.
     */
    public void backToFirstFragment(int tabPosition) {
        ExtendedFragment topFragment;
        ExtendedFragment backFragment;

        if (tabPosition >= 0 && tabPosition < getCount()) {
            final LinkedList<TabInfo> tabStack = tabsStacks.get(tabPosition);

            if (tabStack.size() <= 1)
                return;

            // Only the top fragment goes through the transaction below. The intermediate fragments
            // are just dropped from the stack.
            topFragment = tabStack.pop().getFragment();

            while (tabStack.size() > 1) {
                tabStack.pop();
            }

            backFragment = tabStack.peek().getFragment();

            activity.getActionBar().setTitle(tabStack.peek().getTitle());

            if (tabStack.size() == 1) {
                activity.getActionBar().setDisplayHomeAsUpEnabled(false);
                activity.getActionBar().setHomeButtonEnabled(false);
            }

            startUpdate(viewPager);
            FragmentTransaction ftr = fragmentManager.beginTransaction();
            ftr.detach(topFragment).attach(backFragment).commit();
            fragmentManager.beginTransaction().remove(topFragment).commit();
            notifyDataSetChanged();
            finishUpdate(viewPager);
        }

    }

    /**
     * Make the object responsible for updating fragments when {@link #notifyDataSetChanged()} is
     * called.
     */
    @Override
    public int getItemPosition(Object object) {

        Log.d("FRAGS", "Object class: " + object.getClass().toString());

        if (object instanceof ExtendedFragment) {

            Log.d("FRAGS", "Is ExtendedFragment.");

            int tabPosition = ((ExtendedFragment) object).getParentTabNumber();

            Log.d("FRAGS", "Tab num: " + tabPosition);

            // A fragment is reported as POSITION_NONE only when its class differs from the top of
            // its own tab. Replacing a fragment with one of the same class leaves it
            // POSITION_UNCHANGED. The tab number comes from the fragment itself and must be within
            // 0..4.
            if (object.getClass() != tabsStacks.get(tabPosition).peek().getFragment().getClass()) {
                Log.d("FRAGS", "POSITION NONE for tab: " + tabPosition);
                return POSITION_NONE;
            }
        }

        return POSITION_UNCHANGED;
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags fragments by item id, so using the top fragment's id gives
        // each stack level its own tag. An empty stack falls back to the position.
        return (tabsStacks.get(position).peek() != null) ?
                (long) tabsStacks.get(position).peek().getFragment().getItemId() : position;
    }

    /**
     * Each instance contains data related to one of the fragments in a tab stack.
     */
    class TabInfo {

        private ExtendedFragment fragment;
        private Bundle args;
        private String title;

        public TabInfo(ExtendedFragment fragment, Bundle args, String title) {
            setFragment(fragment);
            setArgs(args);
            setTitle(title);
        }

        public Bundle getArgs() {
            return args;
        }

        public void setArgs(Bundle arg) {
            this.args = arg;
        }

        public ExtendedFragment getFragment() {
            return fragment;
        }

        public void setFragment(ExtendedFragment fragment) {
            this.fragment = fragment;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Defines a callback method to save the state of the fragment to be pushed
     * onto the stack.
     */
    public interface SaveStateBundle {
        public Bundle onRemoveFragment(Bundle args);
    }
}
