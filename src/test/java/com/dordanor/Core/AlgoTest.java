/*
 * Draws test shots under Robolectric's native graphics, runs Algo.processPhoto on each, and reads
 * back through AnnotatedQuad the quads file it leaves beside the shot. Expected corners are the
 * drawn rectangles turned about their centres and scaled into quad space, then compared within 4
 * units. The tests check a turned photo's corners and upright crops, the order and choice of two
 * photos with and without justOne, and that a shot with nothing in it still gets a quads file but
 * no crop.
 */
package com.dordanor.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.TestApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo detector (Algo.processPhoto) on shots of one, two and no photos on a plain surface,
 * and what it writes beside the shot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlgoTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void freshInstall() throws Exception {
        TestApp.freshInstall(false);
    }

    /** A 1200x900 shot; each photo is drawn turned by degrees about its centre. */
    private File shot(float degrees, RectF... photos) throws Exception {
        // The nano-time name keeps shots apart and ends in .jpg, which detect replaces to find the
        // quads file.
        return TestApp.shot(new File(mFolder.getRoot(), "Photo" + System.nanoTime() + ".jpg"), degrees, Color.rgb(200, 120, 90), photos);
    }

    private static List<AnnotatedQuad> detect(File shot, boolean justOne) {
        // Results are written beside the shot and then read from its _quads.txt file, so a second
        // call on the same shot reads that call's quads.
        Algo.processPhoto(shot, new Algo.ProcessingInfo(), false, justOne, 1.0);
        List<AnnotatedQuad> quads = new ArrayList<>();
        AnnotatedQuad.quadsFromFile(new File(shot.getPath().replace(".jpg", "_quads.txt")), quads, null);
        return quads;
    }

    /** The quad's corners, clockwise from the top-left, are those of the photo, in quad space. */
    private static void assertCorners(RectF photo, float degrees, Quad quad) {
        // Top-left, top-right, bottom-right and bottom-left of the unturned rectangle.
        float[] expected = {photo.left, photo.top, photo.right, photo.top, photo.right, photo.bottom, photo.left, photo.bottom};
        Matrix m = new Matrix();
        m.setRotate(degrees, photo.centerX(), photo.centerY());
        // Turns in shot pixels first, then scales from the shot's 1200-pixel width into quad
        // space.
        m.postScale(Quad.QUAD_SPACE / 1200f, Quad.QUAD_SPACE / 1200f);
        m.mapPoints(expected);
        int[] found = {quad.x1, quad.y1, quad.x2, quad.y2, quad.x3, quad.y3, quad.x4, quad.y4};
        for (int i = 0; i < 8; i++) {
            // Each coordinate may be off by up to 4 quad-space units.
            assertEquals("corner value " + i, expected[i], found[i], 4);
        }
    }

    private static BitmapFactory.Options bounds(String file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        return options;
    }

    @Test
    public void aTurnedPhotoIsFoundAtItsCornersAndCroppedUprightInAllSizes() throws Exception {
        RectF photo = new RectF(300, 250, 900, 650);
        File shot = shot(8, photo);
        List<AnnotatedQuad> quads = detect(shot, false);

        assertEquals(1, quads.size());
        assertCorners(photo, 8, quads.get(0));
        // The shot's thumbnail is 1000 pixels wide.
        assertEquals(1000, bounds(shot.getPath().replace(".jpg", "_thumb.jpg")).outWidth);
        BitmapFactory.Options cropped = bounds(quads.get(0).getExtractedFile());
        // The upright crop keeps the photo's own 600x400 size, within 20 and 14 pixels.
        assertEquals(600, cropped.outWidth, 20);
        assertEquals(400, cropped.outHeight, 14);
        assertEquals(256, bounds(quads.get(0).getExtractedThumbFile()).outWidth);
        Bitmap crop = BitmapFactory.decodeFile(quads.get(0).getExtractedFile());
        // its white edge (less red once the photo's red cast is taken out), not the dark surface,
        // runs along the crop's sides
        assertTrue(Color.green(crop.getPixel(8, cropped.outHeight / 2)) > 200);
        assertTrue(Color.green(crop.getPixel(cropped.outWidth - 8, 8)) > 200);
    }

    @Test
    public void twoPhotosAreFoundInReadingOrderAndJustOneKeepsTheLarger() throws Exception {
        RectF left = new RectF(100, 150, 500, 700);
        RectF right = new RectF(650, 250, 1100, 600);
        // The right photo is drawn first, yet the quads come back left then right.
        File shot = shot(0, right, left);

        List<AnnotatedQuad> quads = detect(shot, false);
        assertEquals(2, quads.size());
        assertCorners(left, 0, quads.get(0));
        assertCorners(right, 0, quads.get(1));

        // With justOne, the left photo wins: 400x550 is 220000 square pixels against 157500 for
        // 450x350.
        quads = detect(shot, true);
        assertEquals(1, quads.size());
        assertCorners(left, 0, quads.get(0));
    }

    @Test
    public void aShotWithNoPhotoGetsItsQuadsFileWithNoQuadsAndNoCrop() throws Exception {
        // A 20x20 patch at the centre, which is not reported as a photo.
        File shot = shot(0, new RectF(590, 440, 610, 460));

        assertTrue(detect(shot, false).isEmpty());
        assertTrue(new File(shot.getPath().replace(".jpg", "_quads.txt")).exists());
        // the shot, its thumbnail and its quads file
        assertEquals(3, mFolder.getRoot().list().length);
    }
}
