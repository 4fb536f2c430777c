/*
 * Places each child at an explicit pixel rectangle stored in its per-view entry rather than
 * deriving positions from the children. setFrame updates that rectangle and re-measures and
 * re-lays out the child at once, and onMeasure and onLayout reapply the stored rectangles on every
 * layout pass. Frame changes can be animated: an ObjectAnimator drives an adapter whose setFrame
 * forwards each step to the layout. An optional fixed size overrides the parent's measure specs,
 * and subclasses assign frames by overriding recalculateFrames, which runs whenever the layout's
 * size changes.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AbsoluteLayout extends BaseLayout {

    //Types
    private static final class ViewEntry extends BaseLayout.ViewEntry {
        /**
         * Child rectangle in this layout's coordinates; it starts empty, so a child is measured at
         * zero size until it is given a frame.
         */
        Rect frame;

        public ViewEntry() {
            frame = new Rect();
        }
    }

    private static final class AnimationAdapter<T extends BaseLayout> extends BaseLayout.AnimationAdapter<T> {

        public AnimationAdapter(T layout, View view) {
            super(layout, view);
        }

        /**
         * Matches the "frame" property name: ObjectAnimator finds this four-int setter by
         * reflection and calls it with the interpolated values on each step.
         */
        public void setFrame(int left, int top, int right, int bottom) {
            ((AbsoluteLayout)getLayout()).setFrame(getView(), left, top, right, bottom);
        }
    }

    //Members
    private int mFixedWidth;
    /**
     * -1 means no fixed height; see setFixedSize.
     */
    private int mFixedHeight;
    private List<OnSizeChangedListener> mSizeChangedListeners;

    public AbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mSizeChangedListeners = new ArrayList<OnSizeChangedListener>();
        // Negative values mean the parent's measure spec is used unchanged.
        mFixedWidth = -1;
        mFixedHeight = -1;
    }

    public AbsoluteLayout(Context context) {
        this(context, null);
    }

    public AbsoluteLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public void setFrame(View v, int left, int top, int right, int bottom, boolean force) {
        ViewEntry entry = (ViewEntry) entryForView(v);
        Rect rect = entry.frame;
        if (rect == null)
            return;

        // The old position is saved before rect.set overwrites it, so that a pure move can be
        // detected below.
        int oldLeft = rect.left;
        int oldTop = rect.top;

        rect.set(left, top, right, bottom);

        //Remeasure
        boolean didMeasure = force || v.getMeasuredWidth() != rect.width() || v.getMeasuredHeight() != rect.height();
        if (didMeasure) {
            // EXACTLY pins the child to the frame size whatever its own layout params ask; e.g. a
            // 100x40 frame yields specs of exactly 100 and 40.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(rect.height(), View.MeasureSpec.EXACTLY);
            v.measure(widthSpec, heightSpec);
        }

        //Relayout
        if (didMeasure || left != oldLeft || top != oldTop)
            v.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void setFrame(View v, int left, int top, int right, int bottom) {
        setFrame(v, left, top, right, bottom, false);
    }

    public void setFrame(View v, Rect rect) {
        setFrame(v, rect.left, rect.top, rect.right, rect.bottom);
    }

    public ObjectAnimator frameAnimation(View v, final Rect frame) {
        ViewEntry entry = (ViewEntry) entryForView(v);
        // Returns null when the target equals the stored frame, so callers must handle getting no
        // animator.
        if (entry != null && frame.equals(entry.frame))
            return null;

        return frameAnimation(v, frame.left, frame.top, frame.right, frame.bottom);
    }

    public ObjectAnimator frameAnimation(View v, final int l, final int t, final int r, final int b) {
        // Captured for the anonymous creator, where this would refer to the creator object.
        final AbsoluteLayout self = this;
        return (ObjectAnimator) createAnimatorForView("frame", v, new AnimatorCreator() {
            @Override
            public ObjectAnimator createForView(View v) {
                // Row 0 holds the start values read from the view's bounds when the animator is
                // built, and row 1 holds the target; ofMultiInt animates all four values together
                // from one row to the other.
                int[][] frameValues = new int[2][4];
                frameValues[0][0] = v.getLeft();
                frameValues[0][1] = v.getTop();
                frameValues[0][2] = v.getRight();
                frameValues[0][3] = v.getBottom();
                frameValues[1][0] = l;
                frameValues[1][1] = t;
                frameValues[1][2] = r;
                frameValues[1][3] = b;

                AnimationAdapter adapter = new AnimationAdapter<AbsoluteLayout>(self, v);
                ObjectAnimator animator = ObjectAnimator.ofMultiInt(adapter, "frame", frameValues);
                UIUtils.retainAnimatorTarget(animator);

                return animator;
            }
        });
    }

    public ObjectAnimator getFrameAnimation(View v) {
        return getAnimationForKey(v, "frame");
    }

    public void setFixedSize(int width, int height) {
        // Any negative value is normalized to -1, so the comparison below treats every "not fixed"
        // value as equal and avoids a needless requestLayout.
        if (width < 0)
            width = -1;
        if (height < 0)
            height = -1;

        if (mFixedWidth != width || mFixedHeight != height) {
            mFixedWidth = width;
            mFixedHeight = height;
            // The fixed size only takes effect through onMeasure, so a new layout pass is
            // requested.
            requestLayout();
        }
    }

    public int getFixedWidth() {
        return mFixedWidth;
    }

    public int getFixedHeight() {
        return mFixedHeight;
    }

    /**
     * {@inheritDoc}
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Modify measurement specs based on fixed size
        if (mFixedWidth >= 0)
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mFixedWidth, View.MeasureSpec.EXACTLY);

        if (mFixedHeight >= 0)
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mFixedHeight, View.MeasureSpec.EXACTLY);

        //Measure self
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Measure children
        int count = getChildCount();
        // Each child is measured to exactly its stored frame size, ignoring its own size requests.
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            ViewEntry entry = (ViewEntry) entryForView(view);
            Rect frame = entry.frame;

            int childWidthSpec = View.MeasureSpec.makeMeasureSpec(frame.width(), View.MeasureSpec.EXACTLY);
            int childHeightSpec = View.MeasureSpec.makeMeasureSpec(frame.height(), View.MeasureSpec.EXACTLY);
            view.measure(childWidthSpec, childHeightSpec);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //Layout children
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            ViewEntry entry = (ViewEntry) entryForView(view);
            Rect frame = entry.frame;

            // Frames are used as given, already relative to this layout; the bounds passed in are
            // not used.
            view.layout(frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    public void recalculateFrames() {
        recalculateFrames(getWidth(), getHeight());
    }

    /**
     * Hook for subclasses to assign frames for a given size; it is empty here, so frames stay as
     * set through setFrame.
     */
    protected void recalculateFrames(int width, int height) {
    }

    //Override newViewEntry
    @Override
    protected BaseLayout.ViewEntry newViewEntry() {
        // With this override, every child entry carries a frame Rect, which the ViewEntry casts in
        // this class depend on.
        return new ViewEntry();
    }

    /**
     * {@inheritDoc}
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Frames are recomputed for the new size before the change is passed on to the base class.
        recalculateFrames(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    //Override newAnimationAdapter
    @Override
    protected BaseLayout.AnimationAdapter<?> newAnimationAdapter(View v) {
        // Supplies this class's adapter, which adds the setFrame setter, wherever the base class
        // asks for one.
        return new AnimationAdapter(this, v);
    }
}
