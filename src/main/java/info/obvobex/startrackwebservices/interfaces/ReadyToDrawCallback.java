/*
 * A callback that receives a DrawableMapOverlay through onComputationReady.
 */
package info.obvobex.startrackwebservices.interfaces;

public interface ReadyToDrawCallback {

	public void onComputationReady( DrawableMapOverlay drawableMapOverlay );

}
