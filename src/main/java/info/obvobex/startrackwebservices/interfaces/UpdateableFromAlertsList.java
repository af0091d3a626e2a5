/*
 * Implemented by objects that refresh through a no-argument updateAlerts call.
 */
package info.obvobex.startrackwebservices.interfaces;

public interface UpdateableFromAlertsList {
	public void updateAlerts();
}
