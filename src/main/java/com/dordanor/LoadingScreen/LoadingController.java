/*
 * Shows a full-screen, see-through progress controller on a ControllerStack while an album
 * directory is fixed in the background. fixAlbum pushes it with a fade and runs Album.fixAlbum
 * then Album.parseDirectory in an async Promise. It removes the controller when that promise
 * succeeds or fails. The inner ProgressListener posts stage percentages to the handler's thread as
 * label text, and the work polls its cancel flag. With cancelOnBack, onBack cancels the stored
 * promise, and the promise's cancel callback sets that flag.
 */
package com.dordanor.LoadingScreen;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.dordanor.BaseActivity;
import com.dordanor.Content.Album;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.io.File;
import java.text.NumberFormat;

public class LoadingController extends Controller {
    public interface BackListener {
        public void onBack();
    }

    /**
     * Bound to the looper of the thread that constructs the controller. onProgress posts through
     * it, so label updates run there rather than on the background worker.
     */
    private Handler mHandler = new Handler();
    private Label mLabel;
    private ProgressListener mProgressListener = new ProgressListener();
    /**
     * Latest text, kept so that createView shows it even when setText ran before the view existed.
     */
    private CharSequence mLastTitle = StringsLocalizer.Localize("Processing...");
    private Promise mPromise;
    /**
     * When true, onBack consumes back and does nothing else, including cancelling.
     */
    private boolean mBackDisabled = false;
    private BackListener mBackListener;

    public LoadingController(BaseActivity activity) {
        super(activity);
        setStatusBarColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        setKeepScreenOn(true);
        setScreenOverlay(true);
    }

    /**
     * Pushes the loading controller before the work starts. negative and justOne go to
     * Album.fixAlbum unchanged. The promise is stored on the controller only when cancelOnBack is
     * set, so only then can back cancel it.
     */
    public static Promise<Album> fixAlbum(final File albumDir, final ControllerStack controllers, final boolean negative, final boolean justOne, boolean cancelOnBack) {
        final BaseActivity activity = (BaseActivity) controllers.getContainerView().getContext();
        final LoadingController lc = new LoadingController(activity);
        controllers.push(lc, ControllerStack.fadeTransition());
        final ProgressListener progressListener = lc.getProgressListener();

        final Promise<Album> promise = new Promise<Album>(Promise.SUPPORTS_RUNNIGN_CANCELLATION) {
            @Override
            protected Album execute() {
                // Fixing runs first, then the directory is parsed again, so success yields an
                // album read after the fix.
                Album.fixAlbum(activity, albumDir, negative, justOne, progressListener);
                return Album.parseDirectory(albumDir);
            }
        }.runAsync()
         .onError(new Promise.ErrorCallback<Album>() {
            @Override
            public void onError(Throwable throwable) {
                Log.e("LoadingController", String.valueOf(throwable.getLocalizedMessage()));
                throwable.printStackTrace();
                // Removes the controller on failure as well as on success, so an error does not
                // leave the loading screen on the stack.
                controllers.remove(lc);
            }
        }).onSuccess(new Promise.SuccessCallback<Album>() {
            @Override
            public void onSuccess(Album album) {
                controllers.remove(lc);
            }
        }).onCanceled(new Promise.Callback<Album>() {
            @Override
            public void run() {
                // Cancellation is cooperative: this only sets the flag that the work reads through
                // shouldCancel.
                progressListener.cancel();
            }
        });

        if (cancelOnBack) {
            lc.setPromise(promise);
        }

        return promise;
    }

    public static Promise<Album> fixAlbum(Album album, final ControllerStack controllers, final boolean negative, final boolean justOne, boolean cancelOnBack) {
        // An album that needs no fixing gets an already resolved promise, and no loading screen is
        // pushed.
        if (!album.getNeedsFixing()) {
            return Promise.successPromise(album);
        }

        return fixAlbum(album.getFile(), controllers, negative, justOne, cancelOnBack);
    }

    @Override
    protected View createView() {
        BaseActivity activity = getActivity();
        ControllerStack controllers = activity.getControllerStack();
        View view = activity.getLayoutInflater().inflate(R.layout.loading_controller, controllers.getContainerView(), false);
        view.setBackgroundColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        // A clickable view consumes touches, so controllers drawn beneath this see-through one
        // cannot be tapped.
        view.setClickable(true);
        mLabel = (Label) view.findViewById(R.id.label);
        mLabel.setText(mLastTitle);
        view.findViewById(R.id.container).setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        return view;
    }

    @Override
    public void willAppear() {
        super.willAppear();
        // Copies the toolbar visibility and navigation bar color of the controller at stack index
        // -2, so the overlay keeps them. This needs that controller to exist.
        Controller previousController = getControllerStack().getController(-2);
        setToolbarVisible(previousController.getToolbarVisible());
        setNavigationBarColor(previousController.getNavigationBarColor());
    }

    public void setText(CharSequence text) {
        mLastTitle = text;
        if (mLabel != null) {
            mLabel.setText(text);
        }
    }

    public ProgressListener getProgressListener() {
        return mProgressListener;
    }

    public Promise getPromise() {
        return mPromise;
    }

    public void setPromise(Promise promise) {
        mPromise = promise;
    }

    public boolean isBackDisabled() {
        return mBackDisabled;
    }

    public void setBackDisabled(boolean backDisabled) {
        mBackDisabled = backDisabled;
    }

    public BackListener getBackListener() {
        return mBackListener;
    }

    public void setBackListener(BackListener backListener) {
        mBackListener = backListener;
    }

    @Override
    public boolean onBack() {
        // Disabled back returns true, consuming the event without cancelling or calling the
        // listener.
        if (mBackDisabled) {
            return true;
        }

        if (mPromise != null) {
            mPromise.cancel();
            // Cleared after cancelling, so a later back does not cancel the same promise again.
            mPromise = null;
        }

        boolean superOnBack = super.onBack();
        
        // The listener runs only when the default handling did not consume back; the default
        // result is returned either way.
        if (!superOnBack && mBackListener != null) {
            mBackListener.onBack();
        }

        return superOnBack;
    }

    @Override
    public boolean isOpaque() {
        // Not opaque, so the controllers beneath stay drawn behind the popup background.
        return false;
    }

    private class ProgressListener implements Album.ProgressListener {
        private NumberFormat mNumberFormat;
        /**
         * Volatile because cancel is called from the promise's cancel callback while the
         * background work polls shouldCancel.
         */
        private volatile boolean mCancelled;

        ProgressListener() {
            mNumberFormat = NumberFormat.getNumberInstance();
        }

        @Override
        public void onProgress(final ProgressStage stage, final float progress) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String stageString;
                    switch (stage) {
                        case DETECTION:
                            stageString = StringsLocalizer.Localize("Detecting") + " %s%%...";
                            break;
                        case CROPPING:
                            stageString = StringsLocalizer.Localize("Cropping") + " %s%%...";
                            break;
                        case SAVING:
                            stageString = StringsLocalizer.Localize("Saving") + " %s%%...";
                            break;
                        default:
                            stageString = "";
                            break;
                    }

                    // The stage template keeps a literal percent sign through %%. For CROPPING at
                    // 0.375, (int)(37.5) is 37, formatted for the locale, giving the localized
                    // "Cropping" followed by "37%...". An unknown stage gives an empty template,
                    // which clears the label.
                    setText(String.format(stageString, mNumberFormat.format((int) (progress * 100))));
                }
            });
        }

        @Override
        public boolean shouldCancel() {
            return mCancelled;
        }

        public void cancel() {
            mCancelled = true;
        }
    }
}
