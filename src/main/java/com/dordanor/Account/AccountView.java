/*
 * Drives the account screens as a single FrameLayout that swaps one screen for another according
 * to the States enum. changeState builds a toolbar and a screen for the target state, from a JSON
 * layout string given to NataliTaliMemo, from UserProfile's settings memo, or with a
 * BenefitsScreen on top, and then animates the old screen out. Screens report tapped tags back
 * through doAction, which starts the login, signup, profile-edit and purchase flows. Those flows
 * call CloudUploader on new threads and post their results to mMainThreadHandler. The billing
 * service is bound in init, purchase and Google sign-in results arrive through onActivityResult,
 * and afterPurchaseOk replays credentials that doLoginNoCloud parked in the pending fields. Static
 * helpers cover the email prompt, feature locks and heavy-user checks.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.dd.plist.NSDictionary;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.GDPRForms;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONObject;

public class AccountView extends FrameLayout implements BenefitsScreen.BenefitsProvider {

    /**
     * Selects how changeState swaps screens: FADE fades the new screen in over 400 ms, PUSH_IN
     * slides it in from the right, POP_OUT slides the old screen off to the right over the new
     * one, and NONE swaps them at once.
     */
    enum TransitionAnim {FADE, PUSH_IN, POP_OUT, NONE }

    /**
     * True from the moment a transition starts until its end action runs. Several doAction
     * branches and the profile's log-in button check it so that a second tap cannot start an
     * overlapping transition, and the scroll listener leaves toolbar elevation alone while it is
     * set.
     */
    boolean mDoingAnim;
    /**
     * Written by generateToolbar for each new state. When it is true, the toolbar's left control
     * and onBackButton dismiss the whole popup instead of stepping back to a parent state.
     */
    boolean mBackIsClose;
    /**
     * One value per screen. changeState picks the layout, the toolbar and the logged event for
     * each value, and onBack maps some of them to a parent screen.
     */
    enum States {
        SHOW_BENEFITS, LOGIN, BUNDLE_LOGIN, SIGNUP, USER_DETAILS, GIVE_PASSWORD, SETTINGS, GIVE_OTP, FORGOT_PASSWORD, AFTER_RESET_PASSWORD, AFTER_GENERATE_PASSWORD, AFTER_SIGNUP, SHOW_ACCOUNT, EDIT_USER_DETAILS, UNSUBSCRIBE, OLD_ACCOUNT_LOGIN, OLD_ACCOUNT_DEFAULT
    };

    /**
     * When this is set, the view is running the bundle-login flow. Back from the password, OTP and
     * benefits screens returns to BUNDLE_LOGIN, a successful doLogin closes the popup and calls
     * afterLogin, and skipping calls afterCancel.
     */
    private AccountController.BundleLoginListener mBundleLoginListener;
    /**
     * Request code given to startIntentSenderForResult in doBuy and matched in onActivityResult.
     * It is public so the hosting activity can route the purchase result back to this view.
     */
    public static final int PURCHASE_REQ_CODE = 0xdead;
    /**
     * Request code for the Google sign-in intent started by doLoginGoogle and matched in
     * onActivityResult.
     */
    private static final int INTENT_RESULT_GOOGLE_SIGN_IN = 0x1bd;

    /**
     * Default shot-count thresholds used by isHeavyUser and checkLocks when the A/B test
     * preference SHOTS_COUNT_BLOCKER reads as 0. Mini apps use MINI_APPS_SHOTS_BLOCKER and other
     * builds use LITE_VERSION_SHOTS_BLOCKER.
     */
    static int LITE_VERSION_SHOTS_BLOCKER = 10;
    static int MINI_APPS_SHOTS_BLOCKER = 10;
    static int SUPER_HEAVY_USER_SHOTS_COUNT = 40;
    /**
     * Label for where the view was opened. The constructor sets it to UNKNOWN or ONBOARD,
     * setOrigin replaces it, and doLoginNoCloud sets it to FATBOY or LOGIN. It is logged with
     * purchase events, chooses SKUs via fillSKUsList and onetimeProductSKU, and changes toolbar
     * icons and old-account buttons.
     */
    String mOrigin;

    /**
     * mFBPhoto holds the profile photo URL from either the Facebook or the Google sign-in. The
     * tokens are kept only when a social login did not reach LOGIN_OK, so that
     * completeSignupAfterPay can attach them to the account once it exists.
     */
    String mFBPhoto, mFBToken, mGoogleToken;
    /**
     * mPhone is the formatted number from requestOTP or formatPhoneNumber. It is shown on the OTP
     * screen and sent with LOGIN_OTP, and it is null when requestOTP found no account. mMail is
     * the address being worked with, seeded from the stored user mail and used to prefill several
     * screens.
     */
    String mPhone, mMail;
    CloudUploader mCloudUploader;
    /**
     * mCurView is the screen on display and mCurBackBtn is the whole Toolbar shown above it.
     * changeState replaces both together, at once or at the end of an animation.
     */
    NataliTaliMemo mCurView;
    Toolbar mCurBackBtn;
    /**
     * Created each time SHOW_BENEFITS is entered. Its prices load immediately if billing is
     * already bound; otherwise onServiceConnected loads them later.
     */
    BenefitsScreen mBenefitsScreen;


    /**
     * Album and photo counts filled by refreshUserStats and handed to UserProfile.fillProfileMemo
     * when the profile screen is built.
     */
    NSDictionary mUserStats;
    /**
     * Volatile because doLogout's background thread polls it while the main thread sets and clears
     * it in refreshUserStats.
     */
    volatile boolean mRefreshingStats;
    /**
     * Set at construction. In onboard mode the toolbar gets zero height, screens get no top
     * padding, and a successful login or completed signup closes the tutorial instead of showing
     * the profile.
     */
    boolean mOnBoardMode;
    CallbackManager mFBCallbackManager;
    GoogleSignInClient mGoogleApiClient;

    /**
     * Assigned near the start of changeState, before the new view is built, so code running after
     * a changeState call sees the new state even while the animation is still playing.
     */
    States mCurState;
    @Override
    public String getOrigin() {
        return mOrigin;
    }

    /**
     * Returns true when the back press was consumed. If the current toolbar turned back into
     * close, the popup is dismissed; otherwise onBack steps back through the state graph.
     */
    public boolean onBackButton()
    {
        if (mBackIsClose) {
            closeAccountPopup();
            return true;
        }
        return onBack();
    }
    /**
     * Maps each screen to its parent. It returns false only on SHOW_ACCOUNT, so the caller can
     * handle back itself there. States without a branch, such as SIGNUP or AFTER_SIGNUP, stay
     * where they are but still return true.
     */
    boolean onBack()
    {
        if (mCurState == States.LOGIN) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        } else if (mCurState == States.SHOW_ACCOUNT) {
            return false;
        } else if (mCurState == States.SETTINGS) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        } else if (mCurState == States.FORGOT_PASSWORD) {
            changeState(States.GIVE_PASSWORD, TransitionAnim.POP_OUT);
        } else if (mCurState == States.GIVE_PASSWORD || mCurState == States.GIVE_OTP) {
            // In the bundle flow, the password and OTP screens were reached from BUNDLE_LOGIN, so
            // back returns there instead of to the regular login screen.
            if (mBundleLoginListener != null) {
                changeState(States.BUNDLE_LOGIN, TransitionAnim.FADE);
            }
            else {
                changeState(States.LOGIN, TransitionAnim.FADE);
            }
        } else if (mCurState == States.USER_DETAILS) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        } else if (mCurState == States.SHOW_BENEFITS) {
            if (mBundleLoginListener != null) {
                changeState(States.BUNDLE_LOGIN, TransitionAnim.POP_OUT);
            }
            else {
                changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
            }
        } else if (mCurState == States.UNSUBSCRIBE) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        } else if (mCurState == States.EDIT_USER_DETAILS) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        }
        return true;
    }

    /**
     * Mini apps count signup as complete only with a Google mail. Other builds accept a stored
     * mail, phone, Google mail or a Facebook name longer than one character, so a one-letter FB
     * name such as "A" alone does not count.
     */
    public static boolean isUserSignupComplete(CloudUploader uploader)
    {
        if (Application.get().isMiniApp()) {
            return CloudUploader.getGoogleMail().length() > 0;
        }

        return (CloudUploader.getUserMail().length() != 0 ||
                uploader.getUserPhone().length() != 0 ||
                CloudUploader.getUserFBName().length() > 1 || CloudUploader.getGoogleMail().length() != 0);
    }

    /**
     * Only checks that the number is present and at least 5 characters long: "1234" fails and
     * "12345" passes. The country code is handled separately by CloudUploader.
     */
    public final static boolean isValidPhone(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return target.length() >= 5;
        }
    }

    /**
     * Requires the whole string to match Android's Patterns.EMAIL_ADDRESS. Null or empty input
     * fails before the matcher runs.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Old-account JSON saved by doLoginNoCloud when that login hit LOGIN_ERROR_NO_CLOUD.
     * afterPurchaseOk retries doLogin with it once a purchase succeeds.
     */
    JSONObject mPendingOldAccount;

    /**
     * Sends only the fields that changed. Names are compared case-insensitively with the stored
     * ones, so "anna" against a stored "Anna" is not sent, while any non-empty password is. The
     * upload runs only when something changed or the caller forces it. The view then pops to
     * SHOW_ACCOUNT, and 100 ms later the progress closes and a "Saved" toast appears when there
     * was something to save.
     */
    void performChangeUserDetails(final String firstName, final String lastName, final String password, boolean forceShowConfirmation)
    {
        try
        {
            JSONObject obj = new JSONObject();
            if (!TextUtils.isEmpty(firstName) && !firstName.equalsIgnoreCase(CloudUploader.getUserFirstName())) obj.put("FirstName", firstName);
            if (!TextUtils.isEmpty(lastName) && !lastName.equalsIgnoreCase(CloudUploader.getUserLastName())) obj.put("LastName", lastName);
            if (!TextUtils.isEmpty(password)) obj.put("Password", password);

            // For example, first name unchanged, last name empty and password empty leaves obj
            // empty, so with forceShowConfirmation false nothing is uploaded and no "Saved"
            // message appears.
            boolean showConfirmation = forceShowConfirmation || obj.length() != 0;

            if (showConfirmation) {
                mCloudUploader.updateUserDetailsAsync(obj);
            }

            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
            // The progress close and the toast are deferred by 100 ms on the main handler, so they
            // run after the POP_OUT transition has been started.
            mMainThreadHandler.postDelayed(new Runnable() { @Override public void run() {
                actualCloseProgress();
                if (showConfirmation) {
                    PopupMessageDialogFragment.showAutoDisappearingMessage((AppCompatActivity) getContext(), "main/done", "Saved");
                }
            }}, 100);

        }
        catch (Exception e) { Log.d("dev", e.toString()); };

    }

    /**
     * Handles SAVE from the edit-profile screen. Phone and mail are validated only when filled in.
     * On a background thread the mail change is tried first, then the phone change, each only if
     * it differs from the current value. On the main thread the first failure is reported; when
     * both succeed, performChangeUserDetails saves the names and password. If the mail change
     * succeeds but the phone change fails, the new mail is already saved.
     */
    void afterChangeUserDetails(final String mail, final String firstName, final String lastName, final String password, final String phone, final String countryCode)
    {
        if (!TextUtils.isEmpty(phone) && !isValidPhone(phone)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Something isn’t quite right with the number you entered. Please try again.");
            return;
        }

        if (!TextUtils.isEmpty(mail) && !isValidEmail(mail)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        showProgress();
        new Thread(new Runnable() { @Override public void run() {
            try {
                // An empty phone leaves formattedPhone empty, which makes the phone check below
                // default to OK without a server call.
                String formattedPhone = "";
                if (phone.length() > 0)
                    formattedPhone = mCloudUploader.formatPhoneNumber(phone, countryCode);
                final CloudUploader.ChangeMailResult _changeOkMail = mail.length() > 0 && !mail.equalsIgnoreCase(mMail) ? mCloudUploader.tryChangeUserMail(mail) : CloudUploader.ChangeMailResult.OK;
                final CloudUploader.ChangePhoneResult _changeOkPhone = formattedPhone.length() > 0 && !formattedPhone.equalsIgnoreCase(mCloudUploader.getUserPhone()) ? mCloudUploader.tryChangeUserPhone(formattedPhone) : CloudUploader.ChangePhoneResult.OK;
                mMainThreadHandler.post(new Runnable() {@Override public void run() {
                    closeProgress();

                    if (_changeOkMail != CloudUploader.ChangeMailResult.OK) {
                        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "The e-mail address you provided is already registered. If it's your account you can try to log in with this address.");
                        return;
                    }
                    if (_changeOkPhone != CloudUploader.ChangePhoneResult.OK) {
                        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "The phone number you provided is already registered. If it's your account you can try to log in with this number.");
                        return;
                    }

                    performChangeUserDetails(firstName, lastName, password, false);

                }});
            }
            catch (Exception e) {
                closeProgress();
                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage());
            }
        }}).start();
    }

    /**
     * Runs in two passes when an email was entered on the phone-signup details screen. The first
     * pass changes the mail through changeUserMail and, on success, calls itself with a null mail
     * so the second pass uploads the names and shows AFTER_SIGNUP. If the mail change fails,
     * changeUserMail shows its own error and the names are not saved.
     */
    void afterFillUserDetailsWithPhone(final String mail, final String firstName, final String lastName)
    {
        try
        {
            if (mail != null && mail.length() > 0) {
                changeUserMail((FragmentActivity) getContext(), mCloudUploader, mail, new Runnable() { @Override public void run() {
                    mMail = mail;
                    // Passing null makes the recursive call skip the mail branch, so it recurses
                    // only once.
                    afterFillUserDetailsWithPhone(null, firstName, lastName);
                }}, null);
                return;
            }

            JSONObject obj = new JSONObject();

            obj.put("FirstName", firstName);
            obj.put("LastName", lastName);

            mCloudUploader.updateUserDetailsAsync(obj);
            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }
        catch (Exception e) { Log.d("dev", e.toString()); };

    }

    /**
     * Uploads first name, last name and password exactly as typed and moves to AFTER_SIGNUP right
     * away, without waiting for the asynchronous update to finish or checking its result.
     */
    void afterFillUserDetails(String mail, String firstName, String lastName, String password)
    {
        try
        {
            JSONObject obj = new JSONObject();

            obj.put("FirstName", firstName);
            obj.put("LastName", lastName);
            obj.put("Password", password);

            mCloudUploader.updateUserDetailsAsync(obj);
            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }
        catch (Exception e) { Log.d("dev", e.toString()); };

    }

    /**
     * Shown by gotMailAddress when the address is registered without a password or is tied to
     * Facebook. It logs the event and shows a fixed message.
     */
    void showNoPasswordPopup(final String mail)
    {
        EventLogger.logEvent("ACCOUNT_EMAIL_EXIST_NO_PASSWORD");

        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "It looks like this email address is already associated with another app by Dordanor. Try another email address or contact support.");
    }

    /**
     * Login by phone: after local validation, requestOTP runs off the main thread. A non-null
     * formatted number means a code was sent, so the OTP screen follows. A null result shows "no
     * account" in the normal login, but in bundle login it skips the bundle flow through
     * skipBundleLogin.
     */
    void loginWithPhone(final String phone, final String countryCode)
    {
        if (!isValidPhone(phone)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Something isn’t quite right with the number you entered. Please try again.");
            return;
        }
        showProgress();
        new Thread(new Runnable() { @Override public void run() {
            try
            {
                EventLogger.logEvent("ACCOUNT_REQUEST_OTP", "Country", countryCode);
                // mPhone is written on the worker thread and read in the posted runnable, which
                // runs after this assignment because the post comes later on the same thread.
                mPhone = mCloudUploader.requestOTP(phone, countryCode);
                mMainThreadHandler.post(new Runnable() { @Override public void run() {
                    closeProgress();
                    if (mPhone != null) {
                        changeState(States.GIVE_OTP, TransitionAnim.FADE);
                    }
                    else {
                        // A phone number without an account during bundle login ends the bundle
                        // flow instead of showing an error.
                        if (mCurState == States.BUNDLE_LOGIN) {
                            skipBundleLogin();
                        }
                        else {
                            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "We looked everywhere and couldn't find any accounts associated with this phone number. Please double check the number or maybe you used another method to sign up like your email or Facebook account? Try that.");
                        }
                    }
                }});

            }
            catch (Exception e) {
                closeProgress();
                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage());
            }
        }}).start();
    }

    /**
     * Signup by phone: the formatted number is saved to the current account. OK finishes signup
     * when logged in or shows the benefits screen otherwise. PHONE_EXISTS sends a code so the user
     * can log into the existing account. Other results post nothing back.
     */
    void gotPhoneNumber(final String phone, final String countryCode)
    {
        if (!isValidPhone(phone)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Something isn’t quite right with the number you entered. Please try again.");
            return;
        }

        showProgress();
        new Thread(new Runnable() { @Override public void run() {
            try
            {
                mPhone = mCloudUploader.formatPhoneNumber(phone, countryCode);
                CloudUploader.ChangePhoneResult changeOk = mCloudUploader.tryChangeUserPhone(mPhone);
                if (changeOk == CloudUploader.ChangePhoneResult.OK) {
                    mMainThreadHandler.post(new Runnable() { @Override public void run() {
                        closeProgress();
                        if (CloudUploader.isLoggedIn()) {
                            completeSignupAfterPay();
                        }
                        else {
                            changeState(States.SHOW_BENEFITS, TransitionAnim.FADE);
                        }
                    }});
                }
                else if (changeOk == CloudUploader.ChangePhoneResult.PHONE_EXISTS) {
                    // The code request gets the raw number and country code, while mPhone keeps
                    // the formatted number that the OTP screen shows and LOGIN_OTP sends.
                    mCloudUploader.requestOTP(phone, countryCode);
                    mMainThreadHandler.post(new Runnable() { @Override public void run() {
                        closeProgress();
                        changeState(States.GIVE_OTP, TransitionAnim.FADE);
                    }});
                }
            }
            catch (Exception e) {
                closeProgress();
                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage());
            }
        }}).start();
    }

    /**
     * Login by email: a valid address is checked with checkEmailExists off the main thread,
     * leading to the password screen or a "not found" message.
     */
    void loginWithMail(final String mail)
    {
        if (!isValidEmail(mail)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        // When the typed address equals the mail already stored on the device (ignoring case), no
        // server check is made. A popup is shown instead, and its main button opens the benefits
        // screen.
        if (CloudUploader.getUserMail().equalsIgnoreCase(mail)) {
            PopupMessageDialogFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "AccountExpired", "main/cloud_backup", "Activate your account", "Your account has expired. You would need to upgrade to an account in order to continue.", "Upgrade & activate account", "No thanks, maybe later", new View.OnClickListener() { @Override public void onClick(View v) {
                changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
            }});
            return;
        }

        // Stored before the check so that GIVE_PASSWORD can show the address in its read-only
        // field.
        mMail = mail;
        showProgress();
        new Thread(new Runnable() { @Override public void run() {
            try
            {
                final boolean mailExists = mCloudUploader.checkEmailExists(mail);
                mMainThreadHandler.post(new Runnable() { @Override public void run() {
                    closeProgress();
                    if (mailExists) {
                        changeState(States.GIVE_PASSWORD, TransitionAnim.FADE);
                    } else {
                        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "We looked everywhere and couldn't find any accounts associated with this email. Please double check the address or maybe you used another method to sign up like your phone number or Facebook account? Try that.");
                    }
                }});

            }
            catch (Exception e) {
                closeProgress();
                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage());
            }
        }}).start();
    }

    /**
     * Signup by email: the address is written to the current account with tryChangeUserMail. OK
     * finishes signup or shows benefits. An address that exists with a password leads to the
     * password screen so the user can log into it. Both no-password and Facebook-linked results
     * show the same popup.
     */
    void gotMailAddress(final String mail)
    {
        if (!isValidEmail(mail)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        mMail = mail;
        showProgress();
        new Thread(new Runnable() { @Override public void run() {
            try
            {
                final CloudUploader.ChangeMailResult changeRes = mCloudUploader.tryChangeUserMail(mMail);
                mMainThreadHandler.post(new Runnable() { @Override public void run() {
                    closeProgress();
                    if (changeRes == CloudUploader.ChangeMailResult.OK) {
                        if (CloudUploader.isLoggedIn()) {
                            completeSignupAfterPay();
                        }
                        else {
                            changeState(States.SHOW_BENEFITS, TransitionAnim.FADE);
                        }
                    }
                    else if (changeRes == CloudUploader.ChangeMailResult.MAIL_EXISTS_WITH_PASSWORD) {
                        changeState(States.GIVE_PASSWORD, TransitionAnim.FADE);
                    }
                    else if (changeRes == CloudUploader.ChangeMailResult.MAIL_EXISTS_NO_PASSWORD) {
                        showNoPasswordPopup(mail);
                    }
                    else if (changeRes == CloudUploader.ChangeMailResult.MAIL_ASSOCIATED_WITH_FB) {
                        showNoPasswordPopup(mail);
                    }
                }});

            }
            catch (Exception e) {
                closeProgress();
                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage());
            }
        }}).start();
    }

    /**
     * Taken from the constructor's activity. It hosts the loading dialog, the account popup looked
     * up by closeAccountPopup, and the message dialogs.
     */
    FragmentManager mFragmentManager;
    /**
     * Posts even when called on the main thread, so the loading dialog appears only after the
     * current main-thread task ends. A closeProgress called later in that same task runs first,
     * because closeProgress acts at once on the main thread.
     */
    public void showProgress() {
        mMainThreadHandler.post(new Runnable() { @Override public void run() {
            LoadingFragment.showLoading(mFragmentManager);
        }});
    }
    /**
     * Acts at once on the main looper and posts from any other thread. Posts from one worker
     * thread run in order on the handler, so a close cannot overtake a show posted before it.
     */
    public void closeProgress() {
        if (mMainThreadHandler.getLooper() == Looper.myLooper()) {
            actualCloseProgress();
        }
        else {
            mMainThreadHandler.post(new Runnable() { @Override public void run() {
                actualCloseProgress();
            }});
        }
    }

    private void actualCloseProgress() {
        LoadingFragment.closeLoading(mFragmentManager);
    }

    /**
     * Clears pending credentials and shows progress, then on a worker thread waits in 100 ms steps
     * until any refreshUserStats run has posted its result before calling logout. Back on the main
     * thread it starts a new stats refresh, clears mMail and shows LOGIN.
     */
    void doLogout()
    {
        showProgress();
        clearPendingLogin();
        new Thread(new Runnable() { @Override public void run() {

            try
            {
                while (mRefreshingStats) {
                    Thread.sleep(100);
                }

                mCloudUploader.logout();
                mMainThreadHandler.post(new Runnable() { @Override public void run() {
                    closeProgress();
                    refreshUserStats();
                    mMail = "";
                    changeState(States.LOGIN, TransitionAnim.FADE);
                }});

            }
            catch (Exception e) { Log.d("dev", e.toString()); closeProgress(); };


        }}).start();
    }

    /**
     * Logs in with the old-account JSON saved in the Cloud preferences as the only credential. A
     * null entry is passed through unchanged.
     */
    void doLoginOldAccount()
    {
        UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");
        JSONObject oldAccount = prefs.getJSONObject("OldAccountInfo");

        doLogin(null, null, null, null, null, null, null, oldAccount);
    }


    /**
     * The cached Facebook session is dropped before logging in again so the login dialog opens
     * fresh. The result reaches the callbacks from initFBCallbacks through mFBCallbackManager,
     * which the host activity has to feed, and those callbacks close the progress shown here.
     */
    void doLoginFB()
    {
        showProgress();
        EventLogger.logEvent("LOGIN_FACEBOOK");
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions((Activity)getContext(), Arrays.asList("public_profile"));
    }

    /**
     * Signs out of the Google client first so the chooser appears again. The result comes back
     * through onActivityResult with INTENT_RESULT_GOOGLE_SIGN_IN, where performGoogleSignin takes
     * over, so the host activity must forward that result.
     */
    void doLoginGoogle()
    {
        EventLogger.logEvent("LOGIN_GOOGLE");
        mGoogleApiClient.signOut();
        Intent signInIntent = mGoogleApiClient.getSignInIntent();
        ((BaseActivity)getContext()).startActivityForResult(signInIntent, INTENT_RESULT_GOOGLE_SIGN_IN);
    }

    /**
     * Handles a login whose account exists but is not active. RealExtractedCount is read from the
     * response's User object for logging and the message, and parse problems leave it at 0. With
     * an old account, the view moves straight to the benefits screen. Otherwise a popup offers
     * reactivation, and accepting it parks the credentials in the pending fields for
     * afterPurchaseOk to replay after payment.
     */
    void doLoginNoCloud(final String mail, final String password, final String fbBusinessToken, final String googleToken, final String phoneNumber, final String phoneOTP, JSONObject serverResponse, JSONObject oldAccount)
    {

        EventLogger.logEvent(oldAccount != null ? "OLDACCOUNT_LOCKED" : "ACCOUNT_LOCKED");

        int totalImages = 0;
        try {
            if (serverResponse != null) {
                JSONObject user = serverResponse.optJSONObject("User");
                if (user != null) {
                    totalImages = user.optInt("RealExtractedCount", 0);
                }
            }
        }
        catch (Exception ignore) {}
        EventLogger.logEvent("ACCOUNT_LOCKED_SHOW_REACTIVATE", "PhotosCount", totalImages);

        if (oldAccount != null) {
            mPendingOldAccount = oldAccount;
            // The origin value reaches fillSKUsList and purchase logging, so the benefits screen
            // for an old account can offer a different product list.
            mOrigin = "FATBOY";
            changeState(States.SHOW_BENEFITS, AccountView.TransitionAnim.PUSH_IN);
            return;
        }

        // More than 5 photos gives the count message: 12 photos yields the localized "Want to
        // access your 12 photos?…" text, while exactly 5 gives the generic expired-account text.
        final String _text = totalImages > 5 ? StringsLocalizer.localize("Want to access your %d photos? Please activate your account.", totalImages) : "Looks like you had an account in the past, but it has since expired. Renew your account to access all the premium features.";
        mMainThreadHandler.post(new Runnable() {@Override public void run() {
            PopupMessageDialogFragment.show(mFragmentManager, "ActivateAccount", "main/cloud_backup", "Activate your account", _text, "Activate my account", "No thanks, maybe later", new View.OnClickListener() { @Override public void onClick(View v) {
                mPendingLoginMail = mail;
                mPendingLoginPassword = password;
                mPendingFBToken = fbBusinessToken;
                mPendingGoogleToken = googleToken;
                mPendingLoginPhone = phoneNumber;
                mPendingLoginOTP = phoneOTP;
                mOrigin = "LOGIN";
                changeState(States.SHOW_BENEFITS, AccountView.TransitionAnim.PUSH_IN);
            }});
        }});
    }

    /**
     * Central login. It shows progress, clears focus and hides the keyboard, then calls tryLogin
     * on a worker thread with whichever credential set is non-null plus any purchase info. The
     * result is handled on the main thread: success routes by bundle listener, onboard mode or
     * profile; wrong password, wrong code and blocked accounts show messages; NO_CLOUD goes to
     * doLoginNoCloud. Other results only close the progress.
     */
    void doLogin(final String mail, final String password, final String fbBusinessToken, final String googleToken, final String phoneNumber, final String phoneOTP, final String purchaseInfo, final JSONObject oldAccount)
    {
        showProgress();
        mCurView.clearFocus();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        EventLogger.logEvent(oldAccount != null ? "OLDACCOUNT_LOGIN_ATTEMPT" : "ACCOUNT_LOGIN_ATTEMPT");

        new Thread(new Runnable() { @Override public void run() {
            try {
                // Handed to tryLogin and later to doLoginNoCloud, which reads
                // User.RealExtractedCount from it.
                JSONObject serverResponse = new JSONObject();
                final CloudUploader.LoginResult loginResult = mCloudUploader.tryLogin(mail, password, fbBusinessToken, googleToken, phoneNumber, phoneOTP, purchaseInfo, serverResponse, oldAccount);

                mMainThreadHandler.post(new Runnable() { @Override public void run() {
                    closeProgress();

                    if (loginResult == CloudUploader.LoginResult.LOGIN_OK) {
                        // Once an old-account login succeeds, OldAccountInfo is removed and
                        // flushed so setOrigin stops offering the old-account screens.
                        if (oldAccount != null) {
                            EventLogger.logEvent("OLDACCOUNT_LOGIN_OK");
                            UserPrefs defaultPrefs = Library.getDefaultUserPrefs("Cloud");
                            defaultPrefs.remove("OldAccountInfo");
                            defaultPrefs.flush();
                        }

                        if (mBundleLoginListener != null) {
                            closeAccountPopup();
                            mBundleLoginListener.afterLogin();
                        }
                        else {
                            if (mOnBoardMode) {
                                ((BaseMainActivity) getContext()).closeTutorial();
                            } else {
                                changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                                refreshUserStats();
                            }
                        }
                    }
                    else if (loginResult == CloudUploader.LoginResult.LOGIN_ERROR_BAD_PASSWORD) {
                        EventLogger.logEvent("ACCOUNT_LOGIN_INCORRECT_PASSWORD");
                        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Incorrect password");
                    }
                    else if (loginResult == CloudUploader.LoginResult.LOGIN_ERROR_BAD_OTP) {
                        EventLogger.logEvent("ACCOUNT_LOGIN_INCORRECT_OTP");
                        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "This doesn’t match the code we just sent you. Please re-check the code in your messages app.");
                    }
                    else if (loginResult == CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD) {
                        doLoginNoCloud(mail, password, fbBusinessToken, googleToken, phoneNumber, phoneOTP, serverResponse, oldAccount);
                    }
                    else if (loginResult == CloudUploader.LoginResult.LOGIN_ERROR_BLOCKED) {
                        EventLogger.logEvent("ACCOUNT_LOGIN_BLOCKED");
                        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "User locked. Too many failed login attempts. Please contact Dordanor support");
                    }
                }});
            }
            catch (Exception e) {
                closeProgress();
                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage());
            }
        }}).start();

    }

    /**
     * Warns before logging out. A null BytesLeft in the upload status is treated as backup
     * finished and gives the plain warning. Otherwise the backup-in-progress warning is shown, and
     * there doLogout is passed after a null in the argument list, next to the "Log me out anyway"
     * label.
     */
    void logout()
    {
        JSONObject uploadStatus = mCloudUploader.getUploadStatus();
        View.OnClickListener buttonCallback = new View.OnClickListener() { @Override public void onClick(View v) {
            doLogout();
        }};

        if (uploadStatus.isNull("BytesLeft")) {
            PopupMessageDialogFragment.show(mFragmentManager, "DIALOG", "main/log_out", "Log out?", "If you log out all Dordanor photos on your device will be cleared.<br><br><b>But don’t worry:</b> your photos are secure. You’ll be able to restore them next time you log in to Dordanor.", "OK, log me out", "Close", buttonCallback);
        }
        else {
            PopupMessageDialogFragment.show(mFragmentManager, "DIALOG", "main/log_out", "Log out?", "Backup is still in progress. If you log out now you may lose all your Dordanor photos for good.<br><br>Since logging out clears all Dordanor photos from your device, we recommend waiting until backup is complete.", "Wait until backup is complete", "Log me out anyway", null, buttonCallback);
        }
    }

    /**
     * Validates the address, asks the server to reset the password off the main thread, then shows
     * the reset or the generated-password confirmation according to hadPassword. Both confirmation
     * screens lead back to GIVE_PASSWORD.
     */
    void doResetPassword(final String mail, final boolean hadPassword)
    {
        if (!isValidEmail(mail)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }
        showProgress();
        new Thread(new Runnable() { @Override public void run() {
            try
            {
                mCloudUploader.resetPassword(mail);
                mMainThreadHandler.post(new Runnable() { @Override public void run() {
                    closeProgress();
                    if (hadPassword) {
                        changeState(States.AFTER_RESET_PASSWORD, TransitionAnim.PUSH_IN);
                    }
                    else {
                        changeState(States.AFTER_GENERATE_PASSWORD, TransitionAnim.PUSH_IN);
                    }
                }});

            }
            catch (Exception e) {
                closeProgress();
                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage());
            }
        }}).start();
    }


    /**
     * Resets every parked credential and both social tokens. mPendingOldAccount and mFBPhoto are
     * left as they are.
     */
    void clearPendingLogin()
    {
        mPendingLoginPhone = mPendingFBToken = mPendingGoogleToken = mPendingLoginMail = mPendingLoginOTP = mPendingLoginPassword = mGoogleToken = mFBToken = null;

    }

    /**
     * Decides what comes after a successful payment or account change, checking in this order:
     * onboard mode closes the tutorial; a Facebook token is saved with the photo; a Google token
     * is registered; a stored mail leads to details (or straight to done in mini apps); a stored
     * phone leads to details; anything else leads to SIGNUP. For example, a phone-only user goes
     * to USER_DETAILS and gets its phone layout.
     */
    void completeSignupAfterPay()
    {
        if (mOnBoardMode) {
            ((BaseMainActivity) getContext()).closeTutorial();
            return;
        }

        if (mFBToken != null) {
            JSONObject obj = new JSONObject();

            try { obj.put("FBBusinessToken", mFBToken); }
            catch (Exception e) {}

            if (mFBPhoto != null) {
                mCloudUploader.setUserPhoto(mFBPhoto);
            }

            mCloudUploader.updateUserDetailsAsync(obj);
            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }
        else if (mGoogleToken != null) {
            if (mFBPhoto != null) {
                mCloudUploader.setUserPhoto(mFBPhoto);
            }

            mCloudUploader.registerGoogleToken(mGoogleToken);
            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }
        else if (CloudUploader.getUserMail().length() > 0) {

            if (Application.get().isMiniApp()) {
                changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
            }
            else {
                changeState(States.USER_DETAILS, TransitionAnim.PUSH_IN);
            }
        }
        else if (mCloudUploader.getUserPhone().length() > 0) {
            changeState(States.USER_DETAILS, TransitionAnim.PUSH_IN);
        }
        else {
            changeState(States.SIGNUP, TransitionAnim.PUSH_IN);
        }
    }

    /**
     * Set together by the reactivation popup in doLoginNoCloud and consumed by afterPurchaseOk.
     * clearPendingLogin empties them on entering LOGIN and on logout.
     */
    String mPendingLoginMail, mPendingLoginPassword, mPendingLoginPhone, mPendingLoginOTP, mPendingFBToken, mPendingGoogleToken;


    /**
     * Passed to every tryLogin call. When it is non-null, doBuy skips the store and hands it
     * straight to afterPurchaseOk as a restored purchase.
     */
    String mSubscriptionPurchaseInfo;
    /**
     * Recorded by doBuy before launching the store. Whether it contains ONETIME decides the item
     * type for consuming, restoring and the upgrade popup, and checkExistingInapps matches owned
     * items against it.
     */
    String mLastPurchaseSKU;
    /**
     * After a payment, any parked login is retried with the purchase attached, checked in order:
     * mail+password, old account, Facebook, Google, phone+OTP; the first match wins. Without one,
     * the plan is sent to the server. The next screen is AFTER_SIGNUP for an account that was
     * expired, an instruction popup when an active user bought a one-time plan, or
     * completeSignupAfterPay otherwise.
     */
    void afterPurchaseOk(String purchaseInfo)
    {
        if (mPendingLoginMail != null && mPendingLoginPassword != null) {
            doLogin(mPendingLoginMail, mPendingLoginPassword, null, null, null, null, purchaseInfo, null);
            return;
        }
        if (mPendingOldAccount != null) {
            doLogin(null, null, mPendingFBToken, null, null, null, purchaseInfo, mPendingOldAccount);
            return;
        }
        if (mPendingFBToken != null) {
            doLogin(mPendingLoginMail, null, mPendingFBToken, null, null, null, purchaseInfo, null);
            return;
        }
        if (mPendingGoogleToken != null) {
            doLogin(mPendingLoginMail, null, null, mPendingGoogleToken, null, null, purchaseInfo, null);
            return;
        }
        if (mPendingLoginPhone != null && mPendingLoginOTP != null) {
            doLogin(null, null ,null ,null, mPendingLoginPhone, mPendingLoginOTP, purchaseInfo, null);
            return;
        }

        // Computed before updateUserPlan runs, so it reflects the account as it was before this
        // purchase.
        boolean isNewAccount = CloudUploader.isLoggedIn() && CloudUploader.isExpired();

        if (mLastPurchaseSKU == null) mLastPurchaseSKU = "UNKNOWN";
        if (purchaseInfo == null) {
            // Builds minimal purchase info when the store returned none: a SKU of "abc_onetime"
            // becomes { "productId" : "ABC_ONETIME" }, and a missing SKU becomes "UNKNOWN".
            purchaseInfo = String.format("{ \"productId\" : \"%s\" }", mLastPurchaseSKU.toUpperCase());
        }

        // True when an already active account just bought a SKU containing ONETIME. The popup then
        // asks the user to cancel the recurring subscription.
        boolean isUpgradeFromOnetime = CloudUploader.isLoggedIn() && !CloudUploader.isExpired() && mLastPurchaseSKU.toUpperCase().contains("ONETIME");

        mCloudUploader.updateUserPlan(purchaseInfo);

        if (isNewAccount) {
            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }
        else if (isUpgradeFromOnetime) {
            PopupMessageDialogFragment.show(mFragmentManager, "DIALOG", Application.get().getAssetsProvider().getMainAppIcon(), "Here’s what to do next", "Please cancel your recurring subscription (to avoid having multiple plans).<br>Simply go to your subscription management section and cancel your recurring subscription. This will leave you with a single (One-Time) active plan.", "Manage your subscriptions", "Close", new View.OnClickListener() { @Override public void onClick(View v) {
                Utils.goToManageSubscription(getContext());
            }});
            // Moves to the profile after 1 s, then rebuilds it at 5 s if the user is still there,
            // so the profile is read again from CloudUploader after the plan update has had time
            // to arrive.
            mMainThreadHandler.postDelayed(new Runnable() {@Override public void run() {
                changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
            }}, 1000);
            mMainThreadHandler.postDelayed(new Runnable() {@Override public void run() {

                if (mCurState == States.SHOW_ACCOUNT)
                    changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
            }}, 5000);
        }
        else {
            completeSignupAfterPay();
        }
    }

    /**
     * Billing binder set in onServiceConnected and cleared in onServiceDisconnected. doBuy,
     * checkExistingInapps, reloadProduct and consuming purchases all use it.
     */
    IInAppBillingService mService;
    /**
     * True while the billing service is bound.
     */
    public boolean canBuy()
    {
        return mService != null;
    }
    /**
     * Starts a store purchase. A pending GDPR form comes first and calls doBuy again once it
     * finishes. Stored purchase info is replayed as a restore instead of buying. A SKU containing
     * ONETIME is bought as "inapp" and any other as "subs", through billing API version 3. Any
     * exception, such as an unbound service, is shown as an error popup.
     */
    @Override
    public void doBuy(final String productSKU)
    {
        try {
            if (GDPRForms.needToShowGDPRForm()) {
                GDPRForms.showGDPRForm((BaseActivity) getContext(), true,new Runnable() {@Override public void run() {
                    doBuy(productSKU);
                }});
                return;
            }

            if (mSubscriptionPurchaseInfo != null) {
                EventLogger.logEvent("SUBSCRIBE_RESTORE_PURCHASE", "Origin", mOrigin);
                afterPurchaseOk(mSubscriptionPurchaseInfo);
                return;
            }

            EventLogger.logEvent("SUBSCRIPTION_START_PURCHASE", "Origin", mOrigin, "ProductSKU", productSKU);
            // Onboarding purchases also log an extra internal event and a Facebook app event when
            // the Facebook logger exists.
            if (mOrigin.equals("ONBOARD")) {
                EventLogger.logEvent("DORDANOR_POWER_EVENT");
                if (EventLogger.getFBLogger() != null) {
                    EventLogger.getFBLogger().logEvent("fb_mobile_add_to_wishlist");
                }
            }

            boolean isInAppPayment = productSKU.toUpperCase().contains("ONETIME");
            Bundle buyIntentBundle = mService.getBuyIntent(3, getContext().getPackageName(), productSKU, isInAppPayment ? "inapp" : "subs", "dev");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // Recorded before the store opens, so onActivityResult and checkExistingInapps know
            // which product the result belongs to.
            mLastPurchaseSKU = productSKU;
            ((Activity)getContext()).startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQ_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        }
        catch (Exception e) { PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage()); }
    }

    /**
     * Opens this app's store page through a market URI. If no activity can handle it, the
     * exception is only logged. DO_UNSUBSCRIBE uses it.
     */
    public static void goToPlayStore(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
            Log.d("dev", e.toString());
        }
    }

    /**
     * The context must be a FragmentActivity, and some flows also cast it to AppCompatActivity,
     * BaseActivity or BaseMainActivity. The constructor shows no screen; the first changeState
     * happens when setOrigin is called.
     */
    public AccountView(Activity context, CloudUploader cloudUploader, CallbackManager fbCallbackManager, boolean onboardMode, GoogleSignInClient googleApiClient) {
        super(context);
        mCloudUploader = cloudUploader;
        mFBCallbackManager = fbCallbackManager;
        mOrigin = "UNKNOWN";
        mOnBoardMode = onboardMode;
        mGoogleApiClient = googleApiClient;
        if (onboardMode) {
            mOrigin = "ONBOARD";
        }

        mFragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();

        init();
    }

    /**
     * generateToolbar and onBack read this listener, so it has to be set before setOrigin builds
     * the first screen for the bundle toolbar and back paths to apply.
     */
    public void setBundleLoginListener(AccountController.BundleLoginListener listener) {
        mBundleLoginListener = listener;
    }

    /**
     * Chooses the first screen. Saved old-account info is offered when the user is not an active
     * logged-in user: in onboarding with benefits, on DEFAULT_SCREEN with more than 5 photos and
     * no opt-out, on SIDEMENU with benefits, or whenever login was requested. Otherwise the choice
     * goes by onboard mode, origin string, startLogin, startShowBenefits and login state, and
     * falls back to the profile or, for an active TAB user without full signup details, to SIGNUP.
     */
    public void setOrigin(String origin, boolean startShowBenefits, boolean startLogin) {

        mOrigin = origin;
        mMail = CloudUploader.getUserMail();
        UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");
        JSONObject oldAccountInfo = prefs.getJSONObject("OldAccountInfo");

        if (oldAccountInfo != null && !(CloudUploader.isLoggedIn() && !CloudUploader.isExpired())) {
            int oldAccountPhotosCount = oldAccountInfo.optInt("RealExtractedCount");

            if (mOnBoardMode && startShowBenefits) {
                changeState(States.OLD_ACCOUNT_LOGIN, TransitionAnim.NONE);
                return;
            }
            else if (mOrigin.equalsIgnoreCase("DEFAULT_SCREEN") && startShowBenefits && oldAccountPhotosCount > 5 && !mCloudUploader.eventOccuredToUser("OLDACCOUNT_DONT_SHOW")) {
                // The counter is raised before the screen is built. OLD_ACCOUNT_DEFAULT shows
                // "Don't show this again" once it reaches 3, so the third display through this
                // path is the first with that link.
                prefs.put("OldAccountPopupCount", prefs.getInt("OldAccountPopupCount") + 1);
                prefs.flush();
                changeState(States.OLD_ACCOUNT_DEFAULT, TransitionAnim.NONE);
                return;
            }
            else if (mOrigin.equalsIgnoreCase("SIDEMENU") && startShowBenefits) {
                changeState(States.OLD_ACCOUNT_DEFAULT, TransitionAnim.NONE);
                return;
            }
            else if (startLogin) {
                changeState(States.OLD_ACCOUNT_DEFAULT, TransitionAnim.NONE);
                return;
            }
        }

        // This branch has no return, but every branch after it is an else-if, so onboarding still
        // ends on the benefits screen.
        if (mOnBoardMode) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
        }
        else if (origin.equalsIgnoreCase("BUNDLE_LOGIN")) {
            changeState(States.BUNDLE_LOGIN, TransitionAnim.NONE);
            return;
        }
        else if (origin.equalsIgnoreCase("SETTINGS")) {
            changeState(States.SETTINGS, TransitionAnim.NONE);
            return;
        }
        else if (origin.equalsIgnoreCase("ONBOARD_COMPLETE") && CloudUploader.isLoggedIn()) {
            changeState(States.LOGIN, TransitionAnim.NONE);
            return;
        }
        else if (startLogin)
            changeState(States.LOGIN, TransitionAnim.NONE);
        else if (startShowBenefits && (!CloudUploader.isLoggedIn() || CloudUploader.isExpired())) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
        }
        else if (startShowBenefits && (origin.contains("TO_ONETIME"))) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
        }
        else {
            refreshUserStats();

            // The refresh runs in the background, and a later SHOW_ACCOUNT rebuild happens only if
            // the profile is still shown when the counts arrive.
            if (CloudUploader.isLoggedIn() && !CloudUploader.isExpired() && !isUserSignupComplete(mCloudUploader) && mOrigin.equalsIgnoreCase("TAB")) {
                changeState(States.SIGNUP, TransitionAnim.NONE);
            }
            else
            {
                changeState(States.SHOW_ACCOUNT, TransitionAnim.NONE);
            }

        }
    }

    /**
     * Logs the skip, dismisses the popup, and tells the bundle listener the user left without
     * logging in.
     */
    private void skipBundleLogin()
    {
        EventLogger.logEvent("BUNDLE_LOGIN_SKIP");
        closeAccountPopup();
        if (mBundleLoginListener != null) {
            mBundleLoginListener.afterCancel();
        }
    }

    /**
     * Dismisses the dialog fragment tagged ACCOUNT, which hosts this view, through the fragment
     * manager taken at construction.
     */
    public void closeAccountPopup() {
        final String popupTag = "ACCOUNT";

        ((DialogFragment) mFragmentManager.findFragmentByTag(popupTag)).dismiss();
    }

    /**
     * Receives every tag from the screens and the toolbar's SAVE. Each tag is tested by an
     * independent if rather than else-if, and at the end, while on SHOW_ACCOUNT, every action is
     * also passed to UserProfile.doAction. The state is read after the branches run, so
     * GO_SHOW_ACCOUNT, which switches to SHOW_ACCOUNT first, also reaches UserProfile.
     */
    @Override
    public void doAction(String action)
    {
        Log.d("dev", "action:" +action);

        // SAVE counts only on the edit-profile screen; it reads the current field values and the
        // selected country code from the displayed memo.
        if (action.equalsIgnoreCase("SAVE") && mCurState == States.EDIT_USER_DETAILS) {
            afterChangeUserDetails(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("FIRST_NAME"), mCurView.getTextFromTextField("LAST_NAME"), mCurView.getTextFromTextField("PASSWORD"), mCurView.getTextFromTextField("PHONE"), mCurView.getSelectedCountryCode());
        }

        if (action.equalsIgnoreCase("DO_UNSUBSCRIBE")) {
            goToPlayStore(getContext());
        }
        if (action.equalsIgnoreCase("DO_ONBOARD_LOGIN")) {
            ((BaseMainActivity)getContext()).handleDeepLink(Application.getDeeplinkScheme() + "login");
            EventLogger.logEvent("ONBOARD_LOGIN");
        }
        if (action.equalsIgnoreCase("CLOSE_BUNDLE_LOGIN")) {
            skipBundleLogin();
        }
        if (action.equalsIgnoreCase("FINISH_REG")) {
            EventLogger.logEvent("ACCOUNT_FIX_MISSING_INFO");
            changeState(States.SIGNUP, TransitionAnim.PUSH_IN);
        }
        if (action.equalsIgnoreCase("DO_ONBOARD_SKIP")) {
            ((BaseMainActivity)getContext()).handleDeepLink(Application.getDeeplinkScheme() + "onboardpurchaseskip");
        }
        if (action.equalsIgnoreCase("DO_SETTINGS")) {
            // Navigation actions that push a screen are ignored while a transition runs, so double
            // taps do not stack animations.
            if (!mDoingAnim) {
                changeState(States.SETTINGS, TransitionAnim.PUSH_IN);
            }
        }
        if (action.equalsIgnoreCase("DO_UPGRADE")) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
        }
        if (action.equalsIgnoreCase("TERMS")) {
            showTerms((FragmentActivity) getContext());
        }
        if (action.equalsIgnoreCase("DO_SWITCH_ONETIME")) {
            startSwitchToOnetime();
        }
        if (action.equalsIgnoreCase("SIGNUP_PHONE")) {
            gotPhoneNumber(mCurView.getTextFromTextField("SIGNUP_PHONE"), mCurView.getSelectedCountryCode());
        }
        if (action.equalsIgnoreCase("LOGIN_PHONE")) {
            loginWithPhone(mCurView.getTextFromTextField("LOGIN_PHONE"), mCurView.getSelectedCountryCode());
        }
        if (action.equalsIgnoreCase("LOGIN_MAIL")) {
            loginWithMail(mCurView.getTextFromTextField("LOGIN_MAIL"));
        }
        if (action.equalsIgnoreCase("SIGNUP_MAIL")) {
            gotMailAddress(mCurView.getTextFromTextField("SIGNUP_MAIL"));
        }
        if (action.equalsIgnoreCase("DO_FORGOT_PASSWORD")) {
            changeState(States.FORGOT_PASSWORD, TransitionAnim.PUSH_IN);
        }
        if (action.equalsIgnoreCase("DO_SEND_PASSWORD")) {
            // Always called with hadPassword true here, so the forgot-password screen ends on the
            // reset confirmation.
            doResetPassword(mCurView.getTextFromTextField("MAIL"), true);
        }
        if (action.equalsIgnoreCase("RESET_PASSWORD_CONTINUE")) {
            changeState(States.GIVE_PASSWORD, TransitionAnim.FADE);
        }
        if (action.equalsIgnoreCase("GO_SHOW_ACCOUNT")) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
        }
        if (action.equalsIgnoreCase("GO_LOGIN")) {
            if (!mDoingAnim) {
                changeState(States.LOGIN, TransitionAnim.PUSH_IN);
            }
        }
        if (action.equalsIgnoreCase("SUBSCRIBE_BANNER")) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
        }
        if (action.equalsIgnoreCase("DO_VIEW_SUBSCRIPTION")) {
            if (!mDoingAnim) {
                changeState(States.UNSUBSCRIBE, TransitionAnim.PUSH_IN);
            }
        }
        if (action.equalsIgnoreCase("DO_LOGIN")) {
            // Reads the read-only MAIL field prefilled with mMail and the typed password,
            // attaching any stored purchase info.
            doLogin(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("PASSWORD"), null, null, null, null, mSubscriptionPurchaseInfo, null);
        }
        if (action.equalsIgnoreCase("LOGIN_OTP")) {
            // Pairs the number saved in mPhone when the code was requested with the code typed
            // into the OTP field.
            doLogin(null, null, null, null, mPhone, mCurView.getTextFromTextField("LOGIN_OTP"), mSubscriptionPurchaseInfo, null);
        }
        if (action.equalsIgnoreCase("ENTER_OLD_ACCOUNT")) {
            doLoginOldAccount();
        }
        // Skip appears on the old-account screen only for SIDEMENU and LOGIN origins; the LOGIN
        // origin returns to the login screen and the other to benefits.
        if (action.equalsIgnoreCase("OLDACCOUNT_SKIP")) {
            EventLogger.logEvent("OLDACCOUNT_SKIP");

            if (mOrigin.equalsIgnoreCase("LOGIN")) {
                changeState(States.LOGIN, TransitionAnim.PUSH_IN);
            }
            else
            {
                changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
            }
        }
        // Dismissing here relies on CloudUploader having recorded the OLDACCOUNT_DONT_SHOW event,
        // which setOrigin checks before showing the popup again.
        if (action.equalsIgnoreCase("OLDACCOUNT_DONT_SHOW")) {
            closeAccountPopup();
            EventLogger.logEvent("OLDACCOUNT_DONT_SHOW");
        }
        if (action.equalsIgnoreCase("LOGIN_FB")) {
            doLoginFB();
        }
        if (action.equalsIgnoreCase("LOGIN_GOOGLE")) {
            doLoginGoogle();
        }
        if (action.equalsIgnoreCase("DO_SUBSCRIBE")) {
            afterFillUserDetails(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("FIRST_NAME"), mCurView.getTextFromTextField("LAST_NAME"), mCurView.getTextFromTextField("PASSWORD"));
        }
        if (action.equalsIgnoreCase("DO_SUBSCRIBE_PHONE")) {
            afterFillUserDetailsWithPhone(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("FIRST_NAME"), mCurView.getTextFromTextField("LAST_NAME"));
        }
        if (action.equalsIgnoreCase("DO_LOG_OUT")) {
            logout();
        }
        if (action.equalsIgnoreCase("DO_EDIT_PROFILE")) {
            if (!mDoingAnim)
                changeState(States.EDIT_USER_DETAILS, TransitionAnim.PUSH_IN);
        }
        if (action.equalsIgnoreCase("DO_BENEFITS_SKIP")) {
            closeAccountPopup();
        }
        if (action.equalsIgnoreCase("NO_OTP")) {
            // "Didn't get the code?" steps back from GIVE_OTP through onBack to BUNDLE_LOGIN or
            // LOGIN, depending on the bundle listener.
            onBack();
        }

        if (mCurState == States.SHOW_ACCOUNT) {
            UserProfile.doAction((AppCompatActivity) getContext(), action, mCurView, mCloudUploader);
        }
    }

    /**
     * Builds the toolbar for a state and sets mBackIsClose as a side effect, so back behaviour
     * changes as soon as changeState calls it. The left control shows close or back, some states
     * add a right button, and a state without a title gets the app logo in the centre.
     */
    private Toolbar generateToolbar(States state)
    {
        Toolbar toolbar = new Toolbar(getContext());

        // Terminal and top-level screens get a close control, and onboard mode puts one on every
        // screen.
        boolean forceCloseIcon = state == States.AFTER_RESET_PASSWORD || state == States.AFTER_GENERATE_PASSWORD || state == States.SIGNUP ||
                state == States.AFTER_SIGNUP || mOnBoardMode || state == States.SHOW_ACCOUNT || state == States.BUNDLE_LOGIN ||
                state == States.OLD_ACCOUNT_DEFAULT;

        // Benefits closes the popup unless it was opened as a tab or inside bundle login. Opened
        // from SIDEMENU without a listener it shows close; opened from TAB it shows back to the
        // profile.
        if (state == States.SHOW_BENEFITS && !mOrigin.equalsIgnoreCase("TAB") && mBundleLoginListener == null) {
            forceCloseIcon = true;
        }
        if (state == States.SETTINGS && mOrigin.equalsIgnoreCase("SETTINGS")) {
            forceCloseIcon = true;
        }
        mBackIsClose = forceCloseIcon;
        // SETTINGS opened directly still shows the back arrow even though the tap closes the
        // popup.
        String backIcon = forceCloseIcon && state != States.SETTINGS ? "navigation/close" : "navigation/back";

        if (backIcon != null) {
            DrawableView leftDrawable = new DrawableView(getContext());
            // The benefits toolbar is transparent over the benefits artwork, so its icon is white;
            // the circled variants below replace it with a dark translucent ring.
            leftDrawable.setDrawable(IconFactory.getIconDrawable(backIcon, state == States.SHOW_BENEFITS ? Color.WHITE : StyleGuide.COLOR.TITLE, 1));
            int pad = UIUtils.dpToPxi(4, getContext());
            leftDrawable.setPadding(pad, pad, pad, pad);
            toolbar.setLeftView(leftDrawable);

            String centerTitle = null;
            int color = StyleGuide.COLOR.TITLE;

            if (state == States.SETTINGS) {
                color = StyleGuide.COLOR.PRIMARY;
                centerTitle = "Settings";
            }
            else if (state == States.SHOW_BENEFITS) {
                leftDrawable.setDrawable(IconFactory.getIconDrawable(mBackIsClose ? "navigation/close_circle" : "navigation/back_circle", Color.WHITE, 1));
                leftDrawable.addCircleAround(StyleGuide.COLOR.BLACK_TRANSPARENT);
                centerTitle = "";
            }
            else if (state == States.EDIT_USER_DETAILS) {
                DrawableView rightDrawable = DrawableView.createWithIcon(getContext(), "navigation/top_bar/done_stroke", StyleGuide.COLOR.TITLE);
                toolbar.setRightView(rightDrawable);
                rightDrawable.setClickable(true);
                rightDrawable.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
                    doAction("SAVE");
                }});
                centerTitle = "Your details";
            }
            else if (state == States.SHOW_ACCOUNT) {
                // On the profile the right button always exists, but it gets the "Log in" text and
                // handler only when the user is logged out or expired; otherwise it stays empty.
                Button mRightButton = new Button(getContext());
                mRightButton.setAllCaps(false);
                mRightButton.setBackgroundColor(0);
                mRightButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                mRightButton.setPadding(0, 0, 0, 0);
                mRightButton.setLayoutParams(new Toolbar.OffsetLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
                toolbar.setRightView(mRightButton);
                mRightButton.setClickable(true);
                if (!CloudUploader.isLoggedIn() || CloudUploader.isExpired()) {
                    mRightButton.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize("Log in"), "", StyleGuide.COLOR.PRIMARY));
                    mRightButton.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
                        if (!mDoingAnim)
                            changeState(States.LOGIN, TransitionAnim.PUSH_IN);
                    }});
                }
                centerTitle = "Profile";
            }
            else if (state == States.BUNDLE_LOGIN) {
                // The bundle toolbar's Skip calls skipBundleLogin, which ends the flow and
                // notifies the listener's afterCancel.
                Button mRightButton = new Button(getContext());
                mRightButton.setAllCaps(false);
                mRightButton.setBackgroundColor(0);
                mRightButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                mRightButton.setPadding(0, 0, 0, 0);
                mRightButton.setLayoutParams(new Toolbar.OffsetLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
                toolbar.setRightView(mRightButton);
                mRightButton.setClickable(true);
                mRightButton.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize("Skip"), "u", StyleGuide.COLOR.TITLE));
                mRightButton.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
                    skipBundleLogin();
                }});
            }

            if (centerTitle != null) {
                TextView titleView = new TextView(getContext());
                titleView.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(centerTitle), "item", color));
                toolbar.setCenterView(titleView);
            }
            else {
                DrawableView appLogoView = new DrawableView(getContext());
                appLogoView.setDrawable(getContext().getDrawable(R.drawable.app_logo));
                appLogoView.setLayoutParams(new Toolbar.OffsetLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0));
                toolbar.setCenterView(appLogoView);
            }

            toolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            // These screens draw their own full-height content behind a transparent toolbar.
            if (state == States.SHOW_BENEFITS || state == States.OLD_ACCOUNT_DEFAULT || state == States.OLD_ACCOUNT_LOGIN) {
                toolbar.setBackgroundColor(0);
            }

            leftDrawable.setClickable(true);
            leftDrawable.setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {
                onBackButton();
            }});
        }
        else
        {
            toolbar.setVisibility(View.GONE);
        }

        // In onboard mode the toolbar gets zero height; otherwise it is 56 dp, which matches the
        // top padding changeState gives the screens.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mOnBoardMode ? 0 : UIUtils.dpToPxi(56, getContext()), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        toolbar.setPadding(toolbar.getPaddingLeft(), 0, toolbar.getPaddingRight(), 0);

        toolbar.setLayoutParams(params);
        toolbar.setElevation(0);
        toolbar.setShouldDisplayElevationShadow(true);

        return toolbar;
    }

    /**
     * Builds and shows the screen for a state. The steps run in this order: build the toolbar
     * (which sets mBackIsClose), mark the old view as hiding, record mCurState, build the layout
     * JSON for the state, create the view, add the benefits overlay, set backgrounds and padding,
     * then swap views. Any exception is printed and swallowed, and by then mCurState may already
     * hold the new state.
     */
    void changeState(final States state, final TransitionAnim anim)
    {

        try
        {
            Log.d("dev", String.format("change state to: %s", state.toString()));

            // Stays empty for states with no layout branch, such as SHOW_BENEFITS, whose content
            // is the BenefitsScreen added further down.
            String memoText = "";
            Toolbar toolbar = generateToolbar(state);
            NataliTaliMemo newView;

            if (mCurView != null) {
                mCurView.setHiding();
            }

            mCurState = state;

            if (state == States.UNSUBSCRIBE) {
                memoText = BenefitsScreen.fillUnsubscribeMode();

            }

            if (state == States.AFTER_SIGNUP) {
                // The signup type is logged by precedence: a Facebook token wins over Google,
                // Google over phone, and MAIL is the fallback.
                String type = "MAIL";
                if (mFBToken != null) {
                    type = "FACEBOOK";
                }
                else if (mGoogleToken != null) {
                    type = "GOOGLE";
                }
                else if (mPhone != null) {
                    type = "PHONE";
                }
                EventLogger.logEvent("SUBSCRIBE_COMPLETE_WITH_ORIGIN", "Origin", mOrigin, "Type", type);
                memoText = String.format("{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Icon\", \"Icon\" : \"main/done\", \"Color\" : \"PRIMARY\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"<h3>%s</h3><br>%s\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"GO_SHOW_ACCOUNT\" }] }", StringsLocalizer.localize("Woo-hoo!"), StringsLocalizer.localize(Application.get().isMiniApp() ? "Thanks for joining" : "Thanks for joining Dordanor. You are now an official Photomyner :)"));
            }


            if (state == States.AFTER_GENERATE_PASSWORD) {
                memoText = "{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Icon\", \"Icon\" : \"main/sent_mail\", \"Color\" : \"PRIMARY\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Activate account\", \"Style\" : \"h3\"}, { \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"We’ve just emailed you a special signup link. Please open it and follow the instructions there.\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"RESET_PASSWORD_CONTINUE\" }] }";
            }
            if (state == States.AFTER_RESET_PASSWORD) {
                memoText = "{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Icon\", \"Icon\" : \"main/sent_mail\", \"Color\" : \"PRIMARY\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"<h3>Email sent</h3><br>Check your mailbox\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"RESET_PASSWORD_CONTINUE\" }] }";
            }
            if (state == States.FORGOT_PASSWORD) {
                // The MAIL field is prefilled with mMail, and DO_SEND_PASSWORD reads it from the
                // same tag.
                memoText = String.format("{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Icon\", \"Icon\" : \"main/sent_mail\", \"Color\" : \"PRIMARY\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Reset password\", \"Style\" : \"H5\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Enter your email address and we will send you a new password.\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"TextField\", \"Text\" : \"%s\", \"Placeholder\" : \"Enter your email\", \"Tag\" : \"MAIL\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Send me a new password\", \"Tag\" : \"DO_SEND_PASSWORD\"  },] }", mMail);
            }
            if (state == States.EDIT_USER_DETAILS) {
                // mMail is reloaded from storage first. The password field and the log-out link
                // are added only for logged-in users, and every value goes through safeString
                // before being placed in the JSON.
                mMail = CloudUploader.getUserMail();
                memoText = String.format("{ \"Scroll\" : [{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },{ \"Type\" : \"SmallSpace\" }," +
                        (CloudUploader.isLoggedIn() ? "{ \"Type\" : \"TextField\", \"Placeholder\" : \"New password\", \"Tag\" : \"PASSWORD\" },{ \"Type\" : \"SmallSpace\" }," : "") +
                        "{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Text\" : \"%s\", \"Tag\" : \"PHONE\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"SEPARATOR\", \"Buttons\" : [{ \"Type\" : \"TextField\", \"Align\" : \"LEFT\", \"Placeholder\" : \"Your first name\", \"Text\" : \"%s\", \"Tag\" : \"FIRST_NAME\" },{ \"Type\" : \"TextField\", \"Align\" : \"LEFT\", \"Placeholder\" : \"Your last name\", \"Text\" : \"%s\", \"Tag\" : \"LAST_NAME\" } ] },{ \"Type\" : \"SmallSpace\" }" +
                        (CloudUploader.isLoggedIn() ? ",{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Log out\", \"Style\" : \"u\", \"Color\" : \"TITLE\", \"Tag\" : \"DO_LOG_OUT\" }" : "") + "] }", NataliTaliMemo.safeString(mMail), NataliTaliMemo.safeString(mCloudUploader.getUserPhone()), NataliTaliMemo.safeString(CloudUploader.getUserFirstName()), NataliTaliMemo.safeString(CloudUploader.getUserLastName()));
            }
            if (state == States.USER_DETAILS) {

                EventLogger.logEvent("SUBSCRIBE_GIVE_USER_DETAILS", "Origin", mOrigin);
                // Users who signed up by phone get a mail field and DO_SUBSCRIBE_PHONE. Others get
                // their read-only mail, a password and DO_SUBSCRIBE, enabled only once every
                // editor has text.
                if (mCloudUploader.getUserPhone().length() > 0) {
                    memoText = String.format("{ \"Scroll\" : [ {\"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"One last step...\", \"Style\" : \"h3\"},{ \"Type\" : \"Text\", \"Text\" : \"Enter your details to finish registration\" }, {\"Type\" : \"BigSpace\"},{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"ButtonsTable\", \"Buttons\" : [{ \"Type\" : \"TextField\", \"Placeholder\" : \"Your first name\", \"Text\" : \"%s\", \"Tag\" : \"FIRST_NAME\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Your last name\", \"Text\" : \"%s\", \"Tag\" : \"LAST_NAME\" } ] },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Done\", \"Tag\" : \"DO_SUBSCRIBE_PHONE\" },{ \"Type\" : \"BigSpace\" }] }", NataliTaliMemo.safeString(mMail), NataliTaliMemo.safeString(CloudUploader.getUserFirstName()), NataliTaliMemo.safeString(CloudUploader.getUserLastName()));
                }
                else {
                    memoText = String.format("{ \"Scroll\" : [ {\"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"One last step...\", \"Style\" : \"h3\"},{ \"Type\" : \"Text\", \"Text\" : \"Enter your details to finish registration\" }, {\"Type\" : \"BigSpace\"},{ \"Type\" : \"ActionButton\", \"Text\" : \"Subscribe\", \"Tag\" : \"DO_SUBSCRIBE\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\"   },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\", \"Editable\" : \"FALSE\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Password\", \"Tag\" : \"PASSWORD\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"First Name\", \"Tag\" : \"FIRST_NAME\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Last Name\", \"Tag\" : \"LAST_NAME\" },{ \"Type\" : \"BigSpace\" }] }", mMail);
                }
            }
            if (state == States.GIVE_PASSWORD) {
                EventLogger.logEvent("ACCOUNT_SHOW_LOGIN_GIVEPASSWORD");

                memoText = String.format("{  \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Log in to Dordanor\", \"Style\" : \"h3\"},{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\", \"Editable\" : \"FALSE\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Password\", \"Tag\" : \"PASSWORD\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Forgot your password?\", \"Style\" : \"u\", \"Color\" : \"TITLE\", \"Tag\" : \"DO_FORGOT_PASSWORD\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Log in\", \"Tag\" : \"DO_LOGIN\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\" }] }", mMail);
            }
            if (state == States.GIVE_OTP) {
                EventLogger.logEvent("ACCOUNT_SHOW_LOGIN_GIVEOTP");
                memoText = String.format("{  \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Log in to Dordanor\", \"Style\" : \"h3\"},{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s<br>%s<br>%s\", \"TextColor\" : \"PRIMARY\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"OTPField\", \"Placeholder\" : \"Code\", \"Icon\" : \"navigation/top_bar/continue\", \"Tag\" : \"LOGIN_OTP\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s <u>%s</u>\", \"Tag\" : \"NO_OTP\" }] }", StringsLocalizer.localize("A code has been sent to"), mPhone, StringsLocalizer.localize("Check your messages app."), StringsLocalizer.localize("Didn't get the code?"), StringsLocalizer.localize("Try again"));
            }
            if (state == States.LOGIN) {
                // Entering login drops social tokens, the photo and parked credentials, so an
                // abandoned signup cannot leak into the next login.
                mFBToken = null;
                mGoogleToken = null;
                mFBPhoto = null;
                clearPendingLogin();
                EventLogger.logEvent("ACCOUNT_SHOW_LOGIN");
                memoText = String.format("{ \"Scroll\" : [{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Log in to Dordanor\", \"Style\" : \"h3\"},{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Choose one of the login options below\"},{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"SmallSpace\" },{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Icon\" : \"navigation/top_bar/continue\", \"Tag\" : \"LOGIN_PHONE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Your email\", \"LeftIcon\" : \"menu/mail_share\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"LOGIN_MAIL\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"Separator\", \"IconOnTop\" : \"YES\", \"Buttons\" : [{ \"Type\" : \"Button\", \"Text\" : \"Facebook\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/facebook_share\", \"Tag\" : \"LOGIN_FB\" },{ \"Type\" : \"Button\", \"Text\" : \"Google\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/google_login\", \"Tag\" : \"LOGIN_GOOGLE\" } ] },{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Don't have an account?<br><a>Join Dordanor now</a>\", \"Tag\" : \"SUBSCRIBE_BANNER\" },{ \"Type\" : \"BigSpace\" }] }", mMail);

                // Mini apps replace the whole login layout with a single Google button.
                if (Application.get().isMiniApp()) {
                    memoText = String.format("{ \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"<h3>%s</h3>%s\" },{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"GoogleButton\", \"Text\" : \"Sign in with Google\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Tag\" : \"LOGIN_GOOGLE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s<br><a>%s</a>\", \"Tag\" : \"SUBSCRIBE_BANNER\" },{ \"Type\" : \"BigSpace\" }] }", StringsLocalizer.localize("Log in"),
                            StringsLocalizer.localize("Log into your account from any device"), StringsLocalizer.localize("Don't have an account?"), StringsLocalizer.localize("Join now"));
                }
            }

            // Builds the "you already have an account" popup from the saved old-account JSON. Five
            // or more photos add the count, and the date comes from LastLaunchDate through
            // iOSTime. From the third display a "Don't show this again" link is added, which
            // SIDEMENU and LOGIN origins replace with Skip.
            if (state == States.OLD_ACCOUNT_DEFAULT) {
                EventLogger.logEvent("ACCOUNT_SHOW_OLDACCOUNTPOPUP");
                UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");
                JSONObject oldAccount = prefs.getJSONObject("OldAccountInfo");
                int popupCount = prefs.getInt("OldAccountPopupCount");

                String templateAccountInfo = StringsLocalizer.localize("It was last used on {DATE}.");
                int oldAccountPhotosCount = oldAccount.optInt("RealExtractedCount");
                long oldAccountLastUsedDate = oldAccount.optLong("LastLaunchDate");
                String oldAccountOSVersion = oldAccount.optString("Device", "").toLowerCase();
                String oldAccountPhoneName = StringsLocalizer.localize("a different");

                if (oldAccountPhotosCount >= 5) {
                    // {NUMBER} becomes <r>%d</r> before formatting, so a count of 12 renders as a
                    // highlighted 12; {DATE}, {DEVICE} and {APPNAME} are filled in below.
                    templateAccountInfo = String.format("%s<br><br>%s", String.format(StringsLocalizer.localize("It contains {NUMBER} photos and was last used on {DATE}, on {DEVICE} device.").replace("{NUMBER}", "<r>%d</r>"), oldAccountPhotosCount), StringsLocalizer.localize("Enter your account now to keep all old and new photos in a single account."));
                }
                else {
                    templateAccountInfo = templateAccountInfo + "<br><br>" + StringsLocalizer.localize("Enter your account now to keep all old and new photos in a single account.");
                }

                templateAccountInfo = templateAccountInfo.replace("{DATE}", String.format("<r>%s</r>", SimpleDateFormat.getDateInstance().format(iOSTime.dateFromDouble(oldAccountLastUsedDate)))).replace("{DEVICE}", String.format("<r>%s</r>", oldAccountPhoneName)).replace("{APPNAME}", Application.getLocalizedName());

                String titleText = StringsLocalizer.localize("Enter your {APPNAME} account").replace("{APPNAME}", Application.getLocalizedName());
                String optionalDontShowMeButton = "";
                if (popupCount >= 3) {
                    optionalDontShowMeButton = ", { \"Type\" : \"Text\", \"Text\" : \"Don't show this again\", \"Style\" : \"f\", \"Tag\" : \"OLDACCOUNT_DONT_SHOW\" }";
                }
                String text = String.format("{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Image\", \"MaxHeight\" : 0.22, \"KeepRatio\" : \"YES\", \"Image\" : \"polaroid_illustration.png\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"You already have an account\", \"Style\" : \"h3\"},{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Frame\", \"Shadow\" : \"NO\", \"Frame\" : [{ \"Type\" : \"Text\", \"Style\" : \"item\", \"Text\" : \"%s\", \"TextColor\" : \"TITLE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"ENTER_OLD_ACCOUNT\" } ] },{ \"Type\" : \"BigSpace\" } %s ] }", templateAccountInfo, titleText, (mOrigin.equalsIgnoreCase("SIDEMENU") || mOrigin.equalsIgnoreCase("LOGIN")) ? ", { \"Type\" : \"Text\", \"Text\" : \"Skip\", \"Style\" : \"f\", \"Tag\" : \"OLDACCOUNT_SKIP\" }" : optionalDontShowMeButton);

                memoText = text;
            }

            // Onboarding variant of the old-account screen. Its exit link skips onboarding instead
            // of dismissing.
            if (state == States.OLD_ACCOUNT_LOGIN) {
               EventLogger.logEvent("ACCOUNT_SHOW_OLDACCOUNTLOGIN");
               UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");
               JSONObject oldAccount = prefs.getJSONObject("OldAccountInfo");

               String templateAccountInfo = StringsLocalizer.localize("It was last used on {DATE}.");
               int oldAccountPhotosCount = oldAccount.optInt("RealExtractedCount");
               long oldAccountLastUsedDate = oldAccount.optLong("LastLaunchDate");

               if (oldAccountPhotosCount >= 5) {
                   templateAccountInfo = StringsLocalizer.localize("It contains %d photos and was last used on {DATE}.");
                   // The %d is wrapped in <r> only when the translation does not already contain
                   // an <r> tag, so the count is highlighted once.
                   if (!templateAccountInfo.contains("<r>")) templateAccountInfo = templateAccountInfo.replace("%d", "<r>%d</r>");
                   templateAccountInfo = String.format(templateAccountInfo, oldAccountPhotosCount);
               }

               String titleText = StringsLocalizer.localize("We’ve found a {APPNAME} account linked to your Google Play account.");
               String text = String.format("%s %s", titleText, templateAccountInfo);
               text = text.replace("{DATE}", String.format("<r>%s</r>", SimpleDateFormat.getDateInstance().format(iOSTime.dateFromDouble(oldAccountLastUsedDate)))).replace("{APPNAME}", Application.getLocalizedName());

               String buttonText = StringsLocalizer.localize("Enter your {APPNAME} account").replace("{APPNAME}", Application.getLocalizedName());

               text = String.format("{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Image\", \"MaxHeight\" : 0.22, \"KeepRatio\" : \"YES\", \"Image\" : \"polaroid_illustration.png\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"You’ve been here before\", \"Style\" : \"h3\"},{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Frame\", \"Shadow\" : \"NO\", \"Frame\" : [{ \"Type\" : \"Text\", \"Style\" : \"item\", \"Text\" : \"%s\", \"TextColor\" : \"TITLE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"ENTER_OLD_ACCOUNT\" } ] },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Continue without an account\", \"Style\" : \"f\", \"Tag\" : \"DO_ONBOARD_SKIP\" } ] }", text, buttonText);

               memoText = text;
            }


            if (state == States.BUNDLE_LOGIN) {
                EventLogger.logEvent("ACCOUNT_SHOW_BUNDLE_LOGIN");
                // Bundle login offers phone login only; its bottom link ends the bundle flow
                // through CLOSE_BUNDLE_LOGIN.
                memoText = String.format("{ \"Scroll\" : [{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"<h3>%s</h3><br>%s\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Icon\" : \"navigation/top_bar/continue\", \"Tag\" : \"LOGIN_PHONE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s<br><u>%s</u>\", \"Tag\" : \"CLOSE_BUNDLE_LOGIN\" },{ \"Type\" : \"BigSpace\" }] }", StringsLocalizer.localize("Got the scanning suite?"), StringsLocalizer.localize("Log in to your account with your phone number."), StringsLocalizer.localize("Don't have the suite?"), StringsLocalizer.localize("Enter without an account"));
            }

            if (state == States.SIGNUP) {
                // Signup starts without leftover social tokens, so completeSignupAfterPay does not
                // act on an earlier social attempt.
                mFBToken = null;
                mGoogleToken = null;
                mFBPhoto = null;
                memoText = String.format("{ \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Finish registration\", \"Style\" : \"h3\"},{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Please choose a login method to continue\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"\", \"Tag\" : \"SIGNUP_PHONE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Your email\", \"LeftIcon\" : \"menu/mail_share\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"SIGNUP_MAIL\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"Separator\", \"IconOnTop\" : \"YES\", \"Buttons\" : [{ \"Type\" : \"Button\", \"Text\" : \"Facebook\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/facebook_share\", \"Tag\" : \"LOGIN_FB\" },{ \"Type\" : \"Button\", \"Text\" : \"Google\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/google_login\", \"Tag\" : \"LOGIN_GOOGLE\" } ] },{ \"Type\" : \"BigSpace\" } ] }", mMail);
                if (Application.get().isMiniApp()) {
                    memoText = String.format("{ \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Finish registration\", \"Style\" : \"h3\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"GoogleButton\", \"Text\" : \"Sign up with Google\", \"Tag\" : \"LOGIN_GOOGLE\" },{ \"Type\" : \"BigSpace\" } ] }");
                }
            }

            // Settings comes from UserProfile; every other state is a memo whose actions are
            // routed back into doAction.
            if (state == States.SETTINGS) {
                newView = UserProfile.createSettingsMemo(mFragmentManager, getContext(), mCloudUploader);
            }
            else {
                if (state == States.SHOW_ACCOUNT) {
                    memoText = UserProfile.fillProfileMemo(mCloudUploader, mUserStats);
                }

                newView = new NataliTaliMemo(getContext(), memoText, new NataliTaliMemo.OnActionListener() { @Override public void onAction(String action) {
                    doAction(action);
                }});
            }

            // setOnScrollChangeListener needs API 23. The toolbar gets elevation 20 once the
            // content can scroll up, meaning it is no longer at the top, and 0 when it is back at
            // the top.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                newView.setOnScrollListener(new OnScrollChangeListener() { @Override public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (mCurBackBtn != null && !mDoingAnim) {
                        mCurBackBtn.setElevation(v.canScrollVertically(-1) ? 20 : 0);
                    }
                }});
            }

            if (state == States.SHOW_BENEFITS) {
                if (!mOnBoardMode) {
                    EventLogger.logEvent("SUBSCRIBE_SHOW_BENEFITS", "Origin", mOrigin, "HeavyUser", isHeavyUser(mCloudUploader) ? 1 : 0);
                }

                // Refreshes the cached one-time product for the current origin. fillSKUsList fills
                // the SKU list and returns which button starts selected.
                mServiceConn.reloadProduct();

                ArrayList<String> productSKUs = new ArrayList<>();
                int selectedButtonIndex = Application.get().fillSKUsList(mOrigin, mOnBoardMode, productSKUs);

                mBenefitsScreen = new BenefitsScreen((FragmentActivity) getContext(), this, productSKUs, selectedButtonIndex);
                mBenefitsScreen.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                newView.addView(mBenefitsScreen);

                // Prices load now if billing is bound; otherwise onServiceConnected loads them
                // into this same mBenefitsScreen.
                if (mService != null) {
                    mBenefitsScreen.loadPrices(mService);
                }
            }

            if (state == States.OLD_ACCOUNT_LOGIN || state == States.OLD_ACCOUNT_DEFAULT) {
                newView.setBackgroundColor(Color.WHITE);
            }
            else {
                if (mOnBoardMode)
                {
                    newView.setBackground(null);
                }
            }

            int padding = UIUtils.dpToPxi(56, getContext());
            // Content starts below the 56 dp toolbar except in onboarding and on the benefits
            // screen, where the toolbar overlays it.
            newView.setPadding(0, mOnBoardMode ||  state == States.SHOW_BENEFITS  ? 0 : padding, 0, 0);

            // The first screen is added without animation together with its toolbar.
            if (mCurView == null) {
                addView(newView);
                addView(toolbar);
                mCurView = newView;
                mCurBackBtn = toolbar;
                return;
            }

            // The old toolbar is removed and re-added above both views, and the new toolbar above
            // that, so the new toolbar fades in over the old one until the old one is removed.
            removeView(mCurBackBtn);

            if (anim != TransitionAnim.NONE) {
                toolbar.setAlpha(0);
                toolbar.animate().alpha(1).setDuration(250);
            }
            else {
                toolbar.setAlpha(1);
            }
            // Cleared in the end action of each animation, or at once for NONE.
            mDoingAnim = true;

            if (mCurBackBtn != null) mCurBackBtn.setElevation(0);

            if (anim == TransitionAnim.NONE) {
                addView(newView);
                addView(mCurBackBtn);
                addView(toolbar);

                removeView(mCurView);
                removeView(mCurBackBtn);

                mCurView = newView;
                mCurBackBtn = toolbar;
                mDoingAnim = false;
            }
            else if (anim == TransitionAnim.FADE) {
                addView(newView);
                addView(mCurBackBtn);
                addView(toolbar);

                newView.setAlpha(0);
                newView.animate().alpha(1).setDuration(400).withEndAction(new Runnable() {
                    public void run() {
                        removeView(mCurView);
                        removeView(mCurBackBtn);

                        mCurView = newView;
                        mCurBackBtn = toolbar;
                        mDoingAnim = false;
                    }
                });
            }
            else if (anim == TransitionAnim.PUSH_IN) {
                addView(newView);
                addView(mCurBackBtn);
                addView(toolbar);

                // New content starts one width to the right while the old moves a quarter width
                // left: at 1080 px wide, the new slides 1080→0 and the old 0→-270 over 250 ms.
                newView.setTranslationX(mCurView.getWidth());
                mCurView.animate().translationX(-mCurView.getWidth() / 4).setDuration(250);
                newView.animate().translationX(0).setDuration(250).withEndAction(new Runnable() {
                    public void run() {
                        removeView(mCurView);
                        removeView(mCurBackBtn);
                        mCurView = newView;
                        mCurBackBtn = toolbar;

                        mDoingAnim = false;
                    }
                });

            }
            else if (anim == TransitionAnim.POP_OUT) {
                // Index 0 puts the new screen under the old one, so the old one slides off to
                // +1080 while the new one moves from -270 to 0.
                addView(newView, 0);
                addView(mCurBackBtn);
                addView(toolbar);

                newView.setTranslationX(-mCurView.getWidth() / 4);
                newView.animate().translationX(0).setDuration(250);
                mCurView.animate().translationX(mCurView.getWidth()).setDuration(250).withEndAction(new Runnable() {
                    public void run() {
                        removeView(mCurView);
                        removeView(mCurBackBtn);
                        mCurView = newView;
                        mCurBackBtn = toolbar;

                        mDoingAnim = false;
                    }
                });
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guarded so only one count runs at a time. The old counts are removed first, so a profile
     * built meanwhile has no numbers. A worker counts albums and their thumbnails, for example 3
     * albums with 10, 0 and 4 thumbnails give 3 and 14. The counts are posted back, the profile is
     * rebuilt if shown, and the guard is cleared last.
     */
    public void refreshUserStats() {
        if (mRefreshingStats) return;

        mRefreshingStats = true;
        mUserStats.remove("AlbumsCount");
        mUserStats.remove("PhotosCount");

        new Thread(new Runnable() { @Override public void run() {
            Library library = Library.getDefault();

            int albumsCount = 0;
            int photosCount = 0;

            try {
                File[] albumPaths = library.listAlbums(false);
                if (albumPaths != null) {
                    for (File curAlbumPath : albumPaths) {
                        albumsCount++;
                        photosCount += Album.listThumbnails(curAlbumPath).size();
                    }
                }
            }
            catch (Exception e) { Log.d("dev", e.toString()); }

            final int finalAlbumsCount = albumsCount;
            final int finalPhotosCount = photosCount;
            mMainThreadHandler.post(new Runnable() { @Override public void run() {
                mUserStats.put("AlbumsCount", new Integer(finalAlbumsCount));
                mUserStats.put("PhotosCount", new Integer(finalPhotosCount));
                try
                {
                    if (mCurState == States.SHOW_ACCOUNT) {
                        changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                    }

                } catch (Exception e) {}
                mRefreshingStats = false;
            }});
        }}).start();
    }

    /**
     * Registered once from init. On success, the Graph "me" request asks for the listed fields;
     * the response is handled on a worker thread that logs in with the business token and mail,
     * then routes on the main thread. Cancel only closes the progress, and an error shows the
     * SDK's message.
     */
    void initFBCallbacks()
    {
        LoginManager.getInstance().registerCallback(mFBCallbackManager, new FacebookCallback<LoginResult>(){ @Override public void onSuccess(LoginResult loginResult) {
            Log.d("dev", "fb login ok");
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() { @Override public void onCompleted(JSONObject object, GraphResponse response) {
                final JSONObject jsonRes = response.getJSONObject();
                Log.d("dev", "fb profile received");
                new Thread(new Runnable() { @Override public void run() {
                    try
                    {
                        String fbBusinessToken = jsonRes.getString("token_for_business");
                        String fbMainMail = null;
                        if (!jsonRes.isNull("email")) fbMainMail = jsonRes.getString("email");
                        // Uses the Facebook business token as the credential and the Facebook
                        // email if one was shared, with any stored purchase info.
                        final CloudUploader.LoginResult loginRes = mCloudUploader.tryLogin(fbMainMail, null, fbBusinessToken, null, null, null, mSubscriptionPurchaseInfo, null, null);
                        final JSONObject newUserDetails = new JSONObject();
                        newUserDetails.put("FBName", jsonRes.optString("name",""));

                        // On the login screen an unknown Facebook account is an error. On signup
                        // screens the same result falls through and the token is kept to attach to
                        // a new account.
                        if (mCurState == States.LOGIN && loginRes == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_FB_ID) {
                            closeProgress();
                            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "We looked everywhere and couldn't find any accounts associated with this Facebook account. Please double check the account or maybe you used another method to sign up like your email or phone number? Try that.");
                            return;
                        }

                        if (loginRes == CloudUploader.LoginResult.LOGIN_ERROR_FB_MAIL_IN_USE) {
                            closeProgress();
                            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "The e-mail address you provided is already registered. If it's your account you can try to log in with this address.");
                            return;
                        }

                        // For a new Facebook user, the Facebook email is sent as UserMail with the
                        // name in the asynchronous details update below.
                        if (fbMainMail != null && loginRes == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_FB_ID) {
                            newUserDetails.put("UserMail", jsonRes.getString("email"));
                        }

                        try { mFBPhoto = jsonRes.getJSONObject("picture").getJSONObject("data").getString("url"); } catch (Exception e2) {}

                        mMainThreadHandler.post(new Runnable() { @Override public void run() {
                            closeProgress();
                            // The name and any mail are uploaded whatever the login result before
                            // routing.
                            mCloudUploader.updateUserDetailsAsync(newUserDetails);

                            if (loginRes == CloudUploader.LoginResult.LOGIN_OK) {
                                if (mFBPhoto != null) {
                                    mCloudUploader.setUserPhoto(mFBPhoto);
                                }
                                changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                            }
                            else if (loginRes == CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD) {
                                doLoginNoCloud(null, null, fbBusinessToken, null, null, null, null, null);
                            }
                            else {
                                // Any other result keeps the token; completeSignupAfterPay
                                // attaches it now when logged in, or after payment via the
                                // benefits screen.
                                mFBToken = fbBusinessToken;
                                if (CloudUploader.isLoggedIn()) {
                                    completeSignupAfterPay();
                                }
                                else {
                                    changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
                                }
                            }
                        }});
                    }
                    catch (Exception e) {
                        closeProgress();
                        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage());
                    }
                }}).start();
            }});
            Bundle parameters = new Bundle();
            // token_for_business and email must stay in this list, because the callback above
            // reads them.
            parameters.putString("fields", "id,name,token_for_business,email,picture");
            request.setParameters(parameters);
            request.executeAsync();
        }

            @Override public void onCancel() {
            closeProgress();
        }

            @Override public void onError(FacebookException exception) {
            Log.d("dev", "fb login error:" + exception.toString());
            closeProgress();
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), exception.getLocalizedMessage());
        }});

    }

    /**
     * Restores a purchase the store reports as already owned. Owned items of the type matching the
     * last SKU are listed, and the purchase data list and the SKU list are read in parallel by
     * index. The first matching SKU replays its purchase data through afterPurchaseOk; otherwise a
     * failed restore is logged.
     */
    void checkExistingInapps()
    {
        try
        {
            boolean isOnetime = mLastPurchaseSKU != null ? mLastPurchaseSKU.toUpperCase().contains("ONETIME") : false;
            Bundle ownedItems = mService.getPurchases(3, getContext().getPackageName(), isOnetime ? "inapp" : "subs", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            Log.d("dev", "getPurchases code: " +response);

            if (response == 0) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> skuList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String sku = skuList.get(i);
                    if (sku.equals(mLastPurchaseSKU)) {
                        EventLogger.logEvent("SUBSCRIPTION_RESTORED");
                        afterPurchaseOk(purchaseData);
                        return;
                    }
                }
            }
        }
        catch (Exception e) { Log.d("dev", e.toString()); };

        EventLogger.logEvent("SUBSCRIPTION_FAILED_RESTORE");
    }

    /**
     * Google counterpart of the Facebook callback. An unknown account is an error on the login
     * screen. Otherwise names (and, for a new user, the Google mail) are uploaded synchronously on
     * the worker thread before routing. The photo URL goes into mFBPhoto, and mini apps close the
     * popup after a successful login.
     */
    private void performGoogleSignin(final GoogleSignInAccount googleAccount)
    {
        final String googleMail = googleAccount.getEmail();
        final String googleToken = googleAccount.getIdToken();

        showProgress();

        new Thread(new Runnable() { @Override public void run() {
            try
            {
                final CloudUploader.LoginResult loginRes = mCloudUploader.tryLogin(googleMail, null, null, googleToken, null, null, mSubscriptionPurchaseInfo, null, null);
                if (mCurState == States.LOGIN && loginRes == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID) {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), Application.get().isMiniApp() ? "We looked everywhere and couldn't find any accounts associated with this Google account." : "We looked everywhere and couldn't find any accounts associated with this Google account. Please double-check your credentials. Perhaps you used a different method to sign up, like your email or phone number? Try that.");
                    return;
                }

                try { mFBPhoto = googleAccount.getPhotoUrl().toString(); } catch (Exception e2) {}
                final JSONObject newUserDetails = new JSONObject();

                newUserDetails.put("FirstName", googleAccount.getGivenName());
                newUserDetails.put("LastName", googleAccount.getFamilyName());

                if (googleMail != null && loginRes == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID) {
                    // For a new Google user, the Google mail is also tried as the account mail;
                    // the change result is not checked.
                    mCloudUploader.tryChangeUserMail(googleMail);
                    newUserDetails.put("GoogleMail", googleMail);
                }
                mCloudUploader.updateUserDetails(newUserDetails);

                mMainThreadHandler.post(new Runnable() { @Override public void run() {
                    closeProgress();

                    if (loginRes == CloudUploader.LoginResult.LOGIN_OK) {
                        if (mFBPhoto != null) mCloudUploader.setUserPhoto(mFBPhoto);

                        if (Application.get().isMiniApp()) {
                            closeAccountPopup();
                        }
                        else {
                            changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                        }
                    }
                    else if (loginRes == CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD) {
                        doLoginNoCloud(null, null, null, googleToken, null, null, null, null);
                    }
                    else {
                        mGoogleToken = googleToken;
                        if (CloudUploader.isLoggedIn()) {
                            completeSignupAfterPay();
                        }
                        else {
                            changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
                        }
                    }
                }});
            }
            catch (Exception e) {
                Log.d("dev", String.format("exception: %s", e.toString()));
                closeProgress();
                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage());
            }
        }}).start();
    }


    /**
     * Must be forwarded by the host activity. A purchase with RESULT_OK goes to afterPurchaseOk,
     * then analytics, then consumption of one-time items. A canceled result is split by
     * RESPONSE_CODE: 1 is logged as a cancel, 7 with a known SKU triggers checkExistingInapps, and
     * others show a failure popup. A Google sign-in result goes to performGoogleSignin; a failed
     * one is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PURCHASE_REQ_CODE && data != null) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            Log.d("dev", "activity result:" +responseCode);

            if (resultCode == Activity.RESULT_OK) {
                EventLogger.logEvent("SUBSCRIPTION_PURCHASED");
                afterPurchaseOk(purchaseData);
                try {
                    if (EventLogger.getFBLogger() != null) {
                        // The Facebook purchase event uses a fixed amount of 1 USD rather than the
                        // product's price.
                        EventLogger.getFBLogger().logPurchase(new BigDecimal(1), Currency.getInstance("USD"));
                    }
                }
                catch (Exception e) { e.printStackTrace(); }

                try {
                    if (mLastPurchaseSKU == null) mLastPurchaseSKU = "UNKNOWN";
                    boolean isInAppPayment = mLastPurchaseSKU.toUpperCase().contains("ONETIME");
                    int onetimePlanLength = 0;

                    if (isInAppPayment) {
                        onetimePlanLength = BenefitsScreen.getOnetimeLength();
                        // One-time purchases also log an event whose name contains the plan length
                        // from BenefitsScreen, for example ONETIME_PLAN_5 for a length of 5.
                        EventLogger.logEvent(String.format("ONETIME_PLAN_%d", onetimePlanLength));
                    }

                    EventLogger.logEvent("SUBSCRIBE_PURCHASE_DONE", "Origin", mOrigin, "SKU", mLastPurchaseSKU, "HeavyUser", isHeavyUser(mCloudUploader) ? 1 : 0, "IsOnetime", isInAppPayment, "OnetimeLength", onetimePlanLength);

                    AppsFlyerLib.getInstance().trackEvent(getContext(), "SUBSCRIBE_PURCHASE_DONE", null);
                    Adjust.trackEvent(new AdjustEvent(Application.get().getAdjustSubscribeEventToken()));

                    if (isInAppPayment) {
                        // One-time purchases are consumed right away
                        new Thread(new Runnable() { @Override public void run() {
                            try
                            {
                                // The purchase token for consuming is read from the purchase data
                                // JSON that the store returned.
                                JSONObject json = new JSONObject(purchaseData);
                                String purchaseToken = json.optString("purchaseToken");

                                if (purchaseToken != null) {
                                    mService.consumePurchase(3, getContext().getPackageName(), purchaseToken);
                                    Log.e("dev", "consumed one-time");
                                }
                            }
                            catch (Exception e) {
                                Log.e("dev", e.getMessage());
                            }
                        }}).start();
                    }
                } catch (Exception e) {}
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                if (responseCode == 1) {
                    EventLogger.logEvent("SUBSCRIPTION_CANCEL");
                }
                else if (responseCode == 7 && mLastPurchaseSKU != null) {
                    checkExistingInapps();
                }
                else {
                    EventLogger.logEvent("SUBSCRIPTION_FAILED", "Code", responseCode);
                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Your purchase didn’t go through. Please try again later.");
                }
            }
        }
        else if (requestCode == INTENT_RESULT_GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.getSignInAccount() != null) {
                Log.d("dev", String.format("Google login: %s", result.getSignInAccount().getEmail()));

                performGoogleSignin(result.getSignInAccount());
            } else {

                Log.d("dev", String.format("Google login failed: %s", result == null ? "Result=null" : result.getStatus().toString()));
            }
        }
    }

    /**
     * Callbacks for the billing service binding. The product lookup runs on a worker thread, and
     * the connection updates mService that other methods read.
     */
    private class AccountServiceConnection implements ServiceConnection {
        @Override public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }
        /**
         * Keeps mOnetimeProduct in step with the one-time SKU for the current origin. A cached
         * product whose productId differs (ignoring case) is dropped, and a worker fetches details
         * only when none is cached. Of the returned entries, the last one wins.
         */
        public void reloadProduct()
        {
            final String onetimeProductSKU = Application.get().onetimeProductSKU(mOrigin, mOnBoardMode);

            if (mOnetimeProduct != null) {
                if (mOnetimeProduct.optString("productId", "").compareToIgnoreCase(onetimeProductSKU) != 0) {
                    mOnetimeProduct = null;
                }
            }

            if (mOnetimeProduct != null) return;

            new Thread(new Runnable() { @Override public void run() {
                try
                {
                    Bundle querySkus = new Bundle();
                    java.util.ArrayList<String> skuList = new ArrayList<String >();
                    skuList.add(onetimeProductSKU);
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                    Bundle skuDetails = mService.getSkuDetails(3, getContext().getPackageName(), "inapp", querySkus);

                    int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        for (String thisResponse : responseList) {
                            mOnetimeProduct = new JSONObject(thisResponse);
                        }
                    }
                }
                catch (Exception e) { e.printStackTrace(); };

            }}).start();
        }

        /**
         * The binder becomes the billing interface first, since reloadProduct and loadPrices both
         * use mService.
         */
        @Override public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = IInAppBillingService.Stub.asInterface(service);
            reloadProduct();
            if (mBenefitsScreen != null) {
                mBenefitsScreen.loadPrices(mService);
            }
        }
    };
    AccountServiceConnection mServiceConn = new AccountServiceConnection();

    /**
     * Created in init with the no-argument constructor, so it binds to the looper of the thread
     * that built this view, which has to be the main thread for the UI posts to work.
     */
    Handler mMainThreadHandler;
    JSONObject mOnetimeProduct;

    /**
     * The handler is created before the Facebook callbacks and the billing binding, because both
     * may post to it. Billing is bound through the Play Store package with an explicit intent.
     * Setting the view clickable makes it consume touches so they do not reach views behind it.
     */
    void init()
    {
        mMainThreadHandler = new Handler();
        initFBCallbacks();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        mMail = CloudUploader.getUserMail();

        AccountView.super.setClickable(true);

        mUserStats = new NSDictionary();
    }

    /**
     * The host has to call this to release the billing binding; an exception from unbinding, for
     * example when the service was never bound, is ignored.
     */
    public void onDestroy()
    {
        try {
            getContext().unbindService(mServiceConn);
        }
        catch (Exception e) { }
    }

    /**
     * On the benefits screen the BenefitsScreen scrolls itself; otherwise the current memo is
     * scrolled.
     */
    public void scrollToTop()
    {
        if (mCurState == States.SHOW_BENEFITS && mBenefitsScreen != null) {
            mBenefitsScreen.scrollToTop();
            return;
        }

        if (mCurView != null) mCurView.scrollToTop();
    }

    /**
     * Shorthand with no dismiss listener and existing-email errors reported.
     */
    public static void showMailPromptPopup(final FragmentActivity activity, final CloudUploader cloudUploader, String overrideIcon, String overrideTitle, String overrideText, String overrideCancelText, final Runnable afterOkBlock, final String origin)
    {
        showMailPromptPopup(activity, cloudUploader, overrideIcon, overrideTitle, overrideText, overrideCancelText, afterOkBlock, null, origin);
    }

    /**
     * Shorthand that reports existing-email errors.
     */
    public static void showMailPromptPopup(final FragmentActivity activity, final CloudUploader cloudUploader, String overrideIcon, String overrideTitle, String overrideText, String overrideCancelText, final Runnable afterOkBlock, DialogInterface.OnDismissListener onDismissListener, final String origin)
    {
        showMailPromptPopup(activity, cloudUploader, overrideIcon, overrideTitle, overrideText, overrideCancelText, afterOkBlock, onDismissListener, origin, false);
    }
    /**
     * Shows a mail prompt prefilled with the stored address, plus an optional cancel link when a
     * cancel text is given. The memo's MAIL action runs changeUserMail with the loading overlay,
     * CANCEL dismisses the MAIL_PROMPT dialog, and any other action runs afterOkBlock directly.
     */
    public static void showMailPromptPopup(final FragmentActivity activity, final CloudUploader cloudUploader, String overrideIcon, String overrideTitle, String overrideText, String overrideCancelText, final Runnable afterOkBlock, DialogInterface.OnDismissListener onDismissListener, final String origin, final boolean ignoreExistingEmail)
    {
        String icon = overrideIcon == null ? "main/share" : overrideIcon;
        String json = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\"  },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h3\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Padding\" : \"YES\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Email\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },%s { \"Type\" : \"BigSpace\" } ] }", icon, overrideTitle, overrideText, CloudUploader.getUserMail(), overrideCancelText == null ? "{ \"Type\" : \"BigSpace\" }," : String.format("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },", overrideCancelText));

        NataliTaliMemo memo = new NataliTaliMemo(activity, json, new NataliTaliMemo.OnActionListenerWithData() {@Override public void doActionWithData(NataliTaliMemo memo, String action) {
            if (action.compareToIgnoreCase("MAIL") == 0) {
                changeUserMail(activity, cloudUploader, memo.getTextFromTextField("MAIL"), afterOkBlock, null, origin, ignoreExistingEmail, true);
            }
            else if (action.compareToIgnoreCase("CANCEL") == 0) {
                PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
            }
            else {
                afterOkBlock.run();
            }
        }});

        PopupMessageDialogFragment dialog = PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), memo, "MAIL_PROMPT");
        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }
    }

    /**
     * Shorthand with no error block, existing-email errors reported, and the loading overlay
     * shown.
     */
    public static void changeUserMail(final FragmentActivity activity, final CloudUploader cloudUploader, final String newMail, final Runnable afterSuccessBlock, final String origin)
    {
        changeUserMail(activity, cloudUploader, newMail, afterSuccessBlock, null, origin, false, true);
    }

    /**
     * Validates the mail, optionally shows a loading overlay, and tries the change on a worker
     * thread; the outcome is handled on the UI thread. A failure runs afterErrorBlock if given,
     * closes the prompt with a "Great!" popup in mini apps, or shows the "already registered"
     * error. With ignoreExistingEmail a failed change still runs afterSuccessBlock.
     * MAIL_REGISTERED is logged only for an OK change to a different address when origin is set.
     */
    public static void changeUserMail(final FragmentActivity activity, final CloudUploader cloudUploader, final String newMail, final Runnable afterSuccessBlock, final Runnable afterErrorBlock, final String origin, final boolean ignoreExistingEmail, final boolean blockUI)
    {
        if (!isValidEmail(newMail)) {
            PopupMessageDialogFragment.showErrorMessage(activity, "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        if (blockUI) {
            LoadingFragment.showLoading(activity.getSupportFragmentManager());
        }

        new Thread(new Runnable() { @Override public void run() {
            try
            {
                String oldMail = CloudUploader.getUserMail();
                final CloudUploader.ChangeMailResult changeOk = cloudUploader.tryChangeUserMail(newMail);
                activity.runOnUiThread(new Runnable() {@Override public void run() {
                    if (blockUI) {
                        LoadingFragment.closeLoading(activity.getSupportFragmentManager());
                    }

                    if (changeOk != CloudUploader.ChangeMailResult.OK && !ignoreExistingEmail) {
                        if (afterErrorBlock != null) {
                            afterErrorBlock.run();
                        }
                        else if (Application.get().isMiniApp()) {
                            PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                            PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "main/email", "Great!", "We’ll email you special updates (only when it matters).", null, "Close", null);
                        }
                        else {
                            PopupMessageDialogFragment.showErrorMessage(activity, "The e-mail address you provided is already registered. If it's your account you can try to log in with this address.");
                        }
                    }
                    else {
                        if (changeOk == CloudUploader.ChangeMailResult.OK && origin != null) {
                            try {
                                if (oldMail != null && !oldMail.equalsIgnoreCase(newMail)) {
                                    EventLogger.logEvent("MAIL_REGISTERED", "Origin", origin);
                                }
                            }
                            catch(Exception ignore) {}

                        }
                        afterSuccessBlock.run();
                    }
                }});
            }
            catch (Exception e) {
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    if (blockUI) {
                        LoadingFragment.closeLoading(activity.getSupportFragmentManager());
                    }
                    PopupMessageDialogFragment.showErrorMessage(activity, e.getLocalizedMessage());
                }});
            }
        }}).start();
    }

    /**
     * Compares the local ShotsCount with the A/B threshold, which falls back to the defaults when
     * it reads 0: with a threshold of 10, 10 shots count as heavy and 9 do not.
     */
    static public boolean isHeavyUser(CloudUploader uploader)
    {
        UserPrefs prefs = Library.getDefaultUserPrefs();
        int localShotsCount = prefs.getInt("ShotsCount", 0);

        int shotsCountBlocker = Library.getABTestsPrefs().getInt("SHOTS_COUNT_BLOCKER", 0);
        if (shotsCountBlocker == 0) { shotsCountBlocker = Application.get().isMiniApp() ? MINI_APPS_SHOTS_BLOCKER : LITE_VERSION_SHOTS_BLOCKER; }

        return localShotsCount >= shotsCountBlocker;
    }

    public enum LockType {SAVE, FILTERS, SHARE, ADD_ALBUM, SHOW_WATERMARK, SEND_ZIP, SAVE_FULL_RES, SLIDESHOW, SORT};

    /**
     * Returns true when the feature should be locked. Read-only apps lock nothing. Reaching the
     * threshold and approaching it (above 75%) are each logged as events, guarded by
     * eventOccuredToUser. Upgraded or active accounts lock nothing; otherwise each lock type has
     * its own rule.
     */
    static public boolean checkLocks(LockType lockType, Context context)
    {
        if (Application.get().isReadOnly()) return false;

        CloudUploader uploader = CloudUploader.getInstance();
        UserPrefs prefs = Library.getDefaultUserPrefs();
        int localShotsCount = prefs.getInt("ShotsCount", 0);

        int shotsCountBlocker = Library.getABTestsPrefs().getInt("SHOTS_COUNT_BLOCKER", 0);
        if (shotsCountBlocker == 0) { shotsCountBlocker = Application.get().isMiniApp() ? MINI_APPS_SHOTS_BLOCKER : LITE_VERSION_SHOTS_BLOCKER; }

        if (localShotsCount >= shotsCountBlocker) {
            if (!uploader.eventOccuredToUser("USER_REACHED_HEAVY")) {
                EventLogger.logEvent("USER_REACHED_HEAVY");
                if (EventLogger.getFBLogger() != null) {
                    EventLogger.getFBLogger().logEvent("fb_mobile_add_to_cart");
                }
            }
        }
        else if (localShotsCount > shotsCountBlocker * 0.75 && !uploader.eventOccuredToUser("USER_APPROACH_HEAVY")) {
            EventLogger.logEvent("USER_APPROACH_HEAVY");
        }

        if (CloudUploader.isUpgraded()) return false;
        if (CloudUploader.isLoggedIn() && !CloudUploader.isExpired()) return false;

        if (lockType == LockType.SHOW_WATERMARK) return true;
        else if (lockType == LockType.SAVE_FULL_RES) return !Application.get().isMiniApp();
        else if (lockType == LockType.FILTERS) return false;
        else if (lockType == LockType.ADD_ALBUM) {
            // Mini apps lock adding albums purely by shot count.
            if (Application.get().isMiniApp()) return localShotsCount >= shotsCountBlocker;

            UserPrefs abTests = Library.getABTestsPrefs();
            int addShotsAfterDays = abTests.getInt("LOCK_ADD_AFTER_DAYS", 0);
            double now = iOSTime.getTimestampDouble();

            UserPrefs config = Library.getDefaultUserPrefs();
            double firstInstall = config.getDouble("FirstLaunchDate", now);
            // The timestamp difference divided by 86400 gives days; a missing FirstLaunchDate
            // defaults to now, giving 0 days.
            double daysSinceInstallation = (now - firstInstall) / 86400;

            // LOCK_ADD_AFTER_DAYS of -1000 locks by shots alone. A positive N locks only after
            // more than N days: with N = 3, 4.2 days and 12 of 10 shots lock. Zero and other
            // negatives leave ADD_ALBUM unlocked.
            if (addShotsAfterDays == -1000) {
                if (localShotsCount >= shotsCountBlocker) return true;
            }
            else if (addShotsAfterDays > 0) {
                if (daysSinceInstallation > addShotsAfterDays && localShotsCount >= shotsCountBlocker) return true;
            }
        }
        else if (lockType == LockType.SEND_ZIP) {
            return true;
        }
        else if (lockType == LockType.SHARE || lockType == LockType.SAVE) {
            if (localShotsCount >= shotsCountBlocker) return true;
        }
        else if (lockType == LockType.SLIDESHOW)  return true;
        else if (lockType == LockType.SORT)  return true;

        return false;
    }


    /**
     * True when either stored campaign string contains "no_onboard", ignoring case; missing values
     * default to empty, and exceptions give false.
     */
    public static boolean isAffiliateUser()
    {
        try
        {
            UserPrefs cloudPrefs = Library.getDefaultUserPrefs("Cloud");

            String afCampaign = cloudPrefs.getString("AppsFlyerCampaign", "");
            String campaignAttribution = cloudPrefs.getString("CampaignAttribution", "");
            if (afCampaign.toLowerCase().contains("no_onboard")) {
                return true;
            }
            if (campaignAttribution.toLowerCase().contains("no_onboard")) {
                return true;
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Shows the subscription terms full screen with privacy and terms link buttons. Any action the
     * memo reports dismisses the TERMS dialog.
     */
    public static void  showTerms(final FragmentActivity context)
    {
        EventLogger.logEvent("SUBSCRIBE_SHOW_TERMS");

        String templateTerms = "The Dordanor account offers the added features above through an auto-renewing subscription. The subscription will be charged to your credit card through your iTunes account. Your subscription will automatically renew unless canceled at least 24-hours before the end of the current period. Account will be charged for renewal within 24-hours prior to the end of the current period. You will not be able to cancel a subscription during the active period. Manage your subscriptions in your account.";
        String text2 = "If offered, if you choose to use our free trial, any unused portion of the free trial period will be forfeited when you purchase a subscription to that publication, where applicable.";

        String privacyUrl = "https://www.app.example/privacy-policy";
        String termsUrl = "https://www.app.example/terms-of-use";

        String memoText = String.format("{ \"Title\" : { \"Text\" : \"Terms\", \"ShowClose\" : \"YES\" }, \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Align\" : \"Left\"},{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Seperator\" }," +
                "{ \"Type\" : \"Button\", \"Style\" : \"item\", \"Color\" : \"TEXT_BODY\", \"Text\" : \"Privacy Policy\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"menu/privacy\", \"Link\" : \"%s\" }," +
                "{ \"Type\" : \"Button\", \"Style\" : \"item\", \"Color\" : \"TEXT_BODY\", \"Text\" : \"Terms of Use\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"menu/terms\", \"Link\" : \"%s\" } ] }", String.format("%s %s", StringsLocalizer.localize(templateTerms), StringsLocalizer.localize(text2)), privacyUrl, termsUrl);

        NataliTaliMemo memo = new NataliTaliMemo(context, memoText, new NataliTaliMemo.OnActionListener() {@Override public void onAction(String action) {
            DialogFragment frag = (DialogFragment) context.getSupportFragmentManager().findFragmentByTag("TERMS");
            frag.dismiss();
        }});

        PopupMessageDialogFragment.showFullScreen(context.getSupportFragmentManager(), memo, "TERMS");
    }

    /**
     * Offers a one-time plan with the store price. Without a loaded mOnetimeProduct it logs the
     * event and returns without showing anything. The button buys the one-time SKU for the current
     * origin through doBuy.
     */
    void startSwitchToOnetime()
    {
        EventLogger.logEvent("SUBSCRIBE_START_SWITCH_TO_ONETIME");

        if (mOnetimeProduct == null) return;

        String title = NataliTaliMemo.safeString(StringsLocalizer.localize("Switch to One-Time for {PRICE}"));
        String priceText = "-";

        try
        {
            String localizedPrice = mOnetimeProduct.getString("price_amount_micros");

            // Store prices come in micros: 29990000 becomes 29.99 and is formatted in the device
            // locale with the product's currency code; any failure leaves "-".
            double price = Double.parseDouble(localizedPrice) / 1_000_000.0;
            Currency currency = Currency.getInstance(mOnetimeProduct.getString("price_currency_code"));
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(currency);
            priceText = format.format(price);
        }
        catch (Exception e) { }

        title = title.replace("{PRICE}", StringsLocalizer.toLocalDigitis(priceText));

        String text = StringsLocalizer.localize(Application.get().getAssetsProvider().getSwitchToOneTimeString()) + "<brs>";
        // The plan description goes through PurchaseDialog.fixOnetimeLength before it is appended,
        // and <bs> markers in the text then become bold tags.
        text += PurchaseDialog.fixOnetimeLength("This plan is <b>valid for 5 years</b>, and supports up to <b>20k photos</b>.");
        text = text.replace("<bs>", "<b>").replace("</bs>", "</b>");

        PopupMessageDialogFragment.show(mFragmentManager, "DIALOG", Application.get().getAssetsProvider().getMainAppIcon(), "One-time", text, title, "Close", new View.OnClickListener() { @Override public void onClick(View v) {
            doBuy(Application.get().onetimeProductSKU(mOrigin, mOnBoardMode));
        }});
    }
}
