/*
 * Places every adapter item as a child in one row and scrolls by shifting all of them left by
 * mOffset. A data change, from setAdapter or the adapter's observer, sets mDataChanged and
 * requests layout; onLayout then rebuilds the item views, and each layout pass measures the
 * children and places each at its running x minus mOffset. Touches never reach the children:
 * onInterceptTouchEvent claims them, and the GestureDetector turns drags into offset changes and
 * taps or long presses into item events found by hit-testing the children.
 */
package com.weldator.lock.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Shows the adapter's item views side by side in one row and scrolls sideways when they are wider
 * than the view. A tap on an item goes to performItemClick, a long press to the
 * OnItemLongClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Starts true so the first layout builds the item views even before the adapter reports any
     * change.
     */
    private boolean mDataChanged = true;
    /**
     * How far the row is scrolled to the left, from 0 to mMaxOffset.
     */
    private int mOffset = 0;
    /**
     * Total width of the items minus the row's own width, or 0 when they fit; recomputed on each
     * layout pass.
     */
    private int mMaxOffset = 0;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down makes the detector's result true for the down event, so
                // this view keeps receiving the gesture; with false no scroll, tap or long press
                // would follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the new x, so dragging left adds to the
                // offset; the clamp keeps it within 0..mMaxOffset, e.g. offset 280, max 300 and
                // distanceX 50 give 300.
                mOffset = Math.max(0, Math.min(mMaxOffset, mOffset + (int) distanceX));
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Child index and adapter position coincide because onLayout adds one child per
                // adapter item, in order.
                int position = getPositionAt(e);
                if (position >= 0) {
                    performItemClick(getChildAt(position), position, mAdapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = getPositionAt(e);
                if (position >= 0 && getOnItemLongClickListener() != null) {
                    getOnItemLongClickListener().onItemLongClick(HorizontalListView.this,
                            getChildAt(position), position, mAdapter.getItemId(position));
                }
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Forces the item views to be rebuilt on the next layout, exactly as an adapter change
        // would.
        mDataObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        // Item views are made anew only when the data changed; a scroll just moves them.
        if (mDataChanged) {
            mDataChanged = false;
            removeAllViewsInLayout();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // Every item view is asked for with a null convertView, so each is built anew
                // rather than reused.
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // true keeps the add from requesting another layout while this one is running.
                addViewInLayout(child, -1, params, true);
            }
        }
        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Width is left unspecified so each item takes its natural width; height may not
            // exceed the row's.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            child.layout(x - mOffset, 0, x - mOffset + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // E.g. three items 200 wide in a 500-wide row end at x = 600, so mMaxOffset is 100.
        mMaxOffset = Math.max(0, x - (right - left));
        // When the items now end short of the current scroll, the offset is pulled back and
        // another layout places them with it, since this pass used the old offset.
        if (mOffset > mMaxOffset) {
            mOffset = mMaxOffset;
            requestLayout();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taps, long presses and drags are all the row's own.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * The position of the item under the event, or -1 when there is none.
     */
    private int getPositionAt(MotionEvent e) {
        // Hit rects are in this view's coordinates and already include the scroll shift, as the
        // event's x and y are, so no offset correction is needed; the first child containing the
        // point wins and a gap gives -1.
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getHitRect(rect);
            if (rect.contains((int) e.getX(), (int) e.getY())) {
                return i;
            }
        }
        return -1;
    }
}
