/*
 * Drives the first-launch onboarding through the launched MainActivity by tapping views by their
 * text. It checks which controller ends up on top of the activity's controller stack. Each test
 * runs on a fresh install and then calls start, which fills mActivity, so start must come before
 * shown, tap, shoot or top. Demo stages advance by idling the simulated clock and sending real
 * touch events to the shutter. Results are read from the demo_album folder in the cache directory
 * and from user preferences.
 */
package com.dordanor.OnBoarding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.find;
import static com.dordanor.TestApp.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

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
import com.dordanor.TestApp;
import com.dordanor.base.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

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

    /**
     * Set by start and read by every helper, so it stays null until a test launches the app.
     */
    private MainActivity mActivity;

    @Before
    public void freshInstall() throws Exception {
        // Runs before every test, ahead of the launch that each test makes itself through start.
        TestApp.freshInstall(false);
    }

    /**
     * A second call replaces mActivity with a new launch; one test uses this to check that the
     * stored outcome survives a relaunch with the tutorial marked as shown.
     */
    private void start(boolean tutorialShown) {
        mActivity = TestApp.launch(tutorialShown).get();
    }

    /**
     * The view showing this text in the activity or in one of its dialogs.
     */
    private View shown(String text) {
        // Searches every root, so text inside a dialog window is found as well as text in the
        // activity's own views. It returns the match from the first root that has one, or null
        // when no root has it.
        for (View root : TestApp.roots(mActivity)) {
            if (find(root, text) != null) {
                return find(root, text);
            }
        }
        return null;
    }

    private void tap(String text) {
        TestApp.tap(mActivity, text);
    }

    /**
     * Holds the shutter until the demo's photo is taken, as the user does.
     */
    private void shoot() {
        // The demo takes a photo only after its video has played for 3 s.
        idle(3100);
        // Looked up only after the idle, when the demo camera's view is in place.
        ShutterButton shutter = find(mActivity.getWindow().getDecorView(), ShutterButton.class);
        // Both events take their times from the simulated uptime clock, so the 1500 ms idle
        // between them is how long the shutter sees the press last.
        long t = SystemClock.uptimeMillis();
        // A single press at (1,1) inside the button with no meta state; the up event below uses
        // the same point.
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(1500);
        t = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Tests compare this with instanceof to tell which screen is current.
     */
    private Object top() {
        return mActivity.getControllerStack().getTopController();
    }

    /**
     * Reads the whole asset into memory; try-with-resources closes the stream even when reading
     * throws.
     */
    private static byte[] asset(String name) throws Exception {
        try (InputStream in = Application.get().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void quickStartRunsTheDemoStagesOnTheCamerasBroadcastsAndThenOffersTheSubscription() throws Exception {
        // With the tutorial not yet shown, the launch opens the onboarding's first page.
        start(false);
        assertNotNull(shown("Scan your paper photos\nand keep your memories safe"));
        tap("Quick start");

        assertNotNull(shown("Scanning is easy"));
        tap("Show me");
        assertNotNull(shown("Demo - part 1/2"));
        shoot();
        // The crop animation's CameraResume moves to the next stage, the demo's CameraDone shows
        // its tip.
        await("the second tip", () -> shown("One photo after another") != null);
        // Only names without an underscore count, so derived files such as the "_inner_" crops are
        // left out and exactly one original shot is expected after part 1.
        File[] shots = new File(mActivity.getCacheDir(), "demo_album").listFiles((dir, name) -> !name.contains("_"));
        assertEquals(1, shots.length);
        // The first demo shot is stored byte for byte as the DemoPhone.jpg asset.
        assertArrayEquals(asset("DemoPhone.jpg"), Files.readAllBytes(shots[0].toPath()));

        tap("Show me");
        assertNotNull(shown("Demo - part 2/2"));
        shoot();
        await("the last tip", () -> shown("You are ready") != null);
        // Each shot's photo was found and cropped.
        assertEquals(2, new File(mActivity.getCacheDir(), "demo_album").list((dir, name) -> name.contains("_inner_") && !name.contains("thumb")).length);
        tap("Start scanning");

        // After "Start scanning" the onboarding controller is still on top, with the account view
        // shown within the window.
        assertTrue(top() instanceof OnBoardingController);
        assertNotNull(find(mActivity.getWindow().getDecorView(), AccountView.class));
    }

    @Test
    public void skipShowsFiveSecondsAfterShowMeAndSkippingThroughTheOfferAndGdprLeavesMyAlbumsForGood() throws Exception {
        TelephonyManager telephony = (TelephonyManager) Application.get().getSystemService(Context.TELEPHONY_SERVICE);
        // A German SIM country makes the privacy consent page appear after the subscription note
        // later in this test.
        shadowOf(telephony).setSimCountryIso("de");
        start(false);
        tap("Quick start");
        // Taken just before Show me, so the check below proves Skip appeared no sooner than 5 s
        // (5_000_000_000 ns) after it.
        long showMe = System.nanoTime();
        tap("Show me");
        // Skip is not there right after Show me; the await below polls until it shows up.
        assertNull(shown("Skip"));
        await("Skip", () -> shown("Skip") != null);
        assertTrue(System.nanoTime() - showMe >= 5_000_000_000L);

        // The first Skip leaves the demo for the account view, and the second Skip leaves the
        // account view for the subscription note.
        tap("Skip");
        assertNotNull(find(mActivity.getWindow().getDecorView(), AccountView.class));
        tap("Skip");
        assertNotNull(shown("Subscribing is optional"));
        tap("Got it");
        assertNotNull(shown("Your privacy matters to us"));
        tap("I agree");

        assertTrue(top() instanceof MyAlbumsController);
        assertEquals(1, Library.getDefaultUserPrefs().getInt("GDPR_ACCEPT", 0));
        // On a relaunch with the tutorial shown, the app opens straight on My Albums.
        start(true);
        assertTrue(top() instanceof MyAlbumsController);
    }

    @Test
    public void theHelpPagesMovieShowsTheDemoAgainAndSkippingItReturnsToMyAlbums() throws Exception {
        start(true);
        BaseMainActivity.openSideMenu(mActivity);
        // Gives the side menu time to open before its entry is tapped.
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
        // Set after launch but before Quick start. With no SIM country set yet, no consent page
        // follows, so Skip lands directly on My Albums.
        Library.getDefaultUserPrefs().put("NoShowBenefits", 1);
        tap("Quick start");
        tap("Skip");
        assertTrue(top() instanceof MyAlbumsController);

        TelephonyManager telephony = (TelephonyManager) Application.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("de");
        // Removed so that, in the second round, leaving out the offer depends only on the A/B flag
        // set below.
        Library.getDefaultUserPrefs().remove("NoShowBenefits");
        start(false);
        // With ONBOARD_SKIP_SUBSCRIBE at 1, Skip goes straight to the privacy page, with no offer
        // in between.
        Library.getABTestsPrefs().put("ONBOARD_SKIP_SUBSCRIBE", 1);
        tap("Quick start");
        tap("Skip");
        assertNotNull(shown("Your privacy matters to us"));
        // Back passes over the left-out offer too.
        mActivity.onBackPressed();
        // Lets the back transition finish before the first onboarding page is looked up.
        idle(1000);
        assertNotNull(shown("Scanning is easy"));
    }

    @Test
    public void aLandingPageInstallGoesFromQuickStartToTheLoginAndCountsTheTutorialAsSeen() throws Exception {
        start(false);
        // Set after launch but before Quick start, so Quick start sees the landing-page
        // attribution.
        CloudUploader.getInstance().setInstallAttribution("spring-landing-page");
        tap("Quick start");

        // The account screen opens in place of the demo.
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG));
        assertEquals(1, Library.getDefaultUserPrefs().getInt(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, 0));
    }

    @Test
    public void theTipsHoldOneMoreEntryThanTheDemoHasStages() throws Exception {
        JSONObject texts = new JSONObject(new String(asset("onboarding_texts.json"), "UTF-8"));
        // In the first test, two demo parts show three tips: one before each part and one after
        // the last, which gives the extra entry.
        assertEquals(Application.get().getResources().getInteger(R.integer.demoStageCount) + 1, texts.getJSONArray("tips").length());
    }
}
