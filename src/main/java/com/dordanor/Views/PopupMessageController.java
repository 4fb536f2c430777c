/*
 * Shows popups as a controller pushed onto the activity's ControllerStack, drawn over the current
 * screen. createView builds a transparent, clickable root and one panel whose size and shape
 * depend on the tip, from-bottom and full-screen flags. It then fills the panel with a
 * NataliTaliMemo, either one passed in or one built from a JSON-like string of icon, caption, text
 * and buttons. The static helpers set fields on a new controller before pushing it with
 * MyTransition, which slides the panel tagged "Panel" into place and tints the backdrop. Closing
 * pops the stack and finishes mHidePromise when one is set.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

public class PopupMessageController extends Controller {
    String             mIconName;
    String             mCaption;
    String             mText;
    String             mOkText;
    String             mCancelText;
    String             mLink;

    boolean            mFullScreenPopup;
    boolean            mShowFromBottom;
    boolean            mShowAsTip;
    NataliTaliMemo     mMemo;

    View.OnClickListener mOkListener;
    View.OnClickListener mCancelListener;

    boolean              mDisableBack;
    Promise mHidePromise;
    boolean mMakeSmall;
    boolean mTouchToClose = true;
    int mTipBottomPadding;

    /**
     * Copies the toolbar visibility of the controller currently on top of the stack, so the
     * toolbar does not change while the popup covers that screen; this calls getToolbarVisible on
     * whatever getTopController returns, so a controller must already be on the stack.
     */
    public PopupMessageController(BaseActivity aActivity)
    {
        super(aActivity);
        setStatusBarColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        setScreenOverlay(true);
        setToolbarVisible(aActivity.getControllerStack().getTopController().getToolbarVisible());
    }
    /**
     * From this call on, onBack returns true for this popup; nothing shown here turns it back off.
     */
    public void disableBack()
    {
        mDisableBack = true;
    }
    /**
     * Reads the root's bottom padding from the navigation bar height so the panel sits above it.
     * The root is clickable so taps on the backdrop are consumed here and do not reach the screen
     * underneath.
     */
    @Override
    protected View createView() {
        Context context = getActivity().getApplicationContext();

        float density = context.getResources().getDisplayMetrics().density;
        int navigationBarHeight = getWindowLayout().getNavigationHeight();

        FrameLayout rootView = new FrameLayout(context);
        rootView.setPadding(0, 0, 0, navigationBarHeight);
        rootView.setBackgroundColor(Color.TRANSPARENT);
        rootView.setClickable(true);

        LinearLayout  panelView;

        // The flags are checked in priority order: a tip wins over from-bottom, and from-bottom
        // wins over full screen. With none set, the popup becomes a centered rounded card.
        if (mFullScreenPopup || mShowFromBottom || mShowAsTip) {
            if ( mShowAsTip )
            {
                panelView = new LayoutWithRounded(getActivity(), true);
                panelView.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

                layoutParams.gravity = Gravity.BOTTOM;
                // Tips leave 15% of the screen width on each side, so on a 1080 px wide screen
                // each side gets 162 px and at most 756 px remain. The bottom padding is where
                // LayoutWithRounded draws its arrow.
                int padding = (int)(context.getResources().getDisplayMetrics().widthPixels * 0.15f);
                panelView.setPadding(padding, 0, padding, mTipBottomPadding);
                panelView.setLayoutParams(layoutParams);
                // The platform background is removed because LayoutWithRounded paints its own
                // rounded shape in dispatchDraw.
                panelView.setBackground(null);
            }else if (mShowFromBottom) {
                panelView = new LinearLayout(getActivity());
                panelView.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

                layoutParams.gravity = Gravity.BOTTOM;
                panelView.setLayoutParams(layoutParams);
                panelView.setBackgroundResource(R.drawable.action_grid_bg);
            } else {
                panelView = new LinearLayout(getActivity());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);

                layoutParams.gravity = Gravity.CENTER;
                panelView.setLayoutParams(layoutParams);
                panelView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            }
        } else {
            panelView = new LayoutWithRounded(getActivity(), false);
            panelView.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.gravity = Gravity.CENTER;
            // Phones get 15 dp side padding, which is 45 px at density 3. Tablets, or popups
            // marked small, use a fraction of the screen width per side instead: 35% when both
            // apply, 25% otherwise. For example, a small popup on a 1600 px tablet gets 560 px per
            // side, leaving 480 px.
            int padding = (int)(15 * density);
            panelView.setPadding(padding, 0, padding, 0);
            boolean isTablet = UIUtils.isTablet(getActivity());
            if ( mMakeSmall || isTablet )
            {
                padding = (int)(  context.getResources().getDisplayMetrics().widthPixels * (isTablet && mMakeSmall ? 0.35f : 0.25f));
                panelView.setPadding(padding, 0, padding, 0);
            }
            panelView.setLayoutParams(layoutParams);
            panelView.setBackground(null);
        }

        rootView.addView(panelView);

        // MyTransition looks the panel up by this tag to animate it
        panelView.setTag("Panel");

        // Pops the stack's top entry rather than looking this controller up, so it assumes the
        // popup is still on top. Once the pop completes, it finishes mHidePromise with null, which
        // lets an auto-disappearing message report an early close.
        View.OnClickListener closer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerStack stack = getControllerStack();
                stack.pop().onCompletion(new Promise.Callback() {
                    @Override
                    public void run() {
                        if ( mHidePromise != null )
                            mHidePromise.finish(null);
                    }
                });
            }
        };
        // A memo is built only when none was supplied. In order it holds a space, the icon, the
        // caption when it is non-empty, the text with an optional Link, an OK button when mOkText
        // is set, and a cancel text row tagged CANCEL, which is always added.
        if ( mMemo == null )
        {
            String memo = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" },";
            memo += String.format("{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\"  },", mIconName);
            if (mCaption != null && mCaption.length() > 0)
                memo += String.format("{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" },", NataliTaliMemo.safeString(mCaption));

            memo += String.format("{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\" %s },", NataliTaliMemo.safeString(mText), mLink != null ? ", \"Link\" : \"" + mLink + "\"" : "");

            memo += String.format("{ \"Type\" : \"SmallSpace\" }, %s"  , mOkText == null ? "" : String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"OK\" },", mOkText));
            memo += String.format("{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }, { \"Type\" : \"BigSpace\" } ] }", NataliTaliMemo.safeString(mCancelText));
            // The popup is closed first, then the listener for the tapped tag runs. Tags are
            // compared ignoring case, and any other tag only closes the popup.
            mMemo = new NataliTaliMemo(getActivity(), memo, new NataliTaliMemo.OnActionListener()
            {
                @Override
                public void onAction(String actionTag)
                {
                    closer.onClick(null);
                    if (actionTag.equalsIgnoreCase("OK") && mOkListener != null )
                    {
                        mOkListener.onClick(null);
                    }
                    if (actionTag.equalsIgnoreCase("CANCEL") && mCancelListener != null )
                    {
                        mCancelListener.onClick(null);
                    }
                }
            });
        }
        panelView.addView(mMemo);
        mMemo.setBackground(null);
        // When enabled, a tap on the root closes the popup. This includes panel areas that no
        // child handles, because such taps reach the root.
        if ( mTouchToClose )
            rootView.setOnClickListener(closer);

        // The panel starts one screen height below its place, and MyTransition.animateIn slides it
        // to translationY 0.
        panelView.setTranslationY(getActivity().getResources().getDisplayMetrics().heightPixels);

        return rootView;
    }

    /**
     * Returns true only after disableBack was called; otherwise it returns false.
     */
    @Override
    public boolean onBack() {
        if ( mDisableBack )
            return true;
        return false;
    }

    /**
     * Same as the full overload, with no cancel listener and no link.
     */
    public static PopupMessageController show(BaseActivity anActivity, String icon, String caption, String text, String okText, String cancelText, View.OnClickListener okListener) {

        return show(anActivity, icon, caption, text, okText, cancelText, okListener, null);
    }
    /**
     * Same as the full overload, with no link.
     */
    public static PopupMessageController show(BaseActivity anActivity, String icon, String caption, String text, String okText, String cancelText, View.OnClickListener okListener,View.OnClickListener cancelListener) {

        return show(anActivity, icon, caption, text, okText, cancelText, okListener, cancelListener, null);
    }

    /**
     * Push failures are logged and swallowed, so the caller still receives the controller even
     * when it was never shown.
     */
    public static PopupMessageController show(BaseActivity anActivity, String icon, String caption, String text, String okText, String cancelText, View.OnClickListener okListener,View.OnClickListener cancelListener, String link) {

        PopupMessageController controller = new PopupMessageController(anActivity);
        controller.mIconName = icon;
        controller.mCaption = caption;
        controller.mText = text;
        controller.mOkText = okText;
        controller.mCancelText = cancelText;
        controller.mOkListener = okListener;
        controller.mCancelListener = cancelListener;
        controller.mLink = link;

        try{
            anActivity.getControllerStack().push(controller, new MyTransition());
        }catch(Exception ex){
            Log.d("PopupMessage", ex.toString());
            ex.printStackTrace();
        }

        return controller;
    }

    /**
     * Uses a ready memo, whose own action listener handles its taps. Nothing here ties those taps
     * to closing, so only a backdrop tap or the memo's own code closes the popup.
     */
    public static PopupMessageController show(BaseActivity anActivity, NataliTaliMemo aMemo )
    {
        PopupMessageController controller = new PopupMessageController(anActivity);
        controller.mMemo = aMemo;

        try{
            anActivity.getControllerStack().push(controller, new MyTransition());
        }catch(Exception ex){
            Log.d("PopupMessage", ex.toString());
            ex.printStackTrace();
        }

        return controller;
    }

    /**
     * A null cancelText replaces the cancel row with a space, and a null okText drops the OK
     * button. Only defaultText goes through safeString; the other values are inserted into the
     * string as they are.
     */
    public static void presentMessageBoxWithTextFieldAndIcon(final BaseActivity activity, String iconName, String caption, String message, String defaultText, String placeholder,
                                                             String okText, String cancelText, final OnTextPopupListener afterBlock) {

        String cancelButton = cancelText == null ? "{ \"Type\" : \"BigSpace\" }," : String.format("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },", cancelText);
        String okButton = okText == null ? "" : String.format("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"OK\" },", okText);

        String memo = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"%s\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Align\" : \"CENTER\", \"Placeholder\" : \"%s\", \"Text\" : \"%s\", \"Tag\" : \"EDITOR\", \"ImeOption\" : \"IME_ACTION_NONE\"},%s  %s { \"Type\" : \"BigSpace\" } ] }", iconName, caption, message, placeholder, NataliTaliMemo.safeString(defaultText), okButton, cancelButton);

        // Declared final so the action listener can read controller.mMemo when a tag is tapped.
        final PopupMessageController controller = new PopupMessageController(activity);
        controller.mMemo = new NataliTaliMemo(activity, memo, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // Hides the soft keyboard before acting, since the text field may still hold
                // focus.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(activity.getWindowLayout().getWindowToken(), 0);
                }
                // OK passes the EDITOR field's text to afterBlock without popping, so the popup
                // stays open unless afterBlock closes it. Every other tag pops the stack.
                if (tag.equalsIgnoreCase("OK")) {
                    afterBlock.onAccept(controller.mMemo.getTextFromTextField("EDITOR"));
                } else {
                    activity.getControllerStack().pop();
                }
            }
        });

        try{
            activity.getControllerStack().push(controller, new MyTransition());
        }catch(Exception ex){
            Log.d("PopupMessage", ex.toString());
            ex.printStackTrace();
        }


    }

    /**
     * Animates the view tagged "Panel", or the whole view when no such tag is found, so other
     * controllers pushed with it still animate.
     */
    private static class MyTransition extends ControllerStack.Transition {

        @Override
        public void animateIn(View outFragment, View inFragment, final ControllerStack.TransitionCallbacks callbacks) {

            View layoutView = inFragment.findViewWithTag("Panel");
            View animatedView = layoutView==null?inFragment:layoutView;


            // Fades in while sliding from the offset set in createView to 0 over 300 ms with
            // deceleration, and calls onComplete when that ends. The backdrop goes from
            // transparent to POPUP_BACKGROUND in 250 ms, so it finishes first.
            animatedView.setAlpha(0);

            animatedView
                    .animate()
                    .translationY(0)
                    .alpha(1)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onComplete();
                        }
                    })
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(300);

            ObjectAnimator backAnim = ObjectAnimator.ofArgb(inFragment, "backgroundColor", 0x00000000, StyleGuide.COLOR.POPUP_BACKGROUND);

            backAnim.setDuration(250);
            backAnim.start();
        }

        @Override
        public void animateOut(View outFragment, View inFragment, final ControllerStack.TransitionCallbacks callbacks) {

            // Looks the panel up in inFragment, as animateIn does, and slides it down by
            // outFragment's height while fading out. Acceleration makes the exit speed up,
            // mirroring the entry.
            View layoutView = inFragment.findViewWithTag("Panel");

            View animatedView = layoutView==null?inFragment:layoutView;


            ObjectAnimator backAnim = ObjectAnimator.ofArgb(inFragment, "backgroundColor", StyleGuide.COLOR.POPUP_BACKGROUND, 0x00000000);
            backAnim.setDuration(250);
            backAnim.start();

            animatedView
                    .animate()
                    .translationY(outFragment.getHeight())
                    .alpha(0)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onComplete();
                        }
                    })
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(300);

        }
    }

    public interface OnTextPopupListener {
        void onAccept(String data);
    }

    /**
     * Same as the next overload, with no lifecycle listener.
     */
    public static Promise showAutoDisappearingMessage(final BaseActivity activity, String icon, String caption) {
        return showAutoDisappearingMessage(activity, icon, caption, null);
    }

    /**
     * Same as the full overload, with touch-to-close turned on.
     */
    public static Promise showAutoDisappearingMessage(final BaseActivity activity, String icon, String caption, Controller.LifecycleListener listener) {
        return showAutoDisappearingMessage(activity, icon, caption, listener,true);
    }

    /**
     * Builds a memo without buttons, with the icon row only when icon is non-null, and passes a
     * null action listener. mMakeSmall selects the narrower card width in createView.
     */
    public static Promise showAutoDisappearingMessage(final BaseActivity activity, String icon, String caption, Controller.LifecycleListener listener, boolean touchToClose) {
        String memo;
        if ( icon != null )
            memo = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" },{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\"},{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"},{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"SmallSpace\" } ] }", icon, NataliTaliMemo.safeString(caption));
        else
            memo = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"},{ \"Type\" : \"BigSpace\" } ] }", NataliTaliMemo.safeString(caption));
        final PopupMessageController controller = new PopupMessageController(activity);
        controller.mMemo = new NataliTaliMemo(activity, memo, null);
        controller.mMakeSmall = true;
        controller.mTouchToClose = touchToClose;
        try{
            activity.getControllerStack().push(controller, new MyTransition());
        }catch(Exception ex){
            Log.d("PopupMessage", ex.toString());
            ex.printStackTrace();
        }

        if ( listener != null )
            controller.addLifecycleListener(listener);

        // After 3000 ms the controller is popped only if it is still on top. A screen pushed over
        // it, or an earlier close, leaves the stack untouched. The returned promise is this
        // timer's promise, which closer also finishes on an early close.
        controller.mHidePromise = Promise.runLater(3000, new Runnable() {
            @Override
            public void run() {
                if ( activity.getControllerStack().getTopController() == controller )
                {
                    activity.getControllerStack().pop();
                }
            }
        });

        return controller.mHidePromise;
    }

    /**
     * bottomPadding becomes the panel's bottom padding. The arrow reaches 0.66 × 20 dp = 13.2 dp
     * below the card, about 26 px at density 2, so a smaller padding leaves part of it outside the
     * panel.
     */
    public static void showAsTip(BaseActivity anActivity, NataliTaliMemo aMemo, int bottomPadding )
    {
        PopupMessageController controller = new PopupMessageController(anActivity);
        controller.mMemo = aMemo;
        controller.mShowAsTip = true;
        controller.mTipBottomPadding = bottomPadding;
        try{
            anActivity.getControllerStack().push(controller, new MyTransition());
        }catch(Exception ex){
            Log.d("PopupMessage", ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Shows a full-width panel anchored to the bottom with the action_grid_bg background, and no
     * side padding or rounded drawing.
     */
    public static void showFromBottom(BaseActivity anActivity, NataliTaliMemo aMemo )
    {
        PopupMessageController controller = new PopupMessageController(anActivity);
        controller.mMemo = aMemo;
        controller.mShowFromBottom = true;
        try{
            anActivity.getControllerStack().push(controller, new MyTransition());
        }catch(Exception ex){
            Log.d("PopupMessage", ex.toString());
            ex.printStackTrace();
        }
    }
    /**
     * Pushes a controller the caller has already set up, for example after disableBack. It returns
     * this so calls can be chained.
     */
    public PopupMessageController show()
    {
        try{
            getActivity().getControllerStack().push(this, new MyTransition());
        }catch(Exception ex){
            Log.d("PopupMessage", ex.toString());
            ex.printStackTrace();
        }
        return this;
    }

    /**
     * Does not use this class's view or MyTransition: it pushes any controller with the stack's
     * fadeSlideBottomTransition.
     */
    public static void showFullScreen(BaseActivity activity,Controller aController)
    {
        try{
            activity.getControllerStack().push(aController, activity.getControllerStack().fadeSlideBottomTransition());
        }catch(Exception ex){
            Log.d("PopupMessage", ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Returns false because the root is transparent and the backdrop is only tinted, so the screen
     * below stays visible.
     */
    @Override
    public boolean isOpaque()
    {
        return  false;
    }

    public interface onPopupDisappeared
    {
        public void onPopupDisappeared();
    }

    /**
     * A null or empty message becomes "Unknown Error" before it is localized. The dialog is built
     * on the UI thread of the current activity, so this can be called from any thread, and it uses
     * a platform AlertDialog instead of the controller stack.
     */
    public static void showErrorMessage(String aMessage)
    {
        final String message;
        if ( aMessage == null || aMessage.length() <= 0 )
            message = "Unknown Error";
        else
            message = aMessage;
        final BaseActivity activity = BaseActivity.getCurrentActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(StringsLocalizer.Localize(message));
                builder.setCancelable(true).setPositiveButton(StringsLocalizer.localize("OK"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

    /**
     * A LinearLayout that paints a BACKGROUND_LIGHT rounded rectangle inside its padding before
     * drawing its children, so the children appear on top of it.
     */
    public static class LayoutWithRounded extends LinearLayout
    {
        Paint mPaint ;
        boolean mDrawArrow;
        LayoutWithRounded(Context aContext, boolean drawArrow)
        {
            super(aContext);
            mDrawArrow = drawArrow;
            mPaint = new Paint();
            mPaint.setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        }

        @Override
        protected void dispatchDraw(Canvas canvas)
        {
            float density = getContext().getResources().getDisplayMetrics().density;
            float left =  getPaddingLeft();
            float top =  getPaddingTop();
            float right = getWidth()-getPaddingRight();
            float bottom = getHeight()-getPaddingBottom();
            // The radius is cut to whole pixels: at density 2.625, 10 dp gives 26.25, which
            // becomes 26.
            float radius = (int)(10 * density);

            canvas.drawRoundRect(left, top, right, bottom, radius, radius, mPaint);
            if ( mDrawArrow )
            {
                // Draws a triangle pointing down from the card's bottom edge, centered
                // horizontally. Its base is 20 dp wide and its tip lies 0.66 × 20 dp below.
                // getWidth()/2 uses integer division, so a width of 757 gives 378.
                Path path = new Path();
                float height = 20.0f * density;
                float xPoint = getWidth()/2;
                float yPoint = getHeight()-getPaddingBottom();


                path.moveTo(xPoint - height / 2, yPoint) ;
                path.lineTo(xPoint + height / 2, yPoint) ;
                path.lineTo(xPoint, yPoint + 0.66f * height) ;
                path.close();

                canvas.drawPath(path, mPaint);
            }
            super.dispatchDraw(canvas);
        }
    }
}
