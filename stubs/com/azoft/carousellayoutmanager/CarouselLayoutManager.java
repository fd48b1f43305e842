/* Stand-in for CarouselLayoutManager (not served here): a horizontal RecyclerView layout manager
 * that lines the items up side by side, one item width apart, with the current (centre) item in
 * the middle of the list. Scrolling moves the centre between the first and the last item; after
 * every layout or scroll step the PostLayoutListener may transform each child by its distance
 * from the centre (in items). Every item is taken to have the first item's size. */
package com.azoft.carousellayoutmanager;

import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class CarouselLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    /** Transforms a laid-out child; positionToCenter is 0 for the centre item, -1 / 1 next to it. */
    public interface PostLayoutListener {
        void transformChild(View child, float positionToCenter, int orientation);
    }

    private final int mOrientation;
    private PostLayoutListener mPostLayoutListener;
    private int mItemWidth;
    private int mItemHeight;
    private int mScrollOffset;
    private int mPendingPosition = RecyclerView.NO_POSITION;

    /** Lays out horizontally whatever the orientation; circleLayout (endless wrapping) is not offered. */
    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        mOrientation = orientation;
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        mPostLayoutListener = postLayoutListener;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
        mItemWidth = 0;
        mScrollOffset = 0;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            mScrollOffset = 0;
            return;
        }
        if (mItemWidth == 0) {
            View first = recycler.getViewForPosition(0);
            addView(first);
            measureChildWithMargins(first, 0, 0);
            mItemWidth = Math.max(1, getDecoratedMeasuredWidth(first));
            mItemHeight = getDecoratedMeasuredHeight(first);
            removeAndRecycleView(first, recycler);
        }
        if (mPendingPosition != RecyclerView.NO_POSITION) {
            mScrollOffset = mPendingPosition * mItemWidth;
            mPendingPosition = RecyclerView.NO_POSITION;
        }
        mScrollOffset = Math.max(0, Math.min(mScrollOffset, maxScrollOffset(state)));
        fill(recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || mItemWidth == 0) {
            return 0;
        }
        int offset = Math.max(0, Math.min(mScrollOffset + dx, maxScrollOffset(state)));
        int consumed = offset - mScrollOffset;
        mScrollOffset = offset;
        fill(recycler, state);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                return -offsetFromCenter(view);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (mItemWidth == 0) {
            return null;
        }
        return new PointF(Math.signum(targetPosition * mItemWidth - mScrollOffset), 0f);
    }

    /** The adapter position of the item nearest the centre. */
    public int getCenterItemPosition() {
        return mItemWidth == 0 ? 0 : Math.round(mScrollOffset / (float) mItemWidth);
    }

    /** Pixels to scroll so that the nearest item sits exactly in the centre. */
    public int getOffsetToCenterItem() {
        return getCenterItemPosition() * mItemWidth - mScrollOffset;
    }

    private int offsetFromCenter(View view) {
        int childCenter = (getDecoratedLeft(view) + getDecoratedRight(view)) / 2;
        return childCenter - getWidth() / 2;
    }

    private int maxScrollOffset(RecyclerView.State state) {
        return Math.max(0, (state.getItemCount() - 1) * mItemWidth);
    }

    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - mItemHeight) / 2;
        int first = Math.max(0, (mScrollOffset - centerX) / mItemWidth - 1);
        int last = Math.min(state.getItemCount() - 1, (mScrollOffset + centerX) / mItemWidth + 1);
        for (int position = first; position <= last; position++) {
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int left = centerX + position * mItemWidth - mScrollOffset - mItemWidth / 2;
            layoutDecoratedWithMargins(child, left, top, left + mItemWidth, top + mItemHeight);
            if (mPostLayoutListener != null) {
                mPostLayoutListener.transformChild(child,
                        (position * mItemWidth - mScrollOffset) / (float) mItemWidth, mOrientation);
            }
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }
}
