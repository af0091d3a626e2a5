package info.obvobex.startrackwebservices.interfaces;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Receives the current camera position whenever the map camera changes.
 */
public interface ClientToRegister {

	public void cameraEvent( CameraPosition cameraCurrentPropierties );

}
