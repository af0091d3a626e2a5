package info.obvobex.startrackwebservices.interfaces;

import android.view.View;
import android.widget.TextView;

public interface SlidingTabViewCreatedCallback {
    void onViewCreated(View tabView, TextView tabTitleView, int position);
}
