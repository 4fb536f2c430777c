/*
 * Each test runs against the backend replacement, which the fresh install before it empties. Most
 * tests open the screen as the deep link does: MainActivity starts and waits for its anonymous
 * user, handles the familyshare link, and the intent it started is built into
 * DordanorShareCodeActivity. Steps are driven by tapping views by their tags. Results are checked
 * on screen, in the "Cloud" user prefs, and in the user as the backend holds it. A viewer on
 * another device is imitated by calling the backend's API directly with a user of its own.
 */
package com.dordanor.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.awaitUser;
import static com.dordanor.TestApp.backend;
import static com.dordanor.TestApp.find;
import static com.dordanor.TestApp.idle;
import static com.dordanor.TestApp.tapTag;
import static com.dordanor.TestApp.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.TestApp;
import com.dordanor.Utilities.iOSTime;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;

import java.io.File;
import java.util.List;

/**
 * Family share (DordanorShareCodeActivity) from the familyshare link and the My Albums tile,
 * against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class DordanorShareCodeActivityTest {

    /**
     * Set only by startMain, so it stays null in the tests that build the share screen directly.
     */
    private MainActivity mMain;

    @Before
    public void start() throws Exception {
        TestApp.freshInstall(true);
    }

    private void startMain() {
        mMain = TestApp.start();
        // The backend lookups below use the app's user id, so the user must exist before any step
        // needs it.
        awaitUser();
    }

    /** Opens the screen the way the app starts it, from the familyshare link. */
    private DordanorShareCodeActivity openFromLink() {
        startMain();
        mMain.handleDeepLink(Application.getDeeplinkScheme() + "familyshare?PROFILE");
        // Under Robolectric the link only records the intent. The screen is built from that same
        // intent, extras included, so it starts as the link would start it.
        Intent started = shadowOf(mMain).getNextStartedActivity();
        assertEquals(DordanorShareCodeActivity.class.getName(), started.getComponent().getClassName());
        DordanorShareCodeActivity activity = Robolectric.buildActivity(DordanorShareCodeActivity.class, started).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns null when no view carries the tag. The tests use this to tell which state the screen
     * shows, such as GET_CODE before a code exists.
     */
    private static View tag(android.app.Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static DialogFragment dialog(DordanorShareCodeActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A viewer on another device enters the code. */
    private static void join(String pin, String firstName) throws Exception {
        // A new backend user is created and its access token taken from the reply. A name is set
        // only when given, so passing null leaves a viewer without a name. The pin is then
        // redeemed with that token.
        String token = backend("api/v2/user", null, new JSONObject().put("Command", "CreateUser")).getJSONObject("AccessToken").getString("Token");
        if (firstName != null) {
            backend("api/v2/user", token, new JSONObject().put("Command", "UpdateUser").put("User", new JSONObject().put("FirstName", firstName)));
        }
        backend("api/fs/v2/user", token, new JSONObject().put("Command", "CreateFamilyShareAccessToken").put("FamilySharePin", pin));
    }

    private static JSONObject backendUser() throws Exception {
        // Looks up the app's own user by its id. If the backend does not list that user, null
        // comes back and the caller's next call on it throws.
        return TestApp.backendUser(CloudUploader.getInstance().getUserId());
    }

    @Test
    public void theCodeComesFromTheBackendIsSentAsAnInviteAndStopSharingClearsIt() throws Exception {
        DordanorShareCodeActivity activity = openFromLink();
        UserPrefs cloud = Library.getDefaultUserPrefs("Cloud");

        tapTag(activity.getWindow().getDecorView(), "GET_CODE");
        // Both conditions are awaited. The code reaches the prefs from the backend, and the invite
        // button must also be on screen before the next tap.
        await(() -> cloud.getString("FamilyShareCode") != null && tag(activity, "SEND_INVITE") != null);
        String pin = cloud.getString("FamilyShareCode");
        assertEquals(pin, backendUser().getString("FamilyShareCode"));
        // The screen shows the code split after its third digit, so a pin of 123456 reads 123-456.
        String shown = pin.substring(0, 3) + "-" + pin.substring(3);
        assertTrue(texts(activity).contains(shown));
        // Passing the texts as the message prints everything on screen if the expected line is
        // missing.
        assertTrue(texts(activity).toString(), texts(activity).contains("This code will be active for 167 more hours"));

        tapTag(activity.getWindow().getDecorView(), "SEND_INVITE");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("enter code " + shown + " in the app"));
        // the chooser tells the declared receiver which app was chosen: its callback must be mutable
        PendingIntent callback = ((RoboIntentSender) chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)).getPendingIntent();
        assertTrue((shadowOf(callback).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        // Sending the callback with EXTRA_CHOSEN_COMPONENT stands in for the system reporting the
        // chosen app. The logged event must carry that app's package name.
        callback.send(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.mail", "com.example.mail.Compose")));
        idle();
        assertTrue(EventLogger.getAppData().contains("SHARE_PHOTOS Target=com.example.mail"));

        // DELETE_SITE opens the confirmation dialog tagged "DIALOG", and its OK stops sharing. The
        // screen finishing is awaited before the code is checked as gone from both the prefs and
        // the backend.
        tapTag(activity.getWindow().getDecorView(), "DELETE_SITE");
        tapTag(dialog(activity, "DIALOG").getView(), "OK");
        await(activity::isFinishing);
        assertNull(cloud.getString("FamilyShareCode"));
        assertFalse(backendUser().has("FamilyShareCode"));
    }

    @Test
    public void titleMailAlbumsAndViewersAreEditedAndShown() throws Exception {
        // Both albums are made before the screen opens, so it counts two albums as shared.
        TestApp.newAlbum("Summer 1985");
        File hidden = TestApp.newAlbum("Grandma");
        DordanorShareCodeActivity activity = openFromLink();
        assertTrue(texts(activity).toString(), texts(activity).contains("Albums shared\n2 albums"));

        // a title with a '$' (a group reference to replaceAll) is kept as typed
        tapTag(activity.getWindow().getDecorView(), "EDIT_TITLE");
        DialogFragment titlePopup = dialog(activity, "EDIT_SHARE_TITLE");
        find(titlePopup.getView(), EditText.class).setText("The $mith family");
        tapTag(titlePopup.getView(), "OK");
        assertTrue(texts(activity).toString(), texts(activity).contains("Shared library title\nThe $mith family"));
        // The title reaches the backend after the tap returns, so it is awaited. backendUserOrNull
        // turns a failed lookup into null, which lets await keep trying.
        await(() -> "The $mith family".equals(backendUserOrNull("FamilyShareTitle")));

        tapTag(activity.getWindow().getDecorView(), "EDIT_MAIL");
        assertNotNull(dialog(activity, "MAIL_PROMPT"));
        // Only the mail prompt's opening is checked; it is dismissed so the next taps reach the
        // screen.
        dialog(activity, "MAIL_PROMPT").dismiss();
        idle();

        tapTag(activity.getWindow().getDecorView(), "EDIT_ALBUMS");
        DialogFragment albums = dialog(activity, "SHARE_ALBUMS");
        RecyclerView list = albums.getView().findViewById(R.id.recycler_view);
        // The list is measured and laid out by hand at 480x800 because a RecyclerView creates its
        // row views only during layout. Without this there would be no rows to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains("Grandma")) {
                find(row, SwitchCompat.class).setChecked(false);
            }
        }
        tapTag(albums.getView(), "SAVE");
        // Turning Grandma's switch off and saving stores that album's folder name as the only
        // hidden album. The shared count then drops from 2 to 1.
        assertEquals(hidden.getName(), Library.getDefaultUserPrefs("Cloud").getString("FamilyShareInvisibleAlbums"));
        assertTrue(texts(activity).toString(), texts(activity).contains("Albums shared\n1 albums"));

        // two viewers join with the code, one without a name
        tapTag(activity.getWindow().getDecorView(), "GET_CODE");
        await(() -> Library.getDefaultUserPrefs("Cloud").getString("FamilyShareCode") != null);
        join(Library.getDefaultUserPrefs("Cloud").getString("FamilyShareCode"), "Dana");
        join(Library.getDefaultUserPrefs("Cloud").getString("FamilyShareCode"), null);
        activity.finish();
        // The screen is finished and built again, this time without an intent, and the viewer
        // count is awaited because it comes from the backend.
        ActivityController<DordanorShareCodeActivity> again = Robolectric.buildActivity(DordanorShareCodeActivity.class).setup();
        await(() -> texts(again.get()).contains("Library viewers\n2 viewers"));
        tapTag(again.get().getWindow().getDecorView(), "SEE_VIEWERS");
        List<String> names = viewerNames(again.get());
        // Both viewers who joined must be listed: the one named Dana, and the one without a name
        // shown as "Unknown viewer".
        assertTrue(names.toString(), names.contains("Dana") && names.contains("Unknown viewer"));

        // the screen made again (turned, say) shows the same list
        again.recreate();
        idle();
        // The lists are compared in order, so the recreated dialog must keep the same rows in the
        // same sequence.
        assertEquals(names, viewerNames(again.get()));
    }

    private static List<String> viewerNames(DordanorShareCodeActivity activity) {
        // Lays out the list of the dialog tagged "WATCHERS" at the same size as the albums list
        // and returns every text its rows show.
        RecyclerView viewers = dialog(activity, "WATCHERS").getView().findViewById(R.id.recycler_view);
        viewers.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        viewers.layout(0, 0, 480, 800);
        return texts(viewers);
    }

    /**
     * Any failure of the lookup, a request error or an absent user, gives null, as does a user
     * without the key.
     */
    private static String backendUserOrNull(String key) {
        try {
            return backendUser().optString(key, null);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void theMyAlbumsTileOpensTheScreen() throws Exception {
        TestApp.newAlbum("Summer 1985");
        startMain();
        RecyclerView albums = mMain.findViewById(R.id.recycler_view);
        // Requiring the albums list as the parent matches the tile itself rather than a text
        // inside it, so performClick reaches the tile's own listener.
        View tile = find(albums, view -> view.getParent() == albums && texts(view).contains("Share your library with family"));
        assertNotNull(tile);
        tile.performClick();
        // No idle is needed before this check, because the shadow records the started intent as
        // soon as the tile is clicked.
        assertEquals(DordanorShareCodeActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCodeWithLessThanTwelveHoursLeftCountsAsExpired() throws Exception {
        UserPrefs cloud = Library.getDefaultUserPrefs("Cloud");
        cloud.put("FamilyShareCode", "123456");
        // The expiry is a timestamp in seconds, so 11 * 3600 is 39600 s, eleven hours ahead. That
        // is under twelve hours, so the screen must offer GET_CODE and hide 123-456. The second
        // case, thirteen hours ahead, must show the code and no GET_CODE button.
        cloud.put("FamilyShareCodeExpiration", iOSTime.getTimestampDouble() + 11 * 3600);
        // Built without an intent or MainActivity: the screen reads the code and its expiry only
        // from the prefs written just above.
        DordanorShareCodeActivity expired = Robolectric.buildActivity(DordanorShareCodeActivity.class).setup().get();
        idle();
        assertNotNull(tag(expired, "GET_CODE"));
        assertFalse(texts(expired).contains("123-456"));

        cloud.put("FamilyShareCodeExpiration", iOSTime.getTimestampDouble() + 13 * 3600);
        DordanorShareCodeActivity active = Robolectric.buildActivity(DordanorShareCodeActivity.class).setup().get();
        idle();
        assertNull(tag(active, "GET_CODE"));
        assertTrue(texts(active).contains("123-456"));
    }
}
