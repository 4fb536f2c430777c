/*
 * Runs a paged onboarding flow inside one FrameLayout. Page 0 is a welcome screen with an animated
 * logo and quick-start and bundle-login links, page 1 a camera demo driven by tip memos and local
 * broadcasts, page 2 an account view, and page 3 a GDPR page. createView shows the first page.
 * onNextTapped, onBack and skip work out the target index, step past page 2 when
 * shouldSkipOnBoardBenefits says so, and then call switchToPage or close. switchToPage tears down
 * any video, builds a fresh page with skip and back buttons, and slides it over the previous one.
 * A timer reveals a hidden skip button after five seconds.
 */
package com.dordanor.OnBoarding;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.dordanor.Account.AccountController;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.CameraNew.CameraXDemoController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.ControllerStack;
import com.dordanor.GDPRForms;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ColorCircleDrawable;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnBoardingController extends BaseOnBoardingController
{
    /**
     * Keys into onboarding_texts.json: tagLine feeds the first page, and tips is an array indexed
     * by mCameraDemoStage whose entries hold Icon, Title, Text and Button.
     */
    private static final String KEY_TIPS = "tips";
    private static final String KEY_ICON = "Icon";
    private static final String KEY_TITLE = "Title";
    private static final String KEY_TAGLINE = "tagLine";
    private static final String KEY_TEXT = "Text";
    private static final String KEY_BUTTON = "Button";

    /**
     * Layout of the page now shown; switchToPage slides it out and removes it from the container
     * once a new page replaces it.
     */
    private FrameLayout mPageView;
    /**
     * Index of the shown page, set to -1 in createView before the first switchToPage call.
     */
    private int mActivePage;
    /**
     * Set to 2 in createView; onNextTapped and onBack step over this index when
     * shouldSkipOnBoardBenefits returns true.
     */
    private int mBenefitsPageIndex;
    private CallbackManager mFbCallbackManager;
    private AccountView mAccountView;
    private Timer mSkipBtnTimer;
    private Label mSkipBtn;
    /**
     * Set by startWithDemo before createView: the flow starts at page 1, ends after it, and close
     * pops this controller instead of replacing the stack.
     */
    private boolean mStartWithDemo;

    private CameraXDemoController mCameraController;
    private NataliTaliMemo       mCameraDemoMemo;
    /**
     * Indexes both the tips array and the video choice; reset to 0 in generateDemoPage and
     * incremented by the camera resume broadcast.
     */
    private int mCameraDemoStage;
    /**
     * Registered in playCameraVideo for every stage but the last; any older instance is
     * unregistered before a new one is made, and willDisappear unregisters both.
     */
    private BroadcastReceiver mCameraDoneReceiver;
    private BroadcastReceiver mCameraResumeReceiver;
    /**
     * Never null after construction: a parse failure leaves an empty object, so later lookups find
     * no keys instead of hitting a null field.
     */
    private JSONObject mTextsJson;
    /**
     * Kept so onActivityResult can forward results to the bundle-login dialog when no account view
     * exists; cleared on every page advance.
     */
    private AccountController mBundleLoginController;

    public OnBoardingController(BaseActivity activity, CallbackManager fbCallbackManager)
    {
        super(activity);

        mFbCallbackManager = fbCallbackManager;
        mSkipBtnTimer = null;
        String jsonLocation = "onboarding_texts.json";
        String strFromAsset = AssetsUtils.loadJsonFromAssets(activity, jsonLocation);

        try
        {
            mTextsJson = new JSONObject(strFromAsset);
        }
        catch (JSONException e)
        {
            mTextsJson = new JSONObject();
        }
    }

    /**
     * Can be called with no timer pending, in which case it returns at once; any exception from
     * cancel is swallowed and the field is still cleared.
     */
    public void stopSkipTimer()
    {
        if (mSkipBtnTimer == null)
            return;

        try
        {
            mSkipBtnTimer.cancel();
        }
        catch (Exception ex)
        {

        }

        mSkipBtnTimer = null;
    }

    /**
     * Cancels any pending reveal first, so at most one timer is live; after 5000 ms the task moves
     * to the UI thread, because the button may only be touched there.
     */
    public void startSkipTimer()
    {
        stopSkipTimer();
        mSkipBtnTimer = new Timer();
        mSkipBtnTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // If a camera transition is running when the timer fires, the button stays
                        // hidden and the timer is still dropped, so it will not reveal the button
                        // later.
                        boolean isTransitionRunning = mCameraController != null && mCameraController.isFancyAnimRunning();
                        if (mSkipBtn != null && !isTransitionRunning)
                        {
                            mSkipBtn.setVisibility(View.VISIBLE);
                        }
                        stopSkipTimer();
                    }
                });
            }
        }, 5 * 1000);
    }

    @Override
    public void startWithDemo()
    {
        mStartWithDemo = true;
    }

    @Override
    public void close()
    {
        removeVideos();
        stopSkipTimer();

        if (mAccountView != null)
        {
            mAccountView.onDestroy();
        }

        if (mStartWithDemo)
        {
            getControllerStack().pop();
        }
        else
        {
            EventLogger.logEvent("ONBOARD_COMPLETED");
            setScreenOverlay(false);

            getControllerStack().replaceAll(((BaseMainActivity)getActivity()).getStartingController(), ControllerStack.fadeTransition());
        }
    }

    /**
     * Results for request code 57005 that carry data go to the account view if one exists, else to
     * the bundle-login controller. A cancelled result shows the skip button at once instead of
     * waiting for the timer.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 57005
                && data != null)
        {
            if (mAccountView != null)
                mAccountView.onActivityResult(requestCode, resultCode, data);
            else if (mBundleLoginController != null)
                mBundleLoginController.onActivityResult(requestCode, resultCode, data);

            if (resultCode == Activity.RESULT_CANCELED)
            {
                if (mSkipBtn != null)
                {
                    mSkipBtn.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected boolean onNextTapped()
    {
        boolean isTransitionRunning = mCameraController != null && mCameraController.isFancyAnimRunning();
        if (isTransitionRunning)
            return false;

        stopSkipTimer();
        setStatusBarColor(Color.TRANSPARENT);

        // Page 3 is the last page unless one of the checks below ends the flow earlier.
        boolean isLastPage = mActivePage == 3;
        int nextPage = mActivePage + 1;
        mBundleLoginController = null;

        if (shouldSkipOnBoardBenefits())
        {
            if (nextPage == mBenefitsPageIndex)
            {
                nextPage++;
            }
        }

        // A flow that started at the demo ends right after the demo page.
        if ((mActivePage == 1) && mStartWithDemo)
        {
            isLastPage = true;
        }

        // Without a GDPR form to show, reaching index 3 finishes the flow instead of building page
        // 3.
        if (!GDPRForms.needToShowGDPRForm() && nextPage == 3)
        {
            isLastPage = true;
        }

        if (isLastPage)
        {
            close();
        }
        else
        {
            switchToPage(nextPage, (FrameLayout) getView());
        }

        return true;
    }

    @Override
    public boolean onBack()
    {
        boolean isTransitionRunning = mCameraController != null && mCameraController.isFancyAnimRunning();
        if (isTransitionRunning)
            return true;

        if (mActivePage == 0)
            return false;

        stopSkipTimer();
        setStatusBarColor(Color.TRANSPARENT);

        if (mActivePage == 1)
        {
            // The stage is logged 1-based, so stage 0 logs STAGE_1.
            EventLogger.logEvent("ONBOARD_BACK_STAGE_" + (mCameraDemoStage + 1));
        }

        if (mActivePage == mBenefitsPageIndex)
        {
            EventLogger.logEvent("ONBOARD_SHOW_BENEFITS_BACK");
        }

        int nextPage = mActivePage - 1;

        if (shouldSkipOnBoardBenefits())
        {
            if (nextPage == mBenefitsPageIndex)
            {
                nextPage--;
            }
        }

        // In demo-start mode page 0 is never shown, so stepping back onto it closes the flow.
        if (nextPage == 0 && mStartWithDemo)
        {
            this.close();
        }
        else
        {
            switchToPage(nextPage, (FrameLayout) getView());
        }

        return true;
    }

    /**
     * Leaves the flow directly for the account screen: videos stop, the overlay is cleared and the
     * tutorial is marked shown, so the remaining pages are never built.
     */
    private void goToLogin()
    {
        removeVideos();
        setScreenOverlay(false);
        markTutorialShown();

        BaseMainActivity mainActivity = (BaseMainActivity) getActivity();
        mainActivity.gotoAccountController("TAB", false);
    }

    /**
     * Shows an AccountController as a dialog fragment. Both a login and a cancel advance the flow
     * through onNextTapped; the controller is kept so onActivityResult can reach it.
     */
    protected void onBundleLogin()
    {
        EventLogger.logEvent("ONBOARD_BUNDLE_LOGIN");

        AccountController accountController = new AccountController(getActivity(), mFbCallbackManager);
        accountController.setOrigin("BUNDLE_LOGIN",false,true);
        accountController.setBundleLoginListener(new AccountController.BundleLoginListener()
        {
            @Override
            public void afterLogin()
            {
                onNextTapped();
            }

            @Override
            public void afterCancel()
            {
                onNextTapped();
            }
        });
        accountController.show(getActivity().getSupportFragmentManager(), "ACCOUNT");
        mBundleLoginController = accountController;
    }

    /**
     * Inflates onboarding_page1, fills its texts, wires the buttons, then fades and moves the
     * parts in after a short delay. The first visit plays the intro animation; later visits show
     * the final state at once.
     */
    private void generateVideoPage(final ViewGroup pageContent)
    {
        Context context = pageContent.getContext();
        ConstraintLayout constraintLayout = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.onboarding_page1, pageContent, false );
        Label startButton = constraintLayout.findViewById(R.id.start);
        startButton.setText(StringsLocalizer.Localize("Quick start"));
        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener is dropped on the first tap, so repeated taps cannot start the flow
                // twice.
                startButton.setOnClickListener(null);
                onStartOnboard();
            }
        });
        // Puts 65dp of horizontal padding on both sides and keeps the layout's own vertical
        // padding.
        int minWidth = UIUtils.dpToPxi(65, startButton.getContext());
        int yPadding = startButton.getPaddingTop();
        startButton.setPadding(minWidth, yPadding, minWidth, yPadding);

        Label tagLine = constraintLayout.findViewById(R.id.tagline);
        tagLine.setText(StyleGuide.formatString(getActivity(), StringsLocalizer.localize(mTextsJson.optString(KEY_TAGLINE))));

        Label appname = constraintLayout.findViewById(R.id.appname);
        appname.setText(Application.getLocalizedName());

        // In right-to-left languages the start button, app name and bundle link are detached from
        // the start edge and pinned to the end edge.
        if (StyleGuide.isRTLLanguage())
        {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.clear(R.id.start, ConstraintSet.START);
            constraintSet.connect(R.id.start, ConstraintSet.END, constraintLayout.getId(), ConstraintSet.END);
            constraintSet.clear(R.id.appname, ConstraintSet.START);
            constraintSet.connect(R.id.appname, ConstraintSet.END, constraintLayout.getId(), ConstraintSet.END);
            constraintSet.clear(R.id.bundle_login, ConstraintSet.START);
            constraintSet.connect(R.id.bundle_login, ConstraintSet.END, constraintLayout.getId(), ConstraintSet.END);
            constraintSet.applyTo(constraintLayout);
        }
        // The second phrase is wrapped in <u> markup, which StyleGuide.formatString renders as an
        // underline.
        String bundleLoginText = String.format("%s <u>%s</u>",
                StringsLocalizer.localize("Got the scanning suite?"),
                StringsLocalizer.localize("Log in here."));
        TextView bundleTextLabel = constraintLayout.findViewById(R.id.bundle_login);

        bundleTextLabel.setText(StyleGuide.formatString(context, bundleLoginText,"", Color.WHITE));
        bundleTextLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBundleLogin();
            }
        });

        // Mini apps hide this link and, further down, the logo.
        if (Application.get().isMiniApp())
            bundleTextLabel.setVisibility(View.GONE);

        TextView footer = constraintLayout.findViewById(R.id.footer_text);

        String footerText = StringsLocalizer.localize("By entering I agree to the <u>terms of use</u> and acknowledge the use of some diagnostic information anonymously");
        footer.setText(StyleGuide.formatString(context, footerText, "s", -1));
        footer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onTerms();
            }
        });

        View footerContainer = constraintLayout.findViewById(R.id.footer);
        // Bottom padding equal to the navigation bar height keeps the footer above that bar.
        footerContainer.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));

        int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
        DrawableView logo = constraintLayout.findViewById(R.id.logo);
        ConstraintLayout.LayoutParams logoLP = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        logo.setDrawable(IconFactory.getIconDrawable("elements/onboarding1", Color.WHITE));

        logo.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Raises the logo by a third of the screen height, using integer division first; for a
        // 2000 px screen that is -666 px.
        float logoTranslateY = -screenHeight / 3;

        logo.setVisibility(Application.get().isMiniApp() ? View.GONE : View.VISIBLE);

        pageContent.addView(constraintLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        setupFirstPageBG(constraintLayout);

        // On a return visit the logo is placed at its final position right away.
        if (mVideoAlreadyPlayed)
        {
            logo.setTranslationY(logoTranslateY);
        }

        // Waits 300 ms before resuming the video and revealing the page. On the first visit the
        // logo shrinks from 1.2 to 1 while rising over 1000 ms, the tagline and app name fade in
        // after 1000 ms, and a further runLater at 1200 ms fades in the start button and the
        // bundle link with their own delays.
        Promise.runLater(300, new Runnable()
        {
            @Override
            public void run()
            {
                if (mVideoView != null)
                {
                    mVideoView.resume();
                }

                if (mVideoAlreadyPlayed)
                {
                    startButton.animate().alpha(1).setDuration(0).setStartDelay(0);
                    tagLine.animate().alpha(1).setDuration(0).setStartDelay(0);
                    bundleTextLabel.animate().alpha(1).setDuration(0).setStartDelay(0);
                    appname.animate().alpha(1).setDuration(0).setStartDelay(0);

                    if (mVideoView != null)
                    {
                        mVideoView.setBackgroundColor(Color.BLACK);
                    }
                }
                else
                {
                    logo.setScaleX(1.2f);
                    logo.setScaleY(1.2f);

                    logo.animate().scaleX(1).scaleY(1).translationY(logoTranslateY).setDuration(1000).start();

                    tagLine.animate().setDuration(400).setStartDelay(1000).alpha(1).start();
                    appname.animate().setDuration(400).setStartDelay(1000).alpha(1).start();
                    Promise.runLater(1200, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startButton.animate().alpha(1).setDuration(1000).setStartDelay(500);
                            bundleTextLabel.animate().setDuration(400).setStartDelay(1000).alpha(1).start();
                        }
                    });
                }

                // Marks the intro as played, so re-entering page 0 takes the instant path.
                mVideoAlreadyPlayed = true;

            }
        });
    }

    @Override
    protected void onStartOnboard()
    {
        EventLogger.logEvent("ONBOARD_QUICK_START");

        boolean showDemo = CloudUploader.getInstance().getInstallAttribution() != null ?
                CloudUploader.getInstance().getInstallAttribution().contains("landing-page") : false;

        if (showDemo)
        {
            goToLogin();
        }
        else
        {
            onNextTapped();
        }
    }

    /**
     * Stage 0 uses DemoPhone.mp4 and every later stage DemoPhone2.mp4; it does nothing when no
     * camera controller exists.
     */
    private void prepareCameraVideo()
    {
        String videoName = mCameraDemoStage != 0 ? "DemoPhone2.mp4" : "DemoPhone.mp4";
        if (mCameraController != null)
        {
            mCameraController.prepareVideo(videoName);
        }
    }

    /**
     * Shows the memo for the current stage. If the tips array is missing or has no entry at this
     * index, it logs and returns without showing a memo or registering receivers.
     */
    private void playCameraVideo(final ViewGroup pageContent)
    {
        Log.d("OnBoarding", "playCameraVideo for stage: " + mCameraDemoStage);

        JSONObject tipJson = null;
        try
        {
            JSONArray tipsJsonArr = mTextsJson.getJSONArray(KEY_TIPS);
            tipJson = tipsJsonArr.getJSONObject(mCameraDemoStage);
        }
        catch (JSONException e)
        {
            Log.e("OnBoarding", "Unable to load onboarding tips " + e.getMessage());
        }

        if (tipJson == null)
        {
            return;
        }

        // The skip timer is halted while a memo is up; the memo action restarts it when the video
        // plays.
        stopSkipTimer();
        // Fills the memo template from the tip's icon, title, text lines and button label.
        String memoJsonStr = AssetsUtils.loadJsonFromAssets(getActivity(),"memos/onboard_overlay.json",
                tipJson.optString(KEY_ICON), tipJson.optString(KEY_TITLE), AssetsUtils.extractStringArrFromJson(tipJson, KEY_TEXT), tipJson.optString(KEY_BUTTON));

        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), memoJsonStr, new NataliTaliMemo.OnActionListener()
        {
            @Override
            public void onAction(String action)
            {
                // On the final stage, equal to demoStageCount, the memo button advances the flow.
                // On any earlier stage it logs the 1-based stage, removes the memo, restarts the
                // skip timer and plays the video.
                if(mCameraController == null)
                {
                    Log.w("OnBoarding", "Memo action, but no camera controller");
                    return;
                }

                mCameraController.setDemoStage(mCameraDemoStage);
                setStatusBarColor(Color.TRANSPARENT);
                if (mCameraDemoStage == Application.get().getResources().getInteger(R.integer.demoStageCount))
                {
                    onNextTapped();
                }
                else
                {
                    EventLogger.logEvent("ONBOARD_SHOW_ME_STAGE_" + (mCameraDemoStage + 1));
                    pageContent.removeView(mCameraDemoMemo);
                    startSkipTimer();
                    mCameraDemoMemo = null;
                    mCameraController.playVideo();
                }
            }
        });

        mCameraDemoMemo = memo;
        int padding = (int)getActivity().getResources().getDimension(R.dimen.default_margin);
        memo.setPadding(padding, 0, padding, 0);
        memo.setBackgroundColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        memo.setClickable(false);

        // Index 1 places the memo just above the camera view at index 0 and below the skip and
        // back buttons that switchToPage adds afterwards.
        pageContent.addView(memo, 1);
        setStatusBarColor(StyleGuide.COLOR.POPUP_BACKGROUND);

        if (mCameraDemoStage == 1)
        {
            EventLogger.logEvent("ONBOARD_DEMO_STAGE_2");
        }
        // The final stage registers no receivers, so no further memo follows it. Earlier stages
        // listen for CameraDone, which shows the next memo, and for CameraResume, which advances
        // the stage and prepares the next video.
        if (mCameraDemoStage == Application.get().getResources().getInteger(R.integer.demoStageCount))
        {
            EventLogger.logEvent("ONBOARD_DEMO_STAGE_3");
        } else
        {
            if (mCameraDoneReceiver != null)
            {
                LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraDoneReceiver);
            }
            mCameraDoneReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Unregisters itself before re-entering playCameraVideo, which registers a new
                    // receiver.
                    LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraDoneReceiver);

                    playCameraVideo(pageContent);
                }
            };
            LocalBroadcastManager.getInstance(Application.get()).registerReceiver(
                    mCameraDoneReceiver,
                    new IntentFilter("CameraXActivity.CameraDone"));

            if (mCameraResumeReceiver != null)
            {
                LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(
                        mCameraResumeReceiver);
            }
            mCameraResumeReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Each resume receiver acts once, so the stage grows by exactly one per resume
                    // broadcast.
                    LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(this);
                    mCameraDemoStage++;
                    prepareCameraVideo();
                }
            };
            LocalBroadcastManager.getInstance(Application.get()).registerReceiver(
                    mCameraResumeReceiver,
                    new IntentFilter("CameraFancyAnimationView.CameraResume"));
        }
    }

    /**
     * Creates a camera controller if needed and resets the stage to 0. Because switchToPage calls
     * removeVideos first, the controller is normally new. The first video is prepared before the
     * first memo is shown.
     */
    private void generateDemoPage(final ViewGroup pageContent)
    {
        if (mCameraController == null)
        {
            mCameraController = new CameraXDemoController(getActivity());
        }
        mCameraDemoStage = 0;

        pageContent.addView(mCameraController.getView());
        mCameraController.getView().setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mCameraController.onGrantedPermissions(false);
        prepareCameraVideo();
        playCameraVideo(pageContent);
    }

    /**
     * The account view is kept in mAccountView so close, onActivityResult and the skip dialog's
     * second button can reach it.
     */
    private void generateBenefitsPage(final ViewGroup pageContent)
    {
        AccountView accountView = new AccountView(getActivity(), CloudUploader.getInstance(), mFbCallbackManager, true, null);
        accountView.setOrigin("ONBOARD", true, false);
        accountView.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));
        pageContent.addView(accountView);
        accountView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mAccountView = accountView;

        EventLogger.logEvent("ONBOARD_SHOW_BENEFITS");
    }

    @Override
    protected void removeVideos()
    {
        if (mCameraController != null)
        {
            mCameraController.stopVideo();
            mCameraController.onDestroy();
            mCameraController = null;
        }

        super.removeVideos();
    }

    @Override
    public void skip()
    {
        final Label skipBtn = mSkipBtn;

        if (mActivePage == 2)
        {
            if (Library.getDefaultUserPrefs("Cloud").getJSONObject("OldAccountInfo") != null)
            {
                boolean res = onNextTapped();
                EventLogger.logEvent("OLDACCOUNT_LOGIN_SKIP");
                if (res)
                {
                    skipBtn.setOnClickListener(null);
                }
            }
            else
            {
                EventLogger.logEvent("ONBOARD_SHOW_BENEFITS_SKIP");
                String msg = StringsLocalizer.localize("You are about to use the app\u2019s free (basic) version.");
                msg += "\n\n";
                msg += StringsLocalizer.localize("You can always subscribe later.");
                PopupMessageDialogFragment.show(getActivity().getSupportFragmentManager(), Application.get().getAssetsProvider().getMainAppIcon(), "Subscribing is optional", msg, "Got it", "Upgrade now", new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                boolean res = onNextTapped();
                                if (res)
                                {
                                    skipBtn.setOnClickListener(null);
                                }
                            }
                        },
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                if (mAccountView != null)
                                {
                                    mAccountView.scrollToTop();
                                }
                            }
                        });
            }
        }
        else
        {
            if (mActivePage == 1)
            {
                EventLogger.logEvent("ONBOARD_DEMO_SKIP");
            }

            boolean res = onNextTapped();
            if (res)
            {
                skipBtn.setOnClickListener(null);
            }
        }
    }

    /**
     * Returns true if any of five conditions holds: the user pref NoShowBenefits is 1, the A/B
     * flag is 1, the user is an affiliate, the user is logged in, or a bundle-upgraded user is in
     * a mini app.
     */
    private boolean shouldSkipOnBoardBenefits()
    {
        int skipOnboardSubscribeFlag = 0;
        skipOnboardSubscribeFlag = Library.getABTestsPrefs().getInt("ONBOARD_SKIP_SUBSCRIBE", 0);

        int skipOnboardSubscribe = Library.getDefaultUserPrefs().getInt("NoShowBenefits", 0);
        if (skipOnboardSubscribe == 1)
        {
            return true;
        }

        if (skipOnboardSubscribeFlag == 1)
        {
            return true;
        }

        if (AccountView.isAffiliateUser())
        {
            return true;
        }

        if (CloudUploader.isLoggedIn())
        {
            return true;
        }

        return (CloudUploader.isBundleUpgraded() && Application.get().isMiniApp());
    }

    /**
     * Back-button left margin is 15 times scaledDensity; at a scaledDensity of 3 that is 45 px.
     * The page builders sit in separate if blocks, so an index outside 0 to 3 yields an empty page
     * that still gets the back button.
     */
    private void switchToPage(int page, final FrameLayout view)
    {
        int space50percent = (int)(getActivity().getResources().getDisplayMetrics().scaledDensity * 15);

        removeVideos();
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (page == 0)
        {
            generateVideoPage(layout);
        }
        if (page == 1)
        {
            EventLogger.logEvent("ONBOARD_DEMO");
            generateDemoPage(layout);
        }
        if (page == 3)
        {
            generateGDPRPage(layout);
        }
        if (page == 2)
        {
            generateBenefitsPage(layout);
        }

        // Skip and back buttons measure 56dp less two 10dp margins, which is 36dp.
        int skipBtnWidth = UIUtils.dpToPxi(56, getActivity());
        final int margin = UIUtils.dpToPxi(10,getActivity());
        skipBtnWidth -= margin*2;

        // Only the demo and account pages get a skip button, placed top-right below the window's
        // top margin.
        if (page == 1 || page == 2)
        {
            Label skipBtn = new Label(getActivity());
            skipBtn.setText(StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Skip"), "regular", Color.WHITE));
            skipBtn.setColor(Color.WHITE);
            FrameLayout.LayoutParams skipLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,skipBtnWidth, Gravity.RIGHT | Gravity.TOP);
            skipLP.setMargins(margin, UIUtils.getWindowTopMargin(getActivity()) + margin, margin, margin);
            skipBtn.setLayoutParams(skipLP);
            int space = (int) (getActivity().getResources().getDimension(R.dimen.big_space));
            skipBtn.setPadding(space, 0, space, 0);
            skipBtn.setGravity(Gravity.CENTER);
            Drawable background = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_rectangle).mutate();
            UIUtils.setColorToDrawable(background, StyleGuide.COLOR.BLACK_TRANSPARENT);
            skipBtn.setBackground(UIUtils.createRippleBackground(background, false));
            skipBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    skip();
                }
            });

            mSkipBtn = skipBtn;
            layout.addView(skipBtn);
            // In the normal flow the skip button starts hidden on the demo page until the user has
            // reached ONBOARD_DEMO_STAGE_3 once, and on page 2 when the A/B flag disables
            // skipping. startSkipTimer later reveals it; otherwise it shows at once.
            if (!mStartWithDemo)
            {
                boolean missedDemo = false;
                if (page == 1)
                {
                    missedDemo = !CloudUploader.getInstance().eventOccuredToUser("ONBOARD_DEMO_STAGE_3") ;
                }
                if (page == 2)
                {
                    missedDemo = Library.getABTestsPrefs().getInt("ONBOARD_DISABLE_SKIP_SUBSCRIBE", 0) == 1;
                }

                if (missedDemo)
                {
                    try
                    {
                        mSkipBtn.setVisibility(View.INVISIBLE);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        // Every page after page 0 gets a back button at the top-left that calls onBack.
        if (page > 0)
        {
            DrawableView backBtn = new DrawableView(getActivity());
            backBtn.setDrawable(IconFactory.getIconDrawable("navigation/back_circle", Color.WHITE));
            backBtn.setScaleType(UIUtils.ScaleType.Center);

            FrameLayout.LayoutParams backLP = new FrameLayout.LayoutParams(skipBtnWidth,skipBtnWidth, Gravity.LEFT | Gravity.TOP);
            backLP.setMargins(margin, UIUtils.getWindowTopMargin(getActivity()) + margin, margin, margin);
            backLP.leftMargin = space50percent;

            backBtn.setLayoutParams(backLP);
            backBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onBack();
                }
            });
            layout.addView(backBtn);
            backBtn.setBackground(UIUtils.createRippleBackground(new ColorCircleDrawable(StyleGuide.COLOR.BLACK_TRANSPARENT),false));
        }

        view.addView(layout);

        // Going forward, the new page enters from the right edge while the old one moves a quarter
        // width left. Going back, the old page is raised above the new one and slides out to the
        // right. At a width of 1080, a forward step starts the new page at 1080 and moves the old
        // one to -270; the old page is removed after 300 ms.
        if (mPageView != null)
        {
            if (page < mActivePage)
            {
                view.bringChildToFront(mPageView);
            }
            layout.setTranslationX(page >= mActivePage ? view.getWidth() : -view.getWidth() / 4);
            final FrameLayout oldPage = mPageView;
            oldPage.animate().
                    translationX(page >= mActivePage ? -view.getWidth() / 4 : view.getWidth()).
                    setDuration(300).
                    withEndAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            view.removeView(oldPage);
                        }
                    }).
                    start();
            layout.animate().
                    translationX(0).
                    setDuration(300).
                    start();
        }

        // Updated only after the slide direction was chosen, since those checks compare against
        // the previous page.
        mActivePage = page;
        mPageView = layout;
    }

    @Override
    protected View createView()
    {
        final FrameLayout view = new FrameLayout(getActivity());
        view.setPadding(0, 0, 0, 0);

        mBenefitsPageIndex = 2;

        mActivePage = -1;
        if (mStartWithDemo)
        {
            switchToPage(1, view);
        }
        else
        {
            switchToPage(0, view);
        }
        return view;
    }

    @Override
    public void willDisappear()
    {
        super.willDisappear();

        if (mCameraDoneReceiver != null)
            LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraDoneReceiver);

        if (mCameraResumeReceiver!=null)
            LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraResumeReceiver);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mCameraController != null)
        {
            mCameraController.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mCameraController != null)
        {
            mCameraController.onResume();
        }
    }
}
