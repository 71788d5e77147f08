// Stand-in for the daimajia SwipeLayout library (not served by any registry here): only the members this app calls.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout whose last child is the surface and whose drag view (set by addDrag) is the bottom
 * view. Dragging the surface to the left reveals the bottom view at the right edge; letting go past
 * half its width opens the layout, otherwise it closes. Moves are immediate (no animation).
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Only LayDown exists here; the library also has PullOut.
     */
    public enum ShowMode { LayDown }

    /**
     * Only Right exists here; the library also has Left, Top and Bottom.
     */
    public enum DragEdge { Right }

    private final int mTouchSlop;
    private final List<SimpleSwipeListener> mListeners = new ArrayList<>();
    private ShowMode mShowMode = ShowMode.LayDown;
    private View mBottomView;
    private boolean mSwipeEnabled = true;
    private boolean mOpen;

    // How far the surface is moved to the left, between 0 and the bottom view's width.
    private float mOffset;
    private float mDownX;
    private float mDownY;
    private float mDownOffset;
    private boolean mDragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        // The mode is stored but never read; LayDown is always the layout.
        mShowMode = mode;
    }

    /** Sets the view shown at the given edge when the surface is dragged away. */
    public void addDrag(DragEdge edge, View child) {
        // The edge is ignored and a second call replaces the view, unlike the library, which keeps
        // one view per edge.
        mBottomView = child;
        requestLayout();
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void addSwipeListener(SimpleSwipeListener listener) {
        mListeners.add(listener);
    }

    public void open() {
        mOpen = true;
        setOffset(bottomWidth());
        for (SimpleSwipeListener listener : new ArrayList<>(mListeners)) {
            listener.onOpen(this);
        }
    }

    public void close() {
        close(true);
    }

    /** Closes the layout; moves are immediate, so smooth makes no difference here. */
    public void close(boolean smooth) {
        // Listeners hear nothing, unlike the library's onStartClose and onClose.
        mOpen = false;
        mDragging = false;
        setOffset(0);
    }

    private View surfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int bottomWidth() {
        return mBottomView != null ? mBottomView.getWidth() : 0;
    }

    private void setOffset(float offset) {
        mOffset = Math.max(0, Math.min(offset, bottomWidth()));
        View surface = surfaceView();
        if (surface != null && surface != mBottomView) surface.setTranslationX(-mOffset);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mBottomView != null) {
            // LayDown: the bottom view stays at the right edge, under the surface.
            int width = mBottomView.getMeasuredWidth();
            int r = getWidth() - getPaddingRight();
            mBottomView.layout(r - width, mBottomView.getTop(), r, mBottomView.getBottom());
        }
        setOffset(mOpen ? bottomWidth() : (mDragging ? mOffset : 0));
    }

    private boolean canSwipe() {
        return mSwipeEnabled && mBottomView != null && surfaceView() != mBottomView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) return super.onInterceptTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkStartDrag(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canSwipe()) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing below took the touch: keep it so the following moves arrive here.
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) checkStartDrag(ev);
                if (mDragging) setOffset(mDownOffset + (mDownX - ev.getX()));
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    if (mOffset > bottomWidth() / 2f) {
                        if (mOpen) setOffset(bottomWidth());
                        else open();
                    }
                    else {
                        close(true);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    setOffset(mOpen ? bottomWidth() : 0);
                }
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDownOffset = mOffset;
        mDragging = false;
    }

    // A drag starts once the touch has moved sideways past the touch slop, more than up or down.
    private boolean checkStartDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            // Measure from here so the surface does not jump by the slop.
            mDownX = ev.getX();
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }
}
