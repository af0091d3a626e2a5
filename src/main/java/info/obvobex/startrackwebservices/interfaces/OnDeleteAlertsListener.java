package info.obvobex.startrackwebservices.interfaces;

/**
 * Lets the alerts page tell its host that a multiple delete started and how many alerts are
 * selected.
 */
public interface OnDeleteAlertsListener {

	public void OnDeleteStarted();

	public void setDeleteText(int number);
}
