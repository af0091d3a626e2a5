package info.obvobex.startrackwebservices.widgets;

import java.util.ArrayList;

/**
 * Keeps the partners of one tandem view and passes its scroll offsets on to them. While a
 * dispatch runs, isInDispatch is true, so the sender can ignore offsets echoed back to it.
 */
class TandemController
{
	private final ArrayList<TandemListener> mListeners = new ArrayList<>();
	private boolean mInDispatch;

	/**
	 * @return true if the listener was added, false if it was null or already registered.
	 */
	public boolean registerTandemListener(TandemListener tandemListener)
	{
		if (tandemListener == null || mListeners.contains(tandemListener))
		{
			return false;
		}
		return mListeners.add(tandemListener);
	}

	/**
	 * @return true if the listener was registered and is now removed.
	 */
	public boolean unregisterTandemListener(TandemListener tandemListener)
	{
		return mListeners.remove(tandemListener);
	}

	public boolean isInDispatch()
	{
		return mInDispatch;
	}

	/**
	 * Sends the offset to every registered partner. A dispatch that starts while another is
	 * running is dropped, which stops partners from bouncing the offset back and forth.
	 */
	public void dispatchTandemScroll(int x, int y)
	{
		if (mInDispatch)
		{
			return;
		}
		mInDispatch = true;
		try
		{
			// A copy, so a partner may unregister itself while being told.
			for (TandemListener listener : new ArrayList<>(mListeners))
			{
				listener.tandemScroll(x, y);
			}
		}
		finally
		{
			mInDispatch = false;
		}
	}
}
