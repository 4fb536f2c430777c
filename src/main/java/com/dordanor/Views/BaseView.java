/*
 * Draws an optional touch-feedback drawable over the view's full area, before super.dispatchDraw
 * so it sits beneath the content, or after it so it sits above. setTouchIndicator decodes the
 * layer and the variant from a constant. setTouchIndicatorDrawable connects the drawable to the
 * view through a private callback. The overridden size, state, hotspot and jump hooks keep the
 * drawable sized and in step with touches.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class BaseView extends View {

	/**
	 * Bit 2 selects drawing above the content and bit 4 selects the dark variant; every non-zero
	 * constant also has bit 1 set.
	 */
	public static final int TOUCH_INDICATOR_NONE = 0;
	public static final int TOUCH_INDICATOR_LIGHT_BELOW = 1;
	public static final int TOUCH_INDICATOR_LIGHT_ABOVE = 3;
	public static final int TOUCH_INDICATOR_DARK_BELOW = 5;
	public static final int TOUCH_INDICATOR_DARK_ABOVE = 7;

	public BaseView(Context context) {
		this(context, null, 0, 0);
	}

	public BaseView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public BaseView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public BaseView(Context context, AttributeSet attrs, int defStyle, int defaultStyleRes) {
		super(context, attrs, defStyle, defaultStyleRes);
	}

	private boolean mTouchIndicatorForeground = false;

	// Custom drawables

	private Drawable mTouchIndicatorDrawable;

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

	// Touch indicator drawable

	public void setTouchIndicator(int touchIndicator) {
		if (touchIndicator == TOUCH_INDICATOR_NONE) {
			setTouchIndicatorDrawable(null);
			return;
		}

		// Example: TOUCH_INDICATOR_DARK_ABOVE is 7, so bits 2 and 4 are set; the indicator draws
		// on top and createTouchIndicator receives true. Clearing with TOUCH_INDICATOR_NONE leaves
		// this flag unchanged.
		mTouchIndicatorForeground = (touchIndicator & 2) != 0;

		Drawable touchIndicatorDrawable = StyleGuide.createTouchIndicator((touchIndicator & 4) != 0);
		setTouchIndicatorDrawable(touchIndicatorDrawable);
	}

	public Drawable getTouchIndicatorDrawable() {
		return mTouchIndicatorDrawable;
	}

	public void setTouchIndicatorDrawable(Drawable d) {
		mTouchIndicatorDrawable = d;
		if (mTouchIndicatorDrawable != null) {
			mTouchIndicatorDrawable.setCallback(mDrawableCallback);
			// Bounds come from the current size, which is 0 by 0 before the first layout, until
			// onSizeChanged updates them.
			mTouchIndicatorDrawable.setBounds(0, 0, getWidth(), getHeight());
			if (mTouchIndicatorDrawable.isStateful()) mTouchIndicatorDrawable.setState(getDrawableState());
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mTouchIndicatorDrawable != null) mTouchIndicatorDrawable.setBounds(0, 0, w, h);
	}

	/**
	 * Sends the drawable's invalidations to a redraw of the whole view, and its scheduled frames
	 * to a Handler on the thread that built the view. The drawable is the token, so unscheduling
	 * removes only that drawable's runnables.
	 */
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
