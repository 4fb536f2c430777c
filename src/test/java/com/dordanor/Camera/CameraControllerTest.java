/*
 * Drives the camera screen end to end under Robolectric. Each test opens CameraXActivity through
 * the intent the app itself sends, or through cameraIntent, and feeds it pictures. Pictures come
 * from the FrameCamera shadow's JPEG or from documents registered with the content resolver.
 * Results are then checked on the main activity's controller stack, the album folder and the user
 * prefs. setUp gives every test a fresh install with one back camera registered and ShotsCount at
 * zero. startCamera must grant CAMERA and raise the preview surface before the shutter or Import
 * can work. Asynchronous results are polled with TestApp.await rather than assumed to be ready.
 */
package com.dordanor.Camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.dialog;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.SensorManager;
import android.hardware.SensorEvent;
import android.hardware.Sensor;
import android.content.Context;
import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Account.AccountView;
import com.dordanor.Album.AlbumController;
import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Application;
import com.dordanor.CameraNew.CameraXActivity;
import com.dordanor.Controller;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.MainActivity;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.R;
import com.dordanor.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The camera screen as the app reaches it: My Albums' "new album" and an album's Add button open
 * CameraXActivity; shots come from the camera (android.hardware.Camera under Robolectric's shadow,
 * handed a JPEG as the frame) or from the Import picker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraControllerTest.FrameCamera.class)
public class CameraControllerTest {

    /** The device's camera: focuses at once and hands the test's JPEG as the picture. */
    @Implements(Camera.class)
    public static class FrameCamera extends ShadowCamera {
        /**
         * The JPEG returned as the picture. Being static, it keeps its value from test to test, so
         * every test that shoots sets it before pressing the shutter.
         */
        static byte[] sFrame;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports success synchronously, so a focus-then-shoot path continues inside the same
            // call instead of waiting for a later callback.
            callback.onAutoFocus(true, null);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Fires the shutter callback and then the JPEG callback with sFrame. The raw callback
            // is never invoked and the camera argument is null.
            shutter.onShutter();
            jpeg.onPictureTaken(sFrame, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall(false);
        // Registers camera id 0 as a back-facing camera whose sensor is mounted at 90 degrees, so
        // opening the default camera finds a device.
        // theFilmAndThePhotoCameraEachReportAMissingCameraOnce removes it again.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Shot counts are asserted as absolute numbers, so they must start from zero. FancyAnim is
        // off here, and only the animation test turns it on.
        Library.getDefaultUserPrefs().put("ShotsCount", 0);
        Library.getDefaultUserPrefs().put("FancyAnim", false);
    }

    @Test
    public void aNewAlbumFromTwoImportedPhotosOpensWithBothPhotosCropped() {
        MainActivity main = TestApp.start();
        ((MyAlbumsController) main.getControllerStack().getTopController()).createAlbum();
        // createAlbum only starts the activity; the intent is taken from the shadow and must carry
        // the new album's folder under "AlbumFile".
        Intent cameraIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraXActivity.class.getName(), cameraIntent.getComponent().getClassName());
        File albumFile = (File) cameraIntent.getSerializableExtra("AlbumFile");
        CameraXActivity camera = startCamera(cameraIntent);

        // Import starts a chooser for a result. The document-opening intent is wrapped inside it
        // under EXTRA_INTENT, which is what the next assertion unwraps.
        liveView(camera).getBottomStrip().getImportButton().performClick();
        Intent chooser = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Two items in ClipData exercise the multi-select path. The cards get different colours so
        // the two pictures are distinct.
        ClipData picked = ClipData.newRawUri("photos", document("first.jpg", photoJpeg(Color.rgb(40, 90, 160))));
        picked.addItem(new ClipData.Item(document("second.jpg", photoJpeg(Color.rgb(160, 60, 40)))));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(camera).receiveResult(chooser, Activity.RESULT_OK, result);

        // Waits until the camera has finished and the album screen on the main activity has loaded
        // its album.
        BaseAlbumController album = waitForAlbumScreen(main, camera);
        assertEquals(albumFile, album.getAlbum().getFile());
        assertEquals(2, album.getAlbum().getQuads().size());
        for (AnnotatedQuad photo : album.getAlbum().getQuads()) {
            Bitmap cropped = BitmapFactory.decodeFile(photo.getExtractedFile());
            // photoJpeg draws the card from (200,120) to (600,480), so a correct crop is about 400
            // by 360. The 40 pixel tolerance absorbs edge detection error.
            assertEquals(400, cropped.getWidth(), 40);
            assertEquals(360, cropped.getHeight(), 40);
        }
        assertEquals("Album saved!", waitForPopup(main));
        // Each imported photo counts as one shot, so two imports raise ShotsCount from 0 to 2.
        assertEquals(2, Library.getDefaultUserPrefs().getInt("ShotsCount", 0));
    }

    @Test
    public void oneImportedPhotoIsTakenLikeAShotAndTheCameraStaysOpen() {
        File albumFile = albumWithOnePhoto();
        CameraXActivity camera = startCamera(cameraIntent(albumFile));

        liveView(camera).getBottomStrip().getImportButton().performClick();
        Intent chooser = shadowOf(camera).getNextStartedActivityForResult().intent;
        // A single pick arrives through setData rather than ClipData. It is handled like a camera
        // shot: the camera stays open and the Done button becomes available.
        shadowOf(camera).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(document("one.jpg", photoJpeg(Color.rgb(40, 90, 160)))));

        assertTrue(liveView(camera).getDoneButton().isEnabled());
        assertFalse(camera.isFinishing());
        // Two shots: the one albumWithOnePhoto wrote plus the import.
        assertEquals(2, Album.getShotsForAlbum(Arrays.asList(albumFile.list()), false).size());
        assertEquals(1, Library.getDefaultUserPrefs().getInt("ShotsCount", 0));
    }

    @Test
    public void anAlbumsAddButtonAddsACameraShotThatCountsTowardsTheShareLock() {
        File albumFile = albumWithOnePhoto();
        MainActivity main = TestApp.start();
        ((MyAlbumsController) main.getControllerStack().getTopController()).onAlbumSelected(albumFile);
        BaseAlbumController album = waitForAlbumScreen(main, null);
        // At 9 shots the share lock is still open. The one shot taken below brings the count to
        // 10, after which checkLocks reports the lock.
        Library.getDefaultUserPrefs().put("ShotsCount", 9);
        assertFalse(AccountView.checkLocks(AccountView.LockType.SHARE, main));

        album.getView().findViewById(R.id.add).performClick();
        Intent cameraIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(albumFile, cameraIntent.getSerializableExtra("AlbumFile"));
        CameraXActivity camera = startCamera(cameraIntent);
        FrameCamera.sFrame = photoJpeg(Color.rgb(60, 140, 60));
        CameraLiveView view = liveView(camera);
        // The shutter is held until the shot is saved; only then does Done become enabled.
        pressShutter(view);
        await(() -> view.getDoneButton().isEnabled());
        view.getDoneButton().performClick();

        // Finishing the camera and merging the shot into the open album both happen
        // asynchronously, so both are awaited together.
        await(() -> camera.isFinishing() && album.getAlbum().getQuads().size() == 2);
        assertEquals("Photos saved!", waitForPopup(main));
        assertEquals(10, Library.getDefaultUserPrefs().getInt("ShotsCount", 0));
        assertTrue(AccountView.checkLocks(AccountView.LockType.SHARE, main));
    }

    @Test
    public void aDeniedCameraPermissionShowsTheAppsDialogAndClosesTheCamera() {
        // Rationale allowed and a real denial: the app's own explanation dialog is expected, not
        // the settings offer.
        CameraXActivity camera = cameraAnswering(true, false);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please grant the app permissions in order to continue",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click is handled through the main looper, so it must be drained before the
        // camera reports that it is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aBlockedCameraPermissionOffersTheSettingsAndClosesTheCamera() {
        // With no rationale allowed, the permission is treated as blocked for good. The positive
        // button then sends the user to the app's settings page.
        CameraXActivity camera = cameraAnswering(false, false);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void closingTheCameraBeforeAnyShotLeavesNoAlbumAndOpensNoneLater() {
        MainActivity main = TestApp.start();
        ((MyAlbumsController) main.getControllerStack().getTopController()).createAlbum();
        Intent cameraIntent = shadowOf(main).getNextStartedActivity();
        File albumFile = (File) cameraIntent.getSerializableExtra("AlbumFile");
        // The ActivityController is kept so the test can drive pause, stop and destroy after the
        // close button.
        ActivityController<CameraXActivity> camera = Robolectric.buildActivity(CameraXActivity.class, cameraIntent);
        startCamera(camera);
        // The uploader's pass marks every album folder, the open camera's new one too.
        new File(albumFile, ".uploaded").mkdir();

        liveView(camera.get()).getCloseButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.get().isFinishing());
        // The folder is checked only after full teardown. It must be gone even though the
        // .uploaded subfolder was created inside it.
        camera.pause().stop().destroy();
        assertFalse(albumFile.exists());

        // The camera of another album is done later: My Albums opens no album for this one.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(CameraXActivity.BROADCAST_CAMERA_DONE));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast must not switch My Albums to an album screen for the deleted folder.
        assertTrue(main.getControllerStack().getTopController() instanceof MyAlbumsController);
    }

    @Test
    public void theHelpButtonShowsTheScanningTipsOverTheRunningCamera() {
        CameraXActivity camera = startCamera(cameraIntent(albumWithOnePhoto()));
        Controller cameraController = camera.getControllerStack().getTopController();

        // The help button is the third of the toolbar's left views.
        new ArrayList<>(liveView(camera).getToolbar().getLeftViews()).get(2).performClick();
        // A second of looper time lets the tips screen's transition complete before the controller
        // stack is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Controller tips = camera.getControllerStack().getTopController();
        assertTrue(tips instanceof CameraTipsController);
        tips.getView().findViewWithTag("CLOSE").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(cameraController, camera.getControllerStack().getTopController());
        // The preview's surface was released while the tips covered it; the screen makes a new one.
        surfaceUp(camera);
        // prepareCapture succeeds only if the preview is running again on the new surface.
        assertTrue(liveView(camera).getCallback().prepareCapture());
    }

    @Test
    public void theCameraTurnsToHowTheDeviceIsHeld() {
        SensorManager sensors = (SensorManager) Application.get().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before the camera starts so that the controller can
        // register for its events.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        CameraXActivity camera = startCamera(cameraIntent(albumWithOnePhoto()));
        CameraController controller = (CameraController) camera.getControllerStack().getTopController();

        // Gravity of 9.81 along x alone means the device is lying on its side; the controller is
        // expected to map this to 270 degrees.
        SensorEvent sideways = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {9.81f, 0, 0}).build();
        shadowOf(sensors).sendSensorEventToListeners(sideways);
        await(() -> controller.getOrientation() == 270);
    }

    @Test
    public void theCameraTakesOneShotAtATime() {
        File albumFile = albumWithOnePhoto();
        CameraXActivity camera = startCamera(cameraIntent(albumFile));
        CameraLiveView.Callback shutter = liveView(camera).getCallback();
        FrameCamera.sFrame = photoJpeg(Color.rgb(60, 140, 60));

        // The first prepareCapture claims the single capture slot. A second one while the shot is
        // pending must be refused.
        assertTrue(shutter.prepareCapture());
        assertFalse(shutter.prepareCapture());
        shutter.takePicture();
        CameraController controller = (CameraController) camera.getControllerStack().getTopController();
        // The save runs off the main thread, so the test waits until the controller reports it is
        // no longer taking a picture.
        await(() -> !controller.isTakingPicture());
        assertEquals(2, Album.getShotsForAlbum(Arrays.asList(albumFile.list()), false).size());
        // Once the shot is saved, the slot is free again.
        assertTrue(shutter.prepareCapture());
    }

    @Test
    public void aShotThatCannotBeSavedIsNoShot() {
        File albumFile = albumWithOnePhoto();
        CameraXActivity camera = startCamera(cameraIntent(albumFile));
        FrameCamera.sFrame = photoJpeg(Color.rgb(60, 140, 60));
        // Deleting the album folder makes the shot impossible to write, so no shot may be counted
        // and Done stays disabled.
        FileUtils.deleteFile(albumFile, true);

        pressShutter(liveView(camera));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(liveView(camera).getDoneButton().isEnabled());
    }

    @Test
    public void theAlbumProcessorDetectsOnlyShotsWithoutQuads() throws Exception {
        File album = albumWithOnePhoto();
        // This quads file was made by Album.fixAlbum in albumWithOnePhoto. Its bytes are kept so
        // the test can prove the processor did not redo that shot.
        File detected = album.listFiles((dir, name) -> name.endsWith("_quads.txt"))[0];
        byte[] detectedQuads = Files.readAllBytes(detected.toPath());
        // A new shot with no quads file, which is the only one the processor should detect.
        File shot = Library.newPhotoFile(album);
        Files.write(shot.toPath(), photoJpeg(Color.rgb(40, 90, 160)));
        // A one-element array lets the anonymous callback hand the terminated album back to the
        // test thread.
        File[] terminated = new File[1];
        AlbumProcessor processor = new AlbumProcessor(album, new AlbumProcessor.Callbacks() {
            @Override
            public void onProgress(String shortPhrase) {
            }

            @Override
            public void onTerminated(File albumFile) {
                terminated[0] = albumFile;
            }
        });

        // A request before the worker is ready does nothing, so it is repeated until the shot is done.
        File shotQuads = new File(shot.getPath().replace(".jpg", "_quads.txt"));
        await(() -> {
            processor.fixAlbum();
            return shotQuads.exists();
        });
        // One more request after the shot is done must not touch either quads file.
        processor.fixAlbum();
        // terminate is expected to end with onTerminated for the same album folder.
        processor.terminate();
        await(() -> terminated[0] != null);
        assertEquals(album, terminated[0]);
        assertArrayEquals(detectedQuads, Files.readAllBytes(detected.toPath()));
        // Exactly two quads files: the old one, unchanged, and the new shot's.
        assertEquals(2, album.listFiles((dir, name) -> name.endsWith("_quads.txt")).length);
    }

    @Test
    public void theCropAnimationOffersItsOptOutFromTheFourthShotOn() {
        MainActivity main = TestApp.start();
        Library.getDefaultUserPrefs().put("FancyAnim", true);
        CameraFancyAnimationView animation = new CameraFancyAnimationView(main, false);
        // Gives the animation a photo path, its frame rectangles and an anchor view; the file
        // itself need not exist for this test.
        animation.setPhoto(new File(main.getCacheDir(), "1.jpg").getPath(), new Rect(0, 100, 1080, 1540),
                new Rect(0, 100, 1080, 1540), new Rect(900, 1700, 1000, 1800), new View(main));
        animation.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        animation.layout(0, 0, 1080, 1920);
        // The opt-out sits 80 dp above the bottom. For example, at a density of 2.0 the tap lands
        // at y = 1920 - 160 = 1760.
        float optOutY = 1920 - 80 * main.getResources().getDisplayMetrics().density;

        Library.getDefaultUserPrefs().put("ShotsCount", 3);
        // Drawing first lays out the opt-out for the current ShotsCount. The tap afterwards hits
        // whatever that drawing placed there.
        animation.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        animation.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, optOutY, 0));
        // At 3 shots the tap hits nothing, so the animation keeps running.
        assertTrue(animation.isAnimRunning());

        Library.getDefaultUserPrefs().put("ShotsCount", 4);
        animation.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        animation.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, optOutY, 0));
        // From the fourth shot on, the tap stops the animation and stores FancyAnim as false.
        assertFalse(animation.isAnimRunning());
        assertFalse(Library.getDefaultUserPrefs().getBoolean("FancyAnim", true));
    }

    @Test
    public void theFilmAndThePhotoCameraEachReportAMissingCameraOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextureView texture = new TextureView(activity);
        // The texture view is given a surface so that either camera path has a preview target to
        // open into.
        texture.setSurfaceTexture(new SurfaceTexture(false));
        List<Object> errors = new ArrayList<>();
        // A dynamic proxy implements every callback method. Only onError's first argument is
        // recorded, so other callbacks are ignored.
        SnapshotTaker.Callbacks callbacks = (SnapshotTaker.Callbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SnapshotTaker.Callbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onError")) errors.add(args[0]);
                    return null;
                });

        SnapshotTaker taker = SnapshotTaker.newSnapshotTaker(texture, false, true, callbacks);
        // With these arguments the factory returns the camera2-based taker, and it reports DEVICE
        // once because no camera2 device is present.
        assertTrue(taker instanceof SnapshotTaker2);
        taker.resume(1080, 1440, SnapshotTaker.CameraPosition.BACK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(SnapshotTaker.CameraError.DEVICE), errors);

        // Removes the back camera registered in setUp, so the old Camera API also finds no device.
        ShadowCamera.clearCameraInfo();
        taker = SnapshotTaker.newSnapshotTaker(texture, false, false, callbacks);
        assertTrue(taker instanceof SnapshotTaker1);
        taker.resume(1080, 1440, SnapshotTaker.CameraPosition.BACK);
        shadowOf(Looper.getMainLooper()).idle();
        // The second taker adds exactly one more DEVICE error.
        assertEquals(Arrays.asList(SnapshotTaker.CameraError.DEVICE, SnapshotTaker.CameraError.DEVICE), errors);
    }

    /** The camera opened from My Albums, its permission request answered "deny". */
    @Test
    public void anInterruptedPermissionRequestCountsAsADenial() {
        cameraAnswering(true, true);

        assertEquals("Please grant the app permissions in order to continue",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** The camera's permission request is denied, or interrupted (no results) when interrupted. */
    private CameraXActivity cameraAnswering(boolean askAgain, boolean interrupted) {
        MainActivity main = TestApp.start();
        ((MyAlbumsController) main.getControllerStack().getTopController()).createAlbum();
        // Permission is not granted here, so the activity asks for it while starting up.
        CameraXActivity camera = Robolectric.buildActivity(CameraXActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The permission request is made on the main looper, so it must be drained before the
        // request can be read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The rationale flag chooses between the explanation dialog and the settings dialog after
        // a denial.
        shadowOf(camera.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, askAgain);
        // An interrupted request delivers empty permission and result arrays, which the activity
        // must treat as a denial.
        camera.onRequestPermissionsResult(request.requestCode, interrupted ? new String[0] : request.requestedPermissions,
                interrupted ? new int[0] : new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The camera stays open while the dialog waits for an answer; each caller then checks what
        // its answer leads to.
        assertFalse(camera.isFinishing());
        return camera;
    }

    private static Intent cameraIntent(File albumFile) {
        return new Intent(Application.get(), CameraXActivity.class).putExtra("AlbumFile", albumFile);
    }

    private static CameraXActivity startCamera(Intent intent) {
        return startCamera(Robolectric.buildActivity(CameraXActivity.class, intent));
    }

    /** Starts the camera activity with the camera permission granted and its preview surface up. */
    private static CameraXActivity startCamera(ActivityController<CameraXActivity> controller) {
        // Granting before setup means the activity never asks, so the preview can start at once.
        shadowOf(Application.get()).grantPermissions(Manifest.permission.CAMERA);
        CameraXActivity camera = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        surfaceUp(camera);
        return camera;
    }

    /** What the screen does for a shown TextureView: makes its surface and tells the listener. */
    private static void surfaceUp(CameraXActivity camera) {
        // Robolectric does not create the TextureView's surface, so this helper makes one.
        TextureView texture = (TextureView) liveView(camera).getTextureView();
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        // Calling the listener directly is what starts the preview. It uses the view's laid-out
        // size.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CameraLiveView liveView(CameraXActivity camera) {
        // Only valid while the camera controller is on top of the stack; with the tips screen
        // shown, the top view is not a CameraLiveView.
        return (CameraLiveView) camera.getControllerStack().getTopController().getView();
    }

    /** Tap and hold: the shutter is held until the shot is saved. */
    private static void pressShutter(CameraLiveView view) {
        View shutter = view.getBottomStrip().getCaptureButton();
        long now = SystemClock.uptimeMillis();
        // A down event without a matching up keeps the button held while the shot is saved.
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        CameraController controller = (CameraController) ((CameraXActivity) view.getContext()).getControllerStack().getTopController();
        await(() -> !controller.isTakingPicture());
        // The up event is stamped 500 ms after the down, so the touch reads as a press that ended.
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** An album folder holding one scanned shot. */
    private static File albumWithOnePhoto() {
        File album = TestApp.newAlbum(null);
        // Writes one shot into the new album folder.
        FileUtils.atomicWriteFile(photoJpeg(Color.rgb(200, 180, 60)), Library.newPhotoFile(album));
        // fixAlbum runs detection on that shot, which writes the _quads.txt file that
        // theAlbumProcessorDetectsOnlyShotsWithoutQuads relies on.
        Album.fixAlbum(Application.get(), album, false, false, null);
        return album;
    }

    /** The album screen on top of the main activity, loaded, once the camera (if any) has closed. */
    private static BaseAlbumController waitForAlbumScreen(MainActivity main, Activity camera) {
        // With camera null the activity check is skipped; the album screen must also have its
        // album loaded before it is returned.
        await(() -> (camera == null || camera.isFinishing())
                && main.getControllerStack().getTopController() instanceof AlbumController
                && ((BaseAlbumController) main.getControllerStack().getTopController()).getAlbum() != null);
        return (BaseAlbumController) main.getControllerStack().getTopController();
    }

    /** The text of the auto-disappearing popup on the activity, once it shows. */
    private static String waitForPopup(MainActivity main) {
        List<String> texts = new ArrayList<>();
        await("the popup", () -> {
            // The list is rebuilt on every poll, so texts from an earlier, partly built popup do
            // not linger.
            texts.clear();
            if (dialog(main, "DIALOG") != null) {
                texts.addAll(TestApp.texts(dialog(main, "DIALOG")));
                // Views without text add empty strings; dropping them leaves the message as the
                // first entry.
                texts.removeIf(String::isEmpty);
            }
            return !texts.isEmpty();
        });
        return texts.get(0);
    }

    /**
     * A picked document. The app names each copied photo by the millisecond, so its copy ends a few
     * milliseconds later, as a real photo's copy does.
     */
    private static Uri document(String name, byte[] jpeg) {
        Uri uri = Uri.parse("content://com.example.documents/" + name);
        shadowOf(Application.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg) {
            @Override
            public void close() {
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, since close cannot throw InterruptedException.
                    Thread.currentThread().interrupt();
                }
            }
        });
        return uri;
    }

    /** A shot of one photo (a coloured card with a stripe) lying on a light table. */
    private static byte[] photoJpeg(int color) {
        Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // A light table background makes the coloured card's edges easy to detect.
        canvas.drawColor(Color.rgb(235, 235, 230));
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(200, 120, 600, 480, paint);
        paint.setColor(Color.WHITE);
        // The white stripe gives the card inner detail so it does not read as a flat rectangle.
        canvas.drawRect(260, 200, 540, 260, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90; the bytes serve both as a camera frame and as an imported document.
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
