package com.dordanor.Album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.Account.AccountController;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.MainActivity;
import com.dordanor.Metadata.Controllers.PhotoDetailsController;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.SingleShot.ExtractedPhotoView;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Toolbar;
import com.dordanor.backend.BackendLauncher;
import com.dordanor.base.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The photo jobs of the album screen, run as a user reaches it: My Albums, the album's tile, then
 * the album of three photos that the app's own scan cropped from three shots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumPhotoJobsTest {

    private final List<File> mAlbums = new ArrayList<>();
    private MainActivity mActivity;

    /**
     * The library and the FileProvider keep the folders of the first test that used them, while
     * each test's app gets folders of its own: both start again here, as on a fresh install.
     */
    @Before
    public void freshInstall() throws Exception {
        Field library = Library.class.getDeclaredField("sDefaultLibrary");
        library.setAccessible(true);
        Constructor<Library> create = Library.class.getDeclaredConstructor(Context.class);
        create.setAccessible(true);
        library.set(null, create.newInstance((Context) null));
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        CloudUploader.getInstance().destroy();
        Application.get().onCreate();
    }

    @After
    public void deleteAlbums() {
        for (File album : mAlbums) {
            FileUtils.deleteFile(album, true);
        }
    }

    @Test
    public void aTappedPhotoOpensFullScreenSwipesToTheNextAndBackShrinksItToItsTile() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        GridView grid = album.getGridView();
        grid.getItemViewAtPosition(0).performClick();
        idle();

        ExtractedPhotoController viewer = (ExtractedPhotoController) mActivity.getControllerStack().getTopController();
        ViewPager pager = find(viewer.getView(), ViewPager.class);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle();
        assertEquals(1, ((ExtractedPhotoView) viewer.getView()).getPhotoIndex());

        mActivity.onBackPressed();
        idle();
        assertSame(album, mActivity.getControllerStack().getTopController());
    }

    @Test
    public void manageAndALongPressEnterSelectModeAndSelectAllCountsEveryPhoto() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        tile(mActivity.getWindow().getDecorView(), "Manage").performClick();
        idle();
        assertTrue(texts().contains("0 photos selected"));
        album.getGridView().getItemViewAtPosition(1).performClick();
        idle();
        assertTrue(texts().contains("1 photo selected"));
        album.selectAllPhotos();
        idle();
        assertTrue(texts().contains("3 photos selected"));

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
        album.getGridView().getItemViewAtPosition(1).performLongClick();
        idle();
        tile(mActivity.getWindow().getDecorView(), "Edit").performClick();
        idle();

        memoTap("TITLE");
        ((EditText) dialogView("TITLE").findViewById(R.id.text)).setText("At the beach");
        dialogView("TITLE").findViewById(R.id.save).performClick();
        idle();
        memoTap("DATE");
        View date = dialogView("DATE").findViewById(R.id.from);
        ((EditText) date.findViewById(R.id.day)).setText("14");
        ((EditText) date.findViewById(R.id.month)).setText("7");
        ((EditText) date.findViewById(R.id.year)).setText("85");
        dialogView("DATE").findViewById(R.id.save).performClick();
        idle();
        memoTap("LOCATION");
        ((EditText) dialogView("LOCATION").findViewById(R.id.search_box)).setText("Rimini");
        dialogView("LOCATION").findViewById(R.id.save).performClick();
        idle();
        memoTap("NAMES");
        ((EditText) dialogView("NAMES").findViewById(R.id.search_box)).setText("Ann, Bo");
        dialogView("NAMES").findViewById(R.id.save).performClick();
        idle();
        memoTap("SAVE");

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
        album.getGridView().getItemViewAtPosition(0).performLongClick();
        idle();
        album.getGridView().getItemViewAtPosition(2).performClick();
        tile(mActivity.getWindow().getDecorView(), "Edit").performClick();
        idle();
        memoTap("DATE");
        ((EditText) dialogView("DATE").findViewById(R.id.from).findViewById(R.id.year)).setText("1990");
        dialogView("DATE").findViewById(R.id.save).performClick();
        idle();
        memoTap("NAMES");
        ((EditText) dialogView("NAMES").findViewById(R.id.search_box)).setText("Ann");
        dialogView("NAMES").findViewById(R.id.save).performClick();
        idle();
        memoTap("SAVE");
        List<AnnotatedQuad> photos = album.getAlbum().getQuads();
        assertEquals(1990, ((NSNumber) savedDetails(photos.get(0)).get("Year")).intValue());
        assertEquals(List.of("Ann"), MetadataUtils.getPeople(savedDetails(photos.get(2))));

        tile(mActivity.getWindow().getDecorView(), "Edit").performClick();
        idle();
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
        shadowOf(Application.get()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tile(album.getHeaderView(), "Summer 1985").performClick();
        idle();

        memoTap("TITLE");
        ((EditText) dialogView("TITLE").findViewById(R.id.text)).setText("Rimini 1985");
        dialogView("TITLE").findViewById(R.id.save).performClick();
        idle();
        memoTap("DATE");
        ((EditText) dialogView("DATE").findViewById(R.id.from).findViewById(R.id.year)).setText("1985");
        ((EditText) dialogView("DATE").findViewById(R.id.to).findViewById(R.id.month)).setText("8");
        ((EditText) dialogView("DATE").findViewById(R.id.to).findViewById(R.id.year)).setText("1986");
        dialogView("DATE").findViewById(R.id.save).performClick();
        idle();
        memoTap("LOCATION");
        ((EditText) dialogView("LOCATION").findViewById(R.id.search_box)).setText("Rimini");
        dialogView("LOCATION").findViewById(R.id.save).performClick();
        idle();
        memoTap("NAMES");
        ((EditText) dialogView("NAMES").findViewById(R.id.search_box)).setText("Ann");
        dialogView("NAMES").findViewById(R.id.save).performClick();
        idle();
        View recorder = find(dialogView(PhotoDetailsController.DETAILS_FRAGMENT_TAG), VoiceRecordingView.class).getChildAt(0);
        recorder.performClick();
        idle();
        recorder.performClick();
        idle();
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
        AlbumController album = openAlbum("Summer 1985", 3, "At the beach");
        shadowOf(Application.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        album.getGridView().getItemViewAtPosition(0).performLongClick();
        idle();
        album.getGridView().getItemViewAtPosition(1).performClick();
        tile(mActivity.getWindow().getDecorView(), "Save").performClick();
        idle();
        dialogTap("CANCEL");
        dialogTap("LOCAL");
        dialogTap("ADDMETA");
        await("Saved");

        Map<String, Bitmap> saved = savedPictures();
        List<AnnotatedQuad> photos = album.getAlbum().getQuads();
        Bitmap described = saved.get(new File(photos.get(0).getExtractedFile()).getName().replace(".jpg", "_with_meta.jpg"));
        Bitmap plain = saved.get(new File(photos.get(1).getExtractedFile()).getName());
        Bitmap photo = BitmapFactory.decodeFile(photos.get(1).getExtractedFile());
        assertEquals(2, saved.size());
        assertEquals(photo.getHeight(), plain.getHeight());
        assertTrue(described.getHeight() > photo.getHeight());
        assertEquals(1, Library.getDefaultUserPrefs().getInt("SaveCount", 0));
    }

    @Test
    public void aPhotoThatCannotBeSavedShowsTheErrorNotSaved() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        shadowOf(Application.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (FileOutputStream out = new FileOutputStream(album.getAlbum().getQuads().get(0).getExtractedFile())) {
            out.write("not a picture".getBytes());
        }
        album.getGridView().getItemViewAtPosition(0).performLongClick();
        idle();
        tile(mActivity.getWindow().getDecorView(), "Save").performClick();
        idle();
        dialogTap("CANCEL");
        dialogTap("LOCAL");
        long deadline = System.currentTimeMillis() + 20000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        idle();

        assertEquals("Something went wrong, please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(texts().contains("Saved"));
        assertEquals(0, Library.getDefaultUserPrefs().getInt("SaveCount", 0));
    }

    @Test
    public void theSaveLocksSendToTheAccountScreenAndSaveNothing() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        shadowOf(Application.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Library.getDefaultUserPrefs().put("ShotsCount", 10);
        album.getGridView().getItemViewAtPosition(0).performLongClick();
        idle();
        tile(mActivity.getWindow().getDecorView(), "Save").performClick();
        idle();
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG));
        ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG)).dismiss();
        idle();

        // below the shots limit only the full resolution stays locked
        Library.getDefaultUserPrefs().put("ShotsCount", 0);
        tile(mActivity.getWindow().getDecorView(), "Save").performClick();
        idle();
        dialogTap("CANCEL");
        assertTrue(texts().contains("Save in good quality"));
        dialogTap("LOCAL_BEST");
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG));
        assertTrue(savedPictures().isEmpty());
    }

    @Test
    public void sharingThreePhotosSendsTheirFilesThroughTheFileProvider() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        tile(mActivity.getWindow().getDecorView(), "Share").performClick();
        idle();
        album.selectAllPhotos();
        idle();
        assertTrue(texts().contains("Share 3 photos via"));
        tile(mActivity.getWindow().getDecorView(), "More").performClick();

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
        BackendLauncher.ensureRunning();
        AlbumController album = openAlbum("Summer 1985", 6);
        tile(mActivity.getWindow().getDecorView(), "Share").performClick();
        idle();
        album.selectAllPhotos();
        tile(mActivity.getWindow().getDecorView(), "More").performClick();

        Intent send = awaitShare();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(Application.get().getString(R.string.backend_url) + "share/"));
    }

    @Test
    public void anActionOnNoSelectedPhotoAsksToSelectPhotos() throws Exception {
        openAlbum("Summer 1985", 3);
        tile(mActivity.getWindow().getDecorView(), "Manage").performClick();
        idle();
        tile(mActivity.getWindow().getDecorView(), "Edit").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(texts().contains("Select photos to continue"));
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(PhotoDetailsController.DETAILS_FRAGMENT_TAG));
    }

    @Test
    public void aGridWhoseTilesFillTheirLastRowGetsNoEmptyRow() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 11);
        GridView grid = album.getGridView();
        assertEquals(3, grid.getColumnCount());
        // 11 photos and the "Add photos" tile fill four rows of three
        assertEquals(12, grid.getAdapter().getItemCount(grid));
    }

    @Test
    public void theDateEditorUndoesAFutureYearAMonthPast12AndADayPast31() throws Exception {
        AlbumController album = openAlbum("Summer 1985", 3);
        album.getGridView().getItemViewAtPosition(0).performLongClick();
        idle();
        tile(mActivity.getWindow().getDecorView(), "Edit").performClick();
        idle();
        memoTap("DATE");
        View date = dialogView("DATE").findViewById(R.id.from);
        EditText year = date.findViewById(R.id.year), month = date.findViewById(R.id.month), day = date.findViewById(R.id.day);
        year.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1));
        month.setText("13");
        day.setText("32");
        assertEquals(List.of("", "", ""), List.of(year.getText().toString(), month.getText().toString(), day.getText().toString()));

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
        File album = album(title, photos);
        if (description != null) {
            AnnotatedQuad first = Album.parseDirectory(album).getQuads().get(0);
            List<AnnotatedQuad> quads = new ArrayList<>();
            AnnotatedQuad.quadsFromFile(new File(first.getQuadFile()), quads, null);
            quads.get(first.getInnerPhotoIndex()).getMetadata().put("Title", description);
            AnnotatedQuad.saveQuadsToFile(new File(first.getQuadFile()), quads);
        }
        Library.getDefaultUserPrefs().put(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, 1);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tile;
        for (long end = System.currentTimeMillis() + 20000; (tile = tile(mActivity.getWindow().getDecorView(), title)) == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        tile.performClick();
        idle();
        return (AlbumController) mActivity.getControllerStack().getTopController();
    }

    /** The texts on screen: the activity's and those of the dialogs over it. */
    private List<String> texts() {
        List<String> texts = texts(mActivity.getWindow().getDecorView(), new ArrayList<>());
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null) {
                texts(fragment.getView(), texts);
            }
        }
        return texts;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view.isShown() && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private View dialogView(String tag) {
        return ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Taps the item of the details memo that reports the tag. */
    private void memoTap(String tag) {
        View memo = dialogView(PhotoDetailsController.DETAILS_FRAGMENT_TAG);
        withTag(memo, tag).performClick();
        idle();
    }

    private static View withTag(View view, String tag) {
        if (tag.equals(view.getTag()) && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withTag(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The photo's details as its shot's quads file holds them. */
    private static NSDictionary savedDetails(AnnotatedQuad photo) {
        List<AnnotatedQuad> quads = new ArrayList<>();
        AnnotatedQuad.quadsFromFile(new File(photo.getQuadFile()), quads, null);
        return quads.get(photo.getInnerPhotoIndex()).getMetadata();
    }

    /** Taps the item that reports the tag in the dialogs shown. */
    private void dialogTap(String tag) {
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            View item = fragment.getView() != null ? withTag(fragment.getView(), tag) : null;
            if (item != null) {
                item.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("No item " + tag + " in " + texts());
    }

    /** The pictures in the media store's Pictures/<save folder>, by name. */
    private static Map<String, Bitmap> savedPictures() throws Exception {
        Map<String, Bitmap> pictures = new HashMap<>();
        ContentResolver resolver = Application.get().getContentResolver();
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?", new String[] {"Pictures/" + Application.get().getSaveFolderName() + "%"}, null)) {
            while (cursor.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                try (InputStream in = resolver.openInputStream(uri)) {
                    pictures.put(cursor.getString(1), BitmapFactory.decodeStream(in));
                }
            }
        }
        return pictures;
    }

    /** The intent the share sheet was opened with. */
    private Intent awaitShare() throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        Intent chooser;
        while ((chooser = shadowOf(mActivity).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("No share sheet; on screen: " + texts());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Runs the app until the text shows. */
    private void await(String text) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!texts().contains(text)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("No " + text + " in " + texts());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** An album folder with one shot per photo (a photo lying on a plain background), scanned. */
    private File album(String title, int photos) throws Exception {
        File album = Library.getDefault().newAlbumFile();
        album.mkdirs();
        mAlbums.add(album);
        for (int i = 0; i < photos; i++) {
            Bitmap shot = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.DKGRAY);
            Paint paint = new Paint();
            paint.setColor(Color.rgb(230, 200 - 10 * i, 150));
            new Canvas(shot).drawRect(80, 100, 320, 400, paint);
            File file = Library.newPhotoFile(album);
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            BitmapFactory.decodeFile(file.getPath());
            Thread.sleep(2);
        }
        NSDictionary details = new NSDictionary();
        details.put("Title", title);
        Album.saveMetadata(album.getPath(), details);
        Album.fixAlbum(Application.get(), album, false, false, null);
        return album;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The tile (the clickable view) that shows the text. */
    private static View tile(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tile(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
