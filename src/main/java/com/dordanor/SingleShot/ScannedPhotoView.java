/*
 * Shows a scan with its photo frames and lets the user pick a frame and drag its corners. setShot
 * reads the quads file and starts a background thumbnail load; a zoom asked for before the bitmap
 * exists is stored and replayed once it arrives. mPhotoRect holds where the bitmap sits on screen,
 * and updateMatrix turns it into a pair of matrices. Drawing, corner hits, taps and drags all map
 * points through those matrices. onTouchEvent serves corner drags itself and passes the rest to a
 * GestureDetector for taps and flings. mEditQuad, mDragCorner and mAnimating decide what is drawn
 * and which input is accepted.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One original scan with the frames of the photos found on it. Tapping a frame selects it, and its
 * four corners can then be dragged to fit the photo better; resaveQuadsFile writes the frames back
 * to the shot's quads file. A fling or a tap on the side arrows asks for the previous or next scan.
 * Quads are in the coordinates of the shot's _thumb.jpg, which is the picture shown here.
 */
public class ScannedPhotoView extends View {

    /**
     * Called when shrinkToRect's animation ends, with the edit flag taken when the shrink began.
     * The second argument tells whether a tap selected a quad since the last zoom in from a grid
     * tile.
     */
    public interface OnEditDoneListener {
        void afterQuadEditDone(boolean didSomething, boolean userUsedTapptic);
    }

    /**
     * jumpValue is -1 for the previous scan and 1 for the next. The rect is the current fitted
     * rect moved one area width toward that side.
     */
    public interface OnJumpToPrevNextListener {
        void afterJumpToPrevNext(int jumpValue, RectF nextPrevShotArea);
    }

    /**
     * In milliseconds, for both the zoom in and the shrink.
     */
    private static final int ANIMATION_DURATION = 300;
    /**
     * Inset around the fitted shot. It also sets the width of each arrow's tap area (half its
     * height) and the height of the bottom band that holds the hint.
     */
    private static final float MARGIN_DP = 36;
    private static final float HANDLE_RADIUS_DP = 9;
    /**
     * How far from a handle's centre a touch down still grabs it, larger than the drawn handle; at
     * density 2 that is 56 px.
     */
    private static final float TOUCH_RADIUS_DP = 28;

    private final WindowLayout mWindowLayout;
    /**
     * Bound to the looper of the thread that builds the view; tryLoadShot posts the decoded bitmap
     * back through it.
     */
    private final Handler mMainThreadHandler = new Handler();
    private final GestureDetector mGestureDetector;
    private final float mDensity;

    private OnEditDoneListener mEditDoneListener;
    private OnJumpToPrevNextListener mJumpListener;

    /**
     * Path of the shot's .jpg; the quads file and thumbnail paths are made from it by replacing
     * ".jpg".
     */
    private String mShot;
    private String mPrevShot;
    private String mNextShot;
    /**
     * Height used before layout, while getHeight() is still 0.
     */
    private int mViewHeight;
    private List<AnnotatedQuad> mQuads = new ArrayList<>();
    private Bitmap mShotBitmap;

    /**
     * Index into mQuads of the quad being edited, or -1. mDragCorner is 0 to 3 for corners 1 to 4
     * of that quad, or -1.
     */
    private int mEditQuad = -1;
    private int mDragCorner = -1;
    /**
     * Set by moveCorner, cleared by setShot and resaveQuadsFile.
     */
    private boolean mDidSomething;
    private boolean mUserTappedQuad;

    /**
     * True while animatePhoto runs. It blocks touches, arrows and the hint, and keeps
     * onSizeChanged and a late bitmap from moving mPhotoRect.
     */
    private boolean mAnimating;
    /**
     * A zoom asked for before the bitmap arrived, replayed by tryLoadShot.
     */
    private RectF mPendingZoomRect;
    private boolean mPendingZoomFromPrevNext;
    /**
     * Where the bitmap is drawn, in view coordinates; while empty, only the backdrop is drawn and
     * touches are ignored.
     */
    private final RectF mPhotoRect = new RectF();
    private int mBackgroundAlpha = 255;

    private final Matrix mShotToView = new Matrix();
    private final Matrix mViewToShot = new Matrix();
    /**
     * Scratch x,y pairs of the four corners in view coordinates, filled by quadToViewPoints.
     */
    private final float[] mPoints = new float[8];
    /**
     * Shared by quad frames and arrows; each use resets it.
     */
    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DashPathEffect mDashPathEffect;
    private final Rect mTextRect = new Rect();

    public ScannedPhotoView(BaseActivity activity, WindowLayout windowLayout) {
        super(activity);
        mWindowLayout = windowLayout;
        mDensity = activity.getResources().getDisplayMetrics().density;

        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * mDensity);
        mFramePaint.setStrokeCap(Paint.Cap.ROUND);
        mFramePaint.setStrokeJoin(Paint.Join.ROUND);
        // 4 dp dashes with 3 dp gaps, used for quads that are not being edited.
        mDashPathEffect = new DashPathEffect(new float[]{4 * mDensity, 3 * mDensity}, 0);

        mTextPaint.setTypeface(StyleGuide.TYPEFACE.DEFAULT_BOLD);
        mTextPaint.setTextSize(13 * mDensity);
        mTextPaint.setColor(Color.WHITE);

        // Only sees events that onTouchEvent did not take as a corner drag.
        mGestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down is what lets the detector report the later tap or fling.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings are ignored while a quad is edited or when mostly vertical: velocities
                // (-800, 300) jump to the next scan, while (200, 500) returns false.
                if (mEditQuad >= 0 || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                // A swipe to the left (negative X velocity) asks for the next scan.
                jump(velocityX < 0 ? 1 : -1);
                return true;
            }
        });
    }

    public void setEditDoneListener(OnEditDoneListener listener) {
        mEditDoneListener = listener;
    }

    public void setJumpToPrevNextListener(OnJumpToPrevNextListener listener) {
        mJumpListener = listener;
    }

    /**
     * Shows a shot and its quads. editQuad and editCorner give the quad being edited and its corner
     * held, -1 for none. viewHeight is the height this view will have, since the zoom can start
     * before it is laid out. prevShot and nextShot are the neighbours to jump to, null at the ends.
     */
    public void setShot(String shot, int editQuad, int editCorner, int viewHeight, String prevShot, String nextShot) {
        mShot = shot;
        mPrevShot = prevShot;
        mNextShot = nextShot;
        mViewHeight = viewHeight;
        // The quads are read again below, so edits not yet saved for the previous shot are
        // dropped.
        mDidSomething = false;

        mQuads = new ArrayList<>();
        AnnotatedQuad.quadsFromFile(new File(getQuadsFile()), mQuads, null);
        // An index past the end of the freshly read list falls back to no editing.
        mEditQuad = editQuad < mQuads.size() ? editQuad : -1;
        // A held corner is kept only with a kept quad.
        mDragCorner = mEditQuad >= 0 ? editCorner : -1;

        // Clearing the bitmap also lets tryLoadShot's result be accepted, since it drops a result
        // when a bitmap is already set.
        if (mShotBitmap != null) {
            mShotBitmap.recycle();
            mShotBitmap = null;
        }
        // Asynchronous; until the bitmap arrives, onDraw paints only the backdrop.
        tryLoadShot(shot);
        invalidate();
    }

    /**
     * Zooms the shot from rect (in this view's coordinates) to its place. From a grid tile the
     * backdrop fades in; from the previous or next scan it is already there.
     */
    public void zoomFromRect(RectF rect, boolean fromPrevNext) {
        // Only a zoom from a grid tile resets the flag, so it lasts across jumps between scans.
        if (!fromPrevNext) {
            mUserTappedQuad = false;
        }
        // The request waits in mPendingZoomRect; tryLoadShot calls back here once the bitmap is
        // set.
        if (mShotBitmap == null) {
            mPendingZoomRect = new RectF(rect);
            mPendingZoomFromPrevNext = fromPrevNext;
            mPhotoRect.setEmpty();
            // From a neighbour scan the backdrop is already opaque (255); from a grid tile it
            // starts at 0 and fades in.
            mBackgroundAlpha = fromPrevNext ? 255 : 0;
            return;
        }
        // Cleared so a bitmap loaded later does not zoom in again.
        mPendingZoomRect = null;
        animatePhoto(rect, getFittedRect(), fromPrevNext ? 255 : 0, 255, null);
    }

    /**
     * Shrinks the shot into rect (in this view's coordinates) and then reports the edit as done.
     */
    public void shrinkToRect(RectF rect) {
        // Captured now, since the listener runs one animation later, after setShot or
        // resaveQuadsFile may have reset the field.
        final boolean didSomething = mDidSomething;
        // Ends editing so no handles are drawn while shrinking.
        mEditQuad = -1;
        mDragCorner = -1;
        // Dropped so a bitmap that arrives during the shrink does not start a zoom in.
        mPendingZoomRect = null;
        // A copy, since animatePhoto writes into mPhotoRect on every frame.
        RectF from = mPhotoRect.isEmpty() ? getFittedRect() : new RectF(mPhotoRect);
        // The backdrop fades from its current alpha to 0 as the shot shrinks.
        animatePhoto(from, rect, mBackgroundAlpha, 0, new Runnable() {
            @Override
            public void run() {
                if (mEditDoneListener != null) {
                    mEditDoneListener.afterQuadEditDone(didSomething, mUserTappedQuad);
                }
            }
        });
    }

    public boolean isEditingQuad() {
        return mEditQuad >= 0;
    }

    public boolean isDoingShrinkOrBlowAnim() {
        return mAnimating;
    }

    public boolean didSomething() {
        return mDidSomething;
    }

    /**
     * Ends the editing of the selected quad; the edits stay until resaveQuadsFile or the next shot.
     */
    public boolean onBack() {
        // Returns false when nothing was being edited, so the caller can treat back itself.
        if (mEditQuad < 0) {
            return false;
        }
        mEditQuad = -1;
        mDragCorner = -1;
        invalidate();
        return true;
    }

    /**
     * Writes the quads into the shot's quads file, keeping its other keys. The album's photos are
     * cropped anew from the changed quads when the album is fixed.
     */
    public void resaveQuadsFile() {
        AnnotatedQuad.saveQuadsToFile(new File(getQuadsFile()), mQuads);
        // Cleared so didSomething() reports no unsaved edits.
        mDidSomething = false;
        // Logs how many quads were written.
        EventLogger.logEvent("ORIGINAL_SHOT_QUADS_EDITED", mQuads.size());
    }

    private String getQuadsFile() {
        // For example "/a/b.jpg" gives "/a/b_quads.txt"; every ".jpg" in the path is replaced.
        return mShot.replace(".jpg", "_quads.txt");
    }

    /**
     * Loads the shot's thumbnail off the main thread, downloading it first when it isn't on this
     * device. A result for a shot no longer shown is dropped.
     */
    private void tryLoadShot(final String shot) {
        // For example "/a/b.jpg" gives "/a/b_thumb.jpg".
        final File thumb = new File(shot.replace(".jpg", "_thumb.jpg"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing thumbnail is downloaded, and a successful download starts this method
                // again; on failure the bitmap stays null and only the backdrop shows.
                if (!thumb.exists()) {
                    CloudUploader.getInstance().downloadFile(thumb.getAbsolutePath(), null, false, new CloudUploader.FileDownloadCallback() {
                        @Override
                        public void afterDownload(String fileName, boolean success) {
                            if (success) {
                                tryLoadShot(shot);
                            }
                        }
                    });
                    return;
                }
                // Decoded on the background thread; the view's fields are touched only in the
                // posted runnable.
                final Bitmap bitmap = Algo.loadBitmap(thumb);
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            return;
                        }
                        // Dropped when another shot is shown by now or a bitmap is already set; it
                        // is recycled because nothing keeps it.
                        if (!shot.equals(mShot) || mShotBitmap != null) {
                            bitmap.recycle();
                            return;
                        }
                        mShotBitmap = bitmap;
                        // A stored zoom is replayed now; zoomFromRect clears it and starts the
                        // animation.
                        if (mPendingZoomRect != null) {
                            zoomFromRect(mPendingZoomRect, mPendingZoomFromPrevNext);
                        } else if (!mAnimating) {
                            // With no zoom pending, the shot is placed directly unless an
                            // animation is running and owns mPhotoRect.
                            mPhotoRect.set(getFittedRect());
                        }
                        invalidate();
                    }
                });
            }
        }).start();
    }

    /**
     * Before layout the width comes from the window layout and the height from setShot.
     */
    private int getAreaWidth() {
        return getWidth() > 0 ? getWidth() : mWindowLayout.getWidth();
    }

    private int getAreaHeight() {
        return getHeight() > 0 ? getHeight() : mViewHeight;
    }

    /**
     * The shot fitted into this view, with room around it for the corner handles and arrows.
     */
    private RectF getFittedRect() {
        // Without a bitmap, a copy of the current rect, which may be empty, so callers can move it
        // freely.
        if (mShotBitmap == null) {
            return new RectF(mPhotoRect);
        }
        // With margin m, the shot is fit into the view inset by m on each side. At density 2, m is
        // 72 px; in a 1080 px wide view the inner width is 936, so a 1000×750 thumbnail scales by
        // 0.936 to 936×702.
        int margin = (int) (MARGIN_DP * mDensity);
        Rect rect = new Rect(0, 0, mShotBitmap.getWidth(), mShotBitmap.getHeight());
        UIUtils.scaleInRect(margin, margin, getAreaWidth() - margin, getAreaHeight() - margin, rect, UIUtils.ScaleType.AspectFit);
        return new RectF(rect);
    }

    /**
     * Each frame sets the rect and alpha linearly by the eased phase: a left edge going from 100
     * to 300 is at 200 when phase is 0.5.
     */
    private void animatePhoto(final RectF from, final RectF to, final int fromAlpha, final int toAlpha, final Runnable endAction) {
        // Set before the first frame so touches, arrows, the hint and refits are held off at once.
        mAnimating = true;
        // Shows the start state even before the animator's first update.
        mPhotoRect.set(from);
        mBackgroundAlpha = fromAlpha;
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float phase = (float) animation.getAnimatedValue();
                mPhotoRect.set(from.left + (to.left - from.left) * phase,
                        from.top + (to.top - from.top) * phase,
                        from.right + (to.right - from.right) * phase,
                        from.bottom + (to.bottom - from.bottom) * phase);
                // For example 0 to 255 at phase 0.5 gives 127 after truncation.
                mBackgroundAlpha = (int) (fromAlpha + (toAlpha - fromAlpha) * phase);
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before endAction, so the listener finds the view idle.
                mAnimating = false;
                if (endAction != null) {
                    endAction.run();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits the shot to the new size, unless an animation is running or nothing is loaded.
        if (!mAnimating && mShotBitmap != null) {
            mPhotoRect.set(getFittedRect());
        }
    }

    private void updateMatrix() {
        // Maps the whole bitmap exactly onto mPhotoRect: a 1000 px wide thumbnail in a 500 px wide
        // rect scales by 0.5. It must run after every change to mPhotoRect and before any point is
        // mapped.
        mShotToView.setRectToRect(new RectF(0, 0, mShotBitmap.getWidth(), mShotBitmap.getHeight()), mPhotoRect, Matrix.ScaleToFit.FILL);
        // The inverse brings touch points back into shot coordinates.
        mShotToView.invert(mViewToShot);
    }

    /**
     * A box one margin wide and two margins tall at the left edge (-1) or right edge (1), centred
     * vertically. At density 2 in a 1080×1920 view the right box is (1008, 888, 1080, 1032).
     */
    private RectF getArrowArea(int jumpValue) {
        float size = MARGIN_DP * mDensity;
        float centerY = getHeight() / 2f;
        float left = jumpValue < 0 ? 0 : getWidth() - size;
        return new RectF(left, centerY - size, left + size, centerY + size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn even before the bitmap exists, so a zoom from a neighbour keeps an opaque
        // backdrop.
        canvas.drawColor(Color.argb(mBackgroundAlpha, 0, 0, 0));
        if (mShotBitmap == null || mPhotoRect.isEmpty()) {
            return;
        }
        // Rebuilt every frame, since mPhotoRect changes during animations.
        updateMatrix();
        canvas.drawBitmap(mShotBitmap, null, mPhotoRect, null);

        for (int i = 0; i < mQuads.size(); i++) {
            boolean editing = i == mEditQuad;
            quadToViewPoints(mQuads.get(i));
            mPath.reset();
            mPath.moveTo(mPoints[0], mPoints[1]);
            for (int c = 1; c < 4; c++) {
                mPath.lineTo(mPoints[c * 2], mPoints[c * 2 + 1]);
            }
            mPath.close();
            // Colour and dash are set for every quad because the paint is shared: the edited quad
            // is solid in the primary colour, the others white and dashed.
            mFramePaint.setColor(editing ? StyleGuide.COLOR.PRIMARY : Color.WHITE);
            mFramePaint.setPathEffect(editing ? null : mDashPathEffect);
            canvas.drawPath(mPath, mFramePaint);
            if (editing) {
                mPaint.setStyle(Paint.Style.FILL);
                for (int c = 0; c < 4; c++) {
                    // The held corner is drawn white, the others in the primary colour.
                    mPaint.setColor(c == mDragCorner ? Color.WHITE : StyleGuide.COLOR.PRIMARY);
                    canvas.drawCircle(mPoints[c * 2], mPoints[c * 2 + 1], HANDLE_RADIUS_DP * mDensity, mPaint);
                }
            }
        }

        // During zoom and shrink only the backdrop, picture and frames are drawn.
        if (mAnimating) {
            return;
        }
        // Arrows show only when no quad is edited and a neighbour exists on that side.
        if (mEditQuad < 0) {
            if (mPrevShot != null) {
                drawArrow(canvas, -1);
            }
            if (mNextShot != null) {
                drawArrow(canvas, 1);
            }
        }
        String hint = mEditQuad >= 0
                ? StringsLocalizer.Localize("Drag the corners to fit the photo")
                : StringsLocalizer.Localize("Tap a photo to adjust its corners");
        mTextPaint.getTextBounds(hint, 0, hint.length(), mTextRect);
        // Centred horizontally, and vertically in the bottom margin band: with height 1920, a 72
        // px margin and 26 px text height, the baseline is at 1897.
        canvas.drawText(hint, (getWidth() - mTextRect.width()) / 2f, getHeight() - MARGIN_DP * mDensity / 2 + mTextRect.height() / 2f, mTextPaint);
    }

    private void drawArrow(Canvas canvas, int jumpValue) {
        RectF area = getArrowArea(jumpValue);
        // At density 2 the area is 72 px wide, so half is 18. The next arrow's chevron runs (cx-9,
        // cy-18), (cx+9, cy), (cx-9, cy+18), tip to the right; jumpValue -1 mirrors it.
        float half = area.width() / 4;
        float cx = area.centerX();
        float cy = area.centerY();
        mPath.reset();
        mPath.moveTo(cx - jumpValue * half / 2, cy - half);
        mPath.lineTo(cx + jumpValue * half / 2, cy);
        mPath.lineTo(cx - jumpValue * half / 2, cy + half);
        // The frame paint may still hold the primary colour or dashes from the last quad drawn.
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setPathEffect(null);
        canvas.drawPath(mPath, mFramePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While animating or with nothing shown, every event is consumed and ignored, so no tap or
        // fling can start.
        if (mAnimating || mShotBitmap == null || mPhotoRect.isEmpty()) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // findCorner gives -1 when no quad is edited, so a corner can be grabbed only in
                // editing mode.
                mDragCorner = findCorner(event.getX(), event.getY());
                if (mDragCorner >= 0) {
                    // Keeps parent views from taking the drag over as a scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragCorner >= 0) {
                    moveCorner(event.getX(), event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing clears the held corner, which turns its handle back to the primary
                // colour.
                if (mDragCorner >= 0) {
                    mDragCorner = -1;
                    invalidate();
                    return true;
                }
                break;
        }
        // Everything else feeds the detector; its onDown returning true keeps the gesture coming
        // to this view.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Returns the nearest corner within the touch radius, or -1. On ties the later corner wins,
     * since the test uses <=.
     */
    private int findCorner(float x, float y) {
        if (mEditQuad < 0) {
            return -1;
        }
        // Refreshed because mPhotoRect may have changed since the last draw.
        updateMatrix();
        quadToViewPoints(mQuads.get(mEditQuad));
        float touchRadius = TOUCH_RADIUS_DP * mDensity;
        int closest = -1;
        float closestDistance = touchRadius;
        for (int c = 0; c < 4; c++) {
            float distance = (float) Math.hypot(mPoints[c * 2] - x, mPoints[c * 2 + 1] - y);
            if (distance <= closestDistance) {
                closest = c;
                closestDistance = distance;
            }
        }
        return closest;
    }

    /**
     * Moves the held corner to the touch, kept inside the shot.
     */
    private void moveCorner(float x, float y) {
        float[] point = new float[]{x, y};
        // Uses the inverse matrix last built by updateMatrix, as findCorner did at the touch down.
        mViewToShot.mapPoints(point);
        // Clamped to the thumbnail's bounds and rounded: a mapped -12.4 becomes 0, and 1003.6 on a
        // 1000 px wide thumbnail becomes 1000.
        int shotX = Math.round(Math.max(0, Math.min(mShotBitmap.getWidth(), point[0])));
        int shotY = Math.round(Math.max(0, Math.min(mShotBitmap.getHeight(), point[1])));
        AnnotatedQuad quad = mQuads.get(mEditQuad);
        switch (mDragCorner) {
            case 0: quad.x1 = shotX; quad.y1 = shotY; break;
            case 1: quad.x2 = shotX; quad.y2 = shotY; break;
            case 2: quad.x3 = shotX; quad.y3 = shotY; break;
            default: quad.x4 = shotX; quad.y4 = shotY; break;
        }
        // Marks the quads as changed and not yet saved.
        mDidSomething = true;
        invalidate();
    }

    private void onTap(float x, float y) {
        if (mEditQuad < 0) {
            // Checks the previous arrow (-1), then the next (1); while a quad is edited, taps go
            // only to the quads.
            for (int jumpValue = -1; jumpValue <= 1; jumpValue += 2) {
                if (getArrowArea(jumpValue).contains(x, y)) {
                    jump(jumpValue);
                    return;
                }
            }
        }
        // The tap is mapped into shot coordinates, where quadContains works.
        updateMatrix();
        float[] point = new float[]{x, y};
        mViewToShot.mapPoints(point);
        int tapped = -1;
        // The first quad in list order that contains the point wins when frames overlap.
        for (int i = 0; i < mQuads.size(); i++) {
            if (quadContains(mQuads.get(i), point[0], point[1])) {
                tapped = i;
                break;
            }
        }
        // Tapping the edited quad again, or outside all quads, ends the editing.
        mEditQuad = tapped == mEditQuad ? -1 : tapped;
        // A tap on a different quad moves the editing straight to it.
        if (mEditQuad >= 0) {
            mUserTappedQuad = true;
        }
        invalidate();
    }

    private void jump(int jumpValue) {
        String target = jumpValue < 0 ? mPrevShot : mNextShot;
        // Does nothing at either end of the list or with no listener.
        if (target == null || mJumpListener == null) {
            return;
        }
        // The next scan comes in from the side it lies on.
        RectF area = getFittedRect();
        // With jumpValue 1 and a 1080 px area, the rect is moved 1080 px right, just off screen.
        area.offset(jumpValue * getAreaWidth(), 0);
        mJumpListener.afterJumpToPrevNext(jumpValue, area);
    }

    /**
     * Fills mPoints in corner order 1 to 4 and maps it in place; the caller must have run
     * updateMatrix first.
     */
    private void quadToViewPoints(AnnotatedQuad quad) {
        mPoints[0] = quad.x1;
        mPoints[1] = quad.y1;
        mPoints[2] = quad.x2;
        mPoints[3] = quad.y2;
        mPoints[4] = quad.x3;
        mPoints[5] = quad.y3;
        mPoints[6] = quad.x4;
        mPoints[7] = quad.y4;
        mShotToView.mapPoints(mPoints);
    }

    /**
     * Even-odd test of the point against the quad's four edges, in shot coordinates.
     */
    static boolean quadContains(AnnotatedQuad quad, float x, float y) {
        float[] xs = {quad.x1, quad.x2, quad.x3, quad.x4};
        float[] ys = {quad.y1, quad.y2, quad.y3, quad.y4};
        boolean inside = false;
        for (int i = 0, j = 3; i < 4; j = i++) {
            if ((ys[i] > y) != (ys[j] > y)
                    && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
                inside = !inside;
            }
        }
        return inside;
    }
}
