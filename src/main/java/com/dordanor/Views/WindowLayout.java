/*
 * Hosts a window's content under a fixed set of chrome views: black status-bar and navigation-bar
 * backgrounds raised above dialog elevation, a toolbar, and a hidden circular floating action
 * button. The constructor builds and adds these four children. onSizeChanged then places them from
 * the activity's window insets and stretches every other child over the full area; onViewAdded
 * sizes new children the same way. The bar colors and toolbar visibility can be changed instantly
 * or animated, and the instant path cancels any running animation first. Touch delivery to
 * children can be switched off through mTouchesDisabled.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;

public class WindowLayout extends AbsoluteLayout {
    public static final int ID_WINDOW_LAYOUT = View.generateViewId();
    public static final int ID_TOOLBAR = View.generateViewId();

    private boolean mTouchesDisabled = false;

    private View mStatusBackground;
    private View mNavigationBackground;

    private Toolbar mToolbar;
    private DrawableView mFloatingActionButton;

    public WindowLayout(Context context) {
        this(context, null);
    }

    public WindowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WindowLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public WindowLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setId(ID_WINDOW_LAYOUT);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(true);
        setBackground(null);

        mStatusBackground = new View(context);
        mStatusBackground.setWillNotDraw(true);
        mStatusBackground.setBackgroundColor(Color.BLACK);
        // Two dp above dialog elevation keeps both bar backgrounds over dialogs and over any
        // overlay placed at getOverlayZ.
        mStatusBackground.setZ(UIUtils.dpToPx((StyleGuide.ELEVATION_DP.DIALOG + 2), context));
        mStatusBackground.setOutlineProvider(null);
        addView(mStatusBackground);

        mNavigationBackground = new View(context);
        mNavigationBackground.setWillNotDraw(true);
        mNavigationBackground.setBackgroundColor(Color.BLACK);
        // Both bars share one Z so neither can cover the other where they meet.
        mNavigationBackground.setZ(mStatusBackground.getZ());
        mNavigationBackground.setOutlineProvider(null);
        addView(mNavigationBackground);

        mToolbar = new Toolbar(context);
        mToolbar.setId(ID_TOOLBAR);
        mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        addView(mToolbar);

        mFloatingActionButton = new DrawableView(context);
        mFloatingActionButton.setVisibility(View.GONE);
        mFloatingActionButton.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.FLOATING_ACTION, context));
        mFloatingActionButton.setBackgroundColor(Color.BLUE);
        mFloatingActionButton.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Outline bounds are in the view's own coordinates
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        addView(mFloatingActionButton);
    }

    public float getOverlayZ() {
        // One pixel below the bar backgrounds, so an overlay at this Z covers content and dialogs
        // but never the status or navigation strip.
        return mStatusBackground.getZ() - 1.0f;
    }

    public int getStatusBarColor() {
        return UIUtils.getBackgroundColor(mStatusBackground);
    }

    public void setStatusBarColor(int color, boolean animated) {
        setBackgroundColorForView(mStatusBackground, color, animated);
    }

    public int getNavigationColor() {
        return UIUtils.getBackgroundColor(mNavigationBackground);
    }

    public void setNavigationColor(int color, boolean animated) {
        setBackgroundColorForView(mNavigationBackground, color, animated);
    }

    /**
     * The instant path cancels a running color animation first; otherwise the animator's later
     * frames would overwrite the color just set.
     */
    private void setBackgroundColorForView(View view, int color, boolean animated) {
        if (animated) {
            ObjectAnimator objectAnimator = backgroundColorAnimation(view, color);
            objectAnimator.start();
        } else {
            ObjectAnimator animation = getBackgroundColorAnimation(view);
            if (animation != null) {
                animation.cancel();
            }
            view.setBackgroundColor(color);
        }
    }

    public boolean getToolbarVisible() {
        // Exact comparison: while a hide or show animation is in progress the translation is
        // non-zero, so this reports false until the toolbar has settled fully shown.
        return mToolbar.getTranslationY() == 0.0f;
    }

    public void setToolbarVisible(boolean visible, boolean animated) {
        // Hiding slides the toolbar up by the largest bar extent, not just its own height, so no
        // part of it stays on screen.
        float translationY = visible ? 0 : -getBarsTranslationMaxY();
        if (visible) {
            // Only done when showing, so the toolbar is drawn above content children that were
            // added after it.
            bringChildToFront(mToolbar);
        }

        // Toolbar specific
        if (animated) {
            ObjectAnimator animator = transformAnimation(mToolbar, 0.0f,
                    translationY, 1.0f, 1.0f, 1.0f);
            animator.start();
        } else {
            ObjectAnimator animation = getTransformAnimation(mToolbar);
            if (animation != null) {
                animation.cancel();
            }
            mToolbar.setTranslationY(translationY);
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    // Bars specific
    private float getBarsTranslationMaxY() {
        // The context must be an Activity; any other context makes this cast throw.
        Activity activity = (Activity) getContext();
        int navBarHeight = UIUtils.getNavBarHeight(activity);
        int toolbarHeight = UIUtils.dpToPxi(56, getContext());

        // Example with a density of 3: the toolbar is 56 dp = 168 px; with a 72 px status bar that
        // is 240, and with a 126 px navigation bar the result is max(126, 240) = 240.
        return Math.max(navBarHeight, (toolbarHeight + UIUtils.getStatusBarHeight()));
    }

    public int getStatusBarHeight() {
        return mStatusBackground.getHeight();
    }

    public int getNavigationHeight() {
        return mNavigationBackground.getHeight();
    }

    public DrawableView getFloatingActionButton() { return mFloatingActionButton; }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Same Activity requirement as getBarsTranslationMaxY.
        Activity activity = (Activity)getContext();
        int topOffset = UIUtils.getWindowTopMargin(activity);
        // Layout should be called on all views, except for these below
        setFrame(mStatusBackground, 0, 0, w, topOffset);
        int navigationOffset = UIUtils.getNavBarHeight(activity);
        setFrame(mNavigationBackground, 0, h - navigationOffset, w, h);
        // Toolbar specific
        setFrame(mToolbar, 0, 0, w, topOffset + UIUtils.dpToPxi(56, activity));
        // Padding is reset before the top offset is added; without the reset every size change
        // would add topOffset again and push the toolbar contents lower each time.
        mToolbar.setDefaultPadding();
        mToolbar.setPadding(mToolbar.getPaddingLeft(), mToolbar.getPaddingTop() + topOffset,
                mToolbar.getPaddingRight(), mToolbar.getPaddingBottom());
        // FAB
        int bottomBarOffset = h - UIUtils.getNavBarHeight(activity);
        int fabSize = UIUtils.dpToPxi(StyleGuide.SIZE_DP.FLOATING_ACTION, getContext());
        int fabOffset = UIUtils.dpToPxi(StyleGuide.SIZE_DP.EDGE_PADDING, getContext());
        setFrame(mFloatingActionButton, w - fabSize - fabOffset, bottomBarOffset - fabSize - fabOffset, fabSize, fabSize);
        // Layout
        for (int i = 0; i< getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child != mStatusBackground && child != mNavigationBackground
                && child != mToolbar && child!= mFloatingActionButton) {
                setFrame(child, 0, 0, w, h);
            }
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = UIUtils.getWindowForView(this);
        // Applied to the window that actually hosts this view, so the layout must be attached
        // before a window can be found.
        UIUtils.setBarsAppearance(window, 4);
        // A transparent system bar leaves mNavigationBackground, sized to the navigation-bar
        // height, as the color seen there.
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    public void onViewAdded(View view) {
        super.onViewAdded(view);
        // Before the first layout the width and height are still 0; onSizeChanged later resizes
        // every non-chrome child to the full area.
        setFrame(view, 0, 0, getWidth(), getHeight());
    }

    public boolean isTouchesDisabled() {
        return mTouchesDisabled;
    }

    public void setTouchesDisabled(boolean disabled) {
        mTouchesDisabled = disabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting stops the event from reaching any child; it goes to this layout's own touch
        // handling instead.
        return mTouchesDisabled || super.onInterceptTouchEvent(ev);
    }
}
