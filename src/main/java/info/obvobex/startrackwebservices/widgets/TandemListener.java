package info.obvobex.startrackwebservices.widgets;

/**
 * Lets views mirror each other's scroll offsets. A view forwards its own offset to every
 * registered listener through tandemScroll.
 */
interface TandemListener
{
	/**
	 * Register this view as a tandem listener to another view.
	 *
	 * @param tandemListener the view that will be informed when the given ScrollView scrools.
	 * @return true if a registered listener was changed, false otherwise.
	 */
	public boolean registerTandemListener(TandemListener tandemListener);

	/**
	 * Unregister this view as a tandem listener from another view.
	 *
	 * @param tandemListener the view to be unregistered as a tandem listener.
	 * @return true if a listener was changed, false otherwise.
	 */
	public boolean unregisterTandemListener(TandemListener tandemListener);

	/**
	 * Allow the view to scroll to a given offset from the other scrollview.
	 *
	 * @param x offset on the x axis.
	 * @param y offset on the y axis.
	 */
	public void tandemScroll(int x, int y);
}
