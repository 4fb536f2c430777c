/*
 * Represents one screen hosted by a BaseActivity and placed in a ControllerStack. It stores how
 * the window should look: status and navigation bar colours, toolbar, fullscreen, keep-screen-on
 * and overlay depth. willAppear applies all of these to the shared WindowLayout and the activity
 * window, while the setters push a change at once only when this controller is the stack's top.
 * Each lifecycle and push/pop method notifies the registered LifecycleListeners in the order they
 * were added. Permission requests start from onStart or didAppear, and two flags stop a new
 * request while one is in flight or the denial dialog is showing.
 */
package com.dordanor;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;

import java.util.ArrayList;
import java.util.List;

public class Controller implements PermissionsRequester {

    /**
     * Assigned through the package-private setControllerStack. While it is null, isTopController,
     * isRootController and isVisible all return false, and the bar setters only store their
     * values.
     */
    private ControllerStack mControllerStack;
    /**
     * Filled lazily by getView from createView, or replaced directly by setView.
     */
    private View mView;
    private boolean mToolbarVisible = false;
    private int mNavigationBarColor = Color.BLACK;
    private int mStatusBarColor = Color.BLACK;
    private boolean mFullScreen = false;
    /**
     * Set in didDisappear and cleared in didAppear. isReappearing combines it with being on top so
     * that a root controller coming back is animated in willAppear.
     */
    private boolean mIsReappearing = false;
    private boolean mKeepScreenOn = false;
    private boolean mDrawsStatusBar = true;
    /**
     * When true, willAppear raises the view's z to the window layout's overlay level; otherwise
     * the z is reset to 0.
     */
    private boolean mScreenOverlay;
    /**
     * True from willAppear or willDisappear until the matching didAppear or didDisappear.
     */
    private boolean mIsTransitioning = false;
    private boolean mLightStatusBar = false;
    /**
     * Never holds null or duplicate entries, because addLifecycleListener filters both.
     */
    private List<LifecycleListener> mLifecycleListeners = new ArrayList<>();
    private BaseActivity mActivity;
    /**
     * Set by onStart before a request and cleared by either permission callback. didAppear checks
     * it, together with the dialog flag, so it does not start a second request.
     */
    private boolean mRequestingPermissions = false;
    private boolean mShowingDeniedPermissionsAlert = false;
    private int mOrientation = 0;

    public Controller(BaseActivity activity) {
        mActivity = activity;
    }

    /**
     * Unchecked cast: the caller chooses T, and a wrong choice only fails with a
     * ClassCastException where the result is assigned.
     */
    public <T extends BaseActivity> T getActivity() {
        return (T) mActivity;
    }

    public View getView() {
        // The default createView returns null, so mView stays null and createView runs again on
        // every call until a subclass returns a view or setView is used.
        if (mView == null) {
            mView = createView();
        }

        return mView;
    }

    protected View createView() {
        return null;
    }

    public void setView(View view) {
        mView = view;
    }

    @Override
    public String[] requiredPermissions() {
        return null;
    }

    @Override
    public void onGrantedPermissions(boolean hadAction) {
        mRequestingPermissions = false;
        if (hadAction) {
            EventLogger.debugLog(getClass().getName() + ": Permissions granted");
        }
    }

    @Override
    public void onDeniedPermissions(boolean hadAction) {
        mRequestingPermissions = false;
        if (hadAction) {
            EventLogger.debugLog(getClass().getName() + ": Permissions denied");
            // Subclasses can override showPermissionDeniedDialog to return false, which skips the
            // dialog; the flag is then never set.
            if (showPermissionDeniedDialog()) {
                // Set before the dialog shows so that didAppear and onStart skip their own
                // requests while it is up.
                mShowingDeniedPermissionsAlert = true;
                new AlertDialog.Builder(getActivity())
                        .setMessage(StringsLocalizer.Localize("Dordanor won't work on your device without this permission.\n" +
                                "Please consider granting the permission this time."))
                        .setPositiveButton(StringsLocalizer.Localize("OK"), null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mShowingDeniedPermissionsAlert = false;
                                // Dismissing the dialog, whether with OK or otherwise, asks for
                                // the permissions again through the activity.
                                requestPermissionsIfNeeded();
                            }
                        })
                        .show();
            }
        }
    }

    protected boolean showPermissionDeniedDialog() {
        return true;
    }

    public boolean allowDefaultPopups() {
        return false;
    }

    public int getNavigationBarColor() {
        return mNavigationBarColor;
    }

    public void setNavigationBarColor(int navigationBarColor) {
        setNavigationBarColor(navigationBarColor, false);
    }

    public void setNavigationBarColor(int navigationBarColor, boolean animated) {
        // The value is always stored, but only the top controller pushes it to the window layout;
        // any other controller applies it at its next willAppear.
        mNavigationBarColor = navigationBarColor;

        if (isTopController()) {
            getWindowLayout().setNavigationColor(mNavigationBarColor, animated);
        }
    }

    public int getStatusBarColor() {
        return mStatusBarColor;
    }

    public void setStatusBarColor(int statusBarColor) {
        setStatusBarColor(statusBarColor, false);
        // Only this one-argument form also derives the light status bar setting from the colour
        // through StyleGuide; the animated two-argument form leaves that setting as it is.
        setLightStatusBar(StyleGuide.COLOR.isLightStatusColor(statusBarColor));
    }

    public void setStatusBarColor(int statusBarColor, boolean animated) {
        mStatusBarColor = statusBarColor;

        // Skipped as well when this controller does not draw the status bar, though the colour is
        // still kept for later.
        if (isTopController() && getDrawsStatusBar()) {
            getWindowLayout().setStatusBarColor(statusBarColor, animated);
        }
    }

    public boolean getToolbarVisible() {
        return mToolbarVisible;
    }

    public void setToolbarVisible(boolean toolbarVisible) {
        setToolbarVisible(toolbarVisible, false);
    }

    public void setToolbarVisible(boolean toolbarVisible, boolean animated) {
        // Returning early on an unchanged value avoids restarting the toolbar animation.
        if (mToolbarVisible != toolbarVisible) {
            mToolbarVisible = toolbarVisible;

            if (isTopController()) {
                getWindowLayout().setToolbarVisible(mToolbarVisible, animated);
            }
        }
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        // The FLAG_FULLSCREEN window flag is not set here; willAppear applies it. The navigation
        // bar is forced transparent at the same time.
        mFullScreen = fullScreen;
        setNavigationBarColor(Color.TRANSPARENT);
    }

    public boolean getLightStatusBar() {
        return mLightStatusBar;
    }

    public void setLightStatusBar(boolean lightStatusBar) {
        if (mLightStatusBar != lightStatusBar) {
            mLightStatusBar = lightStatusBar;
            if (isTopController()) {
                // Replaces the whole system UI visibility with either the light flag or 0, so any
                // other visibility flags set on the decor view are cleared.
                getActivity().getWindow().getDecorView().setSystemUiVisibility(mLightStatusBar ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
            }
        }
    }

    public String getName() {
        // Strips a trailing "Controller" suffix, so "MyAlbumsController" becomes "MyAlbums" and a
        // class named only "Controller" gives an empty string.
        String name = getClass().getSimpleName();
        if (name.endsWith("Controller")) {
            name = name.substring(0, name.length() - "Controller".length());
        }

        return name;
    }

    /**
     * The screen rotation in degrees (0, 90, 180, 270) last handed to onOrientationChanged.
     */
    public int getOrientation() {
        return mOrientation;
    }

    public void onOrientationChanged(int oldOrientation, int newOrientation) {
        mOrientation = newOrientation;
    }

    /**
     * Applies every stored window setting to the shared activity window and WindowLayout before
     * the transition, then notifies listeners last so they see the final window state.
     */
    public void willAppear() {
        mIsTransitioning = true;
        EventLogger.debugLog("WillAppear: " + getName());

        View view = getView();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        getActivity();
        WindowLayout windowLayout = getWindowLayout();
        Window window = getActivity().getWindow();
        // From API 30, content is laid out behind the system bars; the status and navigation
        // heights are later handled as padding by applyDefaultViewPadding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }

        if(mFullScreen){
            // setFlags(value, mask) with mask FLAG_FULLSCREEN sets that one flag, and passing 0 as
            // the value clears it without touching other flags.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else {
            window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The root controller appearing for the first time is shown without animation
        boolean animate = !isRootController() || isReappearing();
        if (getDrawsStatusBar()) {

            // A fullscreen controller always gets a transparent status bar, whatever colour it has
            // stored.
            int statusColor = mFullScreen ? Color.TRANSPARENT : getStatusBarColor();
            // The light status bar flag only exists from API 23, so on older versions a light
            // status bar is drawn black instead of in its own colour.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (mLightStatusBar) {
                    statusColor = Color.BLACK;
                }
            } else {
                window.getDecorView().setSystemUiVisibility(mLightStatusBar ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
            }

            windowLayout.setStatusBarColor(statusColor, animate);
        }

        int navigationColor = getNavigationBarColor();
        windowLayout.setNavigationColor(navigationColor, animate);

        windowLayout.setToolbarVisible(mToolbarVisible, animate);

        // Uses the same mask technique so that leaving a keep-screen-on controller clears the
        // flag.
        getActivity().getWindow().setFlags(mKeepScreenOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (view != null) {
            // Resetting z to 0 for non-overlay controllers undoes any overlay z left from an
            // earlier appearance.
            view.setZ(mScreenOverlay ? windowLayout.getOverlayZ() : 0);
        }

        for (LifecycleListener listener : mLifecycleListeners) {
            listener.onWillAppear(Controller.this);
        }
    }

    public void didAppear() {
        mIsTransitioning = false;
        mIsReappearing = false;
        EventLogger.debugLog("DidAppear: " + getName());

        // Skips the request while one is already in flight or while the denial dialog is showing,
        // so the system prompt is not stacked.
        if (!mRequestingPermissions && !mShowingDeniedPermissionsAlert) {
            requestPermissionsIfNeeded();
        }

        // Same suffix stripping as getName; the result becomes the screen name passed to
        // EventLogger.startScreen.
        String name = getClass().getSimpleName();
        if (name.endsWith("Controller")) {
            name = name.substring(0, name.length() - "Controller".length());
        }

        EventLogger.startScreen(name);

        for (LifecycleListener listener : mLifecycleListeners) {
            listener.onDidAppear(Controller.this);
        }

        // Runs Application.gc half a second after the screen appears, once the transition has
        // finished.
        Promise.runLater(500, new Runnable() {
            @Override
            public void run() {
                Application.gc();
            }
        });
    }

    public void willDisappear() {
        mIsTransitioning = true;
        EventLogger.debugLog("WillDisappear: " + getName());

        for (LifecycleListener listener : mLifecycleListeners) {
            listener.onWillDisappear(Controller.this);
        }
    }

    public void didDisappear() {
        mIsTransitioning = false;
        EventLogger.debugLog("DidDisappear: " + getName());

        // Hides this view only when another controller is on top and that controller is opaque. A
        // non-opaque top leaves this view visible beneath it.
        View view = getView();
        ControllerStack controllerStack = getControllerStack();
        if (view != null && controllerStack != null) {
            Controller top = controllerStack.getTopController();
            if (top != this) {
                if (top.isOpaque()) {
                    view.setVisibility(View.GONE);
                }
            }
        }

        // Marks the next willAppear as a return, which enables animation even for the root
        // controller.
        mIsReappearing = true;

        for (LifecycleListener listener : mLifecycleListeners) {
            listener.onDidDisappear(Controller.this);
        }
    }

    /**
     * Overwrites all four paddings: the top gets the status bar height, the bottom the navigation
     * height, and left and right become 0.
     */
    public void applyDefaultViewPadding(View view) {
        WindowLayout windowLayout = getWindowLayout();
        int navBarMargin = windowLayout.getNavigationHeight();

        view.setPadding(0, windowLayout.getStatusBarHeight(), 0, navBarMargin);
    }

    public void onStart() {
        // Unlike didAppear, this sets the in-flight flag before requesting, so a didAppear that
        // follows does not repeat the request.
        if (!mRequestingPermissions && !mShowingDeniedPermissionsAlert) {
            mRequestingPermissions = true;
            requestPermissionsIfNeeded();
        }
    }

    protected void requestPermissionsIfNeeded() {
        // Passes this controller as the PermissionsRequester; requiredPermissions returns null by
        // default.
        getActivity().requestPermissionsIfNeeded(this);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public boolean onBack() {
        return false;
    }

    protected void onFloatingActionClicked() {
    }

    public void beforePush() {
        for (LifecycleListener listener : mLifecycleListeners) {
            listener.onBeforePush(Controller.this);
        }
    }

    public void afterPush() {
        for (LifecycleListener listener : mLifecycleListeners) {
            listener.onAfterPush(Controller.this);
        }
    }

    public void beforePop() {
        for (LifecycleListener listener : mLifecycleListeners) {
            listener.onBeforePop(Controller.this);
        }
    }

    public void afterPop() {
        for (LifecycleListener listener : mLifecycleListeners) {
            listener.onAfterPop(Controller.this);
        }
    }

    /**
     * Used by didDisappear and isVisible to decide whether controllers below this one are covered.
     */
    public boolean isOpaque() {
        return true;
    }

    public WindowLayout getWindowLayout() {
        return mActivity.getWindowLayout();
    }

    public ControllerStack getControllerStack() {
        return mControllerStack;
    }

    void setControllerStack(ControllerStack controllerStack) {
        mControllerStack = controllerStack;
    }

    public boolean isTopController() {
        ControllerStack stack = getControllerStack();
        return stack != null && stack.getTopController() == this;
    }

    public boolean isRootController() {
        ControllerStack stack = getControllerStack();
        // The root is the controller at index 0 of the stack.
        return stack != null && stack.getController(0) == this;
    }

    public boolean isReappearing() {
        // Only true while this controller is again the top of the stack; a controller that
        // disappeared but is still buried reports false.
        return mIsReappearing && isTopController();
    }

    public boolean scrollToTop() {
        // Searches breadth-first from the root view and stops at the first RecyclerView or
        // ScrollView. It returns true only when one was found and scrolled.
        View view = UIUtils.BFS(getView(), new UIUtils.BFSCondition() {
            @Override
            public boolean matches(View view) {
                return view instanceof RecyclerView || view instanceof ScrollView;
            }
        });

        if (view != null) {
            if (view instanceof RecyclerView) {
                ((RecyclerView) view).smoothScrollToPosition(0);
            } else if (view instanceof ScrollView) {
                ((ScrollView) view).smoothScrollTo(0, 0);
            } else {
                view.scrollTo(0, 0);
            }

            return true;
        }

        return false;
    }

    /**
     * Blocks both the back action on the activity and touches in the window layout, and the same
     * flag undoes both.
     */
    public void setInteractionDisabled(boolean disabled) {
        getActivity().setBackDisabled(disabled);
        getWindowLayout().setTouchesDisabled(disabled);
    }

    public boolean getDrawsStatusBar() {
        return mDrawsStatusBar;
    }

    public void setDrawsStatusBar(boolean drawStatusBar) {
        mDrawsStatusBar = drawStatusBar;
    }

    public boolean isKeepScreenOn() {
        return mKeepScreenOn;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        mKeepScreenOn = keepScreenOn;
        // The value is stored anyway; a controller that is not on top applies it in willAppear.
        if (isTopController()) {
            getActivity().getWindow().setFlags(mKeepScreenOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public boolean isScreenOverlay() {
        return mScreenOverlay;
    }

    public void setScreenOverlay(boolean screenOverlay) {
        mScreenOverlay = screenOverlay;
    }

    /**
     * Walks from the top of the stack downwards and stops at the first opaque controller. Equality
     * is checked first, so that opaque controller still counts as visible. Example: in the stack
     * [A, B, C] with B opaque and C not, C and B are visible and A is not.
     */
    public boolean isVisible() {
        ControllerStack stack = getControllerStack();
        if (stack != null) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                Controller controller = stack.getController(i);
                if (controller == this) {
                    return true;
                }

                if (controller.isOpaque()) {
                    break;
                }
            }
        }

        return false;
    }

    public boolean isTransitioning() {
        return mIsTransitioning;
    }

    public void performBack() {
        ControllerStack stack = getControllerStack();
        // Does nothing while the controller is not in a stack; otherwise it defers to the
        // activity's normal back handling.
        if (stack != null) {
            getActivity().onBackPressed();
        }
    }

    public <T extends Controller> T getPreviousController() {
        ControllerStack stack = getControllerStack();
        // An index of 0 or below gives null, which covers the root controller.
        int index = stack.indexOf(this);

        return index <= 0 ? null : (T) stack.getController(index - 1);
    }

    public void addLifecycleListener(LifecycleListener listener) {
        // Null listeners and ones already registered are ignored, so each listener is called at
        // most once per event.
        if (listener == null) {
            return;
        }

        if (!mLifecycleListeners.contains(listener)) {
            mLifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        mLifecycleListeners.remove(listener);
    }

    public <T extends Controller> T getController() {
        return (T) this;
    }

    /**
     * A no-op implementation, so subclasses override only the callbacks they need.
     */
    public static class SimpleLifecycleListener implements LifecycleListener {
        @Override
        public void onWillAppear(Controller controller) {
        }

        @Override
        public void onDidAppear(Controller controller) {
        }

        @Override
        public void onWillDisappear(Controller controller) {
        }

        @Override
        public void onDidDisappear(Controller controller) {
        }

        @Override
        public void onBeforePush(Controller controller) {
        }

        @Override
        public void onAfterPush(Controller controller) {
        }

        @Override
        public void onBeforePop(Controller controller) {
        }

        @Override
        public void onAfterPop(Controller controller) {
        }
    }

    /**
     * Callbacks fired by the matching Controller methods, each receiving the controller that
     * triggered it.
     */
    public interface LifecycleListener {
        void onWillAppear(Controller controller);

        void onDidAppear(Controller controller);

        void onWillDisappear(Controller controller);

        void onDidDisappear(Controller controller);

        void onBeforePush(Controller controller);

        void onAfterPush(Controller controller);

        void onBeforePop(Controller controller);

        void onAfterPop(Controller controller);
    }
}
