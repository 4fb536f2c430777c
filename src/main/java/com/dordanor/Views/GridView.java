/*
 * Lays out adapter-supplied item views as a scrolling grid of square cells inside an absolutely
 * positioned content layout. Views are created only for a window of indexes around the scroll
 * position, and views that leave the window go into per-type caches. Scroll, measure and size
 * changes all lead to recalculateFrames, which sizes the content, computes the window, places each
 * item, the header and the footer, and recycles whatever fell out of the window. A drag started
 * with startDrag lifts the touched and selected items into a stack that follows setDragMovement,
 * while the other items close the gap and a colored indicator marks the drop slot; endDrag asks
 * the adapter to move the items and renumbers the surviving views. Scroll listeners hear every
 * scroll, may absorb vertical deltas to move a header, and are told when scrolling ends;
 * mStartRange and both pooled Rects are shared scratch, valid only until the next call that uses
 * them.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import androidx.core.view.GestureDetectorCompat;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionSet;
import androidx.transition.TransitionValues;

import com.dordanor.Application;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map keys are adapter indexes. During a drag, an item's layout index is its adapter index minus
 * the number of moving items before it, and that is how the grid closes the gap the lifted items
 * leave.
 */
public class GridView extends ScrollView {
    /**
     * Returned by getPositionForView for a view outside the window, and stored in every view that
     * enters the cache.
     */
    public static final int POSITION_NONE = -1;
    private int mItemCount = 0;
    private int mColumnCount = 3;
    private int mPadding = 0;
    /**
     * Given in dp here; the constructor replaces it with the pixel value, so it holds pixels from
     * then on.
     */
    private int mDropIndicatorWidth = 12;
    /**
     * Added below the base content height by getContentHeight, so it leaves space between the last
     * row and the footer.
     */
    private int mExtraPadding;
    /**
     * Sole child of the ScrollView. Items, header, footer and drop indicator are all its children,
     * and they are positioned through setFrame and frameAnimation rather than by normal layout.
     */
    private AbsoluteLayout mContentView;

    /**
     * Measured in reloadVisibleItems; for wrap-content headers it includes twice mHeaderMargin.
     */
    private int mHeaderHeight;

    private View mHeaderView;
    private int mFooterHeight;

    private View mFooterView;
    /**
     * Handed out live by getSelectedIndexes; startDrag moves every entry into the moving set and
     * empties it.
     */
    private Set<Integer> mSelectedIndexes = new HashSet<Integer>();
    /**
     * View type to idle views of that type. Views are appended by enqueueUnusedItemView and taken
     * from the end by fetchItemViewAtIndex.
     */
    private Map<Integer, List<ItemView>> mCachedItemViews = new HashMap<Integer, List<ItemView>>();

    /**
     * Adapter index to attached, placed view. Moving items stay in here as well, and
     * recycleItemsNotInRange skips them.
     */
    private Map<Integer, ItemView> mVisibleItemViews = new HashMap<Integer, ItemView>();
    /**
     * Adapter index to view for the items being dragged. It is non-empty only between startDrag
     * and endDrag.
     */
    private Map<Integer, ItemView> mMovingItemViews = new HashMap<Integer, ItemView>();

    private View mDropIndicator = null;
    /**
     * Slot of the drop indicator: x is a column from 0 to mColumnCount, where mColumnCount means
     * after the last cell of row y. It is null while no slot is shown.
     */
    private Point mDropIndicatorPosition = null;
    /**
     * Last touch point of the drag, in the grid view's own coordinates, as read from the
     * MotionEvent.
     */
    private Point mDragPoint = null;

    /**
     * Together with mCurrentlyFling, decides when listeners get endScroll: a lifted finger ends
     * the scroll unless a fling is still running.
     */
    private boolean mCurrentlyTouching;
    private boolean mCurrentlyFling;

    /**
     * Scratch ranges. mStartRange is also overwritten by recalculateFrames, getPositionVisible,
     * reloadVisibleItems, recycleInvisibleItems and clear.
     */
    private IRange mStartRange = new IRange();
    private IRange mEndRange = new IRange();

    /**
     * Scratch rects written by frame calculations. Callers must copy out a result before the next
     * call that uses the same pool.
     */
    private Rect mRectPool = new Rect();
    private Rect mRectPool2 = new Rect();

    private List<OnScrollListener> mOnScrollListeners = new ArrayList<OnScrollListener>();
    private Adapter mAdapter;
    private int mHeaderMargin = 0;
    private boolean isDragActive = false;
    private boolean isDragScrolling = false;

    /**
     * When set, every grid item is drawn at DOWN_SCALE while a drag is active or any index is
     * selected.
     */
    private boolean isScalingOnSelection = false;
    /**
     * Forces the next layout pass to restart or cancel running frame animations; recalculateFrames
     * clears it at the end, so it affects only one pass.
     */
    private boolean mResetAnimations = false;
    /**
     * Duration for animated frame moves, where 0 keeps the animator's default. It is set after
     * startDrag and reset in endDrag.
     */
    private long mTransitionDuration = 0;

    private GestureDetectorCompat mGestureDetector = null;
    /**
     * Part of the last touch-driven delta that did not reach the scroll; overScrollBy adds it to
     * the next delta while a finger is down.
     */
    private int mLastHeaderMove = 0;

    /**
     * Gap between cells in dp, converted in the constructor.
     */
    private static final float GRID_PADDING = 3.0f;
    private static final int TRANSITION_DURATION = 100;
    private static final float DOWN_SCALE = 0.9f;


    public GridView(Context context) {
        this(context, null);
    }

    public GridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Defaults are 14dp of view padding on every side and 3dp between cells. sMovingItemBG is
     * static, so setting its border width here affects every ThumbView in the process.
     */
    public GridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Content can scroll through the padding area, and children may draw outside their bounds,
        // which matters for scaled and rotated items.
        setClipToPadding(false);
        setClipChildren(false);
        setWillNotDraw(true);

        mContentView = new AbsoluteLayout(context);
        mContentView.setWillNotDraw(true);
        // A ScrollView takes one child, so everything the grid shows lives inside mContentView.
        addView(mContentView);

        int gridPadding = UIUtils.dpToPxi(GRID_PADDING, context);
        setItemPadding(gridPadding);

        int p = UIUtils.dpToPxi(14, context);
        setPadding(p, p, p, p);

        mDropIndicatorWidth = (int)UIUtils.dpToPx(mDropIndicatorWidth, context);
        ThumbView.sMovingItemBG.setBorderWidth((int)UIUtils.dpToPx(2, context));

        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    public final int getColumnCount() {
        return mColumnCount;
    }

    /**
     * Values below 1 become 1. This also keeps the divisions by mColumnCount in the size and row
     * math away from zero.
     */
    public final void setColumnCount(int columnCount) {
        columnCount = Math.max(columnCount, 1);
        if (mColumnCount != columnCount) {
            mColumnCount = columnCount;
            requestLayout();
        }
    }

    /**
     * Returns the gap between cells, not the view padding. The layout math in this class calls
     * this accessor for the item gap.
     */
    @Deprecated
    public final int getPadding() {
        return mPadding;
    }

    public final int getItemPadding () {
        return mPadding;
    }

    public final void setItemPadding (int newPadding) {
        if (mPadding != newPadding) {
            mPadding = newPadding;
            requestLayout();
        }
    }

    /**
     * Supplies views and counts. getItemView receives a cached view of the same type, or null, and
     * must return a view, because its result is used straight away. getItemViewType must be stable
     * for an index, since it is asked twice per fetch. getFooterHeight is clamped at 0. moveItems
     * receives the moved indexes in ascending order and a target no greater than the count of
     * items left in place.
     */
    public abstract static class Adapter {
        public abstract ItemView getItemView(GridView grid, int index, ItemView view, ViewGroup parent);
        public abstract int getItemCount(GridView grid);

        public int getItemViewType(GridView grid, int index) {
            return 0;
        }

        public View getFooterView(GridView grid) { return null; }

        public int getHeaderHeight(GridView grid) { return 0; }
        public int getFooterHeight(GridView grid) { return 0; }

        public void moveItems(List<Integer> indexes, int location) {}
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Reloads only for a different instance; an adapter whose data changed needs an explicit
     * reload().
     */
    public void setAdapter(Adapter adapter) {
        if (mAdapter != adapter) {
            mAdapter = adapter;
            reload();
        }
    }

    /**
     * Re-reads the count, header and footer, rebinding every non-moving view through the adapter.
     */
    public void reload() {
        reloadVisibleItems();
    }

    /**
     * Visible views outside the zero range first go to the caches. The first loop then detaches
     * the remaining visible views, and the second detaches every cached view and drops the lists,
     * so later fetches get fresh views from the adapter.
     */
    public void clear() {
        mStartRange.set(0, 0);
        recycleItemsNotInRange(mStartRange);
        for (ItemView iv : mVisibleItemViews.values()) {
            iv.onRecycled();
            mContentView.removeView(iv);
            mVisibleItemViews.remove(iv);
        }
        mVisibleItemViews.clear();

        for (List<ItemView> l : mCachedItemViews.values()) {
            for (ItemView iv : l) {
                iv.onRecycled();
                mContentView.removeView(iv);
            }
            l.clear();
        }
        mCachedItemViews.clear();
    }

    public enum ScrollPosition {
        Top, Bottom, Center
    }

    /**
     * Width inside the view padding, minus the gaps between columns, split evenly with the
     * remainder dropped. For example, width 1080, padding 42 on each side, 3 columns and gap 9
     * give (1080 − 84 − 18) / 3 = 326. Before measurement this is zero or negative.
     */
    public int getItemSize() {
        int totalXP = Math.max(mColumnCount - 1, 0) * mPadding;
        int width   = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight()) - totalXP;
        return width / mColumnCount;
    }

    public void setExtraPadding(int extraPadding) {
        mExtraPadding = extraPadding;
        recalculateFrames();
    }

    public int getContentHeight() {
        return getBaseContentHeight() + mExtraPadding;
    }

    /**
     * Rows times item size, plus the gaps between rows, plus the header and footer each followed
     * by one gap. For example, 7 items in 3 columns give 3 rows: 3·326 + 2·9 = 996, and a 200
     * header adds 209. With no rows it returns 0, so header and footer heights are not counted
     * then either.
     */
    public int getBaseContentHeight() {
        int rowCount = calcRowCount();
        if (rowCount == 0) {
            return 0;
        }

        int currHeight = 0;
        currHeight += rowCount * getItemSize() + Math.max(rowCount - 1, 0) * getPadding();
        if (mHeaderHeight > 0) {
            currHeight += mHeaderHeight + getPadding();
        }
        if (mFooterHeight > 0) {
            currHeight += mFooterHeight + getPadding();
        }
        return currHeight;
    }

    /**
     * Animated relayout, so a change to the selected set shows up as items shrinking to or growing
     * back from DOWN_SCALE.
     */
    public void scaleOnSelection () {
        recalculateFrames(true);
    }

    private void recalculateFrames () {
        recalculateFrames(false);
    }

    /**
     * The content is sized first, so the scroll range matches the new layout before items are
     * placed. The window is computed into mStartRange, items in it are placed, and views outside
     * the same window at the current scroll are recycled.
     */
    private void recalculateFrames(boolean animate) {
        int contentHeight = getContentHeight();
        // The height is clamped so that an unmeasured grid, with a negative item size, cannot give
        // the content a negative height.
        mContentView.setFixedSize(-1, Math.max(contentHeight, 0));

        IRange currentRange = mStartRange;
        getVisibleRangeAtOffset(getScrollY(), currentRange);

        layoutItemsInRange(currentRange, animate);
        recycleInvisibleItems();

        if (mHeaderView != null) {
            // The header frame is trimmed by the margin. With margin 20 and height 200 it gets 20
            // and 180. The second value never falls below the first when the margin exceeds half
            // the height.
            int movedHeaderAmount = Math.min(mHeaderMargin, mHeaderHeight);
            mContentView.setFrame(mHeaderView, 0, movedHeaderAmount, mContentView.getWidth(), Math.max(movedHeaderAmount, mHeaderHeight - mHeaderMargin));
        }
        if (mFooterView != null) {
            // The footer fills the last mFooterHeight of the content, which includes
            // mExtraPadding, so any extra padding sits between the grid and the footer.
            mContentView.setFrame(mFooterView, 0, contentHeight - mFooterHeight, mContentView.getWidth(), contentHeight);
        }
        mResetAnimations = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        recalculateFrames();
    }

    @Override
    protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        IRange startRange = mStartRange;
        IRange endRange = mEndRange;

        getVisibleRangeAtOffset(oldt, startRange);
        getVisibleRangeAtOffset(t, endRange);

        if (!startRange.equals(endRange)) {
            recalculateFrames();
        }
        for (OnScrollListener listener : mOnScrollListeners) {
            listener.onScroll(this, l, t, oldl, oldt);
        }

        // The scroll counts as finished on a step under 2 pixels, at the bottom (view height plus
        // offset reaches the content height), or at the top. endScroll may then fire on several
        // consecutive scrolls.
        if (Math.abs(t - oldt) < 2 || getBottom() + t - getTop() >= getContentHeight() || t == 0) {
            if (!mCurrentlyTouching) {
                for (OnScrollListener listener : mOnScrollListeners)
                    listener.endScroll();
            }
            mCurrentlyFling = false;
        }
    }

    /**
     * Only indexes in the current window have a view; others give null. Moving items are included.
     */
    public final ItemView getItemViewAtPosition(int position) {
        return mVisibleItemViews.get(position);
    }

    /**
     * Linear search over the window; a cached or detached view gives POSITION_NONE.
     */
    public int getPositionForView (ItemView view) {
        for (Map.Entry<Integer, ItemView> entry : mVisibleItemViews.entrySet()) {
            if (entry.getValue() == view) {
                return entry.getKey();
            }
        }
        return GridView.POSITION_NONE;
    }

    /**
     * The rect comes from grid math rather than from a view, so it works for indexes outside the
     * window. It ignores drag offsets and scaling. The content view's screen location already
     * reflects the scroll.
     */
    public void getScreenRectForPosition(int position, Rect rect) {
        frameForIndex(position, rect);
        int[] loc = {0, 0};
        mContentView.getLocationOnScreen(loc);
        rect.offset(loc[0], loc[1]);
    }

    /**
     * Goes through mRectPool, so any rect a caller still holds from that pool is overwritten.
     */
    public void getScreenRectForPosition(int position, RectF rect) {
        Rect r = mRectPool;
        getScreenRectForPosition(position, r);
        rect.set(r);
    }

    /**
     * Target offset is the cell top in ScrollView coordinates. For Center, a cell top of 1000 with
     * content top 42, view height 1800 and cell 326 gives 1042 − 737 = 305. ScrollView clamps the
     * result to the scroll range.
     */
    public void scrollToPosition(final int pos, final ScrollPosition where, boolean animate) {
        Rect r = mRectPool;
        frameForIndex(pos, r);
        int currentY = r.top + mContentView.getTop();
        switch (where) {
            case Top: {
                currentY -= getPadding();
                break;
            }
            case Center: {
                currentY -= (getHeight() - r.height()) / 2;
                break;
            }
            case Bottom: {
                // Places the cell so its bottom, plus one gap, sits just above the bottom padding.
                currentY -= getHeight() - (r.height() + getPadding()) - getPaddingBottom();
                break;
            }
        }

        if (animate) {
            smoothScrollTo(getScrollX(), currentY);
        } else {
            scrollTo(getScrollX(), currentY);
        }
    }

    /**
     * Works on layout indexes, so during a drag it must be given the gap-closed index, as
     * layoutItemsInRange does.
     */
    public int rowForPosition(int position) {
        return position / getColumnCount();
    }

    /**
     * Uses the range before the five-row margin is added. That range still starts one row above
     * the first visible row and adds a row during drags, so the answer is approximate. The call
     * overwrites mStartRange.
     */
    public boolean getPositionVisible(int position) {
        IRange range = mStartRange;
        getMinimumVisibleRangeAtOffset(getScrollY(), range);
        return range.contains(position);
    }

    /**
     * Fetches or creates the view for position even outside the window and sets its unscaled grid
     * frame before asking for the global visible rect. It returns the visible share of the cell's
     * height, or 0 when none shows.
     */
    public float getVisibleAreaOfPosition(int position) {
        Rect intersectionRect = mRectPool;
        Rect targetFrameRect = mRectPool2;

        ItemView iv = fetchItemViewAtIndex(position);
        frameForIndex(position, targetFrameRect);
        mContentView.setFrame(iv, targetFrameRect);
        if (iv.getGlobalVisibleRect(intersectionRect)) {
            return intersectionRect.height() / (float)targetFrameRect.height();
        }
        return 0;
    }

    /**
     * The first row comes from the offset past the top padding and header, divided by the row
     * stride, and the row count from the view height over the stride rounded up. For example,
     * offset 1000, padding 42, no header and stride 335 give row 2 and 6 rows; the range starts
     * one row earlier at index 3 with length 18, or 21 while dragging.
     */
    private void getMinimumVisibleRangeAtOffset(int offset, IRange rangeOut) {
        int columnCount = mColumnCount;
        int itemSize = getItemSize();
        int firstRow = (int) Math.floor(Math.max(offset - getPaddingTop() - mHeaderHeight, 0) / (float) (itemSize + mPadding));
        int visibleHeightInRows = (int) Math.ceil(getHeight() / (float) (itemSize + mPadding));

        int firstIndex = (firstRow - 1) * columnCount;
        // Moving items with an index below the start no longer occupy a cell, so each one pushes
        // the start of the window one adapter index further.
        for (Integer index : mMovingItemViews.keySet()) {
            if (index < firstIndex) {
                ++firstIndex;
            }
        }

        rangeOut.setPosition(firstIndex);
        rangeOut.setLength(columnCount * (visibleHeightInRows + (isDragActive ? 1 : 0)));
    }

    /**
     * Turns view coordinates into a layout index: x loses the start padding, and y gains the
     * scroll and loses the top padding and header. For example, x 400 and y 300 at scroll 0 with
     * padding 42 and stride 335 give column 1, row 0, index 1.
     */
    private int getItemIndexForPosition(float x, float y) {
        x -= getPaddingStart();
        y += getScrollY();
        int columnCount = mColumnCount;
        int itemSize = getItemSize();
        int rowIdx = (int) Math.floor(Math.max(y - getPaddingTop() - (mHeaderView != null && mHeaderHeight > 0 ? mHeaderHeight + mPadding : 0), 0) / (float)(itemSize + mPadding));
        int colIdx = (int) Math.floor(Math.max(x, 0) / (float)(itemSize + mPadding));

        return columnCount * rowIdx + colIdx;
    }

    /**
     * Widens the minimum range by five rows of indexes and by the moving count, so views exist
     * slightly beyond the screen. capTo then applies the item count.
     */
    private final void getVisibleRangeAtOffset(int offset, IRange rangeOut) {
        getMinimumVisibleRangeAtOffset(offset, rangeOut);

        rangeOut.expandBy(mColumnCount * 5);
        rangeOut.expandBy(mMovingItemViews.size());

        rangeOut.capTo(mItemCount);
    }


    /**
     * Places every non-moving item of the range at its gap-closed cell. Items in the drop
     * indicator's row are pushed aside. Otherwise an item is snapped, or animated when asked, back
     * to a plain resting state.
     */
    private final void layoutItemsInRange(IRange range, boolean animate) {
        Rect frame = mRectPool;
        // For example, with scaling enabled and one selected index, every cell is drawn at 0.9 of
        // its size.
        float scale = isScalingOnSelection ? (isDragActive || getSelectedIndexes().size() > 0 ? DOWN_SCALE : 1f) : 1f;

        int offset = 0;
        // Moving indexes before the range only shift the layout index; the ones inside are skipped
        // as the loop reaches them.
        Set<Integer> availablePositions = new HashSet<Integer>(mMovingItemViews.keySet());
        for (Integer i : mMovingItemViews.keySet()) {
            if (i < range.getPosition()) {
                ++offset;
                availablePositions.remove(i);
            }
        }

        for (int i = range.getPosition(); i < range.getMax(); ++i) {
            // moving items are laid out separately and leave no gap in the grid
            if (availablePositions.contains(i)) {
                ++offset;
                availablePositions.remove(i);
                continue;
            }

            // For example, with items 2 and 5 moving, adapter indexes 3, 4 and 6 land in cells 2,
            // 3 and 4.
            int layoutIndex = i - offset;
            frameForIndex(layoutIndex, frame);
            ItemView iv = fetchItemViewAtIndex(i);
            scaleFrame(frame, scale);

            // Cells before the indicator slot shift left and the others right by three gaps. At a
            // row edge the shift doubles: with gap 9 that is ±27, or ±54 at column 0 or past the
            // last column.
            if (isDragActive && !isDragScrolling && mDropIndicatorPosition != null && mDropIndicatorPosition.y == rowForPosition(layoutIndex)) {
                int step = getPadding() * (layoutIndex < mDropIndicatorPosition.y * mColumnCount + mDropIndicatorPosition.x ? -3 : 3);
                if (mDropIndicatorPosition.x == 0 || mDropIndicatorPosition.x == mColumnCount)
                    step *= 2;
                frame.left += step;
                frame.right += step;

                // An animation is started only when none is running or a reset was asked for, so
                // repeated drag layouts do not keep restarting it.
                if (mContentView.getFrameAnimation(iv) == null || mResetAnimations) {
                    ObjectAnimator anim = mContentView.frameAnimation(iv, frame);
                    if (anim != null) {
                        anim.setDuration(TRANSITION_DURATION);
                        anim.start();
                    }
                }
            } else {
                // A view that was never placed still has left and right at zero.
                boolean justCreated = (iv.getLeft() + iv.getRight() == 0);
                if (!animate || justCreated) {
                    ObjectAnimator animation = mContentView.getFrameAnimation(iv);
                    // Under a reset a running move is cancelled, so the view jumps straight to its
                    // new frame.
                    if (mResetAnimations && animation != null) {
                        animation.cancel();
                        animation = null;
                    }
                    if (animation == null) {
                        mContentView.setFrame(iv, frame);

                        if (justCreated) {
                            iv.setAlpha(0.f);
                            animation = ObjectAnimator.ofFloat(iv, "alpha", 1f);
                            UIUtils.retainAnimatorTarget(animation);
                            // The fade-in waits one default animator duration before starting.
                            animation.setStartDelay(animation.getDuration());
                            animation.start();
                        }
                    }
                } else {
                    // Same guard as in the indicator row, with the drag duration applied when one
                    // is set.
                    if (mContentView.getFrameAnimation(iv) == null || mResetAnimations) {
                        ObjectAnimator anim = mContentView.frameAnimation(iv, frame);
                        if (anim != null) {
                            if (mTransitionDuration > 0) {
                                anim.setDuration(mTransitionDuration);
                            }
                            UIUtils.retainAnimatorTarget(anim);
                            anim.start();
                        }
                    }

                    // The rotation, drawable padding and alpha set on dragged items by
                    // layoutMovingItems are animated back to rest here, once those items rejoin
                    // the grid.
                    if (iv.getRotation() != 0) {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(iv, "rotation", 0);
                        UIUtils.retainAnimatorTarget(animation);
                        animation.start();
                    }

                    if (iv instanceof ThumbView) {
                        DrawableView dv = ((ThumbView) iv).getDrawableView();
                        // layoutMovingItems sets all four paddings equal, so checking the left one
                        // is enough to find a styled item.
                        if (dv.getPaddingLeft() != 0) {
                            int[][] paddingValues = new int[2][4];
                            paddingValues[0][0] = dv.getPaddingLeft();
                            paddingValues[0][1] = dv.getPaddingTop();
                            paddingValues[0][2] = dv.getPaddingRight();
                            paddingValues[0][3] = dv.getPaddingBottom();
                            paddingValues[1][0] = 0;
                            paddingValues[1][1] = 0;
                            paddingValues[1][2] = 0;
                            paddingValues[1][3] = 0;
                            ObjectAnimator animation = ObjectAnimator.ofMultiInt(dv, "padding", paddingValues);
                            UIUtils.retainAnimatorTarget(animation);
                            animation.start();
                        }
                    }

                    if (iv.getAlpha() != 1.0f) {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(iv, "alpha", 1);
                        UIUtils.retainAnimatorTarget(animation);
                        animation.start();
                    }
                }
            }
        }
    }

    /**
     * Shrinks the rect around its center by a margin taken from the item size, not from the rect.
     * With size 326 and scale 0.9 the margin is 16.3, so top 100 becomes 116 and bottom 426
     * becomes 409 after the int casts.
     */
    private void scaleFrame(Rect frame, float scale) {
        if (scale == 1f) {
            return;
        }
        float xmove = getItemSize() * (1f-scale)/2f;
        frame.top = (int) (frame.top + xmove);
        frame.bottom = (int) (frame.bottom - xmove);
        frame.left = (int) (frame.left + xmove);
        frame.right = (int) (frame.right - xmove);
    }

    /**
     * Stacks every moving item on one frame centered on the drag point. The touch y plus scroll
     * minus top padding, and x minus start padding, give content coordinates. Moving items must be
     * ThumbViews, because of the casts.
     */
    private void layoutMovingItems(boolean animated) {

        float scale = DOWN_SCALE;

        int itemSize = getItemSize();
        int offset = itemSize / 2;

        List<Integer> sortedMovingKeySet  = new ArrayList<Integer>(mMovingItemViews.keySet());
        // Highest index first: it gets the counter and no tilt, the next two tilt by 15 and 30
        // degrees, and the fourth and later fade out.
        Collections.sort(sortedMovingKeySet, Collections.<Integer>reverseOrder());

        int movingOffset = getScrollY() - getPaddingTop();
        int leftPadding = getPaddingStart();
        Rect frame = mRectPool;
        frame.top = movingOffset + mDragPoint.y - offset;
        frame.left = mDragPoint.x - leftPadding - offset;
        frame.bottom = movingOffset + mDragPoint.y + offset;
        frame.right = mDragPoint.x - leftPadding + offset;

        scaleFrame(frame, scale);
        // Same 2dp as the border width the constructor gives sMovingItemBG.
        int pad = (int) UIUtils.dpToPx(2, getContext());
        int i = 0;
        int tilt = 0;
        for (Integer idx : sortedMovingKeySet) {
            ThumbView itemView = (ThumbView) mMovingItemViews.get(idx);
            itemView.setSelected(false);

            DrawableView dv = itemView.getDrawableView();
            dv.setClipToPadding(true);
            dv.setBackground(ThumbView.sMovingItemBG);
            if (animated) {
                if (i > 2) {
                    ObjectAnimator animation = ObjectAnimator.ofFloat(itemView, "alpha", itemView.getAlpha(), 0);
                    UIUtils.retainAnimatorTarget(animation);
                    animation.start();
                } else {
                    if (tilt == 0) {
                        itemView.showCounter(sortedMovingKeySet.size());
                    } else {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(itemView, "rotation", 0, tilt);
                        UIUtils.retainAnimatorTarget(animation);
                        animation.start();
                    }
                }

                ObjectAnimator anim = mContentView.frameAnimation(itemView, frame);
                if (anim != null) {
                    anim.start();
                }
                int[][] paddingValues = new int[2][4];
                paddingValues[0][0] = dv.getPaddingLeft();
                paddingValues[0][1] = dv.getPaddingTop();
                paddingValues[0][2] = dv.getPaddingRight();
                paddingValues[0][3] = dv.getPaddingBottom();
                paddingValues[1][0] = pad;
                paddingValues[1][1] = pad;
                paddingValues[1][2] = pad;
                paddingValues[1][3] = pad;
                ObjectAnimator padAnim = ObjectAnimator.ofMultiInt(dv, "padding", paddingValues);
                UIUtils.retainAnimatorTarget(padAnim);
                padAnim.start();
            } else {
                // Without animation the frame is set only when no frame animation is running, so
                // the pickup animation from startDrag is not cut short.
                if (mContentView.getFrameAnimation(itemView) == null) {
                    mContentView.setFrame(itemView, frame);
                    dv.setPadding(pad, pad, pad, pad);
                }
            }

            i++;
            tilt += 15;
        }

        // Brought to the front in ascending order, so the highest index, the untilted one with the
        // counter, ends up on top.
        Collections.sort(sortedMovingKeySet);
        for (Integer idx : sortedMovingKeySet) {
            ThumbView itemView = (ThumbView) mMovingItemViews.get(idx);
            itemView.bringToFront();
        }
    }

    /**
     * Maps a drag point to an insertion slot among the non-moving items, or -1 when the point is
     * over the middle of an item. It also replaces the indicator view whenever the slot changes.
     */
    private int calculateDropIndicatorIdx(int dragX, int dragY) {
        int itemSize = getItemSize();

        int row = Math.max((getScrollY() + dragY - getPaddingTop() - (mHeaderView != null && mHeaderHeight > 0 ? mHeaderHeight + getPadding() : 0)), 0) / (getPadding() + itemSize);
        dragX -= getPaddingStart();
        int col = dragX / (getPadding() + itemSize);
        int rawIdx = row * mColumnCount + col;
        // A point past the right edge lands in the last column of the row.
        if (col == mColumnCount) {
            --rawIdx;
        }

        Rect lastRowRect = new Rect();
        frameForIndex(rawIdx, lastRowRect);
        // Horizontal center of the cell under the point. For example, with stride 335 and size
        // 326, x 350 falls in column 1, centered at 498.
        final int rowCenter = (lastRowRect.left + lastRowRect.right) / 2;
        int safeIdx = mAdapter.getItemCount(this) - mMovingItemViews.size();
        // Within a quarter item of a stationary cell's center there is no slot. With size 326, x
        // 480 returns -1 there, while x 350 is 148 away and keeps slot 1, before that cell.
        if (rawIdx < safeIdx && Math.abs(rowCenter - dragX) < itemSize / 4) {
            if (mDropIndicator != null) {
                final View v = mDropIndicator;
                mDropIndicator.animate().scaleX(0.f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mContentView.removeView(v);
                    }
                }).setDuration(TRANSITION_DURATION).start();
            }

            mDropIndicator = null;
            mDropIndicatorPosition = null;
            return -1;
        }

        if (dragX > rowCenter) {
            ++rawIdx;
        }

        // The slot never goes past the number of items that stay in place.
        rawIdx = Math.min(rawIdx, safeIdx);

        row = rawIdx / mColumnCount;
        col = rawIdx - row * mColumnCount;

        // Passing the center of a row's last cell wraps to column 0 of the next row. It is
        // recorded instead as column mColumnCount of the row before, so the indicator draws at the
        // right edge.
        if (col == 0 && dragX > rowCenter) {
            --row;
            col = mColumnCount;
        }

        View prevDropIndicator = mDropIndicator;

        // A new indicator view is added at child index 0, under the items, and the old one shrinks
        // away and is removed when its animation ends.
        if (mDropIndicatorPosition == null || mDropIndicatorPosition.x != col || mDropIndicatorPosition.y != row) {
            mDropIndicator = new View(getContext());
            mDropIndicator.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
            mContentView.addView(mDropIndicator, 0);

            if (prevDropIndicator != null) {
                final View v = prevDropIndicator;
                prevDropIndicator.animate().scaleX(0.f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mContentView.removeView(v);
                    }
                }).setDuration(TRANSITION_DURATION).start();
            }

            mDropIndicatorPosition = new Point(col, row);
        }

        return rawIdx;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (mCurrentlyTouching) {
            deltaY += mLastHeaderMove;
        }
        mLastHeaderMove = 0;

        int dyConsumed = deltaY;
        if (deltaY < 0 && getScrollY() > 0) {
            if (getScrollY() + deltaY > 0) {
                return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            } else {
                dyConsumed = deltaY + getScrollY();
                super.overScrollBy(deltaX, -getScrollY(), scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            }
        }

        for (OnScrollListener listener : mOnScrollListeners) {
            dyConsumed = listener.scrollHeader(dyConsumed);
        }

        if (mCurrentlyTouching) {
            mLastHeaderMove = deltaY - dyConsumed;
        }

        // When the listeners take all of it, nothing scrolls and true is reported.
        if (dyConsumed == 0) {
            return true;
        }

        return super.overScrollBy(deltaX, dyConsumed, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * Returns true when the indicator vanished or moved, which tells the caller the items around
     * it need a new layout.
     */
    private boolean layoutDropIndicator() {
        Point originalIndicatorIdx = mDropIndicatorPosition;

        int dropIdx = calculateDropIndicatorIdx(mDragPoint.x, mDragPoint.y);
        if (mDropIndicatorPosition == null && originalIndicatorIdx != null)
            return true;

        if (mDropIndicatorPosition != null && !mDropIndicatorPosition.equals(originalIndicatorIdx)) {
            Rect indicatorFrame = mRectPool;
            if (mDropIndicatorPosition.x == mColumnCount) {
                frameForIndex(dropIdx - 1, indicatorFrame);
            } else {
                frameForIndex(dropIdx, indicatorFrame);

                // The indicator is centered on the gap before the cell: right edge at cell left
                // plus (width − gap) / 2. With width 36 and gap 9 that is left + 13, and at column
                // 0 it moves a further 22 to stay inside the row.
                indicatorFrame.right = indicatorFrame.left + (mDropIndicatorWidth - getPadding()) / 2;
                if (mDropIndicatorPosition.x == 0) {
                    indicatorFrame.right += (mDropIndicatorWidth + getPadding()) / 2;
                }
            }
            indicatorFrame.left = indicatorFrame.right - mDropIndicatorWidth;
            // Trimmed vertically by the same margin scaleFrame uses, so it matches down-scaled
            // items.
            int indicatorPadding = (int)(getItemSize() * (1.f - DOWN_SCALE) / 2.f);
            indicatorFrame.top += indicatorPadding;
            indicatorFrame.bottom -= indicatorPadding;
            mContentView.setFrame(mDropIndicator, indicatorFrame);

            mDropIndicator.setScaleX(0.f);
            ObjectAnimator animation = ObjectAnimator.ofFloat(mDropIndicator, "scaleX", 1.f);
            UIUtils.retainAnimatorTarget(animation);
            animation.setDuration(TRANSITION_DURATION);
            animation.start();
            return true;
        }
        return false;
    }

    /**
     * Reuses the view already at the index; otherwise it takes the newest cached view of the
     * index's type for the adapter to bind or replace. The result is attached, if needed, recorded
     * in the window and made visible again, since cached views are GONE.
     */
    private ItemView fetchItemViewAtIndex(int index) {
        ItemView iv = mVisibleItemViews.get(index);
        if (iv != null) {
            iv.setPosition(index);
            return iv;
        }

        int type = mAdapter.getItemViewType(this, index);
        List<ItemView> cachedViewsList = mCachedItemViews.get(type);
        if (cachedViewsList != null && cachedViewsList.size() > 0) {
            iv = cachedViewsList.get(cachedViewsList.size() - 1);
            cachedViewsList.remove(cachedViewsList.size() - 1);
        }

        iv = mAdapter.getItemView(this, index, iv, this);
        iv.setPosition(index);
        iv.setType(mAdapter.getItemViewType(this, index));
        if (iv.getParent() != mContentView)
            mContentView.addView(iv);

        mVisibleItemViews.put(index, iv);
        iv.setVisibility(View.VISIBLE);

        return iv;
    }

    /**
     * Pure grid math in content coordinates, independent of scroll, drag and scale. For example,
     * index 4 in 3 columns with size 326, gap 9 and a 200 header gives row 1, top 544 and left
     * 335.
     */
    private final void frameForIndex(int index, Rect out) {
        int i = 0;
        int itemSize = getItemSize();
        int padding = getPadding();
        int columnCount = mColumnCount;
        if (mHeaderView != null && mHeaderHeight > 0)
            i = mHeaderHeight + padding;

        int row = index / columnCount;
        out.top = row * (itemSize + padding) + i;
        out.left = (index % columnCount) * (itemSize + padding);
        out.bottom = out.top + itemSize;
        out.right = out.left + itemSize;
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * The margin is stored before the header is attached because reloadVisibleItems reads it when
     * measuring.
     */
    public void setHeaderView(View headerView, int headerMargin) {
        mHeaderMargin = headerMargin;
        setHeaderView(headerView);
    }

    /**
     * Adding or replacing a header takes effect immediately but does not remeasure; its height
     * enters the frames at the next reload. Removing a header animates instead.
     */
    public void setHeaderView(final View headerView) {
        final View prevHeaderView = mHeaderView;
        if (headerView != prevHeaderView) {
            if (prevHeaderView != null) {
                if (headerView == null) {
                    // The header's layout height shrinks to 1, and each step reloads, so
                    // reloadVisibleItems measures the fixed height exactly and the grid slides up
                    // with it.
                    ValueAnimator animator = ValueAnimator.ofInt(mHeaderHeight, 1);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            // If another header was set during the animation, the old one is only
                            // detached.
                            if (!prevHeaderView.equals(mHeaderView)) {
                                mContentView.removeView(prevHeaderView);
                                return;
                            }

                            Integer height = (Integer) valueAnimator.getAnimatedValue();
                            if (height == 1) {
                                mContentView.removeView(prevHeaderView);
                                mHeaderView = null;
                            } else {
                                prevHeaderView.getLayoutParams().height = height;
                            }
                            reload();
                        }
                    });
                    animator.start();
                    return;
                } else
                    mContentView.removeView(prevHeaderView);
            }

            mHeaderView = headerView;
            if (mHeaderView != null) {
                mContentView.addView(mHeaderView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    public View getFooterView() {
        return mFooterView;
    }

    private void setFooterView(View footerView) {
        View lastFooter = mFooterView;
        if (footerView != lastFooter) {
            if (lastFooter != null) {
                mContentView.removeView(lastFooter);
            }

            mFooterView = footerView;
            if (mFooterView != null) {
                mContentView.addView(mFooterView);
            }
        }
    }

    /**
     * Every non-moving view is recycled first, so the adapter rebinds all items. A header with a
     * fixed height is measured exactly; a wrap-content one is measured unbounded and gains twice
     * the margin. The width limit is the content width, which is 0 before layout.
     */
    private void reloadVisibleItems() {
        IRange range = mStartRange;
        range.set(0, 0);
        recycleItemsNotInRange(range);

        if (mAdapter != null) {
            mItemCount = mAdapter.getItemCount(this);
            mHeaderHeight = 0;
            if (mHeaderView != null) {
                int heightMeasureSpec;
                boolean hasFixedHeight = (mHeaderView.getLayoutParams().height >= 0);
                if (hasFixedHeight) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeaderView.getLayoutParams().height,
                            MeasureSpec.EXACTLY);
                } else {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                }
                int widthMeasureSpec = MeasureSpec.makeMeasureSpec(mContentView.getWidth(), MeasureSpec.AT_MOST);
                mHeaderView.measure(widthMeasureSpec, heightMeasureSpec);
                mHeaderHeight = mHeaderView.getMeasuredHeight() + (hasFixedHeight ? 0 : mHeaderMargin * 2);
            }

            setFooterView(mAdapter.getFooterView(this));
            mFooterHeight = Math.max(0, mAdapter.getFooterHeight(this));
        } else {
            mItemCount = 0;

            if (mHeaderView != null) {
                mContentView.removeView(mHeaderView);
                mHeaderView = null;
            }
            mHeaderHeight = 0;

            setFooterView(null);
            mFooterHeight = 0;
        }

        recalculateFrames();
    }

    /**
     * The iterator removal allows entries to be dropped during the walk. Moving items are kept
     * even outside the range.
     */
    private void recycleItemsNotInRange(IRange range) {
        Iterator<Map.Entry<Integer, ItemView>> iterator = mVisibleItemViews.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ItemView> entry = iterator.next();
            int index = entry.getKey();
            if (!range.contains(index) && !mMovingItemViews.containsKey(index)) {
                ItemView itemView = entry.getValue();
                enqueueUnusedItemView(itemView);
                iterator.remove();
            }
        }
    }

    private void recycleInvisibleItems() {
        IRange range = mStartRange;
        getVisibleRangeAtOffset(getScrollY(), range);

        recycleItemsNotInRange(range);
    }

    /**
     * The view stays a child of the content view but is hidden, unpositioned and told it was
     * recycled, until fetchItemViewAtIndex hands it out again.
     */
    private void enqueueUnusedItemView(ItemView v) {
        v.setVisibility(GONE);
        v.setPosition(GridView.POSITION_NONE);
        v.onRecycled();
        List<ItemView> cachedItems = mCachedItemViews.get(v.getType());
        if (cachedItems == null) {
            cachedItems = new ArrayList<ItemView>();
            mCachedItemViews.put(v.getType(), cachedItems);
        }
        cachedItems.add(v);
    }

    /**
     * Rounds up over the items not being moved. For example, 7 items with one moving in 3 columns
     * give 2 rows.
     */
    private int calcRowCount () {
        int n = (mItemCount - mMovingItemViews.size());
        int rows = n / mColumnCount;
        if (n % mColumnCount != 0) {
            ++rows;
        }
        return rows;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recalculateFrames();
    }

    /**
     * Base for grid cells. Position and type are written only by the grid. Measuring takes the
     * spec sizes as given, so the frame the grid sets decides the size.
     */
    public abstract static class ItemView extends BaseLayout {
        private int mPosition = -1;
        private int mType = 0;

        public ItemView(Context context) {
            this(context, null);
        }

        public ItemView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ItemView(Context context, AttributeSet attrs, int defStyle) {
            this(context, attrs, defStyle, 0);
        }

        public ItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            setBackground(null);
            setWillNotDraw(true);
            setTouchIndicator(7);
        }

        public int getPosition() {
            return mPosition;
        }

        private void setPosition(int position) {
            mPosition = position;
        }

        private int getType() {
            return mType;
        }

        private void setType(int type) {
            mType = type;
        }

        /**
         * Called when the grid caches the view and again from clear; subclasses release per-item
         * state here.
         */
        public void onRecycled() {
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(w, h);
        }

        /**
         * Works only while attached: the parent must be the content view, whose parent is a
         * GridView.
         */
        public GridView getGridView() {
            return (GridView) getParent().getParent();
        }
    }

    /**
     * Shows a reference-counted bitmap through a DrawableView. setBitmapRef adds a count, the
     * cleanup handler gives one back when the DrawableView clears that drawable, and a placeholder
     * stands in when there is no bitmap.
     */
    public static class ThumbView extends ItemView {
        private DrawableView mDrawableView;

        /**
         * Both drawables are built once from the application context and shared by every
         * ThumbView.
         */
        private static final Drawable sPlaceholderDrawable = BorderDrawable.create(Application.get(),
                StyleGuide.COLOR.BACKGROUND_LIGHT, StyleGuide.COLOR.SEPARATOR, 15);

        public static final BorderDrawable sMovingItemBG = BorderDrawable.create(Application.get(), Color.TRANSPARENT, Color.WHITE, 15);

        private static Drawable createPlaceholderDrawable() {
            return sPlaceholderDrawable;
        }

        public ThumbView(Context context) {
            this(context, null);
        }

        public ThumbView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ThumbView(Context context, AttributeSet attrs, int defStyle) {
            this(context, attrs, defStyle, 0);
        }

        public ThumbView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            mDrawableView = new DrawableView(context);
            mDrawableView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mDrawableView.setScaleType(UIUtils.ScaleType.AspectFill);
            // The tag is the BitmapRef passed as data to setBitmap, so clearing a drawable
            // releases the count taken for it.
            mDrawableView.setCleanupHandler(new DrawableView.CleanupHandler() {
                @Override
                public void onDrawableCleared(Drawable old, Object tag) {
                    if (tag instanceof BitmapRef) {
                        ((BitmapRef) tag).decrement();
                    }
                }
            });
            mDrawableView.getAnimator().setInterpolator(new DecelerateInterpolator());
            addView(mDrawableView);
            setWillNotDraw(true);
            setBitmapRef(null, false);
        }

        public DrawableView getDrawableView() {
            return mDrawableView;
        }

        /**
         * For example, a ref already shown here is incremented and immediately decremented, so its
         * count is unchanged. A null ref, or one that yields no bitmap, shows the placeholder.
         */
        public void setBitmapRef (BitmapRef bitmapRef, boolean animate) {
            Bitmap bitmap = (bitmapRef == null ? null : bitmapRef.increment());
            if (bitmap != null && bitmap == mDrawableView.getBitmap() && bitmapRef == mDrawableView.getData()) {
                // The picture already shown: setBitmap would keep the old count, so the new one goes.
                bitmapRef.decrement();
            } else if (bitmap != null) {
                mDrawableView.setBitmap(bitmap, animate, bitmapRef);
            } else {
                mDrawableView.setDrawable(createPlaceholderDrawable());
            }
        }

        /**
         * The grid passes the number of moving items to the top item of the stack, and -1 when the
         * drag ends.
         */
        public void showCounter (int x) {
            // subclasses may override
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            mDrawableView.layout(0, 0, getWidth(), getHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mDrawableView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        @Override
        public void onRecycled() {
            setBitmapRef(null, false);
            setOnClickListener(null);
            setClickable(false);
            setOnLongClickListener(null);
            setLongClickable(false);
            super.onRecycled();
        }
    }

    /**
     * scrollHeader receives the delta still to apply and returns what is left; listeners are
     * chained in the order they were added.
     */
    public interface OnScrollListener {
        void onScroll(GridView gridview, int l, int t, int oldl, int oldt);

        int scrollHeader(int dy);

        void endScroll();
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public void addOnScrollListener(OnScrollListener onScrollListener) {
        if (!mOnScrollListeners.contains(onScrollListener)) {
            mOnScrollListeners.add(onScrollListener);
        }
    }

    public void removeOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListeners.remove(onScrollListener);
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Read-only but backed by the window map, so it follows later changes.
     */
    public Collection<ItemView> getVisibleItemViews() {
        return Collections.unmodifiableCollection(mVisibleItemViews.values());
    }

    /**
     * Live set. Callers edit it directly and call scaleOnSelection to update the scaling.
     */
    public Set<Integer> getSelectedIndexes() {
        return mSelectedIndexes;
    }

    public void setScalingOnSelection(boolean scalingOnSelection) {
        isScalingOnSelection = scalingOnSelection;
    }

    /**
     * Replays the event as a move so the grid's touch handling takes the drag from the same point;
     * the original action is restored because the caller still owns the event.
     */
    public void startDrag(MotionEvent event) {
        startDrag((int) event.getX(), (int) event.getY());

        int action = event.getAction();
        event.setAction(MotionEvent.ACTION_MOVE);
        dispatchTouchEvent(event);
        event.setAction(action);
    }

    /**
     * A touch on an empty cell past the last item starts nothing. The moving stack is placed
     * before the relayout that closes the gap. The drag duration is set afterwards, so that first
     * closing uses the animator's default duration.
     */
    private void startDrag (int x, int y) {
        int dragItemIdx = getItemIndexForPosition(x, y);
        if (dragItemIdx >= mAdapter.getItemCount(this)) {
            return;
        }

        isDragActive = true;
        mDragPoint = new Point(x, y);

        for (Integer index : mSelectedIndexes) {
            mMovingItemViews.put(index, fetchItemViewAtIndex(index));
        }
        mSelectedIndexes.clear();

        // The touched item joins the selected ones; if it was selected, the put simply replaces
        // the same entry.
        mMovingItemViews.put(dragItemIdx, fetchItemViewAtIndex(dragItemIdx));

        layoutMovingItems(true);
        layoutDropIndicator();
        recalculateFrames(true);
        mTransitionDuration = TRANSITION_DURATION;
    }

    /**
     * A point within 0.4 item of the top or bottom edge scrolls by an eighth of an item per event.
     * With size 326 that is a 130 pixel zone and 40 pixel steps.
     */
    public void setDragMovement (MotionEvent event) {
        int itemSize = getItemSize();
        int drag = itemSize / 8;
        int screenBounds = (int) (itemSize * 0.4);

        isDragScrolling = true;

        if (event.getY() < getPaddingTop() + screenBounds)
            smoothScrollBy(0, -drag);
        else if (event.getY() > getBottom() - getPaddingBottom() - screenBounds)
            smoothScrollBy(0, drag);
        else
            isDragScrolling = false;

        // An event at the same point with no auto-scroll changes nothing.
        if ((!isDragScrolling) &&
                (event.getX() == mDragPoint.x && event.getY() == mDragPoint.y)) {
            // ignore event
        }
        else {
            mDragPoint = new Point((int) event.getX(), (int) event.getY());
            layoutMovingItems(false);
            // Once the first or last stationary item is on screen, the scroll no longer counts as
            // drag scrolling, so the indicator comes back.
            boolean firstRowVisible = getPositionVisible(0) || getPositionVisible(mItemCount - mMovingItemViews.size() - 1);
            isDragScrolling = isDragScrolling && !firstRowVisible;
            if (isDragScrolling) {
                if (mDropIndicator != null) {
                    mDropIndicator.setVisibility(GONE);
                }
                // While auto-scrolling the indicator is hidden and its slot forgotten, so the next
                // layoutDropIndicator makes a new one.
                mDropIndicatorPosition = null;
            } else {
                // Items are laid out again only when the slot changed, with a reset so shifts in
                // progress retarget.
                if (layoutDropIndicator()) {
                    mResetAnimations = true;
                    recalculateFrames(true);
                }
            }
        }
    }

    /**
     * Releasing over a stationary item's center cancels the drop. Otherwise the adapter moves the
     * items and the window is renumbered to match, so existing views keep their content without a
     * rebind.
     */
    public void endDrag (MotionEvent event) {
        int dropIdx = calculateDropIndicatorIdx((int) event.getX(), (int) event.getY());
        mTransitionDuration = 0;
        if (dropIdx >= 0) {
            List<Integer> sortedMovingKeySet = Arrays.asList(mMovingItemViews.keySet().toArray(new Integer[1]));
            Collections.sort(sortedMovingKeySet);
            Log.d("Reorder", "Moving " + sortedMovingKeySet + " to " + dropIdx);
            int safeDropIdx = Math.min(mAdapter.getItemCount(this) - sortedMovingKeySet.size(), dropIdx);
            mAdapter.moveItems(sortedMovingKeySet, safeDropIdx);

            // reorganize visible items

            List<Integer> sortedVisibleKeySet = Arrays.asList(mVisibleItemViews.keySet().toArray(new Integer[1]));
            Collections.sort(sortedVisibleKeySet);

            Map<Integer, ItemView> visibleItems = new HashMap<Integer, ItemView>();

            int movingItemIdx = 0;
            for (Integer idx : sortedVisibleKeySet)
            {
                if (sortedMovingKeySet.contains(idx)) {
                    continue;
                }

                while (movingItemIdx < sortedMovingKeySet.size() && sortedMovingKeySet.get(movingItemIdx) < idx)
                    ++ movingItemIdx;

                // A stationary item moves down by the number of moving items before it, and, if it
                // lands at or past the slot, back up by the moving count. For example, with {1,4}
                // moved to slot 2, old 3 goes to 4 and old 2 goes to 1.
                int newIdx = idx - movingItemIdx;
                if (newIdx < safeDropIdx) {
                    visibleItems.put(newIdx, mVisibleItemViews.get(idx));
                    Log.d("Reorder", "New visible Item <dropIndex " + newIdx + " / " + mVisibleItemViews.get(idx));
                }
                else {
                    visibleItems.put(sortedMovingKeySet.size() + idx - movingItemIdx, mVisibleItemViews.get(idx));
                    Log.d("Reorder", "New visible Item >dropIndex " + (sortedMovingKeySet.size() + idx - movingItemIdx) + " / " + mVisibleItemViews.get(idx));
                }
            }
            movingItemIdx = 0;
            // Moved items fill the slot onward in ascending order; in the example, old 1 becomes 2
            // and old 4 becomes 3.
            for (Integer idx : sortedMovingKeySet)
            {
                ItemView iv = mVisibleItemViews.get(idx);
                // The stack's frame animation is cancelled so the reset layout below can animate
                // the view to its new cell.
                ObjectAnimator animation = mContentView.getFrameAnimation(iv);
                if (animation != null) {
                    animation.cancel();
                }
                ((ThumbView) iv).showCounter(-1);
                visibleItems.put(safeDropIdx + movingItemIdx, iv);
                Log.d("Reorder", "New visible Item (moved) " + (safeDropIdx + movingItemIdx) + " / " + iv);
                ++movingItemIdx;
            }


            mVisibleItemViews.clear();
            mVisibleItemViews.putAll(visibleItems);
        }
        else
        {
            for (ItemView iv : mMovingItemViews.values())
            {
                ((ThumbView) iv).showCounter(-1);
            }
        }
        // The drag state is cleared before the relayout, so every item is placed at full grid
        // positions and, through the animated branch, loses its drag styling.
        mMovingItemViews.clear();
        isDragActive = false;
        isDragScrolling = false;

        if (mDropIndicator != null)
        {
            mDropIndicator.setVisibility(GONE);
        }
        mDropIndicatorPosition = null;
        mSelectedIndexes.clear();
        mResetAnimations = true;

        recalculateFrames(true);
    }

    public boolean isDragActive() {
        return isDragActive;
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        mCurrentlyFling = true;
    }

    /**
     * Tracks whether a finger is down. On lift or cancel, listeners get endScroll unless a fling
     * is under way.
     */
    private void checkTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentlyTouching = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mCurrentlyTouching = false;
                if (mCurrentlyFling == false) {
                    for (OnScrollListener l : mOnScrollListeners) {
                        l.endScroll();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            return super.onTouchEvent(event);
        }

        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(event);
        }

        boolean handled = super.onTouchEvent(event);
        checkTouchEvent(event);

        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            return super.onInterceptTouchEvent(event);
        }

        if (isDragActive) {
            return true;
        }

        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(event);
        }

        checkTouchEvent(event);

        return super.onInterceptTouchEvent(event);
    }

    public void setGestureDetector(GestureDetectorCompat detector) {
        mGestureDetector = detector;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return true;
    }

    /**
     * Scales a view's width from 0 to 1 as it appears and back as it disappears; without end
     * values no animator is made.
     */
    private static final androidx.transition.Visibility horizontalBlowTransition = new androidx.transition.Visibility() {
        @Override
        public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
            if (endValues == null) {
                return null;
            }
            return ObjectAnimator.ofPropertyValuesHolder(
                    view,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1)
            );
        }

        @Override
        public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
            if (endValues == null) {
                return null;
            }
            return ObjectAnimator.ofPropertyValuesHolder(
                    view,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1, 0)
            );
        }
    };

    /**
     * Plays that scale together with bounds changes over the drop indicator duration.
     */
    private static final Transition mDropIndicatorTransition = new TransitionSet()
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            .addTransition(horizontalBlowTransition)
            .addTransition(new ChangeBounds())
            .setDuration(TRANSITION_DURATION);
}
