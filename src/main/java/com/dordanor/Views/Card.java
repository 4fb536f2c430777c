/*
 * Turns a JSON card description into an inflated layout with a header, a subtext, a text field
 * that is either editable or tap-only, and two icons. User actions are reported through
 * OnCardActionListener, keyed by the card's tag. The constructor reads every field and then calls
 * createView, so the view fields are set from the constructor onwards. setAnimationPhase, driven
 * by the animateIn and animateOut ObjectAnimators, slides the texts sideways and the icons
 * vertically relative to the parent. calculateHeight measures the parts once to estimate and cache
 * the card's height.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import org.json.JSONObject;

public class Card
{
	private int mCalculatedHeight = 0;
	private View mCardView;
	private Context mContext;
	private ImageView mBottomIconView;
	private ImageView mTextIconView;
	private int mBottomIcon;
	private int mTextIcon;
	private int mBackgroundColor;
	private EditText mEditText;
	private boolean isEditable;
	private String mHint;
	private String mTag;
	private final String mEditorText;
	private String mHeaderText;
	private String mSubText;
	private TextView mHeaderTextView;
	private TextView mSubTextView;
	private OnCardActionListener mOnCardActionListener;

	public interface OnCardActionListener
	{
		void onAction(String cardId, String editorText);
	}

	public Card(Context context, JSONObject cardState, OnCardActionListener onCardActionListener)
	{
		mContext = context;
		mOnCardActionListener = onCardActionListener;
		// A missing key falls back to white; Color.parseColor throws IllegalArgumentException on a
		// string it cannot parse.
		mBackgroundColor = Color.parseColor(cardState.optString("BackgroundColor", "white"));
		mHint = StringsLocalizer.localize(cardState.optString("Placeholder"));
		mEditorText = cardState.optString("EditorText");

		String text = StringsLocalizer.localize(cardState.optString("Text"));
		// Only the first two parts are kept. Example: "Title<br>Detail<br>More" gives header Title
		// and subtext Detail; text without the marker leaves mSubText null.
		String[] textTokens = text.split("<br>");
		if (textTokens.length > 0)
			mHeaderText = textTokens[0];
		if (textTokens.length > 1)
			mSubText = textTokens[1];

		// getIdentifier returns 0 when no drawable resource has the given name.
		mBottomIcon = context.getResources().getIdentifier(cardState.optString("BottomIcon"), "drawable", context.getPackageName());
		mTextIcon = context.getResources().getIdentifier(cardState.optString("TextIcon"), "drawable", context.getPackageName());
		// Only a case-insensitive YES disables editing; a missing key leaves the field editable.
		isEditable = !cardState.optString("PreventEditing").toUpperCase().equals("YES");
		mTag = cardState.optString("Tag");

		// Building the view here means mEditText and the other view fields are non-null once the
		// constructor returns.
		createView();
	}

	public String getTag() {
		return mTag;
	}

	public void setEditorText(String text) { mEditText.setText(text); }

	public String getEditorText() { return mEditText.getText().toString(); }

	public View createView()
	{
		// Each call inflates a new layout and rebinds all view fields to it, replacing any earlier
		// card view.
		ConstraintLayout cardView = (ConstraintLayout)LayoutInflater.from(mContext).inflate(R.layout.card_view, null, false);

		mHeaderTextView = (TextView)cardView.findViewById(R.id.text);
		mHeaderTextView.setText(StyleGuide.Style.ITEM.apply(mHeaderText, Color.WHITE));

		mSubTextView = (TextView)cardView.findViewById(R.id.subtext);
		mSubTextView.setText(StyleGuide.Style.REGULAR.apply(mSubText, Color.WHITE));

		mEditText = (EditText)cardView.findViewById(R.id.edit);
		mEditText.setBackground(BorderDrawable.create(mContext, Color.WHITE, Color.WHITE, BorderDrawable.BORDER_ALL_ROUNDED));
		mEditText.setHint(mHint);
		mEditText.setHintTextColor(StyleGuide.COLOR.TEXT_SECONDARY);
		mEditText.setTextColor(StyleGuide.COLOR.TEXT_ACCENT);
		mEditText.setText(mEditorText);
		mEditText.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
		mEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StyleGuide.TEXT_SCALE * 13.0f);
		IconFactory.getIconDrawable("navigation/top_bar/continue").setTint(StyleGuide.COLOR.PRIMARY);
		// This listener is attached only to the read-only field below, so in this file it always
		// reports the tag with the _FIELD suffix.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnCardActionListener != null) {
					String tag = mTag;
					if (v == mEditText) {
						tag = mTag + "_FIELD";
					}
					mOnCardActionListener.onAction(tag, mEditText.getText().toString());
				}
			}
		};

		if (!isEditable) {
			// Removing focusability turns taps into clicks instead of opening the keyboard for
			// input.
			mEditText.setFocusableInTouchMode(false);
			mEditText.setFocusable(false);
			mEditText.setOnClickListener(clickListener);
		}

		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE && mOnCardActionListener != null)
					mOnCardActionListener.onAction(mTag, mEditText.getText().toString());

				// Returning false leaves the action unconsumed, so the framework's default
				// handling still runs.
				return false;
			}
		});

		mBottomIconView = (ImageView)cardView.findViewById(R.id.bottomIcon);
		mBottomIconView.setImageResource(mBottomIcon);

		mTextIconView = (ImageView)cardView.findViewById(R.id.textIcon);
		mTextIconView.setImageResource(mTextIcon);
		cardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mCardView = cardView;

		// For right-to-left text, the icon's end margin becomes a left margin and the icon is
		// pinned to the card's left edge. The header and subtext then span from the icon's right
		// edge to the field's right edge.
		if (StyleGuide.isRTLLanguage()) {
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)mTextIconView.getLayoutParams();
			params.leftMargin = params.getMarginEnd();
			params.setMarginEnd(0);
			mTextIconView.setLayoutParams(params);

			ConstraintSet set = new ConstraintSet();
			set.clone(cardView);
			set.clear(R.id.textIcon, ConstraintSet.RIGHT);
			set.connect(R.id.textIcon, ConstraintSet.LEFT, cardView.getId(), ConstraintSet.LEFT, 0);
			set.clear(R.id.text, ConstraintSet.RIGHT);
			set.clear(R.id.text, ConstraintSet.LEFT);
			set.connect(R.id.text, ConstraintSet.LEFT, R.id.textIcon, ConstraintSet.RIGHT, 0);
			set.connect(R.id.text, ConstraintSet.RIGHT, R.id.edit, ConstraintSet.RIGHT, 0);
			set.clear(R.id.subtext, ConstraintSet.RIGHT);
			set.clear(R.id.subtext, ConstraintSet.LEFT);
			set.connect(R.id.subtext, ConstraintSet.LEFT, R.id.textIcon, ConstraintSet.RIGHT, 0);
			set.connect(R.id.subtext, ConstraintSet.RIGHT, R.id.edit, ConstraintSet.RIGHT, 0);
			set.applyTo(cardView);
		}

		return mCardView;
	}

	public View getView()
	{
		if (mCardView == null)
			createView();

		return mCardView;
	}

	public int getBackgroundColor()
	{
		return mBackgroundColor;
	}

	public Animator animateOut()
	{
		// ObjectAnimator finds setAnimationPhase by the property name. Phase 0 is the resting
		// layout, so animateOut moves away towards -1 and animateIn arrives from 1.
		return ObjectAnimator.ofFloat(this, "animationPhase", 0.0f, -1.0f);
	}

	public Animator animateIn() { return ObjectAnimator.ofFloat(this, "animationPhase", 1.0f, 0.0f); }

	public void setAnimationPhase(float phase)
	{
		View parent = (View)mCardView.getParent();

		// Before the card is attached it has no parent size to move by, so frames are ignored.
		if (parent == null)
			return;

		int width = parent.getWidth();
		int height = parent.getHeight();
		float percent = Math.abs(phase);
		// Example: a parent width of 1080 and phase -0.5 shift the texts 540 px left, or 540 px
		// right once right-to-left negates the width. The text icon rises and the bottom icon
		// drops by half the parent height.
		if (StyleGuide.isRTLLanguage())
			width *= -1;

		mHeaderTextView.setTranslationX(phase * width);
		mSubTextView.setTranslationX(phase * width);
		mEditText.setTranslationX(phase * width);
		mTextIconView.setTranslationY(-percent * height);
		mBottomIconView.setTranslationY(percent * height);
		getView().setVisibility(View.VISIBLE);
	}

	public int calculateHeight(int textX)
	{
		// The first positive result is cached, so later calls return it whatever textX they pass.
		if (mCalculatedHeight > 0)
			return mCalculatedHeight;

		int height = 0;
		getView();  // Force view creation

		// textX is the width available to the card; each part is measured with it as an upper
		// bound and with unlimited height.
		mBottomIconView.measure(View.MeasureSpec.makeMeasureSpec(textX, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		height += mBottomIconView.getMeasuredHeight();
		ConstraintLayout.LayoutParams bottomIconViewParams = ((ConstraintLayout.LayoutParams)mBottomIconView.getLayoutParams());
		height += bottomIconViewParams.bottomMargin + bottomIconViewParams.topMargin;

		mEditText.measure(View.MeasureSpec.makeMeasureSpec(textX, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		height += mEditText.getMeasuredHeight();
		ConstraintLayout.LayoutParams editParams = ((ConstraintLayout.LayoutParams)mEditText.getLayoutParams());
		height += editParams.bottomMargin + editParams.topMargin;
		int textMarginStart = editParams.getMarginStart();

		mTextIconView.measure(View.MeasureSpec.makeMeasureSpec(textX, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		ConstraintLayout.LayoutParams textIconViewParams = ((ConstraintLayout.LayoutParams)mTextIconView.getLayoutParams());
		// Example: textX 1000, an icon 96 px wide with 16 px margins on both sides, and a field
		// start margin of 24 px leave 848 px for the header and subtext.
		textX -= mTextIconView.getMeasuredWidth();
		textX -= textIconViewParams.getMarginEnd() + textIconViewParams.getMarginStart();
		textX -= textMarginStart;

		mHeaderTextView.measure(View.MeasureSpec.makeMeasureSpec(textX, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mSubTextView.measure(View.MeasureSpec.makeMeasureSpec(textX, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		// The text icon sits beside the header and subtext, so the taller side wins
		int iconHeight = mTextIconView.getMeasuredHeight();
		ConstraintLayout.LayoutParams textIconParams = ((ConstraintLayout.LayoutParams)mTextIconView.getLayoutParams());
		iconHeight += textIconParams.bottomMargin + textIconParams.topMargin;

		int textHeight = 0;

		textHeight += mHeaderTextView.getMeasuredHeight();
		ConstraintLayout.LayoutParams mHeaderTextViewParams = ((ConstraintLayout.LayoutParams)mHeaderTextView.getLayoutParams());
		textHeight += mHeaderTextViewParams.bottomMargin + mHeaderTextViewParams.topMargin;

		textHeight += mSubTextView.getMeasuredHeight();
		ConstraintLayout.LayoutParams mSubTextViewParams = ((ConstraintLayout.LayoutParams)mSubTextView.getLayoutParams());
		textHeight += mSubTextViewParams.bottomMargin + mSubTextViewParams.topMargin;

		height += Math.max(iconHeight, textHeight);
		mCalculatedHeight = height;
		return height;
	}
}
