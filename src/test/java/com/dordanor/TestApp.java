package com.dordanor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.graphics.RectF;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dd.plist.NSDictionary;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.FileUtils;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.backend.BackendLauncher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * What the tests share: a fresh install of the app (as a new process on a new device starts it),
 * MainActivity's start, the backend replacement, drawn shots and albums the app's own scan made of
 * them, waits with a time limit, and finders of the texts, tags and views on screen.
 */
public final class TestApp {

    private TestApp() {
    }

    // ---- install and start

    /**
     * Robolectric gives each test an Application and folders of its own, but the statics of its
     * sandbox outlive the test: the uploaders' loops, the default library (and its prefs) on the
     * first test's folder, FileProvider's paths, LocalBroadcastManager's receivers, EventLogger's
     * events. All start again here, then Application.onCreate runs as a new process runs it. The
     * backend replacement runs (emptied) only for a test that says so: no other test's app backs up.
     */
    public static void freshInstall(boolean backend) throws Exception {
        install(backend);
    }

    /** The app installed anew on another device: the backend keeps what it holds. */
    public static void reinstall() throws Exception {
        install(null);
    }

    private static void install(Boolean backend) throws Exception {
        CloudUploader.getInstance().destroy();
        await("the uploaders and the app's other threads to stop", () -> {
            List<Thread> loops = uploaderLoops();
            loops.forEach(Thread::interrupt); // cuts the loop's sleep short
            return loops.isEmpty() && endAppThreads().isEmpty();
        });
        if (Boolean.TRUE.equals(backend)) {
            BackendLauncher.ensureRunning();
            admin("reset", new JSONObject());
        } else if (Boolean.FALSE.equals(backend)) {
            BackendLauncher.stop();
        }
        // the app's data wiped: its files, caches and preferences, the library's prefs no longer flushed
        for (Object prefs : ((Map<?, ?>) get(Library.getDefault(), "mPrefs")).values()) {
            ((UserPrefs) prefs).stopAutoFlush();
        }
        Context app = Application.get();
        for (File dir : new File[] {app.getFilesDir(), app.getCacheDir(), app.getExternalFilesDir(null), app.getExternalCacheDir()}) {
            for (File file : Objects.requireNonNullElse(dir.listFiles(), new File[0])) {
                FileUtils.deleteFile(file, false);
            }
        }
        for (String prefs : Objects.requireNonNullElse(new File(app.getDataDir(), "shared_prefs").list((dir, name) -> name.endsWith(".xml")), new String[0])) {
            app.getSharedPreferences(prefs.replace(".xml", ""), 0).edit().clear().commit();
        }
        Constructor<Library> library = Library.class.getDeclaredConstructor(Context.class);
        library.setAccessible(true);
        setStatic(Library.class, "sDefaultLibrary", library.newInstance((Context) null));
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        for (Field field : EventLogger.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (!Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.set(null, field.getType() == WeakReference.class ? new WeakReference<Activity>(null) : null);
            } else if (field.get(null) instanceof Collection) {
                ((Collection<?>) field.get(null)).clear();
            }
        }
        // native decoding starts on the test thread, not on two of the app's workers at once
        try (InputStream in = Application.get().getAssets().open("DemoPhone.jpg")) {
            BitmapFactory.decodeStream(in);
        }
        Application.get().onCreate();
    }

    /** MainActivity as the launcher starts it, the onboarding marked as shown or not. */
    public static ActivityController<MainActivity> launch(boolean tutorialShown) {
        if (tutorialShown) {
            Library.getDefaultUserPrefs().put(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, 1);
        } else {
            Library.getDefaultUserPrefs().remove(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** MainActivity at My Albums (the onboarding already shown). */
    public static MainActivity start() {
        return launch(true).get();
    }

    /** The threads of this sandbox that run an uploader's loop (the Runnable its constructor starts). */
    private static List<Thread> uploaderLoops() throws Exception {
        List<Thread> loops = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey().getContextClassLoader() == TestApp.class.getClassLoader()
                        && frame.getClassName().startsWith(CloudUploader.class.getName() + "$") && frame.getMethodName().equals("run")
                        && Class.forName(frame.getClassName()).getEnclosingConstructor() != null) {
                    loops.add(thread.getKey());
                }
            }
        }
        return loops;
    }

    /**
     * The other threads of this sandbox in the app's code, as the old process ends: a sleeping one is
     * interrupted (a retry's wait, say); those still running (a request, say) are returned.
     */
    private static List<Thread> endAppThreads() {
        List<Thread> running = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            if (thread.getKey() != Thread.currentThread() && state != Thread.State.WAITING
                    && thread.getKey().getContextClassLoader() == TestApp.class.getClassLoader()
                    && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.dordanor."))
                    && Arrays.stream(thread.getValue()).noneMatch(frame -> frame.getClassName().startsWith("com.dordanor.backend."))) {
                if (state == Thread.State.TIMED_WAITING) {
                    thread.getKey().interrupt();
                } else {
                    running.add(thread.getKey());
                }
            }
        }
        return running;
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Object get(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // ---- the backend replacement

    /** A request as another device sends it (GET without a body), with token when not null. */
    public static JSONObject backend(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Application.get().getString(R.string.backend_url) + path).openConnection();
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A test endpoint of the backend replacement (admin/seed, admin/users, admin/outbox, ...). */
    public static JSONObject admin(String action, JSONObject body) throws Exception {
        return backend("admin/" + action, null, body);
    }

    /** The user as the backend holds it (admin/users), or null. */
    public static JSONObject backendUser(String userId) throws Exception {
        JSONArray users = admin("users", null).getJSONArray("Users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("UserId").equals(userId)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The push tokens the backend holds for the user. */
    public static List<String> pushTokens(String userId) throws Exception {
        JSONArray tokens = backendUser(userId).getJSONArray("PushTokens");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < tokens.length(); i++) {
            list.add(tokens.getString(i));
        }
        return list;
    }

    /** The anonymous user that the app's first start creates on the backend. */
    public static String awaitUser() {
        await("the app's anonymous user", () -> CloudUploader.getInstance().getUserId() != null);
        return CloudUploader.getInstance().getUserId();
    }

    // ---- shots and albums

    /** A 1200x900 shot of the photos (white-edged, of colour), each turned by degrees, on a dark plain surface. */
    public static File shot(File file, float degrees, int color, RectF... photos) throws Exception {
        Bitmap shot = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(60, 55, 50));
        Canvas canvas = new Canvas(shot);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (RectF photo : photos) {
            canvas.save();
            canvas.rotate(degrees, photo.centerX(), photo.centerY());
            paint.setColor(Color.rgb(240, 238, 230));
            canvas.drawRect(photo, paint);
            paint.setColor(color);
            canvas.drawRect(photo.left + 20, photo.top + 20, photo.right - 20, photo.bottom - 20, paint);
            canvas.restore();
        }
        return jpeg(shot, file);
    }

    /** A new album folder of the library with the title (none when null). */
    public static File newAlbum(String title) {
        File album = Library.getDefault().newAlbumFile();
        album.mkdirs();
        if (title != null) {
            NSDictionary details = new NSDictionary();
            details.put("Title", title);
            Album.saveMetadata(album.getPath(), details);
        }
        sleep(2);
        return album;
    }

    /** An album of photos, each 240 wide and 300 high on a shot of its own, that the app's scan cropped. */
    public static File album(String title, int photos) throws Exception {
        int[] widths = new int[photos];
        java.util.Arrays.fill(widths, 240);
        return album(title, widths);
    }

    /** An album of photos of these widths (all 300 high), each on a 400x500 shot, that the app's scan cropped. */
    public static File album(String title, int[] widths) throws Exception {
        File album = newAlbum(title);
        for (int i = 0; i < widths.length; i++) {
            Bitmap shot = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.DKGRAY);
            Paint paint = new Paint();
            paint.setColor(Color.rgb(230, 200 - 10 * i, 150));
            new Canvas(shot).drawRect(200 - widths[i] / 2, 100, 200 + widths[i] / 2, 400, paint);
            jpeg(shot, Library.newPhotoFile(album));
        }
        Album.fixAlbum(Application.get(), album, false, false, null);
        return album;
    }

    /** Adds details (Title, Friends, ...) to the album's first photo, in its shot's quads file. */
    public static void describeFirstPhoto(File album, NSDictionary details) {
        AnnotatedQuad first = Album.parseDirectory(album).getQuads().get(0);
        List<AnnotatedQuad> quads = new ArrayList<>();
        AnnotatedQuad.quadsFromFile(new File(first.getQuadFile()), quads, null);
        quads.get(first.getInnerPhotoIndex()).getMetadata().putAll(details);
        AnnotatedQuad.saveQuadsToFile(new File(first.getQuadFile()), quads);
    }

    /** The shot written as a JPEG, decoded once (on this thread) and a new photo name's time away. */
    public static File jpeg(Bitmap shot, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        BitmapFactory.decodeFile(file.getPath());
        sleep(2);
        return file;
    }

    /** The pictures the app saved in the media store's Pictures/<save folder>, by name. */
    public static Map<String, Bitmap> savedPictures() throws Exception {
        Map<String, Bitmap> pictures = new HashMap<>();
        ContentResolver resolver = Application.get().getContentResolver();
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?", new String[] {"Pictures/" + Application.get().getSaveFolderName() + "%"}, null)) {
            while (cursor.moveToNext()) {
                try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)))) {
                    pictures.put(cursor.getString(1), BitmapFactory.decodeStream(in));
                }
            }
        }
        return pictures;
    }

    // ---- time

    /** Runs the main looper for a second of its clock. */
    public static void idle() {
        idle(1000);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (its clock as fast as the app's threads allow) until condition holds, a minute at most. */
    public static void await(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("Timed out waiting for " + what);
                }
                idle(100);
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void await(Callable<Boolean> condition) {
        await("the condition", condition);
    }

    /** The activity that activity started next, once it starts one. */
    public static Intent awaitStarted(Activity activity) {
        Intent[] started = new Intent[1];
        await("an activity started", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- finders

    /** The first view under root (root included, depth first) that is wanted, or null. */
    public static View find(View root, Predicate<View> wanted) {
        if (wanted.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of the type shown under root. */
    public static <T extends View> T find(View root, Class<T> type) {
        return type.cast(find(root, view -> type.isInstance(view) && view.isShown()));
    }

    /** The text shown under root that reads text (a tile's title: its first line). */
    public static TextView find(View root, String text) {
        return (TextView) find(root, view -> view instanceof TextView && view.isShown()
                && (((TextView) view).getText().toString() + "\n").startsWith(text + "\n"));
    }

    /** The view tagged tag under root: the text field, or else the view that takes a tap. */
    public static View tagged(View root, String tag, boolean field) {
        return find(root, view -> tag.equals(view.getTag()) && (view instanceof EditText) == field && (field || view.hasOnClickListeners()));
    }

    /** The views of the fragments shown (the dialogs over the screen) and then the activity's window. */
    public static List<View> roots(FragmentActivity activity) {
        List<View> roots = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null) {
                roots.add(fragment.getView());
            }
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The texts shown under root. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        find(root, view -> {
            if (view instanceof TextView && view.isShown()) {
                texts.add(((TextView) view).getText().toString());
            }
            return false;
        });
        return texts;
    }

    /** The texts shown in the dialogs and on the screen. */
    public static List<String> texts(FragmentActivity activity) {
        List<String> texts = new ArrayList<>();
        for (View root : roots(activity)) {
            texts.addAll(texts(root));
        }
        return texts;
    }

    /** The view of the fragment (a dialog) with this tag, or null. */
    public static View dialog(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getView();
    }

    /** The message of the alert dialog shown last, or null. */
    public static String alertMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps the view (or the row around it) that shows text, in a dialog or on the screen, once it shows. */
    public static void tap(FragmentActivity activity, String text) {
        View[] found = new View[1];
        await("something to show " + text, () -> {
            for (View root : roots(activity)) {
                found[0] = find(root, text);
                if (found[0] != null) {
                    return true;
                }
            }
            return false;
        });
        click(found[0]);
    }

    /** Taps the view tagged tag under root (a memo's item reports its tag). */
    public static void tapTag(View root, String tag) {
        View found = tagged(root, tag, false);
        if (found == null) {
            fail("No item " + tag + " in " + texts(root));
        }
        click(found);
    }

    /** Taps the view tagged tag in the dialogs shown or on the screen. */
    public static void tapTag(FragmentActivity activity, String tag) {
        for (View root : roots(activity)) {
            if (tagged(root, tag, false) != null) {
                tapTag(root, tag);
                return;
            }
        }
        fail("No item " + tag + " in " + texts(activity));
    }

    /** Clicks view, or the nearest view around it that takes a tap. */
    public static void click(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }
}
