/*
 * Continuously pans an image horizontally back and forth inside the view. A matrix maps a moving
 * window of the drawable, starting at offset x and as tall as the drawable's intrinsic height,
 * onto the view's content rect. Each onDraw advances the offset by a small step and reverses at
 * either edge, and setFrameMatrix posts an invalidate that triggers the next draw. This keeps the
 * animation running with no timer.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SlidingImageView extends AppCompatImageView {
    public SlidingImageView(Context context) {
        super(context);
        init();
    }

    public SlidingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * MATRIX scale type is needed for setImageMatrix to take effect. At construction the size is
     * still 0, so setFrame recomputes the rect once laid out.
     */
    private void init() {
        setScaleType(ScaleType.MATRIX);
        calculateViewRect();
        setFrameMatrix(0);
        setAdjustViewBounds(false);
        setCropToPadding(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Advancing after each draw, together with the invalidate posted in setFrameMatrix, makes
        // every frame schedule the next.
        incrementFrame();
    }

    /**
     * A new image restarts the pan from its left edge.
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        x = 0;
        setFrameMatrix(x);
    }

    /**
     * x is the pan offset in drawable pixels; flag is true while moving right.
     */
    float x = 0;
    boolean flag = true;
    /**
     * Step per drawn frame; at 60 frames per second this is 12 drawable pixels per second.
     */
    private static final float X_DELTA = 0.2f;


    // Pans the image back and forth horizontally, one small step per drawn frame
    private void incrementFrame() {
        if (getDrawable() == null) return;
        if (flag) {
            // Visible drawable width is viewWidth * intrinsicHeight / viewHeight. E.g. a 300x150
            // view on a 1000x300 image shows 600 wide, so direction flips once x exceeds 400.
            // Moving left it flips once x drops below 0, one step past the edge.
            if (x + mViewRect.right * getDrawable().getIntrinsicHeight() / mViewRect.bottom > getDrawable().getIntrinsicWidth()) {
                flag = false;
            } else
                x+=X_DELTA;
        } else {
            if (x < 0) {
                flag = true;
            } else
                x-=X_DELTA;
        }
        setFrameMatrix(x);
    }
    private RectF mViewRect;

    // Once the view's frame is known, recompute the visible rect and the image matrix
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);

        calculateViewRect();
        setFrameMatrix(x);
        return changed;
    }

    private void calculateViewRect() {
        // Content size excluding padding, matching the crop-to-padding setting. It may be zero
        // before layout.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        mViewRect = new RectF(0, 0, width, height);
    }

    private void setFrameMatrix(float morphedFrame) {
        if (getDrawable() == null) return;
        if (mViewRect == null) calculateViewRect();
        Matrix imageMatrix = getImageMatrix();
        // The source window starts at the offset, is one view width wide and the drawable's full
        // height, and is fitted into the view rect aligned to the start.
        imageMatrix.setRectToRect(new RectF(morphedFrame, 0, mViewRect.right + morphedFrame, getDrawable().getIntrinsicHeight()), mViewRect, Matrix.ScaleToFit.START);
        setImageMatrix(imageMatrix);
        // Invalidation is posted, so the redraw is queued after the current draw pass rather than
        // requested from inside onDraw.
        post(new Runnable() {
            @Override
            public void run() {
                SlidingImageView.this.invalidate();
            }
        });
    }
}
