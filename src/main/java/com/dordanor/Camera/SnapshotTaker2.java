/*
 * Opens a Camera2 device for the requested facing, streams a centre-cropped preview into a
 * TextureView's surface and writes still JPEG captures to files supplied by the callbacks. open()
 * picks a camera and preview size and requests the device; CameraCallbacks.onOpened then builds
 * the JPEG ImageReader and the preview request and creates a session, and SessionStateCallbacks
 * starts the repeating preview once it is configured. takePicture issues a still request on that
 * session, and reader frames are written to disk on a small executor. mPendingImages and
 * mPrecaptureStarted decide which reader frames are kept, while mCaptureRequestsCounter limits how
 * many still requests may be in flight. close() is reached from device and session failures and
 * tears everything down in a fixed order.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Promise;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SnapshotTaker2 extends SnapshotTaker {
    /**
     * Largest allowed gap between a preview size's width/height ratio and that of the
     * full-resolution JPEG size; with 4000x3000 (1.333), 1920x1440 (1.333) qualifies but 1920x1080
     * (1.778) does not.
     */
    private static final float PREVIEW_RATIO_DIFF = 0.1f;
    /**
     * Serves as the ImageReader's maxImages, the write executor's thread count and
     * prepareCapture's limit on in-flight still requests.
     */
    private static final int CAPTURE_BUF_COUNT = 2;

    private Size mPreviewSize;
    /**
     * Largest JPEG output size, set by updateFullResSize; the ImageReader is created at this size
     * and the preview ratio is matched against it.
     */
    private Size mFullResSize;
    /**
     * Set once session configuration has failed and the preview width and height were swapped, so
     * a second failure closes instead of retrying; reset by open().
     */
    private boolean mSwappedDimensions;
    /**
     * Runs session state callbacks and still-capture callbacks; created in setupCaptureRequests
     * and its thread is quit in close().
     */
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private boolean mNegative;
    private boolean mIsSlides;
    private Context mContext;

    private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private ImageReader mImageReader;
    /**
     * Built from the texture view's SurfaceTexture; it is the preview request's only target and
     * one of the two session outputs.
     */
    private Surface mPreviewSurface;
    private CameraCaptureSession mCaptureSession;
    private CameraCallbacks mCameraCallbacks = new CameraCallbacks();
    /**
     * While false, reader frames are closed and dropped; executeCapture sets it, and the write
     * task, abortCapture and activatePreview clear it.
     */
    private boolean mPrecaptureStarted;
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CaptureCallback();
    private SessionStateCallbacks mSessionStateCallbacks = new SessionStateCallbacks();
    /**
     * Still requests submitted but not yet completed or failed, raised in executeCapture and
     * lowered in CaptureCallback.
     */
    private AtomicInteger mCaptureRequestsCounter = new AtomicInteger(0);
    /**
     * Requested pictures whose images have not yet started writing; the write task clears
     * mPrecaptureStarted when this reaches zero.
     */
    private AtomicInteger mPendingImages = new AtomicInteger(0);
    /**
     * Created anew on each open() and shut down in close(); each kept reader frame is written to
     * disk by a task on it.
     */
    private ExecutorService mCaptureExecutor;

    /**
     * Orders sizes by pixel count computed as long, descending when built with false; 4000x3000
     * (12,000,000 pixels) sorts before 1920x1080 (2,073,600) in that order.
     */
    private static class CompareSizesByArea implements Comparator<Size> {
        private boolean mAscending;

        public CompareSizesByArea(boolean ascending) {
            mAscending = ascending;
        }

        @Override
        public int compare(Size lhs, Size rhs) {
            long lhsArea = (long) lhs.getWidth() * lhs.getHeight();
            long rhsArea = (long) rhs.getWidth() * rhs.getHeight();

            // Signum keeps the value in -1..1, so negating it for descending order cannot
            // overflow.
            return Long.signum(lhsArea - rhsArea) * (mAscending ? 1 : -1);
        }

    }

    private class SessionStateCallbacks extends CameraCaptureSession.StateCallback {
        @Override
        public void onActive(CameraCaptureSession session) {
            mCallbacks.onCaptureStarted();
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // Stored before activatePreview because that method issues the repeating request on
            // mCaptureSession.
            mCaptureSession = session;
            activatePreview();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // First failure retries once with width and height swapped, 1440x1080 becoming
            // 1080x1440; the new size is reported with orientation 0 and the session is re-created
            // on the current thread's looper.
            if (!mSwappedDimensions) {
                mSwappedDimensions = true;
                mPreviewSize = new Size(mPreviewSize.getHeight(), mPreviewSize.getWidth());

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onPreviewSizeChanged(mPreviewSize.getWidth(), mPreviewSize.getHeight(), 0);
                        setupCaptureSession();
                    }
                });
            } else {
                // Stored so close() also closes this failed session.
                mCaptureSession = session;
                close(CameraError.DEVICE);
            }
        }
    }

    private class CameraCallbacks extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice device) {
            // The reader runs first because it uses mFullResSize from open(); the preview size is
            // then recomputed. On any failure mCameraDevice is still null, so close() reports
            // through onError and the device has to be closed directly here.
            String cameraId = device.getId();
            if (!setupImageReader(cameraId)) {
                close(CameraError.DEVICE);
                device.close();
                return;
            }

            if (!calculatePreviewSize(cameraId)) {
                close(CameraError.DEVICE);
                device.close();
                return;
            }

            if (!setupCaptureRequests(device)) {
                close(CameraError.DEVICE);
                device.close();
                return;
            }

            // Assigned only after every setup step succeeded; setupCaptureSession creates the
            // session from it.
            mCameraDevice = device;

            setupCaptureSession();
        }

        @Override
        public void onError(CameraDevice device, int error) {
            // Cleared first so close() reports the error through onError rather than
            // onCaptureEnded.
            mCameraDevice = null;
            close(CameraError.DEVICE);
            device.close();
        }

        @Override
        public void onClosed(CameraDevice device) {
            // A device that close() closed was cleared there already; only one that closed on
            // its own still ends the session.
            if (device == mCameraDevice) close(null);
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            // mCameraDevice is still set here, so close() calls onCaptureEnded and then closes the
            // device itself.
            close(CameraError.DEVICE);
        }

    }

    private CameraManager getCameraManager() {
        return (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Keeps SurfaceTexture sizes within PREVIEW_RATIO_DIFF of the full-res ratio, sorts them
     * largest first and returns the first whose pixel count does not exceed the desired one. For a
     * 1280x960 request (1,228,800) from 4000x3000, 1920x1440, 1280x960 and 640x480 it returns
     * 1280x960; for 320x240 none fit and the smallest, 640x480, is returned. No matching size
     * makes get() throw, and any exception gives null.
     */
    private Size calculatePreviewSizeByRatio(String cameraId) {
        try {
            CameraManager cameraManager = getCameraManager();
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);

            float fullResRatio = (float)mFullResSize.getWidth() / mFullResSize.getHeight();

            List<Size> ratioSizes = new ArrayList<>();
            for (Size size : outputSizes) {
                float ratio = (float)size.getWidth() / size.getHeight();
                if (Math.abs(fullResRatio - ratio) <= PREVIEW_RATIO_DIFF) {
                    ratioSizes.add(size);
                }
            }

            // Pick the largest of those that fits within the desired area, else the smallest one
            Collections.sort(ratioSizes, new CompareSizesByArea(false));
            // Product of the requested preview dimensions set in open().
            int desiredMinPixels = mDesiredPreviewWidth * mDesiredPreviewHeight;
            Size desiredSize = null;
            for (Size size : ratioSizes) {
                int pixels = size.getWidth() * size.getHeight();
                if (pixels <= desiredMinPixels) {
                    desiredSize = size;
                    break;
                }
            }

            return desiredSize != null ? desiredSize : ratioSizes.get(ratioSizes.size() - 1);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Refreshes mFullResSize, chooses the preview size and posts it with the sensor orientation to
     * the callbacks on mHandler; it runs in open() and again in onOpened. Orientation stays 0 when
     * the characteristics cannot be read.
     */
    private boolean calculatePreviewSize(String cameraId) {

        if (!updateFullResSize(cameraId)) {
            return false;
        }

        Size previewSize = calculatePreviewSizeByRatio(cameraId);
        if (previewSize == null) {
            return false;
        }

        int sensorOrientation = 0;
        try {
            CameraManager cameraManager = getCameraManager();
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        } catch (Exception e) {
        }
        final int orientation = sensorOrientation;

        mPreviewSize = previewSize;

        // The runnable reads mPreviewSize when it runs, so a later change to the field is what
        // gets reported.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onPreviewSizeChanged(mPreviewSize.getWidth(), mPreviewSize.getHeight(), orientation);
            }
        });

        return true;
    }

    /**
     * The texture view must already hold a SurfaceTexture, since the preview Surface is built from
     * it here.
     */
    protected SnapshotTaker2(TextureView textureView, boolean negative, boolean isSlides, Callbacks callbacks) {
        super(textureView, callbacks);

        mNegative = negative;
        mIsSlides = isSlides;
        mContext = textureView.getContext();
        mPreviewSurface = new Surface(textureView.getSurfaceTexture());
    }

    @Override
    protected boolean open(int desiredPreviewWidth, int desiredPreviewHeight, CameraPosition position) {
        String bestCamera = findBestCamera(position);
        mCaptureExecutor = Executors.newFixedThreadPool(CAPTURE_BUF_COUNT);
        mSwappedDimensions = false;

        if (bestCamera == null) {
            reportError(CameraError.DEVICE);
            return false;
        }

        try {
            mDesiredPreviewWidth = desiredPreviewWidth;
            mDesiredPreviewHeight = desiredPreviewHeight;

            if (!calculatePreviewSize(bestCamera)) {
                reportError(CameraError.DEVICE);
                return false;
            }

            getCameraManager().openCamera(bestCamera, mCameraCallbacks, mHandler);

        } catch (SecurityException se) {
            reportError(CameraError.DEVICE);
            return false;
        } catch (Exception e) {
            reportError(CameraError.DEVICE);
            return false;
        }

        return true;
    }

    /**
     * Posting to mHandler makes onError run on that handler's thread rather than the caller's.
     */
    private void reportError(CameraError err) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onError(err);
            }
        });
    }

    /**
     * Horizontal field of view in radians, 2·atan(sensor width / (2·first focal length)); a 6.4 mm
     * wide sensor with a 4.0 mm lens gives 2·atan(0.8) ≈ 1.35. Without focal lengths it returns
     * 1.1.
     */
    private float getHFOV(CameraCharacteristics characteristics) {
        SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (focalLengths == null || focalLengths.length <= 0) {
            return 1.1f;
        }

        return 2 * ((float) Math.atan(physicalSize.getWidth() / (2 * focalLengths[0])));
    }

    /**
     * Considers cameras with the requested facing or no reported facing. The first such camera is
     * always taken, and a later one replaces it only with both a larger active array and a smaller
     * HFOV: A (12 MP, 1.2) then B (16 MP, 1.0) selects B, and C (48 MP, 1.4) leaves B. Any
     * exception returns null.
     */
    private String findBestCamera(CameraPosition position) {
        try {
            CameraManager cameraManager = getCameraManager();
            String[] cameraIds = cameraManager.getCameraIdList();
            String bestCamera = null;
            long bestArea = 0;
            float bestHFOV = 100.0f;	// We want lowest hfov

            for (String cameraId : cameraIds) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);

                if (lensFacing == null || lensFacing == position.getFacing()) {

                    Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    long area = rect.width() * rect.height();
                    float hfov = getHFOV(cameraCharacteristics);
                    Log.d("devlog", String.format("camera %s: %dx%d field:%f", cameraId, rect.width(), rect.height(), hfov));

                    if (bestArea == 0 || area > bestArea && hfov < bestHFOV) {
                        bestArea = area;
                        bestCamera = cameraId;
                        bestHFOV = hfov;
                    }
                }
            }

            return bestCamera;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates a JPEG reader at mFullResSize holding CAPTURE_BUF_COUNT images, listening on
     * mHandler. Kept frames get a target file and a Promise that writes their bytes; it is queued
     * on the executor, and on success the shutter and snapshot callbacks fire.
     */
    private boolean setupImageReader(String cameraId) {
        mImageReader = ImageReader.newInstance(mFullResSize.getWidth(), mFullResSize.getHeight(),
                ImageFormat.JPEG, CAPTURE_BUF_COUNT);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // acquireLatestImage discards older queued images and may return null when none
                // are waiting.
                final Image img = reader.acquireLatestImage();
                if (!mPrecaptureStarted) {
                    if (img != null)
                        img.close();
                    return;
                }

                // Requested on mHandler's thread before the write task is queued, so each kept
                // frame has its own file.
                final File targetFile = mCallbacks.newPictureFile();

                Promise<File> promise = new Promise<File>() {

                    @Override
                    protected File execute() {
                        try {
                            Log.d("devlog", String.format("new capture %d %d", img.getWidth(), img.getHeight()));
                            // Cleared on the executor thread once the last requested picture begins
                            // writing, so later frames are dropped until takePicture() sets it again.
                            if (mPendingImages.decrementAndGet() <= 0) {
                                mPrecaptureStarted = false;
                            }
                            targetFile.getParentFile().mkdirs();

                            // A JPEG Image has one plane holding the compressed bytes, copied out
                            // before writing; the finally block closes the image so the reader can
                            // reuse its slot.
                            ByteBuffer buffer = img.getPlanes()[0].getBuffer();
                            byte[] bytes = new byte[buffer.remaining()];
                            buffer.get(bytes);

                            if (!FileUtils.atomicWriteFile(bytes, targetFile))
                                throw new RuntimeException("Failed writing " + targetFile);
                        } catch (Exception e) {
                            // Rethrown so the Promise takes its error path, while finally still
                            // closes the image.
                            throw e;
                        } finally {
                            img.close();
                        }

                        return targetFile;
                    }
                }.onSuccess(new Promise.SuccessCallback<File>() {
                    @Override
                    public void onSuccess(File result) {

                        mCallbacks.onShutterClick();
                        mCallbacks.onSnapshotTaken(targetFile);
                    }
                }).onError(new Promise.Callback<File>() {
                    @Override
                    public void run() {
                        // A failed write only prints the stack trace; no callback hears about it.
                        getPromise().getError().printStackTrace();
                    }
                });

                mCaptureExecutor.submit(promise);
            }
        }, mHandler);

        return true;
    }

    /**
     * Picks the JPEG output size with the most pixels; no sizes leaves finalSize null, which
     * throws, and any exception returns false.
     */
    private boolean updateFullResSize(String cameraId) {
        try {
            CameraManager cameraManager = getCameraManager();
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            Size[] outputSizes = map.getOutputSizes(ImageFormat.JPEG);
            Size finalSize = null;
            long maxPixels = 0;
            for (Size size : outputSizes) {
                long pixels = size.getHeight() * size.getWidth();
                if (pixels > maxPixels) {
                    maxPixels = pixels;
                    finalSize = size;
                }
            }

            mFullResSize = new Size(finalSize.getWidth(), finalSize.getHeight());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Both the JPEG reader surface and the preview surface are session outputs, so the preview and
     * still requests can each target one; state callbacks run on the background thread, and any
     * exception closes with DEVICE.
     */
    private void setupCaptureSession() {
        try {
            ArrayList<Surface> surfaces = new ArrayList<>();
            surfaces.add(mImageReader.getSurface());
            surfaces.add(mPreviewSurface);

            mCameraDevice.createCaptureSession(surfaces, mSessionStateCallbacks, mBackgroundHandler);
        } catch (Exception e) {
            close(CameraError.DEVICE);
        }
    }

    /**
     * Builds the preview request targeting only the preview surface and starts the background
     * thread. Auto control, continuous autofocus and auto exposure are set; when MANUAL_SENSOR is
     * advertised, autofocus is switched off and the lens set to the minimum focus distance, which
     * in diopters is the closest focus.
     */
    private boolean setupCaptureRequests(CameraDevice cameraDevice) {
        try {
            mPreviewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);

            mBackgroundThread = new HandlerThread("HandlerThread");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

            CameraManager cameraManager = getCameraManager();
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraDevice.getId());

            int[] availableCapabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            boolean foundFocalCapability = false;
            for (int capability : availableCapabilities) {
                if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                    foundFocalCapability = true;
                }
            }

            if (foundFocalCapability) {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_OFF);
                float minimumFocusDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, minimumFocusDistance);
            }

            Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            // Centred crop of half the active array's width and height, a 2x digital zoom:
            // 4000x3000 gives left 1000, top 750, right 3000, bottom 2250.
            int cropShortSide = Math.round(rect.width() * 0.5f);
            int cropLongSide = Math.round(rect.height() * 0.5f);
            Rect cropRegion = new Rect((rect.width() - cropShortSide) / 2,
                    (rect.height() - cropLongSide) / 2,
                    (rect.width() + cropShortSide) / 2,
                    (rect.height() + cropLongSide) / 2);

            // executeCapture copies this crop and the autofocus mode into each still request, so
            // pictures match the preview framing.
            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);

        } catch (Exception e) {
            return false;
        }


        return true;
    }

    /**
     * Shuts the executor, letting queued writes finish, and reports onCaptureEnded when a device
     * was open, otherwise onError if given an error. The session, reader and device are each
     * closed in their own try so one failure does not skip the rest, and the background thread
     * quits after its queued messages.
     */
    @Override
    protected void close(CameraError cameraError) {
        if (mCaptureExecutor != null) {
            mCaptureExecutor.shutdown();
            mCaptureExecutor = null;
        }

        if (mCameraDevice != null) {
            mCallbacks.onCaptureEnded();
        } else if (cameraError != null) {
            mCallbacks.onError(cameraError);
        }

        try {
            mCaptureSession.close();
        } catch (Exception e) {
        }
        mCaptureSession = null;
        try {
            mImageReader.close();
        } catch (Exception e) {
        }
        mImageReader = null;
        try {
            mCameraDevice.close();
        } catch (Exception e) {
        }
        mCameraDevice = null;
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
        }
    }

    @Override
    public boolean abortCapture() {
        mPrecaptureStarted = false;
        mPendingImages.set(0);
        return true;
    }

    @Override
    public void takePicture() {
        executeCapture();
    }

    /**
     * Clears the capture flag and starts the repeating preview with callbacks on mHandler; any
     * failed preview frame restarts the preview, and an exception closes with DEVICE.
     */
    private void activatePreview() {
        try {
            mPrecaptureStarted = false;
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);

                    Log.w("SnapshotTaker2", "Preview capture failed!");
                    activatePreview();
                }
            }, mHandler);
        } catch (Exception e) {
            Log.w("SnapshotTaker2", "Activate preview error " + e.getMessage());

            close(CameraError.DEVICE);
        }

    }

    /**
     * Both counters and the flag are raised before submitting so the reader keeps the resulting
     * frame. The still request uses JPEG quality 100, the preview's crop and autofocus mode and
     * the screen-derived orientation, and targets only the reader; on an exception both counters
     * are rolled back.
     */
    private void executeCapture() {
        mCaptureRequestsCounter.incrementAndGet();

        try
        {
            mPendingImages.incrementAndGet();
            mPrecaptureStarted = true;

            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            CameraManager cameraManager = getCameraManager();
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(mCameraDevice.getId());

            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));

            captureBuilder.addTarget(mImageReader.getSurface());

            int jpegOrientation = getJpegOrientation(cameraCharacteristics,getScreenRotation());
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);

            mCaptureSession.capture(captureBuilder.build(), mCaptureCallback, mBackgroundHandler);
        } catch (Exception ex) {
            mCaptureRequestsCounter.decrementAndGet();
            mPendingImages.decrementAndGet();
            Log.e("SnapshotTaker2", "Exception while capturing " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public boolean prepareCapture() {
        int numRequests = mCaptureRequestsCounter.get();

        // True while fewer than CAPTURE_BUF_COUNT still requests are in flight: 0 or 1 gives true,
        // 2 gives false.
        return mCaptureRequestsCounter.get() < CAPTURE_BUF_COUNT;
    }

    /**
     * With sensor 90 and device 100, rounding gives (145/90)·90 = 90 and a back camera yields
     * (90+90+360)%360 = 180; a front camera with sensor 270 and device 90 yields (270−90+360)%360
     * = 180. Unknown orientation returns 0.
     */
    private static int getJpegOrientation(CameraCharacteristics c, int deviceOrientation) {
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return 0;
        int sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);

        // Round device orientation to a multiple of 90
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;

        // Reverse device orientation for front-facing cameras
        boolean facingFront = c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) deviceOrientation = -deviceOrientation;

        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation
        int jpegOrientation = (sensorOrientation + deviceOrientation + 360) % 360;

        return jpegOrientation;
    }

    /**
     * Each completed or failed still request frees one slot. A failure with REASON_ERROR aborts
     * all queued captures and restarts the preview, which also clears the capture flag; other
     * failures only free the slot.
     */
    private class CaptureCallback extends CameraCaptureSession.CaptureCallback {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            mCaptureRequestsCounter.decrementAndGet();
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            try {
                mCaptureRequestsCounter.decrementAndGet();

                if (failure.getReason() == CaptureFailure.REASON_ERROR) {
                    Log.w("SnapshotTaker2", "Capture failed. aborting all captures");
                    mCaptureSession.abortCaptures();
                    activatePreview();
                }
            } catch (CameraAccessException e) {
                Log.w("SnapshotTaker2", "AbortCaptures exception " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
