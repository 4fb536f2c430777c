/*
 * Drives the running app under Robolectric with native graphics. It builds album folders of drawn
 * shots, opens one from the My Albums screen by clicking its tile, and steps the main looper while
 * the loading screen reports detection and cropping. Results are read back through the
 * AlbumController's Album and the files it names, with crop sizes taken from the written JPEGs.
 * The last test calls Album.fixAlbum directly to see how it stops on cancellation and on a file
 * that is not an image.
 */
package com.dordanor.Content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.find;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dordanor.Album.AlbumController;
import com.dordanor.Application;
import com.dordanor.Controller;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An album folder of shots (photos lying on a plain surface) opened from My Albums is scanned
 * behind the loading screen, through the real DordanorApplication and MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumScanningTest {

    /**
     * The album folder of the current test, set by album() before any shot is made.
     */
    private File mAlbum;

    @Before
    public void freshInstall() throws Exception {
        TestApp.freshInstall(false);
    }

    private void album(String title) {
        mAlbum = TestApp.newAlbum(title);
    }

    /** A 1200x900 shot of the photos (white-edged, coloured) on a dark plain surface. */
    private File shot(RectF... photos) throws Exception {
        // Angle 0, so each photo is drawn upright at its RectF in the 1200x900 shot.
        return TestApp.shot(Library.newPhotoFile(mAlbum), 0, Color.rgb(140, 180, 220), photos);
    }

    private MainActivity openFromMyAlbums(String title) {
        MainActivity activity = TestApp.start();
        // find returns the view showing the title. Walking up to the first ancestor with a click
        // listener reaches the tile itself, since the label need not be clickable.
        View tile = find(activity.getWindow().getDecorView(), title);
        while (!tile.hasOnClickListeners()) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        return activity;
    }

    private static Controller top(MainActivity activity) {
        return activity.getControllerStack().getTopController();
    }

    private static void assertSize(int width, int height, String file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        // Allows 4% either way; for example, 600 passes for anything from 576 to 624.
        assertEquals(file, width, options.outWidth, width * 0.04);
        assertEquals(file, height, options.outHeight, height * 0.04);
    }

    @Test
    public void anAlbumOfShotsShowsDetectingAndCroppingThenEachPhotoCroppedOut() throws Exception {
        album("Shoebox");
        // found before, its crop lost (as after a restore): it is only cropped
        File found = shot(new RectF(300, 200, 900, 600));
        AnnotatedQuad.saveQuadsToFile(new File(found.getPath().replace(".jpg", "_quads.txt")),
                Arrays.asList(AnnotatedQuad.fromPoints(250, 167, 750, 167, 750, 500, 250, 500)));
        shot(new RectF(400, 150, 800, 750));
        // a shot with no photo in it
        shot();

        MainActivity activity = openFromMyAlbums("Shoebox");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Insertion order keeps each distinct label text once, in the order it was shown.
        Set<String> shown = new LinkedHashSet<>();
        boolean loading = false;
        // A 60-second wall-clock limit, so a scan that never ends fails the asserts instead of
        // hanging.
        long end = System.currentTimeMillis() + 60000;
        // Stops only after the loading screen has been seen, the looper has nothing queued, and
        // the top screen has changed away from loading.
        while (System.currentTimeMillis() < end && !(loading && looper.isIdle() && !(top(activity) instanceof LoadingController))) {
            // Background work posts to the main looper; while the looper is idle, the loop waits
            // briefly instead of spinning.
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            if (top(activity) instanceof LoadingController) {
                loading = true;
                // Records the loading label after each task, so every stage text it passes through
                // is captured.
                shown.add(((TextView) top(activity).getView().findViewById(R.id.label)).getText().toString());
            }
        }
        // Runs whatever is still queued on the main looper before the results are read.
        looper.idle();

        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith("Detecting")));
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith("Cropping")));
        Album album = ((AlbumController) top(activity)).getAlbum();
        // The shot with no photo adds none, leaving two.
        assertEquals(2, album.getQuads().size());
        assertFalse(album.getNeedsFixing());
        // Crops follow the drawn photos: 900-300 by 600-200 is 600x400, and 800-400 by 750-150 is
        // 400x600.
        assertSize(600, 400, album.getQuads().get(0).getExtractedFile());
        assertSize(400, 600, album.getQuads().get(1).getExtractedFile());
        // The thumbnail is 256 wide, with a height of 256*400/600, about 171.
        assertSize(256, 171, album.getQuads().get(0).getExtractedThumbFile());

        activity.onBackPressed();
        // The count on the tile updates after returning, so the test waits for it.
        await("the tile's new count", () -> find(activity.getWindow().getDecorView(), "Shoebox\n2 photos") != null);
        assertEquals("Shoebox\n2 photos", find(activity.getWindow().getDecorView(), "Shoebox").getText().toString());
    }

    @Test
    public void backDuringTheLoadingScreenKeepsTheAlbumScreenWhichThenShowsThePhotos() throws Exception {
        album("Attic");
        for (int i = 0; i < 4; i++) {
            shot(new RectF(300, 200, 900, 600));
        }
        MainActivity activity = openFromMyAlbums("Attic");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Back is pressed only once the loading screen is on top.
        await("the loading screen", () -> top(activity) instanceof LoadingController);

        activity.onBackPressed();
        looper.idle();
        // After back, the album screen is on top; the await polls until its Album reports that no
        // fixing is needed.
        AlbumController albumController = (AlbumController) top(activity);
        await("the album fixed", () -> !albumController.getAlbum().getNeedsFixing());

        // The album screen is still on top once the photos are in.
        assertEquals(albumController, top(activity));
        assertEquals(4, albumController.getAlbum().getQuads().size());
    }

    @Test
    public void fixingEndsWhenCancelledAndWhenAShotCannotBeDecoded() throws Exception {
        album("Drawer");
        File good = shot(new RectF(300, 200, 900, 600));
        File broken = Library.newPhotoFile(mAlbum);
        // A photo file holding text, which cannot be decoded as an image.
        FileUtils.storeString("not a picture", broken);
        Album.ProgressListener cancelled = new Album.ProgressListener() {
            @Override
            public boolean shouldCancel() {
                // Asks to stop at once.
                return true;
            }

            @Override
            public void onProgress(ProgressStage stage, float progress) {
            }
        };

        // With cancellation requested, even the good shot gets no quads file.
        Album.fixAlbum(Application.get(), mAlbum, false, true, cancelled);
        assertFalse(new File(good.getPath().replace(".jpg", "_quads.txt")).exists());

        // A null listener runs to the end. The good shot is processed and the broken one is
        // skipped without a quads file, so the album still needs fixing.
        Album.fixAlbum(Application.get(), mAlbum, false, true, null);
        Album album = Album.parseDirectory(mAlbum);
        assertEquals(1, album.getQuads().size());
        assertEquals(good, album.getQuads().get(0).getShotFile());
        assertFalse(new File(broken.getPath().replace(".jpg", "_quads.txt")).exists());
        assertTrue(album.getNeedsFixing());
    }
}
