package info.obvobex.startrackwebservices.fragments.place;

/**
 * Implemented by the activity that hosts the place pages, so a page can ask it to refresh the
 * pager when its content changes.
 */
public interface UpdatableViewPager {
	public void OnViewPagerUpdate();
}
