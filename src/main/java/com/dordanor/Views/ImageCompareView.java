/*
 * Stacks two images, wrapping the second in a ClipDrawable whose horizontal clip level follows a
 * SeekBar's progress, so the bar controls how much of image2 shows. Releasing the bar snaps its
 * progress into the middle half of its range. startAnimation sweeps it to full and settles at
 * three quarters. When a background is set, measuring keeps the view at the background's aspect
 * ratio and scales the original padding by the same factor, and adjustSeekbarHeight sizes the
 * thumb to the padded inner height.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.dordanor.base.R;

public class ImageCompareView extends FrameLayout {

    private final ImageView mImage1;
    private final ImageView mImage2;
    private final SeekBar mSeekBar;
    /**
     * Null until setImage2Bitmap; until then the seek listener has nothing to clip.
     */
    private ClipDrawable mClipDrawable;
    private boolean mShouldAdjustBounds = false;

    /**
     * Background intrinsic height and height/width ratio, both 0 without a background; with the
     * paddings below they are the unscaled baseline that onMeasure and adjustSeekbarHeight scale
     * from.
     */
    private final float mOrigHeight;
    private final float mOrigRatio;
    private final int mOrigPaddingBottom;
    private final int mOrigPaddingLeft;
    private final int mOrigPaddingRight;
    private final int mOrigPaddingTop;


    public ImageCompareView(Context context) {
        this(context, null);
    }

    public ImageCompareView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageCompareView(Context context, AttributeSet attrs,
                     int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.image_compare_view, this);

        mImage1 = findViewById(R.id.image1);
        mImage2 = findViewById(R.id.image2);
        mSeekBar = findViewById(R.id.seekbar);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mClipDrawable != null) {
                    // Progress is passed unchanged as the clip level, which ClipDrawable reads on
                    // its 0 to 10000 scale from the start edge.
                    mClipDrawable.setLevel(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Example with max 1000: the upper mark is 750 and the lower 250, so a release at
                // 900 animates to 750 and one at 100 animates to 250, each over 200 ms.
                int quarterVal = seekBar.getMax() / 4;
                int dstVal = seekBar.getProgress();
                int currentVal;
                ObjectAnimator objectAnimator;

                quarterVal = quarterVal * 3;
                if (dstVal > quarterVal) {
                    currentVal = seekBar.getProgress();
                    objectAnimator = ObjectAnimator.ofInt(seekBar, "progress", currentVal, quarterVal);
                    objectAnimator.setDuration(200);
                    objectAnimator.start();
                }

                // Dividing the three-quarter mark by 3 gives back the one-quarter mark, e.g. 750 /
                // 3 = 250.
                dstVal = quarterVal / 3;
                if (seekBar.getProgress() < dstVal) {
                    currentVal = seekBar.getProgress();
                    objectAnimator = ObjectAnimator.ofInt(seekBar, "progress", currentVal, dstVal);
                    objectAnimator.setDuration(200);
                    objectAnimator.start();
                }

            }
        });

        //we keep this information in order to adjust bounds according to our ratio

        Drawable d = ImageCompareView.this.getBackground();

        mOrigHeight = d != null ? d.getIntrinsicHeight() : 0;
        mOrigRatio  = (d != null) ? mOrigHeight / d.getIntrinsicWidth() : 0;

        this.mOrigPaddingBottom = getPaddingBottom();
        this.mOrigPaddingLeft = getPaddingLeft();
        this.mOrigPaddingRight = getPaddingRight();
        this.mOrigPaddingTop = getPaddingTop();
    }

    public void setImage1Bitmap(Bitmap bm) {
        mImage1.setImageBitmap(bm);
    }

    public void setImage2Bitmap(Bitmap bm) {
        // Each call replaces the clip drawable; a new one starts at level 0, fully clipped, until
        // the bar next moves.
        mClipDrawable = new ClipDrawable(new BitmapDrawable(getResources(), bm), Gravity.START, ClipDrawable.HORIZONTAL);
        mImage2.setImageDrawable(mClipDrawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: background 200x100 (ratio 0.5, height 100), measured 800x300. 300 / 0.5 = 600
        // is the width the height allows, and width = min(600, 800) = 600. Height = 600 * 0.5 =
        // 300, the factor 3 triples each padding, and the second measure is exactly 600x300.
        if (getBackground() != null){
            int deducedWidth  = getMeasuredWidth();
            int deducedHeight = (int) (getMeasuredHeight() / mOrigRatio);

            deducedWidth = Math.min(deducedHeight, getMeasuredWidth());
            // The minimum width wins over the fit; the height then follows from the ratio and can
            // exceed the first measured height.
            deducedWidth = Math.max(deducedWidth, getMinimumWidth());
            deducedHeight = (int) (deducedWidth * mOrigRatio);

            final float d = (float)deducedHeight / mOrigHeight;

            setPadding((int)(mOrigPaddingLeft * d),
                    (int)(mOrigPaddingTop * d),
                    (int)(mOrigPaddingRight * d),
                    (int)(mOrigPaddingBottom * d));

            super.onMeasure(MeasureSpec.makeMeasureSpec(deducedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(deducedHeight, MeasureSpec.EXACTLY));
        }

        // adjustBounds reads mImage1's measured size, so it must follow the measure calls above.
        if (mShouldAdjustBounds) {
            adjustBounds();
        }

    }

    public void setAdjustBounds(boolean ShouldAdjustBounds)
    {
        mShouldAdjustBounds = ShouldAdjustBounds;
    }

    /**
     * Fits mImage1's drawable aspect inside mImage1's measured size, cross-multiplying to stay in
     * ints, and writes the result into this view's layout params. Example: view 400x300, drawable
     * 200x100: byHeight 60000 > byWidth 40000, so height becomes 40000 / 200 = 200, giving
     * 400x200.
     */
    private void adjustBounds() {

        int viewWidth  = mImage1.getMeasuredWidth();
        int viewHeight = mImage1.getMeasuredHeight();

        // Skips while mImage1 has no measured area yet.
        if (viewHeight * viewWidth == 0) {
            return;
        }

        int drawableHeight = mImage1.getDrawable().getIntrinsicHeight();
        int drawableWidth  = mImage1.getDrawable().getIntrinsicWidth();

        int byHeight = viewHeight * drawableWidth;
        int byWidth = viewWidth * drawableHeight;

        // Equal products mean the aspects already match, and this branch then leaves the width
        // unchanged.
        if (byHeight <= byWidth) {
            viewWidth = byHeight / drawableHeight;
        } else {
            viewHeight = byWidth / drawableWidth;
        }

        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = viewWidth;
        lp.height = viewHeight;

        adjustSeekbarHeight(viewHeight);

        invalidate();
        requestLayout();
    }

    public void startAnimation() {
        final int seekMaxVal = getContext().getResources().getInteger(R.integer.seekBarMax);
        mImage2.setVisibility(View.VISIBLE);
        mSeekBar.setVisibility(View.VISIBLE);

        // A full sweep over 1200 ms; each step reaches the clip level through the seek listener.
        PropertyValuesHolder ph=PropertyValuesHolder.ofInt("progress",0, seekMaxVal);
        ObjectAnimator animator=ObjectAnimator.ofPropertyValuesHolder(mSeekBar, ph);
        animator.setDuration(1200);


        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Then it eases back to 75% of max over 300 ms; e.g. max 1000 ends at 750, the
                // same upper mark the release snap uses.
                int range = (int) (seekMaxVal * 0.75);

                PropertyValuesHolder ph = PropertyValuesHolder.ofInt("progress", seekMaxVal, range);
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mSeekBar, ph);
                animator.setDuration(300);
                animator.start();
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

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Resizes the thumb on every size change as well as from adjustBounds.
        adjustSeekbarHeight(h);
    }

    /**
     * Thumb height is the inner height plus 2 px. With a background, the padding comes from the
     * original padding scaled by viewHeight / mOrigHeight, as in onMeasure; e.g. height 300,
     * original height 100 and paddings 10/10 give 300 - 30 - 30 = 240, so the thumb is 242. Only a
     * LayerDrawable thumb whose first layer is a GradientDrawable is resized.
     */
    private void adjustSeekbarHeight(int viewHeight) {
        int seekHeight = viewHeight - getPaddingBottom() - getPaddingTop();

        if (getBackground() != null) {
            final float d = (float) viewHeight / mOrigHeight;
            seekHeight = (int) (viewHeight - mOrigPaddingTop * d - mOrigPaddingBottom * d);
        }

        seekHeight += 2; // thumb slightly taller than the visible area

        Drawable seekThumb = mSeekBar.getThumb();
        if (seekThumb instanceof LayerDrawable) {
            GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) seekThumb).getDrawable(0);
            drawable.setSize(drawable.getIntrinsicWidth(), seekHeight);

        }
    }

    /**
     * Set on both images so they scale the same way under the clip.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        mImage1.setScaleType(scaleType);
        mImage2.setScaleType(scaleType);
    }
}
