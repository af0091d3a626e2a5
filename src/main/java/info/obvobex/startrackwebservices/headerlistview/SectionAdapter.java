package info.obvobex.startrackwebservices.headerlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A list adapter made of sections of rows. A section with a header view takes one list position
 * before its rows; the header is reported as row -1 of its section. A position past the end is
 * reported as section numberOfSections(), so a list that adds its own header views above the
 * adapter can still map the clicked position.
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public abstract Object getRowItem(int section, int row);

    public boolean hasSectionHeaderView(int section) {
        return false;
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    public int getSectionHeaderItemViewType(int section) {
        return 0;
    }

    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
    }

    public boolean onRowItemLongClick(AdapterView<?> parent, View view, int section, int row, long id) {
        return false;
    }

    /**
     * Returns {section, row} for a list position; row is -1 for a section header.
     */
    private int[] sectionAndRow(int position) {
        int sections = numberOfSections();
        for (int section = 0; section < sections; section++) {
            if (hasSectionHeaderView(section)) {
                if (position == 0) {
                    return new int[] {section, -1};
                }
                position--;
            }
            int rows = numberOfRows(section);
            if (position < rows) {
                return new int[] {section, position};
            }
            position -= rows;
        }
        return new int[] {sections, position};
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            if (hasSectionHeaderView(section)) {
                count++;
            }
            count += numberOfRows(section);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] sr = sectionAndRow(position);
        if (sr[1] == -1) {
            return null;
        }
        return getRowItem(sr[0], sr[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] sr = sectionAndRow(position);
        View view;
        if (sr[1] == -1) {
            view = getSectionHeaderView(sr[0], convertView, parent);
        } else {
            view = getRowView(sr[0], sr[1], convertView, parent);
        }
        // A list cannot show a null view; an empty one stands in for it.
        if (view == null) {
            view = new View(parent.getContext());
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1 + getSectionHeaderViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        int[] sr = sectionAndRow(position);
        if (sr[1] == -1) {
            return 1 + getSectionHeaderItemViewType(sr[0]);
        }
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Section headers are not clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return sectionAndRow(position)[1] != -1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] sr = sectionAndRow(position);
        onRowItemClick(parent, view, sr[0], sr[1], id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        int[] sr = sectionAndRow(position);
        return onRowItemLongClick(parent, view, sr[0], sr[1], id);
    }
}
