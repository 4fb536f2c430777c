/*
 * Tests the "Search or select photos" screen over albums that the app scans from shots on a fresh
 * install. Albums are built first, then `openSelectPhotos` starts the app, taps the screen's entry
 * and keeps its controller in `mScreen`. The helpers read the results `RecyclerView`: rows with a
 * title are album headers, and rows with `R.id.photo` are photo cells that carry their
 * `AnnotatedQuad` as a tag. Dialogs and buttons are driven through `TestApp`'s tap helpers. Native
 * graphics mode lets the collage test decode the saved image's real size.
 */
package com.dordanor.MultiSelect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.awaitStarted;
import static com.dordanor.TestApp.click;
import static com.dordanor.TestApp.find;
import static com.dordanor.TestApp.idle;
import static com.dordanor.TestApp.savedPictures;
import static com.dordanor.TestApp.tap;
import static com.dordanor.TestApp.tapTag;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Application;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.SingleShot.ShareSinglePhotoController;
import com.dordanor.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The "Search or select photos" screen, as a user reaches it from the My Albums header, over
 * albums that the app's own scan made from shots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectPhotosJobsTest {

    private MainActivity mActivity;
    private SelectPhotosActionController mScreen;

    @Before
    public void freshInstall() throws Exception {
        TestApp.freshInstall(false);
    }

    @Test
    public void theSearchFindsAlbumsByTitlePlaceAndYearAndPhotosByNames() throws Exception {
        NSDictionary summer = new NSDictionary();
        summer.put("Year", 1984);
        summer.put("ToYear", 1986);
        NSDictionary place = new NSDictionary();
        place.put("name", "Rimini");
        summer.put("Place", place);
        // Summer spans 1984 to 1986 and has the place Rimini. Grandma has no year, and its first
        // photo names the friend "Ann".
        album("Summer", 2, summer, null);
        NSDictionary ann = new NSDictionary();
        NSDictionary name = new NSDictionary();
        name.put("name", "Ann");
        ann.put("Friends", new NSArray(name));
        album("Grandma", 2, new NSDictionary(), ann);
        openSelectPhotos();

        // The lowercase "rimini" finds the album's place, and the subtitle joins years, place and
        // photo count.
        search("rimini");
        assertEquals(List.of("Summer", "1984 - 1986 ・ Rimini ・ 2 photos"), results());
        // 1985 is not stored anywhere, but it lies inside Summer's 1984–1986 range.
        search("1985");
        assertEquals(List.of("Summer", "1984 - 1986 ・ Rimini ・ 2 photos"), results());
        // "Ann" is named only on Grandma's first photo, so the result shows Grandma with one
        // photo, not both.
        search("ann");
        assertEquals(List.of("Grandma", "Unknown year ・ 1 photo"), results());
        // The two comma-separated terms give Grandma with both photos, even though it has no year
        // for 1990 to match.
        search("grandma, 1990");
        assertEquals(List.of("Grandma", "Unknown year ・ 2 photos"), results());
    }

    @Test
    public void aPhotoSelectedThereIsEditedSavedAndShared() throws Exception {
        album("Summer", 2, new NSDictionary(), null);
        openSelectPhotos();
        // The storage write permission is granted before "Save" is tapped.
        shadowOf(Application.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<View> cells = cells();
        cells.get(1).performClick();
        // The photo's quad is read from the cell's tag, so its file can be checked after the edit.
        AnnotatedQuad photo = (AnnotatedQuad) cells.get(1).getTag(R.id.photo);
        assertTrue(texts().contains("1 photo selected"));

        click(find(screen(), "Edit"));
        // The TITLE dialog is opened, "Pier" is typed and saved, and then SAVE commits the edit.
        dialogTap("TITLE");
        ((EditText) dialog("TITLE").findViewById(R.id.text)).setText("Pier");
        dialog("TITLE").findViewById(R.id.save).performClick();
        idle();
        dialogTap("SAVE");
        List<AnnotatedQuad> quads = new ArrayList<>();
        // The quad file is parsed again, and the photo at its inner index must now have the title
        // "Pier", which proves the edit reached disk.
        AnnotatedQuad.quadsFromFile(new File(photo.getQuadFile()), quads, null);
        assertEquals("Pier", quads.get(photo.getInnerPhotoIndex()).getMetadata().get("Title").toJavaObject());

        click(find(screen(), "Save"));
        // The save is made locally and without metadata. The "Saved" text is awaited, and exactly
        // one picture must then be saved.
        dialogTap("LOCAL");
        dialogTap("NOMETA");
        await(() -> texts().contains("Saved"));
        assertEquals(1, savedPictures().size());

        click(find(screen(), "Share"));
        assertTrue(texts().contains("Share photo via"));
        click(find(screen(), "More"));
        // "More" starts a chooser. Its wrapped send intent must carry one stream URI under the
        // "com.dordanor.provider" authority.
        Intent chooser = awaitStarted(mActivity);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals("com.dordanor.provider", files.get(0).getAuthority());
    }

    @Test
    public void sharingPhotosOfMoreThanTenAlbumsIsRefusedWithTheAppsMessage() throws Exception {
        // Eleven albums of one photo each put the selection one album over the limit of ten.
        for (int i = 0; i < 11; i++) {
            album("Album " + i, 1, new NSDictionary(), null);
        }
        openSelectPhotos();
        RecyclerView recycler = screen().findViewById(R.id.recycler_view);
        // Not every row fits on screen, so each position is scrolled into view and laid out before
        // its holder is read. Rows without a photo view are skipped, and the loop starts at
        // position 1.
        for (int position = 1; position < recycler.getAdapter().getItemCount(); position++) {
            recycler.scrollToPosition(position);
            idle();
            View cell = recycler.findViewHolderForAdapterPosition(position).itemView;
            if (cell.findViewById(R.id.photo) != null) {
                cell.performClick();
            }
        }
        assertTrue(texts().contains("11 photos selected"));
        click(find(screen(), "Share"));
        click(find(screen(), "More"));

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("You can share from up to 10 albums at a time.", message.getText().toString());
        // Only the limit dialog appears, and no activity is started.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void photosOfTwoAlbumsMakeACollage() throws Exception {
        TestApp.album("Summer 1985", 2);
        TestApp.album("Grandma", 1);
        openSelectPhotos();
        // All three photos must be shown before clicking, because `cells` sees only rows that are
        // laid out.
        awaitAllPhotos();
        List<View> photos = cells();
        for (View photo : photos) {
            photo.performClick();
        }
        assertTrue(texts().contains("3 photos selected"));
        tap(mActivity, "Collage");
        await("the collage", () -> mActivity.getControllerStack().getTopController() instanceof ShareSinglePhotoController);

        // The collage is read back from "collage/collage_new.jpg" in the external cache. For these
        // three photos it must measure 1000 by 735.
        Bitmap collage = BitmapFactory.decodeFile(new File(mActivity.getExternalCacheDir(), "collage/collage_new.jpg").getPath());
        assertEquals(1000, collage.getWidth());
        assertEquals(735, collage.getHeight());
    }

    @Test
    public void deletingAPhotoFoundBySearchDeletesThatPhoto() throws Exception {
        // the newest album is listed first, so the album searched for is not
        File grandma = TestApp.album("Grandma", 2);
        File summer = TestApp.album("Summer 1985", 3);
        openSelectPhotos();
        awaitAllPhotos();
        EditText search = mActivity.findViewById(R.id.search_box);
        search.setText("grandma");
        // The search must leave Grandma's two photos. The second cell is then chosen and deleted
        // through More, Delete and "Delete photo".
        await("the search's result", () -> cells().size() == 2);
        AnnotatedQuad chosen = (AnnotatedQuad) cells().get(1).getTag(R.id.photo);
        cells().get(1).performClick();
        tap(mActivity, "More");
        tap(mActivity, "Delete");
        tap(mActivity, "Delete photo");

        // Grandma's folder must keep one quad, which is not the chosen one, while Summer's three
        // quads stay untouched.
        List<AnnotatedQuad> left = Album.parseDirectory(grandma).getQuads();
        assertEquals(1, left.size());
        assertTrue(!left.get(0).getExtractedFile().equals(chosen.getExtractedFile()));
        assertEquals(3, Album.parseDirectory(summer).getQuads().size());
        // The screen must show only the remaining photo, along with "Deleted" and the "Select
        // photos" text.
        assertEquals(1, cells().size());
        assertEquals(left.get(0).getExtractedFile(), ((AnnotatedQuad) cells().get(0).getTag(R.id.photo)).getExtractedFile());
        assertTrue(texts().contains("Deleted"));
        assertTrue(texts().contains("Select photos"));
    }

    // ---- helpers

    private void openSelectPhotos() throws Exception {
        mActivity = TestApp.start();
        // Home content appears asynchronously, so the entry is awaited before it is looked up
        // again and clicked.
        await(() -> find(mActivity.getWindow().getDecorView(), "Search or select photos") != null);
        click(find(mActivity.getWindow().getDecorView(), "Search or select photos"));
        // The screen's controller is kept, because `screen()` and every helper read views through
        // it.
        mScreen = (SelectPhotosActionController) mActivity.getControllerStack().getTopController();
    }

    private void search(String text) throws Exception {
        ((EditText) screen().findViewById(R.id.search_box)).setText(text);
        // The wait lasts until a result row is present and the no-results text is gone. That text
        // must keep its typographic apostrophe to match. `idle(2000)` then lets the list settle
        // before it is read.
        await(() -> !results().isEmpty() && !results().contains("Sorry, we couldn’t find any relevant results."));
        idle(2000);
    }

    /** The album titles and their lines that the results show. */
    private List<String> results() {
        List<String> texts = new ArrayList<>();
        View recycler = screen().findViewById(R.id.recycler_view);
        // Only attached children are read, so `results` sees visible rows only. Each header adds
        // two entries, its title and then its subtitle.
        for (int i = 0; i < ((ViewGroup) recycler).getChildCount(); i++) {
            View row = ((ViewGroup) recycler).getChildAt(i);
            if (row.findViewById(R.id.title) != null) {
                texts.add(((TextView) row.findViewById(R.id.title)).getText().toString());
                texts.add(((TextView) row.findViewById(R.id.subtitle)).getText().toString());
            }
        }
        return texts;
    }

    /** The photo cells of the results. */
    private List<View> cells() {
        List<View> cells = new ArrayList<>();
        ViewGroup recycler = screen().findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // A child counts as a photo cell only if it contains `R.id.photo`, which leaves header
            // rows out.
            if (recycler.getChildAt(i).findViewById(R.id.photo) != null) {
                cells.add(recycler.getChildAt(i));
            }
        }
        return cells;
    }

    /** Waits until the screen shows every photo of the library (a few: they all fit on it). */
    private void awaitAllPhotos() {
        int total = 0;
        // The expected count is the sum of quads over every album folder in the default library.
        for (File album : Library.getDefault().listAlbums(false)) {
            total += Album.parseDirectory(album).getQuads().size();
        }
        // The total is copied into a final local so that the lambda can capture it.
        int all = total;
        await("the albums' photos", () -> cells().size() == all);
    }

    private List<String> texts() {
        return TestApp.texts(mActivity);
    }

    private View dialog(String tag) {
        return TestApp.dialog(mActivity, tag);
    }

    private void dialogTap(String tag) {
        tapTag(mActivity, tag);
    }

    private View screen() {
        return mScreen.getView();
    }

    /** An album of one shot per photo, scanned; its details and the first photo's, when given. */
    private static File album(String title, int photos, NSDictionary details, NSDictionary firstPhoto) throws Exception {
        File album = TestApp.album(title, photos);
        // The given dictionary is modified: the title is put into it before it is saved as the
        // album's metadata.
        details.put("Title", title);
        Album.saveMetadata(album.getPath(), details);
        if (firstPhoto != null) {
            TestApp.describeFirstPhoto(album, firstPhoto);
        }
        return album;
    }
}
