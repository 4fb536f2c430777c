/*
 * Runs a camera screen that builds the live preview, starts a snapshot taker once the camera
 * permission is granted and the preview surface exists, and feeds captured and imported photos
 * into an AlbumProcessor that fixes the album as photos arrive. The first saved photo switches the
 * controller out of its cancelable state. After that, back, the done button or the thumbnail no
 * longer pop the screen: they terminate the processor, and its onTerminated callback navigates to
 * an album screen. Demo mode swaps the real taker for a video-driven SnapshotTakerDemo, skips shot
 * counting and always builds the fancy capture animation. Lifecycle hooks pause and restart the
 * taker, follow rotation and release the shutter sound.
 */
package com.dordanor.Camera;

import android.Manifest;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.CameraNew.CameraXActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VideoView;
import com.dordanor.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

public class CameraController extends Controller
    implements QuadPostProcessor.QuadProcessingListener
{
    /**
     * Set by the callback from requestPermissionsIfNeeded; afterPop then offers a dialog whose OK
     * button opens the permission page.
     */
    private boolean mBlockedPermission;
    /**
     * Set only on a permanent denial in onDeniedPermissions; afterPop checks it before
     * mBlockedPermission.
     */
    private boolean mDeniedPermission;
    private CameraLiveView mPreviewView;
    /**
     * Null until startCamera creates it. Outside demo mode the creation can be deferred until the
     * surface texture is available, so callers null-check it. The demo-only methods cast it to
     * SnapshotTakerDemo.
     */
    private SnapshotTaker mSnapshotTaker;
    /**
     * When set, onTerminated reloads this album and pops back to it instead of creating a new
     * album controller.
     */
    private BaseAlbumController mAlbumController;
    /**
     * Folder in which newPictureFile creates photos and on which the AlbumProcessor works;
     * setAlbumFile must run before the first init.
     */
    private File mAlbumFile;
    private int mDemoStage;
    /**
     * Guard against overlapping captures: prepareCapture sets it, and a finished snapshot, a
     * capture error or an abort clears it.
     */
    private boolean mTakingPicture;
    /**
     * One-shot flag: when true, the next willDisappear leaves the camera running and resets it.
     */
    private boolean mDontStopCamera;

    private int mCapturedPreviewSize;
    /**
     * Created once, by the first init of this controller; a later non-reappearing init throws
     * rather than replacing it.
     */
    private AlbumProcessor mAlbumProcessor;
    /**
     * True until startAlbumFix saves the first photo. While true, performBack pops the controller
     * and the done and thumbnail taps do nothing; once false, they call done().
     * onPostProcessingCompleted sets it to the inverse of its result.
     */
    private boolean mCanCancel;
    private SoundPool mSoundPool;
    /**
     * Keeps its default 0 if the shutter asset fails to load.
     */
    private int mShutterSoundId;
    private LoadingFragment mLoadingFragment;
    private CameraFancyAnimationView mCameraFancyAnimationView;

    /**
     * Bound to the looper of the thread that constructs the controller. It brings the import
     * thread's result back and delays the tutorial hint.
     */
    private Handler mMainThreadHandler;

    /**
     * Request code that onActivityResult matches to recognise the import picker's result.
     */
    private static final int INTENT_RESULT_IMPORT_PHOTOS = 475;

    /**
     * Makes sure the shutter hint is scheduled at most once per controller, even if permissions
     * are granted again.
     */
    private boolean mAlreadyShowedTip;
    private boolean mDemoMode;
    private boolean mNegativeMode;
    private boolean mJustOneMode;
    private boolean mSlidesMode;

    public CameraController(BaseActivity activity, boolean demo)
    {
        super(activity);

        mDemoMode = demo;
        // The three shooting modes are read once from boolean resources, so they are fixed for the
        // life of the controller.
        mNegativeMode = getActivity().getResources().getBoolean(R.bool.shootingNegative);
        mJustOneMode = getActivity().getResources().getBoolean(R.bool.shootingJustOne);
        mSlidesMode = getActivity().getResources().getBoolean(R.bool.shootingSlides);

        mCanCancel = true;
        setKeepScreenOn(true);
        setNavigationBarColor(Color.BLACK);
        setStatusBarColor(Color.WHITE);
        mLoadingFragment = new LoadingFragment();
        mLoadingFragment.setBackDisabled(true);

        mMainThreadHandler = new Handler();

        // A load failure is only logged, so the camera still works, just without the shutter
        // sound.
        mSoundPool = new SoundPool.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            .build();
        // try-with-resources closes the asset descriptor as soon as the SoundPool has loaded from
        // it.
        try (AssetFileDescriptor shutterSound = activity.getAssets().openFd("shutter.wav"))
        {
            mShutterSoundId = mSoundPool.load(shutterSound, 1);
        }
        catch (Exception e)
        {
            Log.e(getClass().getName(), "Failed loading shutter sound: "+e.getLocalizedMessage());
        }
    }

    /**
     * Returns true when no taker exists yet. Otherwise it clears the capture guard, which
     * schedules the shutter hint, and returns the taker's own abort result.
     */
    private boolean abortCapture()
    {
        if (mSnapshotTaker == null)
        {
            return true;
        }

        setTakingPicture(false);

        return mSnapshotTaker.abortCapture();
    }

    /**
     * Ends the session. It shows the loading screen only if fixes are still pending and the screen
     * isn't already shown, pauses the camera, then terminates the processor. The processor's
     * onTerminated dismisses the loading screen and navigates. Requires init to have created
     * mAlbumProcessor.
     */
    private void done()
    {
        if (mAlbumProcessor.hasPendingFixes() && !mLoadingFragment.isAdded())
        {
            // Show the loading screen while pending fixes are completed
            mLoadingFragment.show(getActivity().getSupportFragmentManager(), "CAMERA_FIXING");
        }

        if (mSnapshotTaker != null)
        {
            mSnapshotTaker.pause();
        }

        mAlbumProcessor.terminate();
    }

    private SnapshotTaker.Callbacks mSnapshotTakerCallbacks = new SnapshotTaker.Callbacks()
    {
        @Override
        public File newPictureFile()
        {
            // Count the shots in the user prefs, except in demo mode
            int shotCount = Library.getDefaultUserPrefs().getInt("ShotsCount", 0);

            if (!mDemoMode)
            {
                // The count is flushed at once because onSnapshotTaken reads it back for its
                // milestone check. For example, a stored 19 becomes 20 here, and that shot then
                // logs TAKE_PHTO_20.
                Library.getDefaultUserPrefs().put("ShotsCount", shotCount + 1);
                Library.getDefaultUserPrefs().flush();
            }

            Log.d("CameraDebug", String.format("shots count: %d", Library.getDefaultUserPrefs().getInt("ShotsCount", 0)));

            // importOneFile also calls this, so imported photos are counted as shots too.
            return Library.newPhotoFile(mAlbumFile);
        }

        @Override
        public void onBacklightDetected()
        {
            if (mPreviewView != null)
            {
                mPreviewView.onBacklightDetected(false);
            }
        }

        @Override
        public void onCaptureEnded()
        {
        }

        @Override
        public void onCaptureStarted()
        {
            // Keep the bottom strip and toolbar visible, hide the hint
            mPreviewView.alphaAnimation(mPreviewView.getBottomStrip(), 1).start();
            mPreviewView.alphaAnimation(mPreviewView.getToolbar(), 1).start();
            mPreviewView.alphaAnimation(mPreviewView.getHint(), 0).start();
        }

        @Override
        public void onSnapshotTaken(final File file)
        {
            // The thumbnail is decoded through a Promise at a size equal to the larger of the
            // view's measured width and height; a 96x80 view requests 96.
            SavedPictureView thumbView = mPreviewView.getBottomStrip().getSavedPictureView();

            new Promise<Bitmap>() {
                @Override
                protected Bitmap execute() throws Exception
                {
                    return UIUtils.createScaledBitmapFromPath(file.getAbsolutePath(),
                        Math.max(thumbView.getMeasuredHeight(), thumbView.getMeasuredWidth()));
                }
            }.runAsync().onSuccess(new Promise.SuccessCallback<Bitmap>()
            {
                @Override
                public void onSuccess(Bitmap result)
                {
                    thumbView.setBitmap(result);

                    boolean fancyAI = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);
                    fancyAI |= mDemoMode;

                    if (mPreviewView != null)
                    {
                        mPreviewView.onBacklightDetected(true);
                    }

                    // The animation exists only when createView built it, that is with the
                    // FancyAnim pref on or in demo mode. It moves the photo from the preview
                    // rectangles to the thumbnail's on-screen bounds.
                    if (mCameraFancyAnimationView != null && fancyAI)
                    {
                        View fromView = mPreviewView.findViewById(BottomStripView.THUMB_VIEW_ID);
                        int[] location = new int[2];
                        // getLocationOnScreen fills the top-left corner; the Rect's right and
                        // bottom add the view's width and height.
                        fromView.getLocationOnScreen(location);

                        mCameraFancyAnimationView.setPhoto(file.getAbsolutePath(),
                            mPreviewView.getPreviewRect(),
                            mPreviewView.getLiveRect(),
                            new Rect(location[0], location[1], location[0] + fromView.getWidth(), location[1] + fromView.getHeight()), mPreviewView.getTextureView()
                        );
                    }
                }
            }).onError(new Promise.Callback<Bitmap>()
            {
                @Override
                public void run()
                {
                    getPromise().getError().printStackTrace();
                }
            });

            // Each snapshot and each single import reruns the album fix and leaves the cancelable
            // state, so back no longer simply pops the screen.
            startAlbumFix();

            String analyticsReference = file.getParentFile().getName() + "/" + file.getName();
            if (mDemoMode)
            {
                // Demo events number stages from 1: stage 0 logs ONBOARD_TAKE_PHOTO_STAGE_1.
                EventLogger.logEvent("ONBOARD_TAKE_PHOTO_STAGE_" + (mDemoStage + 1));
            }
            else
            {
                EventLogger.logEvent("TAKE_PHOTO", "Shot", analyticsReference);
            }

            int shotCount = Library.getDefaultUserPrefs().getInt("ShotsCount", 0);
            // The count was already incremented in newPictureFile, so the milestone event fires on
            // the 20th, 50th and 100th counted shot; demo shots never advance it.
            if (shotCount == 20 || shotCount == 50 || shotCount == 100)
            {
                EventLogger.logEvent(String.format(Locale.ENGLISH, "TAKE_PHTO_%d", shotCount));
            }

            // Clearing the guard here re-enables prepareCapture and schedules the shutter hint.
            setTakingPicture(false);
        }

        @Override
        public void onError(SnapshotTaker.CameraError error)
        {
            // A failed capture releases the guard so the user can shoot again; the error itself is
            // only logged.
            setTakingPicture(false);
            EventLogger.debugLog("Capture error: " + error.toString());
        }

        @Override
        public void onPreviewSizeChanged(int width, int height, int cameraOrientation)
        {
            // Outside demo mode the texture view is a PortraitTextureView; the camera orientation
            // argument is not used.
            PortraitTextureView textureView = (PortraitTextureView) mPreviewView.getTextureView();
            textureView.setTextureSize(width, height);
        }

        @Override
        public void onShutterClick()
        {
            // Playing is skipped once releaseShutterSound has nulled the pool.
            if (mSoundPool != null) mSoundPool.play(mShutterSoundId, 1, 1, 1, 0, 1);
            mPreviewView.performShutterAnimation();
            mPreviewView.onSnapshotTaken();
        }
    };

    private final AlbumProcessor.Callbacks mProcessorCallbacks = new AlbumProcessor.Callbacks()
    {
        @Override
        public void onProgress(String text)
        {
            mLoadingFragment.setText(text);
        }

        @Override
        public void onTerminated(final File albumOutputFolder)
        {
            ControllerStack stack = getControllerStack();
            // The loading screen is dismissed first, so it goes away even when the controller is
            // no longer on a stack.
            if (mLoadingFragment.isVisible()) mLoadingFragment.dismissAllowingStateLoss();

            if (stack == null) return;

            if (mAlbumController != null)
            {
                mAlbumController.reloadAlbum(null);

                // The saved popup is shown only after the pop back to the existing album
                // controller succeeds.
                stack.popTo(mAlbumController).onSuccess(new Promise.SuccessCallback()
                    {
                        @Override
                        public void onSuccess(Object result)
                        {
                            mAlbumController.showAlbumSavedPopup(false);
                        }
                    }
                );
            }
            else if (getActivity() instanceof CameraXActivity)
            {
                // The camera's own activity tells the screen that opened it, which opens the album.
                ((CameraXActivity) getActivity()).onCameraDone();
            }
            else
            {
                if (mLoadingFragment.isVisible())
                    mLoadingFragment.dismissAllowingStateLoss();

                // Otherwise a new album controller for the output folder takes the camera's place.
                // If the camera is on top, only the camera is replaced; if not, replaceN replaces
                // two controllers.
                BaseAlbumController ac = ((BaseMainActivity) getActivity()).createAlbumController(albumOutputFolder);

                if (isTopController())
                {
                    stack.replace(ac, ControllerStack.fadeTransition());
                }
                else
                {
                    stack.replaceN(2, ac, ControllerStack.fadeTransition());
                }

                ac.showAlbumSavedPopup(true);
            }
        }
    };

    /**
     * The dialogs wait until the camera has been popped. A denied permission takes precedence over
     * a blocked one, and only the blocked case offers the system settings. Hosted by
     * CameraXActivity, the camera closes with its activity, once the dialog is gone.
     */
    @Override
    public void afterPop()
    {
        super.afterPop();

        // A controller is never reused once popped, so the shutter sound can go with it.
        releaseShutterSound();

        // The same listener serves both dialogs and is also called directly when no dialog is
        // needed, so the host activity is finished on every path.
        DialogInterface.OnDismissListener closeHost = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (getActivity() instanceof CameraXActivity) getActivity().finish();
            }
        };

        if (mDeniedPermission)
        {
            new AlertDialog.Builder(getActivity())
                .setMessage(StringsLocalizer.Localize("Please grant the app permissions in order to continue"))
                .setPositiveButton(StringsLocalizer.Localize("OK"), null)
                .setOnDismissListener(closeHost).show();
        }
        else if (mBlockedPermission)
        {
            new AlertDialog.Builder(getActivity())
                    .setMessage(StringsLocalizer.Localize("Please grant the app permissions in order to continue"))
                    .setPositiveButton(StringsLocalizer.Localize("OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Utils.goToPermissionPage(getActivity());
                        }
                    })
                    .setNegativeButton(StringsLocalizer.Localize("Close"), null)
                    .setOnDismissListener(closeHost)
                    .show();
        }
        else
        {
            // With no dialog to show, the listener is called at once with a null dialog, which it
            // ignores.
            closeHost.onDismiss(null);
        }
    }

    @Override
    protected View createView()
    {
        mPreviewView = new CameraLiveView(getActivity(), mDemoMode, mNegativeMode);
        // Read once, when the view is built.
        mCapturedPreviewSize = mPreviewView.getBottomStrip().getPreviewSize();

        // The fancy animation and its quad post-processor are built only here and only under this
        // condition. Later code therefore null-checks mCameraFancyAnimationView.
        boolean fancyAI = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);

        fancyAI |= mDemoMode;

        mPreviewView.setPadding(0, UIUtils.getWindowTopMargin(getActivity()), 0, 0);

        if (fancyAI)
        {
            mCameraFancyAnimationView = new CameraFancyAnimationView(getActivity(), mDemoMode);
            mCameraFancyAnimationView.setDemoStage(mDemoStage);
            mPreviewView.setFancyAnimView(mCameraFancyAnimationView);
            mPreviewView.addView(mCameraFancyAnimationView);
            // The controller registers itself as the QuadProcessingListener, so
            // onPostProcessingCompleted and showError are called back here. A null processor
            // leaves the animation without one.
            QuadPostProcessor quadPostProcessor = Application.get().getQuadPostProcessor(this, true);
            if(quadPostProcessor !=null)
                mCameraFancyAnimationView.setQuadPostProcessor(quadPostProcessor);
        }

        // Kept because the anonymous Callback declares its own abortCapture; a bare call inside it
        // would call itself instead of the controller's.
        final CameraController controller = this;

        mPreviewView.setCallback(new CameraLiveView.Callback()
        {
            @Override
            public boolean abortCapture()
            {
                return controller.abortCapture();
            }

            @Override
            public void changedFullScreen()
            {
            }

            @Override
            public boolean prepareCapture()
            {
                // Succeeds only when no capture is in progress, a taker exists and the taker
                // accepts. It then sets the guard, so a second tap before the snapshot returns
                // false.
                if ( ! mTakingPicture && mSnapshotTaker != null && mSnapshotTaker.prepareCapture())
                {
                    setTakingPicture(true);
                    return true;
                }
                return false;
            }

            @Override
            public void onSnapshotTaken()
            {
            }

            @Override
            public void takePicture()
            {
                // Relies on prepareCapture having returned true, which guarantees a non-null
                // taker.
                mSnapshotTaker.takePicture();
            }

        });

        mPreviewView.getBottomStrip().getImportButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button stays disabled until onActivityResult receives the picker's result,
                // so a second picker can't be opened meanwhile.
                v.setEnabled(false);
                importPhotos();
            }
        });

        mPreviewView.getDoneButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Acts only after the first photo has cleared mCanCancel; before that the button
                // does nothing.
                if ( ! mCanCancel) done();
            }
        });

        mPreviewView.getCloseButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                performBack();
            }
        });

        mPreviewView.getBottomStrip().getSavedPictureView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same as the done button, except that in demo mode the thumbnail never ends the
                // session.
                if ( ! mCanCancel && ! mDemoMode) done();
            }
        });

        mPreviewView.addOnSizeChangedListener(new BaseLayout.OnSizeChangedListener()
        {
            @Override
            public void onSizeChanged(BaseLayout v, int width, int height, int oldWidth, int oldHeight)
            {
            }
        });

        if (!mDemoMode)
        {
            View view = Application.get().getCameraSurpriseButton(getActivity());
            mPreviewView.getBottomStrip().setSurpriseView(view);
        }

        return mPreviewView;
    }

    /**
     * willAppear calls this on every appearance. Rotation is reapplied each time, while the done
     * button, background, hint and album processor are set up only on the first appearance.
     */
    public void init()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                getActivity().getWindow().setSustainedPerformanceMode(true);
            }
        } catch (Exception e)
        {
            /* Ignore, our best effort and it's better not to have the optimization than to show an exceptions */
        }

        int rotation = getOrientation();
        // The demo preview always uses rotation 0, whatever the device orientation.
        if (mDemoMode) rotation = 0;
        mPreviewView.setRotation(rotation, false);

        if (mSnapshotTaker != null) mSnapshotTaker.setScreenRotation(rotation);

        if (!isReappearing())
        {
            mPreviewView.hideDoneButton();

            getView().setBackgroundColor(Color.WHITE);

            mPreviewView.getHint().setAlpha(0);
            // Reaching this with a processor already present means the controller appeared fresh a
            // second time, which is rejected.
            if (mAlbumProcessor != null) throw new RuntimeException("Reusing an existing camera controller");
            mAlbumProcessor = new AlbumProcessor(mAlbumFile, mProcessorCallbacks);
        }
    }

    public boolean isFancyAnimRunning()
    {
        // Valid only when createView built the animation view, with FancyAnim on or in demo mode.
        return mCameraFancyAnimationView.isAnimRunning();
    }

    public boolean isTakingPicture()
    {
        return mTakingPicture;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns true only for the import request with usable data. Multiple picks arrive as
        // ClipData and a single pick as getData. An exception shows an error popup and falls
        // through to false.
        if (requestCode == INTENT_RESULT_IMPORT_PHOTOS)
        {
            // Re-enabled whatever the outcome, undoing the disable done by the click handler.
            mPreviewView.getBottomStrip().getImportButton().setEnabled(true);

            if (data != null)
            {
                try
                {
                    if (data.getClipData() != null)
                    {
                        // importMany returns at once; its copying continues on a background
                        // thread.
                        importMany(data.getClipData());
                    }
                    else if (data.getData() != null)
                    {
                        File pictureFile = importOneFile(data.getData());
                        // A single import goes through the snapshot path, so it gets a thumbnail,
                        // analytics and an album fix like a camera shot.
                        mSnapshotTakerCallbacks.onSnapshotTaken(pictureFile);
                    }
                    else
                    {
                        return false;
                    }

                    return true;
                }
                catch (Exception ex)
                {
                    PopupMessageDialogFragment.showErrorMessage(getActivity(), ex.getLocalizedMessage());
                }
            }
            else
            {
                return false;
            }
        }

        return false;
    }

    private void importPhotos()
    {
        // Opens the document picker limited to JPEG; the allowImportMultiple resource decides
        // whether several files can be picked.
        Intent intent = new Intent();
        intent.setType("image/jpeg");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, Application.get().getResources().getBoolean(R.bool.allowImportMultiple));
        getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), INTENT_RESULT_IMPORT_PHOTOS);
    }

    /**
     * Shows the loading screen and pauses the camera, then copies each picked item on a new
     * thread. A failing item is skipped so the rest still import. Afterwards one album fix and
     * done() end the session, with no per-photo thumbnail or snapshot events.
     */
    private void importMany(final ClipData clipData) throws Exception
    {
        mLoadingFragment.show(getActivity().getSupportFragmentManager(), "CAMERA_IMPORT");

        if (mSnapshotTaker != null)
        {
            mSnapshotTaker.pause();
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                for (int i = 0; i < clipData.getItemCount(); ++i)
                {
                    try
                    {
                        Uri uri = clipData.getItemAt(i).getUri();
                        importOneFile(uri);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                // The fix and done() touch the loading screen and the views, so they are posted
                // back to the handler's thread rather than run on the worker thread.
                mMainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mAlbumProcessor.fixAlbum();
                        done();
                    }
                });
            }
        }).start();
    }

    /**
     * Copies the stream into a temp file from FileUtils.tempForFile and then renames it, so the
     * photo's own name appears only after a complete copy. A rename failure throws. The target
     * name comes from newPictureFile, which also bumps the shot count.
     */
    private File importOneFile(Uri uri) throws Exception
    {
        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        try
        {
            File file = mSnapshotTakerCallbacks.newPictureFile();
            File temp = FileUtils.tempForFile(file);

            try (OutputStream out = new FileOutputStream(temp))
            {
                byte[] buf = new byte[1024];
                int len;
                // read blocks until it gets data and returns -1 at end of stream, so the loop
                // copies up to 1024 bytes at a time until the end.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
            if (!temp.renameTo(file))
                throw new Exception("Failed renaming " + temp + " to " + file);

            EventLogger.logEvent("IMPORT_PHOTO");

            return file;
        }
        finally
        {
            // The input stream is closed in finally, whether the copy or the rename fails.
            if (in != null) in.close();
        }
    }

    @Override
    public boolean onBack()
    {
        // Ignore back while an overlay view is shown
        if (mPreviewView.getOverlayView() != null)
        {
            // Consumes the key press without leaving while the overlay is up.
            return true;
        }

        performBack();

        // Back is always consumed; leaving, or ending the session, goes through performBack.
        return true;
    }

    @Override
    public void onDeniedPermissions(boolean permanent)
    {
        super.onDeniedPermissions(permanent);

        // A non-permanent denial changes nothing here. A permanent one flags the dialog and
        // leaves, and afterPop then shows it.
        if (permanent)
        {
            mDeniedPermission = true;
            performBack();
        }
    }

    @Override
    public void onGrantedPermissions(boolean permanent)
    {
        super.onGrantedPermissions(permanent);

        mPreviewView.requestLayout();
        mPreviewView.postInvalidateOnAnimation();
        // startCamera returns early while a taker is running, so this call and the one in onResume
        // start it once.
        startCamera();

        // The first grant schedules the shutter hint after 500 ms. Demo mode shows it from
        // playDemoVideo instead.
        if (!mAlreadyShowedTip && !mDemoMode)
        {
            mAlreadyShowedTip = true;
            mMainThreadHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showCameraTutorial();
                }
            }, 500);
        }
    }

    @Override
    public void onOrientationChanged(int oldOrientation, int newOrientation)
    {
        super.onOrientationChanged(oldOrientation, newOrientation);

        if (mSnapshotTaker != null) mSnapshotTaker.setScreenRotation(newOrientation);

        // The rotation change is animated only while the controller is visible.
        mPreviewView.setRotation(newOrientation, isVisible());

        if (mCameraFancyAnimationView != null)
            mCameraFancyAnimationView.setOrientation(newOrientation);
    }

    @Override
    public void onPause()
    {
        if (mSnapshotTaker != null) mSnapshotTaker.pause();
        super.onPause();
    }

    @Override
    public void onPostProcessingCompleted(boolean success)
    {
        // Success clears mCanCancel, so the performBack below calls done() and ends the session.
        // Failure restores the cancelable state and hides Done, so back just pops again.
        mCanCancel = !success;
        if (!success) mPreviewView.hideDoneButton();
        if (mCameraFancyAnimationView != null)
        {
            mCameraFancyAnimationView.close();
        }
        // Clearing the overlay also re-enables screenshots through setOverlayView.
        setOverlayView(null);
        if (success) performBack();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restarts the camera after onPause paused it. A paused taker is replaced by a new one
        // rather than resumed.
        startCamera();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A camera that finishes without being popped releases its shutter sound here.
        releaseShutterSound();
    }

    private void releaseShutterSound()
    {
        // Nulling the pool makes the second call, from afterPop and then onDestroy, a no-op and
        // lets onShutterClick skip playing.
        if (mSoundPool != null)
        {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    /**
     * Before the first shot this simply pops; alone in CameraXActivity, where it can't be popped,
     * afterPop closes the activity. After it, done() terminates the processor, and onTerminated
     * then handles navigation.
     */
    @Override
    public void performBack()
    {
        if (mCanCancel)
        {
            // A failed pop means nothing could be popped, so afterPop is called directly to show
            // any permission dialog and finish the host.
            if (getControllerStack().pop().isFailure()) afterPop();
        }
        else
        {
            done();
        }
    }

    /**
     * Only valid in demo mode, where startCamera created a SnapshotTakerDemo; any other taker
     * makes the cast throw ClassCastException. Marking the tip as shown stops onGrantedPermissions
     * from scheduling a second hint.
     */
    public void playDemoVideo()
    {
        ((SnapshotTakerDemo)mSnapshotTaker).playVideo();

        mAlreadyShowedTip = true;

        mMainThreadHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showCameraTutorial();
            }
        }, 3000);
    }

    /**
     * Demo-only like playDemoVideo. It also needs the animation view, which createView always
     * builds in demo mode. The end runnable is handed to the animation view.
     */
    public void preapreDemoVideo(String nextStage, Runnable end)
    {
        ((SnapshotTakerDemo)mSnapshotTaker).setupVideo(nextStage);

        mCameraFancyAnimationView.setEndRunnable(end);
    }

    @Override
    protected void requestPermissionsIfNeeded()
    {
        // Whenever the activity runs this callback, the camera is flagged as blocked and leaves,
        // so afterPop offers the permission page.
        getActivity().requestPermissionsIfNeeded(this, new Runnable()
            {
                @Override
                public void run()
                {
                    mBlockedPermission = true;
                    performBack();
                }
            }
        );
    }

    @Override
    public String[] requiredPermissions()
    {
        // Only the camera permission is requested; importing uses the document picker instead.
        return new String[]{Manifest.permission.CAMERA};
    }

    public void setAlbumController(BaseAlbumController controller)
    {
        mAlbumController = controller;
    }

    public void setAlbumFile(File file)
    {
        mAlbumFile = file;
    }

    public void setDemoStage(int stage)
    {
        // Touches mPreviewView, so createView must have run first; the stage also numbers the demo
        // analytics events.
        mDemoStage = stage;
        mPreviewView.setDemoStage(stage);
        if (mCameraFancyAnimationView != null) mCameraFancyAnimationView.setDemoStage(stage);
    }

    @Override
    public void setOverlayView(View view)
    {
        mPreviewView.setOverlayView(view);
        // Screenshots are disabled while any overlay is shown and enabled again when it is cleared
        // with null.
        Utils.disableScreenshots(getActivity(), view != null);
    }

    @Override
    public void showError(AnnotatedQuad data)
    {
        // On a processing error the animation closes, the failed photo is deleted from the library
        // and a generic error is shown. Unlike a failed completion, mCanCancel is left unchanged.
        if (mCameraFancyAnimationView != null)
        {
            mCameraFancyAnimationView.close();
        }
        mPreviewView.hideDoneButton();
        Library.deletePhotos(Collections.singletonList(data));
        QuadPostProcessor.showGenericError(getActivity());
    }

    @Override
    protected boolean showPermissionDeniedDialog()
    {
        // Returning false leaves permission messages to the dialogs in afterPop.
        return false;
    }

    private void setTakingPicture(boolean taking)
    {
        // Acts only on a real change, so repeated clears, such as an abort after an error,
        // schedule the hint once.
        if (mTakingPicture != taking)
        {
            mTakingPicture = taking;

            if (!mTakingPicture)
            {
                mPreviewView.scheduleShutterHint();
            }
        }
    }

    public void stopDemoVideo()
    {
        ((SnapshotTakerDemo)mSnapshotTaker).stopDemoVideo();
    }

    private void showCameraTutorial()
    {
        mPreviewView.showShutterHint();
    }

    private void startAlbumFix()
    {
        // Runs on every snapshot; the processor decides what needs fixing.
        mAlbumProcessor.fixAlbum();
        mPreviewView.showDoneButton();
        mCanCancel = false;
    }

    private void startCamera()
    {
        // A running taker is left alone; a missing or paused one is replaced by a new instance.
        if (mSnapshotTaker != null && !mSnapshotTaker.isPaused())
        {
            return;
        }

        if (mDemoMode)
        {
            // The demo taker draws into the VideoView and is created immediately, without waiting
            // for a surface or calling resume.
            mSnapshotTaker = new SnapshotTakerDemo((VideoView) mPreviewView.getTextureView(), mSnapshotTakerCallbacks);
        }
        else
        {
            // Creation and resume go together, using the preview's current size and the back
            // camera.
            Runnable start = new Runnable()
            {
                @Override
                public void run()
                {
                    mSnapshotTaker = SnapshotTaker.newSnapshotTaker((PortraitTextureView) mPreviewView.getTextureView(), mNegativeMode, mSlidesMode, mSnapshotTakerCallbacks);
                    mSnapshotTaker.resume(mPreviewView.getWidth(), mPreviewView.getHeight(), SnapshotTaker.CameraPosition.BACK);
                }
            };

            TextureView tv = (PortraitTextureView) mPreviewView.getTextureView();

            if (tv.getSurfaceTexture() != null)
            {
                start.run();
            }
            else
            {
                // The listener replaces any listener already set on the texture view.
                tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
                {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
                    {
                        // The Handler binds to the thread that runs the callback, and posting
                        // defers the start until the callback has returned.
                        new Handler().post(start);
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
                    {
                        // Returning true lets the TextureView release the surface texture itself.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
                    {
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface)
                    {
                    }
                });
            }
        }
    }

    @Override
    public void willAppear()
    {
        super.willAppear();

        // Logged on every appearance, reappearances included, before init.
        EventLogger.logEvent("OPEN_CAMERA");

        init();
    }

    @Override
    public void willDisappear()
    {
        // The skip applies only once; the flag is cleared so the next disappearance pauses
        // normally.
        if (mDontStopCamera)
        {
            mDontStopCamera = false;
            super.willDisappear();
            return;
        }

        // Pauses the camera and turns off sustained performance mode, reversing what init turned
        // on.
        if (mSnapshotTaker != null) mSnapshotTaker.pause();

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                getActivity().getWindow().setSustainedPerformanceMode(false);
            }
        }
        catch (Exception e)
        {
            /* Ignore, our best effort and it's better not to have the optimization than to show an exceptions */
        }

        super.willDisappear();
    }
}
