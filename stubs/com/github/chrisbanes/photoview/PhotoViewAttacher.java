package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Stand-in for the PhotoView library's attacher (the library is not served): it takes an
 * ImageView's touches and shows the photo through a Matrix, fitted in the view (scale 1) and then
 * zoomed by a pinch (between the minimum scale and 3) or a double tap (to 2 and back to 1), and
 * panned by a drag while zoomed, always kept covering the view or centred in it. A single tap on
 * the photo goes to the OnPhotoTapListener.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener
{
	private static final float MAXIMUM_SCALE = 3.0f;
	private static final float DOUBLE_TAP_SCALE = 2.0f;

	private final ImageView mImageView;
	// fits the photo in the view
	private final Matrix mBaseMatrix = new Matrix();
	// the user's zoom and pan, on top of the fit
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final float[] mValues = new float[9];
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	private boolean mZoomable = true;
	private float mMinimumScale = 1.0f;
	private OnPhotoTapListener mPhotoTapListener;

	public PhotoViewAttacher(ImageView imageView)
	{
		mImageView = imageView;

		mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				float scale = getScale();
				float newScale = Math.max(mMinimumScale, Math.min(MAXIMUM_SCALE, scale * detector.getScaleFactor()));
				mSuppMatrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});

		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				if (!mZoomable || mScaleDetector.isInProgress()) {
					return false;
				}
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				if (!mZoomable) {
					return false;
				}
				if (getScale() < DOUBLE_TAP_SCALE) {
					mSuppMatrix.setScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				else {
					mSuppMatrix.reset();
				}
				applyMatrix();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				RectF rect = getDisplayRect();
				if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
					mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
					return true;
				}
				return false;
			}
		});

		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		if (imageView instanceof PhotoView) {
			((PhotoView) imageView).attach(this);
		}
		update();
	}

	/** Takes the settings of the attacher this one replaces on the same view; that one stops. */
	void takeOver(PhotoViewAttacher previous)
	{
		mZoomable = previous.mZoomable;
		mMinimumScale = previous.mMinimumScale;
		mPhotoTapListener = previous.mPhotoTapListener;
		mImageView.removeOnLayoutChangeListener(previous);
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener)
	{
		mPhotoTapListener = listener;
	}

	public void setZoomable(boolean zoomable)
	{
		mZoomable = zoomable;
		if (!zoomable) {
			update();
		}
	}

	public void setMinimumScale(float minimumScale)
	{
		mMinimumScale = minimumScale;
	}

	/** The zoom on top of the fitted photo: 1 when not zoomed. */
	public float getScale()
	{
		mSuppMatrix.getValues(mValues);
		return (float) Math.sqrt(mValues[Matrix.MSCALE_X] * mValues[Matrix.MSCALE_X] + mValues[Matrix.MSKEW_Y] * mValues[Matrix.MSKEW_Y]);
	}

	/** Fits the photo in the view again, unzoomed. */
	void update()
	{
		mBaseMatrix.reset();
		Drawable drawable = mImageView.getDrawable();
		int width = mImageView.getWidth(), height = mImageView.getHeight();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && width > 0 && height > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
		}
		mSuppMatrix.reset();
		applyMatrix();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev)
	{
		if (mImageView.getDrawable() == null) {
			return false;
		}
		if (mZoomable) {
			mScaleDetector.onTouchEvent(ev);
		}
		mGestureDetector.onTouchEvent(ev);

		// while pinching or zoomed, the drag is the photo's, not the parent's (a pager)
		ViewParent parent = v.getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(ev.getPointerCount() > 1 || getScale() > 1.0f);
		}
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			update();
		}
	}

	private RectF getDisplayRect()
	{
		Drawable drawable = mImageView.getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return null;
		}
		mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mDrawMatrix.mapRect(mDisplayRect);
		return mDisplayRect;
	}

	private void applyMatrix()
	{
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);

		// keep the photo covering the view where it is bigger, centred where it is smaller
		RectF rect = getDisplayRect();
		if (rect != null) {
			float width = mImageView.getWidth(), height = mImageView.getHeight();
			float dx = rect.width() <= width ? (width - rect.width()) / 2 - rect.left
					: rect.left > 0 ? -rect.left : rect.right < width ? width - rect.right : 0;
			float dy = rect.height() <= height ? (height - rect.height()) / 2 - rect.top
					: rect.top > 0 ? -rect.top : rect.bottom < height ? height - rect.bottom : 0;
			mSuppMatrix.postTranslate(dx, dy);
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mSuppMatrix);
		}
		mImageView.setImageMatrix(mDrawMatrix);
	}
}
