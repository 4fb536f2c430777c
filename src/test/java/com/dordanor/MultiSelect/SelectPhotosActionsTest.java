package com.dordanor.MultiSelect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSDictionary;
import com.dordanor.Application;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.Core.FileUtils;
import com.dordanor.MainActivity;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.R;
import com.dordanor.SingleShot.ShareSinglePhotoController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Collage and Delete actions of the "Search or select photos" screen, reached from the My
 * Albums header, on albums made by the app's own scan of drawn shots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectPhotosActionsTest {

    private final List<File> mAlbums = new ArrayList<>();
    private MainActivity mActivity;
    private SelectPhotosActionController mScreen;

    @After
    public void deleteAlbums() {
        for (File album : mAlbums) {
            FileUtils.deleteFile(album, true);
        }
    }

    @Test
    public void photosOfTwoAlbumsMakeACollage() throws Exception {
        album("Summer 1985", 2);
        album("Grandma", 1);
        start();
        List<View> photos = photoCells();
        for (View photo : photos) {
            photo.performClick();
        }
        assertTrue(texts().contains("3 photos selected"));
        tap("Collage");
        await("the collage", () -> top() instanceof ShareSinglePhotoController);

        Bitmap collage = BitmapFactory.decodeFile(new File(mActivity.getExternalCacheDir(), "collage/collage_new.jpg").getPath());
        assertEquals(1000, collage.getWidth());
        assertEquals(735, collage.getHeight());
    }

    @Test
    public void deletingAPhotoFoundBySearchDeletesThatPhoto() throws Exception {
        // the newest album is listed first, so the album searched for is not
        File grandma = album("Grandma", 2);
        File summer = album("Summer 1985", 3);
        start();
        EditText search = mActivity.findViewById(R.id.search_box);
        search.setText("grandma");
        await("the search's result", () -> photoCells().size() == 2);
        AnnotatedQuad chosen = (AnnotatedQuad) photoCells().get(1).getTag(R.id.photo);
        photoCells().get(1).performClick();
        tap("More");
        tap("Delete");
        tap("Delete photo");

        List<AnnotatedQuad> left = Album.parseDirectory(grandma).getQuads();
        assertEquals(1, left.size());
        assertTrue(!left.get(0).getExtractedFile().equals(chosen.getExtractedFile()));
        assertEquals(3, Album.parseDirectory(summer).getQuads().size());
        assertEquals(1, photoCells().size());
        assertEquals(left.get(0).getExtractedFile(), ((AnnotatedQuad) photoCells().get(0).getTag(R.id.photo)).getExtractedFile());
        assertTrue(texts().contains("Deleted"));
        assertTrue(texts().contains("Select photos"));
    }

    // ---- helpers

    /** An album folder with one shot per photo (a photo on a plain background), scanned. */
    private File album(String title, int photos) throws Exception {
        File album = Library.getDefault().newAlbumFile();
        album.mkdirs();
        mAlbums.add(album);
        for (int i = 0; i < photos; i++) {
            Bitmap shot = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.DKGRAY);
            Paint paint = new Paint();
            paint.setColor(Color.rgb(230, 200, 150));
            new Canvas(shot).drawRect(80, 100, 320, 400, paint);
            File file = Library.newPhotoFile(album);
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // native JPEG decoding is first used here, on one thread
            BitmapFactory.decodeFile(file.getPath());
            Thread.sleep(2);
        }
        NSDictionary details = new NSDictionary();
        details.put("Title", title);
        Album.saveMetadata(album.getPath(), details);
        Album.fixAlbum(Application.get(), album, false, true, null);
        return album;
    }

    /** Starts the app (the onboarding already shown) and opens the search screen from My Albums. */
    private void start() throws Exception {
        Library.getDefaultUserPrefs().put(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, 1);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        tap("Search or select photos");
        await("the screen", () -> top() instanceof SelectPhotosActionController);
        mScreen = (SelectPhotosActionController) top();
        await("the albums' photos", () -> photoCells().size() == total());
    }

    private int total() {
        int total = 0;
        for (File album : mAlbums) {
            total += Album.parseDirectory(album).getQuads().size();
        }
        return total;
    }

    private Controller top() {
        return mActivity.getControllerStack().getTopController();
    }

    /** The photo cells on the screen, in the grid's order. */
    private List<View> photoCells() {
        List<View> cells = new ArrayList<>();
        RecyclerView recycler = mScreen.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (recycler.getChildAt(i).getTag(R.id.photo) != null) {
                cells.add(recycler.getChildAt(i));
            }
        }
        return cells;
    }

    /** Taps the clickable view that shows text, on the screen or in a dialog. */
    private void tap(String text) {
        for (View root : roots()) {
            View found = find(root, text);
            if (found != null) {
                while (!found.hasOnClickListeners()) {
                    found = (View) found.getParent();
                }
                found.performClick();
                idle();
                return;
            }
        }
        fail("Nothing shows " + text + " in " + texts());
    }

    private static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialogs' views first (they are above the screen), then the activity's window. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null) {
                roots.add(fragment.getView());
            }
        }
        roots.add(mActivity.getWindow().getDecorView());
        return roots;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            texts(root, texts);
        }
        return texts;
    }

    private static void texts(View view, List<String> out) {
        if (view.isShown() && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Runs the main looper until condition holds. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
