/*
 * Slides the last child, the surface, along one axis to uncover the bottom view registered through
 * addDrag. The surface's position is kept in offset, which runs from 0 (closed) to openOffset()
 * (open). Touch events flow from onInterceptTouchEvent or onTouchEvent into onDown, then into
 * checkStartDrag once the finger moves, and into moveTo for each move. On release, the code picks
 * open or closed and animateTo drives a ValueAnimator that also goes through moveTo. moveTo is the
 * only place that changes offset and status and notifies listeners, so drags, animations and
 * close(false) all report the same way.
 */
package info.obvobex.startrackwebservices.swipe_layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A row whose surface view (the second child) the user drags from an edge to reveal the bottom
 * view (the first child, given to {@link #addDrag}). Listeners hear, in order, onStartOpen,
 * onUpdate..., onHandRelease, then onOpen (or onClose when it falls back); closing gives
 * onStartClose, onUpdate..., onClose.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * The edge the surface is pulled away from. Left and Right move the surface on x, Top and
     * Bottom on y. The open offset is positive for Left and Top and negative for Right and Bottom.
     */
    public enum DragEdge {
        Left, Right, Top, Bottom
    }

    /**
     * LayDown: the bottom view stays in place under the surface. PullOut: the bottom view is
     * pulled in next to the surface as it moves.
     */
    public enum ShowMode {
        LayDown, PullOut
    }

    /**
     * Called from moveTo and release. Each loop runs over a copy of the list, so a listener may
     * add or remove listeners during a call.
     */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    /**
     * moveTo derives this from offset. 0 means Close, exactly openOffset() means Open, and any
     * value in between means Middle.
     */
    private enum Status {
        Close, Middle, Open
    }

    private static final int ANIMATION_MILLIS = 200;

    private final ArrayList<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
    private final int touchSlop;
    /**
     * Four times the system minimum, in pixels per second. It is compared against the velocity of
     * the drag axis in release.
     */
    private final int minFlingVelocity;
    private DragEdge dragEdge = DragEdge.Left;
    private View bottomView;
    private ShowMode showMode = ShowMode.PullOut;
    /**
     * moveTo keeps this in step with offset. onLayout reads it so an open row stays fully open
     * when the bottom view's size changes.
     */
    private Status status = Status.Close;
    /** How far the surface is moved from its closed place, along the drag axis. */
    private int offset;

    /**
     * downX, downY and downOffset are captured on each ACTION_DOWN. A drag places the surface at
     * downOffset plus the finger's travel, so a drag that starts on an open row carries on from
     * the open position.
     */
    private float downX;
    private float downY;
    private int downOffset;
    /**
     * Set once checkStartDrag passes the slop, and cleared on up or cancel. While it is true,
     * onInterceptTouchEvent keeps the gesture for this view.
     */
    private boolean dragging;
    private VelocityTracker velocityTracker;
    /**
     * At most one animation runs at a time. cancelAnimation stops it before a new animation, a
     * drag, or close(false).
     */
    private ValueAnimator animator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    /**
     * Only one edge and one bottom view are kept. A second call replaces both, and the relayout
     * repositions the views under the new edge.
     */
    public void addDrag(DragEdge edge, View bottomView) {
        this.dragEdge = edge;
        this.bottomView = bottomView;
        requestLayout();
    }

    public void setShowMode(ShowMode showMode) {
        this.showMode = showMode;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void removeAllSwipeListeners() {
        swipeListeners.clear();
    }

    /**
     * The non-smooth path cancels a running animation first. Without that, later animation frames
     * would move the surface away from 0 again.
     */
    public void close(boolean smooth) {
        if (smooth) {
            animateTo(0);
        } else {
            cancelAnimation();
            moveTo(0);
        }
    }

    private View getSurfaceView() {
        // With fewer than two children there is no surface, and canDrag then turns dragging off.
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    private boolean isHorizontal() {
        return dragEdge == DragEdge.Left || dragEdge == DragEdge.Right;
    }

    /** The offset of the fully open surface: the bottom view's size, signed by the edge. */
    private int openOffset() {
        // With no bottom view the open offset is 0. clamp then pins offset to 0 and canDrag
        // returns false.
        if (bottomView == null) {
            return 0;
        }
        switch (dragEdge) {
            case Left: return bottomView.getMeasuredWidth();
            case Right: return -bottomView.getMeasuredWidth();
            case Top: return bottomView.getMeasuredHeight();
            default: return -bottomView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout places the children first, then layoutChildren overrides where the surface
        // and the bottom view go.
        super.onLayout(changed, left, top, right, bottom);
        // Keeps the open or closed place across re-layouts, within the current bottom size.
        offset = clamp(status == Status.Open ? openOffset() : offset);
        layoutChildren();
    }

    private void layoutChildren() {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        // The offset is applied only on the drag axis. The other coordinate stays at the padding.
        int l = getPaddingLeft() + (isHorizontal() ? offset : 0);
        int t = getPaddingTop() + (isHorizontal() ? 0 : offset);
        int w = surface.getMeasuredWidth();
        int h = surface.getMeasuredHeight();
        surface.layout(l, t, l + w, t + h);
        if (bottomView == null) {
            return;
        }
        int bw = bottomView.getMeasuredWidth();
        int bh = bottomView.getMeasuredHeight();
        int bl;
        int bt;
        // PullOut keeps the bottom view flush against the surface's dragged-open side. For
        // example, with the Left edge and bw 120, offset 0 puts it at l-120, fully hidden, and
        // offset 120 brings it to the left padding.
        if (showMode == ShowMode.PullOut) {
            switch (dragEdge) {
                case Left: bl = l - bw; bt = t; break;
                case Right: bl = l + w; bt = t; break;
                case Top: bl = l; bt = t - bh; break;
                default: bl = l; bt = t + h; break;
            }
        } else {
            // LayDown pins the bottom view to the padded area. It sits at the right for the Right
            // edge and at the bottom for the Bottom edge; otherwise it sits at the left and top.
            bl = dragEdge == DragEdge.Right ? getWidth() - getPaddingRight() - bw : getPaddingLeft();
            bt = dragEdge == DragEdge.Bottom ? getHeight() - getPaddingBottom() - bh : getPaddingTop();
        }
        bottomView.layout(bl, bt, bl + bw, bt + bh);
    }

    private int clamp(int value) {
        int open = openOffset();
        // Limits value to the range between 0 and the open offset, whichever sign that offset has.
        // For example, with the Right edge and a bottom width of 120 the range is -120..0, so 30
        // becomes 0 and -200 becomes -120.
        return Math.max(Math.min(0, open), Math.min(Math.max(0, open), value));
    }

    /** Moves the surface and tells the listeners what the move means. */
    private void moveTo(int newOffset) {
        newOffset = clamp(newOffset);
        // An unchanged offset returns before relayout and before any callback, so repeated values
        // produce no extra onUpdate calls.
        if (newOffset == offset) {
            return;
        }
        offset = newOffset;
        layoutChildren();
        invalidate();

        int open = openOffset();
        // Open needs exact equality with the open offset, so a value even 1 pixel short counts as
        // Middle.
        Status newStatus = offset == 0 ? Status.Close : (offset == open ? Status.Open : Status.Middle);
        Status oldStatus = status;
        status = newStatus;
        ArrayList<SwipeListener> listeners = new ArrayList<SwipeListener>(swipeListeners);
        // Each listener gets, in order, an optional onStartOpen or onStartClose, then onUpdate,
        // then an optional onOpen or onClose. A jump straight from Close to Open fires
        // onStartOpen, onUpdate and onOpen in this one call.
        for (SwipeListener l : listeners) {
            if (oldStatus == Status.Close && newStatus != Status.Close) {
                l.onStartOpen(this);
            } else if (oldStatus == Status.Open && newStatus != Status.Open) {
                l.onStartClose(this);
            }
            View surface = getSurfaceView();
            // These are the surface's left and top in this view's coordinates, so they include
            // padding and are not the raw offset.
            l.onUpdate(this, surface.getLeft(), surface.getTop());
            if (newStatus == Status.Open && oldStatus != Status.Open) {
                l.onOpen(this);
            } else if (newStatus == Status.Close && oldStatus != Status.Close) {
                l.onClose(this);
            }
        }
    }

    private void animateTo(int target) {
        cancelAnimation();
        target = clamp(target);
        // When the surface is already at the target, moveTo returns at once, so nothing animates
        // and no listener is called.
        if (target == offset) {
            moveTo(target);
            return;
        }
        // The animation starts from the current offset, so a release in mid-drag continues from
        // where the finger left the surface. Each frame passes through moveTo, which clamps the
        // value and fires the callbacks.
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(ANIMATION_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private boolean canDrag() {
        // When this is false, both touch handlers step aside. Intercept returns false and
        // onTouchEvent falls back to FrameLayout's handling.
        return bottomView != null && getSurfaceView() != null && openOffset() != 0 && isEnabled();
    }

    /** Starts a drag once the finger has moved past the slop along the drag axis. */
    private boolean checkStartDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        float along = isHorizontal() ? dx : dy;
        float across = isHorizontal() ? dy : dx;
        // Travel along the axis must pass the slop and also exceed the travel across it, which
        // leaves cross-axis scrolling to the parent. For example, with a slop of 8, dx 20 and dy 5
        // starts a horizontal drag, but dx 20 and dy 25 does not.
        if (Math.abs(along) > touchSlop && Math.abs(along) > Math.abs(across)) {
            dragging = true;
            cancelAnimation();
            ViewParent parent = getParent();
            if (parent != null) {
                // Stops a scrolling parent, such as a list, from taking the rest of the gesture
                // once the swipe has begun.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downOffset = offset;
        dragging = false;
        // A tracker left from an earlier gesture is recycled before a new one is obtained.
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canDrag()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                // Returning false on down lets children still receive the press. A later true from
                // checkStartDrag sends the rest of the gesture to onTouchEvent.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }
                return checkStartDrag(ev);
            default:
                // Up, cancel and other actions are kept only if a drag is under way.
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canDrag()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                // Claiming the down event, which no child took, makes this view receive the
                // following moves.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }
                if (dragging || checkStartDrag(ev)) {
                    float delta = isHorizontal() ? ev.getX() - downX : ev.getY() - downY;
                    // The delta is measured from the down point, not from the last move. For
                    // example, with the Left edge, a bottom width of 120 and a closed start, a 70
                    // pixel move gives offset 70 (Middle), and a 200 pixel move clamps to 120
                    // (Open).
                    moveTo(downOffset + (int) delta);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }
                if (dragging) {
                    // A cancel passes true, which zeroes the velocity so the decision rests on
                    // position alone.
                    release(ev.getActionMasked() == MotionEvent.ACTION_CANCEL);
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // An up with no drag before it counts as a tap.
                    onTap();
                }
                dragging = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return true;
            default:
                return true;
        }
    }

    /** Opens when flung towards open or let go past half way, else closes. */
    private void release(boolean cancelled) {
        float xvel = 0f;
        float yvel = 0f;
        if (!cancelled && velocityTracker != null) {
            // The velocities are in pixels per second.
            velocityTracker.computeCurrentVelocity(1000);
            xvel = velocityTracker.getXVelocity();
            yvel = velocityTracker.getYVelocity();
        }
        for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
            l.onHandRelease(this, xvel, yvel);
        }
        int open = openOffset();
        // Multiplying by the sign of the open offset makes a positive value always mean "towards
        // open". For example, with the Right edge the open offset is -120, so xvel -2000 gives
        // 2000 and the row opens.
        float towardsOpen = (isHorizontal() ? xvel : yvel) * Math.signum(open);
        boolean shouldOpen;
        if (towardsOpen > minFlingVelocity) {
            shouldOpen = true;
        } else if (towardsOpen < -minFlingVelocity) {
            shouldOpen = false;
        } else {
            // This uses integer division. With an open offset of 120, offset 61 opens, while
            // offset 60 closes because 60 > 60 is false.
            shouldOpen = Math.abs(offset) > Math.abs(open) / 2;
        }
        animateTo(shouldOpen ? open : 0);
    }

    /**
     * A tap closes an open row; on a closed row it is the row's click, passed to the list holding
     * it (the row takes the touch, so the list would not see the click itself).
     */
    private void onTap() {
        // Middle also counts as not closed, so a tap during an animation settles the row closed.
        if (status != Status.Close) {
            close(true);
            return;
        }
        ViewParent parent = getParent();
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(this);
            if (position != AdapterView.INVALID_POSITION) {
                // The click is reported with the row's adapter position and item id. A row the
                // list cannot place is ignored.
                list.performItemClick(this, position, list.getItemIdAtPosition(position));
            }
        } else {
            performClick();
        }
    }
}
