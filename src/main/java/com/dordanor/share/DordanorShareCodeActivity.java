/*
 * Shows the family-share screen: a memo view built from JSON asset templates that holds the share
 * code, its remaining lifetime, the library title, the account email, the shared album count and
 * the viewer count. getMemoStr reads these values from the "Cloud" user prefs and fills the
 * templates. Each memo button sends an action string to onMemoAction, which opens an editor or
 * dialog or calls the server. Server calls run off the UI thread; those that change what the memo
 * shows end in refreshMemo, which rebuilds the memo on the UI thread. The viewer list is fetched
 * once when the screen opens and kept in mWatchers.
 */
package com.dordanor.share;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dordanor.Account.AccountView;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.R;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class DordanorShareCodeActivity extends AppCompatActivity {
    private static final String TAG = DordanorShareCodeActivity.class.getSimpleName();
    /**
     * Used as a heading followed by a line break and the value; the two %s are the localized
     * setting name and its value.
     */
    private static final String settingFormat = "<h4>%s</h4><br>%s";

    /**
     * Memo view filling the container; it is rebuilt in place by refreshMemo and searched by tag
     * to update single buttons.
     */
    private NataliTaliMemo mMemo;
    /**
     * Viewer list from the server; null until the background fetch in getConnectedList succeeds,
     * so the first memo shows no viewer count.
     */
    private JSONArray mWatchers;
    /**
     * Current shared-library title, first read from prefs by getMemoStr and then replaced by the
     * text accepted in the title popup.
     */
    private String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dordanor_share);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setElevation(0f);
        toolbar.setNavigationIcon(IconFactory.getIconDrawable("item/controllers/close", StyleGuide.COLOR.TITLE));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mMemo = new NataliTaliMemo(this, getMemoStr(), new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                onMemoAction(action);
            }
        });
        ViewGroup container = findViewById(R.id.container);
        container.addView(mMemo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        getConnectedList();

        mMemo.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mMemo.setOnScrollListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Flat toolbar only while the memo is scrolled to the very top; any scroll offset
                // lifts it to an elevation of 20.
                toolbar.setElevation(scrollY == 0 ? 0.0f : 20.0f);
            }
        });
    }

    /**
     * An empty or null value gives only the heading, with no line break, so unset settings show
     * just their name.
     */
    private String formatSettingString(String title, String value) {
        if (!TextUtils.isEmpty(value)) {
            return String.format(settingFormat, StringsLocalizer.localize(title), value);
        }
        return "<h4>" + StringsLocalizer.localize(title) + "</h4>";
    }

    /**
     * Builds the memo in two passes: an inner template is chosen by whether the code is still
     * usable and filled with the code and expiry, and the result is put as <CONTENT> into the
     * outer template with the settings rows. Also sets mTitle as a side effect.
     */
    private String getMemoStr() {
        final UserPrefs cloudUserPrefs = Library.getDefaultUserPrefs("Cloud");

        String code;
        boolean active = false;
        String expiry = "";

        mTitle = cloudUserPrefs.getString("FamilyShareTitle", "");

        // Visible count is all albums minus hidden ones; getHiddenAlbums only returns names that
        // still match an album directory, so stale hidden names are not subtracted.
        int albumCount = Library.getDefault().listAlbums(false).length;
        albumCount -= getHiddenAlbums().size();

        String email = CloudUploader.getUserMail();

        String title = formatSettingString("Shared library title", mTitle);
        String emailStr = formatSettingString("Associated email", email);
        String albumsStr = formatSettingString("Albums shared", StringsLocalizer.localize("%d albums", albumCount));

        String watchersStr = "";
        // With no viewers loaded, or an empty list, the row shows only its heading.
        if (mWatchers != null && mWatchers.length() > 0) {
            watchersStr = StringsLocalizer.localize("%d viewers", mWatchers.length());
        }
        watchersStr = formatSettingString("Library viewers", watchersStr);

        String exp = cloudUserPrefs.getString("FamilyShareCode");
        // A missing code stays null here and leaves active false; a six-character code gains a
        // dash, such as 123456 becoming 123-456.
        code = formatCode(exp);
        if (code != null) {
            active = true;
        }

        // Compare to current time
        double expiration = cloudUserPrefs.getDouble("FamilyShareCodeExpiration");
        double currentTimestamp = iOSTime.getTimestampDouble();
        // The time left is taken in seconds: 1440 × 30 = 43200 seconds, or 12 hours. A code with
        // less than that left, or with no stored expiration, shows the get-code memo even if a
        // code is stored.
        if (expiration - currentTimestamp < (1440.0 * 30.0)) {
            expiry = "";
            active = false; // force regenerate code
        } else {
            // Seconds left are turned into whole hours: with 100000 seconds left, 100000 × 1000 /
            // 3600000 = 27.7, shown as 27 hours.
            double hours = (expiration - currentTimestamp) * 1000 / (60 * 60 * 1000);
            expiry = StringsLocalizer.localize("This code will be active for %d more hours", (int)hours);
        }

        HashMap<String, String> replacements = new HashMap<>();
        replacements.put("<CODE>", code);
        replacements.put("<EXPIRATION>", expiry);

        replacements.put("<TITLE>", StringsLocalizer.localize("Invite your loved ones to view your <b>Dordanor library.</b>").replaceAll("<b>", "<h5>").replaceAll("</b>", "</h5>"));

        // show_share_code.json displays the code; get_share_code.json is used when there is no
        // code or it is close to expiring.
        String content = active ? AssetsUtils.loadJsonFromAssets(this, "memos/show_share_code.json", replacements) :
                AssetsUtils.loadJsonFromAssets(this, "memos/get_share_code.json", replacements);

        // A new map is used so the inner <TITLE> heading does not carry over into the outer
        // template, where <TITLE> is the title row.
        replacements = new HashMap<>();
        replacements.put("<CONTENT>", content);
        // The values are replaceAll replacements: the user's title and mail go in literally, so
        // a '$' or '\' in them is kept as typed.
        replacements.put("<TITLE>", Matcher.quoteReplacement(title));
        replacements.put("<EMAIL>", Matcher.quoteReplacement(emailStr));
        replacements.put("<DISP_ALBUMS>", albumsStr);
        replacements.put("<VIEWERS>", watchersStr);

        return AssetsUtils.loadJsonFromAssets(this, "memos/dordanor_share_code.json", replacements);
    }

    /**
     * Posting to the memo lets background threads call this; getMemoStr then reruns on the UI
     * thread and rereads prefs and mWatchers.
     */
    private void refreshMemo() {
        mMemo.post(new Runnable() {
            @Override
            public void run() {
                mMemo.refreshContent(getMemoStr());
            }
        });
    }

    /**
     * Action names from the memo are matched ignoring case; an empty or unknown action does
     * nothing.
     */
    private void onMemoAction(String action) {
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (action.equalsIgnoreCase("GET_CODE")) {
            getCodeFromServer();
        } else if (action.equalsIgnoreCase("SEND_INVITE")) {
            shareCode();
        } else if (action.equalsIgnoreCase("EDIT_TITLE")) {
            PopupMessageDialogFragment.showMessageBoxWithTextFieldAndIcon(this, "main/text", "Give your shared library a title", "So recipients know what these photos are about and who they belong to.", mTitle, "Ex.: The Simpsons Family", "Save", "Cancel", new PopupMessageDialogFragment.OnTextPopupListener() {
                @Override
                public void onAccept(PopupMessageDialogFragment dialog, String text) {
                    // The title is sent to the server asynchronously and is not written to local
                    // prefs, so only the button text is changed here instead of rebuilding the
                    // memo.
                    mTitle = text;
                    updateShareTitle(mTitle);

                    Button buttonTitle = (Button) mMemo.findInnerViewWithTag("EDIT_TITLE");
                    // Button text is formatted with settingFormat directly, so it always includes
                    // the line break, even when the entered title is empty.
                    buttonTitle.setText(StyleGuide.formatString(DordanorShareCodeActivity.this, String.format(settingFormat, StringsLocalizer.localize("Shared library title"), mTitle)));

                    dialog.dismissAllowingStateLoss();
                }
            }, "EDIT_SHARE_TITLE");
        } else if (action.equalsIgnoreCase("EDIT_MAIL")) {
            // After the prompt succeeds, only the email button is refreshed with the newly stored
            // address, and the mail prompt fragment is dismissed by its tag.
            AccountView.showMailPromptPopup(this, CloudUploader.getInstance(),
                    "main/mail_register",
                    "Add your email",
                    "So we can notify you when invitation recipients view your shared library.",
                    "Cancel",
                    new Runnable() {
                        @Override
                        public void run() {
                            Button buttonMail = (Button) mMemo.findInnerViewWithTag("EDIT_MAIL");
                            buttonMail.setText(StyleGuide.formatString(DordanorShareCodeActivity.this, String.format(settingFormat, StringsLocalizer.localize("Associated email"), CloudUploader.getUserMail())));
                            PopupMessageDialogFragment.dismiss(getSupportFragmentManager(), "MAIL_PROMPT");
                        }
                    }, null, "FAMILYSHARE", false);

        } else if (action.equalsIgnoreCase("EDIT_ALBUMS")) {
            final DordanorShareAlbumsDialog dialog = new DordanorShareAlbumsDialog();
            // The album dialog can change which albums are hidden, so the memo is rebuilt on
            // dismiss to recompute the album count.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    refreshMemo();
                }
            });
            dialog.show(getSupportFragmentManager(), "SHARE_ALBUMS");
        } else if (action.equalsIgnoreCase("SEE_VIEWERS")) {
            // Gets the list as it is at this moment; before the fetch finishes it is null and the
            // dialog shows no rows.
            final DordanorShareViewersDialog dialog = new DordanorShareViewersDialog(mWatchers);
            dialog.show(getSupportFragmentManager(), "WATCHERS");
        } else if (action.equalsIgnoreCase("DELETE_SITE")) {
            // Stops sharing only after the user confirms; Cancel leaves everything as it is.
            PopupMessageDialogFragment.show(getSupportFragmentManager(), "main/no_photo", "Stop sharing?", "The people you invited to your shared library will no longer have access to it.", "Stop sharing", "Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopSharing();
                }
            });
        }
    }

    /**
     * Asks the server for a new PIN while the loading display is shown. The PIN and its expiration
     * are stored in prefs before the memo is rebuilt, so getMemoStr picks them up. Any failure is
     * only logged, so the memo keeps its old state.
     */
    private void getCodeFromServer() {
        Utils.displayLoadingAndExecuteRunnable(getSupportFragmentManager(), () -> {
            try {
                EventLogger.logEvent("FAMILYSHARE_GENERATE_CODE");
                JSONObject result = Grease.executeCommand("api/fs/v2/user", "generateFamilySharePin");
                String familyShareCode = result.getString("FamilySharePin");
                double expiry = result.getDouble("Expiration");
                // save to user prefs
                UserPrefs cloudUserPrefs = Library.getDefaultUserPrefs("Cloud");
                cloudUserPrefs.put("FamilyShareCode", familyShareCode);
                cloudUserPrefs.put("FamilyShareCodeExpiration", expiry);
                cloudUserPrefs.flush();
                refreshMemo();
            } catch (Exception e) {
                Log.w(TAG, "Error creating share code : " + e.getMessage());
            }
        });
    }

    /**
     * Runs on a plain thread and writes mWatchers from there; the memo then picks up the viewer
     * count in refreshMemo on the UI thread.
     */
    private void getConnectedList() {
        new Thread(() -> {
            try {
                JSONObject result = Grease.executeCommand("api/fs/v2/user", "GetConnectedList");
                mWatchers = result.getJSONArray("Array");
                refreshMemo();
            } catch (Exception e) {
                Log.w(TAG, "Error getting connected list : " + e.getMessage());
            }
        }).start();
    }

    /**
     * Errors building the JSON are logged; the result of the async upload is not checked here.
     */
    private void updateShareTitle(String title) {
        try {
            JSONObject data = new JSONObject();
            data.put("FamilyShareTitle", title);
            CloudUploader.getInstance().updateUserDetailsAsync(data);
        } catch (Exception e) {
            Log.w(TAG, "Unable to update share title");
        }
    }

    /**
     * Invalidates tokens on the server first and removes the local code and expiration only if
     * that call succeeds; the screen closes only on success, and a failure leaves it open with its
     * state unchanged.
     */
    private void stopSharing() {
        // remove code and invalidate tokens on server
        Utils.displayLoadingAndExecuteRunnable(getSupportFragmentManager(), () -> {
            try {
                Grease.executeCommand("api/fs/v2/user", "invalidateTokens");
                UserPrefs cloudUserPrefs = Library.getDefaultUserPrefs("Cloud");
                cloudUserPrefs.remove("FamilyShareCode");
                cloudUserPrefs.remove("FamilyShareCodeExpiration");
                cloudUserPrefs.flush();

                finish();
            } catch (Exception e) {
                Log.w(TAG, "Unable to stop sharing: " + e.getMessage());
            }
        });
    }

    /**
     * Only codes of exactly six characters are split 3+3; any other length, or null, is returned
     * as it is.
     */
    private String formatCode(String code) {
        if (code != null && code.length() == 6) {
            return code.substring(0,3).concat("-").concat(code.substring(3,6));
        }
        return code;
    }

    /**
     * Shares the stored code, not the memo text, so it works even if the memo shows the get-code
     * state; an empty or missing code stops here with only a log entry.
     */
    private void shareCode() {
        final UserPrefs cloudUserPrefs = Library.getDefaultUserPrefs("Cloud");
        String code = cloudUserPrefs.getString("FamilyShareCode");

        if (TextUtils.isEmpty(code)) {
            Log.e(TAG, "Unable to share code (code is empty)");
            return;
        }

        String formattedCode = formatCode(code);
        String title = StringsLocalizer.localize("Lucky you. Someone sent you their photo library");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The localized invite ends with a sentence whose {CODE} placeholder is replaced by the
        // dashed code.
        sendIntent.putExtra(Intent.EXTRA_TEXT, StringsLocalizer.localize("You’re invited to view my shared library of scanned photos with the Dordanor Share app.") + " " + StringsLocalizer.localize("Download the app here - it’s free:") + " https://app.adjust.com/w957zvo?campaign=dordanor\n" + StringsLocalizer.localize("And then enter code {CODE} in the app to view the photos.").replace("{CODE}", formattedCode));
        sendIntent.setType("text/plain");

        // The chooser reports the selected target through this broadcast. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses the same pending intent on each share; it is mutable so the
        // chooser can add the chosen component.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, ShareUtils.IntentChosenBroadcast.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            startActivity(Intent.createChooser(sendIntent, null, pendingIntent.getIntentSender()));
        } else {
            // Older platforms get a plain chooser and no report of the chosen target.
            startActivity(Intent.createChooser(sendIntent, null));
        }
    }

    /**
     * Hidden album names are stored in one pref as a space-separated list; only names that match
     * an existing album directory are returned. Example: pref "A B C" with directories A and C
     * returns {A, C}.
     */
    public static Set<String> getHiddenAlbums() {
        UserPrefs cloudUserPrefs = Library.getDefaultUserPrefs("Cloud");
        File[] albumDirs = Library.getDefault().listAlbumFiles();
        Set<String> albumNames = new HashSet<>();
        for (File albumDir : albumDirs) {
            albumNames.add(albumDir.getName());
        }
        String invisibleAlbums = cloudUserPrefs.getString("FamilyShareInvisibleAlbums", "");
        // An empty pref gives an empty array and avoids a split that would yield one empty name.
        String[] hiddenAlbums = TextUtils.isEmpty(invisibleAlbums) ? new String[0] : invisibleAlbums.split(" ");
        Set<String> ret = new HashSet<>();
        for (String hiddenAlbum : hiddenAlbums) {
            if (albumNames.contains(hiddenAlbum)) {
                ret.add(hiddenAlbum);
            }
        }
        return ret;
    }
}
