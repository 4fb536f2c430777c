/*
 * Draws a drawable crossed by a diagonal stroke and animates that stroke in or out as an on/off
 * toggle. A click flips the state through animateState, which runs an ObjectAnimator on the
 * strokeStage property. onDraw turns the stage into the stroke's extent and rotates it by a fixed
 * angle about the view center. It then cuts a thin band out of the drawable along the stroke's
 * upper edge and paints the stroke with the shared paint color. setColor tints the drawable with
 * that same color.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.FloatRange;

public class DrawableToggle extends View {
    //region Constants
    private static final float STROKE_WIDTH_DP = 2.0f;
    private static final float CLIP_WIDTH_DP = 3.5f;
    //endregion

    //region Private Members
    private float mStrokeLengthPerc;
    /**
     * Rotation in degrees applied to both the clip band and the stroke. With the canvas y axis
     * pointing down, 45 turns the horizontal bar into a top-left to bottom-right diagonal.
     */
    private float mStrokeDeg;
    private float mStrokeWidth;
    private float mClipWidth;

    private Drawable mDrawable;
    private Path mPath;
    private Matrix mMatrix;
    private Paint mPaint;
    private int mDrawableOffsetX, mDrawableOffsetY;

    private boolean mIsOn;
    /**
     * Ranges from -1 to 1, and 1 or -1 means a full stroke while 0 means none. Positive values
     * grow the stroke from its left end, and negative values shrink it toward its right end, so
     * the off state keeps the stroke visible.
     */
    private float mStrokeStage;
    private ObjectAnimator mStateAnimator;
    //endregion

    //region Initialization
    public DrawableToggle(Context context) {
        this(context, null);
    }

    public DrawableToggle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableToggle(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DrawableToggle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mStrokeLengthPerc = 1.0f;
        mStrokeDeg = 45f;

        mClipWidth = UIUtils.dpToPxi(CLIP_WIDTH_DP, context);
        mStrokeWidth = UIUtils.dpToPxi(STROKE_WIDTH_DP, context);

        mPath = new Path();
        mMatrix = new Matrix();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);

        mIsOn = false;
        mStrokeStage = 1f;
        // The animator finds setStrokeStage and getStrokeStage by reflection from this property
        // name, so renaming them stops the animation. Its start and end values are replaced in
        // animateState.
        mStateAnimator = ObjectAnimator.ofFloat(this, "strokeStage", 1f, 0f);
        mStateAnimator.setDuration(200);
        mStateAnimator.setStartDelay(100);

        setClickable(true);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    //endregion

    //region Getters / Setters
    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setDrawable(Drawable drawable) {
        if (mDrawable != drawable) {
            // mutate() gives this view its own drawable state, so a later setTint does not recolor
            // other users of the same resource.
            mDrawable = drawable != null ? drawable.mutate() : null;
            invalidate();
        }
    }

    public int getColor() {
        return mPaint.getColor();
    }

    public void setColor(int color) {
        if (mPaint.getColor() != color) {
            mPaint.setColor(color);
            if (mDrawable != null) {
                mDrawable.setTint(color);
            }
            invalidate();
        }
    }

    public float getStrokeStage() {
        return mStrokeStage;
    }

    public void setStrokeStage(float stage) {
        if (mStrokeStage != stage) {
            mStrokeStage = stage;
            invalidate();
        }
    }

    public void setStrokeLength(@FloatRange(from=0, to=1) float stroke) {
        // Out-of-range input is clamped, so 1.5 becomes 1 and -0.2 becomes 0.
        stroke = Math.min(Math.max(stroke, 0f), 1f);

        if (mStrokeLengthPerc != stroke) {
            mStrokeLengthPerc = stroke;
            invalidate();
        }
    }

    public float getStrokeLength() {
        return mStrokeLengthPerc;
    }

    public int getDrawableOffsetX() {
        return mDrawableOffsetX;
    }

    public void setDrawableOffsetX(int offset) {
        if (mDrawableOffsetX != offset) {
            mDrawableOffsetX = offset;
            requestLayout();
        }
    }

    public int getDrawableOffsetY() {
        return mDrawableOffsetY;
    }

    public void setDrawableOffsetY(int offset) {
        if (mDrawableOffsetY != offset) {
            mDrawableOffsetY = offset;
            requestLayout();
        }
    }

    public boolean isOn() {
        return mIsOn;
    }

    public void setIsOn(boolean isOn) {
        if (mIsOn != isOn) {
            mIsOn = isOn;
            // Jumps straight to the end stage of the matching animation, with no animation.
            setStrokeStage(isOn ? 0f : 1f);
        }
    }
    //endregion

    //region Interaction
    public void animateState(boolean on) {
        // The running animation is cancelled first so that it cannot keep writing an old stage
        // after the new run starts.
        mStateAnimator.cancel();
        mIsOn = on;

        if (mIsOn) {
            // Turning on animates from -1 to 0, so the full stroke retracts toward its right end.
            // Turning off animates from 0 to 1, so the stroke grows back from its left end.
            mStateAnimator.setFloatValues(-1f, 0f);
        } else {
            mStateAnimator.setFloatValues(0f, 1f);
        }

        mStateAnimator.start();
    }

    @Override
    public boolean performClick() {
        // The state flips before super.performClick, so click listeners already see the new isOn
        // value.
        animateState(!isOn());
        return super.performClick();
    }
    //endregion

    //region Drawing
    @Override
    public void setRotation(float rotation) {
        super.setRotation(rotation);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The stroke length is the view's diagonal scaled by the length percentage. For example,
        // 100x100 gives sqrt(20000) = 141.42, which rounds to 141 at 1.0.
        float strokeLenPx = (float) Math.round(Math.sqrt(Math.pow(getMeasuredWidth(), 2) + Math.pow(getMeasuredHeight(), 2)) * mStrokeLengthPerc);
        float height = getHeight();
        float width = getWidth();

        float left = (width - strokeLenPx) / 2f;
        float top = (height - mStrokeWidth) / 2f;
        // The clip band sits directly above the stroke and is mClipWidth tall.
        float clipTop = top - mClipWidth;
        float right = left + strokeLenPx;
        float bottom = top + mStrokeWidth;

        if (mStrokeStage < 0) {
            // Interpolates left toward right. For example, with left 0, right 100 and stage -0.25,
            // left = 0*0.25 + 100*0.75 = 75.
            left = left * (1.0f - (mStrokeStage + 1.0f)) + right * (mStrokeStage + 1.0f);
        } else  {
            // For example, a stage of 0.5 keeps the first half of the stroke length measured from
            // left.
            right = strokeLenPx * mStrokeStage + left;
        }

        float cx, cy;

        // Clip draw place for drawable
        cx = (width - mClipWidth) / 2f;
        cy = (height - mClipWidth) / 2f;

        mMatrix.reset();
        mMatrix.setRotate(mStrokeDeg, cx, cy);

        mPath.reset();
        mPath.addRect(left, clipTop, right, top, Path.Direction.CW);
        mPath.transform(mMatrix);

        canvas.save();
        // DIFFERENCE removes the rotated band from the drawable, leaving a gap along the stroke's
        // edge.
        canvas.clipPath(mPath, Region.Op.DIFFERENCE);
        if (mDrawable != null) {
            // The offsets move only the top-left corner of the bounds, while the right and bottom
            // stay at the measured size.
            mDrawable.setBounds(mDrawableOffsetX, mDrawableOffsetY, getMeasuredWidth(), getMeasuredHeight());
            mDrawable.draw(canvas);
        }
        // Restoring the canvas here keeps the clip from cutting the stroke drawn below.
        canvas.restore();

        // Draw stroke
        cx = (width - mStrokeWidth) / 2f;
        cy = (height - mStrokeWidth) / 2f;

        mMatrix.reset();
        mMatrix.setRotate(mStrokeDeg, cx, cy);

        mPath.reset();
        mPath.addRect(left, top, right, bottom, Path.Direction.CW);
        mPath.transform(mMatrix);

        // The rectangle is filled because the paint style was set to FILL in the constructor.
        canvas.drawPath(mPath, mPaint);
    }
    //endregion
}
