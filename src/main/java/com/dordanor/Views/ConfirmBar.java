/*
 * A bottom bar that shows either a centered hint label or a confirm button, depending on how many
 * items are selected. A ConfirmActionProvider, which must be set before update is called, decides
 * from the count whether confirming is possible and supplies the texts and the click callback.
 * update sets the text of the label that will show, then cross-fades the two labels and makes the
 * confirm label clickable only while active. MinMaxConfirmActionProvider supplies the availability
 * rule and hint texts for a photo count bounded by a minimum and a maximum, leaving the confirm
 * text to subclasses.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

public class ConfirmBar extends FrameLayout {
    private Label mConfirmLabel;
    private Label mEmptyLabel;
    private ConfirmActionProvider mProvider;

    /**
     * Maps a selection count to texts and availability; the confirm callback is fixed at
     * construction.
     */
    public static abstract class ConfirmActionProvider {
        private final View.OnClickListener mCallback;

        protected ConfirmActionProvider(View.OnClickListener callback) {
            mCallback = callback;
        }

        public abstract String getEmptyText(int numSelected);
        public abstract String getConfirmText(int numSelected);
        public abstract boolean isActive(int numSelected);
        public View.OnClickListener getCallback() { return mCallback; }

    }

    public static abstract class MinMaxConfirmActionProvider extends ConfirmActionProvider {
        /**
         * Hint texts are localized once per provider; the two with %d are filled in through
         * String.format.
         */
        private final String mMissingPhotoSingular = StringsLocalizer.Localize("Select at least 1 photo");
        private final String mSelectSinglePhoto = StringsLocalizer.Localize("Select 1 photo");
        private final String mMissingPhotos = StringsLocalizer.Localize("Select at least %d photos");
        private final String mTooMuchPhotos = StringsLocalizer.Localize("Select up to %d photos");
        private final int mMinSelection;
        private final int mMaxSelection;

        protected MinMaxConfirmActionProvider(View.OnClickListener callback, int minSelection, int maxSelection) {
            super(callback);
            mMinSelection = minSelection;
            mMaxSelection = maxSelection;
        }

        protected MinMaxConfirmActionProvider(View.OnClickListener callback, int minSelection) {
            // Integer.MAX_VALUE as the maximum makes the upper bound unreachable.
            this(callback, minSelection, Integer.MAX_VALUE);
        }

        @Override
        public boolean isActive(int numSelected) {
            // Inclusive range: with min 2 and max 4, counts 2, 3 and 4 are active.
            return numSelected >= mMinSelection && numSelected <= mMaxSelection;
        }

        @Override
        public String getEmptyText(final int numSelected) {
            // An exactly-one rule asks for one photo whether none or too many are chosen: 0 and 2
            // both give the single-photo text.
            if (mMaxSelection == 1 && mMinSelection == 1 && numSelected != 1) {
                return mSelectSinglePhoto;
            }
            // Below the minimum: min 3 with 1 selected gives the at-least text with 3, while a
            // minimum of 1 or less uses the singular text. Above the maximum: max 5 with 7
            // selected gives the up-to text with 5.
            if (numSelected < mMinSelection) {
                return (mMinSelection > 1 ? String.format(mMissingPhotos, mMinSelection) :
                        mMissingPhotoSingular);
            } else if (numSelected > mMaxSelection) {
                return String.format(mTooMuchPhotos, mMaxSelection);
            }
            // Reached for a count within range; update asks for the hint only when isActive
            // returns false.
            return mMissingPhotoSingular;
        }

    }

    public ConfirmBar(Context context) {
        super(context);
        init();
    }

    public ConfirmBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfirmBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, 2));

        // Full width at the bottom-bar height with bottom gravity, so a FrameLayout parent pins
        // the bar to its bottom edge.
        LayoutParams params =
                new LayoutParams(LayoutParams.MATCH_PARENT,
                        (int) getContext().getResources().getDimension(R.dimen.bottom_bar_height));
        params.gravity = Gravity.BOTTOM;
        setLayoutParams(params);

        // Consume touches so they don't reach views behind the bar
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }
        });

        int sidePadding = (int)getContext().getResources().getDimension(R.dimen.bottom_bar_padding);
        // Only the side padding comes from resources; the existing top and bottom padding are
        // kept.
        setPadding(sidePadding, getPaddingTop(), sidePadding, getPaddingBottom());

        mEmptyLabel = new Label(getContext());
        mEmptyLabel.setStyle(StyleGuide.Style.ITEM);
        mEmptyLabel.setColor(StyleGuide.COLOR.PRIMARY);
        // Both labels are centered in the same place; alpha alone decides which one is seen, and
        // the confirm label, added later, draws on top.
        FrameLayout.LayoutParams emptyLabelLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mEmptyLabel.setLayoutParams(emptyLabelLayoutParams);
        mEmptyLabel.setGravity(Gravity.CENTER);
        addView(mEmptyLabel);

        mConfirmLabel = new Label(getContext());
        FrameLayout.LayoutParams confirmLabelLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mConfirmLabel.setLayoutParams(confirmLabelLayout);
        mConfirmLabel.setStyle(StyleGuide.Style.H3);
        mConfirmLabel.setColor(Color.WHITE);

        int hPadding = UIUtils.dpToPxi(40, getContext());
        int vPadding = UIUtils.dpToPxi(15, getContext());
        mConfirmLabel.setPadding(hPadding, vPadding, hPadding, vPadding);
        int minWidth = (int)UIUtils.dpToPx(50, getContext());
        mConfirmLabel.setBackground(new RippleDrawable(
                ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK),
                getContext().getDrawable(R.drawable.gradient_btn_bg), null));
        // Starts invisible and unclickable, matching the inactive state until the first update.
        mConfirmLabel.setAlpha(0);
        mConfirmLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The provider is read at click time, so one set or replaced later is used;
                // without a provider or callback a click does nothing.
                OnClickListener callback = null;
                if (mProvider != null)
                    callback = mProvider.getCallback();
                if (callback != null)
                    callback.onClick(v);
            }
        });
        mConfirmLabel.setClickable(false);
        // Raised by the style guide's button elevation, converted from dp to pixels.
        mConfirmLabel.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.BUTTON_RAISED, getContext()));
        addView(mConfirmLabel);
    }

    private void setEmptyText(String text) {
        mEmptyLabel.setText(text);
    }

    private void setConfirmText(String text) {
        mConfirmLabel.setText(text);
    }

    public void setProvider(final ConfirmActionProvider provider) {
        mProvider = provider;
    }

    /**
     * Only the label about to be shown gets new text; the other keeps its previous text while it
     * fades out.
     */
    public void update(int numSelected) {
        final boolean isActive = mProvider.isActive(numSelected);
        if (isActive) {
            setConfirmText(mProvider.getConfirmText(numSelected));
        } else {
            setEmptyText(mProvider.getEmptyText(numSelected));
        }
        updateConfirm(isActive);
    }

    private void updateConfirm(final boolean isActive) {
        DecelerateInterpolator decel = new DecelerateInterpolator();
        // Complementary alphas: active gives the confirm label 1 and the hint 0, inactive the
        // reverse.
        float confirmFinalAlpha = isActive ? 1.0f : 0.0f;
        float emptyFinalAlpha = 1.0f - confirmFinalAlpha;
        // Both fades last 100 ms, the confirm label decelerating and the hint accelerating;
        // ViewPropertyAnimator starts them without an explicit start call.
        mConfirmLabel.animate().alpha(confirmFinalAlpha).setDuration(100).setInterpolator(decel);
        mEmptyLabel.animate().alpha(emptyFinalAlpha).setDuration(100).setInterpolator(new AccelerateInterpolator());
        // Clickability changes at once, not when the fade finishes.
        mConfirmLabel.setClickable(isActive);
    }

    public void setConfirmHorizontalPadding(final int padding) {
        // Only left and right padding change; the current top and bottom padding are kept.
        mConfirmLabel.setPadding(padding,
                mConfirmLabel.getPaddingTop(), padding, mConfirmLabel.getPaddingBottom());
    }
}
