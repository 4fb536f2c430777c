package com.dordanor.Views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.BaseActivity;
import com.dordanor.ControllerStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ViewGroup base of the app's hand-laid-out views. It keeps one entry per child (subclasses extend
 * it through newViewEntry), runs keyed property animations per child that can be looked up while
 * they run, widens a child's touch area by its TouchMargin, draws BaseView's touch indicator and
 * reports size changes to listeners.
 */
public abstract class BaseLayout extends ViewGroup {

    //Types

    /**
     * Per-child data, created when the child is added and dropped when it is removed.
     */
    public static class ViewEntry {
        private TouchMargin touchMargin;
        private final Map<String, ObjectAnimator> animations = new HashMap<String, ObjectAnimator>();
    }

    /**
     * Target of this layout's animations of one child's properties that View has no getter and
     * setter pair for. ObjectAnimator finds the setters by property name; subclasses add their
     * own (AbsoluteLayout's "frame").
     */
    public static class AnimationAdapter<T extends BaseLayout> {
        private final T mLayout;
        private final View mView;

        public AnimationAdapter(T layout, View view) {
            mLayout = layout;
            mView = view;
        }

        public T getLayout() {
            return mLayout;
        }

        public View getView() {
            return mView;
        }

        public void setBackgroundColor(int color) {
            mView.setBackgroundColor(color);
        }
    }

    public interface AnimatorCreator {
        ObjectAnimator createForView(View v);
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(BaseLayout v, int width, int height, int oldWidth, int oldHeight);
    }

    /**
     * How far outside its bounds a child still takes a touch that no child takes itself.
     */
    public static class TouchMargin {
        private int mLeft;
        private int mTop;
        private int mRight;
        private int mBottom;

        public TouchMargin() {
        }

        /**
         * The same outset on every side, in dp.
         */
        public TouchMargin(Context context, int outsetDp) {
            int outset = UIUtils.dpToPxi(outsetDp, context);
            setOutsets(outset, outset, outset, outset);
        }

        public void setOutsets(int left, int top, int right, int bottom) {
            mLeft = left;
            mTop = top;
            mRight = right;
            mBottom = bottom;
        }
    }

    //Members
    private final Map<View, ViewEntry> mEntries = new HashMap<View, ViewEntry>();
    private final List<OnSizeChangedListener> mOnSizeChangedListeners = new ArrayList<OnSizeChangedListener>();
    private View mMarginTouchTarget;
    private final Rect mHitRect = new Rect();
    private boolean mTouchIndicatorForeground = false;
    private Drawable mTouchIndicatorDrawable;

    public BaseLayout(Context context) {
        this(context, null);
    }

    public BaseLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BaseLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //Entries

    protected ViewEntry newViewEntry() {
        return new ViewEntry();
    }

    /**
     * Never null: a child without an entry yet gets one here.
     */
    protected ViewEntry entryForView(View v) {
        ViewEntry entry = mEntries.get(v);
        if (entry == null) {
            entry = newViewEntry();
            mEntries.put(v, entry);
        }
        return entry;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Created before subclasses run their own onViewAdded, which may already read it.
        entryForView(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        ViewEntry entry = mEntries.remove(child);
        if (entry != null) {
            // Copied first: cancelling runs the end listener, which edits the map.
            for (ObjectAnimator animator : new ArrayList<ObjectAnimator>(entry.animations.values())) {
                animator.cancel();
            }
        }
        if (child == mMarginTouchTarget) {
            mMarginTouchTarget = null;
        }
    }

    public ControllerStack getControllerStack() {
        // The stack belongs to the activity this view lives in; null outside a BaseActivity.
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof BaseActivity) {
                return ((BaseActivity) context).getControllerStack();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    //Animations

    protected AnimationAdapter<?> newAnimationAdapter(View v) {
        return new AnimationAdapter<BaseLayout>(this, v);
    }

    /**
     * Cancels the view's animation under this key, then keeps the new one there until it ends or
     * is cancelled. The caller starts it.
     */
    protected Animator createAnimatorForView(final String key, View v, AnimatorCreator creator) {
        final ViewEntry entry = entryForView(v);
        ObjectAnimator previous = entry.animations.remove(key);
        if (previous != null) {
            previous.cancel();
        }

        ObjectAnimator animator = creator.createForView(v);
        entry.animations.put(key, animator);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (entry.animations.get(key) == animation) {
                    entry.animations.remove(key);
                }
            }
        });
        return animator;
    }

    /**
     * The view's animation under this key while it runs; null before it starts and once it has
     * ended or was cancelled.
     */
    public ObjectAnimator getAnimationForKey(View v, String key) {
        ViewEntry entry = mEntries.get(v);
        ObjectAnimator animator = entry != null ? entry.animations.get(key) : null;
        return animator != null && animator.isStarted() ? animator : null;
    }

    public ObjectAnimator alphaAnimation(View v, final float alpha) {
        return (ObjectAnimator) createAnimatorForView("alpha", v, new AnimatorCreator() {
            @Override
            public ObjectAnimator createForView(View v) {
                return ObjectAnimator.ofFloat(v, View.ALPHA, alpha);
            }
        });
    }

    public ObjectAnimator backgroundColorAnimation(View v, final int color) {
        return (ObjectAnimator) createAnimatorForView("backgroundColor", v, new AnimatorCreator() {
            @Override
            public ObjectAnimator createForView(View v) {
                ObjectAnimator animator = ObjectAnimator.ofArgb(newAnimationAdapter(v), "backgroundColor",
                        UIUtils.getBackgroundColor(v), color);
                UIUtils.retainAnimatorTarget(animator);
                return animator;
            }
        });
    }

    public ObjectAnimator getBackgroundColorAnimation(View v) {
        return getAnimationForKey(v, "backgroundColor");
    }

    /**
     * Animates translation, scale and alpha together, from the view's current values.
     */
    public ObjectAnimator transformAnimation(View v, final float translationX, final float translationY,
                                             final float scaleX, final float scaleY, final float alpha) {
        return (ObjectAnimator) createAnimatorForView("transform", v, new AnimatorCreator() {
            @Override
            public ObjectAnimator createForView(View v) {
                return ObjectAnimator.ofPropertyValuesHolder(v,
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, translationX),
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translationY),
                        PropertyValuesHolder.ofFloat(View.SCALE_X, scaleX),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, scaleY),
                        PropertyValuesHolder.ofFloat(View.ALPHA, alpha));
            }
        });
    }

    public ObjectAnimator getTransformAnimation(View v) {
        return getAnimationForKey(v, "transform");
    }

    //Size

    public void addOnSizeChangedListener(OnSizeChangedListener listener) {
        mOnSizeChangedListeners.add(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mTouchIndicatorDrawable != null) mTouchIndicatorDrawable.setBounds(0, 0, w, h);
        for (OnSizeChangedListener listener : new ArrayList<OnSizeChangedListener>(mOnSizeChangedListeners)) {
            listener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    //Touch margins

    public void setTouchMargin(View child, TouchMargin margin) {
        entryForView(child).touchMargin = margin;
    }

    /**
     * A touch that lands in no child but in a child's margin goes to that child for the whole
     * gesture, its points moved to the nearest point inside the child.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mMarginTouchTarget = findMarginTouchTarget(ev.getX() + getScrollX(), ev.getY() + getScrollY());
        }
        View target = mMarginTouchTarget;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mMarginTouchTarget = null;
        }
        if (target == null) {
            return super.dispatchTouchEvent(ev);
        }

        target.getHitRect(mHitRect);
        MotionEvent moved = MotionEvent.obtain(ev);
        moved.setLocation(
                Math.max(mHitRect.left, Math.min(ev.getX() + getScrollX(), mHitRect.right - 1)) - getScrollX(),
                Math.max(mHitRect.top, Math.min(ev.getY() + getScrollY(), mHitRect.bottom - 1)) - getScrollY());
        boolean handled = super.dispatchTouchEvent(moved);
        moved.recycle();
        return handled;
    }

    private View findMarginTouchTarget(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.getHitRect(mHitRect);
            if (child.getVisibility() == VISIBLE && mHitRect.contains((int) x, (int) y)) {
                return null;
            }
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            ViewEntry entry = mEntries.get(child);
            TouchMargin margin = entry != null ? entry.touchMargin : null;
            if (margin == null || child.getVisibility() != VISIBLE) {
                continue;
            }
            child.getHitRect(mHitRect);
            mHitRect.set(mHitRect.left - margin.mLeft, mHitRect.top - margin.mTop,
                    mHitRect.right + margin.mRight, mHitRect.bottom + margin.mBottom);
            if (mHitRect.contains((int) x, (int) y)) {
                return child;
            }
        }
        return null;
    }

    //Touch indicator, as in BaseView: bit 1 is set on every indicator, bit 2 draws it above the
    //children and bit 4 picks the dark variant.

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mTouchIndicatorDrawable != null && !mTouchIndicatorForeground) {
            mTouchIndicatorDrawable.draw(canvas);
        }

        super.dispatchDraw(canvas);

        if (mTouchIndicatorDrawable != null && mTouchIndicatorForeground) {
            mTouchIndicatorDrawable.draw(canvas);
        }
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (mTouchIndicatorDrawable != null) {
            mTouchIndicatorDrawable.setHotspot(x, y);
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mTouchIndicatorDrawable != null) mTouchIndicatorDrawable.jumpToCurrentState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (mTouchIndicatorDrawable != null && mTouchIndicatorDrawable.isStateful()) {
            mTouchIndicatorDrawable.setState(getDrawableState());
        }
    }

    public void setTouchIndicator(int touchIndicator) {
        if (touchIndicator == BaseView.TOUCH_INDICATOR_NONE) {
            setTouchIndicatorDrawable(null);
            return;
        }

        mTouchIndicatorForeground = (touchIndicator & 2) != 0;
        setTouchIndicatorDrawable(StyleGuide.createTouchIndicator((touchIndicator & 4) != 0));
    }

    public void setTouchIndicatorDrawable(Drawable d) {
        mTouchIndicatorDrawable = d;
        if (mTouchIndicatorDrawable != null) {
            mTouchIndicatorDrawable.setCallback(mDrawableCallback);
            mTouchIndicatorDrawable.setBounds(0, 0, getWidth(), getHeight());
            if (mTouchIndicatorDrawable.isStateful()) mTouchIndicatorDrawable.setState(getDrawableState());
        }
        invalidate();
    }

    private final Drawable.Callback mDrawableCallback = new Drawable.Callback() {
        private final Handler mHandler = new Handler();

        @Override
        public void invalidateDrawable(Drawable who) {
            invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            mHandler.postAtTime(what, who, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            mHandler.removeCallbacks(what, who);
        }
    };
}
