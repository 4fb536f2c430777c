/*
 * Shows the family website screen as one NataliTaliMemo whose JSON is rebuilt on every state
 * change. Server commands run on a new thread. Their results are posted back through mHandler, and
 * onPortalLoaded then picks the state on the view's thread. Taps on the memo come back to onAction
 * as tag strings, which reload, create, open or share the portal, or ask the uploader to email the
 * link. Only onPortalLoaded sets mUrl, and the Active text, Open and Share all read it.
 */
package com.dordanor.Family;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.WebViewController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The family photo website: asks the server for the user's portal (api/family GetFamilyPortal,
 * {Portal:{Active, URL}}), offers to create it when there is none (CreateFamilyPortal), and once it
 * is active shows its address with Open, Share and Email me the link.
 */
public class FamilyView extends FrameLayout implements NataliTaliMemo.OnActionListener {

    /**
     * Action strings matched in onAction; all but TAG_CLOSE are set as an item's Tag in
     * buildMemoJson.
     */
    private static final String TAG_CLOSE = "CLOSE";
    private static final String TAG_RELOAD = "RELOAD";
    private static final String TAG_CREATE = "CREATE";
    private static final String TAG_OPEN = "OPEN";
    private static final String TAG_SHARE = "SHARE";
    private static final String TAG_MAIL_LINK = "MAIL_LINK";

    /**
     * Chooses the items buildMemoJson puts in the scroll.
     */
    private enum State {Loading, Error, NoSite, Active}

    private final CloudUploader mCloudUploader;
    /**
     * Made with the no-argument constructor, so it posts to the looper of the thread that builds
     * the view; the worker threads use it before touching any view.
     */
    private final Handler mHandler = new Handler();
    private NataliTaliMemo mMemo;
    private State mState = State.Loading;
    private String mUrl;

    public FamilyView(Context context, CloudUploader cloudUploader) {
        super(context);
        mCloudUploader = cloudUploader;
        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        // setState(Loading) runs synchronously inside runPortalCommand, so the memo exists before
        // the constructor returns.
        reloadPortal();
    }

    /**
     * Fetches the portal off the main thread and shows what the server reports.
     */
    private void reloadPortal() {
        runPortalCommand("GetFamilyPortal");
    }

    /**
     * Shared by the fetch and the create. Both answers are read for the same Portal object, so one
     * handler serves both.
     */
    private void runPortalCommand(final String command) {
        setState(State.Loading);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject portal = null;
                boolean failed = false;
                try {
                    JSONObject result = Grease.executeCommand("api/family", command);
                    // A null result counts as a failure, but a result without Portal does not; it
                    // ends in NoSite.
                    portal = result != null ? result.optJSONObject("Portal") : null;
                    failed = result == null;
                } catch (Exception e) {
                    Log.w("FamilyView", command + " failed: " + e);
                    failed = true;
                }
                // Copied into finals so the posted Runnable can capture them.
                final JSONObject finalPortal = portal;
                final boolean finalFailed = failed;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPortalLoaded(command, finalPortal, finalFailed);
                    }
                });
            }
        }).start();
    }

    private void onPortalLoaded(String command, JSONObject portal, boolean failed) {
        if (failed) {
            setState(State.Error);
            return;
        }
        // Active must be exactly 1; a missing Active reads as 0. The null fallback keeps a missing
        // URL null, not a string.
        boolean active = portal != null && portal.optInt("Active", 0) == 1;
        mUrl = portal != null ? portal.optString("URL", null) : null;
        // Only a create that comes back active logs this, not a reload of a site that was already
        // active.
        if (active && "CreateFamilyPortal".equals(command)) {
            // Marks the site as created, which brings the profile's website button.
            EventLogger.logEvent("FAMILYSITE_GENERATE_SITE");
        }
        // {Active:1, URL:""} gives NoSite, so the Create button is offered again.
        setState(active && !TextUtils.isEmpty(mUrl) ? State.Active : State.NoSite);
    }

    private void setState(State state) {
        mState = state;
        String json = buildMemoJson();
        // The first call creates and adds the memo, and later calls refresh it, so the view never
        // holds more than one.
        if (mMemo == null) {
            mMemo = new NataliTaliMemo(getContext(), json, this);
            addView(mMemo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            mMemo.refreshContent(json);
        }
    }

    /**
     * Builds {Title:{Text, ShowClose}, Scroll:[items]}. Each item has a Type, and Text and
     * ActionButton items add Text and Tag. A JSON exception returns null, which is handed to the
     * memo as it is.
     */
    private String buildMemoJson() {
        try {
            JSONArray scroll = new JSONArray();
            scroll.put(item("BigSpace"));
            switch (mState) {
                case Loading:
                    scroll.put(text(StringsLocalizer.Localize("Loading your photo website..."), null));
                    break;
                case Error:
                    scroll.put(text(StringsLocalizer.Localize("We couldn\u2019t reach your photo website. Please check your connection and try again."), null));
                    scroll.put(item("BigSpace"));
                    scroll.put(actionButton(StringsLocalizer.Localize("Try again"), TAG_RELOAD));
                    break;
                case NoSite:
                    scroll.put(text(StringsLocalizer.Localize("Your own family photo website"), "h3"));
                    scroll.put(item("MidSpace"));
                    scroll.put(text(StringsLocalizer.Localize("Create a private website with your albums, for your family to enjoy on any computer or phone."), null));
                    scroll.put(item("BigSpace"));
                    scroll.put(actionButton(StringsLocalizer.Localize("Create my photo website"), TAG_CREATE));
                    break;
                case Active:
                    scroll.put(text(StringsLocalizer.Localize("Your photo website is ready"), "h3"));
                    scroll.put(item("MidSpace"));
                    // Never empty here, since Active requires a non-empty mUrl.
                    scroll.put(text(mUrl, "b"));
                    scroll.put(item("BigSpace"));
                    scroll.put(actionButton(StringsLocalizer.Localize("Open website"), TAG_OPEN));
                    scroll.put(item("MidSpace"));
                    scroll.put(actionButton(StringsLocalizer.Localize("Share the link"), TAG_SHARE));
                    scroll.put(item("MidSpace"));
                    // The mail link is a tagged Text item in the primary colour, not a full-width
                    // button.
                    JSONObject mail = text(StringsLocalizer.Localize("Email me the link"), null);
                    mail.put("Tag", TAG_MAIL_LINK);
                    mail.put("TextColor", "PRIMARY");
                    scroll.put(mail);
                    break;
            }

            JSONObject title = new JSONObject();
            title.put("Text", StringsLocalizer.Localize("Your photo website"));
            title.put("ShowClose", "YES");

            JSONObject memo = new JSONObject();
            memo.put("Title", title);
            memo.put("Scroll", scroll);
            return memo.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Every scroll entry starts from this; spacers such as BigSpace and MidSpace carry nothing but
     * their Type.
     */
    private static JSONObject item(String type) throws Exception {
        JSONObject item = new JSONObject();
        item.put("Type", type);
        return item;
    }

    private static JSONObject text(String text, String style) throws Exception {
        JSONObject item = item("Text");
        item.put("Text", text);
        if (style != null) {
            item.put("Style", style);
        }
        return item;
    }

    private static JSONObject actionButton(String text, String tag) throws Exception {
        JSONObject item = item("ActionButton");
        item.put("Text", text);
        item.put("Tag", tag);
        item.put("FullWidth", "YES");
        return item;
    }

    @Override
    public void onAction(String action) {
        // Any action that matches no tag is ignored.
        if (TAG_CLOSE.equals(action)) {
            close();
        } else if (TAG_RELOAD.equals(action)) {
            reloadPortal();
        } else if (TAG_CREATE.equals(action)) {
            EventLogger.logEvent("FAMILYSITE_CREATE");
            // Goes through the same Loading state and onPortalLoaded path as a reload.
            runPortalCommand("CreateFamilyPortal");
        } else if (TAG_OPEN.equals(action)) {
            EventLogger.logEvent("FAMILYSITE_OPEN");
            // The context is cast to AppCompatActivity here and to FragmentActivity below, so the
            // view must be built with such an activity.
            WebViewController.showUrl((AppCompatActivity) getContext(), mUrl);
        } else if (TAG_SHARE.equals(action)) {
            EventLogger.logEvent("FAMILYSITE_SHARE");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, mUrl);
            getContext().startActivity(Intent.createChooser(intent, StringsLocalizer.Localize("Share the link")));
        } else if (TAG_MAIL_LINK.equals(action)) {
            sendPortalLink();
        }
    }

    private void sendPortalLink() {
        EventLogger.logEvent("FAMILYSITE_MAIL_LINK");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The uploader's call runs off the main thread, and only its boolean result is
                // posted back.
                final boolean sent = mCloudUploader.sendPortalLink();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentActivity activity = (FragmentActivity) getContext();
                        if (sent) {
                            // A success message disappears by itself, while a failure shows a
                            // localized error.
                            PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Sent");
                        } else {
                            PopupMessageDialogFragment.showErrorMessage(activity, StringsLocalizer.Localize("Something went wrong. Please try again."));
                        }
                    }
                });
            }
        }).start();
    }

    private void close() {
        // Looks up the dialog fragment under FamilyController.FAMILY_FRAGMENT_TAG; when none is
        // found, close does nothing.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) getContext()).getSupportFragmentManager()
                .findFragmentByTag(FamilyController.FAMILY_FRAGMENT_TAG);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
