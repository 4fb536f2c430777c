package com.dordanor.MultiSelect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.MainActivity;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The "Search or select photos" screen, as a user reaches it from the My Albums header, over
 * albums that the app's own scan made from shots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectPhotosJobsTest {

    private final List<File> mAlbums = new ArrayList<>();
    private MainActivity mActivity;
    private SelectPhotosActionController mScreen;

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
    public void theSearchFindsAlbumsByTitlePlaceAndYearAndPhotosByNames() throws Exception {
        NSDictionary summer = new NSDictionary();
        summer.put("Year", 1984);
        summer.put("ToYear", 1986);
        NSDictionary place = new NSDictionary();
        place.put("name", "Rimini");
        summer.put("Place", place);
        album("Summer", 2, summer, null);
        NSDictionary ann = new NSDictionary();
        NSDictionary name = new NSDictionary();
        name.put("name", "Ann");
        ann.put("Friends", new NSArray(name));
        album("Grandma", 2, new NSDictionary(), ann);
        openSelectPhotos();

        search("rimini");
        assertEquals(List.of("Summer", "1984 - 1986 ・ Rimini ・ 2 photos"), results());
        search("1985");
        assertEquals(List.of("Summer", "1984 - 1986 ・ Rimini ・ 2 photos"), results());
        search("ann");
        assertEquals(List.of("Grandma", "Unknown year ・ 1 photo"), results());
        search("grandma, 1990");
        assertEquals(List.of("Grandma", "Unknown year ・ 2 photos"), results());
    }

    @Test
    public void aPhotoSelectedThereIsEditedSavedAndShared() throws Exception {
        album("Summer", 2, new NSDictionary(), null);
        openSelectPhotos();
        shadowOf(Application.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<View> cells = cells();
        cells.get(1).performClick();
        AnnotatedQuad photo = (AnnotatedQuad) cells.get(1).getTag(R.id.photo);
        assertTrue(texts().contains("1 photo selected"));

        tile(screen(), "Edit").performClick();
        idle();
        dialogTap("TITLE");
        ((EditText) dialog("TITLE").findViewById(R.id.text)).setText("Pier");
        dialog("TITLE").findViewById(R.id.save).performClick();
        idle();
        dialogTap("SAVE");
        List<AnnotatedQuad> quads = new ArrayList<>();
        AnnotatedQuad.quadsFromFile(new File(photo.getQuadFile()), quads, null);
        assertEquals("Pier", quads.get(photo.getInnerPhotoIndex()).getMetadata().get("Title").toJavaObject());

        tile(screen(), "Save").performClick();
        idle();
        dialogTap("LOCAL");
        dialogTap("NOMETA");
        await(() -> texts().contains("Saved"));
        assertEquals(1, savedPictureCount());

        tile(screen(), "Share").performClick();
        idle();
        assertTrue(texts().contains("Share photo via"));
        tile(screen(), "More").performClick();
        Intent chooser = null;
        for (long end = System.currentTimeMillis() + 20000; chooser == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            chooser = shadowOf(mActivity).getNextStartedActivity();
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals("com.dordanor.provider", files.get(0).getAuthority());
    }

    @Test
    public void sharingPhotosOfMoreThanTenAlbumsIsRefusedWithTheAppsMessage() throws Exception {
        for (int i = 0; i < 11; i++) {
            album("Album " + i, 1, new NSDictionary(), null);
        }
        openSelectPhotos();
        RecyclerView recycler = screen().findViewById(R.id.recycler_view);
        for (int position = 1; position < recycler.getAdapter().getItemCount(); position++) {
            recycler.scrollToPosition(position);
            idle();
            View cell = recycler.findViewHolderForAdapterPosition(position).itemView;
            if (cell.findViewById(R.id.photo) != null) {
                cell.performClick();
            }
        }
        assertTrue(texts().contains("11 photos selected"));
        tile(screen(), "Share").performClick();
        idle();
        tile(screen(), "More").performClick();
        idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("You can share from up to 10 albums at a time.", message.getText().toString());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    // ---- helpers

    private void openSelectPhotos() throws Exception {
        Library.getDefaultUserPrefs().put(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, 1);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        await(() -> tile(mActivity.getWindow().getDecorView(), "Search or select photos") != null);
        tile(mActivity.getWindow().getDecorView(), "Search or select photos").performClick();
        idle();
        mScreen = (SelectPhotosActionController) mActivity.getControllerStack().getTopController();
    }

    private void search(String text) throws Exception {
        ((EditText) screen().findViewById(R.id.search_box)).setText(text);
        await(() -> !results().isEmpty() && !results().contains("Sorry, we couldn’t find any relevant results."));
    }

    /** The album titles and their lines that the results show. */
    private List<String> results() {
        List<String> texts = new ArrayList<>();
        View recycler = screen().findViewById(R.id.recycler_view);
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
            if (recycler.getChildAt(i).findViewById(R.id.photo) != null) {
                cells.add(recycler.getChildAt(i));
            }
        }
        return cells;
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

    private View dialog(String tag) {
        return mActivity.getSupportFragmentManager().findFragmentByTag(tag).getView();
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

    /** How many pictures the media store holds in Pictures/<save folder>. */
    private static int savedPictureCount() {
        try (Cursor cursor = Application.get().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?", new String[] {"Pictures/" + Application.get().getSaveFolderName() + "%"}, null)) {
            return cursor.getCount();
        }
    }

    private View screen() {
        return mScreen.getView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        idle();
    }

    /**
     * An album folder with one shot per photo (a photo lying on a plain background), scanned; its
     * details and the first photo's, when given.
     */
    private File album(String title, int photos, NSDictionary details, NSDictionary firstPhoto) throws Exception {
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
        details.put("Title", title);
        Album.saveMetadata(album.getPath(), details);
        Album.fixAlbum(Application.get(), album, false, false, null);
        if (firstPhoto != null) {
            AnnotatedQuad first = Album.parseDirectory(album).getQuads().get(0);
            List<AnnotatedQuad> quads = new ArrayList<>();
            AnnotatedQuad.quadsFromFile(new File(first.getQuadFile()), quads, null);
            quads.get(first.getInnerPhotoIndex()).getMetadata().putAll(firstPhoto);
            AnnotatedQuad.saveQuadsToFile(new File(first.getQuadFile()), quads);
        }
        Thread.sleep(2);
        return album;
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
