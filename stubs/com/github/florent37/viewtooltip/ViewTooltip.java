/*
 * Builder calls collect the bubble's text, style, placement and animation, then show() measures
 * the bubble, clamps it inside the root view's left, right and top edges, adds it to the root, and
 * with auto-hide removes it once the exit animation ends.
 */
package com.github.florent37.viewtooltip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ViewTooltip library (not served): a text bubble shown over the window, beside
 * a view (above, below, left or right of it), with an enter and exit animation, hidden after a
 * while when asked to.
 */
public class ViewTooltip
{
	public enum Position { LEFT, RIGHT, TOP, BOTTOM }

	public interface TooltipAnimation
	{
		void animateEnter(View view, Animator.AnimatorListener animatorListener);

		void animateExit(View view, Animator.AnimatorListener animatorListener);
	}

	public static class FadeTooltipAnimation implements TooltipAnimation
	{
		private static final long FADE_DURATION = 400;

		@Override
		public void animateEnter(View view, Animator.AnimatorListener animatorListener)
		{
			view.setAlpha(0f);
			view.animate().alpha(1f).setDuration(FADE_DURATION).setListener(animatorListener);
		}

		@Override
		public void animateExit(View view, Animator.AnimatorListener animatorListener)
		{
			view.animate().alpha(0f).setDuration(FADE_DURATION).setListener(animatorListener);
		}
	}

	/** The bubble: a text on a rounded background. */
	public static class TooltipView extends TextView
	{
		/**
		 * The bubble is only a rounded rectangle; the library's tooltip also draws an arrow
		 * pointing at the view, which this stub leaves out.
		 */
		private final GradientDrawable mBackground = new GradientDrawable();

		public TooltipView(Context context)
		{
			super(context);
			int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
			setPadding(padding, padding, padding, padding);
			setBackground(mBackground);
		}
	}

	private static final int GAP_DP = 4;

	private final View mView;
	private final TooltipView mTooltipView;
	private Position mPosition = Position.TOP;
	private boolean mAutoHide;
	private long mDuration;
	private TooltipAnimation mAnimation = new FadeTooltipAnimation();

	private ViewTooltip(View view)
	{
		mView = view;
		mTooltipView = new TooltipView(view.getContext());
	}

	public static ViewTooltip on(View view)
	{
		return new ViewTooltip(view);
	}

	public ViewTooltip autoHide(boolean autoHide, long duration)
	{
		mAutoHide = autoHide;
		mDuration = duration;
		return this;
	}

	/** Where the bubble goes beside the view; null keeps TOP. */
	public ViewTooltip position(Position position)
	{
		if (position != null) {
			mPosition = position;
		}
		return this;
	}

	public ViewTooltip text(String text)
	{
		mTooltipView.setText(text);
		return this;
	}

	public ViewTooltip textSize(int unit, float size)
	{
		mTooltipView.setTextSize(unit, size);
		return this;
	}

	public ViewTooltip textTypeFace(Typeface typeface)
	{
		mTooltipView.setTypeface(typeface);
		return this;
	}

	public ViewTooltip color(int color)
	{
		mTooltipView.mBackground.setColor(color);
		return this;
	}

	public ViewTooltip withShadow(boolean withShadow)
	{
		mTooltipView.setElevation(withShadow ? 4 * mView.getResources().getDisplayMetrics().density : 0);
		return this;
	}

	public ViewTooltip textColor(int color)
	{
		mTooltipView.setTextColor(color);
		return this;
	}

	public ViewTooltip corner(int radius)
	{
		mTooltipView.mBackground.setCornerRadius(radius);
		return this;
	}

	public ViewTooltip animation(TooltipAnimation animation)
	{
		mAnimation = animation;
		return this;
	}

	/** Adds the bubble to the window's root view beside the view, and plays the enter animation. */
	public TooltipView show()
	{
		final ViewGroup root = (ViewGroup) mView.getRootView();
		int[] anchor = new int[2], origin = new int[2];
		mView.getLocationInWindow(anchor);
		root.getLocationInWindow(origin);
		float left = anchor[0] - origin[0], top = anchor[1] - origin[1];
		float gap = GAP_DP * mView.getResources().getDisplayMetrics().density;

		mTooltipView.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
		int width = mTooltipView.getMeasuredWidth(), height = mTooltipView.getMeasuredHeight();
		float x, y;
		switch (mPosition) {
			case LEFT:
				x = left - width - gap;
				y = top + (mView.getHeight() - height) / 2f;
				break;
			case RIGHT:
				x = left + mView.getWidth() + gap;
				y = top + (mView.getHeight() - height) / 2f;
				break;
			case BOTTOM:
				x = left + (mView.getWidth() - width) / 2f;
				y = top + mView.getHeight() + gap;
				break;
			default:
				x = left + (mView.getWidth() - width) / 2f;
				y = top - height - gap;
				break;
		}
		root.addView(mTooltipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mTooltipView.setX(Math.max(0, Math.min(x, root.getWidth() - width)));
		mTooltipView.setY(Math.max(0, y));
		mAnimation.animateEnter(mTooltipView, null);

		if (mAutoHide) {
			mTooltipView.postDelayed(new Runnable() { @Override public void run() {
				mAnimation.animateExit(mTooltipView, new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator animation) {
					if (mTooltipView.getParent() != null) {
						((ViewGroup) mTooltipView.getParent()).removeView(mTooltipView);
					}
				}});
			}}, mDuration);
		}
		return mTooltipView;
	}
}
