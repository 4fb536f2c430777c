package com.dordanor.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dordanor.base.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An ImageView that allows to animate frames of a .png file
 * laid out horizontally in a single drawable.
 */

public class PngAnimation extends ImageView {

    private static final int DEFAULT_FRAME_COUNT = 32;
    private static final int DEFAULT_ANIMATION_DURATION = 1000;

    private int mDrawableHeight;
    private int mCurrentFrame = 0;
    private float mFrameWidth;
    private int mTotalFrames = DEFAULT_FRAME_COUNT;
    private int mAnimationDuration = DEFAULT_ANIMATION_DURATION;
    private RectF mViewRect;

    private Timer mTimer;
    private boolean isAnimationRunning = false;

    public PngAnimation(Context context) {
        super(context);
        init();
    }

    public PngAnimation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PngAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PngAnimation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        /**
         * obtain xml attributes
         */
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.PngAnimation, defStyleAttr, defStyleRes);

        try {
            mTotalFrames = styledAttributes.getInt(R.styleable.PngAnimation_numOfFrames,
                    DEFAULT_FRAME_COUNT);

            mAnimationDuration = styledAttributes.getInt(R.styleable.PngAnimation_animationDuration,
                    DEFAULT_ANIMATION_DURATION);

        } finally {
            styledAttributes.recycle();
        }

        init();
    }

    /**
     * setup ImageView properties:<br>
     * - calculate width for each frame<br>
     * - set height<br>
     * - set initial frame<br>
     */
    protected void init() {
        setScaleType(ScaleType.MATRIX);
        if (getDrawable() == null) {
            // Nothing to cut into frames (no source drawable); the view shows nothing.
            return;
        }
        // Frames sit side by side in one drawable; for example, 3200 px wide with 32 frames gives
        // 100 px per frame.
        mFrameWidth = getDrawable().getIntrinsicWidth() / (float) mTotalFrames;
        mDrawableHeight = getDrawable().getIntrinsicHeight();
        setFrameMatrix(0);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();

        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    /**
     * Keeps the width proportional to a single frame at the given height
     *
     * @param params layout parameters of the view
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (getDrawable() != null && params.height > 0) {
            // Width follows the frame's aspect ratio: a 100 px frame in a 100 px tall drawable at
            // a height of 50 gives a width of 50. Only positive heights are scaled, so
            // MATCH_PARENT and WRAP_CONTENT pass through unchanged.
            params.width = (int) (mFrameWidth * params.height /
                    getDrawable().getIntrinsicHeight());
        }

        setFrameMatrix(mCurrentFrame);
        super.setLayoutParams(params);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // The bounds changed, so the target rect is rebuilt before the current frame is remapped.
        calculateViewRect();
        setFrameMatrix(mCurrentFrame);
        return changed;
    }

    /**
     * Calculate our view rect field
     */
    private void calculateViewRect() {
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        mViewRect = new RectF(0, 0, width, height);
    }

    /**
     * start animation: start running TimerTask that executes {@link #incrementFrame()}
     */
    private void startAnimation() {
        // Attaching and becoming visible both start the animation; this flag keeps a second Timer
        // from running.
        if (isAnimationRunning) {
            return;
        }
        isAnimationRunning = true;
        // A cancelled Timer cannot be rescheduled, so each start creates a new one.
        mTimer = new Timer();
        final Handler uiThread = new Handler(Looper.getMainLooper());
        // The period uses integer division: 1000 ms over 32 frames gives 31 ms, so one cycle takes
        // 992 ms rather than the full duration.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The frame, the matrix and the view belong to the UI thread, so the step runs
                // there.
                uiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        incrementFrame();
                    }
                });
            }
        }, 0, mAnimationDuration / mTotalFrames);
    }

    /**
     * stop {@link PngAnimation#incrementFrame()}
     */
    public void stopAnimation() {
        if (mTimer != null)
            mTimer.cancel();
        isAnimationRunning = false;
    }

    /**
     * proceed to the next frame and updated {@link #mCurrentFrame} accordingly
     */
    private void incrementFrame() {
        if (++mCurrentFrame >= mTotalFrames) {
            mCurrentFrame = 0;
        }

        setFrameMatrix(mCurrentFrame);
    }

    /**
     * Set ImageView matrix in order to display next frame
     */
    private void setFrameMatrix(int frame) {
        if (mViewRect == null) {
            calculateViewRect();
        }
        Matrix matrix = getImageMatrix();
        float dx = frame * mFrameWidth;
        RectF src = new RectF(dx, 0, dx + mFrameWidth, mDrawableHeight);
        // Maps only the chosen frame's slice onto the padded view area, scaled uniformly and
        // centred.
        matrix.setRectToRect(src, mViewRect, Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
        postInvalidate();
    }
}
