/*
 * Drives the account flows end to end through MainActivity: each test sets up backend records with
 * admin seeds or Grease commands, opens the account screen with gotoAccountController, then types
 * into and taps views found by their tags, and waits on AccountView's state, an alert's text or a
 * dialog. The per-instance id suffix keeps the mails, coupon codes, notification ids and album
 * folders of one test apart from those of another. startApp must bind the billing binder before
 * restart launches the activity. waitFor is await followed by idle, so every check after it sees
 * the screen once its work has run.
 */
package com.dordanor.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.admin;
import static com.dordanor.TestApp.alertMessage;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.awaitUser;
import static com.dordanor.TestApp.dialog;
import static com.dordanor.TestApp.find;
import static com.dordanor.TestApp.idle;
import static com.dordanor.TestApp.tagged;
import static com.dordanor.TestApp.tapTag;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;
import com.dordanor.Application;
import com.dordanor.GDPRForms;
import com.dordanor.MainActivity;
import com.dordanor.TestApp;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.Views.TopCardView;
import com.facebook.login.StandInLoginActivity;
import com.google.android.gms.auth.api.signin.StandInSignInActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URLEncoder;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * The account jobs through the real app (MainActivity, the account screen, the profile, the
 * coupon and mail popups) against the backend replacement, with the billing and sign-in
 * stand-ins answering.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Base-36 text of System.nanoTime, taken once per test instance; JUnit builds a new instance
     * for each test method, so each test gets its own suffix (nanoTime 1000 gives "rs").
     */
    private final String id = Long.toString(System.nanoTime(), 36);
    /**
     * Kept so a test can recreate the activity; activity is reassigned from it after restart and
     * after recreate.
     */
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    /**
     * The binder from StandInBillingService; ownPlayPlan reads purchases back through it with the
     * same calls the app makes.
     */
    private IBinder billing;

    @Before
    public void startApp() throws Exception {
        // Runs before the billing binding and the launch, so the activity starts on what it sets
        // up.
        TestApp.freshInstall(true);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Built with the same action and package the app binds with, so the shadow application
        // below can match it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        billing = Robolectric.setupService(StandInBillingService.class).onBind(bind);
        // Registers the binder with the shadow application, so a bindService call for an equal
        // intent connects to StandInBillingService instead of finding no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, StandInBillingService.class), billing);
        // Purchases given with setPurchase are removed, so a purchase set in one test does not
        // reach the next.
        StandInBillingService.clearPurchases();
        awaitUser();
        // The launch comes last, after billing and the user are in place.
        restart();
    }

    @Test
    public void aRestoredPlanLeadsToSignUpByMailAndTheAccountLogsOutAndInAgain() throws Exception {
        String mail = "ann" + id + "@example.com";
        // The plan must exist in Play and on the backend before BUY_0 is tapped, so the purchase
        // flow finds it and restores it.
        ownPlayPlan("cloud_monthly_10usd_notrial_120521");

        open("SIDEMENU", true);
        tap("BUY_0");
        // BUY_0 starts a screen for a result; the helper runs it and hands its result back to the
        // activity.
        answerStartedActivity();
        // Restoring the plan logs the app in at once, before any mail or password is given.
        waitFor(() -> account().mCurState == AccountView.States.SIGNUP);
        assertTrue(CloudUploader.isLoggedIn());

        type("SIGNUP_MAIL", mail);
        // Tapping the field's own tag submits it, the same way the phone and login fields are
        // submitted below.
        tap("SIGNUP_MAIL");
        waitFor(() -> account().mCurState == AccountView.States.USER_DETAILS);
        type("PASSWORD", "secret1");
        type("FIRST_NAME", "Ann");
        type("LAST_NAME", "Lee");
        tap("DO_SUBSCRIBE");
        // The details are sent in the background, so the backend is polled until the first name
        // arrives; only then is the screen's state checked.
        waitFor(() -> backendUser().optString("FirstName").equals("Ann"));
        assertEquals(AccountView.States.AFTER_SIGNUP, account().mCurState);
        tap("GO_SHOW_ACCOUNT");
        idle(3000);

        tap("DO_EDIT_PROFILE");
        idle(3000);
        tap("DO_LOG_OUT");
        idle(3000);
        // Logging out asks first; the dialog's text warns that local photos are cleared.
        assertTrue(texts(dialog(activity, "DIALOG")).contains("If you log out all Dordanor photos on your device will be cleared."));
        tapTag(dialog(activity, "DIALOG"), "OK");
        waitFor(() -> account().mCurState == AccountView.States.LOGIN);
        assertFalse(CloudUploader.isLoggedIn());

        // The same mail and password as at sign-up, so this proves the account was saved on the
        // backend and not only on the device.
        passwordPage(mail);
        type("PASSWORD", "secret1");
        tap("DO_LOGIN");
        waitFor(() -> account().mCurState == AccountView.States.SHOW_ACCOUNT);
        assertTrue(CloudUploader.isLoggedIn() && !CloudUploader.isExpired());
        assertEquals("Ann", CloudUploader.getUserFirstName());
        // The loading fragment must be gone after a successful login, not left over the account
        // screen.
        assertNull(loader());
    }

    @Test
    public void aPlanFromACouponFinishesRegistrationByPhone() throws Exception {
        // A random four-digit tail from 1000 to 9999, for example "2025571000" to "2025579999", so
        // each run signs up a number no other run has used.
        String phone = "202557" + (1000 + new Random().nextInt(9000));
        // Redeemed through the uploader before the profile opens, so the profile shows the plan
        // and offers FINISH_REG.
        CloudUploader.getInstance().redeemCoupon(planCoupon());
        open("PROFILE", false);
        tap("FINISH_REG");
        idle(3000);
        assertEquals(AccountView.States.SIGNUP, account().mCurState);

        type("SIGNUP_PHONE", phone);
        tap("SIGNUP_PHONE");
        waitFor(() -> account().mCurState == AccountView.States.USER_DETAILS);
        type("FIRST_NAME", "Pia");
        type("LAST_NAME", "Park");
        tap("DO_SUBSCRIBE_PHONE");
        idle(3000);
        assertEquals(AccountView.States.AFTER_SIGNUP, account().mCurState);
        waitFor(() -> backendUser().optString("LastName").equals("Park"));
        // The field took ten digits without the country code; the backend stores them with "+1" in
        // front.
        assertEquals("+1" + phone, backendUser().getString("PhoneNumber"));
    }

    @Test
    public void buyingAPlanStaysUnpaidAndSaysSo() throws Exception {
        open("SIDEMENU", true);
        tap("BUY_1");
        // No purchase was given with setPurchase in this test, so the result returned is a failed
        // one.
        answerStartedActivity();

        assertEquals("Your purchase didn’t go through. Please try again later.", alertMessage());
        assertFalse(CloudUploader.isLoggedIn());
        // SORT stays locked, showing the failed purchase unlocked nothing.
        assertTrue(AccountView.checkLocks(AccountView.LockType.SORT, activity));
    }

    @Test
    public void aWrongPasswordAnUnknownMailAndAShortPhoneNumberEachShowTheAppsMessage() throws Exception {
        String mail = "bob" + id + "@example.com";
        // An account with a mail and password but no plan, so its mail is known for the
        // wrong-password step.
        otherAccount(new JSONObject().put("UserMail", mail).put("Password", "right1"), null);
        open("LOGIN", false, true);

        type("LOGIN_PHONE", "1234");
        tap("LOGIN_PHONE");
        // Checked with no waitFor: a four-digit number is refused as soon as the tap is handled.
        assertEquals("Something isn’t quite right with the number you entered. Please try again.", alertMessage());

        type("LOGIN_MAIL", "nobody" + id + "@example.com");
        tap("LOGIN_MAIL");
        // An unknown mail needs the backend's reply, so this message is awaited.
        waitFor(() -> alertMessage() != null && alertMessage().startsWith("We looked everywhere"));

        passwordPage(mail);
        type("PASSWORD", "wrong1");
        tap("DO_LOGIN");
        // The password page was reached with a real mail, so only the password is wrong here.
        waitFor(() -> "Incorrect password".equals(alertMessage()));
        assertNull(loader());
        assertFalse(CloudUploader.isLoggedIn());
    }

    @Test
    public void aPhoneNumberAndTheCodeSentToItLogIn() throws Exception {
        String phone = "202555" + (1000 + new Random().nextInt(9000));
        // The backend holds the number with "+1", the form the app sends once the ten-digit field
        // is submitted.
        otherAccount(new JSONObject().put("PhoneNumber", "+1" + phone).put("FirstName", "Pat"), planCoupon());
        open("LOGIN", false, true);

        type("LOGIN_PHONE", phone);
        tap("LOGIN_PHONE");
        waitFor(() -> account().mCurState == AccountView.States.GIVE_OTP);
        // The OTP is read from the backend's admin endpoint; the number is URL-encoded so its plus
        // sign reaches the query as a plus and not as a space.
        String otp = admin("otp?phone=" + URLEncoder.encode("+1" + phone, "UTF-8"), null).getString("OTP");
        EditText field = (EditText) tagged(account().mCurView, "LOGIN_OTP", true);
        // The code goes in one digit at a time with append, as typing would, not in one setText.
        for (char digit : otp.toCharArray()) {
            field.append(String.valueOf(digit));
        }
        tap("LOGIN_OTP");
        waitFor(() -> account().mCurState == AccountView.States.SHOW_ACCOUNT);
        assertTrue(CloudUploader.isLoggedIn());
        assertEquals("Pat", CloudUploader.getUserFirstName());
    }

    @Test
    public void facebookLoginGoesThroughItsStandInAndTheBackendChecksItsToken() throws Exception {
        // The token holds the same "fb" + id that StandInLoginActivity gets as its user id, so the
        // account and the login name the same user.
        otherAccount(new JSONObject().put("FBBusinessToken", "fb-business-token:fb" + id).put("FirstName", "Flo"), planCoupon());
        StandInLoginActivity.setUser("fb" + id, "Flo Fisher", null, null);
        open("LOGIN", false, true);

        tap("LOGIN_FB");
        answerStartedActivity();
        waitFor(() -> account().mCurState == AccountView.States.SHOW_ACCOUNT);
        assertTrue(CloudUploader.isLoggedIn());
        // The display name comes from the login screen's user, not from the account's FirstName.
        assertEquals("Flo Fisher", CloudUploader.getUserDisplayName());
        assertNull(loader());
    }

    @Test
    public void googleLoginGoesThroughItsStandInAndAnUnknownAccountIsSaidSo() throws Exception {
        String mail = "gus" + id + "@example.com";
        StandInSignInActivity.setAccount(mail, "Gus", "Gray", null);
        open("LOGIN", false, true);

        tap("LOGIN_GOOGLE");
        answerStartedActivity();
        // No account holds this Google token yet, so the first attempt must end in the
        // unknown-account message with the loader closed.
        waitFor(() -> alertMessage() != null && alertMessage().contains("this Google account"));
        assertNull(loader());

        String token = otherAccount(new JSONObject(), planCoupon());
        // The token is registered on another account with that account's own token, after which
        // the same Google sign-in finds it.
        Grease.executeCommandWithToken("api/v2/user", new JSONObject().put("Command", "RegisterGoogleToken").put("GoogleIDToken", "google-id-token:" + mail), token);
        tap("LOGIN_GOOGLE");
        // Each tap on LOGIN_GOOGLE starts the sign-in screen again, so each needs its own answer.
        answerStartedActivity();
        waitFor(() -> account().mCurState == AccountView.States.SHOW_ACCOUNT);
        assertTrue(CloudUploader.isLoggedIn());
        assertEquals("Gus", CloudUploader.getUserFirstName());
    }

    @Test
    public void forgotPasswordMailsANewOne() throws Exception {
        String mail = "fay" + id + "@example.com";
        otherAccount(new JSONObject().put("UserMail", mail).put("Password", "old1"), null);
        open("LOGIN", false, true);
        passwordPage(mail);

        tap("DO_FORGOT_PASSWORD");
        idle(3000);
        tap("DO_SEND_PASSWORD");
        waitFor(() -> account().mCurState == AccountView.States.AFTER_RESET_PASSWORD);
        // The backend's outbox must hold a message naming this account's mail.
        assertTrue(admin("outbox", null).getJSONArray("Messages").toString().contains(mail));
    }

    @Test
    public void editedDetailsAreSavedOnTheBackend() throws Exception {
        String mail = "eve" + id + "@example.com";
        open("PROFILE", false);
        tap("DO_EDIT_PROFILE");
        idle(3000);
        type("MAIL", mail);
        type("FIRST_NAME", "Eve");
        type("LAST_NAME", "Ng");
        // The right view of the back bar is what saves the edits and leaves the edit page.
        account().mCurBackBtn.getRightView().performClick();
        waitFor(() -> account().mCurState == AccountView.States.SHOW_ACCOUNT);

        JSONObject user = backendUser();
        // The save runs in the background, so the backend is polled until the new last name is
        // there.
        waitFor(() -> backendUser().optString("LastName").equals("Ng"));
        assertEquals(mail, user.getString("UserMail"));
        assertEquals("Eve", backendUser().getString("FirstName"));
    }

    @Test
    public void aStoredNameWithAQuoteOrABackslashStillOpensTheProfileAndItsEditPage() throws Exception {
        // A double quote and a trailing backslash, characters that need escaping in JSON and in
        // string literals.
        CloudUploader.getInstance().updateUserDetails(new JSONObject().put("FirstName", "Ann \"Jo\"").put("LastName", "Lee\\"));
        open("PROFILE", false);
        tap("DO_EDIT_PROFILE");
        idle(3000);

        // Each field must show the stored name unchanged, quote and backslash included.
        assertEquals("Ann \"Jo\"", ((EditText) tagged(account().mCurView, "FIRST_NAME", true)).getText().toString());
        assertEquals("Lee\\", ((EditText) tagged(account().mCurView, "LAST_NAME", true)).getText().toString());
    }

    @Test
    public void theProfileGreetsByNameAndShowsThePlanItsNoticeAndTheCounts() throws Exception {
        CloudUploader uploader = CloudUploader.getInstance();
        uploader.redeemCoupon(planCoupon());
        uploader.updateUserDetails(new JSONObject().put("FirstName", "Ann").put("LastName", "Lee"));
        // Library's default folder with one album folder in it, which the profile counts as an
        // album.
        File album = new File(Library.getDefault().getPath(), "album_" + id);
        assertTrue(album.mkdirs());
        // Three thumbnails in one album: the profile is expected to say 3 photos and 1 album.
        for (String photo : new String[] {"1_inner_0_thumb.jpg", "1_inner_1_thumb.jpg", "2_inner_0_thumb.jpg"}) {
            assertTrue(new File(album, photo).createNewFile());
        }

        open("PROFILE", false);
        // The counts appear after a background load, so the profile text is read only once "Albums
        // created" is in it.
        waitFor(() -> texts(account()).contains("Albums created"));
        String profile = texts(account());

        assertTrue(profile, profile.contains("Hi Ann Lee"));
        assertTrue(profile.contains("You have: an active account"));
        assertTrue(profile.contains("Unlimited scanning, sharing, and saving"));
        assertTrue(profile.contains("Please note: Your account will renew on"));
        // (?s) lets .* cross the newlines that texts puts between views, and \s+ allows any
        // spacing between each count and its label, so "3" must come right before "Photos scanned"
        // and "1" before "Albums created".
        assertTrue(profile.matches("(?s).*\\b3\\s+Photos scanned\\s+1\\s+Albums created.*"));
    }

    @Test
    public void aCouponTheBackendKnowsUnlocksWhatItsTypeSaysAndAnUnknownOneIsInvalid() throws Exception {
        // An unknown code is refused with the invalid-code message and leaves the watermark lock
        // in place.
        assertEquals("The code you entered is invalid. Please double-check its spelling.", redeem("NOPE" + id, "cy" + id + "@example.com"));
        assertTrue(AccountView.checkLocks(AccountView.LockType.SHOW_WATERMARK, activity));

        String code = "FOREVER" + id;
        admin("seed", new JSONObject().put("Coupons", new JSONArray().put(new JSONObject().put("Code", code).put("Type", "UNLOCK_FOREVER"))));
        // Null means no alert was left: the code was applied.
        assertNull(redeem(code, "cy" + id + "@example.com"));
        assertTrue(CloudUploader.isUpgraded());
        assertFalse(AccountView.checkLocks(AccountView.LockType.SHOW_WATERMARK, activity));
        // An UNLOCK_FOREVER code upgrades the app without logging it in to any account.
        assertFalse(CloudUploader.isLoggedIn());
    }

    @Test
    public void refusedCouponsGiveTheirReasons() throws Exception {
        String used = "ONCE" + id, finished = "GONE" + id, fresh = "NEW" + id;
        // Three UNLOCK_ONCE codes; only finished has MaxUses 1.
        admin("seed", new JSONObject().put("Coupons", new JSONArray()
                .put(new JSONObject().put("Code", used).put("Type", "UNLOCK_ONCE"))
                .put(new JSONObject().put("Code", fresh).put("Type", "UNLOCK_ONCE"))
                .put(new JSONObject().put("Code", finished).put("Type", "UNLOCK_ONCE").put("MaxUses", 1))));
        // Another account redeems finished first, using its single use, so this device gets the
        // expired message for it.
        otherAccount(new JSONObject(), finished);
        String mail = "ro" + id + "@example.com";

        assertEquals("Looks like this code has expired. Sorry.", redeem(finished, mail));
        assertNull(redeem(used, mail));
        // The same code a second time on this device gets its own message, different from the
        // expired one.
        assertEquals("This code has already been used on this device.", redeem(used, mail));

        CloudUploader.getInstance().redeemCoupon(planCoupon());
        assertNull(redeem(fresh, mail));
        // With a plan already active, a fresh code is not refused by alert; a dialog asks instead,
        // so redeem returns null and the dialog is checked here.
        assertTrue(texts(dialog(activity, "DIALOG")).contains("Subscribed by accident?"));
    }

    @Test
    public void theMailPromptTakesANewMailAndRefusesARegisteredOrInvalidOne() throws Exception {
        String taken = "taken" + id + "@example.com";
        // An account already holding this mail, for the registered-mail case.
        otherAccount(new JSONObject().put("UserMail", taken), null);
        // A one-element array, so the lambda can set it; a local boolean could not be assigned
        // inside a lambda.
        boolean[] done = new boolean[1];
        AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(), null, "Title", "Text", null, () -> done[0] = true, "TEST");
        idle(3000);

        type(dialog(activity, "MAIL_PROMPT"), "MAIL", "not-a-mail");
        tapTag(dialog(activity, "MAIL_PROMPT"), "MAIL");
        // An address that is not a mail is refused right after the tap, with no waitFor.
        assertEquals("Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.", alertMessage());

        type(dialog(activity, "MAIL_PROMPT"), "MAIL", taken);
        tapTag(dialog(activity, "MAIL_PROMPT"), "MAIL");
        waitFor(() -> alertMessage().startsWith("The e-mail address you provided is already registered."));
        // The callback has not run after either refusal.
        assertFalse(done[0]);

        type(dialog(activity, "MAIL_PROMPT"), "MAIL", "mo" + id + "@example.com");
        tapTag(dialog(activity, "MAIL_PROMPT"), "MAIL");
        // Only an accepted mail runs the callback, and the app then holds that mail as the user's.
        waitFor(() -> done[0]);
        assertEquals("mo" + id + "@example.com", CloudUploader.getUserMail());
    }

    @Test
    public void inTheEuConsentComesBeforeAPurchaseAndBeforeAProfileSave() throws Exception {
        // The SIM country given to the TelephonyManager shadow is what puts the app in the EU case
        // here.
        shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE)).setSimCountryIso("de");
        open("SIDEMENU", true);
        tap("BUY_0");
        // Before consent, the tap starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        tapTag(dialog(activity, GDPRForms.GDPR_POPUP_TAG), "AGREE");
        idle(3000);
        // After AGREE, the purchase screen starts.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        // The stored consent is dropped, so the profile save below must ask again.
        Library.getDefaultUserPrefs().remove("GDPR_ACCEPT");
        open("PROFILE", false);
        EditText card = find(account().mCurView, EditText.class); // the first card's, the first name
        card.setText("Gia");
        card.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(3000);
        // The first name is not saved while consent is pending.
        assertEquals("", CloudUploader.getUserFirstName());
        tapTag(dialog(activity, GDPRForms.GDPR_POPUP_TAG), "AGREE");
        idle(3000);
        // AGREE lets the held save go through with the typed name.
        assertEquals("Gia", CloudUploader.getUserFirstName());
        card = find(account().mCurView, EditText.class); // the next card's, the last name
        card.setText("Ng");
        card.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(3000);
        // With consent now stored, the last name saves at once with no popup.
        assertEquals("Ng", CloudUploader.getUserLastName());
    }

    @Test
    public void theNotificationCentreListsMarksDeletesAndClearsTheBackendsNotifications() throws Exception {
        // A Push with a profile deeplink, so opening it shows the account screen.
        JSONObject push = new JSONObject().put("NotifType", "Push").put("id", "p" + id).put("type", "other")
                .put("content", new JSONObject().put("body", "Your album is ready " + id)).put("url", Application.getDeeplinkScheme() + "profile");
        JSONObject card = new JSONObject().put("NotifType", "TopCard").put("Identifier", "t" + id).put("Content", "A tip for you " + id)
                .put("URL", "").put("Icon", "main/coupon");
        // A copy of push made through its JSON text, then given its own id and body, so changing
        // it leaves push as it was.
        JSONObject other = new JSONObject(push.toString()).put("id", "q" + id).put("content", new JSONObject().put("body", "Another " + id));
        // Clears whatever the backend held, then seeds these three.
        onlyTheseNotifications(push, card, other);
        openNotificationCentre();
        View centre = dialog(activity, NotificationCenterDialog.TAG_NOTIFICATION_CENTER);
        assertTrue(texts(centre).contains("Your album is ready " + id));
        assertTrue(texts(centre).contains("A tip for you " + id));

        // The view whose whole text is the body and which has a click listener: the row itself,
        // not the TextView inside it.
        find(centre, view -> texts(view).equals("Your album is ready " + id + "\n") && view.hasOnClickListeners()).performClick();
        idle(3000);
        assertNotNull(dialog(activity, AccountController.ACCOUNT_FRAGMENT_TAG));
        // Opening the row tells the backend, so its pull no longer returns this id.
        waitFor(() -> !pulledNotifications().contains("p" + id));
        // The read row also leaves the open list.
        assertFalse(texts(centre).contains("Your album is ready " + id));

        RecyclerView list = (RecyclerView) find(centre, view -> view instanceof RecyclerView);
        NotificationCenterDialog dialog = (NotificationCenterDialog) activity.getSupportFragmentManager().findFragmentByTag(NotificationCenterDialog.TAG_NOTIFICATION_CENTER);
        // The swipe is made by calling the callback directly with position 1, which holds the tip
        // card here, as the next check shows.
        dialog.new SwipeToDeleteCallback().onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        idle(3000);
        assertFalse(texts(centre).contains("A tip for you " + id));

        find(centre, view -> texts(view).equals("Mark all as read\n") && view.hasOnClickListeners()).performClick();
        // Mark all as read empties the list to its "All done!" text and marks the other push read
        // on the backend.
        waitFor(() -> texts(centre).contains("All done!") && !pulledNotifications().contains("q" + id));
    }

    @Test
    public void theNotificationCentreShownWhenTheScreenIsMadeAgainComesBackAndOpensItsLinks() throws Exception {
        onlyTheseNotifications(new JSONObject().put("NotifType", "Push").put("id", "r" + id)
                .put("content", new JSONObject().put("body", "Turned " + id)).put("url", Application.getDeeplinkScheme() + "profile"));
        openNotificationCentre();
        // The activity is destroyed and made again; the dialog must come back in the new one.
        app.recreate();
        // The old activity is gone after recreate, so later lookups must use the new one.
        activity = app.get();
        idle(3000);

        // The restored dialog's row must still open its link.
        find(dialog(activity, NotificationCenterDialog.TAG_NOTIFICATION_CENTER), view -> texts(view).equals("Turned " + id + "\n") && view.hasOnClickListeners()).performClick();
        idle(3000);
        assertNotNull(dialog(activity, AccountController.ACCOUNT_FRAGMENT_TAG));
    }

    /** The list must keep step by itself: what it tells its view adds up to what it holds. */
    @Test
    public void readingOneOfFiveNotificationsShowsTheNextInItsPlaceAndMarkAllEmptiesTheCentreAtOnce() throws Exception {
        JSONObject[] pushes = new JSONObject[5];
        for (int i = 0; i < pushes.length; i++) {
            // A null url, so the rows have no link to open.
            pushes[i] = new JSONObject().put("NotifType", "Push").put("id", "f" + i + id).put("url", JSONObject.NULL)
                    .put("content", new JSONObject().put("body", "Five " + i + " " + id));
        }
        onlyTheseNotifications(pushes);
        openNotificationCentre();
        View centre = dialog(activity, NotificationCenterDialog.TAG_NOTIFICATION_CENTER);
        RecyclerView.Adapter<?> list = ((RecyclerView) find(centre, view -> view instanceof RecyclerView)).getAdapter();
        // The count as told to the adapter's observers: onChanged resets it to the adapter's real
        // count, inserts add and removes subtract, so any mismatch between notifications and
        // content shows here.
        int[] told = {list.getItemCount()};
        list.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = list.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                told[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told[0] -= count;
            }
        });

        // Clicked with no idle: the adapter must already be updated when the checks run.
        find(centre, view -> texts(view).equals("Five 1 " + id + "\n") && view.hasOnClickListeners()).performClick();
        // Five rows before and after: with five pushes, three are shown, then "Show more" and
        // "Mark all as read"; reading one brings the fourth up in its place.
        assertEquals(5, list.getItemCount()); // three shown, "Show more", "Mark all as read"
        // The observer's sum must match; a removal told without the matching insert would leave 4.
        assertEquals(5, told[0]);

        find(centre, view -> texts(view).equals("Mark all as read\n") && view.hasOnClickListeners()).performClick();
        // Every removal told must add up to all five rows, so the sum is 0, not negative or left
        // over.
        assertEquals(0, told[0]);
        assertTrue(texts(centre).contains("All done!"));
    }

    @Test
    public void theTopCardBannerOnMyAlbumsShowsTheBackendsCardAndOpensItsLink() throws Exception {
        JSONObject card = new JSONObject().put("Identifier", "c" + id).put("Text", "Invite your family " + id).put("Icon", "main/coupon")
                .put("URL", Application.getDeeplinkScheme() + "profile");
        // Called with nothing, only to clear what the backend held.
        onlyTheseNotifications();
        admin("seed", new JSONObject().put("TopCards", new JSONArray().put(card)));
        // The launch is after the seed, so the card is fetched when My Albums is made.
        restart();

        // the card is fetched on a worker: the banner shows it once the reply is in
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("Invite your family " + id));
        // The first TopCardView on screen.
        View banner = find(activity.getWindow().getDecorView(), view -> view instanceof TopCardView && view.isShown());
        assertTrue(texts(banner).contains("Invite your family " + id));
        banner.performClick();
        idle(3000);
        assertNotNull(dialog(activity, AccountController.ACCOUNT_FRAGMENT_TAG));
        // After its link is opened, no shown TopCardView is left.
        assertNull(find(activity.getWindow().getDecorView(), view -> view instanceof TopCardView && view.isShown()));
    }

    // ---- the rules the jobs rest on

    @Test
    public void aNotificationWithoutALinkOpensNothing() throws Exception {
        JSONObject push = new JSONObject().put("NotifType", "Push").put("id", "n" + id).put("url", JSONObject.NULL)
                .put("content", new JSONObject().put("body", "No link " + id));
        // The row's url is JSONObject.NULL, the JSON null, not the text "null".
        onlyTheseNotifications(push);
        openNotificationCentre();

        find(dialog(activity, NotificationCenterDialog.TAG_NOTIFICATION_CENTER), view -> texts(view).equals("No link " + id + "\n") && view.hasOnClickListeners()).performClick();
        idle(3000);
        // Tapping the row starts no activity and opens no WEBVIEW dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(dialog(activity, "WEBVIEW"));
    }

    @Test
    public void theLocksHoldUntilAPlanFromTheBackendAndCloseAgainWhenItExpires() throws Exception {
        // Locked for every user with no plan.
        AccountView.LockType[] always = {AccountView.LockType.SHOW_WATERMARK, AccountView.LockType.SEND_ZIP, AccountView.LockType.SLIDESHOW,
                AccountView.LockType.SORT, AccountView.LockType.SAVE_FULL_RES};
        for (AccountView.LockType lock : always) {
            assertTrue(lock.name(), AccountView.checkLocks(lock, activity));
        }
        assertFalse(AccountView.checkLocks(AccountView.LockType.FILTERS, activity));
        assertFalse(AccountView.checkLocks(AccountView.LockType.SHARE, activity));
        assertFalse(AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, activity));
        // With ShotsCount 10 and the A/B value LOCK_ADD_AFTER_DAYS at -1000, SHARE and ADD_ALBUM
        // lock too.
        Library.getDefaultUserPrefs().put("ShotsCount", 10);
        Library.getABTestsPrefs().put("LOCK_ADD_AFTER_DAYS", -1000);
        assertTrue(AccountView.checkLocks(AccountView.LockType.SHARE, activity));
        assertTrue(AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, activity));

        CloudUploader uploader = CloudUploader.getInstance();
        uploader.redeemCoupon(planCoupon());
        // With a plan from the backend, every lock type is open, whatever the prefs above say.
        for (AccountView.LockType lock : AccountView.LockType.values()) {
            assertFalse(lock.name(), AccountView.checkLocks(lock, activity));
        }

        // An expiry of 1 second after the epoch, long past, on this app's own user.
        admin("seed", new JSONObject().put("Users", new JSONArray().put(new JSONObject().put("UserId", uploader.getUserId()).put("BackupExpireDate_secs", 1))));
        // The receipt check reads the new date back, so the app now treats the plan as expired.
        uploader.verifyReciept();
        assertTrue(CloudUploader.isExpired());
        assertTrue(AccountView.checkLocks(AccountView.LockType.SHARE, activity));
        assertTrue(AccountView.checkLocks(AccountView.LockType.SORT, activity));
    }

    @Test
    public void aFailedRequestClosesTheLoaderAndShowsTheError() throws Exception {
        open("LOGIN", false, true);
        // Five digits get a different message from the four digits in the earlier test, and it is
        // awaited, not checked at once.
        type("LOGIN_PHONE", "99999");
        tap("LOGIN_PHONE");
        waitFor(() -> alertMessage() != null);
        assertEquals("Invalid phone number", alertMessage());
        idle(3000);
        // The loader must close after the error, not stay over the screen.
        assertNull(loader());
    }

    @Test
    public void anAccountWithoutAPlanIsAskedToActivateABlockedOneAndAWrongCodeGetTheirOwnMessages() throws Exception {
        String mail = "np" + id + "@example.com";
        otherAccount(new JSONObject().put("UserMail", mail).put("Password", "pw1"), null);
        open("LOGIN", false, true);
        passwordPage(mail);
        type("PASSWORD", "pw1");
        tap("DO_LOGIN");
        // A correct password for an account with no plan opens the ActivateAccount dialog and does
        // not log in.
        waitFor(() -> dialog(activity, "ActivateAccount") != null);
        assertFalse(CloudUploader.isLoggedIn());

        String phone = "202556" + (1000 + new Random().nextInt(9000));
        // A second account, with a plan and this phone number; its token is kept to read its user
        // id below.
        String token = otherAccount(new JSONObject().put("PhoneNumber", "+1" + phone), planCoupon());
        open("LOGIN", false, true);
        type("LOGIN_PHONE", phone);
        tap("LOGIN_PHONE");
        waitFor(() -> account().mCurState == AccountView.States.GIVE_OTP);
        EditText field = (EditText) tagged(account().mCurView, "LOGIN_OTP", true);
        // Six zeros, sent as a code that does not match the one sent to the number.
        for (char digit : "000000".toCharArray()) {
            field.append(String.valueOf(digit));
        }
        tap("LOGIN_OTP");
        waitFor(() -> alertMessage() != null && alertMessage().startsWith("This doesn’t match the code"));

        // SyncUserStats with that account's token returns its user record, giving the id to seed.
        String userId = Grease.executeCommandWithToken("api/v2/user", new JSONObject().put("Command", "SyncUserStats"), token).getJSONObject("User").getString("UserId");
        admin("seed", new JSONObject().put("Users", new JSONArray().put(new JSONObject().put("UserId", userId).put("Blocked", true))));
        // The same wrong code is sent again; now the blocked account's message is shown instead of
        // the mismatch.
        tap("LOGIN_OTP");
        waitFor(() -> alertMessage().startsWith("User locked."));
        assertFalse(CloudUploader.isLoggedIn());
    }

    // ---- helpers

    /** Redeems a code through the coupon popup: the error shown, or null when it was applied. */
    private String redeem(String code, String mail) {
        // Clears the shadow's record of alerts, so an alert from an earlier step is not read as
        // this redeem's result.
        ShadowAlertDialog.reset();
        // The redeem deeplink opens the coupon popup.
        activity.handleDeepLink(Application.getDeeplinkScheme() + "redeem");
        idle(3000);
        type(dialog(activity, "COUPON_POPUP"), "COUPON", code);
        type(dialog(activity, "COUPON_POPUP"), "MAIL", mail);
        tapTag(dialog(activity, "COUPON_POPUP"), "OK");
        // Waits until the loader is gone and one outcome is up: the success popup, an alert, or a
        // DIALOG; the DIALOG case is how an already active plan answers.
        waitFor(() -> loader() == null && (dialog(activity, "COUPON_SUCCESS_POPUP") != null || alertMessage() != null || dialog(activity, "DIALOG") != null));
        if (dialog(activity, "COUPON_SUCCESS_POPUP") != null) {
            // The success popup is closed so it does not cover later steps; redeem then returns
            // null, as no alert was shown.
            tapTag(dialog(activity, "COUPON_SUCCESS_POPUP"), "OK");
            idle(3000);
        }
        return alertMessage();
    }

    private void restart() {
        // A new controller and activity, replacing both fields, then an idle so the first screen
        // settles.
        app = TestApp.launch(true);
        activity = app.get();
        idle(3000);
    }

    /** Everything the backend held for this account is read, then these notifications are added. */
    private static void onlyTheseNotifications(JSONObject... notifications) throws Exception {
        JSONArray ids = new JSONArray();
        // All Push and other notifications the backend now returns for this account.
        JSONArray held = Grease.executeCommand("api/topcard", "PullNotifs").getJSONArray("Notifs");
        for (int i = 0; i < held.length(); i++) {
            ids.put(CloudUploader.getIdFromNotificationJson(held.getJSONObject(i)));
        }
        // The top cards as well, whose ids sit under Identifier.
        held = Grease.executeCommand("api/topcard", "PullTopCardFeed").getJSONArray("TopCards");
        for (int i = 0; i < held.length(); i++) {
            ids.put(held.getJSONObject(i).getString("Identifier"));
        }
        // All the ids go back in one UpdateNotifs, so the pulls below return only what is seeded
        // next; with no arguments the method only clears.
        Grease.executeCommand("api/v2/user", "UpdateNotifs", "Notifs", ids);
        admin("seed", new JSONObject().put("Notifs", new JSONArray(java.util.Arrays.asList(notifications))));
    }

    /** The bell on My Albums (shown above the albums, so there is one). */
    private void openNotificationCentre() throws Exception {
        File album = new File(Library.getDefault().getPath(), "album_" + id);
        // One album with one thumbnail, so My Albums shows the album list and its bell.
        assertTrue(album.mkdirs() && new File(album, "1_inner_0_thumb.jpg").createNewFile());
        // The screen is made again after the album exists.
        restart();
        // The bell is tapped only once the notifications are loaded, so the centre opens with
        // them.
        waitFor(() -> CloudUploader.getInstance().getNotifications() != null);
        activity.findViewById(com.dordanor.R.id.notification).performClick();
        idle(3000);
    }

    private static String pulledNotifications() {
        try {
            return Grease.executeCommand("api/topcard", "PullNotifs").toString();
        } catch (Exception e) {
            // A failed pull ends the test with its cause.
            throw new IllegalStateException(e);
        }
    }

    private AccountView account() {
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG);
        // The account fragment's view is the AccountView; null while the fragment is not shown.
        return shown == null ? null : (AccountView) shown.getView();
    }

    private void open(String origin, boolean benefits) {
        // The short form never goes straight to the login page.
        open(origin, benefits, false);
    }

    private void open(String origin, boolean benefits, boolean login) {
        // origin is a tag such as "SIDEMENU", "PROFILE" or "LOGIN", and login set to true opens
        // the login page.
        activity.gotoAccountController(origin, benefits, login);
        idle(3000);
    }

    private Fragment loader() {
        // The loader is the fragment tagged "Loading"; null when it is closed.
        return activity.getSupportFragmentManager().findFragmentByTag("Loading");
    }

    /** Enters the mail on the login page and waits for the password page. */
    private void passwordPage(String mail) {
        type("LOGIN_MAIL", mail);
        tap("LOGIN_MAIL");
        // The password page appears only for a mail the backend knows.
        waitFor(() -> account().mCurState == AccountView.States.GIVE_PASSWORD);
    }

    private void tap(String tag) {
        // Tags are looked up only in the account screen's current page.
        tapTag(account().mCurView, tag);
    }

    private void type(String tag, String text) {
        type(account().mCurView, tag, text);
    }

    private static void type(View root, String tag, String text) {
        ((EditText) tagged(root, tag, true)).setText(text);
    }

    /** The texts shown under view, one a line. */
    private static String texts(View view) {
        // A newline after every text, so equals(body + "\n") matches a view holding exactly that
        // one text.
        return String.join("\n", TestApp.texts(view)) + "\n";
    }

    private static void waitFor(Callable<Boolean> condition) {
        // Polls until the condition holds.
        await(condition);
        // Then lets the main looper run the work the change started, for up to 3000.
        idle(3000);
    }

    /** The screen the app started for a result (purchase, sign-in) runs and its result comes back. */
    private void answerStartedActivity() {
        // The most recent start for a result; none means the tap started nothing, and the test
        // fails here.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        // Only create runs, which is enough for the started screen to set its result code and
        // intent.
        Activity screen = Robolectric.buildActivity(classOf(started.intent), started.intent).create().get();
        // That result goes back to the activity as its onActivityResult.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Runs what the result queued on the main looper.
        idle(0);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The class comes from the intent's component, so the intent must name one.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user owns this plan in Play (the stand-in), and Play's record of it is on the backend. */
    private void ownPlayPlan(String sku) throws Exception {
        // Sets a subscription with purchase token "GPA." + id for this SKU.
        StandInBillingService.setPurchase("subs", sku, "GPA." + id);
        // Reads the purchase back with the billing API version 3, the same data the app gets, and
        // takes the first entry.
        String data = IInAppBillingService.Stub.asInterface(billing).getPurchases(3, activity.getPackageName(), "subs", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);
        // Expiry 30 days from now: 30L * 24 * 3600 * 1000 is 2,592,000,000 ms, past int's
        // 2,147,483,647, hence the long literal.
        JSONObject record = new JSONObject(data).put("expiryTimeMillis", System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        // The purchase record seeded on the backend, so restoring the plan can match it.
        admin("seed", new JSONObject().put("Purchases", new JSONArray().put(record)));
    }

    /** A coupon the backend knows, for a year's plan. */
    private String planCoupon() throws Exception {
        String code = "YEAR" + id;
        // A FREE_SUBSCRIPTION_1_YEAR coupon seeded on the backend under a code unique to this
        // test.
        admin("seed", new JSONObject().put("Coupons", new JSONArray().put(new JSONObject().put("Code", code).put("Type", "FREE_SUBSCRIPTION_1_YEAR"))));
        return code;
    }

    /** Another account on the backend, set up with the commands the app sends: its token. */
    private static String otherAccount(JSONObject details, String coupon) throws Exception {
        // CreateUser is sent with no token and answers with the new account's access token.
        String token = Grease.executeCommandWithToken("api/v2/user", new JSONObject().put("Command", "CreateUser"), null)
                .getJSONObject("AccessToken").getString("Token");
        // The details are written to that account with its own token.
        Grease.executeCommandWithToken("api/v2/user", new JSONObject().put("Command", "UpdateUser").put("User", details), token);
        if (coupon != null) {
            // A given coupon is redeemed by that account, not by the app.
            Grease.executeCommandWithToken("api/coupons", new JSONObject().put("Command", "RedeemCoupon").put("Code", coupon), token);
        }
        // The token lets the caller send further commands as this account.
        return token;
    }

    /** This app's own account as the backend holds it. */
    private static JSONObject backendUser() {
        try {
            // SyncUserStats with no token given answers with the app's own user record.
            return Grease.executeCommand("api/v2/user", "SyncUserStats").getJSONObject("User");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
