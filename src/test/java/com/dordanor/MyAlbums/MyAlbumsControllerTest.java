/*
 * Tests the My Albums home screen after a fresh install, starting the app through `TestApp.start`
 * and reading its shown texts. Albums come from `TestApp.album`, which returns each album's
 * folder. The tests cover the empty state with the toolbar buttons, tiles with titles and photo
 * counts, opening an album from its tile, and removing a tile after its folder is deleted.
 */
package com.dordanor.MyAlbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.click;
import static com.dordanor.TestApp.find;
import static com.dordanor.TestApp.idle;
import static com.dordanor.TestApp.texts;

import android.view.View;

import com.dordanor.Account.AccountController;
import com.dordanor.Album.AlbumController;
import com.dordanor.Core.FileUtils;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.TestApp;
import com.dordanor.SideMenu.SideMenuActivity;
import com.dordanor.Views.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The My Albums home screen as a second start (the onboarding already shown) shows it, through
 * the real DordanorApplication and MainActivity; albums are made by the app's own scan of shots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyAlbumsControllerTest {

    @Before
    public void freshInstall() throws Exception {
        TestApp.freshInstall(false);
    }

    @Test
    public void anEmptyLibraryShowsStartScanningAndTheToolbarsMenuAndProfileButtons() {
        MainActivity activity = TestApp.start();
        assertTrue(texts(activity).contains("The albums you create will show up on this screen"));
        assertTrue(texts(activity).contains("Start scanning"));
        // With no albums, the album list is hidden, and only the start-scanning message is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The first right-hand toolbar view opens the account fragment, and the first left-hand
        // view opens the side-menu fragment. `idle` lets each fragment be added before it is
        // looked up.
        toolbar.getRightViews().iterator().next().performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG));
        toolbar.getLeftViews().iterator().next().performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SideMenuActivity.TAG_SIDEMENU));
    }

    @Test
    public void twoAlbumFoldersShowTwoTilesWithTheirTitlesAndPhotoCounts() throws Exception {
        TestApp.album("Summer 1985", 2);
        TestApp.album("Grandma", 1);
        List<String> texts = texts(TestApp.start());
        // Each tile's text joins the title and the count with a newline, and the count is singular
        // for one photo.
        assertTrue(texts.toString(), texts.contains("Summer 1985\n2 photos"));
        assertTrue(texts.toString(), texts.contains("Grandma\n1 photo"));
    }

    @Test
    public void tappingATileOpensThatAlbum() throws Exception {
        TestApp.album("Summer 1985", 1);
        File grandma = TestApp.album("Grandma", 1);
        MainActivity activity = TestApp.start();
        click(find(activity.getWindow().getDecorView(), "Grandma"));
        assertTrue(activity.getControllerStack().getTopController() instanceof AlbumController);
        assertTrue(texts(activity).contains("Grandma"));
        // The opened controller's album must be the very folder that `TestApp.album` created for
        // Grandma.
        assertEquals(grandma, ((AlbumController) activity.getControllerStack().getTopController()).getAlbum().getFile());
    }

    @Test
    public void deletingAnAlbumRemovesItsOwnTile() throws Exception {
        TestApp.album("Summer 1985", 1);
        File grandma = TestApp.album("Grandma", 1);
        MainActivity activity = TestApp.start();
        // The folder is removed from disk first, and then the controller is told through
        // `onAlbumDeleted`. `idle` lets the list rebuild.
        FileUtils.deleteFile(grandma, true);
        activity.getMyAlbumsController().onAlbumDeleted(grandma);
        idle();

        List<String> texts = texts(activity);
        // The header text and the other album's tile must remain, while Grandma's tile must be
        // gone.
        assertTrue(texts.toString(), texts.contains("Search or select photos"));
        assertTrue(texts.toString(), texts.contains("Summer 1985\n1 photo"));
        assertNull(find(activity.getWindow().getDecorView(), "Grandma"));
    }
}
