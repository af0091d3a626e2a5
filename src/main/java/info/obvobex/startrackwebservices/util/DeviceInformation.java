package info.obvobex.startrackwebservices.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static checks on the device state.
 */
public class DeviceInformation {

	/**
	 * The same check as NetworkStateReceiver.isNetworkConnected and StartrackApp.initApp: a
	 * connecting network counts as connected, and no active network as disconnected.
	 */
	public static boolean IsOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

}
