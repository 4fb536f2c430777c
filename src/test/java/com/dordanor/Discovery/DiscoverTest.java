/*
 * Drives the Discover screen end to end against a shared test backend. Each test seeds photos
 * under a fresh word with `admin("seed")`, opens Discover by delivering a deep-link intent to the
 * running activity, then types in the search box and fires the keyboard search action. Results are
 * read from the grid's `RecyclerView`, and the photo viewer is read from the
 * `DiscoverPagerController` on top of the activity's controller stack. The helpers chain together:
 * `seed` returns the word, and `searchedGrid` opens Discover, searches that word and waits for a
 * given result count. Fixed sleeps followed by `idle` give late or unwanted replies time to land
 * before a count is asserted.
 */
package com.dordanor.Discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.admin;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.awaitUser;
import static com.dordanor.TestApp.idle;
import static com.dordanor.TestApp.tagged;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.TestApp;
import com.dordanor.Views.PopupMessageController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Discover, reached by its deep link in the real app, searching the backend replacement's
 * DiscoverSearch; each test seeds photos under a word of its own (the server is shared).
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /**
     * `mApp` is kept so that `openDiscover` can hand new intents to the already running activity.
     * `mActivity` is the activity instance it holds.
     */
    private ActivityController<MainActivity> mApp;
    private MainActivity mActivity;

    @Before
    public void start() throws Exception {
        // The order is install, launch, then `awaitUser`, so that no test searches before the
        // app's user is in place.
        TestApp.freshInstall(true);
        mApp = TestApp.launch(true);
        mActivity = mApp.get();
        awaitUser();
    }

    @Test
    public void theDiscoverLinkOpensASearchThatShowsTheBackendsPhotos() throws Exception {
        // Three photos are seeded, so the grid must reach exactly three items; any other count
        // means results from other words leaked in.
        String word = seed(3);
        DiscoveryNewController discover = openDiscover();

        search(word);

        RecyclerView grid = discover.getView().findViewById(R.id.recycler_view);
        // `await` polls until the adapter holds three items. The following `idle` lets layout bind
        // the view holders, because otherwise `findViewHolderForAdapterPosition(0)` can return
        // null.
        await("three results", () -> grid.getAdapter().getItemCount() == 3);
        idle();
        // The first cell shows "<word> photo 0", the first title `seed` wrote, so results keep the
        // seeded order.
        assertEquals(word + " photo 0", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void tappingAPhotoOpensTheViewerAtItAndBackReturnsToTheGrid() throws Exception {
        String word = seed(3);
        RecyclerView grid = searchedGrid(word, 3);

        // The second cell is tapped, so the viewer must open at index 1 rather than at the start.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();

        DiscoverPagerController viewer = (DiscoverPagerController) mActivity.getControllerStack().getTopController();
        ViewPager pager = pager(viewer);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(word + " photo 1", ((TextView) page(pager, 1).findViewById(R.id.description)).getText().toString());
        // "Owner 1" is the `OwnerName` that `seed` gave photo 1, which shows that the page carries
        // the photo's owner as well as its title.
        assertEquals("Owner 1", ((TextView) page(pager, 1).findViewById(R.id.owner)).getText().toString());

        // Back pops the viewer, and the grid's controller is again on top.
        mActivity.onBackPressed();
        idle();
        assertTrue(mActivity.getControllerStack().getTopController() instanceof DiscoveryNewController);
    }

    @Test
    public void draggingThePhotoDownFadesTheViewerAndPastFiftyDpClosesIt() throws Exception {
        RecyclerView grid = searchedGrid(seed(1), 1);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        View page = page(pager((DiscoverPagerController) mActivity.getControllerStack().getTopController()), 0);
        View photo = page.findViewById(R.id.picture);
        // Touch coordinates are in pixels, so each dp distance below is multiplied by the screen
        // density.
        float dp = photo.getResources().getDisplayMetrics().density;

        // the photo follows half the finger's travel: 80dp of finger is 40dp of drag, 80% of the way
        touch(photo, MotionEvent.ACTION_DOWN, 100 * dp);
        touch(photo, MotionEvent.ACTION_MOVE, 180 * dp);
        // At 80% of the way the background alpha is expected to be 20% of 255, which is 51. The
        // delta of 2 allows for rounding.
        assertEquals(51, Color.alpha(((ColorDrawable) page.getBackground()).getColor()), 2);
        // The drag has not yet reached 50dp, so the viewer must still be open.
        assertTrue(mActivity.getControllerStack().getTopController() instanceof DiscoverPagerController);

        // 260dp is 160dp of finger travel, which is 80dp of drag and past the 50dp limit. Lifting
        // the finger there closes the viewer.
        touch(photo, MotionEvent.ACTION_MOVE, 260 * dp);
        touch(photo, MotionEvent.ACTION_UP, 260 * dp);
        idle();
        assertTrue(mActivity.getControllerStack().getTopController() instanceof DiscoveryNewController);
    }

    @Test
    public void leavingTheViewerOnAnotherPhotoScrollsTheGridToThatPhoto() throws Exception {
        // Twenty photos are seeded so that position 9 is not in the first rows of the grid.
        RecyclerView grid = searchedGrid(seed(20), 20);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();

        // The pager is moved directly to item 9, standing in for a swipe, before leaving with
        // back.
        pager((DiscoverPagerController) mActivity.getControllerStack().getTopController()).setCurrentItem(9);
        mActivity.onBackPressed();
        idle();

        // Passing null asks the layout manager for a fresh array with one entry per span. The
        // assertion reads two entries and accepts position 9 at the top of either column.
        int[] top = ((StaggeredGridLayoutManager) grid.getLayoutManager()).findFirstCompletelyVisibleItemPositions(null);
        assertTrue(Arrays.toString(top), top[0] == 9 || top[1] == 9);
    }

    @Test
    public void repeatingTheLastSearchKeepsItsResultsAndAnotherTextSearchesAgain() throws Exception {
        String word = seed(2);
        RecyclerView grid = searchedGrid(word, 2);
        // One more photo is added after the first search, so a repeat search that really went to
        // the backend would show three items.
        seedAgain(word);

        // This repeats the identical text. After a second to let any reply arrive, the count must
        // still be 2, so the repeat did not replace the results.
        search(word);
        Thread.sleep(1000);
        idle();
        assertEquals(2, grid.getAdapter().getItemCount());

        // "<word> photo" is a different text. It matches both seeded titles and "<word> photo
        // extra", so the grid grows to three.
        search(word + " photo");
        await("the three photos now found", () -> grid.getAdapter().getItemCount() == 3);
    }

    @Test
    public void resultsOfATextNoLongerInTheBoxAreDropped() throws Exception {
        // `older` matches two photos and `newer` matches one, so the final count shows whose
        // results the grid holds.
        String older = seed(2);
        String newer = seed(1);
        DiscoveryNewController discover = openDiscover();
        RecyclerView grid = discover.getView().findViewById(R.id.recycler_view);

        // Both searches are issued back to back, so the reply for `older` may arrive after the one
        // for `newer`.
        search(older);
        search(newer);
        await("the newer text's photo", () -> grid.getAdapter().getItemCount() == 1);
        // The wait gives a late reply for `older` time to arrive. The grid must still hold only
        // `newer`'s single photo.
        Thread.sleep(1000);
        idle();

        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(newer + " photo 0", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void clearingTheBoxDuringASearchEndsItsLoadingAndTheSameTextCanBeSearchedAgain() throws Exception {
        String word = seed(2);
        DiscoveryNewController discover = openDiscover();
        RecyclerView grid = discover.getView().findViewById(R.id.recycler_view);

        search(word);
        ((EditText) mActivity.findViewById(R.id.search_box)).setText("");
        Thread.sleep(1000);
        idle();
        // After the wait, the loading view must be gone even though the box was cleared
        // mid-search.
        assertEquals(View.GONE, discover.getView().findViewById(R.id.loading).getVisibility());

        // The same word is searched again and must find its two photos. Unlike the identical
        // repeat tested earlier, this repeat is not skipped once the box has been cleared in
        // between.
        search(word);
        await("the two photos", () -> grid.getAdapter().getItemCount() == 2);
    }

    @Test
    public void scrollingToTheEndFetchesTheNextPageOnceAndStopsWhenTheCursorEnds() throws Exception {
        // Twenty-five photos are seeded, and the first reply shows 20 of them, so the last five
        // come on a second page.
        String word = seed(25);
        RecyclerView grid = searchedGrid(word, 20);

        // Scrolling to the last loaded item triggers the next page, which brings the count to 25.
        grid.scrollToPosition(19);
        await("the second page", () -> grid.getAdapter().getItemCount() == 25);
        // Scrolling to the new end must not fetch again, because the cursor is exhausted. The
        // sleep lets any extra fetch show up before the count is checked.
        grid.scrollToPosition(24);
        Thread.sleep(1000);
        idle();

        assertEquals(25, grid.getAdapter().getItemCount());
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 25; i++) {
            // Only cells near the viewport are bound, so each position is scrolled to and laid out
            // before its holder is read.
            grid.scrollToPosition(i);
            idle();
            titles.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.description)).getText().toString());
        }
        // Twenty-five distinct titles prove that the second page repeated no photo from the first.
        assertEquals(25, titles.size());
    }

    @Test
    public void aSearchWithNoMatchesLetsAUserWithAMailAskToBeToldOfNewPhotos() throws Exception {
        // A unique address is set through the uploader first, and the call must return OK, so that
        // the user has a mail address before the no-match message is shown.
        assertEquals(CloudUploader.ChangeMailResult.OK, CloudUploader.getInstance().tryChangeUserMail("discover-" + System.nanoTime() + "@example.com"));
        DiscoveryNewController discover = openDiscover();

        // A nanoTime suffix makes a text that no seeded title contains.
        search("nothing" + System.nanoTime());
        View memo = discover.getView().findViewById(android.R.id.empty);
        await("the no-matches message", () -> memo.getVisibility() == View.VISIBLE);
        // The child tagged "REGISTER" inside the empty view is clicked. The click must log the
        // register event and push a popup controller.
        tagged(memo, "REGISTER", false).performClick();
        idle();

        assertTrue(EventLogger.loggedEvent("DISCOVER_REGISER_SEARCH"));
        assertTrue(mActivity.getControllerStack().getTopController() instanceof PopupMessageController);
    }

    /** The discover link, as a link opened while the app runs brings it. */
    private DiscoveryNewController openDiscover() {
        // `newIntent` delivers an `ACTION_VIEW` intent to the live activity. The intent carries
        // the app's deep-link scheme followed by "discover".
        mApp.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Application.getDeeplinkScheme() + "discover")));
        idle();
        assertTrue(mActivity.getControllerStack().getTopController() instanceof DiscoveryNewController);
        return (DiscoveryNewController) mActivity.getControllerStack().getTopController();
    }

    private RecyclerView searchedGrid(String word, int count) throws Exception {
        // Opens Discover, searches `word`, and returns the grid once it holds exactly `count`
        // items and has been laid out.
        RecyclerView grid = openDiscover().getView().findViewById(R.id.recycler_view);
        search(word);
        await(count + " results", () -> grid.getAdapter().getItemCount() == count);
        idle();
        return grid;
    }

    private static ViewPager pager(DiscoverPagerController viewer) {
        // The pager is taken to be the first child of the viewer's root view.
        return (ViewPager) ((ViewGroup) viewer.getView()).getChildAt(0);
    }

    /** The page that shows item position (pages are made as the pager needs them). */
    private static View page(ViewPager pager, int position) {
        // Only the pages the pager has made are children, and in no fixed order, so a page is
        // found by its description ending in " photo <position>". The leading space keeps position
        // 1 from matching a title such as "photo 11". If no page matches, an `AssertionError` is
        // thrown.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (((TextView) child.findViewById(R.id.description)).getText().toString().endsWith(" photo " + position)) {
                return child;
            }
        }
        throw new AssertionError("No page " + position);
    }

    private static void touch(View view, int action, float y) {
        // The event is built with down and event times of 0, at x = 50 pixels and the given y. It
        // is dispatched straight to the view and then recycled.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void search(String text) {
        EditText box = mActivity.findViewById(R.id.search_box);
        // Setting the text alone does not search. The search runs only when `IME_ACTION_SEARCH` is
        // sent, as the keyboard's search key would send it.
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** One more photo under word, titled "<word> photo extra". */
    private static void seedAgain(String word) throws Exception {
        // This photo's URL fields hold "none" rather than a file path, and its photo id starts
        // with "extra" rather than "shot".
        admin("seed", new JSONObject().put("SearchPhotos", new JSONArray().put(new JSONObject().put("Title", word + " photo extra").put("OwnerName", "Owner")
                .put("UrlThumb", "none").put("Url", "none").put("ExtractedPhotoId", "extra_100-100-900-100-100-700-900-700"))));
    }

    /** count photos titled "<word> photo <i>", with a word no other test uses; returns it. */
    private static String seed(int count) throws Exception {
        // The word is "w" followed by nanoTime in base 36, giving a distinct alphanumeric word on
        // each call.
        String word = "w" + Long.toString(System.nanoTime(), 36);
        File jpeg = File.createTempFile("discover", ".jpg");
        // The bundled `DemoPhone.jpg` asset is copied to a temp file, so every seeded photo URL
        // points at a real local JPEG.
        try (InputStream in = Application.get().getAssets().open("DemoPhone.jpg"); OutputStream out = new FileOutputStream(jpeg)) {
            in.transferTo(out);
        }
        JSONArray photos = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Photo i gets the title "<word> photo i" and the owner "Owner i", which the tests
            // above compare against. All three URL fields use the same file.
            photos.put(new JSONObject().put("Title", word + " photo " + i).put("OwnerName", "Owner " + i)
                    .put("UrlThumb", jpeg.getPath()).put("UrlThumb2", jpeg.getPath()).put("Url", jpeg.getPath())
                    .put("ExtractedPhotoId", "shot" + i + "_100-100-900-100-100-700-900-700"));
        }
        // One seed call sends all `count` photos together.
        admin("seed", new JSONObject().put("SearchPhotos", photos));
        return word;
    }
}
