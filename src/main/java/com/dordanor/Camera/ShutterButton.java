/*
 * Square shutter button that shows a shutter image tinted from a colour state list. Pressing
 * darkens it with a colour filter and notifies an optional listener of touch down, and release or
 * cancel clears the filter and notifies touch up. When disabled it still consumes touches but does
 * nothing.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

public class ShutterButton extends AppCompatImageView {
    public interface InteractionListener {
        void onTouchDown();
        void onTouchUp();
    }
    private InteractionListener mInteractionListener;
    /**
     * Used for each side whose measure spec is UNSPECIFIED.
     */
    private static final float DEFAULT_SIZE_DP = 80;

    public ShutterButton(Context context) {
        this(context, null);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShutterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setImageResource(R.drawable.shutter);
        setImageTintList(this.getResources().getColorStateList(R.color.button_bg, null));
        setBackground(null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            w = UIUtils.dpToPxi(DEFAULT_SIZE_DP, getContext());
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            h = UIUtils.dpToPxi(DEFAULT_SIZE_DP, getContext());
        }
        // Uses the smaller side so the button stays square, e.g. 120 by 80 px measures as 80 by
        // 80.
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning true while disabled still consumes the touch, so it is not passed on to
            // views behind.
            return true;
        }

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // SRC_ATOP darkens only the image's opaque pixels, keeping the shutter's shape.
            setColorFilter(StyleGuide.COLOR.BLACK_TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
            invalidate();
            if (mInteractionListener != null) {
                mInteractionListener.onTouchDown();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setColorFilter(null);
            invalidate();
            if (mInteractionListener != null) {
                mInteractionListener.onTouchUp();
            }
        }
        // Consuming ACTION_DOWN keeps the later up or cancel event coming to this view.
        return true;
    }

    public void setInteractionListener(InteractionListener l) {
        this.mInteractionListener = l;
    }
}
