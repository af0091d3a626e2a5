/*
 * Hosts a five-page tabbed pager of fragments and a slide-in panel for deleting several alerts at
 * once, and passes broadcast updates on to those fragments. Switching pages retitles the toolbar
 * and swaps every tab icon, using the tab views gathered as the tab strip builds them. Alert
 * fragments start a delete session through OnDeleteStarted and setDeleteText; the panel's buttons
 * then lock, drive or end that session through onClick. Asset and alert data come from the shared
 * StartrackApp object, which this activity registers with. The two receivers are live only between
 * onResume and onPause.
 */
package info.obvobex.startrackwebservices;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import info.obvobex.startrackwebservices.adapters.STSASectionsPagerAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.fragments.AlertsFragment;
import info.obvobex.startrackwebservices.fragments.ExtendedFragment;
import info.obvobex.startrackwebservices.interfaces.OnDeleteAlertsListener;
import info.obvobex.startrackwebservices.interfaces.SlidingTabViewCreatedCallback;
import info.obvobex.startrackwebservices.interfaces.UpdateableFromAlertsList;
import info.obvobex.startrackwebservices.interfaces.UpdateableFromAssetsList;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.pagers.LockableViewPager;
import info.obvobex.startrackwebservices.rate.AppRate;
import info.obvobex.startrackwebservices.util.SlidingTabLayout;

import java.util.ArrayList;
import java.util.LinkedList;

public class MainActivity extends AppCompatActivity implements OnDeleteAlertsListener, View.OnClickListener {

    /**
     * Page count; it sizes the pager adapter, the off-screen limit and the initial capacity of the
     * tab view list.
     */
    public static final int TAB_COUNT = 5;
    /**
     * Page indices into the pager adapter; ALERTS_ACTIONS is the page the deletion panel reaches
     * through getItem.
     */
    public static final int ASSETS_ACTIONS = 0;
    public static final int PLACES_ACTIONS = 1;
    public static final int DRIVERS_ACTIONS = 2;
    public static final int ALERTS_ACTIONS = 3;
    public static final int SETTINGS_ACTIONS = 4;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    LockableViewPager mViewPager;
    /**
     * Supplies each page's fragment, title and icon, where getIcon takes the position and whether
     * that tab is selected.
     */
    STSASectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Panel holding the delete, cancel and select-all buttons; it is shown while a delete session
     * runs and hidden on cancel or confirmed deletion.
     */
    private View deleteView;
    private Button deleteButton;
    private Button cancelButton;
    private Button selectAllButton;
    /**
     * True when the select-all button currently reads as unselect-all, so the next tap clears the
     * selection.
     */
    private boolean allSelected;

    /**
     * Shared application object that holds the updater service, the latest asset models and the
     * current alert list.
     */
    private StartrackApp app;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app=(StartrackApp)getApplicationContext();
        app.setMainActivity(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Built before the title is set, because both the title and the tab icons are read from
        // this adapter.
        mSectionsPagerAdapter=new STSASectionsPagerAdapter(this,getFragmentManager(),TAB_COUNT);

        assert toolbar!=null;
        // The toolbar starts with page 0's title because the pager opens on the first page. It is
        // set as the activity title, which the support action bar re-applies after onCreate.
        setTitle(mSectionsPagerAdapter.getPageTitle(0));


        // Set up the ViewPager with the sections adapter.
        mViewPager = (LockableViewPager) findViewById(R.id.pager);
        assert mViewPager!=null;
        // With five pages a limit of four keeps every page next to the current one, so the pager
        // destroys no page's view while swiping.
        mViewPager.setOffscreenPageLimit(TAB_COUNT-1);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        //Set up the sliding tabs
        SlidingTabLayout mTabs=(SlidingTabLayout) findViewById(R.id.tabs);
        assert mTabs!=null;
        mTabs.setDistributeEvenly(true);
        mTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // Every tab gets the same pink indicator; the position is not used.
                return ContextCompat.getColor(MainActivity.this, R.color.theme_pink);
            }
        });

        // Tab views by position, filled by the callback below; the capacity given is only the
        // initial capacity, so the list starts empty.
        final ArrayList<View> tabViews = new ArrayList<View>(TAB_COUNT);
        mTabs.setCustomTabView(R.layout.custom_tab_title, R.id.tabtext);
        mTabs.setViewCreatedCallback(new SlidingTabViewCreatedCallback() {

            @Override
            public void onViewCreated(View view, TextView textView, int position) {
                if (view.getId() == R.id.titletab) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.tabimage);
                    // Only page 0 starts with the selected icon, matching the page the pager opens
                    // on.
                    imageView.setImageDrawable(mSectionsPagerAdapter.getIcon(position,position==0));
                    // ArrayList.add(index, element) throws when the index exceeds the current
                    // size, so tab views must arrive in position order from 0.
                    tabViews.add(position,view);
                }
            }
        });

        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //Ignore
            }

            @Override
            public void onPageSelected(int position) {

                //Update the toolbar title and tab icon
                toolbar.setTitle(mSectionsPagerAdapter.getPageTitle(position));
                // Resets all icons to unselected before marking the new one. For example, going
                // from page 0 to page 3 sets getIcon(i, false) for tabs 0 to 4, then getIcon(3,
                // true) for tab 3.
                for (int i = 0; i < tabViews.size(); i++) {
                    View view = tabViews.get(i);
                    ImageView imageView = (ImageView)view.findViewById(R.id.tabimage);

                    imageView.setImageDrawable(mSectionsPagerAdapter.getIcon(i,false));
                }
                View view = tabViews.get(position);
                if (view !=null) {
                    ImageView imageView = (ImageView)view.findViewById(R.id.tabimage);
                    imageView.setImageDrawable(mSectionsPagerAdapter.getIcon(position,true));
                }


            }
            @Override
            public void onPageScrollStateChanged(int state) {
                //Ignore
            }
        });

        // Attaches the pager once the colorizer, the custom tab layout and both callbacks are set.
        mTabs.setViewPager(mViewPager);

        //Set up the deletion panel
        deleteView=findViewById(R.id.deleteAlertLayout);

        //Set up the delete buttons
        deleteButton=(Button)findViewById(R.id.btnDeleteAlerts);
        cancelButton=(Button)findViewById(R.id.btnCancel);
        selectAllButton =(Button)findViewById(R.id.btnSelectAllAlerts);
        // All three buttons share the activity as listener; onClick tells them apart by view id.
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        allSelected=false; //We start with nothing selected
        AppRate.with(this).setShowLaterButton(true).setDebug(false).monitor();
        AppRate.showRateDialogIfMeetsConditions(this);

    }

    /**
     * Gives other code access to the page fragments through the same adapter this activity uses.
     */
    public STSASectionsPagerAdapter getSectionPagerAdapter(){
        return mSectionsPagerAdapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter=new IntentFilter(getString(R.string.info_obvobex_REQUEST_UPDATE));
        // Paired with the unregister calls in onPause; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so both methods must keep the same
        // receivers.
        registerReceiver(fastUpdateReceiver,filter);
        registerReceiver(alertsUpdateReceiver,new IntentFilter(getString(R.string.info_obvobex_REQUEST_ALERTS_UPDATE)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(fastUpdateReceiver);
        unregisterReceiver(alertsUpdateReceiver);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Empty public constructor that the framework uses when it recreates the fragment; the
         * section number travels in the arguments instead.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            // Arguments stored in a Bundle survive recreation, unlike constructor parameters.
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            // Reads the number set by newInstance; getArguments is null for an instance built with
            // the bare constructor.
            textView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }


 @Override
    public void OnDeleteStarted() {
     // Locks swiping on every call, so the user stays on the alerts page during selection; the
     // panel is shown and animated only when it is not already visible, so repeated calls do not
     // restart the slide.
     mViewPager.lock();
     if (deleteView.getVisibility()!=View.VISIBLE) {
         deleteView.setVisibility(View.VISIBLE);
         Animation slideIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
         // Slides in over 250 ms.
         slideIn.setDuration(250);
         slideIn.setAnimationListener(new Animation.AnimationListener() {

             @Override
             public void onAnimationStart(Animation animation) {

             }

             @Override
             public void onAnimationEnd(Animation animation) {
                 deleteView.setVisibility(View.VISIBLE);
             }

             @Override
             public void onAnimationRepeat(Animation animation) {

             }
         });
         deleteView.startAnimation(slideIn);
     }
    }

    @Override
    public void setDeleteText(int number){
        if (number<=0){
            deleteButton.setText(getString(R.string.delete_all));
        }
        else {
            String text=getString(R.string.delete_all) +" (" + number + ")";
            deleteButton.setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel hides the panel, frees swiping, resets the select-all label and tells the alerts
        // fragment to drop its selection.
        if (v.getId()==cancelButton.getId()){
            deleteView.setVisibility(View.GONE);
            Animation slideOut= AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
            slideOut.setDuration(250);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    deleteView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            deleteView.startAnimation(slideOut);
            mViewPager.unlock();
            setToSelectAllMode();
            // The instanceof check guards the cast; if the alerts page holds another type, only
            // the panel state is reset.
            if (mSectionsPagerAdapter.getItem(ALERTS_ACTIONS) instanceof AlertsFragment){
                ((AlertsFragment)mSectionsPagerAdapter.getItem(ALERTS_ACTIONS)).cancelDelete();
            }
        }
        else if (v.getId()==deleteButton.getId()){
            // Deletion runs only after the user confirms in a dialog; choosing cancel there leaves
            // the panel open and the pager locked.
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.sure_to_delete_title));
            builder.setMessage(getString(R.string.sure_to_delete));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (mSectionsPagerAdapter.getItem(ALERTS_ACTIONS) instanceof AlertsFragment){
                        AlertsFragment fragment=(AlertsFragment)mSectionsPagerAdapter.getItem(ALERTS_ACTIONS);
                        //Check that the alerts that are selected still exist
                        LinkedList<Long> validIDs=new LinkedList<Long>();
                        // Gathers the IDs still in the list, because selected IDs can refer to
                        // alerts that are no longer shown.
                        for (Alert alert:fragment.getListAdapter().getAlerts()){
                            validIDs.add(alert.getId());
                        }
                        boolean alertsAreSelected = false;
                        // One selected ID still in the list is enough. For example, with listed
                        // IDs 4 and 7, a selection of {9} gives the toast, while {9, 7} goes ahead
                        // with the delete.
                        for (Long alertID:fragment.getSelectedAlerts()){
                            if (validIDs.contains(alertID)){
                                alertsAreSelected=true;
                                break;
                            }
                        }

                        //If alerts are selected proceed with deletion, otherwise show a message
                        if (alertsAreSelected) {
                            deleteView.setVisibility(View.GONE);
                            mViewPager.unlock();
                            fragment.doMultiDelete();
                        }
                        else{
                            // On this path the panel stays open and the pager stays locked, so the
                            // user can change the selection or cancel.
                            Toast.makeText(MainActivity.this,getString(R.string.no_alerts_to_delete),Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        else if (v.getId()==selectAllButton.getId()){
            // The button label shows the action the next tap will take, and the flag is flipped to
            // match.
            if (allSelected){
                selectAllButton.setText(R.string.select_all);
                if (mSectionsPagerAdapter.getItem(ALERTS_ACTIONS) instanceof AlertsFragment){
                    ((AlertsFragment)mSectionsPagerAdapter.getItem(ALERTS_ACTIONS)).deselectAll();
                }
                allSelected=false;
            }
            else{
                selectAllButton.setText(R.string.unselect_all);
                if (mSectionsPagerAdapter.getItem(ALERTS_ACTIONS) instanceof AlertsFragment){
                    ((AlertsFragment)mSectionsPagerAdapter.getItem(ALERTS_ACTIONS)).selectAll();
                }
                allSelected=true;
            }
        }

    }


    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so the back key does not
        // destroy this activity; passing true moves it even when this activity is not the task
        // root.
        moveTaskToBack(true);
    }

    /**
     * Also called on cancel, so a new delete session starts with select-all as the next action.
     */
    public void setToSelectAllMode(){
        selectAllButton.setText(R.string.select_all);
        allSelected=false;
    }

    public void updateMapTypeInFragments(){
        for (int i=0;i<mSectionsPagerAdapter.getCount();i++){
            // Casts every page without a type check, so every page the adapter returns must be an
            // ExtendedFragment or a ClassCastException is thrown.
            ExtendedFragment fragment=(ExtendedFragment) mSectionsPagerAdapter.getItem(i);
            fragment.updateMapType();
        }
    }


    public void updateAlertsListInFragments(){
        for (int i=0;i<mSectionsPagerAdapter.getCount();i++){
            Fragment fragment = mSectionsPagerAdapter.getItem(i);
            // Only pages that implement UpdateableFromAlertsList are refreshed; other pages are
            // skipped.
            if (fragment instanceof UpdateableFromAlertsList){
                ((UpdateableFromAlertsList)fragment).updateAlerts();
            }
        }

    }


    /**
     * When the application holds no updater service, the request is dropped and nothing here
     * retries it.
     */
    private void requestFastUpdate(){
        // Asked of the service itself: a broadcast of the update request would come straight back
        // to fastUpdateReceiver, which listens to that action.
        if (app.getUpdaterService()!=null){
            app.getUpdaterService().requestFastUpdate();
        }
    }

    /**
     * Passes the same array from the application object to each non-null page that accepts asset
     * lists; does nothing while that array is null.
     */
    public void updateAssets(){
        if (app.getFastUpdateItemModelsArray()!=null){
            for (int i=0;i<mSectionsPagerAdapter.getCount();i++){
                Fragment fragment = mSectionsPagerAdapter.getItem(i);
                if (fragment!=null) {
                    if (fragment instanceof UpdateableFromAssetsList) {
                            ((UpdateableFromAssetsList) fragment).updateAssetsList(app.getFastUpdateItemModelsArray());
                    }
                }
            }
        }
    }

    BroadcastReceiver fastUpdateReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cached asset data is handed to the pages right away; without it, the service is
            // asked for a fast update instead.
            if (app.getFastUpdateItemModelsArray()!=null){
                updateAssets();
            }
            else {
                requestFastUpdate();
            }
        }
    };

    BroadcastReceiver alertsUpdateReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Alert broadcasts are ignored while the application has no alert list.
            if (app.getCurrentAlertList()!=null){
                updateAlertsListInFragments();
            }
        }
    };



    /**
     * Only calls the superclass; the receivers are tied to onResume and onPause instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
