/*
 * Cross-fades two icons in a loop. Two full-size ImageViews show icons named by the firstAsset and
 * secondAsset attributes, and an ObjectAnimator drives complementary alphas from 0 to 255 and back
 * without end. The animation starts when the view is attached or made visible and is cancelled
 * when detached or hidden.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Property;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.base.R;

public class LoadingImageFader extends FrameLayout {
    private ImageView mFirstImageView;
    private ImageView mSecondImageView;
    private String firstAssetName;
    private String secondAssetName;
    private ObjectAnimator mFader;
    private int mAnimationDuration;

    public LoadingImageFader(@NonNull Context context) {
        // This constructor reads no attributes, so init runs with null asset names and a duration
        // of 0.
        super(context);
        init();
    }

    public LoadingImageFader(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public LoadingImageFader(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LoadingImageFader(@NonNull Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.LoadingImageFader,defStyleAttr,defStyleRes);
        // fadeDuration is read through its own one-entry TypedArray, so index 0 is that attribute;
        // when absent, the platform's long animation time is used. Both arrays are recycled even
        // if a read throws.
        TypedArray a2 = context.getTheme().obtainStyledAttributes(attrs, new int[]{android.R.attr.fadeDuration}, defStyleAttr, defStyleRes);

        try
        {
            firstAssetName = a.getString(R.styleable.LoadingImageFader_firstAsset);
            secondAssetName = a.getString(R.styleable.LoadingImageFader_secondAsset);

            mAnimationDuration = a2.getInt(0, getResources().getInteger(android.R.integer.config_longAnimTime));

        }
        finally
        {
            a.recycle();
            a2.recycle();
        }


        init();
    }

    /**
     * Each call adds two new ImageViews and replaces mFader; each constructor calls it once.
     */
    protected void init()
    {

        IconFactory.IconDrawable dr1 = IconFactory.getIconDrawable(firstAssetName, StyleGuide.COLOR.TEXT_BODY);
        IconFactory.IconDrawable dr2 = IconFactory.getIconDrawable(secondAssetName, StyleGuide.COLOR.TEXT_BODY);


        mFirstImageView = new ImageView(getContext());
        mFirstImageView.setImageDrawable(dr1);
        mSecondImageView = new ImageView(getContext());
        mSecondImageView.setImageDrawable(dr2);
        // The second icon starts hidden and the first at full alpha until the first animation
        // step.
        mSecondImageView.setImageAlpha(0);

        addView(mFirstImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mSecondImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The "FadeStage" property passes each animated value straight to setFadeStage.
        // REVERSE with INFINITE swings 0 to 255 and back forever.
        mFader = ObjectAnimator.ofInt(this, new Property<LoadingImageFader, Integer>(Integer.class, "FadeStage") {
            @Override
            public Integer get(LoadingImageFader view) {
                // Reads the first image's alpha, which setFadeStage sets equal to the stage.
                return view.mFirstImageView.getImageAlpha();
            }

            @Override
            public void set(LoadingImageFader view, Integer value) {
                view.setFadeStage(value);
            }
        }, 0, 255);
        mFader.setInterpolator(new LinearInterpolator());
        mFader.setDuration(mAnimationDuration);
        mFader.setRepeatMode(ObjectAnimator.REVERSE);
        mFader.setRepeatCount(ObjectAnimator.INFINITE);
    }

    /**
     * The alphas always sum to 255: stage 0 shows only the second image, 255 only the first, and
     * 200 gives 200 and 55.
     */
    private void setFadeStage(int stage) {
        mFirstImageView.setImageAlpha(stage);
        mSecondImageView.setImageAlpha(255 - stage);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before the superclass detach so the animator stops updating the images;
        // attaching again restarts it.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // VISIBLE restarts the fade from 0; INVISIBLE and GONE both cancel it.
        if (visibility == VISIBLE)
        {
            startAnimation();
        }
        else
        {
            stopAnimation();
        }
    }

    private void startAnimation()
    {
        mFader.start();
    }

    public void stopAnimation()
    {
        // Cancelling leaves both alphas at their last values.
        mFader.cancel();
    }
}
