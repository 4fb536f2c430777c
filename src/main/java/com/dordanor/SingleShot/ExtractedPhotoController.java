/*
 * Shows an album's extracted photos in a full-screen view that grows out of, and shrinks back
 * into, a rectangle on the previous screen. The static show() configures the controller and pushes
 * it with a custom transition. That transition's exit path either shrinks back to an origin the
 * back listener may adjust, or re-crops every photo behind a loading screen and asks the listener
 * to reload the album. Screenshots are blocked while the controller is visible.
 */
package com.dordanor.SingleShot;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.Utils;

import java.util.List;

public class ExtractedPhotoController extends Controller {
    private BackListener mBackListener;
    /**
     * Screen rectangle the opening animation starts from and the closing animation returns to.
     */
    private RectF mVisualOrigin = new RectF();
    private int mStartIndex = 0;
    private Album mAlbum;

    public ExtractedPhotoController(BaseActivity activity, Album album) {
        super(activity);
        mAlbum = album;
        // Half-transparent black status bar over the photos.
        setStatusBarColor(Color.argb(127, 0, 0, 0));
        setNavigationBarColor(0);
    }

    @Override
    protected View createView() {
        return Application.get().createExtractedPhotoView(getActivity(), this);
    }

    /**
     * Passes the current start index and origin to the view, so both must be set before this call,
     * as show() does. An album with no positive start year shows an empty date string.
     */
    public void setPhotos(List<AnnotatedQuad> photos) {
        String dateToDisplay = mAlbum.fromYear() > 0 ? Formatter.formatDateRange(mAlbum.metadata()) : "";
        ((ExtractedPhotoView) getView()).setPhotos(photos, mStartIndex, mVisualOrigin, dateToDisplay);
    }

    public void setBackListener(BackListener backListener) {
        this.mBackListener = backListener;
    }

    public RectF getVisualOrigin() {
        return mVisualOrigin;
    }

    public void setVisualOrigin(RectF mVisualOrigin) {
        this.mVisualOrigin = mVisualOrigin;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public void setStartIndex(int startIndex) {
        this.mStartIndex = startIndex;
    }

    public Album getAlbum() {
        return mAlbum;
    }

    /**
     * Frees the view's photos once the controller is off the stack.
     */
    @Override
    public void afterPop() {
        super.afterPop();
        Log.d("extracted", "pop ExtractedPhotoController");
        ((ExtractedPhotoView) getView()).recycleAll();
    }

    @Override
    public boolean onBack() {
        return ((ExtractedPhotoView) getView()).onBack();
    }

    @Override
    public void didAppear() {
        // Screenshots are disabled while visible and re-enabled in willDisappear.
        super.didAppear();
        Utils.disableScreenshots(getActivity(), true);
    }

    @Override
    public void willDisappear() {
        super.willDisappear();
        Utils.disableScreenshots(getActivity(), false);
    }

    /**
     * The transition keeps the listener passed in at this moment, so setBackListener must come
     * before this call; show() keeps that order.
     */
    private MyTransition getTransition() {
        return new MyTransition(mBackListener);

    }

    private class MyTransition extends ControllerStack.Transition{

        private BackListener mBackListener;

        private MyTransition(BackListener backListener) {
            mBackListener = backListener;
        }

        /**
         * Entry completes only when the view reports its blow-up animation finished.
         */
        @Override
        public void animateIn(View body, View root, final ControllerStack.TransitionCallbacks callbacks) {
            ((ExtractedPhotoView) root).setBlowAnimListener(new Runnable() {
                @Override
                public void run() {
                    callbacks.onComplete();
                }
            });
        }

        @Override
        public void animateOut(View body, final View root, final ControllerStack.TransitionCallbacks callbacks) {
            ExtractedPhotoView view = (ExtractedPhotoView) root;
            // When the album needs a reload, the view slides down a quarter of its height and
            // fades over 150 ms before finishing.
            if (view.needToReloadAlbum()) {
                root.animate().translationY(root.getHeight() / 4).alpha(0).setDuration(150).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onComplete();

                        // Back is disabled so the user cannot leave while photos are re-cropped
                        // off the UI thread.
                        LoadingController loadingController = new LoadingController(getActivity());
                        loadingController.setFullScreen(true);
                        loadingController.setBackDisabled(true);
                        getControllerStack().push(loadingController, ControllerStack.fadeTransition());

                        // The stack and handler are captured on the UI thread so the worker can
                        // post back and pop the same stack.
                        final ControllerStack stack = getControllerStack();
                        final Handler mainThread = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ((ExtractedPhotoView)root).recropAllPhotos();
                                mainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mBackListener != null) {
                                            mBackListener.onReloadAlbum();
                                        }
                                        // Pops the loading screen pushed above, after the listener
                                        // has reloaded the album.
                                        stack.pop();
                                    }
                                });
                            }
                        }).start();
                    }
                });
            } else {
                ((ExtractedPhotoView)root).setBlowAnimListener(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onComplete();
                    }
                });
                // A copy is made so the listener can move the target rectangle, for example to the
                // thumbnail of the photo now shown, without changing the stored origin.
                final RectF newOrigin = new RectF(mVisualOrigin);
                if (mBackListener != null) {
                    mBackListener.onBack(((ExtractedPhotoView) getView()).getPhotoIndex(), newOrigin);
                }
                ((ExtractedPhotoView)getView()).performShrinkAnim(newOrigin);
            }
        }
    }

    /**
     * The origin is copied into the controller's own rectangle rather than kept by reference.
     */
    public static ExtractedPhotoController show(final BaseActivity activity, Album album, List<AnnotatedQuad> photos, int startIndex, RectF origin, BackListener l) {
        final ExtractedPhotoController extractedPhotoController = new ExtractedPhotoController(activity, album);
        extractedPhotoController.setStartIndex(startIndex);
        extractedPhotoController.getVisualOrigin().set(origin);
        extractedPhotoController.setPhotos(photos);
        extractedPhotoController.setBackListener(l);
        activity.getControllerStack().push(extractedPhotoController, extractedPhotoController.getTransition());
        return extractedPhotoController;
    }

    public interface BackListener {
        void onBack(int photoIndex, RectF origin);
        void onReloadAlbum();
    }

    /**
     * No runtime permissions are needed.
     */
    @Override
    public String[] requiredPermissions() {
        return new String[0];
    }
}
