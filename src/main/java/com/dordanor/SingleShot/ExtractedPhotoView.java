/*
 * Shows an album's photos in a full-screen ViewPager, flying the opened photo from its grid tile
 * into place on open and back to its tile on close. setPhotos stores the list, builds the adapter
 * and starts loading the tile's thumbnail; the blow animation then waits for both a layout and
 * that bitmap, in whichever order they arrive, since tryStartBlowAnim is called from setPhotos,
 * the loader callback and onLayout. While a photo flies, a single hand-placed DrawableView carries
 * it and the pager is hidden; one one-shot listener hears the end of each blow or shrink. Rotate
 * writes the new angle to the quads file at once and records the turn in mAddedRotation, which the
 * pages read to show it and needToReloadAlbum and recropAllPhotos read to find the photos to crop
 * again.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Full-screen pager over an album's photos, with the photo's details and the album's date below
 * it. The opened photo blows up from its grid tile and shrinks back to it on back. A photo turned
 * with Rotate gets its new rotation in its quads file at once, and is cropped again from its shot
 * when the viewer closes (the controller's reload path).
 */
public class ExtractedPhotoView extends FrameLayout {
    /**
     * Length in milliseconds of the blow, the shrink and the fallback fade.
     */
    private static final int ANIMATION_DURATION = 300;

    private final BaseActivity mActivity;
    private final ExtractedPhotoController mController;
    /**
     * Black backdrop whose alpha follows the animation phase: 0 before the blow, 1 once the photo
     * is in place.
     */
    private final View mBackground;
    private final ViewPager mPager;
    /**
     * The picture that flies between the tile and the page, placed by hand from mAnimRect.
     */
    private final DrawableView mAnimView;
    private final Toolbar mToolbar;
    private final Label mDetailsLabel;
    /**
     * Its short-axis size is set in setPhotos; recycleAll frees every bitmap it loaded.
     */
    private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());
    /**
     * Live pages by adapter position, filled by instantiateItem and emptied by destroyItem; async
     * callbacks compare against it to drop results for pages destroyed or replaced meanwhile.
     */
    private final SparseArray<DrawableView> mPages = new SparseArray<>();

    private List<AnnotatedQuad> mPhotos = new ArrayList<>();
    /**
     * Position of the shown page, kept in step with swipes by onPageSelected.
     */
    private int mPhotoIndex;
    private String mDateToDisplay;
    /**
     * The tile's rectangle in screen coordinates, as the grid reports it.
     */
    private final RectF mOrigin = new RectF();
    /**
     * The tile's thumbnail, the first frame of the blow; null until loaded.
     */
    private BitmapRef mOriginBitmap;

    /**
     * One-shot: notifyAnimationEnd clears it before running it.
     */
    private Runnable mBlowAnimListener;
    /**
     * True from setPhotos until the blow starts or is skipped; while set, onBack takes back
     * presses.
     */
    private boolean mBlowPending;
    /**
     * Set when the blow ended with no listener, so setBlowAnimListener can deliver it late.
     */
    private boolean mBlowUnheard;
    /**
     * True while a photo flies or the whole view fades out.
     */
    private boolean mAnimating;
    /**
     * Current rectangle of the flying photo in this view's coordinates, written each frame and
     * read by layoutAnimView.
     */
    private final RectF mAnimRect = new RectF();

    /**
     * Degrees each photo was turned in this viewer, modulo 360.
     */
    private final Map<AnnotatedQuad, Integer> mAddedRotation = new HashMap<>();

    public ExtractedPhotoView(BaseActivity activity, ExtractedPhotoController controller) {
        super(activity);
        mActivity = activity;
        mController = controller;

        mBackground = new View(activity);
        mBackground.setBackgroundColor(Color.BLACK);
        // Starts transparent so nothing dark is drawn behind the flying photo until the animation
        // fades it in.
        mBackground.setAlpha(0);
        addView(mBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mPager = new ViewPager(activity);
        mPager.setPageMargin(UIUtils.dpToPxi(20, activity));
        // Shown once the opened photo has reached its place.
        mPager.setVisibility(INVISIBLE);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mPhotoIndex = position;
                updateDetails();
            }
        });
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mAnimView = new DrawableView(activity);
        // Cropped like the grid's tiles, so the flight starts and ends on what the tile shows.
        mAnimView.setScaleType(UIUtils.ScaleType.AspectFill);
        mAnimView.setVisibility(GONE);
        // Zero-size params make the FrameLayout lay it out as nothing, so layoutAnimView measures
        // and places it explicitly.
        addView(mAnimView, new LayoutParams(0, 0));

        mDetailsLabel = new Label(activity);
        mDetailsLabel.setColor(Color.WHITE);
        mDetailsLabel.setBackgroundColor(StyleGuide.COLOR.BLACK_TRANSPARENT);
        int padding = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin);
        // The extra bottom padding keeps the text above the navigation bar.
        mDetailsLabel.setPadding(padding, padding, padding, padding + UIUtils.getNavBarHeight(activity));
        mDetailsLabel.setAlpha(0);
        addView(mDetailsLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        mToolbar = new Toolbar(activity);
        mToolbar.setDefaultPadding();
        mToolbar.setIncludeStatusBar(true);
        mToolbar.setBackgroundColor(StyleGuide.COLOR.BLACK_TRANSPARENT);
        DrawableView back = DrawableView.createBackButton(activity, true);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.performBack();
            }
        });
        mToolbar.setLeftView(back);
        // Rotate is offered only when the app is not read-only, because it writes the quads file.
        if (!Application.get().isReadOnly()) {
            Label rotate = new Label(activity);
            rotate.setStyle(StyleGuide.Style.ITEM);
            rotate.setColor(Color.WHITE);
            rotate.setText(StringsLocalizer.Localize("Rotate"));
            rotate.setGravity(Gravity.CENTER);
            rotate.setPadding(padding, 0, padding, 0);
            rotate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotateCurrentPhoto();
                }
            });
            mToolbar.setRightView(rotate);
        }
        mToolbar.setAlpha(0);
        addView(mToolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    /**
     * origin is the opened tile in screen coordinates. The photo blows up from there once this view
     * is laid out and the tile's picture is loaded.
     */
    public void setPhotos(List<AnnotatedQuad> photos, int startIndex, RectF origin, String dateToDisplay) {
        // A null list is treated as empty.
        mPhotos = photos != null ? photos : new ArrayList<AnnotatedQuad>();
        // Clamps to 0..size-1, e.g. startIndex 7 with 5 photos gives 4; on an empty list min gives
        // -1 and max lifts it to 0.
        mPhotoIndex = Math.max(0, Math.min(startIndex, mPhotos.size() - 1));
        mOrigin.set(origin);
        mDateToDisplay = dateToDisplay;

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Passes the screen's shorter side to the loader, e.g. 1080 on a 1080x2340 display.
        mBitmapLoader.setShortAxisSize(Math.min(screenWidth, screenHeight));

        mPager.setAdapter(new PhotosAdapter());
        mPager.setCurrentItem(mPhotoIndex, false);
        updateDetails();

        // Marked before any path below can finish the blow, so finishBlow and tryStartBlowAnim see
        // it.
        mBlowPending = true;
        // With no photos there is nothing to fly, so the final state is shown at once.
        if (mPhotos.isEmpty()) {
            finishBlow();
            return;
        }
        // A ref returned here is usable at once; otherwise the callback stores it later. Either
        // way tryStartBlowAnim runs and keeps waiting until both the bitmap and a layout exist.
        mOriginBitmap = mBitmapLoader.load(mPhotos.get(mPhotoIndex).getExtractedThumbFile(), new LocalBitmapLoader.OnBitmapLoaded() {
            @Override
            public void onBitmapLoaded(String path, BitmapRef bitmapRef) {
                mOriginBitmap = bitmapRef;
                tryStartBlowAnim();
            }
        });
        tryStartBlowAnim();
    }

    /**
     * Runs once, after the current blow or shrink animation. A blow that ended before a listener
     * was set reports to the next one set.
     */
    public void setBlowAnimListener(Runnable listener) {
        mBlowAnimListener = listener;
        // A blow that already ended unheard is delivered now, and the listener is cleared so it
        // runs only once.
        if (mBlowUnheard && listener != null) {
            mBlowUnheard = false;
            mBlowAnimListener = null;
            listener.run();
        }
    }

    public int getPhotoIndex() {
        return mPhotoIndex;
    }

    /**
     * Back is taken while the photo flies, so it can't start a second animation.
     */
    public boolean onBack() {
        // True means the back press is consumed here.
        return mAnimating || mBlowPending;
    }

    public boolean needToReloadAlbum() {
        // Only photos with a nonzero net turn count; four turns bring a photo back to 0, so it
        // needs no reload.
        return !getRotatedPhotos().isEmpty();
    }

    /**
     * Crops again, from their shots, the photos turned in this viewer. Runs on a worker thread.
     */
    public void recropAllPhotos() {
        List<AnnotatedQuad> rotated = getRotatedPhotos();
        EventLogger.logEvent("PHOTO_ROTATE_RECROP", rotated.size());
        Album.cropMissingExtractedPhotos(rotated,
                mActivity.getResources().getBoolean(R.bool.shootingNegative),
                mActivity.getResources().getBoolean(R.bool.shootingJustOne),
                null);
    }

    public void recycleAll() {
        // Pages and the flying view let go of their bitmaps before the loader recycles them.
        for (int i = 0; i < mPages.size(); i++) {
            mPages.valueAt(i).clear();
        }
        mAnimView.clear();
        mBitmapLoader.recycleAllBitmaps();
    }

    /**
     * target is the tile in screen coordinates; an empty one (tile not on screen) fades the photo
     * out instead.
     */
    public void performShrinkAnim(RectF target) {
        // The page may be missing if its position was destroyed, and its bitmap may not have
        // loaded yet.
        DrawableView page = mPages.get(mPhotoIndex);
        Bitmap bitmap = page != null ? page.getBitmap() : null;
        RectF to = toLocal(target);
        // Without a bitmap, a visible tile or a laid-out view there is nothing to fly, so the
        // whole view fades to alpha 0 and then reports the end.
        if (bitmap == null || to.isEmpty() || getWidth() == 0) {
            mAnimating = true;
            animate().alpha(0).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mAnimating = false;
                    notifyAnimationEnd();
                }
            });
            return;
        }
        // Uses the BitmapRef the page holds when it has one, otherwise the page's plain bitmap.
        Object ref = page.getData();
        if (ref instanceof BitmapRef) {
            mAnimView.setBitmapRef((BitmapRef) ref, false);
        } else {
            mAnimView.setBitmap(bitmap);
        }
        // Flies from where the page shows the photo to the tile while the backdrop and bars fade
        // from 1 to 0.
        animatePhoto(fittedRect(bitmap), to, 1, 0, new Runnable() {
            @Override
            public void run() {
                notifyAnimationEnd();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // super.onLayout places mAnimView by its 0x0 params, so during a flight it is placed again
        // at mAnimRect.
        if (mAnimating) {
            layoutAnimView();
        }
        // A page's rotation scale depends on this view's size, so every live page is fitted again
        // when the size changes.
        if (changed) {
            for (int i = 0; i < mPages.size(); i++) {
                fitRotation(mPages.valueAt(i), mPhotos.get(mPages.keyAt(i)));
            }
        }
        // A pending blow may have been waiting only for this first layout.
        tryStartBlowAnim();
    }

    private void tryStartBlowAnim() {
        // Needs a pending blow, a laid-out view and a loaded thumbnail; if any is missing, a later
        // call retries.
        if (!mBlowPending || getWidth() == 0 || mOriginBitmap == null) {
            return;
        }
        Bitmap bitmap = mOriginBitmap.get();
        RectF from = toLocal(mOrigin);
        // The bitmap is gone or the tile is off screen, so the animation is skipped and the pager
        // shown directly.
        if (bitmap == null || from.isEmpty()) {
            finishBlow();
            return;
        }
        // Cleared before animating so a later layout does not start a second blow.
        mBlowPending = false;
        mAnimView.setBitmapRef(mOriginBitmap, false);
        // From the tile to the fitted page rectangle, fading the backdrop and bars from 0 to 1.
        animatePhoto(from, fittedRect(bitmap), 0, 1, new Runnable() {
            @Override
            public void run() {
                finishBlow();
            }
        });
    }

    private void finishBlow() {
        // Sets the final state whichever way the blow ended: skipped, empty list or animation end.
        mBlowPending = false;
        mAnimView.setVisibility(GONE);
        mAnimView.clear();
        mPager.setVisibility(VISIBLE);
        mBackground.setAlpha(1);
        mToolbar.setAlpha(1);
        mDetailsLabel.setAlpha(1);
        // No listener yet, so the end is remembered for setBlowAnimListener.
        if (mBlowAnimListener == null) {
            mBlowUnheard = true;
        } else {
            notifyAnimationEnd();
        }
    }

    private void notifyAnimationEnd() {
        // Cleared before running, so a listener set from inside run() is kept for the next
        // animation and each one runs once.
        Runnable listener = mBlowAnimListener;
        mBlowAnimListener = null;
        if (listener != null) {
            listener.run();
        }
    }

    /**
     * Moves the flying photo from one rectangle to the other while the backdrop and the bars fade
     * between the two alphas.
     */
    private void animatePhoto(final RectF from, final RectF to, final float fromAlpha, final float toAlpha, final Runnable endAction) {
        // The pager stays hidden for the flight; only finishBlow shows it again.
        mAnimating = true;
        mAnimRect.set(from);
        mAnimView.setVisibility(VISIBLE);
        mPager.setVisibility(INVISIBLE);
        layoutAnimView();

        // Each frame moves all four edges linearly by the decelerated phase, e.g. a left edge
        // going from 100 to 0 sits at 50 when phase is 0.5.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float phase = (float) animation.getAnimatedValue();
                mAnimRect.set(from.left + (to.left - from.left) * phase,
                        from.top + (to.top - from.top) * phase,
                        from.right + (to.right - from.right) * phase,
                        from.bottom + (to.bottom - from.bottom) * phase);
                layoutAnimView();
                float alpha = fromAlpha + (toAlpha - fromAlpha) * phase;
                mBackground.setAlpha(alpha);
                mToolbar.setAlpha(alpha);
                mDetailsLabel.setAlpha(alpha);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before endAction so the end handler sees no flight in progress.
                mAnimating = false;
                endAction.run();
            }
        });
        animator.start();
    }

    private void layoutAnimView() {
        // Right and bottom come from the rounded left and top plus the rounded size, so the size
        // stays fixed, e.g. left 10.4 and width 99.6 give 10 to 110.
        int width = Math.round(mAnimRect.width());
        int height = Math.round(mAnimRect.height());
        mAnimView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mAnimView.layout(Math.round(mAnimRect.left), Math.round(mAnimRect.top),
                Math.round(mAnimRect.left) + width, Math.round(mAnimRect.top) + height);
    }

    /**
     * Where a page shows this bitmap: fitted into the whole view.
     */
    private RectF fittedRect(Bitmap bitmap) {
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // AspectFit into the whole view, e.g. a 2000x1000 bitmap in a 1080x1920 view gets
        // 1080x540.
        UIUtils.scaleInRect(0, 0, getWidth(), getHeight(), rect, UIUtils.ScaleType.AspectFit);
        return new RectF(rect);
    }

    private RectF toLocal(RectF screenRect) {
        // Subtracts this view's screen position, e.g. a tile at (200, 500) with the view at (0,
        // 80) becomes (200, 420).
        int[] location = new int[2];
        getLocationOnScreen(location);
        RectF rect = new RectF(screenRect);
        rect.offset(-location[0], -location[1]);
        return rect;
    }

    private void updateDetails() {
        String details = null;
        // Guards the empty list, where index 0 equals size 0.
        if (mPhotoIndex < mPhotos.size()) {
            details = Formatter.formatMetadataForPhoto(mPhotos.get(mPhotoIndex).getMetadata(), mDateToDisplay);
        }
        // No metadata text means no label at all rather than an empty bar.
        if (details == null || details.length() == 0) {
            mDetailsLabel.setVisibility(GONE);
        } else {
            mDetailsLabel.setText(StyleGuide.formatString(getContext(), details, Color.WHITE));
            mDetailsLabel.setVisibility(VISIBLE);
        }
    }

    private List<AnnotatedQuad> getRotatedPhotos() {
        List<AnnotatedQuad> rotated = new ArrayList<>();
        for (Map.Entry<AnnotatedQuad, Integer> entry : mAddedRotation.entrySet()) {
            if (entry.getValue() != 0) {
                rotated.add(entry.getKey());
            }
        }
        return rotated;
    }

    private int getAddedRotation(AnnotatedQuad quad) {
        Integer added = mAddedRotation.get(quad);
        // Photos never turned here have no entry.
        return added != null ? added : 0;
    }

    /**
     * Turns the current photo a quarter clockwise: the quads file gets the new rotation now, the
     * photo file only when the viewer closes.
     */
    private void rotateCurrentPhoto() {
        // Ignored during a flight and when there is no photo.
        if (mAnimating || mPhotoIndex >= mPhotos.size()) {
            return;
        }
        AnnotatedQuad quad = mPhotos.get(mPhotoIndex);
        // Quarter turn clockwise, wrapping 270 to 0.
        int rotation = (quad.getIntRotation() + 90) % 360;
        // The file is written first; if that fails, nothing in memory changes.
        if (!saveRotation(quad, rotation)) {
            PopupMessageDialogFragment.showErrorMessage(mActivity, StringsLocalizer.Localize("Something went wrong. Please try again."));
            return;
        }
        quad.setRotation(rotation);
        // Counts only the turns made in this viewer, which the page must show because its bitmap
        // still has the old crop.
        mAddedRotation.put(quad, (getAddedRotation(quad) + 90) % 360);
        EventLogger.logEvent("PHOTO_ROTATE");

        // A page not yet created gets the turn later, when loadPage calls fitRotation.
        DrawableView page = mPages.get(mPhotoIndex);
        if (page != null) {
            fitRotation(page, quad);
        }
    }

    /**
     * Writes the rotation into the photo's entry of its shot's quads file, keeping the rest of the
     * file. False when the file can't be read or has no such entry.
     */
    static boolean saveRotation(AnnotatedQuad quad, int rotation) {
        File file = new File(quad.getQuadFile());
        List<AnnotatedQuad> quads = new ArrayList<>();
        // The photo's entry is found by its inner index in the file's list.
        if (!AnnotatedQuad.quadsFromFile(file, quads, null) || quad.getInnerPhotoIndex() >= quads.size()) {
            return false;
        }
        quads.get(quad.getInnerPhotoIndex()).setRotation(rotation);
        AnnotatedQuad.saveQuadsToFile(file, quads);
        return true;
    }

    /**
     * Shows a page turned by the rotation added here, scaled so the turned photo still fits.
     */
    private void fitRotation(DrawableView page, AnnotatedQuad quad) {
        int degrees = getAddedRotation(quad);
        page.setRotation(degrees);
        float scale = 1;
        Bitmap bitmap = page.getBitmap();
        // A quarter turn swaps the photo's sides, so it is scaled to fit again; other angles, or
        // unknown sizes, reset the scale to 1.
        if (degrees % 180 != 0 && bitmap != null && getWidth() > 0 && getHeight() > 0) {
            RectF fitted = fittedRect(bitmap);
            // e.g. a 1080x1920 view with a 1080x540 fitted photo: the turned photo needs
            // min(1080/540, 1920/1080), about 1.78.
            scale = Math.min(getWidth() / fitted.height(), getHeight() / fitted.width());
        }
        page.setScaleX(scale);
        page.setScaleY(scale);
    }

    private void loadPage(final DrawableView page, final int position) {
        final AnnotatedQuad quad = mPhotos.get(position);
        // The photo itself, or its smaller copies while it is not on this device.
        String[] paths = new String[]{quad.getExtractedFile(), quad.getExtractedThumb2File(), quad.getExtractedThumbFile()};
        BitmapRef ref = mBitmapLoader.load(paths, new LocalBitmapLoader.OnBitmapLoaded() {
            @Override
            public void onBitmapLoaded(String path, BitmapRef bitmapRef) {
                // The page may have been destroyed or reused for another position while the bitmap
                // loaded.
                if (mPages.get(position) == page) {
                    page.setBitmapRef(bitmapRef, false);
                    fitRotation(page, quad);
                }
            }
        });
        // A ref returned at once is shown without waiting for the callback.
        if (ref != null) {
            page.setBitmapRef(ref, false);
            fitRotation(page, quad);
        }

        // The full photo is missing locally, so it is downloaded and the page loaded again, which
        // then finds the file first in paths.
        if (!new File(quad.getExtractedFile()).exists()) {
            CloudUploader.getInstance().downloadFile(quad.getExtractedFile(), null, false, new CloudUploader.FileDownloadCallback() {
                @Override
                public void afterDownload(String fileName, boolean success) {
                    if (success) {
                        // post moves the reload onto the UI thread, where the pages are touched.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Reloads only if the same page still shows this position.
                                if (mPages.get(position) == page) {
                                    loadPage(page, position);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private class PhotosAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page view is its own key object.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            DrawableView page = new DrawableView(container.getContext());
            page.setScaleType(UIUtils.ScaleType.AspectFit);
            container.addView(page);
            // Registered before loading, so the loader callback's identity check matches this
            // page.
            mPages.put(position, page);
            loadPage(page, position);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            DrawableView page = (DrawableView) object;
            container.removeView(page);
            // A newer page at the same position, created before this one was destroyed, must keep
            // its entry.
            if (mPages.get(position) == page) {
                mPages.remove(position);
            }
            // Lets go of the page's bitmap once it leaves the pager.
            page.clear();
        }
    }
}
