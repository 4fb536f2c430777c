/*
 * Draws a bitmap clipped to a centred circle whose size is set as a 0..1 fraction of half the
 * view's diagonal, so animating that fraction reveals the image from the centre outwards. An
 * optional ring is drawn just outside the circle's edge using the view's paint. Each setter
 * redraws only when its value actually changes.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.dordanor.Views.UIUtils;

public class RevealImageView extends View {
    private Bitmap mBitmap;
    private Paint mPaint;
    private Path mPath;
    /**
     * Fraction of half the diagonal; 1 fully uncovers any view size. SavedPictureView animates it
     * through the "radius" property, which relies on this getter and setter pair.
     */
    private float mRadius = 0;

    public RevealImageView(Context context) {
        this(context, null);
    }

    public RevealImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RevealImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The paint is used only for the ring; the bitmap is drawn with no paint.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(UIUtils.dpToPx(1, context));
        mPaint.setColor(0xffffffff);
        mPaint.setStyle(Paint.Style.STROKE);
        mPath = new Path();
    }

    public float getRadius() {
        return mRadius;
    }

    public void setRadius(float rad) {
        if (mRadius != rad) {
            mRadius = rad;
            invalidate();
        }
    }

    public float getStrokeWidth() {
        return mPaint.getStrokeWidth();
    }

    public void setStrokeWidth(float strokeWidth) {
        if (mPaint.getStrokeWidth() != strokeWidth) {
            mPaint.setStrokeWidth(strokeWidth);
            invalidate();
        }
    }

    public int getStrokeColor() {
        return mPaint.getColor();
    }

    public void setStrokeColor(int strokeColor) {
        if (mPaint.getColor() != strokeColor) {
            mPaint.setColor(strokeColor);
            invalidate();
        }
    }

    public void setBitmap(Bitmap bitmap) {
        if (mBitmap != bitmap) {
            mBitmap = bitmap;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();

        float w = getWidth(), h = getHeight(), strokeWidth = mPaint.getStrokeWidth();
        // Half the diagonal reaches the corners, e.g. w=300, h=400 gives a diagonal of 500, maxRad
        // 250, and mRadius 0.5 gives rad 125.
        float maxRad = (float) Math.sqrt(w * w + h * h) / 2;
        float rad = maxRad * mRadius;

        canvas.clipRect(0, 0, w, h);
        mPath.reset();
        mPath.addCircle(w / 2, h / 2, rad, Path.Direction.CW);
        canvas.clipPath(mPath, Region.Op.INTERSECT);

        if (mBitmap != null) {
            // The bitmap is centred at its own pixel size with no scaling, so parts larger than
            // the view are cut off by the clip.
            canvas.drawBitmap(mBitmap, (w - mBitmap.getWidth()) / 2, (h - mBitmap.getHeight()) / 2, null);
        }

        // The ring is skipped when the stroke is zero or the colour's alpha byte is zero.
        if (strokeWidth > 0 && (getStrokeColor() & 0xff000000) != 0) {
            // Restoring drops the bitmap's circle clip so the ring can be drawn outside it.
            canvas.restore();
            canvas.save();
            mPath.reset();
            mPath.addCircle(w / 2, h / 2, rad + strokeWidth, Path.Direction.CW);
            canvas.clipPath(mPath, Region.Op.INTERSECT);
            canvas.clipRect(0, 0, w, h);
            // Centring the stroke at rad + strokeWidth/2 puts its inner edge exactly on the image
            // circle and its outer edge at rad + strokeWidth, inside the new clip.
            canvas.drawCircle(w / 2, h / 2, rad + strokeWidth / 2, mPaint);
        }

        canvas.restore();
    }
}
