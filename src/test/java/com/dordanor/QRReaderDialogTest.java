/*
 * Tests the desktop-login QR reader opened from the profile, against the backend reached through
 * TestApp.backend. Before each test, a fake back camera is registered with Robolectric's camera2
 * shadows, the camera permission is granted and the app is started; after each test CameraX is
 * shut down. Each test opens the reader through the toolbar and the profile and taps OK. It then
 * waits for CameraX and calls analyze directly with frames built by frame, whose luminance plane
 * holds a QR code made with ZXing. Outcomes are read from the reader fragment going away, the
 * alert dialog shown and the code's UserId in the backend.
 */
package com.dordanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.awaitUser;
import static com.dordanor.TestApp.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.util.Size;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.dordanor.Account.AccountController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Views.Toolbar;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;

/**
 * Desktop access: the QR reader that the profile's QR button opens. The camera is a device:
 * Robolectric's camera2 shadows stand in for a back camera that CameraX binds, and the test hands
 * the analyzer the frames that camera would deliver.
 */
@RunWith(RobolectricTestRunner.class)
public class QRReaderDialogTest {

    /**
     * The size of every frame handed to analyze, and the larger of the two output sizes the fake
     * camera advertises.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private MainActivity mActivity;

    @Before
    public void start() throws Exception {
        TestApp.freshInstall(true);
        // Builds the characteristics that CameraX reads when it lists the device's cameras.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(back);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        // A sensor orientation of 90 matches the 90-degree rotation carried in each frame's
        // ImageInfo.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        // Offers two sizes, 640x480 and 320x240, each in the three formats listed below.
        for (Size size : new Size[] {new Size(WIDTH, HEIGHT), new Size(320, 240)}) {
            // YUV_420_888, PRIVATE (HAL 0x22) and JPEG (HAL blob 0x21)
            streams.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(0x22, size).addOutputSize(0x21, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        // The fake camera is registered under id "0".
        shadowOf((CameraManager) Application.get().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        // Granted so that OK can start the camera; one test denies the permission again before
        // tapping OK.
        shadowOf(Application.get()).grantPermissions(Manifest.permission.CAMERA);

        mActivity = TestApp.start();
        // Waits for a user id, which the backend later ties to the scanned code.
        awaitUser();
    }

    /** CameraX's provider is process-wide: it forgets this test's camera before the next test. */
    @After
    public void shutDownCameraX() throws Exception {
        // Shutdown is asynchronous, so the test waits on the returned future before the next test
        // builds its own camera.
        ListenableFuture<Void> shutdown = ProcessCameraProvider.getInstance(Application.get()).get().shutdownAsync();
        await(shutdown::isDone);
    }

    /** From My Albums: the profile button, then the profile's QR button. */
    private QRReaderDialog openFromProfile() {
        ((Toolbar) mActivity.findViewById(R.id.toolbar)).getRightViews().iterator().next().performClick();
        // Lets the account fragment be added before it is looked up by its tag.
        idle();
        // The profile's QR button is found by its QR_SCAN tag inside the account fragment's view.
        mActivity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG).getView().findViewWithTag("QR_SCAN").performClick();
        idle();
        return reader();
    }

    private QRReaderDialog reader() {
        // Returns null once the reader is dismissed; tests await this as the sign that a code was
        // handled.
        return (QRReaderDialog) mActivity.getSupportFragmentManager().findFragmentByTag("QR_READER");
    }

    private static void tapOk(QRReaderDialog reader) {
        reader.getView().findViewById(com.dordanor.base.R.id.okBtn).performClick();
        idle();
    }

    /** The camera delivers frames once CameraX is up and the reader has bound it. */
    private static void awaitCamera() {
        // Waits for CameraX's provider future, then idles so the reader can bind the camera on the
        // main looper.
        await(ProcessCameraProvider.getInstance(Application.get())::isDone);
        idle();
    }

    private static JSONObject backend(String path) throws Exception {
        return TestApp.backend(path, null, null);
    }

    /** A camera frame (YUV_420_888) that shows the QR code of the text on white. */
    private static ImageProxy frame(String text) throws Exception {
        // The code is rendered as a 300x300 module matrix, where a set bit means a dark pixel.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // The Y plane holds one byte per pixel, and 255 makes the whole frame white before the
        // code is drawn.
        byte[] luminance = new byte[WIDTH * HEIGHT];
        java.util.Arrays.fill(luminance, (byte) 255);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (code.get(x, y)) {
                    // Offsets of 170 and 90 centre the code: 640 - 300 = 340 splits into 170 on
                    // each side and 480 - 300 = 180 into 90. Module (0,0) lands at index 90 * 640
                    // + 170 = 57770.
                    luminance[(y + 90) * WIDTH + x + 170] = 0;
                }
            }
        }
        // In 4:2:0 layout each chroma plane is a quarter of the frame size (320x240 = 76800 bytes)
        // with a row stride of 320. The chroma planes stay zero; only the Y plane carries the
        // code.
        final Image.Plane[] planes = {plane(luminance, WIDTH), plane(new byte[WIDTH * HEIGHT / 4], WIDTH / 2), plane(new byte[WIDTH * HEIGHT / 4], WIDTH / 2)};
        final Image image = new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return WIDTH; }
            @Override public int getHeight() { return HEIGHT; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
        // The ImageInfo carries timestamp 0, rotation 90, an identity sensor-to-buffer matrix and
        // flash state 0.
        final ImageInfo info = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, 90, new Matrix(), 0);
        return new ImageProxy() {
            @Override public void close() { }
            @Override public Rect getCropRect() { return new Rect(0, 0, WIDTH, HEIGHT); }
            @Override public void setCropRect(Rect rect) { }
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getHeight() { return HEIGHT; }
            @Override public int getWidth() { return WIDTH; }
            // The proxy has no planes of its own; the pixel data is held in the Image returned by
            // getImage.
            @Override public PlaneProxy[] getPlanes() { return null; }
            @Override public ImageInfo getImageInfo() { return info; }
            @Override public Image getImage() { return image; }
        };
    }

    private static Image.Plane plane(final byte[] bytes, final int rowStride) {
        return new Image.Plane() {
            // A pixel stride of 1 means samples are packed, and the row stride equals that plane's
            // width.
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            // Each call wraps the same array in a new buffer positioned at 0, so repeated reads
            // start from the first byte.
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
        };
    }

    @Test
    public void aCodeWithTheAppsPrefixLogsTheDesktopInThroughTheBackend() throws Exception {
        // what the desktop page shows as a QR code
        String codeId = backend("qrcode/new").getString("CodeId");
        QRReaderDialog reader = openFromProfile();
        assertNotNull(reader);
        tapOk(reader);
        awaitCamera();

        // The text is the app's prefix followed by the code id, as the desktop page would show.
        reader.analyze(frame("Dordanor-QR: " + codeId));
        await(() -> reader() == null);
        // The backend now links the code to this app's user.
        assertEquals(CloudUploader.getInstance().getUserId(), backend("qrcode/" + codeId).getString("UserId"));
    }

    @Test
    public void anotherCodeIsPassedOverAndAnUnknownCodeShowsTheAppsMessage() throws Exception {
        QRReaderDialog reader = openFromProfile();
        tapOk(reader);
        awaitCamera();

        // The prefix appears only in the middle of this text; the reader must stay open and show
        // no alert.
        reader.analyze(frame("https://example.com/Dordanor-QR: 123"));
        // A skipped code produces no event to wait for, so a fixed 300 ms sleep plus an idle gives
        // any handling time to run before the checks.
        Thread.sleep(300);
        idle();
        assertNotNull(reader());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        reader.analyze(frame("Dordanor-QR: no-such-code"));
        // For an unknown code the reader closes and an alert appears.
        await(() -> reader() == null && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No internet", message.getText().toString());
    }

    @Test
    public void okBeforeTheCameraMayBeUsedIsKeptUntilItIsGranted() throws Exception {
        // Denied, so tapping OK cannot open the camera yet.
        shadowOf(Application.get()).denyPermissions(Manifest.permission.CAMERA);
        String codeId = backend("qrcode/new").getString("CodeId");
        QRReaderDialog reader = openFromProfile();
        tapOk(reader);

        shadowOf(Application.get()).grantPermissions(Manifest.permission.CAMERA);
        // Calls the reader's result callback as the system would, with request code 1662 and the
        // camera granted.
        reader.onRequestPermissionsResult(1662, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        awaitCamera();
        reader.analyze(frame("Dordanor-QR: " + codeId));
        await(() -> reader() == null);
        // A non-null UserId shows that the OK tapped before the grant still led to the login.
        assertFalse(backend("qrcode/" + codeId).isNull("UserId"));
    }
}
