package com.dordanor.MyAlbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dordanor.Account.AccountController;
import com.dordanor.Album.AlbumController;
import com.dordanor.Application;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.MainActivity;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.R;
import com.dordanor.SideMenu.SideMenuActivity;
import com.dordanor.Views.Toolbar;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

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
import java.util.Arrays;
import java.util.List;

/**
 * The My Albums home screen as a second start (the onboarding already shown) shows it, through
 * the real DordanorApplication and MainActivity; albums are made by the app's own scan of shots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyAlbumsControllerTest {

    private final List<File> mAlbums = new ArrayList<>();

    @After
    public void deleteAlbums() {
        for (File album : mAlbums) {
            FileUtils.deleteFile(album, true);
        }
    }

    private MainActivity start() {
        Library.getDefaultUserPrefs().put(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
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
            paint.setColor(Color.rgb(230, 200, 150));
            new Canvas(shot).drawRect(80, 100, 320, 400, paint);
            File file = Library.newPhotoFile(album);
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // native JPEG decoding is first used here, on one thread (see the core notes)
            BitmapFactory.decodeFile(file.getPath());
            Thread.sleep(2);
        }
        NSDictionary details = new NSDictionary();
        details.put("Title", title);
        Album.saveMetadata(album.getPath(), details);
        Album.fixAlbum(Application.get(), album, false, false, null);
        Thread.sleep(2);
        return album;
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

    private static List<String> texts(MainActivity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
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

    @Test
    public void anEmptyLibraryShowsStartScanningAndTheToolbarsMenuAndProfileButtons() {
        MainActivity activity = start();
        assertTrue(texts(activity).contains("The albums you create will show up on this screen"));
        assertTrue(texts(activity).contains("Start scanning"));
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getRightViews().iterator().next().performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG));
        toolbar.getLeftViews().iterator().next().performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SideMenuActivity.TAG_SIDEMENU));
    }

    @Test
    public void twoAlbumFoldersShowTwoTilesWithTheirTitlesAndPhotoCounts() throws Exception {
        album("Summer 1985", 2);
        album("Grandma", 1);
        List<String> texts = texts(start());
        assertTrue(texts.toString(), texts.contains("Summer 1985\n2 photos"));
        assertTrue(texts.toString(), texts.contains("Grandma\n1 photo"));
    }

    @Test
    public void tappingATileOpensThatAlbum() throws Exception {
        album("Summer 1985", 1);
        File grandma = album("Grandma", 1);
        MainActivity activity = start();
        tile(activity.getWindow().getDecorView(), "Grandma").performClick();
        idle();
        assertTrue(activity.getControllerStack().getTopController() instanceof AlbumController);
        assertTrue(texts(activity).contains("Grandma"));
        assertEquals(grandma, ((AlbumController) activity.getControllerStack().getTopController()).getAlbum().getFile());
    }

    @Test
    public void deletingAnAlbumRemovesItsOwnTile() throws Exception {
        album("Summer 1985", 1);
        File grandma = album("Grandma", 1);
        MainActivity activity = start();
        FileUtils.deleteFile(grandma, true);
        activity.getMyAlbumsController().onAlbumDeleted(grandma);
        idle();

        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.contains("Search or select photos"));
        assertTrue(texts.toString(), texts.contains("Summer 1985\n1 photo"));
        assertNull(tile(activity.getWindow().getDecorView(), "Grandma"));
    }
}
