package com.dordanor.OnBoarding;

import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Controller;
import com.dordanor.Core.FileUtils;
import com.dordanor.GDPRForms;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VideoView;
import com.dordanor.WebViewController;

/**
 * Base of the first-launch tutorial. The subclass builds the pages and decides the flow; this
 * class holds the intro page's background video, the GDPR page, the terms link and the
 * "tutorial shown" mark that the main activity reads on start.
 */
public abstract class BaseOnBoardingController extends Controller
{
    /**
     * Default user prefs key, set to 1 once the tutorial has been left (or bypassed to login).
     */
    public static final String PREFS_TUTORIAL_SHOWN = "TutorialShown";

    private static final String INTRO_VIDEO = "howto_video.mp4";
    private static final String TERMS_URL = "https://www.app.example/terms-of-use";

    /**
     * True once the intro page has played its entrance animation, so a later visit shows it at
     * once.
     */
    protected boolean mVideoAlreadyPlayed;
    /**
     * The looping background video of the intro page, or null while that page is not shown.
     */
    protected VideoView mVideoView;

    public BaseOnBoardingController(BaseActivity activity)
    {
        super(activity);

        // The pages draw under the status and navigation bars; close() and the login shortcut
        // clear the overlay flag before leaving.
        setScreenOverlay(true);
        setStatusBarColor(Color.TRANSPARENT);
        setNavigationBarColor(Color.TRANSPARENT);
    }

    public abstract void startWithDemo();

    public abstract void close();

    public abstract void skip();

    /**
     * Moves to the next page; false when the move is refused.
     */
    protected abstract boolean onNextTapped();

    protected abstract void onStartOnboard();

    public void markTutorialShown()
    {
        UserPrefs prefs = Library.getDefaultUserPrefs();
        prefs.put(PREFS_TUTORIAL_SHOWN, 1);
        prefs.flush();
    }

    /**
     * Puts the looping intro video behind the first page's content. It starts paused; the page
     * resumes it once laid out.
     */
    protected void setupFirstPageBG(ConstraintLayout pageLayout)
    {
        pageLayout.setBackgroundColor(Color.BLACK);

        VideoView videoView = new VideoView(getActivity());
        videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        pageLayout.addView(videoView, 0, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        try
        {
            videoView.setup(Uri.parse("file://" + FileUtils.pathForAsset(INTRO_VIDEO, getActivity())), true);
            mVideoView = videoView;
        }
        catch (Exception e)
        {
            // Without its video the page keeps the plain black background.
            Log.e("OnBoarding", "Unable to load the intro video " + e.getMessage());
            pageLayout.removeView(videoView);
        }
    }

    /**
     * The consent form as a page. Agreeing stores the consent and moves on; "MORE" shows the
     * details over it.
     */
    protected void generateGDPRPage(FrameLayout pageContent)
    {
        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), GDPRForms.getGDPRForm(), new NataliTaliMemo.OnActionListener()
        {
            @Override
            public void onAction(String action)
            {
                if (action.equalsIgnoreCase("MORE"))
                {
                    GDPRForms.showGDPRInner(getActivity());
                }
                else if (action.equalsIgnoreCase("AGREE"))
                {
                    GDPRForms.markAccept();
                    onNextTapped();
                }
            }
        });

        memo.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        // The top padding leaves room for the back button placed over the page.
        memo.setPadding(0, UIUtils.getWindowTopMargin(getActivity()) + UIUtils.dpToPxi(56, getActivity()), 0, UIUtils.getNavBarHeight(getActivity()));
        pageContent.addView(memo, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        EventLogger.logEvent("GDPR_SHOW");
    }

    protected void onTerms()
    {
        WebViewController.showUrl(getActivity(), TERMS_URL);
    }

    /**
     * Stops and drops the intro video.
     */
    protected void removeVideos()
    {
        if (mVideoView != null)
        {
            mVideoView.teardown();
            mVideoView = null;
        }
    }

    /**
     * Leaving the tutorial, whichever way, counts as having shown it.
     */
    @Override
    public void willDisappear()
    {
        markTutorialShown();

        super.willDisappear();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mVideoView != null)
        {
            mVideoView.pause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mVideoView != null)
        {
            mVideoView.resume();
        }
    }
}
