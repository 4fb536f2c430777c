/*
 * Draws a voice recording button: a filled circle, a centered white icon and a ring around it,
 * with the circle and ring in the primary color. setIndicatorState picks the icon and starts an
 * ObjectAnimator that drives the animationPhase property through setAnimationPhase, which redraws
 * on every change. While recording or playing the ring pulses, and while syncing the sync icon
 * turns. When off, the icon shows play or record depending on setHasAudio.
 */
package com.dordanor.Album;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

public class VoiceRecordingBgDrawable extends Drawable {
    /**
     * The intrinsic size is 1.2 times the record icon, so a 50 px icon gives 60.
     */
    private static final float SCALE_FACTOR = 1.2f;
    // circle surrounding button
    private static final float STROKE_SCALE_FACTOR = 0.47f;
    // circle inside
    private static final float SOLID_SCALE_FACTOR = 0.4f;
    // how much the circle size changes during animation
    private static final float ANIM_SCALE = 0.02f;
    // duration of animation
    private static final int ANIMATION_DURATION = 700;

    //
    // Drawables
    //

    private final IconFactory.IconDrawable mRecordDrawable;
    private final IconFactory.IconDrawable mPlayDrawable;
    private final IconFactory.IconDrawable mStopDrawable;

    //
    // State
    //

    private ObjectAnimator mAnimator;
    /**
     * Starts Off, so a new drawable shows the record icon until setHasAudio(true) is called.
     */
    private VoiceRecordingView.State mState = VoiceRecordingView.State.Off;
    private boolean mHasRecording = false;
    /**
     * Kept between 0 and 1 by setAnimationPhase.
     */
    private float mAnimationPhase = 0.0f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSolidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


    public VoiceRecordingBgDrawable(Context context) {
        mRecordDrawable = IconFactory.getIconDrawable("elements/record_audio", Color.WHITE);
        mPlayDrawable = IconFactory.getIconDrawable("elements/play_audio", Color.WHITE);
        mStopDrawable = IconFactory.getIconDrawable("elements/stop_audio", Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(StyleGuide.COLOR.PRIMARY);
        mPaint.setStrokeWidth(UIUtils.dpToPx(2, context));
        mSolidPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mSolidPaint.setColor(StyleGuide.COLOR.PRIMARY);
    }

    @Override
    public void draw(Canvas canvas) {

        Rect bounds = getBounds();
        // Sizes come from the shorter side: 80 px gives a solid radius of 32 and a ring radius of
        // 37.6 less the stroke width.
        int boundsDim = Math.min(bounds.width(), bounds.height());
        float solidRadius = boundsDim * SOLID_SCALE_FACTOR;
        float outerCircleRadius = boundsDim * STROKE_SCALE_FACTOR - mPaint.getStrokeWidth();

        canvas.drawCircle(bounds.centerX(), bounds.centerY(), solidRadius, mSolidPaint);
        IconFactory.IconDrawable drawable;
        // Case order does not affect matching: Syncing is found by its label even though it
        // follows default, and default covers Recording, Playing and any other state.
        switch (mState) {
            case Off: {
                drawable = mHasRecording ? mPlayDrawable : mRecordDrawable;
                break;
            }

           default: {
                // The ring grows with the phase, reaching 0.49 of the shorter side at phase 1.
                outerCircleRadius = boundsDim * (STROKE_SCALE_FACTOR + mAnimationPhase * ANIM_SCALE) - mPaint.getStrokeWidth();
                drawable = mStopDrawable;
                break;
            }
           case Syncing: {
               // The sync icon is fetched on each draw and turned by the phase, so 0.25 turns it
               // 90 degrees.
               drawable = IconFactory.getIconDrawable("main/sync", Color.WHITE);
               drawable.setRotationDeg((int)(360.f * mAnimationPhase));

                break;
            }
        }

        // Each icon is fitted to the bounds before it is drawn.
        UIUtils.scaleInRect(getBounds(), drawable, UIUtils.ScaleType.Center);
        drawable.draw(canvas);

        // The ring is drawn last, so it lies over the icon.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), outerCircleRadius, mPaint);
    }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(mRecordDrawable.getIntrinsicWidth() * SCALE_FACTOR);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(mRecordDrawable.getIntrinsicHeight() * SCALE_FACTOR);
    }



    public float getAnimationPhase() {
        return mAnimationPhase;
    }

    /**
     * Set the position of the animation. The display of the indicator state changes according to the
     * phase of the animation.
     *
     * @param animationPhase The animation phase, between 0.0f and 1.0f
     */
    public void setAnimationPhase(float animationPhase) {
        // Values outside the range are clamped, and an unchanged value skips the redraw.
        animationPhase = Math.max(0.0f, Math.min(1.0f, animationPhase));
        if (mAnimationPhase != animationPhase) {
            mAnimationPhase = animationPhase;
            invalidateSelf();
        }
    }

    public void setHasAudio(boolean hasAudio) {
        if (mHasRecording != hasAudio) {
            mHasRecording = hasAudio;
            invalidateSelf();
        }
    }

    public void setIndicatorState(VoiceRecordingView.State state, boolean animated) {
        // A repeated state is ignored, including its animated flag.
        if (mState != state) {
            // The running animation is cancelled first, so the old and new animators do not both
            // write the phase.
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }

            mState = state;

            if (animated) {
                // The property name maps to setAnimationPhase and getAnimationPhase, so renaming
                // those methods breaks the animation.
                ObjectAnimator animator = ObjectAnimator.ofFloat(
                        this, "animationPhase", 0.0f, 1.0f);

                // Recording and Playing swing the phase from 0 to 1 and back, 700 ms each way,
                // forever. Syncing runs 0 to 1 over 3 s and restarts, one full turn per cycle. Off
                // keeps ObjectAnimator's defaults and runs once.
                if (VoiceRecordingView.State.Recording == mState || VoiceRecordingView.State.Playing == mState) {
                    animator.setDuration(ANIMATION_DURATION);
                    animator.setRepeatMode(ValueAnimator.REVERSE);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                } else if (VoiceRecordingView.State.Syncing == mState) {
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setRepeatMode(ValueAnimator.RESTART);
                    animator.setDuration(3000);
                    animator.setInterpolator(new LinearInterpolator());
                }

                mAnimator = animator;

                animator.start();
            } else {
                // Without animation the phase stays wherever the last animator left it.
                invalidateSelf();
            }
        }
    }
}
