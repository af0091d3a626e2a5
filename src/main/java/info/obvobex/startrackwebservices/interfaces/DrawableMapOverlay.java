/*
 * Contract for map overlays that have a separate precompute step and a draw step onto a GoogleMap.
 */
package info.obvobex.startrackwebservices.interfaces;

import com.google.android.gms.maps.GoogleMap;

public interface DrawableMapOverlay {

	public void draw(GoogleMap map );

	public void preCompute();

}
