/*
 * Robolectric tests that drive the album screen through the real MainActivity, each one acting as
 * a user would. Every test first calls openAlbum, which builds an album of cropped photos on disk
 * with TestApp, starts the app, waits for the album's tile and taps it. Only then do the helpers
 * that read mActivity work. The test then taps grid items, toolbar tiles and tagged dialog items.
 * It checks what was written to the quads files, the album's metadata file, the saved pictures and
 * the prefs, or which intent was started. Details are always read back from disk rather than from
 * the in-memory quads.
 */
package com.dordanor.Album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.alertMessage;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.awaitStarted;
import static com.dordanor.TestApp.click;
import static com.dordanor.TestApp.dialog;
import static com.dordanor.TestApp.find;
import static com.dordanor.TestApp.idle;
import static com.dordanor.TestApp.savedPictures;
import static com.dordanor.TestApp.tapTag;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.Account.AccountController;
import com.dordanor.Application;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.MainActivity;
import com.dordanor.TestApp;
import com.dordanor.Metadata.Controllers.PhotoDetailsController;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.SingleShot.ExtractedPhotoView;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Toolbar;
import com.dordanor.base.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The photo jobs of the album screen, run as a user reaches it: My Albums, the album's tile, then
 * the album of three photos that the app's own scan cropped from three shots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumPhotoJobsTest {

    /**
     * Set only by openAlbum; tile, texts, dialogView, memoTap, dialogTap and awaitShare all read
     * it, so they fail if called before an album is opened.
     */
    private MainActivity mActivity;

    @Before
    public void freshInstall() throws Exception {
        // Every test starts from a fresh install made with false; the link-sharing test repeats it
        // with true before building its album.
        TestApp.freshInstall(false);
    }

    @Test
    public void aTappedPhotoOpensFullScreenSwipesToTheNextAndBackShrinksItToItsTile() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        GridView grid = album.getGridView();
        // Outside select mode a plain tap opens the viewer rather than selecting, so the viewer
        // becomes the top controller.
        grid.getItemViewAtPosition(0).performClick();
        idle();

        ExtractedPhotoController viewer = (ExtractedPhotoController) mActivity.getControllerStack().getTopController();
        ViewPager pager = find(viewer.getView(), ViewPager.class);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(3, pager.getAdapter().getCount());
        // Paging to item 1 must move the viewer's own photo index too, not just the pager's.
        pager.setCurrentItem(1);
        idle();
        assertEquals(1, ((ExtractedPhotoView) viewer.getView()).getPhotoIndex());

        // Back pops only the viewer; assertSame proves the very same album controller is shown
        // again, not a rebuilt one.
        mActivity.onBackPressed();
        idle();
        assertSame(album, mActivity.getControllerStack().getTopController());
    }

    @Test
    public void manageAndALongPressEnterSelectModeAndSelectAllCountsEveryPhoto() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        // Manage enters select mode with nothing selected, so the next plain tap toggles a
        // selection instead of opening the viewer, and the label switches from plural to "1
        // photo".
        tile("Manage");
        assertTrue(texts().contains("0 photos selected"));
        album.getGridView().getItemViewAtPosition(1).performClick();
        idle();
        assertTrue(texts().contains("1 photo selected"));
        album.selectAllPhotos();
        idle();
        assertTrue(texts().contains("3 photos selected"));

        // Back leaves select mode and drops the earlier selection: after the long press only quad
        // 2 is selected, not photos 1 and 2 or all three.
        mActivity.onBackPressed();
        idle();
        album.getGridView().getItemViewAtPosition(2).performLongClick();
        idle();
        assertTrue(texts().contains("1 photo selected"));
        assertEquals(List.of(album.getAlbum().getQuads().get(2)), album.getSelectedPhotos());
    }

    @Test
    public void editingOnePhotosDetailsWritesThemIntoItsQuadsFile() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        // The long press selects only photo 1, so Edit acts on that photo alone and photo 0 keeps
        // an empty dictionary.
        album.getGridView().getItemViewAtPosition(1).performLongClick();
        idle();
        tile("Edit");

        fill("TITLE", R.id.text, "At the beach");
        memoTap("DATE");
        // The DATE dialog's "from" group holds day, month and year fields; the two-digit year 85
        // is saved as 1985, as the Year assert shows.
        View date = dialogView("DATE").findViewById(R.id.from);
        ((EditText) date.findViewById(R.id.day)).setText("14");
        ((EditText) date.findViewById(R.id.month)).setText("7");
        ((EditText) date.findViewById(R.id.year)).setText("85");
        dialogView("DATE").findViewById(R.id.save).performClick();
        idle();
        fill("LOCATION", R.id.search_box, "Rimini");
        fill("NAMES", R.id.search_box, "Ann, Bo");
        memoTap("SAVE");

        // savedDetails parses the quads file again, so these asserts check what Save wrote to
        // disk.
        AnnotatedQuad photo = album.getAlbum().getQuads().get(1);
        NSDictionary saved = savedDetails(photo);
        assertEquals("At the beach", saved.get("Title").toJavaObject());
        assertEquals(1985, ((NSNumber) saved.get("Year")).intValue());
        assertEquals(7, ((NSNumber) saved.get("Month")).intValue());
        assertEquals(14, ((NSNumber) saved.get("Day")).intValue());
        assertEquals("Rimini", MetadataUtils.getLocation(saved));
        assertEquals(List.of("Ann", "Bo"), MetadataUtils.getPeople(saved));
        assertEquals(0, savedDetails(album.getAlbum().getQuads().get(0)).count());
    }

    @Test
    public void editingSeveralPhotosWritesIntoEachQuadsFileAndClearingLeavesNoDateAndNoNames() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        // The long press starts select mode with photo 0 and the plain tap adds photo 2, so Edit
        // targets photos 0 and 2 while photo 1 stays untouched.
        album.getGridView().getItemViewAtPosition(0).performLongClick();
        idle();
        album.getGridView().getItemViewAtPosition(2).performClick();
        tile("Edit");
        memoTap("DATE");
        ((EditText) dialogView("DATE").findViewById(R.id.from).findViewById(R.id.year)).setText("1990");
        dialogView("DATE").findViewById(R.id.save).performClick();
        idle();
        // Each field set in a multi-photo edit goes to every selected photo; the asserts sample
        // the year on photo 0 and the names on photo 2.
        fill("NAMES", R.id.search_box, "Ann");
        memoTap("SAVE");
        List<AnnotatedQuad> photos = album.getAlbum().getQuads();
        assertEquals(1990, ((NSNumber) savedDetails(photos.get(0)).get("Year")).intValue());
        assertEquals(List.of("Ann"), MetadataUtils.getPeople(savedDetails(photos.get(2))));

        // The second Edit acts on photos 0 and 2 again, as the loop below checks, and the two
        // clear items empty the date range and the names before saving.
        tile("Edit");
        memoTap("DATE_CLEAR");
        memoTap("NAMES_CLEAR");
        memoTap("SAVE");
        for (AnnotatedQuad photo : List.of(photos.get(0), photos.get(2))) {
            assertEquals("", Formatter.formatDateRangeAndReturnNullIfEmpty(savedDetails(photo)));
            assertEquals(List.of(), MetadataUtils.getPeople(savedDetails(photo)));
        }
        assertEquals(0, savedDetails(photos.get(1)).count());
        ((Toolbar) album.getView().findViewById(R.id.toolbar)).getLeftView().performClick();
        idle();
        album.getGridView().getItemViewAtPosition(2).performClick();
        idle();
        assertTrue(mActivity.getControllerStack().getTopController() instanceof ExtractedPhotoController);
    }

    @Test
    public void editingTheAlbumsDetailsWritesThemIntoMetadataTxt() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        // The permission is granted up front so the recorder in the details dialog can record
        // during the test.
        shadowOf(Application.get()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Tapping the album's title in the header edits the album itself, whose details go to its
        // metadata file rather than to any quads file.
        click(find(album.getHeaderView(), "Summer 1985"));

        fill("TITLE", R.id.text, "Rimini 1985");
        memoTap("DATE");
        ((EditText) dialogView("DATE").findViewById(R.id.from).findViewById(R.id.year)).setText("1985");
        ((EditText) dialogView("DATE").findViewById(R.id.to).findViewById(R.id.month)).setText("8");
        ((EditText) dialogView("DATE").findViewById(R.id.to).findViewById(R.id.year)).setText("1986");
        dialogView("DATE").findViewById(R.id.save).performClick();
        idle();
        fill("LOCATION", R.id.search_box, "Rimini");
        fill("NAMES", R.id.search_box, "Ann");
        // The first child of the recording view is the control that both starts and stops
        // recording.
        View recorder = find(dialogView(PhotoDetailsController.DETAILS_FRAGMENT_TAG), VoiceRecordingView.class).getChildAt(0);
        // two seconds of recording
        recorder.performClick();
        // Two seconds pass between the start and stop taps, and the saved AudioLength is asserted
        // to be 2.
        idle(2000);
        recorder.performClick();
        idle(2000);
        memoTap("SAVE");

        NSDictionary saved = Album.loadMetadata(album.getAlbum().getFile().getPath());
        assertEquals("Rimini 1985", saved.get("Title").toJavaObject());
        assertEquals("1985 - August, 1986", Formatter.formatDateRange(saved));
        assertEquals("Rimini", MetadataUtils.getLocation(saved));
        assertEquals(List.of("Ann"), MetadataUtils.getPeople(saved));
        assertEquals(2, ((NSNumber) saved.get("AudioLength")).intValue());
        assertTrue(texts().contains("Details saved"));
        assertTrue(texts().contains("Rimini 1985"));
    }

    @Test
    public void savingTwoPhotosWithDetailsPutsThemInPicturesTheDescribedOneWithItsCaption() throws Exception {
        // The third argument gives photo 0 a Title, so only that photo gets the captioned
        // "_with_meta" copy.
        AlbumController album = openAlbum("Summer 1985", 3, "At the beach");
        shadowOf(Application.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        album.getGridView().getItemViewAtPosition(0).performLongClick();
        idle();
        album.getGridView().getItemViewAtPosition(1).performClick();
        tile("Save");
        // The save-options dialog items are tapped by tag in this order, and the test then waits
        // for the "Saved" text to appear.
        dialogTap("CANCEL");
        dialogTap("LOCAL");
        dialogTap("ADDMETA");
        await("Saved", () -> texts().contains("Saved"));

        Map<String, Bitmap> saved = savedPictures();
        List<AnnotatedQuad> photos = album.getAlbum().getQuads();
        // The captioned copy is named after the extracted file with "_with_meta" before ".jpg"
        // (for example a.jpg becomes a_with_meta.jpg); the plain copy keeps its own name.
        Bitmap described = saved.get(new File(photos.get(0).getExtractedFile()).getName().replace(".jpg", "_with_meta.jpg"));
        Bitmap plain = saved.get(new File(photos.get(1).getExtractedFile()).getName());
        Bitmap photo = BitmapFactory.decodeFile(photos.get(1).getExtractedFile());
        assertEquals(2, saved.size());
        assertEquals(photo.getHeight(), plain.getHeight());
        // The plain copy keeps the photo's height, while the caption makes the described copy
        // taller.
        assertTrue(described.getHeight() > photo.getHeight());
        // SaveCount rises once per save action, not once per photo: two photos saved in one go
        // give 1.
        assertEquals(1, Library.getDefaultUserPrefs().getInt("SaveCount", 0));
    }

    @Test
    public void aPhotoThatCannotBeSavedShowsTheErrorNotSaved() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        shadowOf(Application.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Photo 0's extracted file is overwritten with text bytes so it can no longer be decoded
        // and the save must fail.
        try (FileOutputStream out = new FileOutputStream(album.getAlbum().getQuads().get(0).getExtractedFile())) {
            out.write("not a picture".getBytes());
        }
        album.getGridView().getItemViewAtPosition(0).performLongClick();
        idle();
        tile("Save");
        dialogTap("CANCEL");
        dialogTap("LOCAL");
        // The failure shows as an alert dialog; the test waits for it and idles before reading its
        // message.
        await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        idle();

        assertEquals("Something went wrong, please try again later.", alertMessage());
        assertFalse(texts().contains("Saved"));
        // A failed save neither shows "Saved" nor raises SaveCount.
        assertEquals(0, Library.getDefaultUserPrefs().getInt("SaveCount", 0));
    }

    @Test
    public void theSaveLocksSendToTheAccountScreenAndSaveNothing() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        shadowOf(Application.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With ShotsCount at 10, Save opens the account screen straight away instead of the save
        // options.
        Library.getDefaultUserPrefs().put("ShotsCount", 10);
        album.getGridView().getItemViewAtPosition(0).performLongClick();
        idle();
        tile("Save");
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG));
        ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG)).dismiss();
        idle();

        // below the shots limit only the full resolution stays locked
        Library.getDefaultUserPrefs().put("ShotsCount", 0);
        tile("Save");
        dialogTap("CANCEL");
        assertTrue(texts().contains("Save in good quality"));
        // Even below the limit, the good-quality option opens the account screen, and no picture
        // is written.
        dialogTap("LOCAL_BEST");
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG));
        assertTrue(savedPictures().isEmpty());
    }

    @Test
    public void sharingThreePhotosSendsTheirFilesThroughTheFileProvider() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        tile("Share");
        album.selectAllPhotos();
        idle();
        assertTrue(texts().contains("Share 3 photos via"));
        tile("More");

        // Three photos go out as ACTION_SEND_MULTIPLE with content URIs under the app's provider
        // authority; decoding the third URI proves it resolves to a real picture.
        Intent send = awaitShare();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, files.size());
        assertEquals("com.dordanor.provider", files.get(0).getAuthority());
        try (InputStream in = Application.get().getContentResolver().openInputStream(files.get(2))) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void sharingMoreThanFivePhotosSendsALinkToThemInstead() throws Exception {
        // The install is redone with true before the album of six is built, and the share then
        // sends a text link instead of files.
        TestApp.freshInstall(true);
        AlbumController album = openAlbum("Summer 1985", 6);
        tile("Share");
        album.selectAllPhotos();
        tile("More");

        Intent send = awaitShare();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The extra text is also the assert's message, so a failure prints the link that was sent.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(Application.get().getString(R.string.backend_url) + "share/"));
    }

    @Test
    public void anActionOnNoSelectedPhotoAsksToSelectPhotos() throws Exception {
        openAlbum("Summer 1985", 3);
        tile("Manage");
        // Edit with no photo selected only shows the prompt; no details dialog fragment is added.
        tile("Edit");

        assertTrue(texts().contains("Select photos to continue"));
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(PhotoDetailsController.DETAILS_FRAGMENT_TAG));
    }

    @Test
    public void aGridWhoseTilesFillTheirLastRowGetsNoEmptyRow() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 11);
        GridView grid = album.getGridView();
        // Three columns are checked first because the expected item count depends on the row
        // width.
        assertEquals(3, grid.getColumnCount());
        // 11 photos and the "Add photos" tile fill four rows of three
        assertEquals(12, grid.getAdapter().getItemCount(grid));
    }

    @Test
    public void theDateEditorUndoesAFutureYearAMonthPast12AndADayPast31() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        album.getGridView().getItemViewAtPosition(0).performLongClick();
        idle();
        tile("Edit");
        memoTap("DATE");
        View date = dialogView("DATE").findViewById(R.id.from);
        EditText year = date.findViewById(R.id.year), month = date.findViewById(R.id.month), day = date.findViewById(R.id.day);
        // Each of next year, month 13 and day 32 is rejected as typed, leaving all three fields
        // empty.
        year.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1));
        month.setText("13");
        day.setText("32");
        assertEquals(List.of("", "", ""), List.of(year.getText().toString(), month.getText().toString(), day.getText().toString()));

        // A one-digit year is accepted and saved as 2007, just as "85" became 1985 earlier.
        year.setText("7");
        dialogView("DATE").findViewById(R.id.save).performClick();
        idle();
        memoTap("SAVE");
        assertEquals("2007", Formatter.formatDateRange(savedDetails(album.getAlbum().getQuads().get(0))));
    }

    // ---- helpers

    private AlbumController openAlbum(String title, int photos) throws Exception {
        return openAlbum(title, photos, null);
    }

    /** Opens the album from its tile; its first photo described when description isn't null. */
    private AlbumController openAlbum(String title, int photos, String description) throws Exception {
        // The album's files exist before the app starts, so the library finds them when it loads.
        File album = TestApp.album(title, photos);
        if (description != null) {
            NSDictionary details = new NSDictionary();
            details.put("Title", description);
            TestApp.describeFirstPhoto(album, details);
        }
        mActivity = TestApp.start();
        // The tile appears only after the library has loaded, so the test waits for its title
        // rather than tapping at once.
        await("the album's tile", () -> find(mActivity.getWindow().getDecorView(), title) != null);
        tile(title);
        // Tapping the tile pushes the album controller, which is then the top of the stack.
        return (AlbumController) mActivity.getControllerStack().getTopController();
    }

    /** Taps the tile that shows the text. */
    private void tile(String text) {
        click(find(mActivity.getWindow().getDecorView(), text));
    }

    private List<String> texts() {
        return TestApp.texts(mActivity);
    }

    private View dialogView(String tag) {
        return dialog(mActivity, tag);
    }

    /** Opens the details memo's item tag, types text into the view viewId of its dialog, and saves. */
    private void fill(String tag, int viewId, String text) {
        // The item's dialog is looked up by the same tag that opened it, and the save click
        // commits the typed text back to the memo.
        memoTap(tag);
        ((EditText) dialogView(tag).findViewById(viewId)).setText(text);
        dialogView(tag).findViewById(R.id.save).performClick();
        idle();
    }

    /** Taps the item of the details memo that reports the tag. */
    private void memoTap(String tag) {
        // Memo items are looked up by tag inside the details dialog fragment only.
        tapTag(dialogView(PhotoDetailsController.DETAILS_FRAGMENT_TAG), tag);
    }

    /** The photo's details as its shot's quads file holds them. */
    private static NSDictionary savedDetails(AnnotatedQuad photo) {
        List<AnnotatedQuad> quads = new ArrayList<>();
        // quadsFromFile fills the list with the quads the file holds, and the photo's inner index
        // picks its own entry among them.
        AnnotatedQuad.quadsFromFile(new File(photo.getQuadFile()), quads, null);
        return quads.get(photo.getInnerPhotoIndex()).getMetadata();
    }

    private void dialogTap(String tag) {
        // Unlike memoTap, this looks the tag up across the whole activity, which is how the
        // save-options items are reached.
        tapTag(mActivity, tag);
    }

    /** The intent the share sheet was opened with. */
    private Intent awaitShare() {
        // The share goes through a chooser intent; the real send intent is carried in its
        // EXTRA_INTENT.
        Intent chooser = awaitStarted(mActivity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
