/*
 * Drives the album screen end to end under Robolectric with native graphics. Each test builds
 * albums from scanned drawn shots through TestApp, starts the activity and opens an album from its
 * tile. It then selects photos with a long press and taps, and runs a job through the app's own
 * buttons. Results are checked on disk (extracted photos, reorder.txt, metadata, the collage
 * file), in the shown texts and toasts, and in the controller on top of the activity's stack.
 * Photos are told apart by aspect ratio against WIDTHS. The helpers share mActivity, which open
 * sets, so open must run before any tap, photo, grid or top call.
 */
package com.dordanor.Album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.admin;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.awaitUser;
import static com.dordanor.TestApp.dialog;
import static com.dordanor.TestApp.find;
import static com.dordanor.TestApp.idle;
import static com.dordanor.TestApp.tagged;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.Core.FileUtils;
import com.dordanor.MainActivity;
import com.dordanor.MultiSelect.DragAndDropSelectionController;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.OriginalShots.OriginalShotsController;
import com.dordanor.R;
import com.dordanor.TestApp;
import com.dordanor.SingleSelect.AlbumSelector;
import com.dordanor.SingleSelect.PhotoSelector;
import com.dordanor.SingleShot.ScannedPhotoView;
import com.dordanor.SingleShot.ShareSinglePhotoController;
import com.dordanor.Views.GridView;
import com.dordanor.Views.UIUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The photo jobs of the album screen as a user reaches it (My Albums tile, then the album), on
 * albums made by the app's own scan of drawn shots, through the real DordanorApplication.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumActionsTest {

    /** The widths of the photos drawn on the shots, one per shot in order; all are 300 high. */
    private static final int[] WIDTHS = {240, 210, 180, 150, 120, 90};

    /**
     * The activity started by open; it stays null until then, so top, grid, tap and texts all need
     * an album opened first.
     */
    private MainActivity mActivity;

    @Before
    public void freshInstall() throws Exception {
        // Every test starts from a fresh install with false; the slideshow test reinstalls with
        // true before it waits for a user.
        TestApp.freshInstall(false);
    }

    @Test
    public void aCollageOfThreePhotosIsShownToShare() throws Exception {
        open(album("Summer 1985", 3), "Summer 1985");
        // The long press starts a selection holding photo 0, and the two taps add photos 1 and 2,
        // so three are selected.
        longPressPhoto(0);
        tapPhoto(1);
        tapPhoto(2);
        tap("Collage");
        await("the collage", () -> top() instanceof ShareSinglePhotoController);

        // The collage is read back from the file the app wrote to its external cache, so its exact
        // pixels can be checked.
        Bitmap collage = BitmapFactory.decodeFile(new File(mActivity.getExternalCacheDir(), "collage/collage_new.jpg").getPath());
        // 1000x700 and the logo's strip, less one border; the layout of three: one wide row above two cells
        assertEquals(1000, collage.getWidth());
        assertEquals(735, collage.getHeight());
        // The corner pixel lies outside every cell, so it must stay the collage's white.
        assertTrue(!photoAt(collage, 3, 3));
        // One sample point in the middle of the wide top row (500,200) and one in each lower cell
        // (250,560 and 750,560).
        for (int[] cell : new int[][] {{500, 200}, {250, 560}, {750, 560}}) {
            assertTrue(photoAt(collage, cell[0], cell[1]));
        }
        // the white border between the row above and the cells below, and between those cells
        assertTrue(!photoAt(collage, 250, 420));
        assertTrue(!photoAt(collage, 500, 560));
        // The share screen's title confirms that the collage went on to sharing.
        assertTrue(texts().contains("Share collage via"));
    }

    @Test
    public void twoUprightPhotosStandSideBySideInTheirCollage() throws Exception {
        open(album("Grandma", 2), "Grandma");
        longPressPhoto(0);
        tapPhoto(1);
        tap("Collage");
        await("the collage", () -> top() instanceof ShareSinglePhotoController);

        Bitmap collage = BitmapFactory.decodeFile(new File(mActivity.getExternalCacheDir(), "collage/collage_new.jpg").getPath());
        // each photo fills a column, top to bottom, with the white border between them
        for (int y : new int[] {60, 350, 640}) {
            assertTrue(photoAt(collage, 250, y));
            assertTrue(photoAt(collage, 750, y));
            assertTrue(!photoAt(collage, 500, y));
        }
    }

    @Test
    public void outOfRangeSelectionsShowTheAppsMessages() throws Exception {
        open(album("Summer 1985", 3), "Summer 1985");
        // One photo is selected, which is below the minimum for both the collage and the video, so
        // each shows its own range.
        longPressPhoto(0);
        tap("Collage");
        assertTrue(texts().contains("Please select 2-6 photos for collages"));
        tap("Close");
        tap("Video");
        assertTrue(texts().contains("Please select 5-100 photos for video slideshows"));
        tap("Close");
        // Tapping the only selected photo again deselects it, and with nothing selected the app
        // asks for a selection instead of a range.
        tapPhoto(0);
        tap("Collage");
        assertTrue(texts().contains("Select photos to continue"));
    }

    @Test
    public void aSlideshowOfFivePhotosIsMailedFromTheBackend() throws Exception {
        // Reinstalls with true, which this test needs before awaitUser can return.
        TestApp.freshInstall(true);
        File album = album("Wedding", 5);
        open(album, "Wedding");
        awaitUser();
        // Waits until a file named like each extracted photo exists under .uploaded, so all five
        // photos are backed up before the slideshow is asked for.
        for (AnnotatedQuad photo : Album.parseDirectory(album).getQuads()) {
            await("the photos backed up", () -> new File(album, ".uploaded/" + new File(photo.getExtractedFile()).getName()).exists());
        }
        longPressPhoto(0);
        for (int i = 1; i < 5; i++) {
            tapPhoto(i);
        }
        tap("Video");
        // The nanoTime suffix makes the address unique, so no outbox entry from another run can
        // match it.
        String mail = "slideshow-" + System.nanoTime() + "@example.com";
        // The address is typed into the field tagged MAIL in the MAIL_PROMPT dialog, and the view
        // found with the same tag and false is clicked to send.
        View prompt = dialog(mActivity, "MAIL_PROMPT");
        ((TextView) tagged(prompt, "MAIL", true)).setText(mail);
        tagged(prompt, "MAIL", false).performClick();
        // The SLIDESHOW_PREPARE_OK fragment only appears after the request has been answered, so
        // the outbox is read after it.
        await("the slideshow's request", () -> mActivity.getSupportFragmentManager().findFragmentByTag("SLIDESHOW_PREPARE_OK") != null);

        JSONArray outbox = admin("outbox", null).getJSONArray("Messages");
        boolean mailed = false;
        for (int i = 0; i < outbox.length(); i++) {
            // A message counts only if it names this address and also carries the ready text; the
            // or-assignment keeps any earlier match.
            mailed |= outbox.getJSONObject(i).toString().contains(mail) && outbox.getJSONObject(i).toString().contains("Your slideshow is ready");
        }
        // The whole outbox is the failure message, so a mismatch shows what was actually sent.
        assertTrue(outbox.toString(), mailed);
    }

    @Test
    public void movingTwoPhotosToAnotherAlbumLeavesOneBehind() throws Exception {
        // Grandma holds photo 0 (240 wide) and Summer holds 0, 1 and 2, so moving 0 and 1 leaves
        // only 2 behind.
        File grandma = album("Grandma", 1);
        File summer = album("Summer 1985", 3);
        open(summer, "Summer 1985");
        longPressPhoto(0);
        tapPhoto(1);
        tap("More");
        tap("Move");
        await("the album list", () -> top() instanceof AlbumSelector && find(mActivity.getWindow().getDecorView(), "Grandma") != null);
        tap("Grandma");
        await("the move", () -> texts().contains("2 photos have been moved to the album \"Grandma\""));

        assertEquals(Collections.singletonList(2), photos(summer));
        // Grandma then holds 0, 0 and 1; the list is sorted because the test does not check where
        // the moved photos land in order.
        assertEquals(Arrays.asList(0, 0, 1), sorted(photos(grandma)));
        tap("Open album");
        // The Open album button must switch the screen to the target album, compared by its
        // folder.
        await("the other album", () -> top() instanceof AlbumController && ((AlbumController) top()).getAlbum() != null
                && ((AlbumController) top()).getAlbum().getFile().equals(grandma));
    }

    @Test
    public void movingAPhotoToANewAlbumGivesThatAlbumTheTitleTyped() throws Exception {
        File summer = album("Summer 1985", 3);
        open(summer, "Summer 1985");
        // A long press on the third photo selects only that photo.
        longPressPhoto(2);
        tap("More");
        tap("Move");
        await("the album list", () -> top() instanceof AlbumSelector && find(mActivity.getWindow().getDecorView(), "New album") != null);
        tap("New album");
        await("the move", () -> texts().contains("1 photos were moved to a new album."));
        View moved = dialog(mActivity, "MOVEDNEWALBUM");
        ((TextView) tagged(moved, "ALBUM_NAME", true)).setText("Cousins");
        tap("Save and close");

        // The new album is taken to be whichever listed album is not Summer.
        File cousins = null;
        for (File album : Library.getDefault().listAlbums(false)) {
            if (!album.equals(summer)) {
                cousins = album;
            }
        }
        assertEquals("Cousins", Album.parseDirectory(cousins).getTitle());
        assertEquals(Collections.singletonList(2), photos(cousins));
        assertEquals(Arrays.asList(0, 1), photos(summer));
        // The album's tile shows the typed title and its photo count on two lines.
        assertTrue(texts().toString(), texts().contains("Cousins\n1 photo"));
    }

    @Test
    public void photosMovedToAnAlbumGoneMeanwhileStayWhereTheyWere() throws Exception {
        File grandma = album("Grandma", 1);
        File summer = album("Summer 1985", 2);
        open(summer, "Summer 1985");
        longPressPhoto(0);
        tap("More");
        tap("Move");
        await("the album list", () -> find(mActivity.getWindow().getDecorView(), "Grandma") != null);
        // deleted on another device and synced away while the list was open
        FileUtils.deleteFile(grandma, true);
        tap("Grandma");
        await("the error", () -> "Error moving photos".equals(ShadowToast.getTextOfLatestToast()));

        // Nothing moved: Summer keeps both photos and the album screen stays on top.
        assertEquals(Arrays.asList(0, 1), photos(summer));
        assertTrue(top() instanceof AlbumController);
    }

    @Test
    public void reorderingPutsTheDraggedPhotoLastAndSavesTheOrder() throws Exception {
        File summer = album("Summer 1985", 3);
        // The reorder ids are read before the drag, because the saved order is written with these
        // ids.
        List<AnnotatedQuad> before = Album.parseDirectory(summer).getQuads();
        dragTheFirstPhotoLast(summer, false);

        // reorder.txt is parsed as a property-list array of reorder ids; after the drag photo 0's
        // id must come last.
        NSArray order = (NSArray) PropertyListParser.parse(new File(summer, "reorder.txt"));
        assertEquals(Arrays.asList(before.get(1).getReorderId(), before.get(2).getReorderId(), before.get(0).getReorderId()),
                Arrays.asList(order.objectAtIndex(0).toString(), order.objectAtIndex(1).toString(), order.objectAtIndex(2).toString()));
        assertEquals(Arrays.asList(1, 2, 0), photos(summer));
        assertTrue(texts().contains("Saved"));
    }

    @Test
    public void aDragFromTheGridsLeftMarginTakesThePhotoOfItsFirstColumn() throws Exception {
        File summer = album("Summer 1985", 3);
        // With fromMargin the press is at x 1 on the first photo's row, and it must still pick up
        // photo 0.
        dragTheFirstPhotoLast(summer, true);
        assertEquals(Arrays.asList(1, 2, 0), photos(summer));
    }

    /** Reorders the album: the first photo is held (at the grid's left edge when fromMargin) and dropped after the third. */
    private void dragTheFirstPhotoLast(File album, boolean fromMargin) throws Exception {
        AlbumController shown = open(album, "Summer 1985");
        Album loaded = shown.getAlbum();
        longPressPhoto(0);
        tap("More");
        tap("Reorder");
        await("the reorder screen", () -> top() instanceof DragAndDropSelectionController);
        // Both item views are found before the drag, because their positions give the touch
        // points.
        GridView grid = grid();
        View first = grid.getItemViewAtPosition(0);
        View third = grid.getItemViewAtPosition(2);
        float y = centre(grid, first)[1];
        // The press and the move share one y, so the drag stays on the first row.
        touch(grid, MotionEvent.ACTION_DOWN, fromMargin ? 1 : centre(grid, first)[0], y);
        // Idling between press and move lets the grid handle the press before the move arrives.
        idle();
        // The drop point lies 0.45 of the third item's width right of its centre, just inside its
        // right edge, so the drop lands after it; with a 200-pixel item that is 90 pixels right,
        // 10 short of the edge.
        float end = centre(grid, third)[0] + third.getWidth() * 0.45f;
        touch(grid, MotionEvent.ACTION_MOVE, end, y);
        touch(grid, MotionEvent.ACTION_UP, end, y);
        idle();
        tap("Save");
        // Waits until the same controller is back on top holding a new Album object, which shows
        // the album was reloaded after the save.
        await("the album again, reloaded", () -> top() == shown && shown.getAlbum() != loaded);
    }

    @Test
    public void deletingFivePhotosAsksWhyFirst() throws Exception {
        // Six photos, of which 0 to 4 are selected; five selected photos bring up the reason
        // prompt.
        File album = album("Summer 1985", 6);
        AlbumController shown = open(album, "Summer 1985");
        Album loaded = shown.getAlbum();
        longPressPhoto(0);
        for (int i = 1; i < 5; i++) {
            tapPhoto(i);
        }
        tap("More");
        tap("Delete");
        assertTrue(texts().contains("Help us improve: why are you deleting?"));
        tap("Another reason");
        tap("Delete");

        // Only photo 5 remains, the one left unselected.
        assertEquals(Collections.singletonList(5), photos(album));
        assertTrue(texts().contains("Deleted"));
        // The deleted photos leave the shown list at once; the reload brings a new album.
        await("the album reloaded", () -> shown.getAlbum() != loaded && shown.getAlbum().getQuads().size() == 1);
    }

    @Test
    public void deletingFourPhotosOnlyAsksToConfirm() throws Exception {
        // Five photos with 0 to 3 selected: four is few enough that only a confirmation is asked
        // for.
        File album = album("Summer 1985", 5);
        AlbumController shown = open(album, "Summer 1985");
        Album loaded = shown.getAlbum();
        longPressPhoto(0);
        for (int i = 1; i < 4; i++) {
            tapPhoto(i);
        }
        tap("More");
        tap("Delete");
        assertTrue(texts().contains("Delete photos?"));
        assertTrue(!texts().contains("Help us improve: why are you deleting?"));
        tap("Delete 4 photos");

        // Only photo 4, the one left unselected, stays in the album.
        assertEquals(Collections.singletonList(4), photos(album));
        await("the album reloaded", () -> shown.getAlbum() != loaded);
    }

    @Test
    public void deletingTheAlbumFromItsOptionsRemovesItsFolder() throws Exception {
        File album = album("Summer 1985", 3);
        open(album, "Summer 1985");
        tap("Options");
        tap("Delete album");
        assertTrue(texts().contains("Delete this album?"));
        tap("Delete");

        // The album's folder is gone, the screen is back on My Albums, and the album's tile is
        // removed.
        assertTrue(!album.exists());
        assertTrue(top() instanceof MyAlbumsController);
        assertTrue(texts().contains("Deleted"));
        assertNull(find(mActivity.getWindow().getDecorView(), "Summer 1985"));
    }

    @Test
    public void theChosenCoverIsStoredInTheAlbumsDetails() throws Exception {
        File album = album("Summer 1985", 3);
        open(album, "Summer 1985");
        tap("Options");
        tap("Change album cover");
        await("the photo selector", () -> top() instanceof PhotoSelector);
        // Clicking the third photo in the selector picks it as the cover and closes the selector.
        photo(2).performClick();
        idle();

        AnnotatedQuad third = Album.parseDirectory(album).getQuads().get(2);
        NSDictionary details = Album.loadMetadata(album.getPath());
        // The details store the cover as the photo's reorder id, and findCoverPhoto resolves that
        // id back to the photo's extracted file.
        assertEquals(third.getReorderId(), details.get("CoverPhoto").toString());
        assertEquals(third.getExtractedFile(), Album.findCoverPhoto(album, details, Album.listThumbnails(album)));
        assertTrue(top() instanceof AlbumController);
        assertTrue(texts().contains("Saved"));
    }

    @Test
    public void aScansCornerMovedInItsReviewCropsThePhotoAnew() throws Exception {
        File album = album("Summer 1985", 3);
        AnnotatedQuad before = Album.parseDirectory(album).getQuads().get(0);
        // The width before the edit is kept, to show later that the new crop is narrower.
        int beforeWidth = BitmapFactory.decodeFile(before.getExtractedFile()).getWidth();
        open(album, "Summer 1985");
        tap("Options");
        tap("Edit scans");
        // Waits until the scans screen is on top and its list shows all three shots.
        await("the scans", () -> top() instanceof OriginalShotsController
                && ((ViewGroup) top().getView().findViewById(R.id.recycler_view)).getChildCount() == 3);
        // a tile opens once its thumbnail is in
        await("the first scan", () -> {
            ((ViewGroup) top().getView().findViewById(R.id.recycler_view)).getChildAt(0).performClick();
            return find(top().getView(), "Review 1/3") != null;
        });
        // The scan view is taken as the last child of the top screen's view.
        ScannedPhotoView scan = (ScannedPhotoView) ((ViewGroup) top().getView()).getChildAt(((ViewGroup) top().getView()).getChildCount() - 1);
        // The centre is tapped again on each poll until the view enters editing of its photo's
        // frame.
        await("the scan's frames", () -> {
            touch(scan, MotionEvent.ACTION_DOWN, scan.getWidth() / 2f, scan.getHeight() / 2f);
            touch(scan, MotionEvent.ACTION_UP, scan.getWidth() / 2f, scan.getHeight() / 2f);
            return scan.isEditingQuad();
        });
        // the scan's thumbnail fitted in the view, as the view draws it
        BitmapFactory.Options thumb = new BitmapFactory.Options();
        thumb.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(before.getShotFile().getPath().replace(".jpg", "_thumb.jpg"), thumb);
        // The 36dp margin is converted to pixels with the screen density.
        int margin = (int) (36 * scan.getResources().getDisplayMetrics().density);
        Rect shown = new Rect(0, 0, thumb.outWidth, thumb.outHeight);
        // The thumbnail's bounds are fitted inside the view minus the margin, as an aspect fit,
        // and scale turns thumbnail pixels into view pixels.
        UIUtils.scaleInRect(margin, margin, scan.getWidth() - margin, scan.getHeight() - margin, shown, UIUtils.ScaleType.AspectFit);
        float scale = shown.width() / (float) thumb.outWidth;
        // the top left corner dragged a quarter of the photo's width to the right
        float x = shown.left + before.x1 * scale;
        float y = shown.top + before.y1 * scale;
        touch(scan, MotionEvent.ACTION_DOWN, x, y);
        // The move is a quarter of the frame's width in view pixels; a 240-wide frame at scale 0.5
        // moves 30 pixels.
        touch(scan, MotionEvent.ACTION_MOVE, x + (before.x2 - before.x1) * scale / 4, y);
        touch(scan, MotionEvent.ACTION_UP, x + (before.x2 - before.x1) * scale / 4, y);
        // Three back presses leave the review and the scans and return to the album.
        for (int i = 0; i < 3; i++) {
            mActivity.onBackPressed();
            idle();
        }
        await("the album again", () -> top() instanceof AlbumController);

        AnnotatedQuad after = ((AlbumController) top()).getAlbum().getQuads().get(0);
        // Only the left edge moves: x1 advances by a quarter of the width within 2 pixels, and x2
        // stays the same.
        assertEquals(before.x1 + (before.x2 - before.x1) / 4.0, after.x1, 2);
        assertEquals(before.x2, after.x2);
        // The old extracted photo is removed, and the new crop must lose at least a tenth of the
        // old width.
        assertTrue(!new File(before.getExtractedFile()).exists());
        int afterWidth = BitmapFactory.decodeFile(after.getExtractedFile()).getWidth();
        assertTrue(afterWidth < beforeWidth * 0.9);
        // The edit replaces the photo and does not add one, so there are still three.
        assertEquals(3, ((AlbumController) top()).getAlbum().getQuads().size());
    }

    // ---- helpers

    /** An album of one shot per photo (the widths' first ones), scanned. */
    private static File album(String title, int photos) throws Exception {
        // Takes the first widths in order, so an album of 3 photos has widths 240, 210 and 180.
        return TestApp.album(title, Arrays.copyOf(WIDTHS, photos));
    }

    /** Which photo (its index in WIDTHS) each photo of the album is, in the album's order. */
    private static List<Integer> photos(File album) {
        List<Integer> photos = new ArrayList<>();
        for (AnnotatedQuad photo : Album.parseDirectory(album).getQuads()) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photo.getExtractedFile(), bounds);
            int closest = 0;
            for (int i = 1; i < WIDTHS.length; i++) {
                if (Math.abs(WIDTHS[i] / 300f - bounds.outWidth / (float) bounds.outHeight)
                        < Math.abs(WIDTHS[closest] / 300f - bounds.outWidth / (float) bounds.outHeight)) {
                    closest = i;
                }
            }
            photos.add(closest);
        }
        return photos;
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static List<Integer> sorted(List<Integer> list) {
        Collections.sort(list);
        return list;
    }

    /** A collage's pixel shows a photo: the scan's grey-beige, not the collage's white. */
    private static boolean photoAt(Bitmap collage, int x, int y) {
        // A red channel below 235 counts as photo, and anything at or above it counts as the white
        // background.
        return Color.red(collage.getPixel(x, y)) < 235;
    }

    /** The middle of item, in grid's coordinates. */
    private static float[] centre(View grid, View item) {
        // Both on-screen locations are taken, and their difference gives the item's offset inside
        // the grid.
        int[] gridAt = new int[2];
        int[] itemAt = new int[2];
        grid.getLocationOnScreen(gridAt);
        item.getLocationOnScreen(itemAt);
        return new float[] {itemAt[0] - gridAt[0] + item.getWidth() / 2f, itemAt[1] - gridAt[1] + item.getHeight() / 2f};
    }

    private static void touch(View view, int action, float x, float y) {
        // A single-pointer event with equal down and event times and no meta state. It is recycled
        // after dispatch, and the main looper is idled so that work posted by the handler runs
        // before the next step.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app (the onboarding already shown) and opens the album from its My Albums tile. */
    private AlbumController open(File album, String title) throws Exception {
        // Starts the app and taps the tile with the album's title.
        mActivity = TestApp.start();
        tap(title);
        await("the album's photos", () -> top() instanceof AlbumController && ((AlbumController) top()).getAlbum() != null);
        // Checks that the opened album is the given folder and not only one with the same title.
        assertEquals(album, ((AlbumController) top()).getAlbum().getFile());
        return (AlbumController) top();
    }

    private Controller top() {
        // The current screen is the top of the activity's controller stack.
        return mActivity.getControllerStack().getTopController();
    }

    private GridView.ItemView photo(int index) {
        return grid().getItemViewAtPosition(index);
    }

    /** The photo grid of the screen on top. */
    private GridView grid() {
        // The first GridView found in the top screen's view.
        return (GridView) find(top().getView(), view -> view instanceof GridView);
    }

    private void longPressPhoto(int index) {
        // Each photo action idles afterwards, so the selection is updated before the next step.
        photo(index).performLongClick();
        idle();
    }

    private void tapPhoto(int index) {
        photo(index).performClick();
        idle();
    }
    private void tap(String text) {
        TestApp.tap(mActivity, text);
    }

    private List<String> texts() {
        return TestApp.texts(mActivity);
    }
}
