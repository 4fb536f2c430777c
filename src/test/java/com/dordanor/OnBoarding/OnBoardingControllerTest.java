package com.dordanor.OnBoarding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dordanor.Account.AccountController;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Camera.ShutterButton;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.MainActivity;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.base.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The first-launch onboarding and its camera demo, through the real app. The demo camera reads
 * the wall clock (System.currentTimeMillis) for its capture and animation timing; instrumenting
 * the camera package lets Robolectric's simulated clock drive that clock as it drives the
 * loopers. The demo's shots are detected for real, so pixels are decoded natively.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dordanor.Camera")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnBoardingControllerTest {

    private MainActivity mActivity;

    private void start(boolean tutorialShown) throws Exception {
        // One decode on this thread first: native decoding must not start on two threads at once.
        BitmapFactory.decodeByteArray(asset("DemoPhone.jpg"), 0, asset("DemoPhone.jpg").length);
        for (String key : new String[]{BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, "NoShowBenefits", "GDPR_ACCEPT"}) {
            Library.getDefaultUserPrefs().remove(key);
        }
        Library.getABTestsPrefs().remove("ONBOARD_SKIP_SUBSCRIBE");
        Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).remove(CloudUploader.Prefs.APPSFLYER_CAMPAIGN);
        if (tutorialShown) {
            Library.getDefaultUserPrefs().put(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, 1);
        }
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper on while background work (detection, decoding) takes real time.
     */
    private static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 600; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.isShown() && (text == null || (view instanceof TextView && ((TextView) view).getText().toString().equals(text)))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The view showing this text in the activity or in one of its dialogs.
     */
    private View shown(String text) {
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                View found = find(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), TextView.class, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return find(mActivity.getWindow().getDecorView(), TextView.class, text);
    }

    private void tap(String text) {
        View view = shown(text);
        assertNotNull("'" + text + "' is shown", view);
        // A memo's button takes the tap on the row around its text.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(1000);
    }

    /**
     * Holds the shutter until the demo's photo is taken, as the user does.
     */
    private void shoot() {
        // The demo takes a photo only after its video has played for 3 s.
        idle(3100);
        ShutterButton shutter = find(mActivity.getWindow().getDecorView(), ShutterButton.class, null);
        long t = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(1500);
        t = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private Object top() {
        return mActivity.getControllerStack().getTopController();
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = Application.get().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void quickStartRunsTheDemoStagesOnTheCamerasBroadcastsAndThenOffersTheSubscription() throws Exception {
        start(false);
        assertNotNull(shown("Scan your paper photos\nand keep your memories safe"));
        tap("Quick start");

        assertNotNull(shown("Scanning is easy"));
        tap("Show me");
        assertNotNull(shown("Demo - part 1/2"));
        shoot();
        // The crop animation's CameraResume moves to the next stage, the demo's CameraDone shows
        // its tip.
        waitFor("the second tip", () -> shown("One photo after another") != null);
        File[] shots = new File(mActivity.getCacheDir(), "demo_album").listFiles((dir, name) -> !name.contains("_"));
        assertEquals(1, shots.length);
        assertArrayEquals(asset("DemoPhone.jpg"), Files.readAllBytes(shots[0].toPath()));

        tap("Show me");
        assertNotNull(shown("Demo - part 2/2"));
        shoot();
        waitFor("the last tip", () -> shown("You are ready") != null);
        // Each shot's photo was found and cropped.
        assertEquals(2, new File(mActivity.getCacheDir(), "demo_album").list((dir, name) -> name.contains("_inner_") && !name.contains("thumb")).length);
        tap("Start scanning");

        assertTrue(top() instanceof OnBoardingController);
        assertNotNull(find(mActivity.getWindow().getDecorView(), AccountView.class, null));
    }

    @Test
    public void skipShowsFiveSecondsAfterShowMeAndSkippingThroughTheOfferAndGdprLeavesMyAlbumsForGood() throws Exception {
        forgetLoggedEvents();
        TelephonyManager telephony = (TelephonyManager) Application.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("de");
        start(false);
        tap("Quick start");
        long showMe = System.nanoTime();
        tap("Show me");
        assertNull(shown("Skip"));
        waitFor("Skip", () -> shown("Skip") != null);
        assertTrue(System.nanoTime() - showMe >= 5_000_000_000L);

        tap("Skip");
        assertNotNull(find(mActivity.getWindow().getDecorView(), AccountView.class, null));
        tap("Skip");
        assertNotNull(shown("Subscribing is optional"));
        tap("Got it");
        assertNotNull(shown("Your privacy matters to us"));
        tap("I agree");

        assertTrue(top() instanceof MyAlbumsController);
        assertEquals(1, Library.getDefaultUserPrefs().getInt("GDPR_ACCEPT", 0));
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        assertTrue(top() instanceof MyAlbumsController);
    }

    @Test
    public void theHelpPagesMovieShowsTheDemoAgainAndSkippingItReturnsToMyAlbums() throws Exception {
        start(true);
        BaseMainActivity.openSideMenu(mActivity);
        idle(1000);
        tap("Help & Support");
        tap("Watch the how-to movie");

        assertTrue(top() instanceof OnBoardingController);
        assertNotNull(shown("Scanning is easy"));
        tap("Skip");
        assertTrue(top() instanceof MyAlbumsController);
    }

    @Test
    public void theSubscribeOfferIsLeftOutWhenMarkedSoAndGdprShowsOnlyWhereItApplies() throws Exception {
        // A user who once finished the demo can skip it at once.
        EventLogger.logEvent("ONBOARD_DEMO_STAGE_3");
        start(false);
        Library.getDefaultUserPrefs().put("NoShowBenefits", 1);
        tap("Quick start");
        tap("Skip");
        assertTrue(top() instanceof MyAlbumsController);

        TelephonyManager telephony = (TelephonyManager) Application.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("de");
        start(false);
        Library.getABTestsPrefs().put("ONBOARD_SKIP_SUBSCRIBE", 1);
        tap("Quick start");
        tap("Skip");
        assertNotNull(shown("Your privacy matters to us"));
        // Back passes over the left-out offer too.
        mActivity.onBackPressed();
        idle(1000);
        assertNotNull(shown("Scanning is easy"));
    }

    @Test
    public void aLandingPageInstallGoesFromQuickStartToTheLoginAndCountsTheTutorialAsSeen() throws Exception {
        start(false);
        CloudUploader.getInstance().setInstallAttribution("spring-landing-page");
        tap("Quick start");

        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG));
        assertEquals(1, Library.getDefaultUserPrefs().getInt(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, 0));
    }

    @Test
    public void theTipsHoldOneMoreEntryThanTheDemoHasStages() throws Exception {
        JSONObject texts = new JSONObject(new String(asset("onboarding_texts.json"), "UTF-8"));
        assertEquals(Application.get().getResources().getInteger(R.integer.demoStageCount) + 1, texts.getJSONArray("tips").length());
    }

    /**
     * EventLogger keeps the events it has seen in a static set, which outlives a test.
     */
    private static void forgetLoggedEvents() throws Exception {
        Field loggedEvents = EventLogger.class.getDeclaredField("sLoggedEvents");
        loggedEvents.setAccessible(true);
        loggedEvents.set(null, null);
    }
}
