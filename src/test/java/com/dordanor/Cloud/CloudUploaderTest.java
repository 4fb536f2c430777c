package com.dordanor.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dd.plist.NSDictionary;
import com.dordanor.Account.AccountController;
import com.dordanor.Application;
import com.dordanor.MainActivity;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.backend.BackendLauncher;
import com.dordanor.base.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The cloud jobs through the real app (DordanorApplication, MainActivity, CloudUploader with the
 * AWS SDK's TransferUtility) against the backend replacement and S3Proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUploaderTest {

    private static final String PASSWORD = "secret-1";

    @Before
    public void startBackend() throws Exception {
        BackendLauncher.ensureRunning();
    }

    @Test
    public void aFreshStartCreatesAnAnonymousUserAndStoresItsToken() throws Exception {
        freshInstall();

        String userId = awaitUser();
        assertNotNull(Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString("Token", null));
        assertTrue(backendUser(userId).has("FirstLaunchDate"));
        assertFalse(CloudUploader.isLoggedIn());
    }

    @Test
    public void anAlbumsFilesReachS3() throws Exception {
        freshInstall();
        String userId = awaitUser();
        File album = newAlbum("Summer", 0);

        List<String> expected = new ArrayList<>();
        for (File file : album.listFiles()) {
            if (file.isFile()) {
                expected.add(userId + "/" + album.getName() + "/" + file.getName());
            }
        }
        await("the album's files in S3", () -> s3Keys(userId + "/").containsAll(expected));
    }

    // ---- helpers

    /**
     * A new install: every uploader stopped, the library and its prefs wiped, then the app's start
     * (Application.onCreate) and its main activity, with the tutorial marked as shown.
     */
    private static ActivityController<MainActivity> freshInstall() throws Exception {
        CloudUploader.getInstance().destroy();
        await("the uploaders to stop", () -> !uploaderRunning());
        for (String namespace : new String[] {CloudUploader.PREFS_NAMESPACE, null, "ABTests"}) {
            Library.getDefaultUserPrefs(namespace).clear();
            Library.getDefaultUserPrefs(namespace).flush();
        }
        for (File file : Library.getDefault().getPath().listFiles()) {
            if (!file.getName().endsWith("Prefs.json")) {
                FileUtils.deleteFile(file, false);
            }
        }
        Application.get().onCreate();
        Library.getDefaultUserPrefs().put(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Whether a thread runs an uploader's loop (the Runnable its constructor starts). */
    private static boolean uploaderRunning() throws Exception {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(CloudUploader.class.getName() + "$") && frame.getMethodName().equals("run")
                        && Class.forName(frame.getClassName()).getEnclosingConstructor() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String awaitUser() throws Exception {
        await("an anonymous user", () -> Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString("UserId", null) != null);
        return Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString("UserId", null);
    }

    /** Runs the main looper until condition holds. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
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
        write(new File(shot.getPath().replace(".jpg", "_thumb.jpg")), jpeg);
        AnnotatedQuad quad = AnnotatedQuad.fromPoints(10, 10, 200, 10, 200, 150, 10, 150);
        quad.setShotFile(shot);
        AnnotatedQuad.saveQuadsToFile(new File(shot.getPath().replace(".jpg", "_quads.txt")), Collections.singletonList(quad));
        for (String file : Application.get().getQuadFileList(quad.getExtractedFile())) {
            write(new File(file), jpeg);
        }
        if (photoBytes != 0) {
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

    /** The S3 keys under prefix, listed with S3 keys of the stored account's own. */
    private static List<String> s3Keys(String prefix) throws Exception {
        JSONObject keys = Grease.executeCommand("api/v2/user", "GetTemporaryCredentials").getJSONObject("Credentials");
        AmazonS3Client s3 = new AmazonS3Client(new BasicSessionCredentials(keys.getString("AccessKeyId"), keys.getString("SecretAccessKey"), keys.getString("SessionToken")));
        s3.setEndpoint(Application.get().getString(R.string.s3_endpoint));
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        List<String> found = new ArrayList<>();
        for (S3ObjectSummary summary : s3.listObjects(CloudUploader.BUCKET_NAME, prefix).getObjectSummaries()) {
            found.add(summary.getKey());
        }
        return found;
    }

    /** A backend test endpoint (admin/...), with body POSTed when given. */
    private static JSONObject admin(String action, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Application.get().getString(R.string.backend_url) + "admin/" + action).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private static JSONObject backendUser(String userId) throws Exception {
        JSONArray users = admin("users", null).getJSONArray("Users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("UserId").equals(userId)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }
}
