/*
 * Card view that shows one icon next to formatted text, with a warning mode that swaps its colors.
 * The constructor adds the icon and text children and sets padding, elevation and a hardware
 * layer. onMeasure gives the icon a fixed square size that depends on its drawable type and gives
 * the text the remaining width; the card's height is the taller child plus padding. onLayout puts
 * the icon at the start and the text after it, mirroring both for right-to-left languages. Every
 * setter that changes the icon, warning state or text goes through updateColors, which reapplies
 * background, text formatting, icon tint and scale type, then requests a new layout. Key and link
 * are plain stored values.
 */
package com.dordanor.MyAlbums;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

public class TopCardView extends BaseLayout {
    private static final float PAD_X_DP = 15;
    private static final float PAD_Y_DP = 8;

    private final DrawableView mIconView;
    private final TextView mTextView;
    private boolean mIsWarning;
    private CharSequence mText;
    private String mKey;
    private String mLink;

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

        mIconView = new DrawableView(context);
        mIconView.setScaleType(UIUtils.ScaleType.AspectFit);
        addView(mIconView);
        mTextView = new TextView(context);
        addView(mTextView);

        if (StyleGuide.isRTLLanguage()) {
            mTextView.setGravity(Gravity.RIGHT);
        }

        // mIsWarning already starts false, so this call changes nothing; colors and text are first
        // applied when a later setter reaches updateColors.
        setWarning(false);
        // Both come to 18dp: 15 × 1.2 horizontally and 8 × 2.25 vertically.
        int pad_x = UIUtils.dpToPxi(PAD_X_DP * 1.2f, context);
        int pad_y = UIUtils.dpToPxi(PAD_Y_DP * 2.25f, context);
        setPadding(pad_x, pad_y, pad_x, pad_y);

        setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.CARD, context));

        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    private int getIconSize() {
        // The icon is 72dp square when it holds a BitmapDrawable and 42dp for any other drawable.
        return UIUtils.dpToPxi(mIconView.getDrawable() instanceof BitmapDrawable ? 72 : 42, getContext());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Context context = getContext();
        int padTop    = getPaddingTop();
        int padBottom = getPaddingBottom();
        int padLeft   = getPaddingLeft();
        int padRight  = getPaddingRight();
        int width  = MeasureSpec.getSize(widthMeasureSpec);

        final int iconSize = getIconSize();
        mIconView.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));

        // Text gets what remains after padding, the icon and a 15dp gap. Example at density 1 with
        // width 360 and a 42px icon: 360 − 42 − 18 − 18 − 15 = 267px at most.
        int widthUsed = width - mIconView.getMeasuredWidth() - padLeft - padRight;
        widthUsed -= UIUtils.dpToPxi(PAD_X_DP, context);
        mTextView.measure(MeasureSpec.makeMeasureSpec(widthUsed, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int h = padTop + padBottom +
                Math.max(mIconView.getMeasuredHeight(), mTextView.getMeasuredHeight());
        // The card always takes the full spec width, whatever the spec mode.
        setMeasuredDimension(width, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = getWidth();
        int padTop    = getPaddingTop();
        int padLeft   = getPaddingLeft();
        int padRight  = getPaddingRight();
        // This 15dp gap matches the amount taken off the text width in onMeasure; both children
        // are aligned to the top padding.
        int padY = UIUtils.dpToPxi(PAD_X_DP, getContext()); // Spacing between icon and text

        int l = padLeft;
        int t = padTop;
        mIconView.layout(l, t, l + mIconView.getMeasuredWidth(), t + mIconView.getMeasuredHeight());

        l = mIconView.getRight() + padY;
        // For right-to-left text, the icon is laid out again against the right padding and the
        // text ends one gap to its left. Example: w 360, padRight 18, icon 42 gives icon left 300;
        // a 200px text then starts at 300 − 15 − 200 = 85.
        if (StyleGuide.isRTLLanguage()) {
            l = w - padRight - mIconView.getMeasuredWidth();
            mIconView.layout(l, t, l + mIconView.getMeasuredWidth(), t + mIconView.getMeasuredHeight());

            l = mIconView.getLeft() - padY - mTextView.getMeasuredWidth();
        }

        mTextView.layout(l, t, l + mTextView.getMeasuredWidth(), t + mTextView.getMeasuredHeight());
    }

    public void setBitmap(Bitmap bitmap) {
        mIconView.setBitmap(bitmap);
        // Bitmaps are clipped to a circle that follows the icon view's current size.
        mIconView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        mIconView.setClipToOutline(true);
        updateColors();
    }

    public void setIconDrawable(Drawable drawable) {
        mIconView.setDrawable(drawable);
        // Clearing the provider drops the circular outline that an earlier setBitmap may have
        // installed.
        mIconView.setOutlineProvider(null);
        updateColors();
    }

    public void setWarning(boolean isWarning) {
        if (mIsWarning != isWarning) {
            mIsWarning = isWarning;
            updateColors();
        }
    }

    public void setText(CharSequence text) {
        // text must not be null. "<h3>Hi</h3>x" becomes
        // "<color=title><item>Hi</item></color><brs>x", markup that StyleGuide.formatString then
        // renders.
        String front = text.toString().replaceAll("<h3>", "<color=title><item>").toString();
        front = front.replaceAll("</h3>", "</item></color><brs>");
        if (mText != front) {
            mText = front;
            updateColors();
        }
    }

    private void updateColors() {
        boolean isW = mIsWarning;
        // Warning mode uses the primary color as background with white text and a white icon;
        // normal mode uses a white background, passes 0 as the text color and tints the icon with
        // the primary color.
        setBackgroundColor(isW ? StyleGuide.COLOR.PRIMARY : Color.WHITE);
        setTouchIndicator(isW ? 3 : 7);

        mTextView.setText(StyleGuide.formatString(getContext(), mText, isW ? Color.WHITE : 0));

        Drawable drawable = mIconView.getDrawable();
        // Only IconFactory icons are tinted and fitted whole; any other drawable, such as a
        // bitmap, is scaled to fill the icon area instead.
        if (drawable != null && drawable instanceof IconFactory.IconDrawable) {
            drawable.setTint(!isW ? StyleGuide.COLOR.PRIMARY : Color.WHITE);
            mIconView.setScaleType(UIUtils.ScaleType.AspectFit);
        } else {
            mIconView.setScaleType(UIUtils.ScaleType.AspectFill);
        }

        // A new layout is needed because the icon size depends on the drawable type and new text
        // can change the card's height.
        requestLayout();
    }

    public String getKey() {
        // Returns "Unknown" until a key has been set.
        return mKey == null ? "Unknown" : mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }
}
