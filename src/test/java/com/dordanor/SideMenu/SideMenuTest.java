package com.dordanor.SideMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dordanor.Account.AccountController;
import com.dordanor.Account.AccountView;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.MainActivity;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.OnBoarding.OnBoardingController;
import com.dordanor.PushMessages.MyFirebaseMessagingService;
import com.dordanor.R;
import com.dordanor.Views.Toolbar;
import com.dordanor.backend.BackendLauncher;

import io.intercom.android.sdk.Intercom;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The side menu as a user opens it: the hamburger on My Albums, through the real
 * DordanorApplication and MainActivity, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    private MainActivity mActivity;

    @Before
    public void start() throws Exception {
        BackendLauncher.ensureRunning();
        Library.getDefaultUserPrefs().put(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, 1);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Idles until the condition holds (work on the uploader's and the app's threads). */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private SideMenuActivity openMenu() {
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        toolbar.getLeftViews().iterator().next().performClick();
        idle();
        return (SideMenuActivity) mActivity.getSupportFragmentManager().findFragmentByTag(SideMenuActivity.TAG_SIDEMENU);
    }

    private static Fragment page(SideMenuActivity menu) {
        return menu.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void tap(View root, String tag) {
        View view = root.findViewWithTag(tag);
        assertNotNull(tag, view);
        view.performClick();
        idle();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String accountOrigin() {
        AccountController account = (AccountController) dialog(AccountController.ACCOUNT_FRAGMENT_TAG);
        assertNotNull(account);
        String origin = ((AccountView) account.getView()).getOrigin();
        account.dismiss();
        idle();
        return origin;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Intent nextStarted() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void theHeaderLoginAndSettingsEntriesOpenTheAccountScreenForTheirOrigin() {
        SideMenuActivity menu = openMenu();
        View header = menu.getView().findViewById(R.id.container);
        while (!header.hasOnClickListeners()) {
            header = (View) header.getParent();
        }
        header.performClick();
        idle();
        assertNull(dialog(SideMenuActivity.TAG_SIDEMENU));
        assertEquals("SIDEMENU", accountOrigin());

        tap(page(openMenu()).getView(), "LOGIN");
        assertEquals("LOGIN", accountOrigin());

        tap(page(openMenu()).getView(), "SETTINGS");
        assertEquals("SETTINGS", accountOrigin());
    }

    @Test
    public void helpAndLicenseOpenTheirPagesInTheMenuAndBackReturns() {
        SideMenuActivity menu = openMenu();
        tap(page(menu).getView(), "HELP");
        assertTrue(page(menu) instanceof HelpAndSupportFragment);
        menu.onBack();
        idle();
        assertTrue(page(menu) instanceof SideMenuMainFragment);

        tap(page(menu).getView(), "LICENSE");
        assertTrue(page(menu) instanceof TermsAndPatentsFragment);
        // the entries of licenses.json, each a link to its project
        List<String> texts = texts(page(menu).getView(), new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("AndroidX - The Android Open Source Project"));
        assertTrue(texts.toString(), texts.contains("dd-plist - Daniel Dreibrodt"));
    }

    @Test
    public void mailFacebookPromotionAndSignUpStartWhatTheirHandlersSay() {
        SideMenuActivity menu = openMenu();
        View main = page(menu).getView();

        tap(main, "MAIL");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("App support <support+android@vendor.example>", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(CloudUploader.getInstance().getUserId()));

        tap(main, "FB_PAGE");
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/ExampleApp", page.getDataString());

        tap(main, "DORDANOR");
        assertNotNull(dialog("DORDANOR_PROMO"));

        tap(main, "SIGNUP");
        assertTrue(texts(dialog("MAIL_PROMPT").getView(), new ArrayList<>()).contains("Sign up for updates"));
    }

    @Test
    public void chatAsksForTheMailThenOpensTheChatAndWithinTheHourOpensItAtOnce() throws Exception {
        int opened = Intercom.client().getMessengerDisplayCount();
        String mail = "chat" + System.nanoTime() + "@example.com";

        tap(page(openMenu()).getView(), "CHAT");
        EditText field = editText(dialog("MAIL_PROMPT").getView());
        field.setText(mail);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> Intercom.client().getMessengerDisplayCount() == opened + 1);
        assertEquals(mail, CloudUploader.getUserMail());
        assertEquals(mail, Intercom.client().getRegistration().getEmail());

        // the mail is known and was asked for less than an hour ago: no prompt this time
        dialog(SideMenuActivity.TAG_SIDEMENU).dismiss();
        idle();
        tap(page(openMenu()).getView(), "CHAT");
        assertEquals(opened + 2, Intercom.client().getMessengerDisplayCount());
        assertNull(dialog("MAIL_PROMPT"));
    }

    @Test
    public void feedbackYesOpensThePlayPageAndNoLeadsToTheChat() {
        tap(page(openMenu()).getView(), "FEEDBACK");
        tap(dialog("RATEUS").getView(), "Yes");
        assertEquals("market://details?id=com.dordanor", nextStarted().getDataString());
        assertTrue(Library.getDefaultUserPrefs().getLong("LastRateUsResponse") > 0);

        int opened = Intercom.client().getMessengerDisplayCount();
        tap(page(openMenu()).getView(), "FEEDBACK");
        tap(dialog("RATEUS").getView(), "No");
        DialogFragment improve = dialog("DIALOG");
        assertTrue(texts(improve.getView(), new ArrayList<>()).contains("How can we improve?"));
        tap(improve.getView(), "OK");
        assertEquals(opened + 1, Intercom.client().getMessengerDisplayCount());
    }

    @Test
    public void theHelpEntriesStartTheDemoTipsCouponClipboardAndSubscriptions() {
        SideMenuActivity menu = openMenu();
        tap(page(menu).getView(), "HELP");
        View help = page(menu).getView();

        tap(help, "CLIPBOARD");
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(EventLogger.getAppData().split("\nScreen")[0], copied.split("\nScreen")[0]);

        tap(help, "MANAGE");
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.dordanor", nextStarted().getDataString());

        tap(help, "COUPON");
        assertNotNull(dialog("COUPON_POPUP"));
        assertNull(dialog(SideMenuActivity.TAG_SIDEMENU));
        dialog("COUPON_POPUP").dismiss();

        menu = openMenu();
        tap(page(menu).getView(), "HELP");
        tap(page(menu).getView(), "SCANNING_TIPS");
        assertNotNull(dialog("CAMERA_TIPS"));
        dialog("CAMERA_TIPS").dismiss();

        menu = openMenu();
        tap(page(menu).getView(), "HELP");
        tap(page(menu).getView(), "MOVIE");
        assertTrue(mActivity.getControllerStack().getTopController() instanceof OnBoardingController);
        assertNull(dialog(SideMenuActivity.TAG_SIDEMENU));
    }

    @Test
    public void theSettingsTogglesStoreTheirValuesAndFreeingSpaceAsksForAnAccount() throws Exception {
        tap(page(openMenu()).getView(), "SETTINGS");
        View settings = dialog(AccountController.ACCOUNT_FRAGMENT_TAG).getView();
        boolean fancy = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);
        int noFilter = Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0);

        tap(settings, "ANIM");
        tap(dialog("DIALOG").getView(), "OK");
        assertEquals(!fancy, Library.getDefaultUserPrefs().getBoolean("FancyAnim", false));

        tap(settings, "FILTER");
        tap(dialog("DIALOG").getView(), "OK");
        assertEquals(1 - noFilter, Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0));

        // not logged in: activating sends the user to the account screen
        tap(settings, "CLOUDONLY");
        await(() -> dialog("DIALOG") != null && dialog("DIALOG").getView() != null
                && dialog("DIALOG").getView().findViewWithTag("OK") != null);
        tap(dialog("DIALOG").getView(), "OK");
        assertEquals("FREESPACE", ((AccountView) ((AccountController) dialog(AccountController.ACCOUNT_FRAGMENT_TAG)).getView()).getOrigin());
        assertTrue(!CloudUploader.getCloudOnly());
    }

    @Test
    public void thePushToggleUnregistersAndRegistersTheTokenWithTheBackend() throws Exception {
        await(() -> CloudUploader.getInstance().getUserId() != null);
        String userId = CloudUploader.getInstance().getUserId();
        MyFirebaseMessagingService.setPushDisabled(true);
        idle();

        tap(page(openMenu()).getView(), "SETTINGS");
        View settings = dialog(AccountController.ACCOUNT_FRAGMENT_TAG).getView();
        tap(settings, "PUSH");
        tap(dialog("DIALOG").getView(), "OK");
        assertTrue(!MyFirebaseMessagingService.getPushDisabled());
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        await(() -> pushTokens(userId).contains(token));

        tap(settings, "PUSH");
        tap(dialog("DIALOG").getView(), "OK");
        assertTrue(MyFirebaseMessagingService.getPushDisabled());
        await(() -> !pushTokens(userId).contains(token));
    }

    /** The push tokens the backend holds for the user (GET admin/users). */
    private static List<String> pushTokens(String userId) {
        try {
            URL url = new URL(com.dordanor.Application.get().getString(R.string.backend_url) + "admin/users");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(out);
            }
            JSONArray users = new JSONObject(out.toString(StandardCharsets.UTF_8)).getJSONArray("Users");
            List<String> tokens = new ArrayList<>();
            for (int i = 0; i < users.length(); i++) {
                if (userId.equals(users.getJSONObject(i).optString("UserId"))) {
                    JSONArray list = users.getJSONObject(i).getJSONArray("PushTokens");
                    for (int j = 0; j < list.length(); j++) {
                        tokens.add(list.getString(j));
                    }
                }
            }
            return tokens;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
