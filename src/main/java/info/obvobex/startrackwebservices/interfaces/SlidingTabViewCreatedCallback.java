package info.obvobex.startrackwebservices.interfaces;

import android.view.View;
import android.widget.TextView;

/**
 * Called for each tab view the sliding tab strip creates, in position order.
 */
public interface SlidingTabViewCreatedCallback {
	public void onViewCreated(View view, TextView textView, int position);
}
