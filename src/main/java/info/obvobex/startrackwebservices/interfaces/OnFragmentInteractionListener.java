/*
 * A single-method callback that receives a Uri through onFragmentInteraction.
 */
package info.obvobex.startrackwebservices.interfaces;

import android.net.Uri;

public interface OnFragmentInteractionListener {
	public void onFragmentInteraction(Uri uri);
}
