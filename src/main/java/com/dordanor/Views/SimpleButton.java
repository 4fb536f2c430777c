/*
 * Lays out an icon above a single-line label, with a badge pinned to the top-right corner, on an
 * AbsoluteLayout base. When either dimension is not exact, onMeasure sizes the button from the
 * stacked natural sizes of the icon and label. recalculateFrames receives the final width and
 * height, measures the children again, and places them with setFrame. The icon and label are
 * either packed against the bottom padding or centered vertically as a group. Setters that can
 * change the size call requestLayout so that both steps rerun.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
@brief Simple container for a label and drawables.
**/
public class SimpleButton extends AbsoluteLayout {

    //region Types
    public enum ContentPlacement {
        Bottom,
        Center
    }
    //endregion

    //region Private members
    private ContentPlacement mContentPlacement;
    private final DrawableView mIconView;
    private final Label mLabel;
    private final DrawableView mBadgeView;
    /**
     * The vertical gap in pixels between the icon's bottom and the label's top, which defaults to
     * 0.
     */
    private int mInternalPadding;
    //endregion

    //region Initialization
    public SimpleButton(Context context) {
        this(context, null);
    }

    public SimpleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleButton(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public SimpleButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        mContentPlacement = ContentPlacement.Bottom;

        // Children may draw into the padding, which the badge relies on because its frame ignores
        // padding.
        setClipToPadding(false);

        mIconView = new DrawableView(context);
        mIconView.setScaleType(UIUtils.ScaleType.Center);
        addView(mIconView);

        mLabel = new Label(context);
        mLabel.setSingleLine(true);
        mLabel.setStyle(StyleGuide.Style.REMARK);
        addView(mLabel);

        mBadgeView = new DrawableView(context);
        mBadgeView.setScaleType(UIUtils.ScaleType.Center);
        addView(mBadgeView);

        setClickable(true);
    }
    //endregion

    //region Getters / Setters
    public int getInternalPadding() {
        return mInternalPadding;
    }

    public void setInternalPadding(int padding) {
        mInternalPadding = padding;
        requestLayout();
    }

    @Nullable
    public CharSequence getText() {
        return mLabel.getText();
    }

    public void setText(@Nullable CharSequence text) {
        mLabel.setText(text);
        requestLayout();
    }

    @Nullable
    public Drawable getDrawable() {
        return mIconView.getBackground();
    }

    public void setDrawable(@Nullable Drawable drawable) {
        mIconView.setDrawable(drawable, false, null);
        requestLayout();
    }

    @NonNull
    public ContentPlacement getContentPlacement() {
        return mContentPlacement;
    }

    public void setContentPlacement(@NonNull ContentPlacement gravity) {
        mContentPlacement = gravity;
        requestLayout();
    }
    //endregion

    //region Measuring
    @Override
    protected void recalculateFrames(int width, int height) {
        int padLeft = getPaddingLeft();
        int padTop = getPaddingTop();
        int padRight = getPaddingRight();
        int padBottom = getPaddingBottom();

        // First measure the text and then measure the icon leaving the right space between them
        mLabel.measure(MeasureSpec.makeMeasureSpec(width - padLeft - padRight, MeasureSpec.AT_MOST),
                       MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.AT_MOST));
        mIconView.measureToFit();
        mBadgeView.measureToFit();

        int labelWidth = mLabel.getMeasuredWidth();
        int labelHeight = mLabel.getMeasuredHeight();

        // Finally layout them.
        if (mContentPlacement == ContentPlacement.Center) {
            // In centered mode, padding is ignored vertically. For example, height 100, icon 40,
            // label 20 and internal padding 8 give yOffset (100-68)/2 = 16, so the icon spans 16
            // to 56 and the label spans 64 to 84.
            int yOffset = (height - (mIconView.getMeasuredHeight() + mLabel.getMeasuredHeight() + getInternalPadding())) / 2;
            // The icon's frame spans the full padded width, and its Center scale type keeps the
            // image centered inside it.
            setFrame(mIconView, padLeft, yOffset, width - padRight, yOffset + mIconView.getMeasuredHeight());

            yOffset += mIconView.getMeasuredHeight() + getInternalPadding();
            // The label is centered on the full width rather than the padded width.
            setFrame(mLabel, (width - labelWidth) / 2, yOffset, (width + labelWidth) / 2, yOffset + mLabel.getMeasuredHeight());
        } else {
            // In bottom mode, the label's bottom sits at the bottom padding and the icon ends one
            // internal padding above the label. For example, height 100, padBottom 4, label 20,
            // gap 8 and icon 40 place the label at 76 to 96 and the icon at 28 to 68.
            setFrame(mLabel , (width - labelWidth) / 2, height - labelHeight - padBottom, (width + labelWidth) / 2, height - padBottom);
            setFrame(mIconView, padLeft, height - labelHeight - getInternalPadding() - padBottom - mIconView.getMeasuredHeight(), width - padRight, height - labelHeight - getInternalPadding() - padBottom);
        }

        // The badge is pinned to the top-right corner at its measured size, regardless of padding.
        setFrame(mBadgeView, width - mBadgeView.getMeasuredWidth(), 0, width, mBadgeView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first to set a measured size, which is replaced below only when a dimension
        // is not EXACTLY.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // An UNSPECIFIED spec lets each child report its natural size.
        int childMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int measuredHeight = heightSize;
        int measuredWidth = widthSize;

        if (heightMode != MeasureSpec.EXACTLY || widthMode != MeasureSpec.EXACTLY) {
            // Measure the children
            mIconView.measure(childMeasureSpec, childMeasureSpec);
            mLabel.measure(childMeasureSpec, childMeasureSpec);

            if (heightMode != MeasureSpec.EXACTLY) {
                // Height is icon plus label plus top and bottom padding plus the internal gap, so
                // the centered layout fits exactly.
                measuredHeight = mIconView.getMeasuredHeight() + mLabel.getMeasuredHeight() + getPaddingTop() + getPaddingBottom() + getInternalPadding();
            }

            if (widthMode != MeasureSpec.EXACTLY) {
                // Width is the wider of the icon and label plus horizontal padding.
                measuredWidth = Math.max(mIconView.getMeasuredWidth(), mLabel.getMeasuredWidth()) + getPaddingLeft() + getPaddingRight();
            }

            // Finally set the measured dimension
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }
    //endregion

    //region Getters
    public DrawableView getIconView() {
        return mIconView;
    }

    public Label getLabel() {
        return mLabel;
    }

    public DrawableView getBadgeView() {
        return mBadgeView;
    }
    //endregion
}
