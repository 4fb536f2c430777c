/*
 * Loads SVG icons from the app's "icons/" assets through AndroidSVG and wraps each rendered
 * Picture in IconDrawable. IconDrawable rasterises the picture into a cached bitmap sized to its
 * bounds, then draws that bitmap with rotation, mirroring and tint. The convenience overloads add
 * a tint and an extra scale on top of the base loader. A failed load logs the error and returns
 * either a placeholder that fills its bounds with one colour or null. Intrinsic size is the
 * picture size times a scale factor, which the loader starts at 1.1.
 */
package com.dordanor.Utilities;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.dordanor.Application;
import com.dordanor.Views.UIUtils;

public class IconFactory {

    public static IconDrawable getIconDrawable(final String name,
                                               final boolean showNotFoundDrawable) {
        if (name == null) {
            throw new RuntimeException("Missing icon name");
        }
        String svgName;
        // The .svg suffix is optional: "star" and "star.svg" load the same asset.
        if (!name.endsWith(".svg")) {
            svgName = name + ".svg";
        } else {
            svgName = name;
        }
        final AssetManager assets = Application.get().getAssets();
        try {
            final SVG svg = SVG.getFromAsset(assets, "icons/" + svgName);
            Picture pictureIcon = svg.renderToPicture();

            final IconDrawable returnValue = new IconDrawable(pictureIcon, name);
            returnValue.setScaleFactor(1.1f);
            return returnValue;
        } catch (final Exception ex) {
            Log.e("IconFactory", "Failed loading icon: " + svgName);
            ex.printStackTrace();
            // Any exception from loading or rendering lands here, so a missing file and a bad SVG
            // are handled alike.
            return showNotFoundDrawable ? new NotFoundDrawable() : null;
        }
    }

    public static IconDrawable getIconDrawable(final String name) {
        return getIconDrawable(name, true);
    }

    public static IconDrawable getIconDrawable(final String name, int color, float scale){
        // Calls the overload that returns the placeholder on failure, so drawable is not null
        // here.
        IconDrawable drawable = getIconDrawable(name);
        drawable.setTint(color);
        // Multiplies onto the 1.1 set by the loader: a scale of 2 gives 2.2.
        drawable.setScaleFactor(drawable.getScaleFactor()*scale);
        return drawable;
    }

    public static IconDrawable getIconDrawable(final String name, int color){
        return getIconDrawable(name, color, 1f);
    }

    private static final class NotFoundDrawable extends IconDrawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public NotFoundDrawable() {
            // The IconDrawable constructor calls the overridden intrinsic size methods, so the
            // placeholder starts with square bounds of 36 dp.
            super(null, null);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xFF00FFFF);
        }

        @Override
        public void draw(final Canvas canvas) {
            canvas.drawRect(getBounds(), mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(final ColorFilter cf) {
            mPaint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return UIUtils.dpToPxi(36, Application.get());
        }

        @Override
        public int getIntrinsicHeight() {
            return UIUtils.dpToPxi(36, Application.get());
        }
    }

    public static class IconDrawable extends Drawable {
        private static final boolean SHOW_BOUNDS = false;

        /**
         * Reused to render the picture into each new cache bitmap.
         */
        private final Canvas mCanvas;
        private final Picture mPicture;
        private final Paint mMaskPaint;
        private final Paint mBoundsPaint;
        private final String mIconName;
        private float mScaleFactor = 1.0f;
        /**
         * Scratch rect shared by two steps: rebuildCacheIfNeeded fits the cache size into it, then
         * draw overwrites it with the on-screen destination.
         */
        private final Rect mDrawingRect = new Rect();
        private UIUtils.ScaleType mScaleType = UIUtils.ScaleType.Fill;
        private Bitmap mBitmap;
        private int mRotationDeg = 0;
        /**
         * When false, an existing cache bitmap is kept after a size change, and draw stretches it
         * into the new bounds.
         */
        private boolean mRedrawsOnBoundsChange = true;
        private boolean mFlipHorz = false;

        public IconDrawable(final Picture picture, final String iconName) {
            mCanvas = new Canvas();
            mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            mPicture = picture;
            mIconName = iconName;

            mBoundsPaint = null;

            // Bounds start at the intrinsic size; with a null picture that is 0 by 0 unless a
            // subclass overrides the size methods.
            this.setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());

            mMaskPaint.setFilterBitmap(true);
            mMaskPaint.setDither(true);
        }

        @Override
        public void draw(final Canvas canvas) {
            if (mPicture == null) return;

            rebuildCacheIfNeeded();
            // The cache can still be missing when the bounds or the intrinsic size are empty.
            if (mBitmap == null) return;

            Rect bounds = getBounds();
            mDrawingRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            // Fits the cached bitmap into the bounds according to the scale type, which sets the
            // destination rect.
            UIUtils.scaleInRect(bounds.left, bounds.top,
                    bounds.right, bounds.bottom, mDrawingRect, getScaleType());

            // Restoring to this save count undoes the rotation and mirroring, so later drawing on
            // the same canvas is not affected.
            int save = canvas.save();
            if(mFlipHorz) {
                // Rotation is applied before the mirror, and both turn about the centre of the
                // destination rect.
                canvas.rotate(mRotationDeg, mDrawingRect.centerX(), mDrawingRect.centerY());
                // Actually rotating 180 degrees about the vertical axis
                canvas.scale(-1, 1, mDrawingRect.centerX(), mDrawingRect.centerY());
                canvas.drawBitmap(mBitmap, null, mDrawingRect, mMaskPaint);
            } else {
                canvas.rotate(mRotationDeg, mDrawingRect.centerX(), mDrawingRect.centerY());
                canvas.drawBitmap(mBitmap, null, mDrawingRect, mMaskPaint);
            }
            canvas.restoreToCount(save);
        }

        public void setFlipHorz(boolean mFlipHorz) {
            this.mFlipHorz = mFlipHorz;
        }

        @Override
        public void setAlpha(final int alpha) {
            mMaskPaint.setAlpha(alpha);
        }

        @Override
        public int getAlpha() {
            return mMaskPaint.getAlpha();
        }

        @Override
        public void setColorFilter(final ColorFilter colorFilter) {
            mMaskPaint.setColorFilter(colorFilter);
        }

        @Override
        public ColorFilter getColorFilter() {
            return mMaskPaint.getColorFilter();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setTint(int color) {
            // Multiplying by 0 and adding color replaces every RGB channel with the colour's own
            // while keeping alpha, so the icon becomes a silhouette in that one colour.
            mMaskPaint.setColorFilter(new LightingColorFilter(0x00, color));
            invalidateSelf();
        }

        public void clearTint() {
            mMaskPaint.setColorFilter(null);
            invalidateSelf();
        }

        private void rebuildCacheIfNeeded() {
            if (mPicture == null) return;

            final Rect bounds = getBounds();
            // The target size is the intrinsic size fitted into the width and height of the
            // bounds; the bounds' position is ignored because the cache starts at 0,0.
            mDrawingRect.set(0, 0, getIntrinsicWidth(), getIntrinsicHeight());

            UIUtils.scaleInRect(0, 0, bounds.width(), bounds.height(), mDrawingRect, getScaleType());
            final int width = mDrawingRect.width();
            final int height = mDrawingRect.height();

            // A cache of the same size needs no redraw.
            if (mBitmap != null
                    && mBitmap.getWidth() == width && mBitmap.getHeight() == height) {
                return;
            }

            if (width <= 0 || height <= 0) return;

            if (mBitmap != null && getRedrawsOnBoundsChange() == false) return;

            if (mBitmap != null) {
                if (mBitmap.getWidth() == width && mBitmap.getHeight() == height) {
                    // Reuse existing bitmap
                    mBitmap.eraseColor(0);
                } else {
                    // The old bitmap is recycled before it is replaced so its pixel memory is
                    // released.
                    mBitmap.recycle();
                    mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
            } else {
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            mCanvas.setBitmap(mBitmap);
            mCanvas.save();

            // Stretches the picture over the whole bitmap: a 24 by 24 picture drawn into 54 by 54
            // pixels gives sx = sy = 2.25.
            final float sx = ((float) width) / ((float) mPicture.getWidth());
            final float sy = ((float) height) / ((float) mPicture.getHeight());

            // The restore below undoes this scale, so repeated rebuilds on the same canvas do not
            // compound it.
            mCanvas.scale(sx, sy);
            mPicture.draw(mCanvas);
            mCanvas.restore();
        }

        @Override
        public int getIntrinsicWidth() {
            if (mPicture == null) return 0;

            // Picture width times scale factor is rounded up, converted through dpToPx and rounded
            // up again; width 24 at factor 1.1 gives 26.4, which becomes 27 before conversion.
            return (int) Math.ceil(UIUtils.dpToPx(
                    (float) Math.ceil(mPicture.getWidth() * mScaleFactor),
                    Application.get()));
        }

        @Override
        public int getIntrinsicHeight() {
            if (mPicture == null) return 0;

            return (int) Math.ceil(UIUtils.dpToPx(
                    (float) Math.ceil(mPicture.getHeight() * mScaleFactor),
                    Application.get()));
        }

        @Override
        protected void onBoundsChange(final Rect bounds) {
            // The bitmap cache is rebuilt lazily on the next draw, not here.
            invalidateSelf();
        }

        //region Settings
        public float getScaleFactor() {
            return mScaleFactor;
        }

        public void setScaleFactor(float scaleFactor) {
            // Changes only the intrinsic size; the bounds keep their old size until sizeToFit or
            // setBounds is called.
            mScaleFactor = scaleFactor;
            invalidateSelf();
        }

        /**
         * @param scale factor to multiply the current scale factor by
         */
        public void scaleBy(final float scale) {
            setScaleFactor(getScaleFactor() * scale);
        }

        public String getIconName() {
            return mIconName;
        }

        public UIUtils.ScaleType getScaleType() {
            return mScaleType;
        }

        public void setScaleType(final UIUtils.ScaleType scaleType) {
            if (mScaleType == scaleType) return;

            mScaleType = scaleType;
            invalidateSelf();
        }

        public int getRotationDeg() {
            return mRotationDeg;
        }

        public void setRotationDeg(final int rotationDeg) {
            if (mRotationDeg == rotationDeg) return;

            mRotationDeg = rotationDeg;
            invalidateSelf();
        }

        public boolean getRedrawsOnBoundsChange() {
            return mRedrawsOnBoundsChange;
        }

        public void setRedrawsOnBoundsChange(boolean mRedrawsOnBoundsChange) {
            this.mRedrawsOnBoundsChange = mRedrawsOnBoundsChange;
        }

        /**
         * Sizes bounds width and height to the intrinsic width and height,
         * retains left and top property.
         */
        public void sizeToFit() {
            final Rect bounds = getBounds();
            // Bounds at (10, 20) with an intrinsic size of 30 by 40 become (10, 20, 40, 60).
            setBounds(bounds.left, bounds.top,
                    bounds.left + getIntrinsicWidth(), bounds.top + getIntrinsicHeight());
        }

        //endregion
    }
}
