/*
 * A horizontally scrolling strip of tabs, one per page of a ViewPager, with a bar drawn under the
 * current tab. setViewPager builds the tabs and registers internalListener on the pager. That
 * listener moves the bar through TabStrip.setSelection, scrolls the strip to centre the tab, marks
 * the selected tab, and then forwards each event to the caller's listener. The tab view layout,
 * even distribution and view-created callback are read only while the tabs are built, so they must
 * be set before setViewPager. The colorizer can change at any time because it redraws the strip.
 */
package info.obvobex.startrackwebservices.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.obvobex.startrackwebservices.interfaces.SlidingTabViewCreatedCallback;

/**
 * A strip of tabs over a {@link ViewPager}: one tab per page titled with the adapter's page title.
 * Tapping a tab selects its page, and a coloured bar under the tabs follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the colour of the bar under the tab at a position.
     */
    public interface TabColorizer {
        /**
         * Read on every draw for the selected position, and for the next position once the pager
         * is more than halfway towards it.
         */
        int getIndicatorColor(int position);
    }

    /**
     * The bar's thickness, converted to pixels once in the TabStrip constructor.
     */
    private static final int INDICATOR_HEIGHT_DIPS = 3;
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    private final TabStrip tabStrip;
    /**
     * Read only in populateTabStrip, so a change takes effect at the next setViewPager.
     */
    private boolean distributeEvenly;
    private TabColorizer tabColorizer;
    /**
     * A value of 0 selects the built-in TextView tab. Otherwise, tabViewTextViewId names the title
     * view inside the inflated layout.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private SlidingTabViewCreatedCallback viewCreatedCallback;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Kept so the listener can be removed from this pager when it is replaced, and so tab taps can
     * change its page.
     */
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width when the tabs are narrower, which lets
        // evenly weighted tabs fill it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        this.tabViewLayoutId = layoutResId;
        this.tabViewTextViewId = textViewId;
    }

    public void setViewCreatedCallback(SlidingTabViewCreatedCallback callback) {
        this.viewCreatedCallback = callback;
    }

    /**
     * The listener gets the pager's page changes after the tab strip has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Clears the old tabs and unhooks the previous pager first, so only one pager drives the
     * strip. Passing null leaves the strip empty.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(internalListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(internalListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gets no tabs, though internalListener stays registered on it.
        if (adapter == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Tabs are built here only, so later changes to the adapter's pages appear only after
        // another setViewPager.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView;
            if (tabViewLayoutId != 0) {
                // Passing the strip as the parent without attaching lets the layout's own width
                // and height parameters apply.
                tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
                // The title view may be missing from the layout. The null check below then skips
                // setting the text.
                tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                tabTitleView = new TextView(getContext());
                tabTitleView.setGravity(Gravity.CENTER);
                int padding = dipsToPixels(16);
                tabTitleView.setPadding(padding, padding, padding, padding);
                tabView = tabTitleView;
            }
            if (tabTitleView != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            }
            if (distributeEvenly) {
                // Zero width with weight 1 splits the strip's width equally among all tabs.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                tabView.setLayoutParams(lp);
            }
            // A final copy for the click listener; each tab selects its own page.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
            if (viewCreatedCallback != null) {
                viewCreatedCallback.onViewCreated(tabView, tabTitleView, i);
            }
        }
        // Places the bar on the pager's current page at once, without waiting for a scroll event.
        tabStrip.setSelection(viewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // The point to centre is the tab's left edge plus the scroll fraction of its width. For
        // example, a tab at 300 that is 100 wide, in a 400 wide view with offset 0, gives x 300
        // and a scroll of 300 - 150 = 150, so the tab shows at 150..250, centred. Math.max keeps
        // the first tabs from asking for a negative scroll.
        int x = tab.getLeft() + (int) (offset * tab.getWidth());
        scrollTo(Math.max(0, x - (getWidth() - tab.getWidth()) / 2), 0);
    }

    private int dipsToPixels(int dips) {
        // The cast truncates the fraction of a pixel.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
    }

    /**
     * A single instance, so setViewPager can remove exactly this listener from a previous pager.
     */
    private final ViewPager.OnPageChangeListener internalListener = new ViewPager.OnPageChangeListener() {
        // Starts at 0, which is ViewPager.SCROLL_STATE_IDLE, until the pager reports a state.
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left of the viewport, and positionOffset is the 0..1
            // fraction scrolled towards the next page.
            tabStrip.setSelection(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A tab tap moves the pager without a drag, so the strip is moved here too.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setSelection(position, 0f);
                scrollToTab(position, 0f);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                // Only the new page's tab is marked selected, so state-based styling can highlight
                // it.
                tabStrip.getChildAt(i).setSelected(i == position);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    /**
     * The row of tab views; draws the indicator bar under the selected tab, sliding it towards
     * the next tab by the pager's scroll offset.
     */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        /**
         * selectedPosition and selectionOffset are both written only through setSelection, which
         * also triggers the redraw.
         */
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // Needed because a LinearLayout with no background otherwise skips onDraw, and the bar
            // would never appear.
            setWillNotDraw(false);
            indicatorHeight = dipsToPixels(INDICATOR_HEIGHT_DIPS);
        }

        void setSelection(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        private int colorAt(int position) {
            return tabColorizer != null ? tabColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // getChildAt returns null for a position outside the tabs, for example before any tabs
            // exist.
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = colorAt(selectedPosition);
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // Blends the edges linearly between the two tabs. For example, with tabs at 0..100
                // and 100..250 and an offset of 0.4, the bar spans 40..160.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
                if (selectionOffset > 0.5f) {
                    // The colour switches at halfway instead of blending.
                    color = colorAt(selectedPosition + 1);
                }
            }
            indicatorPaint.setColor(color);
            // The bar runs along the bottom of the strip, indicatorHeight pixels tall.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
