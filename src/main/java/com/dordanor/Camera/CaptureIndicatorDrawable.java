/*
 * Draws a capture indicator that moves through Off, Processing, Finishing, Done and Hide, each
 * drawn from a single animation phase between 0 and 1. setIndicatorState starts an ObjectAnimator
 * on the "animationPhase" property, which calls setAnimationPhase to clamp the value and redraw.
 * When animated, Finishing chains into Done and Done chains into Hide from their end listeners, so
 * a single Finishing call plays the rest of the sequence. In Processing and Finishing a circle
 * shrinks from the bounds toward the icon size; Done fades the check icon in inside that circle,
 * and Hide fades it out.
 */
package com.dordanor.Camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.Application;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

public class CaptureIndicatorDrawable extends Drawable {
    /**
     * Intrinsic size is 1.2 times the icon, which leaves room for the ring around it.
     */
    private final static float SCALE_FACTOR = 1.2f ; // Scale drawing including border for indicator drawing
    public enum State {Off, Processing, Finishing, Done, Hide};
    private final IconFactory.IconDrawable mSuccessDrawable;
    private State mState ;
    private ObjectAnimator mAnimator;
    private float mAnimationPhase;
    private final Paint mPaint;

    public CaptureIndicatorDrawable() {
        mSuccessDrawable = IconFactory.getIconDrawable("main/done_android");
        mState = State.Off;
        mAnimationPhase = .0f;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(StyleGuide.COLOR.PRIMARY);
        mPaint.setStrokeWidth(UIUtils.dpToPx(2.0f, Application.get()));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        final float centerX = bounds.centerX(), centerY = bounds.centerY();
        // Recentres the icon in the current bounds on every draw.
        UIUtils.scaleInRect(getBounds(), mSuccessDrawable, UIUtils.ScaleType.Center);

        // Icon size as a fraction of the bounds, taking the smaller ratio; a 48 px icon in 60 px
        // bounds gives 0.8.
        float aspectRatio = Math.min((float)mSuccessDrawable.getIntrinsicWidth() / bounds.width(),
                (float)mSuccessDrawable.getIntrinsicHeight() / bounds.height());
        if (mState == State.Processing || mState == State.Finishing) {
            // Circle scale goes from 1 at phase 0 to aspectRatio at phase 1; with 0.8 and phase
            // 0.5 it is 0.9, so in 60 px bounds the radius is 27 px minus the stroke width.
            float r = 1.f - (1.f - aspectRatio) * mAnimationPhase;
            float radius = Math.min(bounds.width() , bounds.height()) / 2.f * r - mPaint.getStrokeWidth();

            canvas.drawCircle(centerX, centerY, radius,mPaint);
        } else if (mState == State.Done) {
            // Done keeps the circle at the icon size that the shrinking ended on.
            float radius = Math.min(bounds.width() , bounds.height()) / 2.f * aspectRatio - mPaint.getStrokeWidth();
            canvas.drawCircle(centerX, centerY, radius, mPaint);
            mSuccessDrawable.setAlpha(Math.round(255.f * mAnimationPhase));
            mSuccessDrawable.draw(canvas);
        } else if (mState == State.Hide) {
            mSuccessDrawable.setAlpha(Math.round(255.f * (1.f - mAnimationPhase)));
            mSuccessDrawable.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(mSuccessDrawable.getIntrinsicWidth() * SCALE_FACTOR);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(mSuccessDrawable.getIntrinsicHeight() * SCALE_FACTOR);
    }

    public float getAnimationPhase() {
        return mAnimationPhase;
    }

    public void setAnimationPhase(float animationPhase) {
        // Clamped to 0..1; a redraw is requested only when the value changes.
        animationPhase = Math.max(.0f , Math.min(1.f, animationPhase));
        if (mAnimationPhase != animationPhase) {
            mAnimationPhase = animationPhase;
            invalidateSelf();
        }
    }

    public State getIndicatorState() { return mState;}

    public void setIndicatorState(State state, boolean shouldAnimate) {
        // Setting the current state again is a no-op and leaves any running animation alone.
        if (mState != state) {
            // mAnimator is cleared before cancelling because cancel also reports the end to
            // listeners; their identity check then fails, so a cancelled animation does not chain
            // to the next state.
            if (mAnimator != null) {
                Animator running = mAnimator;
                mAnimator = null;
                running.cancel();
            }

            mState = state;
            if (shouldAnimate) {
                // Finishing resumes from the current phase so the shrinking circle continues
                // smoothly; every other state starts at 0.
                ObjectAnimator animator = ObjectAnimator.ofFloat(this, "animationPhase", mState == State.Finishing ? mAnimationPhase : .0f, 1.f);
                if (State.Processing == mState) {
                    animator.setDuration(400);
                    animator.setRepeatMode(ValueAnimator.REVERSE);
                    // Processing pulses the circle back and forth every 400 ms until the state
                    // changes.
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                } else if (State.Finishing == mState) {
                    animator.setInterpolator(new DecelerateInterpolator());
                    // Uses only the remaining share of 400 ms, e.g. 300 ms when starting from
                    // phase 0.25.
                    animator.setDuration(Math.round(400 * (1.f - mAnimationPhase)));
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override public void onAnimationStart(Animator animation) {}
                        @Override public void onAnimationEnd(Animator animation) { if (mAnimator == animation) CaptureIndicatorDrawable.this.setIndicatorState(State.Done, true);}
                        @Override public void onAnimationCancel(Animator animation) {}
                        @Override public void onAnimationRepeat(Animator animation) {}
                    });
                } else if (State.Done == mState) {
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setDuration(250);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override public void onAnimationStart(Animator animation) {}
                        @Override public void onAnimationEnd(Animator animation) { if (mAnimator == animation) CaptureIndicatorDrawable.this.setIndicatorState(State.Hide, true);}
                        @Override public void onAnimationCancel(Animator animation) {}
                        @Override public void onAnimationRepeat(Animator animation) {}
                    });
                } else if (State.Hide == mState) {
                    // The phase is reset directly so the icon starts fully visible; the fade-out
                    // begins after a 500 ms pause.
                    mAnimationPhase = .0f;
                    animator.setInterpolator(new AccelerateInterpolator());
                    animator.setDuration(300);
                    animator.setStartDelay(500);
                }

                mAnimator = animator;
                animator.start();
            } else {
                // Without animation the phase keeps its current value and only a redraw is
                // requested.
                invalidateSelf();
            }
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The icon's alpha is driven by the animation phase inside draw.
     */
    @Override
    public void setAlpha(int alpha) {
        // do nothing
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // do nothing
    }


}
