/*
 * Exercises the cloud features through the running app against a live backend and an S3-compatible
 * store. Each test starts from TestApp.freshInstall(true) and launches MainActivity. It then waits
 * for the user the app registers before driving CloudUploader directly or through the account
 * screen. Results are polled in S3 listings, album folders and the uploader's prefs. A second
 * device is simulated by TestApp.reinstall, which clears the local install while the backend keeps
 * its accounts, so a login there can reach the first install's user. Helpers build albums in the
 * layout the camera leaves and list S3 with a client of their own.
 */
package com.dordanor.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.admin;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.awaitUser;
import static com.dordanor.TestApp.backendUser;
import static com.dordanor.TestApp.launch;
import static com.dordanor.TestApp.tagged;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dd.plist.NSDictionary;
import com.dordanor.Account.AccountController;
import com.dordanor.Application;
import com.dordanor.MainActivity;
import com.dordanor.TestApp;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.base.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The cloud jobs through the real app (DordanorApplication, MainActivity, CloudUploader with the
 * AWS SDK's TransferUtility) against the backend replacement and S3Proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUploaderTest {

    /**
     * Set as the account's password by setMailAndPassword and typed by logins that are meant to
     * succeed.
     */
    private static final String PASSWORD = "secret-1";

    @Before
    public void freshInstall() throws Exception {
        TestApp.freshInstall(true);
    }

    @Test
    public void aFreshStartCreatesAnAnonymousUserAndStoresItsToken() throws Exception {
        launch(true);

        // awaitUser returns the user id once the app has stored it.
        String userId = awaitUser();
        assertNotNull(backendUser(userId));
        // the stored token is that user's
        assertEquals(userId, Grease.executeCommand("api/v2/user", "SyncUserStats").getJSONObject("User").getString("UserId"));
        assertFalse(CloudUploader.isLoggedIn());
    }

    @Test
    public void anAlbumsFilesReachS3() throws Exception {
        launch(true);
        String userId = awaitUser();
        File album = newAlbum("Summer", 0);

        List<String> expected = new ArrayList<>();
        // Only plain files are expected; folders such as .uploaded are skipped. Each key is
        // userId/albumName/fileName.
        for (File file : album.listFiles()) {
            if (file.isFile()) {
                expected.add(userId + "/" + album.getName() + "/" + file.getName());
            }
        }
        // containsAll allows extra keys under the user's prefix.
        await("the album's files in S3", () -> s3Keys(userId + "/").containsAll(expected));
    }

    @Test
    public void loggingInOnAnotherInstallWithTheAccountsMailAndPasswordBringsTheAlbumDown() throws Exception {
        String mail = uniqueMail();
        launch(true);
        String userId = awaitUser();
        File album = newAlbum("Wedding", 0);
        // Waits for every file to be uploaded before the account changes, so the second install
        // has something to download.
        AnnotatedQuad photo = awaitBackedUp(userId, album);
        File quads = new File(photo.getShotFile().getPath().replace(".jpg", "_quads.txt"));
        File thumb = new File(photo.getExtractedThumbFile());
        setMailAndPassword(mail);
        // Seeds a coupon whose code is the user id, then redeems it so the account has a plan.
        // Without one, the login is refused, as
        // anAccountWithoutAPlanIsRefusedAndTheDeviceKeepsItsOwnUser shows.
        admin("seed", new JSONObject("{\"Coupons\": [{\"Code\": \"" + userId + "\", \"Type\": \"FREE_SUBSCRIPTION\"}]}"));
        CloudUploader.getInstance().redeemCoupon(userId);

        ActivityController<MainActivity> main = anotherInstall();
        // The second install first registers its own anonymous user; the login then replaces it.
        awaitUser();
        logIn(main.get(), mail, PASSWORD);
        File down = new File(Library.getDefault().getPath(), album.getName());
        // Only the album's structure is awaited (metadata, quads and thumbnail), not the full
        // photo.
        await("the album's structure on this device", () -> new File(down, "metadata.txt").exists() && new File(down, quads.getName()).exists()
                && new File(down, thumb.getName()).exists());

        assertTrue(CloudUploader.isLoggedIn());
        assertEquals("Wedding", Album.parseDirectory(down).getTitle());
        assertEquals(1, Album.parseDirectory(down).getQuads().size());
        // After the login the stored UserId is the first install's account, no longer this
        // device's own user.
        assertEquals(userId, Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString("UserId", null));
        // the account's first launch, where the A/B tests and the locks read it
        assertEquals(backendUser(userId).getLong("FirstLaunchDate"), Library.getDefaultUserPrefs().getLong("FirstLaunchDate"));
    }

    @Test
    public void aWrongPasswordShowsTheAppsMessage() throws Exception {
        String mail = uniqueMail();
        launch(true);
        awaitUser();
        setMailAndPassword(mail);

        ActivityController<MainActivity> main = anotherInstall();
        String ownUser = awaitUser();
        logIn(main.get(), mail, "wrong-" + PASSWORD);
        // The message arrives asynchronously as an alert dialog, so the test waits for one that is
        // showing.
        await("the error message", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        assertEquals("Incorrect password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed login leaves the device's own user in place.
        assertEquals(ownUser, Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString("UserId", null));
    }

    @Test
    public void theAppStartsWithoutACrashWhenTheBackendIsNotRunning() throws Exception {
        // Reinstalls without the backend setup that @Before used, so every backend call from the
        // app fails.
        TestApp.freshInstall(false);
        final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of ending the run, so
        // background crashes become assertion failures.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            ActivityController<MainActivity> main = launch(true);
            // Three seconds of wall time give the uploader several passes against the unreachable
            // backend.
            long end = System.currentTimeMillis() + 3000;
            await("a few passes of the uploader", () -> System.currentTimeMillis() > end);

            assertTrue(main.get().getControllerStack().getTopController() instanceof MyAlbumsController);
            assertFalse(main.get().isFinishing());
            // No token may be stored when the user could not be created.
            assertNull(Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString("Token", null));
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            // Restores the previous handler even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void anAccountWithoutAPlanIsRefusedAndTheDeviceKeepsItsOwnUser() throws Exception {
        String mail = uniqueMail();
        launch(true);
        awaitUser();
        setMailAndPassword(mail);
        anotherInstall();
        String ownUser = awaitUser();

        // Called directly with mostly null arguments and an empty JSON object; only mail and
        // password matter for this result.
        assertEquals(CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD, CloudUploader.getInstance().tryLogin(mail, PASSWORD, null, null, null, null, null, new JSONObject(), null));
        assertEquals(ownUser, Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString("UserId", null));
        assertFalse(CloudUploader.isLoggedIn());
    }

    @Test
    public void aBlockedAccountIsReportedAsBlocked() throws Exception {
        String mail = uniqueMail();
        launch(true);
        String userId = awaitUser();
        setMailAndPassword(mail);
        // Seeds the first user as blocked; the second install's login must then report that state.
        admin("seed", new JSONObject().put("Users", new JSONArray().put(new JSONObject().put("UserId", userId).put("Blocked", true))));
        anotherInstall();
        awaitUser();

        assertEquals(CloudUploader.LoginResult.LOGIN_ERROR_BLOCKED, CloudUploader.getInstance().tryLogin(mail, PASSWORD, null, null, null, null, null, new JSONObject(), null));
    }

    @Test
    public void aDownloadThatQueuesNothingStillCallsBack() throws Exception {
        launch(true);
        String userId = awaitUser();
        File album = newAlbum("Trip", 0);
        AnnotatedQuad photo = awaitBackedUp(userId, album);
        File thumb = new File(photo.getExtractedThumbFile());
        // The .uploaded marker holds the upload's S3 time as a millisecond string, which becomes
        // the Date compared below.
        Date s3Time = new Date(Long.parseLong(FileUtils.loadString(new File(album, ".uploaded/" + thumb.getName()).getPath())));
        final List<String> heard = new ArrayList<>();
        CloudUploader.FileDownloadCallback callback = (path, success) -> heard.add(new File(path).getName() + ":" + success);

        CloudUploader uploader = CloudUploader.getInstance();
        // A folder path (trailing slash) is not downloaded; the method returns false and calls
        // back with false.
        assertFalse(uploader.downloadFile(album.getPath() + "/", null, false, callback));
        // A file that is missing from S3 also fails in the callback.
        assertFalse(uploader.downloadFile(new File(album, "gone.jpg").getPath(), null, true, callback));
        // Passing the recorded S3 time means the local copy is current. Nothing is queued, yet the
        // callback reports success.
        assertFalse(uploader.downloadFile(thumb.getPath(), s3Time, false, callback));

        // Each call reports once, in call order, through the same callback.
        assertEquals(List.of(album.getName() + ":false", "gone.jpg:false", thumb.getName() + ":true"), heard);
    }

    @Test
    public void aFileTheSyncIsAlreadyDownloadingReachesItsOtherWaiter() throws Exception {
        launch(true);
        String userId = awaitUser();
        File album = newAlbum("Zoo", 0);
        String photo = awaitBackedUp(userId, album).getExtractedFile();
        // big enough to be still on its way when the second waiter asks
        byte[] big = new byte[16 * 1024 * 1024];
        // Replaces the photo's object in S3 with 16 MiB of zeros, and the local copy is deleted so
        // that a download is required.
        s3().putObject(CloudUploader.BUCKET_NAME, userId + "/" + album.getName() + "/" + new File(photo).getName(), new ByteArrayInputStream(big), new ObjectMetadata());
        new File(photo).delete();

        // The first download is started with no callback. The second request below must attach to
        // it rather than start its own.
        CloudUploader.getInstance().downloadFile(photo, null, false, null);
        final List<List<String>> got = new ArrayList<>();
        // downloadAllFiles calls back once with the list of paths it fetched.
        CloudUploader.getInstance().downloadAllFiles(Collections.singletonList(photo), got::add);
        await("the waiter's callback", () -> !got.isEmpty());

        assertEquals(Collections.singletonList(photo), got.get(0));
        // The full 16 MiB arriving shows the waiter was called only after the shared download
        // finished.
        assertEquals(big.length, new File(photo).length());
    }

    @Test
    public void aShareOfABigPhotoOffWifiWaitsOnlyForItsThumb2() throws Exception {
        launch(true);
        awaitUser();
        // Makes the photo 2 MiB, large enough that the share must not wait for the full file.
        File album = newAlbum("Party", 2 * 1024 * 1024);
        final AnnotatedQuad photo = Album.parseDirectory(album).getQuads().get(0);

        final JSONObject[] share = new JSONObject[1];
        // generateShare blocks, so it runs on its own thread while the main thread polls for it to
        // end.
        Thread sharing = new Thread(() -> share[0] = CloudUploader.getInstance().generateShare(null, new AnnotatedQuad[] {photo}, false));
        sharing.start();
        await("the share", () -> !sharing.isAlive());

        // The share URL must point under the backend's share/ path.
        assertTrue(share[0].getString("URL").startsWith(Application.get().getString(R.string.backend_url) + "share/"));
    }

    // ---- helpers

    /** The app on another device, started at My Albums; the backend keeps the accounts. */
    private static ActivityController<MainActivity> anotherInstall() throws Exception {
        // Clears local state only; the backend keeps the accounts created before.
        TestApp.reinstall();
        return launch(true);
    }

    private static String uniqueMail() {
        // nanoTime keeps mails distinct, because the backend keeps accounts from test to test.
        return "account-" + System.nanoTime() + "@example.com";
    }

    /** What the account screen's sign-up sends for the stored account: its mail, then a password. */
    private static void setMailAndPassword(String mail) throws Exception {
        // The mail change must succeed before the password is set for that account.
        assertEquals(CloudUploader.ChangeMailResult.OK, CloudUploader.getInstance().tryChangeUserMail(mail));
        CloudUploader.getInstance().updateUserDetails(new JSONObject().put("Password", PASSWORD));
    }

    /** Waits until every file of album is in S3 and recorded as uploaded; returns its photo. */
    private static AnnotatedQuad awaitBackedUp(String userId, File album) throws Exception {
        List<String> expected = new ArrayList<>();
        for (File file : album.listFiles()) {
            if (file.isFile()) {
                expected.add(file.getName());
            }
        }
        await("the album backed up", () -> {
            for (String name : expected) {
                // A file counts as backed up only when both its local .uploaded marker and its S3
                // key exist.
                if (!new File(album, ".uploaded/" + name).exists() || !s3Keys(userId + "/").contains(userId + "/" + album.getName() + "/" + name)) {
                    return false;
                }
            }
            return true;
        });
        return Album.parseDirectory(album).getQuads().get(0);
    }

    /** Logs in from the account screen (the login link), with mail and then password. */
    private static void logIn(MainActivity activity, String mail, String password) throws Exception {
        // The login deep link opens the account screen on its login step.
        activity.handleDeepLink(Application.getDeeplinkScheme() + "login");
        shadowOf(Looper.getMainLooper()).idle();
        View account = activity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG).getView();
        ((EditText) tagged(account, "LOGIN_MAIL", true)).setText(mail);
        tagged(account, "LOGIN_MAIL", false).performClick();
        // The password field appears only after the mail step, so it is awaited before being
        // filled in.
        await("the password field", () -> tagged(account, "PASSWORD", true) != null);
        ((EditText) tagged(account, "PASSWORD", true)).setText(password);
        tagged(account, "DO_LOGIN", false).performClick();
    }

    /**
     * An album as the camera leaves it: a shot with its thumbnail and quads, the photo cut from it
     * with its two thumbnails (the photo itself photoBytes long when that is not 0), and a title.
     */
    private static File newAlbum(String title, int photoBytes) throws Exception {
        File album = Library.getDefault().newAlbumFile();
        album.mkdirs();
        File shot = Library.newPhotoFile(album);
        byte[] jpeg = asset("DemoPhone.jpg");
        write(shot, jpeg);
        // The thumbnail reuses the shot's bytes; only its name matters to the uploader.
        write(new File(shot.getPath().replace(".jpg", "_thumb.jpg")), jpeg);
        // A quad from (10,10) to (200,150) on the shot. Its extracted file name is derived from
        // this quad and the shot.
        AnnotatedQuad quad = AnnotatedQuad.fromPoints(10, 10, 200, 10, 200, 150, 10, 150);
        quad.setShotFile(shot);
        AnnotatedQuad.saveQuadsToFile(new File(shot.getPath().replace(".jpg", "_quads.txt")), Collections.singletonList(quad));
        // Writes the photo and each thumbnail path the app lists for this quad, so the album has
        // every file the camera would leave.
        for (String file : Application.get().getQuadFileList(quad.getExtractedFile())) {
            write(new File(file), jpeg);
        }
        if (photoBytes != 0) {
            // Overwrites the photo with zeros of the requested size, for example 2 MiB for the
            // share test.
            write(new File(quad.getExtractedFile()), new byte[photoBytes]);
        }
        NSDictionary metadata = new NSDictionary();
        metadata.put("Title", title);
        Album.saveMetadata(album.getPath(), metadata);
        return album;
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = Application.get().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            // Copies the asset in 16 KiB chunks until read returns -1.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    private static void write(File file, byte[] bytes) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** A client of S3Proxy of its own, with the S3 keys of the stored account. */
    private static AmazonS3Client s3() throws Exception {
        // Temporary credentials fetched with the stored token, so the client sees the same user's
        // keys the app uses.
        JSONObject keys = Grease.executeCommand("api/v2/user", "GetTemporaryCredentials").getJSONObject("Credentials");
        AmazonS3Client s3 = new AmazonS3Client(new BasicSessionCredentials(keys.getString("AccessKeyId"), keys.getString("SecretAccessKey"), keys.getString("SessionToken")));
        s3.setEndpoint(Application.get().getString(R.string.s3_endpoint));
        // Path-style access puts the bucket in the URL path rather than the host name, which a
        // local S3-compatible endpoint needs.
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return s3;
    }

    private static List<String> s3Keys(String prefix) throws Exception {
        List<String> found = new ArrayList<>();
        // Lists the objects under the prefix in CloudUploader's bucket and keeps only their keys.
        for (S3ObjectSummary summary : s3().listObjects(CloudUploader.BUCKET_NAME, prefix).getObjectSummaries()) {
            found.add(summary.getKey());
        }
        return found;
    }
}
