/*
 * Arranges a list of cell views in equal-width columns with a shared row height, optionally under
 * a title view, and reports a height tall enough for every row. onMeasure measures each cell at
 * its natural size and stores the tallest as the row height. It then adds up rows, row padding and
 * the title. onLayout reuses the stored row height to place cells left to right, then top to
 * bottom. Touches that reach the view itself are consumed.
 */
package com.dordanor.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A static grid view for smallish amount of cell views.
 * Unlike a ListView, it will fit the cells bounds to its width
 * and request a large enough layout to hold all the views.
 * Touch events are consumed and otherwise ignored.
 */
public class StaticGridView extends ViewGroup {
    //region Constants
    private static final float TITLE_PAD_DP = 5.0f;
    private static final float ROW_PAD_DP = 25.0f;
    //endregion

    //region Private members
    private ArrayList<View> mCellViews;
    private View mTitleView;
    private int mColumnCount;
    private int mRowHeight;
    //endregion

    //region Initialization
    public StaticGridView(Context context) {
        this(context, null);
    }

    public StaticGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StaticGridView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public StaticGridView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        mCellViews = new ArrayList<>();
        // The column count must be positive, because onLayout divides by it as an integer.
        mColumnCount = 3;

        int pad = UIUtils.dpToPxi(TITLE_PAD_DP, context);
        // The title padding also serves as the default top and bottom padding, with no horizontal
        // padding.
        setPadding(0, pad, 0, pad);
    }
    //endregion

    //region Setters / Getters
    public List<View> getCellViews() {
        // Returns a read-only view over the live list, so it reflects later calls to setCellViews.
        return Collections.unmodifiableList(mCellViews);
    }

    public void setCellViews(@Nullable List<View> views) {
        // The input is copied first, which also keeps this working when it is passed the list from
        // getCellViews, since clear() would otherwise empty that list mid-call.
        views = views == null ? null : new ArrayList<>(views);
        // Remove previous cell-views
        for (View v : mCellViews) {
            removeView(v);
        }

        mCellViews.clear();

        if (views != null) {
            for (View v : views) {
                // Each view must have no parent. A view already attached elsewhere, or listed
                // twice, makes addView throw IllegalStateException.
                addView(v);
            }

            mCellViews.addAll(views);
        }

        requestLayout();
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public void setColumnCount(int columns) {
        if (mColumnCount != columns) {
            mColumnCount = columns;
            requestLayout();
        }
    }

    public View getTitleView() {
        return mTitleView;
    }

    public void setTitleView(View titleView) {
        if (mTitleView != titleView) {
            if (mTitleView != null) {
                // The old title is detached so that only the current title stays in the hierarchy.
                removeView(mTitleView);
            }

            mTitleView = titleView;

            if (mTitleView != null) {
                addView(mTitleView);
            }

            requestLayout();
        }
    }
    //endregion

    //region Measure
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are UNSPECIFIED, so cells report their natural size rather than the column
        // width, and only the tallest height is kept.
        int heightWeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int cellMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int rowHeight = 0;

        for (View cellView : mCellViews) {
            cellView.measure(heightWeight, cellMeasureSpec);
            rowHeight = Math.max(rowHeight, cellView.getMeasuredHeight());
        }

        mRowHeight = rowHeight;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Rows round up. For example, 7 cells in 3 columns give ceil(2.33) = 3 rows.
        int rows = (int) Math.ceil((double) mCellViews.size() / (double) mColumnCount);
        int height = rows * rowHeight;

        // Row padding before every row and after the last one
        height += UIUtils.dpToPxi(ROW_PAD_DP, getContext()) * (rows + 1);

        if (mTitleView != null) {
            // The title may use at most 99% of the width.
            int titleWidthSpec = MeasureSpec.makeMeasureSpec((int)(width * 0.99), MeasureSpec.AT_MOST);
            mTitleView.measure(titleWidthSpec, heightWeight);
            int titleHeight = mTitleView.getMeasuredHeight();

            // A zero-height title adds no extra padding.
            if (titleHeight > 0) {
                height += titleHeight + UIUtils.dpToPxi(TITLE_PAD_DP, getContext());
            }
        }

        setMeasuredDimension(width, height + (getPaddingTop() + getPaddingBottom()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellPad = UIUtils.dpToPxi(TITLE_PAD_DP, getContext());
        int width = getWidth();
        int rowPad = UIUtils.dpToPxi(ROW_PAD_DP, getContext());
        int y = getPaddingTop() + rowPad;
        // Integer division leaves any remainder unused on the right. For example, width 100 with 3
        // columns gives cells 33 wide and 1 pixel spare.
        int cellWidth = (width / mColumnCount);
        // Each cell's frame includes the following row pad, so cells are laid out taller than
        // their measured height.
        int rowHeight = mRowHeight + rowPad;

        if (mTitleView != null) {
            y += mTitleView.getMeasuredHeight() + cellPad;
        }

        for (int i = 0; i < mCellViews.size(); ++i) {
            int cellX = ((i % mColumnCount) * cellWidth);
            // For example, with 3 columns, i = 4 lands in column 1 and row 1.
            int cellY = rowHeight * (i/(mColumnCount)) + y;
            View cellView = mCellViews.get(i);

            cellView.layout(cellX, cellY, cellX + cellWidth, cellY + rowHeight);
        }

        if (mTitleView != null) {
            // The title is centered in the band from cellPad down to y, which is the top of the
            // first row.
            UIUtils.layoutCenterInRect(0, cellPad, width, y, mTitleView);
        }
    }
    //endregion

    //region Touch Handling
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims every gesture that no child handled, so it does not reach ancestor
        // views.
        return true;
    }
    //endregion
}
