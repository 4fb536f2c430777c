/*
 * Shows the latest bitmap over earlier ones by stacking a RevealImageView per bitmap and growing
 * its circle over whatever is below. After a reveal ends, fully revealed views beneath the top one
 * are removed, so the stack stays short. Every child is sized to fill this view and centred in it.
 */
package com.dordanor.Camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.dordanor.Views.UIUtils;

public class SavedPictureView extends ViewGroup {
    /**
     * Background used only while the view has no children.
     */
    private int mEmptyColor;

    public SavedPictureView(Context context) {
        this(context, null);
    }

    public SavedPictureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SavedPictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SavedPictureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Runs while the view has no children, so it only applies the empty background.
        collectUnusedImageViews();
    }

    /**
     * Each call adds a new top layer; earlier layers stay visible around the growing circle until
     * this animation ends.
     */
    public void setBitmap(Bitmap bitmap) {
        final RevealImageView revealImageView = new RevealImageView(getContext());
        revealImageView.setBitmap(bitmap);
        addView(revealImageView);
        ObjectAnimator animator = ObjectAnimator.ofFloat(revealImageView, "radius", 0, 1);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the end callback prunes, so a cancelled animation leaves its layers in
                // place.
                collectUnusedImageViews();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    public void setBitmapWithoutAnimation(Bitmap bitmap) {
        RevealImageView revealImageView = new RevealImageView(getContext());
        revealImageView.setBitmap(bitmap);
        // A radius of 1 shows the whole bitmap at once, so the layers below are removed
        // immediately.
        revealImageView.setRadius(1);
        addView(revealImageView);
        collectUnusedImageViews();
    }

    private void collectUnusedImageViews() {
        // Note that the last child is always the most visible
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            if (child instanceof RevealImageView) {
                if (((RevealImageView) child).getRadius() >= 1) {
                    // Stepping i back rechecks the same index, which now holds the next child
                    // after the removal.
                    removeViewAt(i--);
                }
            }
        }
        if (getChildCount() > 0) {
            setBackground(null);
        } else {
            setBackgroundColor(mEmptyColor);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        // Every child is measured to exactly this view's own measured size.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            UIUtils.layoutCenterInParent(getChildAt(i));
        }
    }

    public int getEmptyColor() {
        return mEmptyColor;
    }

    public void setEmptyColor(int emptyColor) {
        if (mEmptyColor != emptyColor) {
            mEmptyColor = emptyColor;
            // With children present, the colour is stored but not applied here.
            if (getChildCount() == 0) {
                setBackgroundColor(mEmptyColor);
            }
        }
    }
}
