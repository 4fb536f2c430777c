package com.dordanor.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSDictionary;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.FileUtils;
import com.dordanor.MainActivity;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.R;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.backend.BackendLauncher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Family share (DordanorShareCodeActivity) from the familyshare link and the My Albums tile,
 * against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class DordanorShareCodeActivityTest {

    private final List<File> mAlbums = new ArrayList<>();
    private MainActivity mMain;

    @Before
    public void start() throws Exception {
        BackendLauncher.ensureRunning();
        Library.getDefaultUserPrefs().put(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, 1);
    }

    /** The app's account on the backend and its prefs outlive a test: no code stays shared. */
    @After
    public void stopSharingAndDeleteAlbums() throws Exception {
        await(() -> CloudUploader.getInstance().getUserId() != null);
        Grease.executeCommand("api/fs/v2/user", "invalidateTokens");
        UserPrefs cloud = Library.getDefaultUserPrefs("Cloud");
        cloud.remove("FamilyShareCode");
        cloud.remove("FamilyShareTitle");
        cloud.remove("FamilyShareInvisibleAlbums");
        for (File album : mAlbums) {
            FileUtils.deleteFile(album, true);
        }
    }

    private void startMain() throws InterruptedException {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> CloudUploader.getInstance().getUserId() != null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the screen the way the app starts it, from the familyshare link. */
    private DordanorShareCodeActivity openFromLink() throws InterruptedException {
        startMain();
        mMain.handleDeepLink(Application.getDeeplinkScheme() + "familyshare?PROFILE");
        Intent started = shadowOf(mMain).getNextStartedActivity();
        assertEquals(DordanorShareCodeActivity.class.getName(), started.getComponent().getClassName());
        DordanorShareCodeActivity activity = Robolectric.buildActivity(DordanorShareCodeActivity.class, started).setup().get();
        idle();
        return activity;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static List<String> texts(android.app.Activity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    private static void tap(View root, String tag) {
        View view = root.findViewWithTag(tag);
        assertNotNull(tag, view);
        view.performClick();
        idle();
    }

    private static View tag(android.app.Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static DialogFragment dialog(DordanorShareCodeActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private File album(String title) throws Exception {
        File album = Library.getDefault().newAlbumFile();
        album.mkdirs();
        mAlbums.add(album);
        NSDictionary details = new NSDictionary();
        details.put("Title", title);
        Album.saveMetadata(album.getPath(), details);
        Thread.sleep(2);
        return album;
    }

    /** A request to the backend replacement as another device would send it. */
    private static JSONObject post(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Application.get().getString(R.string.backend_url) + path).openConnection();
        connection.setRequestMethod(body == null ? "GET" : "POST");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(reply);
        }
        return new JSONObject(reply.toString(StandardCharsets.UTF_8));
    }

    /** A viewer on another device enters the code. */
    private static void join(String pin, String firstName) throws Exception {
        String token = post("api/v2/user", null, new JSONObject().put("Command", "CreateUser")).getJSONObject("AccessToken").getString("Token");
        if (firstName != null) {
            post("api/v2/user", token, new JSONObject().put("Command", "UpdateUser").put("User", new JSONObject().put("FirstName", firstName)));
        }
        post("api/fs/v2/user", token, new JSONObject().put("Command", "CreateFamilyShareAccessToken").put("FamilySharePin", pin));
    }

    private static JSONObject backendUser() throws Exception {
        JSONArray users = post("admin/users", null, null).getJSONArray("Users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("UserId").equals(CloudUploader.getInstance().getUserId())) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void theCodeComesFromTheBackendIsSentAsAnInviteAndStopSharingClearsIt() throws Exception {
        DordanorShareCodeActivity activity = openFromLink();
        UserPrefs cloud = Library.getDefaultUserPrefs("Cloud");

        tap(activity.getWindow().getDecorView(), "GET_CODE");
        await(() -> cloud.getString("FamilyShareCode") != null && tag(activity, "SEND_INVITE") != null);
        String pin = cloud.getString("FamilyShareCode");
        assertEquals(pin, backendUser().getString("FamilyShareCode"));
        String shown = pin.substring(0, 3) + "-" + pin.substring(3);
        assertTrue(texts(activity).contains(shown));
        assertTrue(texts(activity).toString(), texts(activity).contains("This code will be active for 167 more hours"));

        tap(activity.getWindow().getDecorView(), "SEND_INVITE");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("enter code " + shown + " in the app"));
        // the chooser tells the declared receiver which app was chosen: its callback must be mutable
        PendingIntent callback = ((RoboIntentSender) chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)).getPendingIntent();
        assertTrue((shadowOf(callback).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        callback.send(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.mail", "com.example.mail.Compose")));
        idle();
        assertTrue(EventLogger.getAppData().contains("SHARE_PHOTOS Target=com.example.mail"));

        tap(activity.getWindow().getDecorView(), "DELETE_SITE");
        tap(dialog(activity, "DIALOG").getView(), "OK");
        await(activity::isFinishing);
        assertNull(cloud.getString("FamilyShareCode"));
        assertFalse(backendUser().has("FamilyShareCode"));
    }

    @Test
    public void titleMailAlbumsAndViewersAreEditedAndShown() throws Exception {
        album("Summer 1985");
        File hidden = album("Grandma");
        DordanorShareCodeActivity activity = openFromLink();
        assertTrue(texts(activity).toString(), texts(activity).contains("Albums shared\n2 albums"));

        // a title with a '$' (a group reference to replaceAll) is kept as typed
        tap(activity.getWindow().getDecorView(), "EDIT_TITLE");
        DialogFragment titlePopup = dialog(activity, "EDIT_SHARE_TITLE");
        find(titlePopup.getView(), EditText.class).setText("The $mith family");
        tap(titlePopup.getView(), "OK");
        assertTrue(texts(activity).toString(), texts(activity).contains("Shared library title\nThe $mith family"));
        await(() -> "The $mith family".equals(backendUserOrNull("FamilyShareTitle")));

        tap(activity.getWindow().getDecorView(), "EDIT_MAIL");
        assertNotNull(dialog(activity, "MAIL_PROMPT"));
        dialog(activity, "MAIL_PROMPT").dismiss();
        idle();

        tap(activity.getWindow().getDecorView(), "EDIT_ALBUMS");
        DialogFragment albums = dialog(activity, "SHARE_ALBUMS");
        RecyclerView list = albums.getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row, new ArrayList<>()).contains("Grandma")) {
                find(row, SwitchCompat.class).setChecked(false);
            }
        }
        tap(albums.getView(), "SAVE");
        assertEquals(hidden.getName(), Library.getDefaultUserPrefs("Cloud").getString("FamilyShareInvisibleAlbums"));
        assertTrue(texts(activity).toString(), texts(activity).contains("Albums shared\n1 albums"));

        // two viewers join with the code, one without a name
        tap(activity.getWindow().getDecorView(), "GET_CODE");
        await(() -> Library.getDefaultUserPrefs("Cloud").getString("FamilyShareCode") != null);
        join(Library.getDefaultUserPrefs("Cloud").getString("FamilyShareCode"), "Dana");
        join(Library.getDefaultUserPrefs("Cloud").getString("FamilyShareCode"), null);
        activity.finish();
        DordanorShareCodeActivity again = Robolectric.buildActivity(DordanorShareCodeActivity.class).setup().get();
        await(() -> texts(again).contains("Library viewers\n2 viewers"));
        tap(again.getWindow().getDecorView(), "SEE_VIEWERS");
        RecyclerView viewers = dialog(again, "WATCHERS").getView().findViewById(R.id.recycler_view);
        viewers.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        viewers.layout(0, 0, 480, 800);
        List<String> names = texts(viewers, new ArrayList<>());
        assertTrue(names.toString(), names.contains("Dana") && names.contains("Unknown viewer"));
    }

    private static String backendUserOrNull(String key) {
        try {
            return backendUser().optString(key, null);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void theMyAlbumsTileOpensTheScreen() throws Exception {
        album("Summer 1985");
        startMain();
        View tile = null;
        RecyclerView albums = mMain.findViewById(R.id.recycler_view);
        for (int i = 0; i < albums.getChildCount() && tile == null; i++) {
            if (texts(albums.getChildAt(i), new ArrayList<>()).contains("Share your library with family")) {
                tile = albums.getChildAt(i);
            }
        }
        assertNotNull(tile);
        tile.performClick();
        assertEquals(DordanorShareCodeActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCodeWithLessThanTwelveHoursLeftCountsAsExpired() throws Exception {
        UserPrefs cloud = Library.getDefaultUserPrefs("Cloud");
        cloud.put("FamilyShareCode", "123456");
        cloud.put("FamilyShareCodeExpiration", iOSTime.getTimestampDouble() + 11 * 3600);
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
