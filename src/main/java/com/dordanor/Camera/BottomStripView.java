/*
 * A white bottom strip for the camera screen that holds a shutter button in the centre, a
 * saved-picture thumbnail on the right and an "Import" label on the left. onMeasure gives each
 * child its size and onLayout then places them, so the layout relies on the measured sizes from
 * the latest measure pass. A "surprise" view set through setSurpriseView takes the thumbnail's
 * size and position while it is present. Callers reach the children through the getters to wire up
 * their own behaviour.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.Application;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

public class BottomStripView extends ViewGroup
{
	/**
	 * Horizontal padding on both sides: the import label starts at the left padding and the
	 * thumbnail ends at the right padding.
	 */
	private final static float PADDING_DP = 20;
	/**
	 * Side of the square thumbnail and surprise view, and also the exact height given to the
	 * import label.
	 */
	private final static float PREVIEW_SIZE_DP = 48;
	private final static float FLASH_SIZE_DP = 30;

	/**
	 * Generated once per process and given to the thumbnail, so other code can find that view by
	 * id.
	 */
	public static int THUMB_VIEW_ID = View.generateViewId();

	private ShutterButton mCaptureButton;
	private Label mImportButton;
	private SavedPictureView mSavedPictureView;
	private View mSurpriseView;

	public BottomStripView(Context context, boolean noImport)
	{
		super(context);

		setPadding(UIUtils.dpToPxi(PADDING_DP,context),0,UIUtils.dpToPxi(PADDING_DP,context),0);

		this.mCaptureButton = new ShutterButton( context );
		addView(this.mCaptureButton);

		this.mSavedPictureView = new SavedPictureView( context );
		this.mSavedPictureView.setId(THUMB_VIEW_ID);
		addView(this.mSavedPictureView);
		this.mImportButton = new Label( context );
		this.mImportButton.setStyle(StyleGuide.Style.ITEM);
		this.mImportButton.setColor(StyleGuide.COLOR.TITLE);
		this.mImportButton.setGravity(Gravity.CENTER);
		this.mImportButton.setText(StringsLocalizer.localize("Import"));
		addView(this.mImportButton);

		// INVISIBLE rather than GONE, so the label is still measured and laid out and keeps its
		// slot in the strip.
		if ( noImport == true || Application.get().getResources().getBoolean(R.bool.allowImport) == false )
			this.mImportButton.setVisibility(View.INVISIBLE);

		setBackgroundColor(0xFFFFFFFF);

		// Lets children draw into the side padding instead of being cut off at its edge.
		setClipToPadding(false);
	}

	public ShutterButton getCaptureButton()
	{
		return mCaptureButton;
	}

	public Label getImportButton( )
	{
		return this.mImportButton;
	}

	public int getPreviewSize()
	{
		return UIUtils.dpToPxi(PREVIEW_SIZE_DP, getContext());
	}

	public SavedPictureView getSavedPictureView()
	{
		return mSavedPictureView;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = getWidth();
		int height = getHeight();

		UIUtils.layoutCenterInParent(mCaptureButton);

		// layout the preview
		SavedPictureView rightView = mSavedPictureView;

		int rightViewW = rightView.getMeasuredWidth();
		int rightViewH = rightView.getMeasuredHeight();

		int rightViewX = width - getPaddingRight() - rightViewW;
		int rightViewY = Math.round(((float)height - rightViewH) / 2);

		// A surprise view takes the thumbnail's slot; the thumbnail is then not laid out again and
		// keeps its previous frame.
		if (mSurpriseView != null)
		{
			mSurpriseView.layout(rightViewX, rightViewY, rightViewX + rightViewW, rightViewY + rightViewH);
		}
		else
		{
			rightView.layout(rightViewX, rightViewY, rightViewX + rightViewW, rightViewY + rightViewH);
		}

		// layout import
		int importX = getPaddingLeft();
		// Reuses the thumbnail's height so both side items share one vertical band; with a 200px
		// strip and a 144px thumbnail, both start at y = 28.
		int importY = Math.round(((float)height - rightViewH) / 2);
		// The right edge is the smaller of the label's natural width and the capture button's left
		// edge minus the left padding, so a wide label cannot run under the shutter.
		mImportButton.layout(importX, importY, Math.min(importX + mImportButton.getMeasuredWidth(), mCaptureButton.getLeft() - getPaddingLeft()), importY + rightViewH);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Sizes the strip itself from the parent's specs; the children are measured afterwards.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// UNSPECIFIED in both directions lets the shutter report its own preferred size, which the
		// centred layout then uses.
		mCaptureButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		int previewSize = getPreviewSize();
		mSavedPictureView.measure(MeasureSpec.makeMeasureSpec(previewSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(previewSize, MeasureSpec.EXACTLY));
		// The label picks its own width, but its height is forced to the thumbnail size so its
		// centred text lines up with the thumbnail.
		mImportButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(previewSize, MeasureSpec.EXACTLY));

		// Forced to the thumbnail's measured size, so the swap in onLayout fills exactly the same
		// square.
		if (mSurpriseView != null) mSurpriseView.measure(MeasureSpec.makeMeasureSpec(mSavedPictureView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec( mSavedPictureView.getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	/**
	 * Replaces any previous surprise view; passing null only removes the current one and gives the
	 * slot back to the thumbnail.
	 */
	public void setSurpriseView(View view)
	{
		if (mSurpriseView != null) removeView(mSurpriseView);

		mSurpriseView = view;

		if (mSurpriseView != null) addView(mSurpriseView);
	}
}
