/*
 * Runs the camera capture screen: a live preview (a camera texture view, or a video view in demo
 * mode) between a white toolbar and a bottom strip holding the shutter button, with overlays for
 * the shutter flash, a capture indicator, a "tap and hold" hint, a shake warning, optional side
 * strips for negative film and an optional backlight search hint. onMeasure sizes the preview to a
 * 3:4 width-to-height ratio and decides full-screen mode, and onLayout and onSizeChanged then
 * place every child through layoutChildren. Pressing the shutter asks the Callback to prepare and
 * take a picture, releasing asks it to abort, and onSnapshotTaken, called from outside, flashes
 * the overlay and forwards to the Callback. A Callback must be set before the shutter is released
 * or a snapshot is reported, because onTouchUp and onSnapshotTaken call it directly.
 */
package com.dordanor.Camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VideoView;
import com.dordanor.base.R;

import java.util.ArrayList;

public class CameraLiveView extends BaseLayout {
    /**
     * Upper and lower bounds, in dp, for the bottom strip's height when it is not full screen;
     * onMeasure clamps the space left under the preview into this range.
     */
    private static final float BOTTOM_STRIP_MAX_HEIGHT_DP = 140.0f;
    private static final float BOTTOM_STRIP_MIN_HEIGHT_DP = 96.0f;
    private final View mTextureView;
    private final Toolbar mToolbar;
    private final BottomStripView mBottomStrip;
    private final View mShutterOverlayView;
    private final DrawableView mCaptureIndicator;
    /**
     * The indicator's state follows the press cycle: Processing when a capture starts on touch
     * down, Finishing when a snapshot arrives, Off when the capture is aborted on release.
     */
    private final CaptureIndicatorDrawable mCaptureIndicatorDrawable = new CaptureIndicatorDrawable();
    private final Label mDoneButton;
    private final DrawableView mCloseBtn;
    private final ObjectAnimator mShutterAnimation;
    /**
     * Cleared on each touch down and set by onSnapshotTaken, so on touch up it tells whether the
     * press produced a picture and the hint need not be shown again.
     */
    private boolean mTookPictureInRecentTap;
    /**
     * Recomputed on every measure pass and read by layoutChildren to choose between full-view and
     * between-bars placement.
     */
    private boolean mIsFullScreen;
    /**
     * Guards showShutterHint and hideShutterHint so repeated calls neither stack arrow animations
     * nor re-run a fade that already happened.
     */
    private boolean mShutterHintVisible;
    private View mFancyAnimationView;
    private View mOverlayView;
    private LinearLayout mHintLabel;
    private DrawableView mHintArrow;
    private ObjectAnimator mHintArrowAnimation;
    private Callback mCallback;
    private View mShakeWarningIcon;
    private View mShakeWarningView;
    /**
     * The delayed hint from scheduleShutterHint; kept so that a new schedule can cancel the
     * previous one instead of showing the hint twice.
     */
    private Promise mPendingShowHint;
    private boolean mIsNegative;
    private boolean mDemoMode;
    /**
     * Created only for negative scanning; layoutChildren covers the outer 15% of each side of the
     * preview with them.
     */
    private View mBlackStripView1;
    private View mBlackStripView2;
    private Label mDemoStageLabel;
    /**
     * Read once from resources at construction; setDemoStage shows the stage label only when this
     * is greater than one.
     */
    private int mDemoStageCount = Application.get().getResources().getInteger(R.integer.demoStageCount);
    private int mDemoStage;
    private ObjectAnimator mDemoShutterAnimation;
    private View mWhiteBgLabel;
    private double mLookForBgStartTime;

    public CameraLiveView(Context context, boolean demoMode, boolean isNegative) {
        super(context);
        setWillNotDraw(true);
        mDemoMode = demoMode;
        mIsNegative = isNegative;
        // Live mode shows the camera feed in a portrait texture view, with a negative filter when
        // scanning negatives; demo mode plays video in its place.
        if (!demoMode) {
            PortraitTextureView textureView;
            mTextureView = textureView = new PortraitTextureView(context);
            if (isNegative) {
                textureView.setNegativeFilter();
            }
        } else {
            mTextureView = new VideoView(context);
        }
        addView(mTextureView);

        if (isNegative) {
            mBlackStripView1 = new View(context);
            mBlackStripView2 = new View(context);
            mBlackStripView1.setBackgroundColor(StyleGuide.COLOR.BLACK_TRANSPARENT);
            mBlackStripView2.setBackgroundColor(StyleGuide.COLOR.BLACK_TRANSPARENT);
            addView(mBlackStripView1);
            addView(mBlackStripView2);
        }

        // Black flash layer kept GONE at alpha 0 between shots; performShutterAnimation makes it
        // visible and the end listener hides it again, so it never blocks the preview while idle.
        mShutterOverlayView = new View(context);
        mShutterOverlayView.setBackgroundColor(0xFF000000);
        mShutterOverlayView.setWillNotDraw(true);
        mShutterOverlayView.setVisibility(View.GONE);
        mShutterOverlayView.setAlpha(0);
        addView(mShutterOverlayView);
        // ObjectAnimator finds the overlay's setAlpha(float) method by the name "alpha", so the
        // string must match it. performShutterAnimation replaces these values before each start.
        mShutterAnimation = ObjectAnimator.ofFloat(mShutterOverlayView, "alpha", 0.0f, 0.8f, 0.0f);
        // 320 ms for the whole fade in and out.
        mShutterAnimation.setDuration(320);
        mShutterAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            // Hides the overlay when the flash finishes; an Android animator also reports end
            // after a cancel, which performShutterAnimation relies on ordering around.
            @Override
            public void onAnimationEnd(Animator animator) {
                mShutterOverlayView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        mCaptureIndicator = new DrawableView(context);
        mCaptureIndicator.setDrawable(mCaptureIndicatorDrawable);
        addView(mCaptureIndicator);

        createHintLabel();
        createShakeWarningView();

        mBottomStrip = new BottomStripView(context, mDemoMode);
        addView(mBottomStrip);

        // In demo mode the capture button pulses between 100% and 110% scale, reversing every 800
        // ms without end; showShutterHint starts the pulse and hideShutterHint cancels it.
        if (mDemoMode) {
            PropertyValuesHolder scaleY = PropertyValuesHolder
                    .ofFloat("scaleY", 1f, 1.1f);
            PropertyValuesHolder scaleX = PropertyValuesHolder
                    .ofFloat("scaleX", 1f, 1.1f);
            mDemoShutterAnimation = ObjectAnimator.ofPropertyValuesHolder(getBottomStrip().getCaptureButton(), scaleX, scaleY);
            mDemoShutterAnimation.setRepeatCount(ObjectAnimator.INFINITE);
            mDemoShutterAnimation.setRepeatMode(ObjectAnimator.REVERSE);
            mDemoShutterAnimation.setDuration(800);
        }

        mBottomStrip.getCaptureButton().setInteractionListener(new ShutterButton.InteractionListener() {
            @Override
            public void onTouchDown() {
                // A press means the user found the shutter, so the hint fades out before the
                // capture starts.
                hideShutterHint();
                // Cancelling the pulse can leave the button partly scaled, so the scale is reset
                // to 1 here.
                if (mDemoMode) {
                    getBottomStrip().getCaptureButton().setScaleX(1);
                    getBottomStrip().getCaptureButton().setScaleY(1);
                }
                mTookPictureInRecentTap = false;
                if (mCallback != null) {
                    // The picture is taken only if the Callback reports it is ready; otherwise
                    // nothing is started and the indicator stays as it was.
                    if (mCallback.prepareCapture()) {
                        mCallback.takePicture();
                        mCaptureIndicatorDrawable.setIndicatorState(CaptureIndicatorDrawable.State.Processing, true);
                    } else {
                        Log.w("CameraLiveView", "Capture not prepared");
                    }
                }
            }

            @Override
            public void onTouchUp() {
                // abortCapture returning true means a capture was cut short by the release; if no
                // snapshot arrived during this press, the hint reappears to remind the user to
                // hold, and the indicator goes off.
                if (mCallback.abortCapture()) {
                    if (!mTookPictureInRecentTap) {
                        showShutterHint();
                    }
                    mCaptureIndicatorDrawable.setIndicatorState(CaptureIndicatorDrawable.State.Off, true);
                }
            }
        });

        mToolbar = new Toolbar(context);
        addView(mToolbar);
        mToolbar.setElevation(0);
        mToolbar.setBackgroundColor(Color.WHITE);

        // One shared params object for both toolbar buttons: content width and the toolbar's full
        // height.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        DrawableView closeBtn = DrawableView.createCloseButton(getContext(), StyleGuide.COLOR.TITLE);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing pops the current controller, and does nothing when no controller stack
                // is found.
                ControllerStack controllerStack = getControllerStack();
                if (controllerStack != null) {
                    controllerStack.pop();
                }
            }
        });
        closeBtn.setLayoutParams(layoutParams);

        DrawableView helpBtn = new DrawableView(context);
        Drawable imageDrawable = IconFactory.getIconDrawable("menu/help", StyleGuide.COLOR.TITLE);
        helpBtn.setDrawable(imageDrawable);
        helpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help screen casts the context to BaseActivity, so this view must be created
                // with a BaseActivity context.
                CameraTipsController cameraTipsController = new CameraTipsController((BaseActivity) getContext());
                PopupMessageController.showFullScreen((BaseActivity) getContext(), cameraTipsController);
            }
        });
        helpBtn.setLayoutParams(layoutParams);

        mCloseBtn = closeBtn;
        // Two 20 dp spacers, placed after the close button and after the help button.
        View leftViewBuffer1 = new View(context);
        leftViewBuffer1.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.dpToPxi(20, context), ViewGroup.LayoutParams.MATCH_PARENT));
        View leftViewBuffer2 = new View(context);
        leftViewBuffer2.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.dpToPxi(20, context), ViewGroup.LayoutParams.MATCH_PARENT));

        // Order on the left of the toolbar: close, spacer, help, spacer; setRotation later turns
        // every view in this list.
        ArrayList<View> leftViews = new ArrayList<>();
        leftViews.add(mCloseBtn);
        leftViews.add(leftViewBuffer1);
        leftViews.add(helpBtn);
        leftViews.add(leftViewBuffer2);

        // Done button
        mDoneButton = new Label(getContext());
        mDoneButton.setText(StringsLocalizer.localize("Done"));
        mDoneButton.setStyle(StyleGuide.Style.ITEM);
        mDoneButton.setColor(Color.WHITE);
        mDoneButton.setGravity(Gravity.CENTER);
        // Done starts disabled; showDoneButton and hideDoneButton switch it and the close button
        // in opposite directions.
        mDoneButton.setEnabled(false);

        // Ripple over a rounded rectangle, tinted through the button_bg color state list so the
        // background follows the button's state.
        RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK), getContext().getDrawable(R.drawable.colored_rounded_rectangle), null);
        rippleDrawable.setTintList(context.getResources().getColorStateList(R.color.button_bg));
        mDoneButton.setBackground(rippleDrawable);

        int dp8 = UIUtils.dpToPxi(8, getContext());
        // 16 dp horizontal and 8 dp vertical padding, both derived from one 8 dp unit.
        mDoneButton.setPadding(dp8 * 2, dp8, dp8 * 2, dp8);
        // A 3 dp rounded outline with clipping keeps the ripple inside the rounded corners.
        mDoneButton.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIUtils.dpToPx(3, view.getContext()));
            }
        });
        mDoneButton.setClipToOutline(true);

        // In live mode the toolbar holds close, help and Done; in demo mode it holds only the
        // centered stage label, though the close and Done views still exist and are reachable
        // through their getters.
        if (!mDemoMode) {
            mToolbar.setLeftViews(leftViews);
            mToolbar.setRightView(mDoneButton);
        } else {
            mDemoStageLabel = new Label(getContext());
            mDemoStageLabel.setStyle(StyleGuide.Style.H5);
            mDemoStageLabel.setColor(StyleGuide.COLOR.PRIMARY);
            mToolbar.setCenterView(mDemoStageLabel);
        }
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Builds the shutter hint, a column with text above a down arrow on a dark-to-clear gradient,
     * starting invisible at alpha 0; layoutChildren pins its bottom to the bottom of the visible
     * preview.
     */
    private void createHintLabel() {
        mHintLabel = new LinearLayout(getContext());
        mHintLabel.setOrientation(LinearLayout.VERTICAL);

        Label label = new Label(getContext());
        label.setColor(0xFFFFFFFF);
        label.setGravity(Gravity.CENTER);
        label.setText(StringsLocalizer.Localize("Tap and hold to take photo."));
        label.setStyle(StyleGuide.Style.H4);
        int px14 = UIUtils.dpToPxi(14, getContext());
        // Top padding is six 14 dp units, 84 dp, which leaves room for the gradient above the
        // text.
        label.setPadding(px14, px14 * 6, px14, 0);
        label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHintLabel.addView(label);

        DrawableView imageView = new DrawableView(getContext());
        imageView.setDrawable(IconFactory.getIconDrawable("camera/arrow_down", 0xFFFFFFFF));
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setPadding(0, px14 / 2, 0, (int) (1.5f * px14));
        mHintLabel.addView(imageView);
        mHintArrow = imageView;

        // Gradient runs from translucent black at the bottom to fully transparent at the top, so
        // white text stays readable over a bright preview.
        int[] colors = new int[] {
                0x50000000,
                0x00000000,
        };
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        mHintLabel.setAlpha(0);
        mHintLabel.setBackground(gd);
        addView(mHintLabel);
    }

    /**
     * Builds the backlight search hint from a layout description passed to NataliTaliMemo, using
     * two stacked copies that differ only in text color.
     */
    private void createSearchBacklightHint() {
        mLookForBgStartTime = iOSTime.getTimestampDouble();

        String demo1 = "{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Icon\", \"Color\" : \"TEXT_BODY\", \"Icon\" : \"main/backlight\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Color\" : \"TEXT_BODY\", \"Style\" : \"h5\", \"Text\" : \"Searching for a backlight source\" }, { \"Type\" : \"BigSpace\" } ] }";

        // The second copy swaps the TEXT_BODY color for WHITE; the pattern has no regex
        // metacharacters, so replaceAll acts as a plain text substitution.
        String demo2 = demo1.replaceAll("TEXT_BODY", "WHITE");

        FrameLayout container = new FrameLayout(getContext());
        mWhiteBgLabel = container;
        // The container is what onMeasure and layoutChildren size over the preview, and
        // onBacklightDetected removes it.
        addView(container);

        NataliTaliMemo nataliTaliMemo1 = new NataliTaliMemo(getContext(), demo1, null);
        nataliTaliMemo1.setBackgroundColor(Color.TRANSPARENT);
        nataliTaliMemo1.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        NataliTaliMemo nataliTaliMemoAnim = new NataliTaliMemo(getContext(), demo2, null);
        nataliTaliMemoAnim.setBackgroundColor(Color.TRANSPARENT);
        nataliTaliMemoAnim.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nataliTaliMemoAnim.setAlpha(1f);

        container.addView(nataliTaliMemo1);
        container.addView(nataliTaliMemoAnim);

        // The white copy on top fades between alpha 0 and 1 every second and reverses endlessly,
        // so the text appears to blink between the two colors.
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(1000);
        animation.setRepeatMode(AlphaAnimation.REVERSE);
        animation.setRepeatCount(AlphaAnimation.INFINITE);

        nataliTaliMemoAnim.startAnimation(animation);
    }

    /**
     * Builds the "Keep device still" row of icon and label on the same gradient as the hint,
     * starting at alpha 0; layoutChildren aligns its bottom with the hint's.
     */
    private void createShakeWarningView() {
        LinearLayout warningView = new LinearLayout(getContext());
        warningView.setOrientation(LinearLayout.HORIZONTAL);
        warningView.setGravity(Gravity.CENTER);
        warningView.setPadding(0, 0, 0, UIUtils.dpToPxi(5, getContext()));

        DrawableView imageView = new DrawableView(getContext());
        Drawable imageDrawable = IconFactory.getIconDrawable("elements/device_still", 0xFFFFFFFF);
        imageView.setDrawable(imageDrawable);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setPadding(0, 0, UIUtils.dpToPxi(3, getContext()), 0);
        warningView.addView(imageView);

        Label shakeWarningLabel = new Label(getContext());
        shakeWarningLabel.setColor(0xFFFFFFFF);
        shakeWarningLabel.setText(StringsLocalizer.Localize("Keep device still"));
        shakeWarningLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shakeWarningLabel.setGravity(Gravity.CENTER);
        warningView.addView(shakeWarningLabel);

        int[] colors = new int[] {
                0x50000000,
                0x00000000,
        };
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        warningView.setAlpha(0);
        warningView.setBackground(gd);

        mShakeWarningView = warningView;
        mShakeWarningIcon = imageView;
        addView(mShakeWarningView);
    }

    /**
     * Fades the hint out over 300 ms and stops the arrow bob and the demo pulse; does nothing if
     * the hint is already hidden.
     */
    private void hideShutterHint() {
        if (mShutterHintVisible) {
            mShutterHintVisible = false;

            ObjectAnimator animator = alphaAnimation(mHintLabel, 0);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(300);
            animator.start();

            if (mHintArrowAnimation != null) {
                mHintArrowAnimation.cancel();
                mHintArrowAnimation = null;
            }

            if (mDemoShutterAnimation != null) {
                mDemoShutterAnimation.cancel();
            }
        }
    }

    /**
     * Places the children using sizes from onMeasure, so it must run after a measure pass; it is
     * called from both onLayout and onSizeChanged.
     */
    private void layoutChildren() {
        int right = getWidth();
        int bottom = getHeight();

        mToolbar.layout(0, getPaddingTop(), mToolbar.getMeasuredWidth(), getPaddingTop() + mToolbar.getMeasuredHeight());
        final int bottomStripHeight = mBottomStrip.getMeasuredHeight();
        // The strip sits above the bottom padding and the navigation bar, so it stays above the
        // system buttons.
        final int bottomStripBottom = bottom - getPaddingBottom() - UIUtils.getNavBarHeight((BaseActivity)getContext());
        final int bottomStripTop = bottomStripBottom - bottomStripHeight;
        mBottomStrip.layout(0, bottomStripTop, right, bottomStripBottom);

        // Full screen centers the preview in the whole view and stretches the flash over
        // everything; otherwise both fill the gap between toolbar and strip.
        if (mIsFullScreen) {
            UIUtils.layoutCenterInParent(mTextureView);
            mShutterOverlayView.layout(0, 0, right, bottom);
        } else {
            // Layout texture and overlay in rect between toolbar and bottom strip
            UIUtils.layoutCenterInRect(0, mToolbar.getBottom(), right, mBottomStrip.getTop(), mTextureView);
            mShutterOverlayView.layout(0, mToolbar.getBottom(), right, mBottomStrip.getTop());
        }

        // The capture indicator is centered on the preview's current bounds, so the preview must
        // already be laid out above.
        final int capLeft = mTextureView.getLeft();
        final int capTop = mTextureView.getTop();
        final int capRight = mTextureView.getRight();
        final int capBottom = mTextureView.getBottom();
        UIUtils.layoutCenterInRect(capLeft, capTop, capRight, capBottom, mCaptureIndicator);

        if (mBlackStripView1 != null) {
            // Each strip covers 15% of the preview width at one edge; a 1080 px wide preview gets
            // 162 px strips on the left and right.
            int sideMargin = (int) ((mTextureView.getRight() - mTextureView.getLeft()) * 0.15);
            mBlackStripView1.layout(mTextureView.getLeft(), mTextureView.getTop(), mTextureView.getLeft() + sideMargin, mTextureView.getBottom());
            mBlackStripView2.layout(mTextureView.getRight() - sideMargin, mTextureView.getTop(), mTextureView.getRight(), mTextureView.getBottom());
        }

        if (mWhiteBgLabel != null) {
            mWhiteBgLabel.layout(mTextureView.getLeft(), mTextureView.getTop(), mTextureView.getRight(), mTextureView.getBottom());
        }

        // The fancy animation view and the overlay both cover the whole view, not just the
        // preview.
        if (mFancyAnimationView != null) {
            mFancyAnimationView.layout(0, 0, right, bottom);
        }

        if (mOverlayView != null) {
            mOverlayView.layout(0, 0, right, bottom);
        }

        // The hint and shake warning sit on whichever edge is higher, the strip top or the preview
        // bottom, so they are never drawn under the strip.
        final int textureBottom = Math.min(bottomStripTop, mTextureView.getBottom());
        mHintLabel.layout(0, textureBottom - mHintLabel.getMeasuredHeight(), right, textureBottom);
        mShakeWarningView.layout(0, textureBottom - mShakeWarningView.getMeasuredHeight(), right, textureBottom);
    }

    public BottomStripView getBottomStrip() {
        return mBottomStrip;
    }

    public Callback getCallback() {
        return mCallback;
    }

    public View getCloseButton() {
        return mCloseBtn;
    }

    public Label getDoneButton() {
        return mDoneButton;
    }

    /**
     * Returns the View with the shutter hint.
     *
     * @return View.
     */
    public View getHint() {
        return mHintLabel;
    }

    /**
     * Rectangle between toolbar and strip in this view's coordinates, unlike getPreviewRect, which
     * gives the preview's screen coordinates.
     */
    public Rect getLiveRect() {
        return new Rect(0, mToolbar.getBottom(), mBottomStrip.getWidth(), mBottomStrip.getTop());
    }

    public View getOverlayView() {
        return mOverlayView;
    }

    public Rect getPreviewRect() {
        int location[] = new int[2];
        mTextureView.getLocationOnScreen(location);
        int x = location[0]; // Get the x coordinate
        int y = location[1]; // Get the y coordinate
        return new Rect(x, y, x + mTextureView.getWidth(), y + mTextureView.getHeight());
    }

    public View getTextureView() {
        return mTextureView;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Disables Done and restores the close button in its normal title color so the screen can be
     * left again.
     */
    public void hideDoneButton() {
        mDoneButton.setEnabled(false);
        mDoneButton.setColor(Color.WHITE);
        mCloseBtn.setEnabled(true);
        mCloseBtn.setDrawable(IconFactory.getIconDrawable("item/controllers/close", StyleGuide.COLOR.TITLE));
    }

    /**
     * Removes the backlight search hint; if it is already gone the method returns early, so the
     * popup appears at most once per hint.
     */
    public void onBacklightDetected(boolean isDemo) {
        if (mWhiteBgLabel == null) {
            return;
        }

        removeView(mWhiteBgLabel);
        mWhiteBgLabel = null;

        if (isDemo) {
            return;
        }

        // When scanning negatives a second line with the next step is added under the bold
        // "Backlight detected!" title.
        String NEXT_ACTION_TEXT_GRAD = mIsNegative ? "Now, grab a film strip and start scanning" : "";
        String message = String.format("<b>%s</b><br>%s", StringsLocalizer.localize("Backlight detected!"),
                StringsLocalizer.localize(NEXT_ACTION_TEXT_GRAD));

        // The popup needs an AppCompatActivity context.
        PopupMessageDialogFragment.showAutoDisappearingMessage((AppCompatActivity) getContext(), "main/done", message, false);
    }

    /**
     * The arguments are ignored; positions come from the measured sizes of the children.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    /**
     * Measures in a fixed order: the toolbar and preview depend only on this view's size, and the
     * strip height depends on both, so the order matters.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = getMeasuredWidth();
        // Usable height excludes top and bottom padding; the width is the full measured width.
        final int height = getMeasuredHeight() - getPaddingBottom() - getPaddingTop();

        final int minHeight = UIUtils.dpToPxi(BOTTOM_STRIP_MIN_HEIGHT_DP, getContext());

        // Toolbar
        mToolbar.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Texture
        mTextureView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        // Full screen only when width over usable height is exactly 0.75: 1080 by 1440 qualifies,
        // while 1080 by 1920 gives 0.5625 and does not.
        if (Math.abs((float) width / height - 0.75f) == 0) {
            mIsFullScreen = true;
        } else {
            mIsFullScreen = false;
        }
        // The Callback is told on every measure pass, not only when the mode actually changes.
        if (mCallback != null) {
            mCallback.changedFullScreen();
        }

        // Forces the preview to 3:4 from its measured width: a width of 1080 px gives a height of
        // 1440 px, measured exactly on the second pass.
        final int textureHeight = (int) (mTextureView.getMeasuredWidth() / 0.75f);
        mTextureView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(textureHeight, View.MeasureSpec.EXACTLY));

        // Bottom strip
        if (mIsFullScreen) {
            mBottomStrip.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(minHeight, View.MeasureSpec.EXACTLY));
            mToolbar.setBackgroundColor(Color.WHITE);
            mBottomStrip.setBackgroundColor(Color.WHITE);
        } else {
            // The strip takes the height left under toolbar and preview, clamped to 96-140 dp; at
            // 3x density with a 1920 px height, a 168 px toolbar and a 1440 px preview, 312 px
            // remain, which lies between 288 and 420 and is used as is.
            final int stripHeight = Math.min(Math.max(height - mToolbar.getMeasuredHeight() - textureHeight, minHeight), UIUtils.dpToPxi(BOTTOM_STRIP_MAX_HEIGHT_DP, getContext()));
            mBottomStrip.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(stripHeight, View.MeasureSpec.EXACTLY));
            mToolbar.setBackgroundColor(Color.WHITE);
            mBottomStrip.setBackgroundColor(Color.WHITE);
        }

        mCaptureIndicator.measureToFit();
        // The empty thumbnail uses a translucent black in full screen and the separator color
        // otherwise.
        mBottomStrip.getSavedPictureView().setEmptyColor(mIsFullScreen ? StyleGuide.COLOR.BLACK_TRANSPARENT : StyleGuide.COLOR.SEPARATOR);

        // The flash, hint, warning and search hint are sized to the preview's width so they line
        // up with it.
        mShutterOverlayView.measure(
                View.MeasureSpec.makeMeasureSpec(mTextureView.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(textureHeight, View.MeasureSpec.EXACTLY));

        mHintLabel.measure(View.MeasureSpec.makeMeasureSpec(mTextureView.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mTextureView.getMeasuredHeight(), View.MeasureSpec.AT_MOST));

        mShakeWarningView.measure(View.MeasureSpec.makeMeasureSpec(mTextureView.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mTextureView.getMeasuredHeight(), View.MeasureSpec.AT_MOST));

        if (mWhiteBgLabel != null) {
            mWhiteBgLabel.measure(View.MeasureSpec.makeMeasureSpec(mTextureView.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(textureHeight, View.MeasureSpec.EXACTLY));
        }

        if (mOverlayView != null) {
            // The overlay receives this view's own measure specs because layoutChildren spreads it
            // over the whole view.
            mOverlayView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutChildren();
    }

    /**
     * Called when a frame has been captured: marks the press as successful so touch up won't show
     * the hint, flashes the screen and forwards to the Callback.
     */
    public void onSnapshotTaken() {
        mTookPictureInRecentTap = true;
        mCaptureIndicatorDrawable.setIndicatorState(CaptureIndicatorDrawable.State.Finishing, true);
        performShutterAnimation();
        mCallback.onSnapshotTaken();
    }

    public void performShutterAnimation() {
        // Cancelling fires the end listener, which sets the overlay to GONE, so making it visible
        // has to come after this call.
        mShutterAnimation.cancel();
        mShutterOverlayView.setVisibility(View.VISIBLE);
        // Each flash starts from the overlay's current alpha: if a previous flash stands at 0.4,
        // the new one goes 0.4 to 1 to 0 without a jump.
        mShutterAnimation.setFloatValues(mShutterOverlayView.getAlpha(), 1f, 0f);
        mShutterAnimation.start();
    }

    /**
     * Shows the hint after 1.5 s unless the shutter is pressed by then; a new call replaces any
     * earlier pending one, and demo mode never schedules it.
     */
    public void scheduleShutterHint() {
        if (mDemoMode) {
            return;
        }

        if (mPendingShowHint != null) {
            mPendingShowHint.cancel();
        }
        mPendingShowHint = Promise.runLater(1500, new Runnable() {
            @Override
            public void run() {
                if (!getBottomStrip().getCaptureButton().isPressed()) {
                    showShutterHint();
                }
            }
        });
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Shows "Demo - part n/m" with the index counted from one, so stage 0 of 3 reads "part 1/3";
     * outside demo mode, with one stage, or with an index at or past the count, the label is
     * hidden.
     */
    public void setDemoStage(int demoStage) {
        if (mDemoMode && mDemoStageCount > 1 && demoStage < mDemoStageCount) {
            mDemoStage = demoStage;
            if (mDemoStageLabel != null) {
                mDemoStageLabel.setVisibility(View.VISIBLE);
                mDemoStageLabel.setText(StringsLocalizer.localize("Demo - part %d/%d", mDemoStage + 1, mDemoStageCount));
            }
        } else {
            if (mDemoStageLabel != null) {
                mDemoStageLabel.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only stores the reference; the view is not added as a child here, and layoutChildren lays it
     * out over the whole view if it is set.
     */
    public void setFancyAnimView(View fancyAnimationView) {
        mFancyAnimationView = fancyAnimationView;
    }

    /**
     * Replaces any earlier overlay, and null just removes it; the layout request makes the new
     * view get measured and placed.
     */
    public void setOverlayView(View overlayView) {
        if (mOverlayView != null) {
            removeView(mOverlayView);
        }
        mOverlayView = overlayView;
        if (mOverlayView != null) {
            addView(overlayView);
        }
        invalidate();
        requestLayout();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
    }

    /**
     * Maps a device rotation of 270 to 90 and 90 to -90 so the icons turn against the device and
     * stay upright; other values pass through unchanged.
     */
    public void setRotation(int rotation, boolean animate) {
        if (rotation == 270) {
            rotation = 90;
        } else if (rotation == 90) {
            rotation = -90;
        }
        // The animated form uses each view's property animator, while the other form sets the
        // rotation at once; both cover the thumbnail, shutter button, indicator and every left
        // toolbar view, spacers included.
        if (animate) {
            mBottomStrip.getSavedPictureView().animate().rotation(rotation);
            mBottomStrip.getCaptureButton().animate().rotation(rotation);
            mCaptureIndicator.animate().rotation(rotation);
            for (View leftView : mToolbar.getLeftViews()) {
                leftView.animate().rotation(rotation);
            }
        } else {
            mBottomStrip.getSavedPictureView().setRotation(rotation);
            mBottomStrip.getCaptureButton().setRotation(rotation);
            mCaptureIndicator.setRotation(rotation);
            for (View leftView : mToolbar.getLeftViews()) {
                leftView.setRotation(rotation);
            }
        }
    }

    /**
     * Enables Done and disables close, drawing the close icon in the separator color so it looks
     * inactive.
     */
    public void showDoneButton() {
        mDoneButton.setEnabled(true);
        mDoneButton.setColor(Color.WHITE);

        mCloseBtn.setDrawable(IconFactory.getIconDrawable("item/controllers/close", StyleGuide.COLOR.SEPARATOR));
        mCloseBtn.setEnabled(false);
    }

    /**
     * Animated call to show shutter hint.
     */
    public void showShutterHint() {
        // Returns early when already shown so no second arrow animation starts.
        if (mShutterHintVisible) {
            return;
        }

        mShutterHintVisible = true;

        ObjectAnimator animator = alphaAnimation(mHintLabel, 1);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(300);
        animator.start();

        // The arrow bobs 14 dp down and back every second without end; the animator is kept so
        // hideShutterHint can cancel it.
        float distance = UIUtils.dpToPxi(14, getContext());
        PropertyValuesHolder trAnim = PropertyValuesHolder.ofFloat("translationY", 0, distance);

        ObjectAnimator imageMoveAnim = ObjectAnimator.ofPropertyValuesHolder(mHintArrow, trAnim);
        imageMoveAnim.setRepeatCount(ObjectAnimator.INFINITE);
        imageMoveAnim.setRepeatMode(ObjectAnimator.REVERSE);
        imageMoveAnim.setDuration(1000);
        imageMoveAnim.start();
        mHintArrowAnimation = imageMoveAnim;

        // Only set in demo mode, where the shutter pulses together with the hint.
        if (mDemoShutterAnimation != null) {
            mDemoShutterAnimation.start();
        }
    }

    /**
     * Contract used above: prepareCapture returning true leads straight to takePicture on touch
     * down; abortCapture is called on touch up and returns true when a capture was stopped;
     * changedFullScreen follows every measure pass; onSnapshotTaken is forwarded from this view's
     * own onSnapshotTaken.
     */
    public interface Callback {
        boolean abortCapture();

        void changedFullScreen();

        void onSnapshotTaken();

        boolean prepareCapture();

        void takePicture();
    }
}
