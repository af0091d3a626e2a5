package info.obvobex.startrackwebservices.headerlistview;

import android.view.View;
import android.widget.AdapterView;

import info.obvobex.startrackwebservices.models.Alert;

/**
 * Receives the clicks and long clicks of an alerts section list, with the alert of the row.
 */
public interface OnAlertItemClickListener {
    void onItemClick(AdapterView<?> parent, View view, int section, int row, long id, Alert alert);

    boolean onItemLongClick(AdapterView<?> parent, View view, int section, int row, long id, Alert alert);
}
