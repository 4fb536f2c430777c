/*
 * Exercises the side-menu entries from My Albums through MainActivity. A test opens the menu with
 * the toolbar's left button, taps an entry by its tag and checks the fragment, dialog, intent,
 * preference or backend state that results. Dialogs are looked up by tag in the activity's
 * fragment manager, and menu pages in the menu's own child fragment manager. Started activities
 * are taken one by one from Robolectric's shadow of the activity. Chat and feedback are measured
 * by the Intercom client's messenger display count, and the push toggle by pushTokens for the
 * current user.
 */
package com.dordanor.SideMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.find;
import static com.dordanor.TestApp.idle;
import static com.dordanor.TestApp.pushTokens;
import static com.dordanor.TestApp.tapTag;
import static com.dordanor.TestApp.texts;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dordanor.Account.AccountController;
import com.dordanor.Account.AccountView;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.MainActivity;
import com.dordanor.OnBoarding.OnBoardingController;
import com.dordanor.PushMessages.MyFirebaseMessagingService;
import com.dordanor.R;
import com.dordanor.TestApp;
import com.dordanor.Views.Toolbar;

import io.intercom.android.sdk.Intercom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The side menu as a user opens it: the hamburger on My Albums, through the real
 * DordanorApplication and MainActivity, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    /**
     * Set before each test by start and shared by every helper.
     */
    private MainActivity mActivity;

    @Before
    public void start() throws Exception {
        TestApp.freshInstall(true);
        mActivity = TestApp.start();
    }

    private SideMenuActivity openMenu() {
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        // The toolbar's first left view is the hamburger that opens the menu.
        toolbar.getLeftViews().iterator().next().performClick();
        idle();
        // The menu is a fragment found by its tag; this returns null if it did not open.
        return (SideMenuActivity) mActivity.getSupportFragmentManager().findFragmentByTag(SideMenuActivity.TAG_SIDEMENU);
    }

    private static Fragment page(SideMenuActivity menu) {
        // The page currently in the menu's container, which changes as entries replace it.
        return menu.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String accountOrigin() {
        AccountController account = (AccountController) dialog(AccountController.ACCOUNT_FRAGMENT_TAG);
        // Fails the test unless the account dialog is open.
        assertNotNull(account);
        String origin = ((AccountView) account.getView()).getOrigin();
        // Dismisses the dialog so the next openMenu starts from My Albums with nothing in front.
        account.dismiss();
        idle();
        return origin;
    }

    private Intent nextStarted() {
        // Robolectric hands out started activities in order and removes each one as it is
        // returned, yielding null when none is left.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void theHeaderLoginAndSettingsEntriesOpenTheAccountScreenForTheirOrigin() {
        SideMenuActivity menu = openMenu();
        View header = menu.getView().findViewById(R.id.container);
        // Climbs from the header's container to the nearest ancestor with a click listener, which
        // is the view a user's tap would trigger.
        while (!header.hasOnClickListeners()) {
            header = (View) header.getParent();
        }
        header.performClick();
        idle();
        // A tap on the header closes the menu before the account screen opens.
        assertNull(dialog(SideMenuActivity.TAG_SIDEMENU));
        assertEquals("SIDEMENU", accountOrigin());

        // The menu closed when the account screen opened, so each entry needs a fresh openMenu.
        tapTag(page(openMenu()).getView(), "LOGIN");
        assertEquals("LOGIN", accountOrigin());

        tapTag(page(openMenu()).getView(), "SETTINGS");
        assertEquals("SETTINGS", accountOrigin());
    }

    @Test
    public void helpAndLicenseOpenTheirPagesInTheMenuAndBackReturns() {
        SideMenuActivity menu = openMenu();
        tapTag(page(menu).getView(), "HELP");
        assertTrue(page(menu) instanceof HelpAndSupportFragment);
        // onBack inside the menu returns to its main page rather than closing the menu.
        menu.onBack();
        idle();
        assertTrue(page(menu) instanceof SideMenuMainFragment);

        tapTag(page(menu).getView(), "LICENSE");
        assertTrue(page(menu) instanceof TermsAndPatentsFragment);
        // the entries of licenses.json, each a link to its project
        List<String> texts = texts(page(menu).getView());
        // texts.toString() is the failure message, so a miss lists every text found.
        assertTrue(texts.toString(), texts.contains("AndroidX - The Android Open Source Project"));
        assertTrue(texts.toString(), texts.contains("dd-plist - Daniel Dreibrodt"));
    }

    @Test
    public void mailFacebookPromotionAndSignUpStartWhatTheirHandlersSay() {
        SideMenuActivity menu = openMenu();
        View main = page(menu).getView();

        tapTag(main, "MAIL");
        Intent chooser = nextStarted();
        // The mail is sent through a chooser, and the real mail intent travels inside it as
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("App support <support+android@vendor.example>", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body includes the user id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(CloudUploader.getInstance().getUserId()));

        tapTag(main, "FB_PAGE");
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/ExampleApp", page.getDataString());

        tapTag(main, "DORDANOR");
        assertNotNull(dialog("DORDANOR_PROMO"));

        tapTag(main, "SIGNUP");
        // The sign-up entry opens the MAIL_PROMPT dialog.
        assertTrue(texts(dialog("MAIL_PROMPT").getView()).contains("Sign up for updates"));
    }

    @Test
    public void chatAsksForTheMailThenOpensTheChatAndWithinTheHourOpensItAtOnce() throws Exception {
        // A baseline count, so the later checks are relative and earlier openings of the messenger
        // don't matter.
        int opened = Intercom.client().getMessengerDisplayCount();
        // The nanoTime part makes the address unique on every run.
        String mail = "chat" + System.nanoTime() + "@example.com";

        tapTag(page(openMenu()).getView(), "CHAT");
        EditText field = find(dialog("MAIL_PROMPT").getView(), EditText.class);
        field.setText(mail);
        // Done on the keyboard submits the prompt, as a user would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Once the messenger has opened, the address must be stored both by CloudUploader and in
        // Intercom's registration.
        await(() -> Intercom.client().getMessengerDisplayCount() == opened + 1);
        assertEquals(mail, CloudUploader.getUserMail());
        assertEquals(mail, Intercom.client().getRegistration().getEmail());

        // the mail is known and was asked for less than an hour ago: no prompt this time
        dialog(SideMenuActivity.TAG_SIDEMENU).dismiss();
        // Lets the dismissal finish before the menu is opened again.
        idle();
        tapTag(page(openMenu()).getView(), "CHAT");
        // The second opening is counted with no await, right after the tap.
        assertEquals(opened + 2, Intercom.client().getMessengerDisplayCount());
        assertNull(dialog("MAIL_PROMPT"));
    }

    @Test
    public void feedbackYesOpensThePlayPageAndNoLeadsToTheChat() {
        tapTag(page(openMenu()).getView(), "FEEDBACK");
        tapTag(dialog("RATEUS").getView(), "Yes");
        assertEquals("market://details?id=com.dordanor", nextStarted().getDataString());
        // A positive LastRateUsResponse records that the user answered the rating prompt.
        assertTrue(Library.getDefaultUserPrefs().getLong("LastRateUsResponse") > 0);

        int opened = Intercom.client().getMessengerDisplayCount();
        tapTag(page(openMenu()).getView(), "FEEDBACK");
        // No opens an improvement dialog tagged DIALOG, and its OK opens the chat once.
        tapTag(dialog("RATEUS").getView(), "No");
        DialogFragment improve = dialog("DIALOG");
        assertTrue(texts(improve.getView()).contains("How can we improve?"));
        tapTag(improve.getView(), "OK");
        assertEquals(opened + 1, Intercom.client().getMessengerDisplayCount());
    }

    @Test
    public void theHelpEntriesStartTheDemoTipsCouponClipboardAndSubscriptions() {
        SideMenuActivity menu = openMenu();
        tapTag(page(menu).getView(), "HELP");
        View help = page(menu).getView();

        tapTag(help, "CLIPBOARD");
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Only the text before the first "\nScreen" is compared; for "a\nScreen b", split keeps
        // "a".
        assertEquals(EventLogger.getAppData().split("\nScreen")[0], copied.split("\nScreen")[0]);

        tapTag(help, "MANAGE");
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.dordanor", nextStarted().getDataString());

        tapTag(help, "COUPON");
        assertNotNull(dialog("COUPON_POPUP"));
        // The coupon entry closes the menu as it opens its popup.
        assertNull(dialog(SideMenuActivity.TAG_SIDEMENU));
        dialog("COUPON_POPUP").dismiss();

        // Each later entry is reached by opening the menu and its help page again.
        menu = openMenu();
        tapTag(page(menu).getView(), "HELP");
        tapTag(page(menu).getView(), "SCANNING_TIPS");
        assertNotNull(dialog("CAMERA_TIPS"));
        dialog("CAMERA_TIPS").dismiss();

        menu = openMenu();
        tapTag(page(menu).getView(), "HELP");
        tapTag(page(menu).getView(), "MOVIE");
        assertTrue(mActivity.getControllerStack().getTopController() instanceof OnBoardingController);
        assertNull(dialog(SideMenuActivity.TAG_SIDEMENU));
    }

    @Test
    public void theSettingsTogglesStoreTheirValuesAndFreeingSpaceAsksForAnAccount() throws Exception {
        tapTag(page(openMenu()).getView(), "SETTINGS");
        View settings = dialog(AccountController.ACCOUNT_FRAGMENT_TAG).getView();
        // Reads the current values first, so each check asserts a flip whatever the starting
        // state.
        boolean fancy = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);
        int noFilter = Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0);

        tapTag(settings, "ANIM");
        tapTag(dialog("DIALOG").getView(), "OK");
        assertEquals(!fancy, Library.getDefaultUserPrefs().getBoolean("FancyAnim", false));

        tapTag(settings, "FILTER");
        tapTag(dialog("DIALOG").getView(), "OK");
        // 1 - noFilter flips the int: 0 becomes 1 and 1 becomes 0.
        assertEquals(1 - noFilter, Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0));

        // not logged in: activating sends the user to the account screen
        tapTag(settings, "CLOUDONLY");
        // The confirmation dialog and its OK view are not there at once after the tap, so the test
        // polls for both.
        await(() -> dialog("DIALOG") != null && dialog("DIALOG").getView() != null
                && dialog("DIALOG").getView().findViewWithTag("OK") != null);
        tapTag(dialog("DIALOG").getView(), "OK");
        assertEquals("FREESPACE", ((AccountView) ((AccountController) dialog(AccountController.ACCOUNT_FRAGMENT_TAG)).getView()).getOrigin());
        // Cloud-only stays off, since the user was sent to log in instead.
        assertTrue(!CloudUploader.getCloudOnly());
    }

    @Test
    public void thePushToggleUnregistersAndRegistersTheTokenWithTheBackend() throws Exception {
        // The user id is needed to read that user's tokens from the backend.
        await(() -> CloudUploader.getInstance().getUserId() != null);
        String userId = CloudUploader.getInstance().getUserId();
        // Starts with push disabled, so the first toggle turns it on.
        MyFirebaseMessagingService.setPushDisabled(true);
        idle();

        tapTag(page(openMenu()).getView(), "SETTINGS");
        View settings = dialog(AccountController.ACCOUNT_FRAGMENT_TAG).getView();
        tapTag(settings, "PUSH");
        tapTag(dialog("DIALOG").getView(), "OK");
        assertTrue(!MyFirebaseMessagingService.getPushDisabled());
        // The current Firebase token must appear in the backend list, and after the second toggle
        // it must disappear.
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        await(() -> pushTokens(userId).contains(token));

        tapTag(settings, "PUSH");
        tapTag(dialog("DIALOG").getView(), "OK");
        assertTrue(MyFirebaseMessagingService.getPushDisabled());
        await(() -> !pushTokens(userId).contains(token));
    }
}
