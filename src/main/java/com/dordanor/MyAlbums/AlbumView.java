/*
 * Draws one album as a white elevated card, with a fixed-height cover image across the top and,
 * beneath it, a title and a one-line metadata label stacked beside a sync indicator. onMeasure
 * sets the card height from the image, the taller of the texts and the indicator, and the padding,
 * and onLayout places the three children from those measurements, moving the texts for
 * right-to-left languages. setTexts fills the labels and fades them in through mTextAnimator, and
 * setBitmap hands cover bitmaps to the image view. recycle returns the card to a blank state so it
 * can be bound to another album.
 */
package com.dordanor.MyAlbums;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.dd.plist.NSDictionary;
import com.dordanor.Content.Album;
import com.dordanor.MainActivity;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.SyncIndicator;
import com.dordanor.Views.UIUtils;

public class AlbumView extends BaseLayout {

    private static final float SYNC_PAD_DP = 7.0f;

    private static final float IMAGE_HEIGHT_DP = 155.0f;
    private static final float TEXT_PAD_DP = 2.0f;
    private static final float PADDING = 14.0f;
    private static final float PADDING_SMALL = PADDING * 0.75f;
    /**
     * Drives the public setTextAlpha setter by its property name, so renaming that method would
     * stop the fade; the start value is chosen in setTexts.
     */
    private final ObjectAnimator mTextAnimator = ObjectAnimator.ofFloat(this, "textAlpha", 0, 1);
    private final DrawableView mDrawableView;
    private final LinearLayout mTextsLayout;
    private final Label mTitleLabel;
    private final Label mDescriptionLabel;
    private final SyncIndicator mSyncIndicator;

    public AlbumView(Context context) {
        this(context, null);
    }

    public AlbumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        //################ VIEW ################
        setBackgroundColor(Color.WHITE);
        setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.CARD, context));
        setTouchIndicator(7);
        setClipToPadding(false);
        int paddingPx = UIUtils.dpToPxi(PADDING, context);
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        // ################ IMAGE ################
        mDrawableView = new DrawableView(context);
        mDrawableView.setScaleType(UIUtils.ScaleType.AspectFill);
        mDrawableView.getAnimator().setInterpolator(new DecelerateInterpolator());
        addView(mDrawableView);
        // setBitmap passes each bitmap as its own cleanup data, so when the image view drops it,
        // this handler recycles it; a bitmap passed in is owned by this view from then on.
        mDrawableView.setCleanupHandler(new DrawableView.CleanupHandler() {
            @Override
            public void onDrawableCleared(Drawable drawable, Object data) {
                ((Bitmap) data).recycle();
            }
        });
        // ################ TEXTS ################
        mTextsLayout = new LinearLayout(context);
        mTextsLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mTextsLayout);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int tp = UIUtils.dpToPxi(TEXT_PAD_DP, context);
        mTitleLabel = new Label(context);
        mTitleLabel.setSingleLine(true);
        mTitleLabel.setStyle(StyleGuide.Style.H3);
        mTitleLabel.setLayoutParams(lp);
        mTitleLabel.setGravity(StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT);
        mTextsLayout.addView(mTitleLabel);
        mDescriptionLabel = new Label(context);
        mDescriptionLabel.setSingleLine(true);
        mDescriptionLabel.setColor(StyleGuide.COLOR.TEXT_BODY);
        mDescriptionLabel.setLayoutParams(lp);
        mDescriptionLabel.setGravity(StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT);
        mDescriptionLabel.setPadding(0, tp, 0, 0);
        mTextsLayout.addView(mDescriptionLabel);
        //################ SYNC ################
        mSyncIndicator = new SyncIndicator(context);
        mSyncIndicator.setPadding(paddingPx, 0, 0, UIUtils.dpToPxi(SYNC_PAD_DP, context));
        mSyncIndicator.setSubscribeCallback(new SyncIndicator.SubscribeCallback() {
            @Override
            public void onSubscribe() {
                // The context must be a MainActivity; any other host throws a ClassCastException
                // when the subscribe action fires.
                final MainActivity a = (MainActivity) getContext();
                a.gotoAccountController("CLOUD_ICON", true);
            }
        });
        addView(mSyncIndicator);
        // Every new card starts blank, with hidden texts and no sync state, exactly like a reused
        // card.
        recycle();
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final Context context = getContext();

        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int pad = getPaddingTop() + getPaddingBottom();
        final int w = parentWidth - getPaddingLeft() - getPaddingRight();
        final int imageHeight = UIUtils.dpToPxi(IMAGE_HEIGHT_DP, context);


        mSyncIndicator.measureToFit();
        // The texts get only the width left beside the indicator, so a long title is cut short
        // rather than running underneath it.
        mTextsLayout.measure(MeasureSpec.makeMeasureSpec(w - mSyncIndicator.getMeasuredWidth(),
                MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // In dp the height is 14 top + 155 image + 10.5 gap + the taller of texts and indicator +
        // 14 bottom; for example, texts of 40 and an indicator of 24 give 233.5 dp.
        setMeasuredDimension(parentWidth,
                pad + imageHeight + Math.max(mTextsLayout.getMeasuredHeight(), mSyncIndicator.getMeasuredHeight())
                        + UIUtils.dpToPxi(PADDING_SMALL, context));

        // The image is measured at exactly the padded content width and the fixed image height,
        // whatever bitmap it holds.
        mDrawableView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        final int width = getWidth();
        final int height = getHeight();

        final Context context = getContext();


        mDrawableView.layout(paddingLeft, paddingTop, width - paddingRight, paddingTop + mDrawableView.getMeasuredHeight());
        int textsHeightTop = mDrawableView.getBottom() + UIUtils.dpToPxi(PADDING_SMALL, context);
        // This is the height of the band the indicator is centred in: the text height plus the
        // small gap. With texts of 40, an indicator of 24 and a 10 px gap, the band is 50 and the
        // indicator runs from 13 to 37 below textsHeightTop.
        int syncIndicatorHeight = mTextsLayout.getMeasuredHeight() + UIUtils.dpToPxi(PADDING_SMALL, context);
        // Text layout
        mTextsLayout.layout(paddingLeft, textsHeightTop, paddingLeft + mTextsLayout.getMeasuredWidth(), textsHeightTop + mTextsLayout.getMeasuredHeight());

        // For right-to-left languages the first placement is replaced, moving the texts so they
        // end at the indicator's left edge while keeping the same top.
        if (StyleGuide.isRTLLanguage()) {
            int rtlLeft = width - paddingRight - mSyncIndicator.getMeasuredWidth();
            mTextsLayout.layout(rtlLeft - mTextsLayout.getMeasuredWidth(), textsHeightTop, rtlLeft, textsHeightTop + mTextsLayout.getMeasuredHeight());
        }
        // Sync layout
        mSyncIndicator.layout(width - paddingRight - mSyncIndicator.getMeasuredWidth(),
                textsHeightTop + (syncIndicatorHeight - mSyncIndicator.getMeasuredHeight()) / 2,
                width - paddingRight, textsHeightTop + (syncIndicatorHeight + mSyncIndicator.getMeasuredHeight()) / 2);
    }

    public void setTexts(NSDictionary details, int count) {
        UIUtils.addDrawableToText(mTitleLabel, Album.getTitle(details),
                Album.hasAudio(details) ? IconFactory.getIconDrawable("action/record_indication_album",
                        StyleGuide.COLOR.TITLE) : null);

        mDescriptionLabel.setText(Formatter.formatMetadataForAlbum(details, count, true, false));

        mTitleLabel.requestLayout();
        mDescriptionLabel.requestLayout();
        requestLayout();

        // Fades from the title's current alpha rather than from zero, so texts that are already
        // visible don't flicker when they are updated.
        mTextAnimator.setFloatValues(mTitleLabel.getAlpha(), 1.0f);
        mTextAnimator.start();
    }

    public void setBitmap(final Bitmap bmp, final boolean animate) {
        // A null bitmap clears the image with null cleanup data; otherwise the bitmap serves as
        // cleanup data for the handler set in the constructor.
        if (bmp == null) {
            mDrawableView.setBitmap(null, animate, null);
        } else {
            mDrawableView.setBitmap(bmp, animate, bmp);
        }
    }

    public void recycle() {
        // Cancelling first keeps a running fade from raising the alpha after it is set to 0 here.
        mTextAnimator.cancel();
        setTextAlpha(0);

        mDrawableView.clear();
        mSyncIndicator.setState(SyncIndicator.State.None);
        // Empty details and a zero count blank both labels, and setTexts then starts the fade
        // again from the alpha of 0 set above.
        setTexts(new NSDictionary(), 0);
    }

    public void setTextAlpha(final float alpha) {
        mTitleLabel.setAlpha(alpha);
        mDescriptionLabel.setAlpha(alpha);
        mSyncIndicator.setAlpha(alpha);
    }

    public Bitmap getBitmap() {
        return mDrawableView.getBitmap();
    }

    public SyncIndicator getSyncIndicator() {
        return mSyncIndicator;
    }

    public void setTitleColor(int color) {
        mTitleLabel.setColor(color);
    }
}
