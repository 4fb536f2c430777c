package com.dordanor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dordanor.Account.AccountController;
import com.dordanor.Account.UserProfile;
import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Library;
import com.dordanor.Discovery.DiscoveryNewController;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.OnBoarding.OnBoardingController;
import com.dordanor.SideMenu.SideMenuActivity;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.facebook.CallbackManager;

import java.io.File;

/**
 * The app's main screen host. It starts with the onboarding on a first launch and otherwise with
 * getStartingController(), opens the account screen and the side menu, handles the app's deep
 * links and passes sign-in and purchase results on to the account screen.
 */
public abstract class BaseMainActivity extends BaseActivity {

    private CallbackManager mFbCallbackManager;
    private AccountController mAccountController;

    public abstract Controller getStartingController();

    public abstract BaseAlbumController createAlbumController(File albumFolder);

    protected abstract void onNewAlbumDeepLink();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFbCallbackManager = CallbackManager.Factory.create();

        if (Library.getDefaultUserPrefs().getInt(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, 0) == 1) {
            getControllerStack().push(getStartingController(), ControllerStack.fadeTransition(), false);
        } else {
            showTutorial();
        }

        handleIntentLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntentLink(intent);
    }

    private void handleIntentLink(Intent intent) {
        if (intent != null && intent.getData() != null) {
            handleDeepLink(intent.getData().toString());
        }
    }

    //Onboarding

    public void showTutorial() {
        getControllerStack().replaceAll(new OnBoardingController(this, mFbCallbackManager), ControllerStack.fadeTransition());
    }

    /**
     * Ends the onboarding if it is showing; it then replaces itself by the starting controller.
     */
    public void closeTutorial() {
        Controller top = getControllerStack().getTopController();
        if (top instanceof OnBoardingController) {
            ((OnBoardingController) top).close();
        }
    }

    //Account

    public AccountController getAccountController() {
        Fragment shown = getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG);
        if (shown instanceof AccountController) {
            return (AccountController) shown;
        }
        if (mAccountController == null) {
            mAccountController = new AccountController(this, mFbCallbackManager);
        }
        return mAccountController;
    }

    public void gotoAccountController(String origin, boolean withBenefits) {
        gotoAccountController(origin, withBenefits, false);
    }

    /**
     * Opens the account screen for this origin; when it is already open it switches to it.
     */
    public void gotoAccountController(String origin, boolean withBenefits, boolean startWithLogin) {
        AccountController accountController = getAccountController();
        accountController.setOrigin(origin, withBenefits, startWithLogin);
        accountController.show(getSupportFragmentManager(), AccountController.ACCOUNT_FRAGMENT_TAG);
    }

    public CloudUploader getCloudUploader() {
        return CloudUploader.getInstance();
    }

    /**
     * Billing and Google sign-in results go to the account screen (or its hidden purchase view),
     * Facebook's to its callback manager, and all of them to the onboarding when it is showing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data);

        Fragment shown = getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG);
        if (shown != null) {
            shown.onActivityResult(requestCode, resultCode, data);
        } else if (mAccountController != null) {
            mAccountController.onActivityResult(requestCode, resultCode, data);
        }

        Controller top = getControllerStack().getTopController();
        if (top instanceof OnBoardingController) {
            ((OnBoardingController) top).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * After a save or share: asks for a rating now and then. Returns whether it asked.
     */
    public boolean onSuccessfulExport(boolean shared) {
        return Utils.showRateUsPopup(this, shared ? "Share" : "Save");
    }

    //Menus and toolbars

    public static void openSideMenu(Activity activity) {
        new SideMenuActivity().show(((FragmentActivity) activity).getSupportFragmentManager(), SideMenuActivity.TAG_SIDEMENU);
    }

    /**
     * The toolbar of a main screen: the title and a button that opens the side menu.
     */
    public static void initializeDefaultToolbar(final BaseActivity activity, Toolbar toolbar, String title) {
        toolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        toolbar.setTitle(title, StyleGuide.COLOR.TITLE);
        DrawableView menuButton = DrawableView.createWithIcon(activity, "navigation/hamburger", StyleGuide.COLOR.TITLE);
        menuButton.setClickable(true);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSideMenu(activity);
            }
        });
        toolbar.setLeftView(menuButton);
    }

    public void initializeDefaultToolbar(Toolbar toolbar, String title) {
        initializeDefaultToolbar(this, toolbar, title);
    }

    public static void giveUsFeedback(BaseActivity activity, String origin) {
        Utils.giveUsFeedback(activity, origin);
    }

    public static void sendMailToSupport(Activity activity) {
        Utils.sendMailToSupport(activity);
    }

    //Deep links

    /**
     * Links in the app's scheme are handled here; web pages open in the app's web view.
     */
    public void handleDeepLink(String deepLink) {
        if (TextUtils.isEmpty(deepLink)) {
            return;
        }
        String root = Application.getDeeplinkScheme();
        if (deepLink.toLowerCase().startsWith(root)) {
            handleDordanorDeepLink(deepLink, root);
        } else {
            WebViewController.showUrl(this, deepLink);
        }
    }

    /**
     * deepLink begins with deepLinkRoot; the rest names the target, matched case-insensitively,
     * with an optional "?argument" (the origin of "subscribe?SIDEMENU"). Links this class does
     * not know are left to subclasses.
     */
    public void handleDordanorDeepLink(String deepLink, String deepLinkRoot) {
        String link = deepLink.substring(deepLinkRoot.length());
        String name = link.toLowerCase();
        String argument = null;
        int queryLoc = link.indexOf('?');
        if (queryLoc > -1) {
            name = name.substring(0, queryLoc);
            argument = link.substring(queryLoc + 1);
        }

        if (name.startsWith("assets/")) {
            WebViewController.showUrl(this, deepLink);
        } else if (name.equals("login")) {
            gotoAccountController("LOGIN", false, true);
        } else if (name.equals("profile")) {
            gotoAccountController("PROFILE", false);
        } else if (name.equals("subscribe")) {
            gotoAccountController(TextUtils.isEmpty(argument) ? "DEEPLINK" : argument, true);
        } else if (name.equals("sidemenu_settings")) {
            gotoAccountController("SETTINGS", false);
        } else if (name.equals("redeem")) {
            UserProfile.showRedeemCouponPopup(this);
        } else if (name.equals("desktopaccess")) {
            new QRReaderDialog().show(getSupportFragmentManager(), "QR_READER");
        } else if (name.equals("demo")) {
            OnBoardingController demo = new OnBoardingController(this, mFbCallbackManager);
            demo.startWithDemo();
            getControllerStack().push(demo, ControllerStack.fadeTransition());
        } else if (name.equals("discover")) {
            getControllerStack().push(new DiscoveryNewController(this), getControllerStack().fadeSlideBottomTransition());
        } else if (name.equals("onboardpurchaseskip")) {
            Controller top = getControllerStack().getTopController();
            if (top instanceof OnBoardingController) {
                ((OnBoardingController) top).skip();
            }
        } else if (name.equals("newalbum")) {
            onNewAlbumDeepLink();
        }
    }
}
