package info.obvobex.startrackwebservices.interfaces;

/**
 * Told by StartrackApp that the fast-update data has changed. Carries no data, so implementers
 * read the current assets themselves when called.
 */
public interface NotifyChangeCallback {
	public void Change();
}
