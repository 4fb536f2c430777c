/*
 * Draws a list of drawables in list order over the same bounds, so later ones paint over earlier
 * ones. For each drawable, draw works out a rectangle: an IconFactory.IconDrawable's intrinsic
 * size is fitted into the bounds by its scale type, any other drawable gets the full bounds, and
 * Margins registered through marginsForDrawable then shift it. Alpha and color filter are passed
 * to every child, and the intrinsic and minimum sizes are the largest among the children. Changing
 * a Margins invalidates the composite, and replacing the list discards all registered margins.
 */
package com.dordanor.Views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.dordanor.Utilities.IconFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A drawable that draws multiple drawables on the same bounding rectangle.
 * <p>
 * You can set the margins for any drawable that undergoes this composition
 * by calling {@link #marginsForDrawable(Drawable)} to get the underlying
 * {@link Margins} object for the drawable.
 * </p>
 * <p>
 * Similarly, you can pass in a {@link IconFactory.IconDrawable} and its
 * scale type will be accounted for.
 * </p>
 */
public class CompositeDrawable extends Drawable{
    /**
     * Filled on demand by marginsForDrawable, so only drawables that were asked for margins have
     * an entry.
     */
    private final HashMap<Drawable, Margins> mMargins = new HashMap<>();
    private List<Drawable> mDrawableList;
    /**
     * One scratch rectangle reused for every child on every draw, so drawing allocates nothing;
     * setBounds copies its values, so reuse does not disturb children already placed.
     */
    private Rect mAllPurposeRect = new Rect();

    public CompositeDrawable(List<Drawable> drawableList) {
        mDrawableList = drawableList;
    }

    public CompositeDrawable() {
        // The cast selects the List constructor over the varargs one, leaving the list null so
        // draw and the size methods do nothing.
        this((List<Drawable>) null);
    }

    public CompositeDrawable(Drawable... drawables ) {
        // A null array gives a null list; otherwise Arrays.asList wraps the array, so later writes
        // to its elements show up in the list.
        this((drawables == null ? null : Arrays.asList(drawables)));
    }

    public List<Drawable> getDrawableList() {
        return mDrawableList;
    }

    /**
     * Keeps the caller's list as given and drops every margin, including those of drawables that
     * remain in the new list.
     */
    public void setDrawableList(final List<Drawable> drawableList) {
        mDrawableList = drawableList;
        mMargins.clear();
        invalidateSelf();
    }

    public void setDrawables(Drawable... drawables) {
        setDrawableList(Arrays.asList(drawables));
    }

    @Override
    public void draw(final Canvas canvas) {
        if (mDrawableList == null)
            return;
        Rect bounds = getBounds();
        for (Drawable drawable : this.mDrawableList) {
            Rect r = mAllPurposeRect;
            if (drawable instanceof IconFactory.IconDrawable) {
                // Starts from the icon's intrinsic size, which UIUtils.scaleInRect then places
                // within the bounds by the icon's scale type.
                r.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                UIUtils.scaleInRect(
                        bounds.left, bounds.top, bounds.right, bounds.bottom,
                        r, ((IconFactory.IconDrawable)drawable).getScaleType());
            } else {
                r.set(bounds);
            }
            Margins margins = mMargins.get(drawable);
            // Each margin is added, right and bottom included, so it shifts edges rather than
            // insetting them: bounds 0,0,100,100 with set(10) become 10,10,110,110, the same size
            // moved 10 right and down.
            if (margins != null) {
                r.left += margins.getLeft();
                r.top += margins.getTop();
                r.right += margins.getRight();
                r.bottom += margins.getBottom();
            }
            drawable.setBounds(r);
            drawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        if (mDrawableList != null) {
            for (Drawable drawable : this.mDrawableList)
                drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        if (mDrawableList != null) {
            for (Drawable drawable : this.mDrawableList)
                drawable.setColorFilter(colorFilter);
        }

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public List<Drawable> getDrawables() {
        // Read-only view for callers; getDrawableList returns the list itself.
        return mDrawableList == null ? null: Collections.unmodifiableList(mDrawableList);
    }

    @Override
    public int getIntrinsicWidth() {
        // Largest child intrinsic width, 0 for a null or empty list; a child reporting -1 counts
        // as 0. The other three size methods follow the same rule.
        if (mDrawableList == null)
            return 0;
        int m = 0;
        for (Drawable drawable : mDrawableList) {
            int s = drawable.getIntrinsicWidth();
            m = Math.max(s, m);
        }
        return m;
    }

    @Override
    public int getIntrinsicHeight() {
        if (mDrawableList == null)
            return 0;
        int m = 0;
        for (Drawable drawable : mDrawableList) {
            int s = drawable.getIntrinsicHeight();
            m = Math.max(s, m);
        }
        return m;
    }

    @Override
    public int getMinimumWidth() {
        if (mDrawableList == null)
            return 0;
        int m = 0;
        for (Drawable drawable : mDrawableList) {
            int s = drawable.getMinimumWidth();
            m = Math.max(s, m);
        }
        return m;
    }

    @Override
    public int getMinimumHeight() {
        if (mDrawableList == null)
            return 0;
        int m = 0;
        for (Drawable drawable : mDrawableList) {
            int s = drawable.getMinimumHeight();
            m = Math.max(s, m);
        }
        return m;
    }

    /**
     * Get the margins for a given drawable.
     * <p>
     * In effect, this offsets the bounding rectangle that is passed to each
     * drawable.
     * </p>
     */
    public Margins marginsForDrawable(Drawable d) {
        Margins margins = mMargins.get(d);
        // Created with zero margins on first request, so the result is never null; the drawable
        // need not be in the list.
        if (margins == null) {
            margins = new Margins();
            mMargins.put(d, margins);
        }
        return margins;
    }

    /**
     * Inner rather than static so each change can invalidate the owning composite.
     */
    public class Margins {

        private int mLeft;
        private int mTop;
        private int mRight;
        private int mBottom;

        public Margins(int left, int top, int right, int bottom) {
            mLeft = left;
            mTop = top;
            mRight = right;
            mBottom = bottom;
        }

        public Margins() {
            this(0, 0, 0, 0);
        }

        public int getLeft() {
            return mLeft;
        }

        public void setLeft(final int left) {
            set(left, mTop, mRight, mBottom);
        }

        public int getTop() {
            return mTop;
        }

        public void setTop(final int top) {
            set(mLeft, top, mRight, mBottom);
        }

        public int getRight() {
            return mRight;
        }

        public void setRight(final int right) {
            set(mLeft, mTop, right, mBottom);
        }

        public int getBottom() {
            return mBottom;
        }

        public void setBottom(final int bottom) {
            set(mLeft, mTop, mRight, bottom);
        }

        /**
         * Every setter funnels here, so each change calls invalidateSelf and triggers a redraw
         * with the new offsets.
         */
        public void set(int left, int top, int right, int bottom) {
            mLeft = left;
            mTop = top;
            mRight = right;
            mBottom = bottom;
            invalidateSelf();
        }

        /**
         * x goes to left and right, y to top and bottom.
         */
        public void set(int x, int y) {
            set(x, y, x, y);
        }

        public void set(int x) {
            set(x, x, x, x);
        }

    }
}
