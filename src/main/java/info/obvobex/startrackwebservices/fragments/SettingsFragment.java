/*
 * Builds the settings screen, where a spinner picks the app-wide map type and four buttons rate
 * the app, send a feedback e-mail, log out, or open the problem report screen. A map type choice
 * is stored in the shared StartrackApp object first. It is then applied to the shared GoogleMap if
 * one exists, and finally pushed to other fragments through MainActivity. onActivityCreated turns
 * the stored type back into a spinner position, so it depends on onCreateView having already set
 * mapTypeSpinner and app. All button clicks go through the one onClick, which dispatches on the
 * view id.
 */
package info.obvobex.startrackwebservices.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Arrays;

import com.google.android.gms.maps.GoogleMap;

import info.obvobex.startrackwebservices.LoginActivity;
import info.obvobex.startrackwebservices.MainActivity;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.ReportProblemActivity;
import info.obvobex.startrackwebservices.adapters.STSASectionsPagerAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;

public class SettingsFragment extends ExtendedFragment implements View.OnClickListener {

	
	/**
	 * Taken from MainActivity in onAttach; stays null when the fragment sits in any other
	 * activity.
	 */
	STSASectionsPagerAdapter adapter;
	StartrackApp app;
	private Spinner mapTypeSpinner;

	public SettingsFragment() {
		super();
		setParentTabNumber(4);
		setDepth(0);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof MainActivity){
			adapter = ((MainActivity)activity).getSectionPagerAdapter();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast holds only if the application class is StartrackApp; the spinner listener and
		// the click handlers all read this field.
		app = (StartrackApp) getActivity().getApplicationContext();
		View rootView;

		rootView = inflater.inflate(R.layout.settings_layout, container, false);
		
		mapTypeSpinner = (Spinner) rootView.findViewById(R.id.mapTypeSpinner);
		mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// Spinner positions: normal, hybrid, satellite, terrain
				int mapType = GoogleMap.MAP_TYPE_NORMAL;
				// Maps the spinner position to a GoogleMap constant in the order the items are
				// listed, e.g. pos 2 gives MAP_TYPE_SATELLITE; a position outside 0..3 keeps the
				// MAP_TYPE_NORMAL default.
				switch(pos){
				case 0 : mapType = GoogleMap.MAP_TYPE_NORMAL;
					break;
				case 1 : mapType = GoogleMap.MAP_TYPE_HYBRID;
					break;
				case 2 : mapType = GoogleMap.MAP_TYPE_SATELLITE;
					break;
				case 3 : mapType = GoogleMap.MAP_TYPE_TERRAIN;
					break;
				}
				// Stored before anything else, so fragments updated below read the new value from
				// app.
				app.setMapType(mapType);
					
				GoogleMap map = app.getMap();
				// The shared map may not be created yet; in that case only the stored value
				// changes and the map picks it up from app later.
				if(map != null){
					map.setMapType(mapType);
				}
				
				// Other fragments are told about the change only when the host is MainActivity.
				if(getActivity() instanceof MainActivity){
					((MainActivity)getActivity()).updateMapTypeInFragments();
				}
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Resets only the live map; the type stored in app is left unchanged.
				GoogleMap map = app.getMap();
				if(map != null){
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});
		
		
		// All four views share this fragment's onClick, which tells them apart by id.
		rootView.findViewById(R.id.rateButton).setOnClickListener(this);
		rootView.findViewById(R.id.suggestionsButton).setOnClickListener(this);
		rootView.findViewById(R.id.btnLogOut).setOnClickListener(this);
		rootView.findViewById(R.id.txtReportProblem).setOnClickListener(this);
		return rootView;
	}
	/**
	 * A stored value that is not one of the four constants makes indexOf return -1, which Math.max
	 * turns into position 0 (normal); e.g. MAP_TYPE_TERRAIN gives position 3.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// This runs after onCreateView, so mapTypeSpinner and app are already set.
		// The app keeps a GoogleMap.MAP_TYPE_* value; the spinner position follows the items' order.
		mapTypeSpinner.setSelection(Math.max(0, Arrays.asList(GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID,
				GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN).indexOf(app.getMapType())));
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.rateButton){
			String curActPackName = app.getPackageName();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// First tries the Play Store app with this app's package name; startIntent reports
			// false when no activity handles the market scheme, which triggers the web fallback
			// below.
			intent.setData(Uri.parse("market://details?id=" + curActPackName));
			if (!startIntent(intent)) {
			    // Market (Google play) app seems not installed, let's try to open a webbrowser
			    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + curActPackName));
			    if (!startIntent(intent)) {
			        // Well if this also fails, we have run out of options, inform the user.
			        Toast.makeText(getActivity(), getResources().getString(R.string.error_loading_play_store), Toast.LENGTH_LONG).show();
			    }
			}
			
			
		}else if(v.getId() == R.id.suggestionsButton){
			Intent i = new Intent(Intent.ACTION_SEND);
		    i.setType("message/rfc822");
		    
		    Resources resources = getResources();

		    // Recipients come from a string-array resource, so there can be several.
		    i.putExtra(Intent.EXTRA_EMAIL  , resources.getStringArray(R.array.feedback_mail_to));
		    i.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.feedback_email_subject));
		    
		    // Keeps "n/a" if the package lookup throws; the exception is only printed and the
		    // e-mail is still built.
		    String versionName = "n/a";
		    try {
		    	Context c = getActivity();
		    	PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		    	versionName = pInfo.versionName;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }

		    // Package, version and SDK level are placed under the do_not_modify text and above the
		    // body text.
		    String info = "Package: " + getActivity().getPackageName() + "\nAppVersion: " + versionName + "\nAndroid SDK: " + Build.VERSION.SDK_INT;
		    i.putExtra(
		        Intent.EXTRA_TEXT, 
		        getString(R.string.do_not_modify) + "\n" + info + "\n\n" + resources.getString(R.string.feedback_email_body)
		    );
		    try {
		        // The chooser lets the user pick a mail client; when none can handle
		        // message/rfc822, a short toast is shown instead.
		        startActivity(Intent.createChooser(i, resources.getString(R.string.feedback_email_send)));
		    } catch (ActivityNotFoundException ex) {
		        Toast.makeText(getActivity(), resources.getString(R.string.feedback_email_no_client), Toast.LENGTH_SHORT).show();
		    }
		}else if(v.getId() == R.id.btnLogOut){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setMessage(getString(R.string.sure_to_logout));

			// OK clears the stored credentials and opens LoginActivity with NEW_TASK|CLEAR_TOP,
			// then finishes the current activity so Back does not return to it.
			alertDialogBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							app.removeCredentials();
							Intent intent = new Intent(getActivity(),
									LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							getActivity().startActivity(intent);
							getActivity().finish();
						}
					});

			// Cancel only closes the dialog; the credentials are kept.
			alertDialogBuilder.setNeutralButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}else if(v.getId() == R.id.txtReportProblem){
			Intent intent = new Intent(this.getActivity(), ReportProblemActivity.class);
			intent.putExtra("report_type", true);
			startActivity(intent);
		}
		
	}
	/**
	 * Returns true when an activity was started and false on ActivityNotFoundException, which lets
	 * the rate flow try its next option.
	 */
	private boolean startIntent(Intent aIntent) {
	    try
	    {
	        startActivity(aIntent);
	        return true;
	    }
	    catch (ActivityNotFoundException e)
	    {
	        return false;
	    }
	}

}
