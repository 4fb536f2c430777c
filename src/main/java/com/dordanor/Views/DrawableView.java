/*
 * A custom view that draws a single drawable inside its padding and can cross-fade to a
 * replacement. It holds a "current" and a "next" slot: setDrawable fills the next slot, and the
 * animator raises the phase from 0 to 1, which raises the next drawable's alpha; when the
 * animation ends, pushDrawables moves next into current. Each drawable that leaves the view is
 * passed to an optional CleanupHandler together with its data object, which lets the
 * bitmap-reference mode release references it took. Measurement follows the drawable's intrinsic
 * size plus padding, and static factories build preconfigured icon buttons.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IconFactory;

public class DrawableView extends BaseView {

    /**
     * The drawable shown at full state; during a transition it sits under mNextDrawable.
     */
    private Drawable mCurrentDrawable;
    /**
     * The pending drawable of a transition; null when nothing is pending, and then getDrawable and
     * getData report the current slot.
     */
    private Drawable mNextDrawable;
    private Object mCurrentDrawableData;
    private Object mNextDrawableData;
    /**
     * Runs from 0 to 1 during a transition; the next drawable's alpha is 255 times this value.
     */
    private float mAnimationPhase = 0;
    /**
     * When true, the current drawable fades to transparent as the next one fades in; otherwise it
     * stays opaque under it.
     */
    private boolean mFadeOut = false;

    /**
     * The property name resolves to setAnimationPhase, so running this animator drives the
     * cross-fade.
     */
    private ObjectAnimator mAnimator = ObjectAnimator.ofFloat(this, "animationPhase", 0, 1.0f);

    /**
     * Receives each drawable and its data object as they leave the view, through pushDrawables or
     * clear.
     */
    public interface CleanupHandler {
        void onDrawableCleared(Drawable d, Object data);
    }

    private CleanupHandler mCleanupHandler;

    private UIUtils.ScaleType mScaleType = UIUtils.ScaleType.Center;
    private boolean mRespectsConstraints = true;
    private boolean mClipToPadding = false;

    public DrawableView(Context context) {
        this(context, null);
    }

    public DrawableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public DrawableView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Animator.cancel on a running animation calls onAnimationCancel and then onAnimationEnd,
        // so a cancelled transition still completes the swap to the next drawable here, and only
        // the phase reset is skipped.
        mAnimator.addListener(new Animator.AnimatorListener() {
            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                DrawableView.this.pushDrawables();
                if (!cancelled) {
                    mAnimationPhase = 0;
                }

                // Resets the flag so the next run of the animator starts out uncancelled.
                cancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private Paint mCirclePaint = null;
    private int mCirclePadding = 0;

    /**
     * Uses a default padding of 5 dp, e.g. 10 px at density 2.
     */
    public void addCircleAround(int color) {
        addCircleAround(color, (int)(getContext().getResources().getDisplayMetrics().density * 5));
    }

    /**
     * The parent's child clipping and the outline clip are turned off so the circle, which is
     * larger than the content, can draw past the view's bounds.
     */
    public void addCircleAround(int color, int padding) {
        if (getParent() != null) {
            ((ViewGroup)getParent()).setClipChildren(false);
        }
        setClipToOutline(false);

        mCirclePaint = new Paint();
        mCirclePaint.setColor(color);
        mCirclePadding = padding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // The radius comes from the content width only. For example, width 100 with 10 px padding
        // on each side and a circle padding of 5 gives w = 40, cx = 50 and radius 45.
        if (mCirclePaint != null) {
            Rect bounds = new Rect();
            canvas.getClipBounds(bounds);
            bounds.inset(-mCirclePadding, -mCirclePadding);


            int w = (width - paddingLeft - paddingRight) / 2;
            int h = (height - paddingBottom - paddingTop) / 2;
            int cx = w + paddingLeft;
            int cy = h + paddingTop;
            int radius = w + mCirclePadding;
            canvas.drawCircle(cx, cy, radius, mCirclePaint);
        }

        // The clip is saved and then restored at the end, so the circle above stays unclipped and
        // the clip does not affect later drawing.
        int save = canvas.save();

        if (getClipToPadding()) {
            canvas.clipRect(paddingLeft, paddingTop, width-paddingRight, height-paddingBottom);
        } else {
            canvas.clipRect(0, 0, width, height);
        }

        boolean drawCurrent = mCurrentDrawable != null;
        // A BitmapDrawable whose bitmap was recycled is skipped, because drawing a recycled bitmap
        // throws.
        if (drawCurrent && mCurrentDrawable instanceof BitmapDrawable) {
            drawCurrent = !((BitmapDrawable) mCurrentDrawable).getBitmap().isRecycled();
        }
        if (drawCurrent) {
            UIUtils.scaleInRect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom, mCurrentDrawable, mScaleType);
            // At phase 0.25 with fade-out on, the current drawable gets alpha 191 and the next
            // one, below, gets 63.
            if (mFadeOut) {
                mCurrentDrawable.setAlpha((int)(255 * (1.0f - mAnimationPhase)));
            } else {
                mCurrentDrawable.setAlpha(255);
            }
            mCurrentDrawable.draw(canvas);
        }

        boolean drawNext = mNextDrawable != null;
        if (drawNext && mNextDrawable instanceof BitmapDrawable) {
            drawNext = !((BitmapDrawable) mNextDrawable).getBitmap().isRecycled();
        }
        if (drawNext) {
            UIUtils.scaleInRect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom, mNextDrawable, mScaleType);
            mNextDrawable.setAlpha((int)(255 * mAnimationPhase));
            mNextDrawable.draw(canvas);
        }

        canvas.restoreToCount(save);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // addCircleAround may run before the view has a parent, so child clipping is turned off
        // again once attached.
        if (mCirclePaint != null) {
            if (getParent() != null) {
                ((ViewGroup) getParent()).setClipChildren(false);
            }
        }
    }

    /**
     * Any running transition is cancelled first. Its end listener then pushes the pending
     * drawable, and if a next drawable is still left, it is pushed here, so at most two drawables
     * are ever held. Passing null with animate false pushes null into the current slot and so
     * empties the view.
     */
    public void setDrawable(Drawable d, boolean animate, Object data) {
        mAnimator.cancel();
        if (mNextDrawable != null) {
            pushDrawables();
        }

        if (d != null) {
            // Attaching the callback lets animated drawables redraw and schedule frames through
            // this view.
            d.setCallback(mDrawableCallback);
        }
        mNextDrawable = d;
        mNextDrawableData = data;

        if (animate) {
            mAnimator.start();
        } else {
            // Without animation the phase is reset before the push, so a later transition does not
            // start from a stale alpha.
            mAnimationPhase = 0;
            pushDrawables();
        }

    }

    public void setDrawable(Drawable d, boolean animate) {
        setDrawable(d, animate, null);
    }

    public void setBitmap(Bitmap bitmap, boolean animate, Object data) {
        Bitmap current = null;
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            current = ((BitmapDrawable) drawable).getBitmap();
        }

        // Does nothing when the same bitmap object and the same data object (by identity) are
        // already the target, which avoids restarting a fade.
        if (current == bitmap && data == getData() && bitmap != null) {
            return;
        }

        if (bitmap != null) {
            setDrawable(new BitmapDrawable(bitmap), animate, data);
        } else {
            setDrawable(null, animate, data);
        }
    }

    public void setBitmap(Bitmap bitmap, boolean animate) {
        setBitmap(bitmap, animate, null);
    }

    public void setBitmap(Bitmap bitmap) {
        setBitmap(bitmap, false);
    }

    public void setManagesBitmapRef(boolean manages) {
        setCleanupHandler(manages ? sBitmapRefCleanupHandler : null);
    }

    public boolean getManagesBitmapRef() {
        return getCleanupHandler() == sBitmapRefCleanupHandler;
    }

    /**
     * Installs the shared reference-releasing handler, which replaces any custom cleanup handler.
     * Every path that shows a BitmapRef increments it once, and the matching decrement happens
     * when that drawable is cleared.
     */
    public void setBitmapRef(BitmapRef bitmapRef, boolean animate) {
        setManagesBitmapRef(true);
        if (bitmapRef == null) {
            setBitmap(null, animate, null);
        } else if (mBrokenPhotoIndicator != null && bitmapRef.get() == null) {
            bitmapRef.increment();
            setDrawable(mBrokenPhotoIndicator, animate, bitmapRef);
            // super.setBackground is called so that the saved background to restore is not
            // overwritten by null.
            super.setBackground(null);
            // The field is assigned directly rather than through setScaleType, so the saved scale
            // type is kept for when a real bitmap returns.
            mScaleType = UIUtils.ScaleType.Center;
            invalidate();
        } else {
            if (mBrokenPhotoIndicator != null) {
                mScaleType = mNonBrokenScaleType;
                setBackground(mNonBrokenBackground);
            }
            Bitmap bitmap = bitmapRef.increment();
            // If this ref and bitmap are already shown, the increment just taken is undone, so the
            // ref is held only once.
            if (bitmap != null && bitmap == getBitmap() && bitmapRef == getData()) {
                bitmapRef.decrement();
            } else {
                setBitmap(bitmap, animate, bitmapRef);
            }
        }
    }


    /**
     * The cast is unchecked; a wrong target type surfaces as a ClassCastException at the caller.
     */
    public <T extends Drawable> T getCurrentDrawable() {
        return (T)mCurrentDrawable;
    }

    public <T extends Drawable> T getNextDrawable() {
        return (T)mNextDrawable;
    }

    public void setAnimationPhase(float phase) {
        // Equal values skip the redraw, and postInvalidateOnAnimation schedules a redraw for the
        // next frame.
        if (phase != mAnimationPhase) {
            mAnimationPhase = phase;
            postInvalidateOnAnimation();
        }
    }

    public UIUtils.ScaleType getScaleType() {
        return mScaleType;
    }

    public void setScaleType(UIUtils.ScaleType scaleType) {
        if (mScaleType != scaleType) {
            mScaleType = scaleType;
            invalidate();
        }
        // Recorded on every call so the broken-photo mode can restore this scale type later.
        mNonBrokenScaleType = scaleType;
    }

    private Drawable mNonBrokenBackground = null;

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        mNonBrokenBackground = background;
    }

    public CleanupHandler getCleanupHandler() {
        return mCleanupHandler;
    }

    public void setCleanupHandler(CleanupHandler cleanupHandler) {
        mCleanupHandler = cleanupHandler;
    }

    /**
     * Returns the target of any transition in progress (next if pending, else current), which is
     * what callers compare against when deciding whether to change.
     */
    public <T extends Drawable> T getDrawable() {
        return (T) (mNextDrawable == null ? mCurrentDrawable : mNextDrawable);
    }

    public void setDrawable(Drawable d) {
        setDrawable(d, false);
    }

    public Object getData() {
        if (mNextDrawable != null) {
            return mNextDrawableData;
        } else {
            return mCurrentDrawableData;
        }
    }

    public Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        return null;
    }

    public ObjectAnimator getAnimator() {
        return mAnimator;
    }

    /**
     * The cleanup handler only runs when the outgoing slot holds a drawable or data. The callback
     * is detached so the drawable can no longer invalidate or schedule on this view.
     */
    private void pushDrawables() {
        if (mCleanupHandler != null) {
            if (mCurrentDrawable != null || mCurrentDrawableData != null) {
                mCleanupHandler.onDrawableCleared(mCurrentDrawable, mCurrentDrawableData);
            }
        }

        if (mCurrentDrawable != null) {
            mCurrentDrawable.setCallback(null);
        }
        mCurrentDrawable = mNextDrawable;
        mCurrentDrawableData = mNextDrawableData;

        mNextDrawable = null;
        mNextDrawableData = null;

        invalidate();
    }

    /**
     * Both slots are released, the pending one first, and the running animation is cancelled
     * before the slots are emptied.
     */
    public void clear() {
        mAnimator.cancel();

        if (mCleanupHandler != null) {
            if (mNextDrawable != null || mNextDrawableData != null) {
                mCleanupHandler.onDrawableCleared(mNextDrawable, mNextDrawableData);
            }
            if (mCurrentDrawable != null || mCurrentDrawableData != null) {
                mCleanupHandler.onDrawableCleared(mCurrentDrawable, mCurrentDrawableData);
            }
        }

        if (mCurrentDrawable != null) {
            mCurrentDrawable.setCallback(null);
        }
        mCurrentDrawable = null;
        mCurrentDrawableData = null;
        mNextDrawable = null;
        mNextDrawableData = null;

        invalidate();
    }

    // Releases the BitmapRef attached as drawable data once the drawable is cleared
    private static final CleanupHandler sBitmapRefCleanupHandler = new CleanupHandler() {
        @Override
        public void onDrawableCleared(Drawable drawable, Object data) {
            if (data != null && data instanceof BitmapRef) {
                ((BitmapRef)data).decrement();
            }
        }
    };

    /**
     * The handler is created on the constructing thread's looper, which for a view is normally the
     * UI thread.
     */
    private final Handler mHandler = new Handler();
    private final Drawable.Callback mDrawableCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable drawable) {
            DrawableView.this.invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
            // The drawable is used as the token, so unscheduleDrawable removes only that
            // drawable's runnable.
            mHandler.postAtTime(runnable, drawable, when);
        }

        @Override
        public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
            mHandler.removeCallbacks(runnable, drawable);
        }
    };

    /**
     * The desired size is the padding plus the drawable's intrinsic size; for example, 4 px
     * padding per side around a 24 px icon gives 32.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSpec = 0;
        int heightSpec = 0;

        widthSpec += getPaddingLeft();
        widthSpec += getPaddingRight();
        heightSpec += getPaddingTop();
        heightSpec += getPaddingBottom();

        Drawable drawable = getDrawable();
        if (drawable != null) {
            widthSpec += drawable.getIntrinsicWidth();
            heightSpec += drawable.getIntrinsicHeight();
        }

        // With constraints ignored, the desired size is used whatever the parent asks.
        if (!mRespectsConstraints) {
            widthSize = widthSpec;
            heightSize = heightSpec;
        } else if (heightMode != MeasureSpec.EXACTLY || widthMode != MeasureSpec.EXACTLY) {
            // An EXACTLY spec keeps the parent's size. An UNSPECIFIED spec takes the desired size,
            // and an AT_MOST spec takes the smaller of the two, so AT_MOST 20 with a desired 32
            // gives 20.
            if (widthMode != MeasureSpec.EXACTLY) {
                if (widthMode == MeasureSpec.UNSPECIFIED) {
                    widthSize = widthSpec;
                } else {
                    widthSize = Math.min(widthSpec, widthSize);
                }
            }


            if (heightMode != MeasureSpec.EXACTLY) {
                if (heightMode == MeasureSpec.UNSPECIFIED) {
                    heightSize = heightSpec;
                } else {
                    heightSize = Math.min(heightSpec, heightSize);
                }
            }

        }

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Both specs are UNSPECIFIED, so the measured size becomes the drawable plus padding.
     */
    public void measureToFit() {
        int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(measureSpec, measureSpec);

    }

    /**
     * Returns null unless the target drawable is an IconFactory.IconDrawable.
     */
    public String getIconName() {
        Drawable drawable = getDrawable();

        if (drawable instanceof IconFactory.IconDrawable) {
            return ((IconFactory.IconDrawable)drawable).getIconName();
        }

        return null;
    }

    public boolean isFadeOut() {
        return mFadeOut;
    }

    /**
     * Takes effect on the next draw; this method does not invalidate.
     */
    public void setFadeOut(boolean fadeOut) {
        mFadeOut = fadeOut;
    }

    public boolean isRespectsConstraints() {
        return mRespectsConstraints;
    }

    /**
     * Changing this affects measurement, so a new layout is requested.
     */
    public void setRespectsConstraints(boolean respectsConstraints) {
        if (mRespectsConstraints != respectsConstraints) {
            mRespectsConstraints = respectsConstraints;
            requestLayout();
        }
    }

    public boolean getClipToPadding() {
        return mClipToPadding;
    }

    /**
     * onDraw reads this to pick between the padded and full clip rectangles.
     */
    public void setClipToPadding(boolean clipToPadding) {
        if (mClipToPadding != clipToPadding) {
            mClipToPadding = clipToPadding;
            invalidate();
        }
    }

    /**
     * The values are taken in the order left, top, right, bottom; a null array or one that does
     * not hold exactly four values throws.
     */
    public void setPadding(int[] padding) {
        if (padding == null || padding.length != 4) {
            throw new RuntimeException("Invalid padding provided");
        }

        setPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // onDraw reads the padding directly, so a redraw is requested as well.
        super.setPadding(left, top, right, bottom);
        invalidate();
    }

    private Drawable mBrokenPhotoIndicator = null;
    private UIUtils.ScaleType mNonBrokenScaleType = null;

    /**
     * Saves the current background and scale type so they can be restored when a real bitmap is
     * shown after the indicator.
     */
    public void setBrokenPhotoIndicator(Drawable drawable) {
        mBrokenPhotoIndicator = drawable;
        mNonBrokenBackground = getBackground();
        mNonBrokenScaleType = mScaleType;
    }

    /**
     * Adds the Toolbar.ActionButton type to a DrawableView and changes no behaviour.
     */
    public static class DrawableViewAction extends DrawableView implements Toolbar.ActionButton {
        public DrawableViewAction(Context context) {
            this(context, null);
        }

        public DrawableViewAction(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public DrawableViewAction(Context context, AttributeSet attrs, int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        public DrawableViewAction(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }
    }

    /**
     * The width is the larger of the icon's minimum width and 32 dp, and the height fills the
     * parent.
     */
    public static DrawableView createCloseButton(Context context, int color) {

        DrawableView btn = new DrawableViewAction(context);
        btn.setDrawable(IconFactory.getIconDrawable("item/controllers/close", color));
        int padding = UIUtils.dpToPxi(4, context);
        btn.setPadding(padding, padding, padding, padding);
        int size = (int) Math.max(btn.getDrawable().getMinimumWidth(), UIUtils.dpToPx(32.0f, context));
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT);
        btn.setLayoutParams(lp);
        return btn;
    }

    public static DrawableView createBackButton(Context context, boolean isWhite) {
        return createIconButton(context, isWhite, "navigation/back");
    }

    /**
     * Treats exactly Color.WHITE as white, which selects the touch indicator variant for a white
     * icon.
     */
    public static DrawableView createBackButton(Context context, int color) {
        return createIconButton(context, color == Color.WHITE, "navigation/back", color);
    }

    public static DrawableView createSearchButton(Context context, boolean isWhite) {
        return createIconButton(context, isWhite, "item/field/search");
    }

    public static DrawableView createIconButton(Context context, boolean isWhite, String iconName) {
        return createIconButton(context, isWhite, iconName, isWhite ? Color.WHITE : StyleGuide.COLOR.TITLE);
    }

    /**
     * With WRAP_CONTENT, the button measures to the icon plus 4 dp of padding on each side.
     */
    public static DrawableView createIconButton(Context context, boolean isWhite, String iconName, int color) {

        DrawableView view = new DrawableView(context);
        view.setDrawable(IconFactory.getIconDrawable(iconName, color));
        view.setBackground(StyleGuide.createTouchIndicator(!isWhite));


        int dotnetPadding = UIUtils.dpToPxi(4, context);
        view.setPadding(dotnetPadding, dotnetPadding, dotnetPadding, dotnetPadding);

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return view;
    }

    public static DrawableView createWithIcon(Context context, String iconName, int color) {
        // Uses a scale of 1.
        return createWithIcon(context, iconName, color, 1);
    }

    public static DrawableView createWithIcon(Context context, String iconName, int color, float scale) {

        DrawableView drawableView = new DrawableView(context);
        drawableView.setDrawable(IconFactory.getIconDrawable(iconName, color, scale));
        return drawableView;
    }

    public static DrawableView createWithIcon(Context context, String iconName) {
        DrawableView drawableView = new DrawableView(context);
        drawableView.setDrawable(IconFactory.getIconDrawable(iconName));
        return drawableView;
    }
}
