/*
 * Reacts to broadcasts by storing the current connectivity in the application object. onReceive
 * caches the StartrackApp, then asks the system connectivity service whether an active network
 * exists.
 */
package info.obvobex.startrackwebservices.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import info.obvobex.startrackwebservices.app.StartrackApp;

public class NetworkStateReceiver extends BroadcastReceiver {
	StartrackApp app;
    @Override
    public void onReceive(Context context, Intent intent) {
    	// This must run before isNetworkConnected, which reaches the system service through this
    	// field.
    	app = ( StartrackApp ) context.getApplicationContext();
    	app.setNetworkConnected(isNetworkConnected());
    }
	
	public boolean isNetworkConnected(){
		ConnectivityManager cm = ( ConnectivityManager ) app.getSystemService( Context.CONNECTIVITY_SERVICE );  
	    
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

	    // No active network yields false, and a network that is still connecting already counts as
	    // connected.
	    return activeNetwork != null && activeNetwork.isConnectedOrConnecting();

	}

}
