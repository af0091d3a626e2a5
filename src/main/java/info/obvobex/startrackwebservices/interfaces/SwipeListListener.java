package info.obvobex.startrackwebservices.interfaces;

import info.obvobex.startrackwebservices.swipe_layout.SwipeLayout;

/**
 * The swipe events of one list row, each with the position of the row it happened on.
 */
public interface SwipeListListener {

	public void onItemClose(int position, SwipeLayout layout);

	public void onItemUpdate(int position, SwipeLayout layout, int leftOffset, int topOffset);

	public void onItemStartOpen(int position, SwipeLayout layout);

	public void onItemOpen(int position, SwipeLayout layout);

	public void onItemStartClose(int position, SwipeLayout layout);

	public void onItemHandRelease(int position, SwipeLayout layout, float xvel, float yvel);
}
