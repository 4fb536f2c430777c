package com.dordanor.MultiSelect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.await;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.TestApp;
import com.dordanor.SingleShot.ShareSinglePhotoController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Collage and Delete actions of the "Search or select photos" screen, reached from the My
 * Albums header, on albums made by the app's own scan of drawn shots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectPhotosActionsTest {

    private MainActivity mActivity;
    private SelectPhotosActionController mScreen;

    @Before
    public void freshInstall() throws Exception {
        TestApp.freshInstall(false);
    }

    @Test
    public void photosOfTwoAlbumsMakeACollage() throws Exception {
        TestApp.album("Summer 1985", 2);
        TestApp.album("Grandma", 1);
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
        File grandma = TestApp.album("Grandma", 2);
        File summer = TestApp.album("Summer 1985", 3);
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

    /** Starts the app (the onboarding already shown) and opens the search screen from My Albums. */
    private void start() throws Exception {
        mActivity = TestApp.start();
        tap("Search or select photos");
        await("the screen", () -> top() instanceof SelectPhotosActionController);
        mScreen = (SelectPhotosActionController) top();
        await("the albums' photos", () -> photoCells().size() == total());
    }

    private int total() {
        int total = 0;
        for (File album : Library.getDefault().listAlbums(false)) {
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

    private void tap(String text) {
        TestApp.tap(mActivity, text);
    }

    private List<String> texts() {
        return TestApp.texts(mActivity);
    }
}
