/*
 * Robolectric tests of the app's start and navigation through the real MainActivity. Each test
 * uses TestApp.launch: false yields the onboarding and true the albums, as the first test checks.
 * The tests then feed the activity deep links, a new intent or an activity result, and check which
 * controller is on top of the controller stack, which fragment is showing or which event was
 * logged.
 */
package com.dordanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.launch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dordanor.Account.AccountController;
import com.dordanor.Account.AccountView;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.OnBoarding.OnBoardingController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start and navigation through the real DordanorApplication and MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseMainActivityTest {

    @Before
    public void freshInstall() throws Exception {
        // Every test starts from a fresh install, so the launch flag alone decides which screen
        // appears first.
        TestApp.freshInstall(false);
    }

    @Test
    public void theFirstLaunchShowsTheOnboardingAndLaterOnesTheAlbums() {
        assertTrue(launch(false).get().getControllerStack().getTopController() instanceof OnBoardingController);
        assertTrue(launch(true).get().getControllerStack().getTopController() instanceof MyAlbumsController);
    }

    @Test
    public void aLinkFromAnotherActivityReachesTheMainActivityAndOpensItsScreen() {
        ActivityController<MainActivity> main = launch(true);
        // A bare activity stands in as the sender; the link it starts must target MainActivity,
        // captured through getNextStartedActivity.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();

        Application.get().startDeepLink(other, Application.getDeeplinkScheme() + "subscribe?SIDEMENU");
        Intent started = shadowOf(other).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is not delivered by itself, so it is handed to the running main
        // activity; idling then lets the subscribe link open the account dialog.
        main.newIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG));
    }

    @Test
    public void theDemoLinkShowsTheOnboardingDemoOverTheAlbumsAndUnknownLinksDoNothing() {
        MainActivity activity = launch(true).get();
        // An unknown path leaves the albums on top.
        activity.handleDeepLink(Application.getDeeplinkScheme() + "nowhere");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getControllerStack().getTopController() instanceof MyAlbumsController);

        activity.handleDeepLink(Application.getDeeplinkScheme() + "demo");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getControllerStack().getTopController() instanceof OnBoardingController);

        // Back from the demo returns to the albums, so the demo was pushed over them rather than
        // replacing them.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getControllerStack().getTopController() instanceof MyAlbumsController);
    }

    @Test
    public void aPurchaseResultReachesTheAccountScreen() {
        MainActivity activity = launch(true).get();
        activity.gotoAccountController("SIDEMENU", true);
        shadowOf(Looper.getMainLooper()).idle();

        // The account screen is opened first; a canceled purchase result with RESPONSE_CODE 1 must
        // then log SUBSCRIPTION_CANCEL.
        activity.onActivityResult(AccountView.PURCHASE_REQ_CODE, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));

        assertTrue(EventLogger.loggedEvent("SUBSCRIPTION_CANCEL"));
    }
}
