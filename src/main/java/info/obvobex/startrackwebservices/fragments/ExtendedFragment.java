package info.obvobex.startrackwebservices.fragments;

import android.app.Fragment;

/**
 * Class to include multiple fragments per tab
 * Add setParentTabNumber and setDepth in tab fragments
 */
public class ExtendedFragment extends Fragment {
    /**
     * Both fields stay -1 until the owning tab sets them.
     */
    protected int parentTabNumber = -1;
    protected int depth = -1;

    public final int getParentTabNumber() {
        return parentTabNumber;
    }

    public final void setParentTabNumber(int tabParentNumber) {
        this.parentTabNumber = tabParentNumber;
    }

    public final int getDepth() {
        return depth;
    }

    public final void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * For example, tab 1 at depth 2 gives 21. Ids stay distinct only while tab numbers are below
     * 10.
     */
    public final int getItemId(){ return parentTabNumber + (depth * 10);}

    public void updateMapType(){}
}
