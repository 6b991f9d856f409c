/*
 * Draws one extra header view over the list rows, with its content and position driven by the
 * adapter. The constructor installs an internal scroll listener that updates the header on every
 * scroll and then forwards the event to the caller's listener. onMeasure and onLayout size and
 * place the header, and dispatchDraw paints it after the rows so it lies on top.
 * configureHeaderView asks the adapter for a state for the first visible position: hidden, pinned
 * at the top, or shifted up by as much as the next group's first row overlaps it, fading as it
 * moves.
 */
package com.zaldevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header of the current group pinned at its top. The adapter implements
 * PinnedHeaderAdapter; the list updates the header itself whenever it scrolls or is laid out
 * (and still passes scroll events on to the listener set with setOnScrollListener).
 */
public class PinnedHeaderListView extends ListView {

    /** Adapter side of the pinned header. */
    public interface PinnedHeaderAdapter {
        /**
         * A state outside these three leaves the header's visibility as it was.
         */
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        /** The next group's first row touches the header and pushes it up. */
        int PINNED_HEADER_PUSHED_UP = 2;

        int getPinnedHeaderState(int position);

        /** Fills headerView for the group of position; alpha 0..255 fades it while pushed up. */
        void configurePinnedHeader(View headerView, int position, int alpha);
    }

    private static final int MAX_ALPHA = 255;

    private View mHeaderView;
    private boolean mHeaderVisible;
    private int mHeaderWidth;
    private int mHeaderHeight;
    private OnScrollListener mOnScrollListener;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super because the override below only stores the caller's listener, which would
        // leave the header without scroll updates.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                configureHeaderView(firstVisibleItem);
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The caller's listener is only forwarded to from the internal listener, so header updates
        // keep working.
        mOnScrollListener = l;
    }

    public void setPinnedHeader(View view) {
        mHeaderView = view;
        // No fading edge under the pinned header.
        if (mHeaderView != null) {
            // Removes the fading edge so rows under the header are not drawn faded.
            setFadingEdgeLength(0);
        }
        // Forces onMeasure and onLayout to size and place the new header.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // The header is not a child of the list, so the list measures it itself with its own
            // specs.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderWidth = mHeaderView.getMeasuredWidth();
            mHeaderHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeaderView != null) {
            // Puts the header back at the top-left, then refreshes its content for the current
            // first row.
            mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /** Updates the pinned header for the first visible row. */
    public void configureHeaderView(int position) {
        ListAdapter adapter = getAdapter();
        // Without a header, or with an adapter lacking the interface, nothing changes.
        if (mHeaderView == null || !(adapter instanceof PinnedHeaderAdapter)) {
            return;
        }
        PinnedHeaderAdapter headerAdapter = (PinnedHeaderAdapter) adapter;
        switch (headerAdapter.getPinnedHeaderState(position)) {
            case PinnedHeaderAdapter.PINNED_HEADER_GONE:
                mHeaderVisible = false;
                break;
            case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
                headerAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
                // The header is laid out again only after being pushed up, not on every scroll.
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
                }
                mHeaderVisible = true;
                break;
            case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
                View first = getChildAt(0);
                int y = 0;
                int alpha = MAX_ALPHA;
                // If the first row's bottom is above the header's bottom, the header shifts up and
                // fades; for example, a height of 60 and a bottom of 45 give y = -15 and alpha 255
                // * 45 / 60 = 191. The height check avoids dividing by zero.
                if (first != null && first.getBottom() < mHeaderHeight && mHeaderHeight > 0) {
                    y = first.getBottom() - mHeaderHeight;
                    alpha = MAX_ALPHA * (mHeaderHeight + y) / mHeaderHeight;
                }
                headerAdapter.configurePinnedHeader(mHeaderView, position, alpha);
                if (mHeaderView.getTop() != y) {
                    mHeaderView.layout(0, y, mHeaderWidth, mHeaderHeight + y);
                }
                mHeaderVisible = true;
                break;
            default:
                break;
        }
        // Redraws so dispatchDraw paints the new state.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible && mHeaderView != null) {
            // Drawn after super.dispatchDraw, so the header covers the rows.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}
