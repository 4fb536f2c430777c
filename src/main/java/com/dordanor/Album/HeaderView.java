/*
 * Lays out the album header: a title label carrying an edit or audio icon, a description below it
 * and, unless the app is read-only, a sync indicator at the right. onMeasure stores the full
 * content height in mMaxHeight, which getMaxHeight reports, while getMinHeight is 0. onLayout fits
 * the children to whatever height the parent gives and hides those whose tops fall below it. At
 * height 0 a shadow strip is drawn just below the header with clipping turned off; at any other
 * height the shadow is removed and clipping restored. Clicks on the labels call onEditDetails on
 * the callbacks from setActionCallbacks, which must be set first.
 */
package com.dordanor.Album;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.SyncIndicator;
import com.dordanor.Views.UIUtils;

public class HeaderView extends BaseLayout
{
	/**
	 * Paddings in dp: VERTICAL_PAD above the title (counted twice in the measured height),
	 * TEXT_PAD_DP between title and description, and SYNC_PAD_DP for the side margins and around
	 * the sync indicator.
	 */
	private final static float VERTICAL_PAD = 11.2f;
	private final static float TEXT_PAD_DP = 2.0f;
	private final static float SYNC_PAD_DP = 14.0f;

	private final View mShadowView;

	private final Label mFullTitleLabel;
	private final TextView mDescriptionLabel;
	/**
	 * Full content height from the last onMeasure; 0 until then.
	 */
	private int mMaxHeight;
	private final SyncIndicator mSyncView;
	private HeaderView.ActionCallbacks mActionCallbacks;

	public HeaderView(Context context)
	{
		this(context, null);
	}

	public HeaderView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public HeaderView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}

	public HeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
		setClipToPadding(true);
		setClipToOutline(true);
		setClipChildren(true);
		setWillNotDraw(true);

		mFullTitleLabel = new Label(context);
		mFullTitleLabel.setStyle(StyleGuide.Style.H5);
		mFullTitleLabel.setColor(StyleGuide.COLOR.TITLE);
		addView(mFullTitleLabel);

		mDescriptionLabel = new TextView(context);
		addView(mDescriptionLabel);

		if (!Application.get().isReadOnly())
		{
			mFullTitleLabel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mActionCallbacks.onEditDetails();
				}
			});

			mDescriptionLabel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mActionCallbacks.onEditDetails();
				}
			});

			// The sync indicator exists only when the app is editable, and every later use checks
			// it for null. Its subscribe action casts the context to BaseMainActivity, so the
			// header must live in one.
			mSyncView = new SyncIndicator(context);
			mSyncView.setSubscribeCallback(new SyncIndicator.SubscribeCallback()
			{
				@Override
				public void onSubscribe()
				{
					((BaseMainActivity) getContext()).gotoAccountController("CLOUD_ICON", true);
				}
			});
			addView(mSyncView);
		}
		else
		{
			mSyncView = null;
		}

		mShadowView = UIUtils.createShadowView(context, GradientDrawable.Orientation.TOP_BOTTOM);
		addView(mShadowView);
	}

	public void setActionCallbacks(HeaderView.ActionCallbacks actionCallbacks) {
		mActionCallbacks = actionCallbacks;
	}

	public int getMaxHeight()
	{
		// A GONE header takes no space.
		return getVisibility() == GONE ? 0 : mMaxHeight;
	}

	public int getMinHeight()
	{
		return 0;
	}

	public void setText(final String head, final Spannable body, boolean isAlbumEditable, boolean isAlbumHasAudio)
	{
		// The audio icon replaces the edit icon whenever the album has audio outside read-only
		// mode, even for an album that isn't editable.
		IconFactory.IconDrawable editDrawable = isAlbumEditable ? IconFactory.getIconDrawable("action/edit_album", StyleGuide.COLOR.TITLE) : null;
		if (isAlbumHasAudio && !Application.get().isReadOnly()) {
			editDrawable = IconFactory.getIconDrawable("action/record_indication_album", StyleGuide.COLOR.TITLE);
		}
		UIUtils.addDrawableToText(mFullTitleLabel, head, editDrawable);

		mDescriptionLabel.setText(body);

		// Label sizes depend on the text, so a new measure and layout are requested.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Context context = getContext();
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		if (mShadowView != null)
		{
			mShadowView.measure(
				MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UIUtils.dpToPxi(3.0f, context), MeasureSpec.EXACTLY));
		}

		// Label width cap example: with a 1080 px view, SYNC_PAD_DP converting to 42 px and a 90
		// px indicator, syncWidth is 174 and the labels get at most 1080 - 42 - 174 = 864 px.
		int syncWidth = 0;
		if(mSyncView != null)
		{
			mSyncView.measureToFit();
			int syncPad = UIUtils.dpToPxi(SYNC_PAD_DP, context);
			syncWidth = mSyncView.getMeasuredWidth() + 2 * syncPad;
		}

		int labelWidthSpec = MeasureSpec.makeMeasureSpec(viewWidth - UIUtils.dpToPxi(SYNC_PAD_DP, getContext()) - syncWidth, MeasureSpec.AT_MOST);
		mFullTitleLabel.measure(labelWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mDescriptionLabel.measure(labelWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// The natural height of both labels plus paddings; the parent is offered it only as an
		// AT_MOST cap.
		mMaxHeight =
			mFullTitleLabel.getMeasuredHeight() +
			mDescriptionLabel.getMeasuredHeight() +
			UIUtils.dpToPxi(TEXT_PAD_DP, context) +
			UIUtils.dpToPxi(VERTICAL_PAD * 2, context);
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int measuredWidth = r - l;
		int measuredHeight = b - t;
		Context context = getContext();
		// At height 0 the shadow has to fall outside the header's bounds, so clipping is switched
		// off and the shadow is re-added if an earlier layout removed it.
		if (measuredHeight == getMinHeight())
		{
			//shadow init
			if (mShadowView != null)
			{
				setClipToOutline(false);
				setClipToPadding(false);
				setClipChildren(false);
				if (mShadowView.getParent() == null)
				{
					addView(mShadowView);
				}
				mShadowView.layout(
					0,
					measuredHeight,
					measuredWidth,
					measuredHeight + mShadowView.getMeasuredHeight());
			}
		}
		else
		{
			setClipToPadding(true);
			setClipChildren(true);
			setClipToOutline(true);
			// Any taller layout drops the shadow and clips children that overflow.
			removeView(mShadowView);
		}

		int rightPad = UIUtils.dpToPxi(SYNC_PAD_DP, context);
		int topPad = UIUtils.dpToPxi(VERTICAL_PAD, context);
		int leftPad = UIUtils.dpToPxi(SYNC_PAD_DP, getContext());

		// Label bottoms are cut at the current height: with topPad 34 px, a 50 px title and a 60
		// px header, the title spans 34-60 and the description starts below 84, past the bottom,
		// so it is made GONE.
		int position = topPad + mFullTitleLabel.getMeasuredHeight();
		mFullTitleLabel.layout(
			leftPad,
			topPad,
			leftPad + mFullTitleLabel.getMeasuredWidth(),
			Math.min(position, measuredHeight));

		position += UIUtils.dpToPxi(TEXT_PAD_DP, context);
		mDescriptionLabel.layout(
			mFullTitleLabel.getLeft(),
			position,
			mFullTitleLabel.getLeft() + mDescriptionLabel.getMeasuredWidth(),
			Math.min((position + mDescriptionLabel.getMeasuredHeight()), measuredHeight));

		// A label whose top lies at or below measuredHeight is made GONE; a GONE title makes
		// shouldShowShortTitle return true.
		updateVisibilityForView(mFullTitleLabel, measuredHeight);
		updateVisibilityForView(mDescriptionLabel, measuredHeight);

		if (mSyncView != null)
		{
			// The indicator's bottom lines up with the description's measured bottom, inset by
			// rightPad from the right edge.
			mSyncView.layout(
				measuredWidth - rightPad - mSyncView.getMeasuredWidth(),
				position + mDescriptionLabel.getMeasuredHeight() - mSyncView.getMeasuredHeight(),
				measuredWidth - rightPad,
				position + mDescriptionLabel.getMeasuredHeight());

			updateVisibilityForView(mSyncView, measuredHeight);
		}

		// Right-to-left languages lay the labels out again, right-aligned within the width left
		// after the sync indicator and its padding. Their tops match the first pass, so the
		// visibility already set still holds, but their bottoms are not cut to the header height
		// here.
		if(StyleGuide.isRTLLanguage()) {
			if(mSyncView != null) {
				measuredWidth = measuredWidth - 2 * rightPad - mSyncView.getMeasuredWidth();
			}

			mFullTitleLabel.layout(
					measuredWidth - mFullTitleLabel.getMeasuredWidth(),
					topPad,
					measuredWidth,
					topPad + mFullTitleLabel.getMeasuredHeight());

			mDescriptionLabel.layout(
					measuredWidth - mDescriptionLabel.getMeasuredWidth(),
					position,
					measuredWidth,
					position + mDescriptionLabel.getMeasuredHeight());
		}
	}

	public boolean shouldShowShortTitle()
	{
		return (mFullTitleLabel.getVisibility() == View.GONE);
	}

	private void updateVisibilityForView(View v, int b)
	{
		// A view counts as visible while its top is above b, even if it is only partly shown.
		v.setVisibility(v.getTop() < b ? View.VISIBLE : View.GONE);
	}

	public boolean onBackPressed()
	{
		return false;
	}

	public void setSyncState(SyncIndicator.State state, boolean showAsSaving)
	{
		// Does nothing in read-only mode, where there is no indicator.
		if(mSyncView != null)
		{
			mSyncView.setState(state, showAsSaving);
		}
	}

	/**
	 * Of these callbacks, only onEditDetails is called within this class.
	 */
	public interface ActionCallbacks {
		void onTakePhoto();
		void selectAllPhotos();
		void onSharePhotos();
		void onSelectPhotos(boolean enabled);
		void onSave();
		void onToolbarBack();
		void onPhotoReorder();
		void onEditDetails();
	}
}
