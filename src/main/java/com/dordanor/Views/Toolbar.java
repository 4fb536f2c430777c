/*
 * Lays out child views in three groups (left, right and center) on an app-bar-style strip whose
 * default height depends on device type and orientation. The group setters replace a group's
 * children, give each one a ripple background and add it as a child. onMeasure fixes the bar's
 * size, then measures the side views with unbounded width and gives the center views whatever
 * width remains. onLayout packs left views from the left edge and right views from the right edge,
 * then centers the center group over the full width, clamped into the gap between the side groups.
 * Each added child also receives a touch margin.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordanor.ControllerStack;
import com.dordanor.Utilities.Promise;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Toolbar extends BaseLayout
{
	/**
	 * Sizes are in dp and are converted by heightForOrientation. On a tablet the tablet height is
	 * used whatever the rotation.
	 */
	public static final float HEIGHT_PORTRAIT_DP  = 56;
	public static final float HEIGHT_LANDSCAPE_DP = 48;
	public static final float HEIGHT_TABLET_DP    = 64;
	public static final float PADDING_TOOLBAR_DP = 14;
	public static final float PADDING_ITEMS_DP   = 10;

	private List<View> mRightViews;
	private List<View> mLeftViews;
	private List<View> mCenterViews;
	private int        mContentPadding;
	/**
	 * The toolbar is passed to the super constructor before field initializers run, so
	 * getContext() already returns the context here.
	 */
	private int        mTouchOutset = UIUtils.dpToPxi(7, getContext());
	/**
	 * When true, getDefaultHeight adds the status bar height and layoutItems shifts every item
	 * down by it. This is separate from the extra top padding added by setDefaultPadding(true).
	 */
	private boolean    mIncludeStatusBar;

	// Scratch area.
	private Rect mAllPurposeRect = new Rect();

	// State
	private boolean mShouldDisplayElevationShadow = false;

	/**
	 * Only 90 and 270 count as landscape; 0, 180 and any other value get the portrait height. For
	 * example, a phone at 270 without the status bar gets 48dp, and the same phone at 180 gets
	 * 56dp.
	 */
	public static int heightForOrientation(int screenRotationDegrees, boolean includeStatusBar, Context context)
	{
		return (includeStatusBar ? UIUtils.getStatusBarHeight() : 0) +
						(UIUtils.isTablet(context) ?
										UIUtils.dpToPxi(HEIGHT_TABLET_DP, context) :
										(screenRotationDegrees == 90 || screenRotationDegrees == 270 ?
														UIUtils.dpToPxi(HEIGHT_LANDSCAPE_DP, context) :
														UIUtils.dpToPxi(HEIGHT_PORTRAIT_DP, context)));
	}

	public Toolbar(Context context)
	{
		this(context, null);
	}

	public Toolbar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		// The group lists must exist before anything measures or lays out, because the setters and
		// passes below iterate them without null checks.
		mRightViews = new LinkedList<>();
		mLeftViews = new LinkedList<>();
		mCenterViews = new LinkedList<>();

		setDefaultPadding();
		// mIncludeStatusBar is still false at this point, so the initial height never includes the
		// status bar.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDefaultHeight()));
		setClipToPadding(false);
		setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.APP_BAR, context));
		UIUtils.applyRectOutlineProvider(this);
	}

	public int getDefaultHeight()
	{
		Context       context        = getContext();
		Configuration configuration  = context.getResources().getConfiguration();
		// Configuration gives only an orientation, not a rotation, so landscape is mapped to 90
		// and every other value to 0.
		int           rotationDegree = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? 90 : 0;
		return heightForOrientation(rotationDegree,
						getIncludeStatusBar(),
						context);
	}

	public void setDefaultPadding()
	{
		setDefaultPadding(false);
	}

	public void setDefaultPadding(boolean includeStatusBar)
	{
		int padding = UIUtils.dpToPxi(PADDING_TOOLBAR_DP, getContext());
		// This also resets the gap between neighbouring items, which measure and layout add after
		// each item.
		mContentPadding = UIUtils.dpToPxi(PADDING_ITEMS_DP, getContext());

		setPadding(padding, (includeStatusBar ? UIUtils.getStatusBarHeight() : 0) + padding, padding, padding);
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom)
	{
		super.setPadding(left, top, right, bottom);
		// This override also runs from the constructor through setDefaultPadding. The relayout is
		// handed to Promise.runLater rather than requested inline.
		Promise.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				requestLayout();
			}
		});
	}

	public boolean getIncludeStatusBar()
	{
		return mIncludeStatusBar;
	}

	public void setIncludeStatusBar(boolean includeStatusBar)
	{
		mIncludeStatusBar = includeStatusBar;
		requestLayout(); // invalidate layout
	}

	public void setRightViews(List<View> views)
	{
		setSideViewsList(mRightViews, views);
	}

	public void setRightViews(View... views)
	{
		// Arrays.asList only wraps the varargs array; setSideViewsList copies its elements into
		// the group's own list, so the wrapper is not kept.
		setRightViews(Arrays.asList(views));
	}

	public void setLeftViews(List<View> views)
	{
		setSideViewsList(mLeftViews, views);
	}

	public void setLeftViews(View... views)
	{
		setLeftViews(Arrays.asList(views));
	}

	public void setCenterViews(List<View> views)
	{
		setSideViewsList(mCenterViews, views);
	}

	public void setCenterViews(View... views)
	{
		setCenterViews(Arrays.asList(views));
	}

	public View getRightView()
	{
		// Returns the first view of the group, or null when the group is empty.
		return mRightViews.size() > 0 ? mRightViews.get(0) : null;
	}

	public void setRightView(View v)
	{
		setSideView(mRightViews, v);
	}

	public View getLeftView()
	{
		return mLeftViews.size() > 0 ? mLeftViews.get(0) : null;
	}

	public void setLeftView(View v)
	{
		setSideView(mLeftViews, v);
	}

	public View getCenterView()
	{
		return mCenterViews.size() > 0 ? mCenterViews.get(0) : null;
	}

	public void setCenterView(View v)
	{
		setSideView(mCenterViews, v);
	}

	// Internal Implementation

	private void setSideView(List<View> list, View v)
	{
		// A null view clears the group, and a non-null view becomes a one-element group.
		List<View> newList = null;
		if (v != null)
		{
			newList = new LinkedList<>();
			newList.add(v);
		}
		setSideViewsList(list, newList);
	}

	private void setSideViewsList(List<View> list, List<View> newList)
	{
		// The group is rebuilt only when the new list differs by element equality, or when null is
		// given for a non-empty group. Passing the same views in the same order does nothing,
		// while an empty new list against a non-empty group removes every view.
		if (newList != null && !list.equals(newList) ||
						newList == null && list.size() != 0)
		{
			// Remove old items and clear the list
			for (View view : list)
			{
				removeView(view);
			}
			list.clear();

			// Add new items to the list and add as a view.
			if (newList != null)
			{
				list.addAll(newList);

				for (View view : list)
				{
					// Null entries stay in the group list but are never added as children; every
					// measure and layout loop skips them.
					if (view == null)
					{
						continue;
					}

					Drawable background = view.getBackground();
					// A view that already holds a RippleDrawable keeps it, so re-adding the same
					// view does not wrap its background a second time.
					if (!(background instanceof RippleDrawable))
					{
						view.setBackground(UIUtils.createRippleBackground(background));
					}

					addView(view);
				}
			}
		}
	}

	public int getContentPadding()
	{
		return mContentPadding;
	}

	public void setTitle(String title, int color)
	{
		// If the first center view is a TextView, only its text changes and the rest of the center
		// group stays. Otherwise the whole center group is replaced by one new single-line
		// TextView.
		View centerView = getCenterView();
		Spannable spannable = StyleGuide.formatStringForTitle(getContext(), title, color);
		if (centerView != null &&
						centerView instanceof TextView)
		{
			((TextView)centerView).setText(spannable);
		}
		else
		{
			TextView textView = new TextView(getContext());
			textView.setText(spannable);
			textView.setGravity(Gravity.CENTER);
			textView.setSingleLine(true);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			setCenterView(textView);
		}
	}

	/**
	 * When set, the measured height is extended by the elevation so the shadow has room.
	 */
	public void setShouldDisplayElevationShadow(boolean shouldDisplay)
	{
		// No relayout is requested here; the flag takes effect on the next measure.
		mShouldDisplayElevationShadow = shouldDisplay;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height     = MeasureSpec.getSize(heightMeasureSpec);
		int width      = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// An EXACTLY height is kept as given, UNSPECIFIED takes the default, and AT_MOST is capped
		// by the default. For example, AT_MOST 200px with a default of 147px gives 147px.
		if (heightMode == MeasureSpec.UNSPECIFIED)
		{
			height = getDefaultHeight();
		}
		else if (heightMode == MeasureSpec.AT_MOST)
		{
			height = Math.min(height, getDefaultHeight());
		}
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode == MeasureSpec.UNSPECIFIED)
		{
			View parent = (View)getParent();
			if (parent != null)
			{
				// With an unspecified width, the parent's inner width is used. Without a parent,
				// the spec's size is kept.
				width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
			}
		}

		// Elevation is a float in px and is added before truncation. For example, 147 + 10.5 gives
		// 157.
		setMeasuredDimension(width, (int)(height + (mShouldDisplayElevationShadow ? getElevation() : 0)));
		measureItems();
	}

	private void measureItems()
	{
		int height =  MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingBottom() - getPaddingTop(),
						MeasureSpec.AT_MOST);
		int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int count = getChildCount();
		int exactlySpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingBottom() - getPaddingTop(),
						MeasureSpec.AT_MOST);
		// The budget starts from the full measured width, not the width inside the padding. For
		// example, with a width of 1080, two 144px side views and a 30px gap, the first center
		// view may take at most 1080 − 174 − 174 = 732.
		int availableWidth = getMeasuredWidth();

		for (View leftView : mLeftViews)
		{
			if (leftView == null)
			{
				continue;
			}
			measureItemView(leftView, height, unspecifiedSpec, false);
			availableWidth -= leftView.getMeasuredWidth();
			availableWidth -= mContentPadding;
		}
		for (View rightView : mRightViews)
		{
			if (rightView == null)
			{
				continue;
			}
			measureItemView(rightView, height, unspecifiedSpec, false);
			availableWidth -= rightView.getMeasuredWidth();
			availableWidth -= mContentPadding;
		}
		for (View centerView : mCenterViews)
		{
			if (centerView == null)
			{
				continue;
			}
			int widthSpec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST);
			measureItemView(centerView, height, widthSpec, false);
			availableWidth -= centerView.getMeasuredWidth();
			availableWidth -= mContentPadding;
		}
	}

	private void measureItemView(View view, int heightMeasureSpec, int widthMeasureSpec, boolean forceDefault)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingBottom() - getPaddingTop(),
						MeasureSpec.AT_MOST);
		// When layout params exist, the params drive measurement; the width spec passed in bounds
		// only a wrap-content width. Every caller passes false for forceDefault.
		if (params != null && !forceDefault)
		{
			measureChildWithLayoutParams(view, params, widthMeasureSpec, heightSpec);
		}
		else
		{
			// Without layout params, the given specs are passed through unchanged.
			view.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Measures a child according to its layout params. Match-parent dimensions, and
	 * wrap-content dimensions of action buttons, use the given height spec; other
	 * wrap-content widths use the given width spec, other wrap-content heights are
	 * unspecified, and fixed sizes are exact.
	 *
	 * @param child Child to measure
	 * @param lp LayoutParams to drive measurement behavior
	 * @param widthMeasureSpec Spec of the width left for the child (unspecified for side views)
	 * @param heightMeasureSpec Spec bounded by the toolbar's content height
	 */
	private void measureChildWithLayoutParams(View child, ViewGroup.LayoutParams lp, int widthMeasureSpec, int heightMeasureSpec)
	{
		int heightSpec = heightMeasureSpec;
		int widthSpec;
		boolean isActionButton = child instanceof ActionButton;

		if (lp.width != LayoutParams.MATCH_PARENT)
		{
			if (lp.width != LayoutParams.WRAP_CONTENT)
			{
				widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
			}
			else if (!isActionButton)
			{
				widthSpec = widthMeasureSpec;
			}
			else
			{
				// A wrap-content action button is bounded by the content height in both
				// directions, so it is at most as wide as the bar's content is tall.
				widthSpec = heightMeasureSpec;
			}
		}
		else
		{
			widthSpec = heightMeasureSpec;
		}

		if (lp.height != LayoutParams.MATCH_PARENT)
		{
			if (lp.height != LayoutParams.WRAP_CONTENT)
			{
				heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
			}
			else if (!isActionButton)
			{
				// This height may exceed the bar; placeView still centers the view in its slot.
				heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			}
		}

		child.measure(widthSpec, heightSpec);
	}

	@Override
	protected void onLayout(boolean sizeChanged, int left, int top, int right, int bottom)
	{
		// The passed bounds are ignored; layoutItems reads the current width, height and padding.
		layoutItems();
	}

	private void layoutItems()
	{
		// Running x cursor. After each left view it moves past the view's width plus one gap.
		int right  = getPaddingLeft();
		int bottom = getHeight() - getPaddingBottom();
		int top    = getPaddingTop();

		if (getIncludeStatusBar())
		{
			top += UIUtils.getStatusBarHeight();
		}

		for (View view : mLeftViews)
		{
			if (view == null)
			{
				continue;
			}
			int width = view.getMeasuredWidth();
			placeView(right, top, right + width, bottom, view);
			right += width + mContentPadding;
		}

		// The cursor already includes a trailing gap, so the center group starts two gaps after
		// the last left view. For example, 42 padding + 144 width + 30 gap gives a cursor of 216,
		// so left is 246.
		int left          = right + mContentPadding;
		right             = getWidth() - getPaddingRight();
		for (View view : mRightViews)
		{
			if (view == null)
			{
				continue;
			}
			int width = view.getMeasuredWidth();
			placeView(right - width, top, right, bottom, view);
			right -= width + mContentPadding;
		}

		// The right bound mirrors the left one and sits two gaps before the first right view.
		int remainingRight          = right - mContentPadding;
		int centerContentPadding    = mContentPadding * Math.max(mCenterViews.size() - 1, 0);
		int centerDesiredFullLength = centerContentPadding;
		for (View view : mCenterViews)
		{
			if (view == null)
			{
				continue;
			}
			centerDesiredFullLength += view.getMeasuredWidth();
		}
		// The group is centered on the whole toolbar width, not on the gap, and is then pushed
		// right only if it would overlap the left group. For example, a 600px group in 1080 starts
		// at 240, but moves to 246 if left is 246.
		int centeredLeft = (getWidth() - centerDesiredFullLength) / 2;
		centeredLeft = Math.max(centeredLeft, left);

		int             remainingLeft = centeredLeft;
		Rect            outRect       = mAllPurposeRect;
		for (View view : mCenterViews)
		{
			if (view == null)
			{
				continue;
			}
			int drawableWidth = view.getMeasuredWidth();
			// Each slot is clipped to what remains before remainingRight. outRect is then fitted
			// into the slot with UIUtils.scaleInRect using the Center scale type, and the result
			// is where the view is placed.
			int reducedWidth = Math.min(drawableWidth, remainingRight - remainingLeft);
			outRect.set(0, 0, reducedWidth, view.getMeasuredHeight());
			UIUtils.scaleInRect(remainingLeft, top,
							remainingLeft + reducedWidth, bottom,
							outRect,
							UIUtils.ScaleType.Center);

			placeView(outRect.left, outRect.top, outRect.right, outRect.bottom, view);
			remainingLeft += reducedWidth + mContentPadding;
		}
	}

	private void placeView(int left, int top, int right, int bottom, View view)
	{
		// The offsets from OffsetLayoutParams shift the whole slot before the view is centered in
		// it. Any other params type gives no shift.
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		int horizontalOffset = 0;
		int verticalOffset = 0;
		if (layoutParams instanceof OffsetLayoutParams)
		{
			OffsetLayoutParams offsetLayoutParams = (OffsetLayoutParams)layoutParams;
			horizontalOffset = offsetLayoutParams.xOffset;
			verticalOffset   = offsetLayoutParams.yOffset;
		}

		UIUtils.layoutCenterInRect(left + horizontalOffset,
						top + verticalOffset,
						right + horizontalOffset,
						bottom + verticalOffset,
						view);
	}

	/**
	 * This uses measured widths, so it is meaningful only after a measure pass. It returns one gap
	 * less than the start bound used in layoutItems.
	 */
	public int getCenterViewLeft()
	{
		int totalLeft = 0;
		totalLeft += getPaddingLeft();
		for (View view : mLeftViews)
		{
			if (view == null)
			{
				continue;
			}
			totalLeft += view.getMeasuredWidth() + mContentPadding;
		}

		return totalLeft;
	}

	public int getCenterViewRight()
	{
		int totalRight = 0;
		totalRight += getPaddingRight();
		for (View view : mRightViews)
		{
			if (view == null)
			{
				continue;
			}
			totalRight += view.getMeasuredWidth() + mContentPadding;
		}

		// Measured from the right edge, with the same reliance on measured widths as
		// getCenterViewLeft.
		return getMeasuredWidth() - totalRight;
	}

	public int getAvailableCenterWidth()
	{
		// Clamped to 0 when the side groups together are wider than the toolbar.
		return Math.max(0, getCenterViewRight() - getCenterViewLeft());
	}

	@Override
	public void onViewAdded(View child)
	{
		super.onViewAdded(child);
		// Every child, whichever group it belongs to, gets its own margin with the 7dp outset on
		// all four sides.
		TouchMargin margin = new TouchMargin();
		margin.setOutsets(mTouchOutset, mTouchOutset, mTouchOutset, mTouchOutset);
		setTouchMargin(child, margin);
	}

	public View createCloseButton(int color)
	{
		DrawableView closeButton = DrawableView.createCloseButton(getContext(), color);
		closeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If the toolbar has no controller stack, the click does nothing.
				ControllerStack stack = getControllerStack();
				if (stack != null)
				{
					stack.pop();
				}
			}
		});
		// This replaces the whole left group with the close button.
		setLeftView(closeButton);

		return closeButton;
	}

	public Collection<View> getLeftViews()
	{
		// A read-only view over the live list, so later group changes show through it.
		return Collections.unmodifiableCollection(mLeftViews);
	}

	public Collection<View> getRightViews()
	{
		return Collections.unmodifiableCollection(mRightViews);
	}

	public Collection<View> getCenterViews()
	{
		return Collections.unmodifiableCollection(mCenterViews);
	}

	/**
	 * measureChildWithLayoutParams reads this marker to bound a wrap-content width by the height
	 * spec and to keep that height spec.
	 */
	public interface ActionButton
	{
		// Marker interface to distinguish ActionButtons from other views.
	}

	/**
	 * The offsets are in px and are applied only when laying out; measurement ignores them. The
	 * two-argument constructor sets both offsets to 0.
	 */
	public static class OffsetLayoutParams extends ViewGroup.LayoutParams
	{
		public int xOffset;
		public int yOffset;

		public OffsetLayoutParams(int width, int height)
		{
			this(width, height, 0, 0);
		}

		public OffsetLayoutParams(int width, int height, int horizontalOffset, int verticalOffset)
		{
			super(width, height);
			this.xOffset = horizontalOffset;
			this.yOffset = verticalOffset;
		}
	}
}
