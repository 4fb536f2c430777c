/*
 * Shows a dismissible card with an icon, formatted text and a close button, and lays them out by
 * hand instead of through RelativeLayout rules. Setters for the icon, text and warning state all
 * end in updateColors, which rebuilds the styled text, sets the background and icon tint, and asks
 * for a new layout. The key, link and container are held only for callers; the close button uses
 * the key and the container to drop the card and refresh. Icons can come from a cached animated
 * file, a cached bitmap or IconFactory, in that order of preference.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Outline;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.base.R;

import java.io.File;
import java.io.IOException;

public class TopCardView extends BaseLayout {

	private static final float PAD_Y_DP = 8f;
	private static final float PAD_X_DP = 15f;

	/**
	 * The three children are created once in the constructor and are placed only by onMeasure and
	 * onLayout below.
	 */
	private final ImageView mIconView;
	private final TextView  mTextView;
	private final DrawableView mCloseBtn;

	private boolean mIsWarning;
	/**
	 * Holds the background that was in place before warning mode, so setWarning(false) can put it
	 * back after updateColors has painted over it.
	 */
	private Drawable mDefaultBackground;
	/**
	 * The text after the tag rewrite in setText, kept so updateColors can format it again whenever
	 * colors change.
	 */
	private CharSequence mText;

	private String mKey;
	private String mLink;

	private UIUtils.TopCardContainer mTopCardContainer;

	public TopCardView(Context context) {
		this(context, null);
	}

	public TopCardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TopCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public TopCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		mIconView = new ImageView(context);
		mIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mIconView);

		mTextView = new TextView(context);
		addView(mTextView);

		IconFactory.IconDrawable icon = IconFactory.getIconDrawable("action/close_top_card", StyleGuide.COLOR.TEXT_SECONDARY);
		mCloseBtn = new DrawableView(context);
		mCloseBtn.setDrawable(icon);
		int iconPadding = UIUtils.dpToPxi(12.0f, context);
		mCloseBtn.setPadding(iconPadding, iconPadding,iconPadding, iconPadding);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// These rules only hold if the parent reads them; onLayout here pins the button to the
		// top-right corner directly.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		mCloseBtn.setLayoutParams(layoutParams);

		mCloseBtn.setBackground(UIUtils.createRippleBackground(null, true));

		addView(mCloseBtn);

		// The close button sits at the very top-right corner, inside the padding area, so children
		// must not be clipped to the padding.
		setClipToPadding(false);

		mCloseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EventLogger.logEvent("TOP_CARD_SKIPPED");
				// getKey falls back to "Unknown" when no key was set, so a key is always passed
				// here.
				CloudUploader.getInstance().deleteTopCard(getKey());

				// The container is optional; without one the card stays on screen after the delete
				// request.
				if (mTopCardContainer != null) {
					mTopCardContainer.updateTopCard();
				}
			}
		});

		if(StyleGuide.isRTLLanguage()){
			mTextView.setGravity(Gravity.RIGHT);
		}

		setWarning(false);

		int hPad = UIUtils.dpToPxi(23.0f, context);
		int vPad = UIUtils.dpToPxi(23.0f, context);
		setPadding(hPad, vPad, hPad, vPad);

		setElevation(Application.get().getResources().getDimension(R.dimen.topcard_elevation));
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final Context context = getContext();

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		int height;

		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();

		final int iconSize = (int) context.getResources().getDimension(R.dimen.topcard_icon_size);
		final int iconSpec = MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY);

		mIconView.measure(iconSpec, iconSpec);
		mCloseBtn.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Reserves the left padding, two PAD_X_DP gaps and the close button's width, but not the
		// right padding. For example, with width 1000, a 120 px icon, 60 px left padding, 40 px
		// per gap and a 90 px button, the text may use at most 1000 - 120 - (60 + 80 + 90) = 650
		// px.
		int horizontalPadding = paddingLeft + UIUtils.dpToPxi(PAD_X_DP, getContext()) * 2 + mCloseBtn.getMeasuredWidth();
		final int textWidth = width - mIconView.getMeasuredWidth() - horizontalPadding;
		// AT_MOST lets short text take less than this width, which matters for RTL placement in
		// onLayout.
		final int textWidthSpec = MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST);
		mTextView.measure(textWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		int maxChildHeight = Math.max(mIconView.getMeasuredHeight(), mTextView.getMeasuredHeight());

		if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY){
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		else{
			// Without an exact height, the card is as tall as its taller child (icon or wrapped
			// text) plus top and bottom padding; the close button does not count.
			height = paddingTop + paddingBottom + maxChildHeight;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int width = getWidth();
		final int height = getHeight();

		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int textPatTop = UIUtils.dpToPxi(PAD_Y_DP, getContext());
		final int iconPad = UIUtils.dpToPxi(PAD_X_DP, getContext());

		// The left-to-right placement is done first, and the RTL branch below moves the icon
		// again.
		mIconView.layout(paddingLeft, paddingTop, paddingLeft + mIconView.getMeasuredWidth(), paddingTop + mIconView.getMeasuredHeight());
		int textLeft = mIconView.getRight() + iconPad;
		if(StyleGuide.isRTLLanguage()){
			mIconView.layout(width - paddingRight - mIconView.getMeasuredWidth(), paddingTop, width - paddingRight, paddingTop + mIconView.getMeasuredHeight());
			// In RTL the text's right edge ends one gap left of the icon, so its left edge depends
			// on the width measured for the text.
			textLeft = mIconView.getLeft() - iconPad - mTextView.getMeasuredWidth();
		}
		mTextView.layout(textLeft, paddingTop, textLeft + mTextView.getMeasuredWidth(), paddingTop + mTextView.getMeasuredHeight());
		// Uses the full width and y = 0, ignoring padding, so the button covers the card's corner.
		mCloseBtn.layout(width - mCloseBtn.getMeasuredWidth(), 0, width, mCloseBtn.getMeasuredHeight());
	}

	public void setBitmap(Bitmap bitmap) {
		mIconView.setImageBitmap(bitmap);

		mIconView.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				// Clips the bitmap to a circle or ellipse that fills the icon view.
				outline.setOval(0, 0, view.getWidth(), view.getHeight());
			}
		});

		mIconView.setClipToOutline(true);

		updateColors();
	}

	public void setIconDrawable(Drawable drawable) {
		mIconView.setImageDrawable(drawable);
		// Drops any oval outline set by setBitmap so plain drawables are not clipped.
		mIconView.setOutlineProvider(null);

		updateColors();
	}

	public void setWarning(boolean warning) {
		boolean changed = false;

		if (mIsWarning != warning) {
			if (warning) {
				// Saves the current background before updateColors replaces it with the warning
				// color.
				mDefaultBackground = getBackground();
			} else {
				setBackground(mDefaultBackground);
			}
			mIsWarning = warning;
			changed = true;
		}

		if (changed) {
			updateColors();
		}
	}

	public void setText(CharSequence text) {
		// Rewrites h3 tags into the tags StyleGuide.formatString reads, and each closing tag also
		// gets a break tag after it.
		String mText = text.toString().replaceAll("<h3>", "<color=title><item>").toString();
		mText = mText.replaceAll("</h3>", "</item></color><brs>");

		if (this.mText != mText) {
			this.mText = mText;
			updateColors();
		}
	}

	private void updateColors() {
		final boolean warning = mIsWarning;

		// Only warning mode sets a color here; leaving warning mode relies on setWarning having
		// restored the saved background.
		if (warning) {
			setBackgroundColor(StyleGuide.COLOR.PRIMARY);
		}

		setTouchIndicator(warning ? 3 : 7);

		final int textColor = warning ? Color.WHITE : 0;

		Spannable spannable = StyleGuide.formatString(getContext(), mText, textColor);

		// In a mini app and outside warning mode, body-colored spans are shown in the secondary
		// text color instead.
		if(!warning && Application.get().isMiniApp()){
			StyleGuide.CustomTypefaceSpan[] spans = spannable.getSpans(0, spannable.length(), StyleGuide.CustomTypefaceSpan.class);
			for(StyleGuide.CustomTypefaceSpan span : spans){
				if(span.getColor() == StyleGuide.COLOR.TEXT_BODY){
					span.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
				}
			}
		}

		mTextView.setText(spannable);

		final Drawable iconDrawable = mIconView.getDrawable();
		// Only IconFactory drawables are tinted, so bitmaps and decoded images keep their own
		// colors.
		if (iconDrawable instanceof IconFactory.IconDrawable) {
			iconDrawable.setTint(warning ? Color.WHITE : StyleGuide.COLOR.PRIMARY);
		}

		// New text or a new icon can change the wrapped height, so measuring has to run again.
		requestLayout();
	}

	public String getKey() {
		// Never returns null; "Unknown" stands in when no key was set.
		return mKey == null ? "Unknown" : mKey;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		this.mLink = link;
	}

	public void setTopCardContainer(UIUtils.TopCardContainer topCardContainer) {
		this.mTopCardContainer = topCardContainer;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Disabling the card also disables the close button, which has its own click listener.
		mCloseBtn.setEnabled(enabled);
	}

	public void showCloseBtn(boolean show){
		// GONE rather than INVISIBLE; onMeasure still subtracts the button's measured width from
		// the text width.
		mCloseBtn.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void loadIconFromUrl(String url){
		CloudUploader cloudUploader = CloudUploader.getInstance();
		File cached = cloudUploader.getCachedGif(url);
		// ImageDecoder needs API 28 (P); on older devices, or without a cached file, the bitmap
		// path below is used.
		if(cached != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			ImageDecoder.Source source = ImageDecoder.createSource(cached);
			Drawable drawable = null;
			try {
				drawable = ImageDecoder.decodeDrawable(source);
			} catch (IOException e) {
				e.printStackTrace();
				// If decoding fails it falls back the same way as the else branch: cached bitmap
				// first, then an IconFactory drawable for the URL.
				Bitmap cachedBitmap = cloudUploader.getCachedBitmap(url);
				if (cachedBitmap != null) {
					setBitmap(cachedBitmap);
				} else {
					setIconDrawable(IconFactory.getIconDrawable(url, false));
				}
				return;
			}
			// setIconDrawable clears the outline provider, so the oval clip for animated images
			// has to be set after this call.
			setIconDrawable(drawable);

			if (drawable instanceof AnimatedImageDrawable) {
				((AnimatedImageDrawable)drawable).start();
				mIconView.setOutlineProvider(new ViewOutlineProvider() {
					@Override
					public void getOutline(View view, Outline outline) {
						outline.setOval(0, 0, view.getWidth(), view.getHeight());
					}
				});

				mIconView.setClipToOutline(true);
			}
		}
		else {
			Bitmap cachedBitmap = cloudUploader.getCachedBitmap(url);
			if (cachedBitmap != null) {
				setBitmap(cachedBitmap);
			} else {
				setIconDrawable(IconFactory.getIconDrawable(url, false));
			}
		}
	}

}
