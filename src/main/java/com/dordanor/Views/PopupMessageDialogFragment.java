/*
 * Shows a popup dialog whose body is a NataliTaliMemo view. The memo is either supplied by the
 * caller or built from a JSON-like layout string made of an icon, caption, text, optional link and
 * button labels. The static factories set private fields on a new instance before calling show.
 * onCreateView then wraps the memo in a panel whose size and placement depend on the full-screen,
 * bottom and tip flags. OK and CANCEL actions close the dialog before calling the matching
 * listener, and an optional hide promise is finished whenever the popup closes through the closer
 * or onStop.
 */
package com.dordanor.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dordanor.BaseActivity;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

/*
*  The function of this dialog is to show a quick message / action using natali-tali
*  although it can show any type of content actually
*/
public class PopupMessageDialogFragment extends DordanorDialogFragment {
    /**
     * Tag used by the overloads that take no tag and by showAutoDisappearingMessage, so
     * dismiss(fm, DEFAULT_FRAGMENT_TAG) finds popups shown that way.
     */
    public static final String DEFAULT_FRAGMENT_TAG = "DIALOG";


    /**
     * Set by showAutoDisappearingMessage after show. When non-null, both the closer and onStop
     * finish it before dismissing.
     */
    private Promise<Object> mHidePromise;
    /**
     * Chooses the last layout branch in createDialogView, and only when neither mShowAsTip nor
     * mShowFromBottom is set. That branch fills the screen and drops the navigation padding.
     */
    private boolean mFullScreenPopup = false;

    /**
     * Bottom-anchored, full-width panel. If mShowAsTip is also set, the tip branch is checked
     * first and wins.
     */
    private boolean mShowFromBottom = false;

    /**
     * Used by showMessageBoxWithTextFieldAndIcon. On OK the fragment does not dismiss itself, so
     * closing the dialog is left to this callback through the dialog argument.
     */
    public interface OnTextPopupListener {
        void onAccept(PopupMessageDialogFragment dialog, String newText);
    }

    /**
     * Fields from mOkText to mLink are read only when mMemo is null, to build the default layout
     * string.
     */
    private String mOkText;
    private String mCancelText;
    private String mText;
    private String mCaption;
    private String mIconName;
    private String mLink;
    private View.OnClickListener mOkListener;
    private View.OnClickListener mCancelListener;
    /**
     * When set before the view is created, it is used as is and the text fields are ignored. Once
     * built, it is reused by later onCreateView calls instead of being rebuilt.
     */
    private NataliTaliMemo mMemo;
    /**
     * Only affects the centred card, where it widens the side margins (see the margin
     * calculation).
     */
    private boolean mMakeSmall;
    /**
     * Must be set before the view is created. It is inserted above the memo and switches the panel
     * to vertical.
     */
    private View mHeaderView;
    /**
     * Defaults to true. When false, backdrop taps are still consumed because the layout is
     * clickable, but they no longer close the popup.
     */
    private boolean mTouchToClose = true;
    private boolean mShowAsTip;
    /**
     * Bottom padding applied to the panel only in tip mode.
     */
    private int mTipBottomPadding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The closer passed here is shared by backdrop taps and by memo actions in the default
        // layout. It ignores its view argument, so callers pass null.
        return createDialogView(inflater.getContext(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the promise before dismissing mirrors onStop, so the returned promise
                // completes however the popup closes.
                if (mHidePromise != null)
                    mHidePromise.finish(null);
                dismiss();
            }
        });
    }

    private View createDialogView(Context context, final View.OnClickListener closer) {

        float density = context.getResources().getDisplayMetrics().density;

        // Bottom padding keeps the panel above the navigation bar. The height is only known from a
        // BaseActivity; otherwise it stays 0.
        int navigationHeight = 0;
        if (getActivity() instanceof BaseActivity) {
            navigationHeight = ((BaseActivity) getActivity()).getWindowLayout().getNavigationHeight();
        }

        FrameLayout layout = new FrameLayout(context);
        layout.setPadding(0,0,0, navigationHeight);
        layout.setBackgroundColor(Color.TRANSPARENT);
        // Making the backdrop clickable consumes touches outside the panel, so they never reach
        // the activity beneath.
        layout.setClickable(true);
        LinearLayout panel;
        // Default case, with none of the three mode flags set: a centred card with rounded,
        // clipped corners.
        if (!mFullScreenPopup && !mShowFromBottom && !mShowAsTip) {
            panel = new LinearLayout(getActivity());
            panel.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The radius is read on every outline request, so it follows the current
                    // resources.
                    float cornerRadius = view.getContext().getResources().getDimension(R.dimen.topcard_corner_radius);
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
            panel.setClipToOutline(true);
            panel.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            panelParams.gravity = Gravity.CENTER;
            // Margin per side, e.g. on a 1000px wide tablet with mMakeSmall: 0.35 gives 350px each
            // side, leaving a 300px card. Either condition alone uses 0.25, i.e. 250px each side.
            // Neither uses default_margin.
            int horizontalMargin = (int) getActivity().getResources().getDimension(R.dimen.default_margin);
            boolean isTable = UIUtils.isTablet(context);
            if (mMakeSmall || isTable)
                horizontalMargin = (int) (context.getResources().getDisplayMetrics().widthPixels * (isTable && mMakeSmall ? 0.35f : 0.25f));

            panelParams.leftMargin = horizontalMargin;
            panelParams.rightMargin = horizontalMargin;
            panel.setLayoutParams(panelParams);
            panel.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        } else if (mShowAsTip) {
            // Tip mode: a rounded layout anchored to the bottom, with side padding of 15% of
            // screen width each side (150px on a 1000px screen) and no background of its own.
            panel = new PopupMessageController.LayoutWithRounded(context, true);
            panel.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            panelParams.gravity = Gravity.BOTTOM;
            int horizontalMargin = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.15f);
            panel.setPadding(horizontalMargin, 0,horizontalMargin, mTipBottomPadding);
            panel.setLayoutParams(panelParams);
            panel.setBackground(null);
        }else if (mShowFromBottom) {
            panel = new LinearLayout(context);
            panel.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            panelParams.gravity = Gravity.BOTTOM;
            panel.setLayoutParams(panelParams);
            panel.setBackgroundResource(R.drawable.action_grid_bg);
        } else {
            panel = new LinearLayout(context);
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // Full-screen mode removes the navigation-height padding added above, so the panel
            // covers the whole window.
            layout.setPadding(0,0,0,0);
            panelParams.gravity = Gravity.CENTER;
            panel.setLayoutParams(panelParams);
            panel.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        }

        layout.addView(panel);
        // Tagged so the panel can be found later by tag lookup on the returned view.
        panel.setTag("Panel");

        // No memo was supplied, so one is built from the text fields set by create.
        if (mMemo == null) {

            final String free_gap = ",";
            // OK block: a spacer plus an ActionButton tagged OK, with a trailing comma so the
            // following element joins correctly. It becomes empty when mOkText is null.
            String okButtonFree = String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"OK\" }%s", mOkText, free_gap);

            if (mOkText == null)
                okButtonFree = "";

            // The link is appended as an extra property inside the main text element; with no link
            // the element is unchanged.
            String linkPart = mLink != null ? (", \"Link\" : \""+mLink+"\"") : "";

            // Element order: spacer, icon, optional caption (a small space plus h5 text, only when
            // the caption is non-empty), mid space, main text with optional link, small space,
            // optional OK block, spacer, cancel text tagged CANCEL, spacer.
            String finalString = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                            "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\" }," +
                            "%s" +    // optional caption block
                            "{ \"Type\" : \"MidSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Padding\" : \"YES\" %s }," +
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "%s" +
                            "{ \"Type\" : \"BigSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }, "+
                            "{ \"Type\" : \"BigSpace\" } ] }",
                    mIconName,
                    mCaption != null && mCaption.length() > 0 ? String.format("{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" },", NataliTaliMemo.safeString(mCaption)) : "",
                    NataliTaliMemo.safeString(mText), linkPart,
                    okButtonFree,
                    NataliTaliMemo.safeString(mCancelText));

            mMemo = new NataliTaliMemo(context, finalString, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String tag) {
                    // Closes first, then runs the listener, so listeners run after dismiss and
                    // always receive a null view. Any other tag only closes the popup.
                    closer.onClick(null);
                    if (tag.equalsIgnoreCase("OK"))
                        if (mOkListener != null)
                            mOkListener.onClick(null);
                    if (tag.equalsIgnoreCase("CANCEL"))
                        if (mCancelListener != null)
                            mCancelListener.onClick(null);

                }
            });
        }
        panel.addView(mMemo);
        // The header goes at index 0, above the memo, and the memo is stretched to the panel
        // width.
        if (mHeaderView != null) {
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.addView(mHeaderView, 0);
            LinearLayout.LayoutParams memoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            mMemo.setLayoutParams(memoParams);
        }
        // Clears the memo's own background so the panel background or rounded shape shows through.
        mMemo.setBackground(null);
        if (mTouchToClose)
            layout.setOnClickListener(closer);
        return layout;
    }

    public void setHeaderView(View view) {
        mHeaderView = view;
    }

    /**
     * The window is made full-size with a fully transparent background, so the FrameLayout
     * backdrop covers the screen and the panel gravity alone decides placement.
     */
    @Override
    public void onResume() {
        super.onResume();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Adjust-resize shrinks the window when the keyboard opens, keeping the text field
        // variant's editor visible.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    /**
     * The show overloads fall through in steps (default tag, single OK listener, no cancel
     * listener, no link) to the ten-argument show.
     */
    static public PopupMessageDialogFragment show(FragmentManager fm, String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener listener) {
        return show(fm, DEFAULT_FRAGMENT_TAG, iconName, caption, text, okButtonText, cancelButtonText, listener);
    }
    static public PopupMessageDialogFragment show(FragmentManager fm, String fragmentTag, String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener listener) {
        return show(fm, fragmentTag, iconName, caption, text, okButtonText, cancelButtonText, listener, null);
    }

    static public PopupMessageDialogFragment show(FragmentManager fm, String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        return show(fm, DEFAULT_FRAGMENT_TAG, iconName, caption, text, okButtonText, cancelButtonText, okListener, cancelListener);
    }
    static public PopupMessageDialogFragment show(FragmentManager fm, String fragmentTag, String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        return show(fm, fragmentTag, iconName, caption, text, okButtonText, cancelButtonText, okListener, cancelListener, null);
    }

    /**
     * Builds and configures an instance without showing it, for callers that show it themselves.
     */
    static public PopupMessageDialogFragment create(String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener okListener, View.OnClickListener cancelListener, String link) {
        PopupMessageDialogFragment popup = new PopupMessageDialogFragment();
        popup.mIconName = iconName;
        popup.mCaption = caption;
        popup.mText = text;
        popup.mOkText = okButtonText;
        popup.mCancelText = cancelButtonText;
        popup.mOkListener = okListener;
        popup.mCancelListener = cancelListener;
        popup.mLink = link;
        return popup;
    }

    static public PopupMessageDialogFragment show(FragmentManager fm, String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener okListener, View.OnClickListener cancelListener, String link) {
        return show(fm, DEFAULT_FRAGMENT_TAG, iconName, caption, text, okButtonText, cancelButtonText, okListener, cancelListener, link);
    }

    /**
     * If show throws (for example after the activity saved its state), the error is logged and the
     * unshown instance is still returned.
     */
    static public PopupMessageDialogFragment show(FragmentManager fm, String fragmentTag, String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener okListener, View.OnClickListener cancelListener, String link) {
        PopupMessageDialogFragment popup = create(iconName, caption, text, okButtonText, cancelButtonText, okListener, cancelListener, link );

        try {
            popup.show(fm, fragmentTag);
        } catch (Exception e) {
            Log.d("omer", "Popup show failed: " + e.toString());
            e.printStackTrace();
        }
        return popup;
    }

    /**
     * The caller's memo keeps its own action listener and is not wired to the closer. Only
     * backdrop taps close it.
     */
    static public PopupMessageDialogFragment showWithMemo(FragmentManager fm, NataliTaliMemo memo, String tag) {
        PopupMessageDialogFragment popup = new PopupMessageDialogFragment();
        return showWithMemo(popup, fm, memo, tag);
    }


     /**
      * Full-screen variant using caller content; it takes the last layout branch in
      * createDialogView.
      */
     static public PopupMessageDialogFragment showFullScreen(FragmentManager fm, NataliTaliMemo content, String tag) {
            PopupMessageDialogFragment popup = new PopupMessageDialogFragment();
            popup.mFullScreenPopup = true;
            popup.mMemo = content;

            try {
                popup.show(fm, tag);
            } catch (Exception e) {
                Log.d("omer", e.toString());
                e.printStackTrace();
            }
        return popup;
    }

    /**
     * Does nothing when no fragment has the tag. A fragment under the tag that is not a
     * DialogFragment fails the cast.
     */
    static public void dismiss(FragmentManager fm, String tag) {
        DialogFragment dlg = (DialogFragment)fm.findFragmentByTag(tag);
        if (dlg != null)
            dlg.dismiss();
    }

    public static PopupMessageDialogFragment showWithMemo(PopupMessageDialogFragment popup, FragmentManager fm, NataliTaliMemo memo, String tag) {

        popup.mMemo = memo;
        try {
            popup.show(fm, tag);
        } catch (Exception e) {
            Log.d("omer", e.toString());
            e.printStackTrace();
        }
        return popup;
    }

    /**
     * Null or empty messages become "Unknown Error" before localizing. Running on the UI thread
     * lets any thread call this.
     */
    public static void showErrorMessage(final Activity activity, String message) {
        if (message == null || message.length() <= 0){
            message = "Unknown Error";
        }
        final String finalMessage = message;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(StringsLocalizer.Localize(finalMessage));
                builder.setCancelable(true)
                        .setPositiveButton(StringsLocalizer.localize("OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

    }

    /**
     * Backdrop taps close the popup by default.
     */
    public static Promise<Object> showAutoDisappearingMessage(final FragmentActivity context, String iconName, String message) {
        return showAutoDisappearingMessage(context, iconName, message, true);
    }

    public static Promise<Object> showAutoDisappearingMessage(final FragmentActivity context, String iconName, String message, boolean touchToClose) {

        final PopupMessageDialogFragment fragment = new PopupMessageDialogFragment();
        // Two layouts: with an icon above the message, or the message alone between spacers.
        // Either way the message is passed through safeString.
        String fullText = iconName != null ?
                String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                                "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\"}," +
                                "{ \"Type\" : \"SmallSpace\" }," +
                                "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"}," +
                                "{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"SmallSpace\" } ] }",
                        iconName, NataliTaliMemo.safeString(message)) :

                String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                                "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"}," +
                                "{ \"Type\" : \"BigSpace\" } ] }",
                        NataliTaliMemo.safeString(message));

        // A null action listener means the content defines no actions; closing happens by timer,
        // backdrop tap or onStop.
        fragment.mMemo = new NataliTaliMemo(context, fullText, null);
        fragment.mMakeSmall = true;
        fragment.mTouchToClose = touchToClose;

        try {
            fragment.show(context.getSupportFragmentManager(), DEFAULT_FRAGMENT_TAG);
        } catch (Exception e) {
            Log.d("omer", e.toString());
            e.printStackTrace();
        }

        // Assigned after show; the closer reads the field when tapped, so taps still finish this
        // promise. After 3000ms it dismisses allowing state loss, so it also works after the
        // activity saved its state.
        fragment.mHidePromise = Promise.runLater(3000L, new Runnable() {
            @Override
            public void run() {
                Log.d("PopupMessageDialog", "Auto dismissing fragment");
                fragment.dismissAllowingStateLoss();
            }
        });
        return fragment.mHidePromise;
    }

    /**
     * Builds a layout with a centred text field tagged EDITOR. With no cancel label, only a spacer
     * and comma stand in its place; with no OK label, the OK block is empty.
     */
    public static PopupMessageDialogFragment showMessageBoxWithTextFieldAndIcon(FragmentActivity context, String iconName, String message, String messageExtra, String text, String hint, String okButtonText, String cancelButtonText, final OnTextPopupListener afterBlock, String tag) {

        FragmentManager fm = context.getSupportFragmentManager();
        final String free_gap = ",";
        String cancelButtonFree = String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }%s",
                cancelButtonText,free_gap);

        if (cancelButtonText == null) {
            cancelButtonFree = "{ \"Type\" : \"BigSpace\" }"+ free_gap;
        }

        String okButtonFree = String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"OK\" }%s",
                okButtonText,free_gap);

        if (okButtonText == null) {
            okButtonFree = "";
        }

        // Element order: spacer, icon, h5 message, mid space, extra text, spacer, editor, OK
        // block, cancel block, closing spacer. Only the prefilled text goes through safeString.
        String fullText = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, " +
                        "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" }," +
                        "{ \"Type\" : \"MidSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"%s\" }," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"TextField\", \"Align\" : \"CENTER\", \"Placeholder\" : \"%s\", \"Text\" : \"%s\", \"Tag\" : \"EDITOR\", \"ImeOption\" : \"IME_ACTION_DONE\"}," +
                        "%s " +
                        " %s" +
                        " { \"Type\" : \"BigSpace\" } ] }",
                iconName, message, messageExtra, hint, NataliTaliMemo.safeString(text),okButtonFree, cancelButtonFree);

        final PopupMessageDialogFragment fragment = new PopupMessageDialogFragment();
        fragment.mMemo = new NataliTaliMemo(context, fullText, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // Hides the keyboard before either action, while the fragment's view still exists.
                View view = fragment.getView();
                if (view != null)
                    UIUtils.hideKeyboard(view);

                // OK passes the editor's current text to the callback; CANCEL or any other tag
                // dismisses the dialog.
                if (tag.equalsIgnoreCase("OK")) {
                    afterBlock.onAccept(fragment, fragment.mMemo.getTextFromTextField("EDITOR"));
                } else {
                    fragment.dismiss();
                }
            }
        });

        // Unlike the other show helpers, returns null when show throws.
        try {
            fragment.show(fm, tag);
            return fragment;
        } catch (Exception e) {
            Log.d("omer", e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For the auto-disappearing popup, stopping finishes the promise and dismisses, so the popup
     * does not reappear when the activity returns.
     */
    @Override
    public void onStop() {
        if (mHidePromise != null) {
            mHidePromise.finish(null);
            dismissAllowingStateLoss();
        }
        super.onStop();
    }

    @Override
    protected boolean hasFrame() {
        return true;
    }

}
