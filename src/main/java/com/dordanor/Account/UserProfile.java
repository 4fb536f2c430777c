/*
 * Builds JSON layout strings for the account screens (a profile page, a settings list, a
 * referral-code popup and an album-sort popup) and handles the action tags those layouts send
 * back. fillProfileMemo splices fragments chosen from login, subscription, mini-app and stats
 * state into one "Scroll" document, and doAction routes its tags to place pickers, name updates
 * and the mail change, all ending in performChangeUserDetails or showSavedAndMoveToNext. The
 * coupon flow runs showRedeemCouponPopup, then doRedeemCoupon on a worker thread, then
 * handleCouponError on failure. createSettingsMemo renders getSettingsGUI and sends each row tag
 * to a toggle method, which writes a preference and re-renders the same memo by calling
 * getSettingsGUI again. No state is kept here: every value is read from user prefs, Library and
 * CloudUploader's static getters at the moment a layout is built.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dd.plist.NSDictionary;
import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.Algo;
import com.dordanor.Family.FamilyController;
import com.dordanor.GDPRForms;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Metadata.Controllers.PlacePickerController;
import com.dordanor.PushMessages.MyFirebaseMessagingService;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.dordanor.Utilities.StringsLocalizer.localize;
import static com.dordanor.Utilities.StringsLocalizer.toLocalDigitis;

/**
 * Holds no fields; every method is static and reads its inputs afresh, so rebuilding a layout
 * after a preference changes is enough to show the new value.
 */
public class UserProfile {
    /**
     * Gives "-" when the stats dictionary lacks the key, so the stats table still shows a cell;
     * otherwise the value's string form is passed through toLocalDigitis. Example: stats without
     * "AlbumsCount" yields "-" for the albums cell.
     */
    public static String formatNumber(NSDictionary dic, String key)
    {
        if (!dic.containsKey(key))
            return "-";
        return toLocalDigitis(dic.get(key).toString());
    }

    /**
     * Each fragment built below ends in a trailing comma so fragments can be concatenated in any
     * combination; the final replace of ", ]" strips the comma left before a closing bracket. The
     * result is one object whose "Scroll" array holds, in order, the incomplete-signup banner, the
     * avatar and account text in a frame, the QR row, the family-share row, the settings buttons,
     * the profile card deck and the stats table.
     */
    public static String fillProfileMemo(CloudUploader uploader, NSDictionary stats)
    {
        UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");

        // The greeting is built first and then thrown away when the display name has zero or one
        // characters, in which case a plain "Hello" is used.
        String helloLbl = String.format(localize("Hi %@"), NataliTaliMemo.safeString(CloudUploader.getUserDisplayName()));
        if (CloudUploader.getUserDisplayName().length() <= 1)
            helloLbl = localize("Hello");

        String freeApp = localize("the free app");

        // Default account block for a user who is not logged in: greeting, "You have: the free
        // app", a limitation note and an upgrade button tagged DO_UPGRADE. The logged-in and
        // expired branches below replace it entirely.
        String userInfo = String.format("{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s\", \"Style\" : \"h3\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s <b>%s</b>\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"ActionButton\", \"FullWidth\" : \"YES\", \"Text\" : \"%s\", \"Tag\" : \"DO_UPGRADE\" },",
                helloLbl, localize("You have:"), freeApp,
                localize("This is a limited version of the app\u2019s utility on one device. " +
                                "Use this basic version before deciding if you want to upgrade."),
                localize("Upgrade now to full service"));

        // Settings and "Your details" rows; the photo website row is appended only when a photo
        // site exists for this uploader.
        String buttons = "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Text\" : \"Settings\", \"Style\" : \"item\", \"TextColor\" : \"TITLE\", \"Tag\" : \"DO_SETTINGS\", \"Arrow\" : \"YES\" }, { \"Type\" : \"Seperator\", \"Padding\" : \"NO\", \"Margins\" : \"YES\" }, { \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Text\" : \"Your details\", \"Style\" : \"item\", \"TextColor\" : \"TITLE\", \"Tag\" : \"DO_EDIT_PROFILE\", \"Arrow\" : \"YES\" },";

        if (FamilyController.photoSiteCreated(uploader))
        {
            buttons = String.format("%s { \"Type\" : \"Seperator\", \"Padding\" : \"NO\", \"Margins\" : \"YES\" }, { \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Text\" : \"%s\",  \"Style\" : \"item\", \"TextColor\" : \"TITLE\", \"Tag\" : \"PHOTOSITE\", \"Arrow\" : \"YES\" },",
                    buttons, "Your photo website");
        }

        // The rows are wrapped in a frame with a leading space; in the mini app the whole group,
        // frame included, is dropped.
        buttons = String.format("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Frame\", \"Frame\" : [ %s ] },", buttons);
        if (Application.get().isMiniApp())
            buttons = "";

        // Logged in and not expired; a logged-in user whose plan has expired is handled by its own
        // branch further down.
        boolean isLogged = CloudUploader.isLoggedIn() && !CloudUploader.isExpired();

        // The FINISH_REG banner appears only for a logged-in, unexpired user whose signup is
        // incomplete; otherwise the fragment is empty and adds nothing to the page.
        String info = isLogged && !AccountView.isUserSignupComplete(uploader) ? String.format(
                "{ \"Type\" : \"Frame\", \"FrameColor\" : \"TEXT_SECONDARY\", \"Frame\" : [ { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Button\", \"Tag\" : \"FINISH_REG\", \"Text\" : \"%s<brs><a>%s</a>\", \"Align\" : \"CENTER\", \"Icon\" : \"menu/attention\" }, { \"Type\" : \"MidSpace\" } ] }, { \"Type\" : \"MidSpace\" }, ",
                localize("Your login info is incomplete"),
                localize("Fix it now")) : "";

        String famShare = "";
        // Family sharing is left out of the mini app, like the settings buttons and profile cards.
        if (!Application.get().isMiniApp())
            famShare = String.format(
                "{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Frame\", \"Frame\" : [ { \"Type\" : \"Button\", \"Tag\" : \"FAMILY_SHARE\", \"Text\" : \"<h5>%s</h5><brs>%s\", \"IconBgColor\" : \"#FDEFB5\", \"Align\" : \"LEFT\", \"Icon\" : \"FamilyShare.png\" } ] },",
                localize("Share your Dordanor library"),
                localize("Invite your family and friends to view your scanned photos"));

        // The desktop-access row is included in every mode, mini app or not.
        String qr_code = String.format(
                "{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Frame\", \"Frame\" : [ { \"Type\" : \"Button\", \"Tag\" : \"QR_SCAN\", \"Text\" : \"<h5>%s</h5><brs>%s\", \"IconBgColor\" : \"#FFC4D6E7\", \"Align\" : \"LEFT\", \"Icon\" : \"QR.png\" } ] }," ,
                localize("Access photos on your computer"),
                localize("Enter your email to receive an access link to your photos on your computer."));

        // Locale default date style, used for both the renewal notice and the expiry notice.
        DateFormat df = SimpleDateFormat.getDateInstance();
        // Avatar image defaults to koala; the logged-in branch switches it to panda for a free
        // trial or bear for a paid account, and a user photo overrides all of them.
        String img = "koala.png";
        if (isLogged)
        {
            boolean isTesting = uploader.isFreeTrial();
            Date expireTime = CloudUploader.getBackupPlanExpireDate();

            // Benefits list from the assets provider, shown under a "this includes" separator.
            String[] benefits = Application.get().getAssetsProvider().getBenefitsList();
            String benStr = "{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Seperator\", \"Text\" : \"this includes\" }, ";

            // Shows at most four rows: indexes 0 to 2 verbatim, and index 3 replaced by an
            // underlined "See full list" link before the loop breaks. Example: six benefits give
            // three benefit rows plus the link; three benefits give three rows and no link. Every
            // row carries the DO_VIEW_SUBSCRIPTION tag.
            for (int i=0; i<benefits.length; i++)
            {
                String ben = benefits[i];
                if (i == 3)
                    ben = String.format("<u>%s</u>", localize("See full list"));

                benStr = String.format(
                        "%s { \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Align\" : \"LEFT\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"elements/bullet\", \"Text\" : \"%s\", \"Color\" : \"TEXT_BODY\", \"Tag\" : \"DO_VIEW_SUBSCRIPTION\" },",
                        benStr, ben);

                if (i == 3)
                    break;
            }

            img = isTesting ? "panda.png" : "bear.png";
            String statusText = isTesting ? "a free trial account" : "an active account";
            // Replaces the default block with greeting, account status and the benefit rows; the
            // upgrade button of the logged-out block is not kept.
            userInfo = String.format(
                "{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s\", \"Style\" : \"h3\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s <b>%s</b>\" }, %s",
                    helloLbl, localize("You have:"), localize(statusText), benStr);

            // Without a known expiry date no notice is shown and only a BigSpace is appended.
            if (expireTime != null)
            {
                String txt = String.format("<bs>%s</bs>", df.format(expireTime));
                // Later checks overwrite earlier ones, so precedence runs one-time plan, then
                // cancelled, then free trial, then billing issue, then the default renewal text.
                // Example: a cancelled free trial shows "will expire on ... unless you renew it",
                // not the trial text.
                String noticeStr = String.format(
                        localize("Please note: Your account will renew on %@"), txt);

                if (uploader.isBackupBillingIssue()) {
                    noticeStr = String.format(
                            localize("Please note: We tried to renew your subscription on %@, but your payment didn\u2019t go through."), txt);
                }
                if (isTesting) {
                    noticeStr = String.format(
                            localize("Please note: Your free trial ends on %@"), txt);
                }

                if (uploader.isBackupCancelled())
                {
                    noticeStr = String.format(
                            localize("Please note: Your account will expire on %@ unless you renew it."), txt);
                }

                if (CloudUploader.isOnetimePlan()) {
                    noticeStr = String.format(
                            localize("Please note: Your account is active until %@."), txt);
                }

                // Appends the chosen notice, with its date in <bs> tags and a "More info" link
                // tagged DO_VIEW_SUBSCRIPTION, after the account block.
                noticeStr = String.format("%s { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"<s>%s <u>%s</u></s>\", \"Align\" : \"LEFT\", \"Tag\" : \"DO_VIEW_SUBSCRIPTION\" }, { \"Type\" : \"BigSpace\" },", userInfo, noticeStr, localize("More info"));
                userInfo = noticeStr;
            } else {
                userInfo =  String.format("%s { \"Type\" : \"BigSpace\" },", userInfo);
            }

            // Users not on the one-time plan also get a button tagged DO_SWITCH_ONETIME.
            if (!CloudUploader.isOnetimePlan())
                userInfo =  String.format("%s %s", userInfo, String.format(
                        "{ \"Type\" : \"ActionButton\", \"FullWidth\" : \"YES\", \"Text\" : \"Learn about our one-time plan\",  \"Tag\" : \"DO_SWITCH_ONETIME\" },"));
        }

        // Logged in but expired: isLogged is false here, so the benefit branch above was skipped.
        // With a known expiry date the block is replaced by the expiry notice and a renew button;
        // with no date the logged-out free-app block stays.
        if (CloudUploader.isLoggedIn() && CloudUploader.isExpired())
        {

            Date expireTime = CloudUploader.getBackupPlanExpireDate();
            if (expireTime != null)
            {
                String expireStr = df.format(expireTime);
                String noticeStr = String.format(
                        localize("Your Dordanor account expired on %@"), expireStr);

                img = "koala.png";
                userInfo = String.format(
                        "{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s\", \"Style\" : \"h3\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s <b>%s</b>\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"PRIMARY\", \"Text\" : \"%s\" },  { \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"FullWidth\" : \"YES\", \"Text\" : \"%s\", \"Tag\" : \"DO_UPGRADE\" },",
                        helloLbl, localize("You have:"), freeApp, noticeStr, localize("Renew your account"));
            }
        }

        // A non-empty user photo replaces whichever animal image was chosen, and its ring color
        // switches from PRIMARY to WHITE.
        boolean hasPhoto = false;
        if (CloudUploader.getUserPhoto().length() > 0)
        {
            img = CloudUploader.getUserPhoto();
            hasPhoto = true;
        }

        String circleColor = "PRIMARY";
        if (hasPhoto)
            circleColor = "WHITE";

        // Prepends the avatar, tagged DO_PICK_PHOTO, to the account block so both sit in the same
        // frame.
        userInfo = String.format("{ " +
                        "\"Type\" : \"Icon\", " +
                        "\"IconRefSize\" : 45, " +
                        "\"Tag\" : \"DO_PICK_PHOTO\", " +
                        "\"CircleColor\" : \"%s\", " +
                        "\"Icon\" : \"%s\", " +
                        "\"SideIcon\" : \"Actions/edit_profile_pic\", " +
                        " \"SideIconColor\" : \"title\" " +
                        "}, %s",
                circleColor, img, userInfo);

        // Seven cards in a fixed order: first name, last name, mail, high school, university,
        // hometown, current town. The four place cards carry PreventEditing and read the
        // PROFILE_<KEY>_NAME prefs that showPlacePickerForType writes, so a picked place appears
        // here the next time the page is built.
        List<String> cards = new ArrayList<>();

        cards.add(String.format(
                "{ \"Type\" : \"Card\", \"Text\" : \"What\u2019s your first name?<br>So we don\u2019t sound too formal in messages\", \"Placeholder\" : \"Enter your first name\", \"BackgroundColor\" : \"#77cdd9\", \"TextIcon\" : \"balloon\", \"BottomIcon\" : \"balloon_bottom\", \"Tag\" : \"CARD_FIRST_NAME\", \"EditorText\" : \"%s\" }",
                NataliTaliMemo.safeString(CloudUploader.getUserFirstName())));

        cards.add(String.format(
                "{ \"Type\" : \"Card\", \"Text\" : \"What\u2019s your last name?<br>Make your profile more complete\", \"Placeholder\" : \"Enter your last name\", \"BackgroundColor\" : \"#77cdd9\", \"TextIcon\" : \"balloon\", \"BottomIcon\" : \"balloon_bottom\", \"Tag\" : \"CARD_LAST_NAME\", \"EditorText\" : \"%s\" }",
                NataliTaliMemo.safeString(CloudUploader.getUserLastName())));

        cards.add(String.format(
                "{ \"Type\" : \"Card\", \"Text\" : \"What\u2019s your email address?<br>To make sure you receive important info\", \"Placeholder\" : \"Enter your e-mail\", \"BackgroundColor\" : \"#77c3c0\", \"TextIcon\" : \"email\", \"Tag\" : \"CARD_MAIL\", \"EditorText\" : \"%s\" }",
                CloudUploader.getUserMail()));

        cards.add(String.format(
                "{ \"Type\" : \"Card\", \"Text\" : \"What high school did you go to?<br>So we can show photos from there\", \"Placeholder\" : \"Enter school name\", \"BackgroundColor\" : \"#2b536c\", \"TextIcon\" : \"books\", \"Tag\" : \"CARD_HIGHSCHOOL\", \"PreventEditing\" : \"YES\", \"EditorText\" : \"%s\" }",
                NataliTaliMemo.safeString(prefs.getString("PROFILE_HIGHSCHOOL_NAME", ""))));

        cards.add(String.format(
                "{ \"Type\" : \"Card\", \"Text\" : \"What college/university did you go to?<br>So we can show you photos from there\", \"Placeholder\" : \"Enter college/university name\", \"BackgroundColor\" : \"#2b536c\", \"TextIcon\" : \"books\", \"Tag\" : \"CARD_UNIVERSITY\", \"PreventEditing\" : \"YES\", \"EditorText\" : \"%s\" }",
                NataliTaliMemo.safeString(prefs.getString("PROFILE_UNIVERSITY_NAME", ""))));

        cards.add(String.format(
                "{ \"Type\" : \"Card\", \"Text\" : \"What is your hometown?<br>So we can show photos from there\", \"Placeholder\" : \"Enter city name\", \"BackgroundColor\" : \"#8fb1da\", \"TextIcon\" : \"moon\", \"Tag\" : \"CARD_HOMETOWN\", \"BottomIcon\" : \"neighborhood\", \"PreventEditing\" : \"YES\", \"EditorText\" : \"%s\" }",
                NataliTaliMemo.safeString(prefs.getString("PROFILE_HOMETOWN_NAME", ""))));

        cards.add(String.format(
                "{ \"Type\" : \"Card\", \"Text\" : \"What is your current city or town?<br>So we can show photos from there\", \"Placeholder\" : \"Enter city name\", \"BackgroundColor\" : \"#8fb1da\", \"TextIcon\" : \"moon\", \"Tag\" : \"CARD_CURRENT_TOWN\", \"BottomIcon\" : \"neighborhood\", \"PreventEditing\" : \"YES\", \"EditorText\" : \"%s\" }",
                NataliTaliMemo.safeString(prefs.getString("PROFILE_CURRENT_TOWN_NAME", ""))));

        // cards always holds seven entries here, so reading index 0 cannot fail; the rest are
        // joined with ", ".
        String cardsStr = cards.get(0);
        for(int i = 1; i < cards.size(); i ++)
            cardsStr = String.format("%s, %s", cardsStr, cards.get(i));

        // The deck sits inside a frame followed by a MidSpace; the mini app drops both.
        String profileCards = String.format("{ \"Type\" : \"Frame\", \"Frame\" : [ { \"Type\" : \"Deck\", \"InnerShadow\" : \"NO\", \"Cards\" : [ %s ] } ] }, " +
                "{ \"Type\" : \"MidSpace\" },", cardsStr);

        if (Application.get().isMiniApp())
            profileCards = "";

        String scanned = StringsLocalizer.localize("Photos scanned");
        // The "Photos scanned" label is styled with the primary color through StyleGuide and
        // turned back into a plain string for the layout text.
        String capped = StyleGuide.formatString(Application.get(), scanned, StyleGuide.COLOR.PRIMARY).toString();
        String albumsTxt = StringsLocalizer.localize("Albums created");

        // Two-cell stats table with photo and album counts, each cell using formatNumber so
        // missing stats show "-".
        String booksTxt = String.format("{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"SEPARATOR\", \"IconOnTop\" : \"YES\", \"NoSideMargins\" : \"YES\", \"BorderPartial\" : \"YES\", \"Buttons\" : [ { \"Type\" : \"Button\", \"Text\" : \"<h3>%s</h3><color=text_secondary>%s</color>\", \"BgColor\" : \"WHITE\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"<h3>%s</h3><color=text_secondary>%s</color>\", \"BgColor\" : \"WHITE\" } ] }",
                formatNumber(stats, "PhotosCount"), capped, formatNumber(stats, "AlbumsCount"), albumsTxt);

        // The mini app shows only the photo count cell.
        if (Application.get().isMiniApp())
            booksTxt = String.format("{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"SEPARATOR\", \"IconOnTop\" : \"YES\", \"NoSideMargins\" : \"YES\", " +
                            "\"BorderPartial\" : \"YES\", \"Buttons\" : [ { \"Type\" : \"Button\", \"Text\" : \"<h3>%s</h3><color=text_secondary>%s</color>\", " +
                            "\"BgColor\" : \"WHITE\" } ] }",
                    formatNumber(stats, "PhotosCount"), capped);

        // Placeholder order: info, userInfo (inside a frame after a BigSpace), qr_code, famShare,
        // buttons, profileCards, booksTxt. Empty fragments leave no entry behind.
        String str = String.format("{  \"Scroll\" : [{ \"Type\" : \"MidSpace\" }, %s" +
                "{ \"Type\" : \"Frame\", \"Frame\" : [ { \"Type\" : \"BigSpace\" }, %s ] }, %s %s %s" +
                "{ \"Type\" : \"MidSpace\" }, %s" +
                "{ \"Type\" : \"Frame\", \"Frame\" : [ { \"Type\" : \"MidSpace\" }, %s, { \"Type\" : \"MidSpace\" } ] }," +
                " { \"Type\" : \"BigSpace\" } ] }"
                , info, userInfo, qr_code, famShare, buttons, profileCards, booksTxt);

        // Only a comma followed by exactly one space and "]" is matched. Example: the settings
        // frame ends in "YES\" }, ]", which becomes "YES\" }]"; the userInfo frame, whose
        // fragments end in a comma, is closed the same way.
        str = str.replace(", ]", "]");
        return str;
    }

    /**
     * Hides the keyboard, posts the "Saved" popup to run on the next pass of the current thread's
     * looper, and after 2500 ms moves the memo to its next card. The no-argument Handler binds to
     * the calling thread's looper, so this has to be called from a thread that has one, such as
     * the UI thread.
     */
    static void showSavedAndMoveToNext(final AppCompatActivity activity, final NataliTaliMemo memo, boolean changedValue)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(memo.getWindowToken(), 0);

        Handler h = new Handler();
        h.post(new Runnable()
        {
            @Override
            public void run()
            {
                PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Saved");
            }
        });

        Handler h2 =  new Handler();
        h2.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                memo.moveToNextCard();
            }
        }, 2500);
    }

    /**
     * Returns true only when an update was sent and the saved feedback started. It returns false
     * in two cases: the consent form is shown first (the call is then retried from the form's
     * completion runnable), or nothing differed from the stored details. Callers tell these two
     * apart by checking needToShowGDPRForm before calling.
     */
    static boolean performChangeUserDetails(final AppCompatActivity activity, final JSONObject details, final CloudUploader uploader, final NataliTaliMemo memo)
    {
        if (GDPRForms.needToShowGDPRForm())
        {
            GDPRForms.showGDPRForm(activity, true, new Runnable() {
                @Override
                public void run() {
                    performChangeUserDetails(activity, details, uploader, memo);
                }
            });
            return false;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Keyboard is hidden here as well as in showSavedAndMoveToNext, so it also closes when
        // nothing is sent.
        imm.hideSoftInputFromWindow(memo.getWindowToken(), 0);

        boolean changedValue = false;
        UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");

        JSONObject updateDets;
        updateDets = new JSONObject();
        String fn = details.optString("FirstName", "");
        String ln = details.optString("LastName", "");

        try
        {
            // A name is sent only when it is non-empty and differs from the stored one ignoring
            // case. Example: "dana" against stored "Dana" is skipped, and if nothing else is
            // present the method returns false. changedValue becomes true only when an existing
            // non-empty first name is being replaced.
            if ((fn.length() > 0) && !fn.equalsIgnoreCase(CloudUploader.getUserFirstName()))
            {
                changedValue = CloudUploader.getUserFirstName().length() > 0;
                updateDets.put("FirstName", fn);
            }

            if ((ln.length() > 0) && !ln.equalsIgnoreCase(CloudUploader.getUserLastName()))
            {
                updateDets.put("LastName", ln);
            }

            // Every key starting with PROFILE_ is copied unchanged, so a place pick sends both its
            // _NAME and _ID entries; changedValue is set when prefs already hold that key, meaning
            // an earlier value is being overwritten.
            Iterator<String> keys = details.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                if (key.startsWith("PROFILE_")) {
                    updateDets.put(key, details.get(key));
                    if (prefs.contains(key))
                        changedValue = true;
                }
            }

        }catch (Exception e) {}

        // Nothing to send: no server call and no "Saved" popup, leaving the card move to the
        // caller.
        if (!updateDets.keys().hasNext())
            return false;

        // The upload is started asynchronously and the "Saved" feedback follows at once, without
        // waiting for its result.
        uploader.updateUserDetailsAsync(updateDets);
        showSavedAndMoveToNext(activity, memo, changedValue);

        return true;
    }

    /**
     * Opens a place picker and accepts a selection only when its "types" array contains the
     * requested type, compared ignoring case; otherwise the error message is shown and the picker
     * stays open for another search. Example: type "locality" and place types ["locality",
     * "political"] pass. An accepted place closes the picker, fills the CARD_<key> field and saves
     * PROFILE_<key>_NAME and PROFILE_<key>_ID.
     */
    static void showPlacePickerForType(final AppCompatActivity activity, final String type, final String errorMessage, final CloudUploader uploader, final String key, final NataliTaliMemo memo)
    {
        final PlacePickerController placeCapture = new PlacePickerController();
        placeCapture.show(activity.getSupportFragmentManager(), type);
        // The picker starts from an empty model.
        placeCapture.setModel(new NSDictionary(), true);

        placeCapture.setPlaceSelectionListener(new PlacePickerController.PlaceSelectionListener() {
            @Override
            public void onPlaceSelection(JSONObject place)
            {
                JSONObject det;
                try
                {
                    det = new JSONObject();
                    JSONArray types = place.getJSONArray("types");
                    boolean allowed = false;

                    for (int i=0; i<types.length(); i++)
                    {
                        String t = types.getString(i);
                        if (t.equalsIgnoreCase(type))
                        {
                            allowed = true;
                        }
                    }

                    // Returning here also skips the event log below, so only accepted places or
                    // places that threw an exception are logged.
                    if (allowed == false)
                    {
                        PopupMessageDialogFragment.showErrorMessage(activity, errorMessage);
                        return;
                    }

                    String name = place.getString("name");
                    placeCapture.dismiss();
                    memo.setTextOnTextField("CARD_" + key, name);
                    // Keys built here match the PROFILE_ prefix that performChangeUserDetails
                    // copies and the pref names fillProfileMemo reads back, for example
                    // PROFILE_HOMETOWN_NAME.
                    det.put( String.format("PROFILE_%s_NAME", key), name);
                    det.put( String.format("PROFILE_%s_ID", key), place.getString("place_id"));
                    UserProfile.performChangeUserDetails(activity, det, uploader, memo);

                }catch (Exception e) {}

                EventLogger.logEvent("ACCOUNT_PROFILE_FILL_CARD", "Card", key);
            }
        });
    }

    /**
     * Dispatches a profile-page tag. The checks are separate ifs rather than else-ifs, so a key
     * rewritten by one block is seen by the blocks after it. Always returns true; any exception,
     * including a failed cast to BaseMainActivity, ends the dispatch silently.
     */
    public static boolean doAction(final AppCompatActivity activity, String actionKey, final NataliTaliMemo memo, CloudUploader uploader)
    {
        try {
            if (actionKey.equalsIgnoreCase("QR_SCAN")) {
                ((BaseMainActivity)activity).handleDordanorDeepLink(Application.getDeeplinkScheme() + "desktopaccess", Application.getDeeplinkScheme());
            }

            if (actionKey.equalsIgnoreCase("FAMILY_SHARE")) {
                ((BaseMainActivity)activity).handleDordanorDeepLink("dordanor://familyshare?PROFILE", Application.getDeeplinkScheme());
            }

            if (actionKey.equalsIgnoreCase("PHOTOSITE"))
            {
                FamilyController.createPhotosite(activity, uploader);
            }

            // An empty place card gets "_FIELD" appended so one of the picker blocks below opens.
            // Example: CARD_HOMETOWN with no text becomes CARD_HOMETOWN_FIELD and opens a
            // "locality" picker keyed HOMETOWN. A card that already has text just advances.
            if (actionKey.equalsIgnoreCase("CARD_HIGHSCHOOL") || actionKey.equalsIgnoreCase("CARD_HOMETOWN") || actionKey.equalsIgnoreCase("CARD_CURRENT_TOWN") || actionKey.equalsIgnoreCase("CARD_UNIVERSITY")) {
                String txt = memo.getTextFromTextField(actionKey);
                if (txt.length() == 0) {
                    actionKey += "_FIELD";
                } else {
                    memo.moveToNextCard();
                }
            }

            if (actionKey.equalsIgnoreCase("CARD_UNIVERSITY_FIELD")) {
                showPlacePickerForType(activity, "university", "Sorry, that\u2019s not a college or university name. Try adding the word \u2018college\u2019 or \u2018university\u2019 in your search.", uploader, "UNIVERSITY", memo);
            }

            if (actionKey.equalsIgnoreCase("CARD_HIGHSCHOOL_FIELD")) {
                showPlacePickerForType(activity, "school", "Sorry, that\u2019s not a school name. Try adding the word \u2018school\u2019 in your search.", uploader, "HIGHSCHOOL", memo);
            }

            // Hometown and current town both accept only "locality" places and share one error
            // text; they differ only in the key saved.
            if (actionKey.equalsIgnoreCase("CARD_HOMETOWN_FIELD")) {
                showPlacePickerForType(activity, "locality", "Sorry, that\u2019s not a city", uploader, "HOMETOWN", memo);
            }

            if (actionKey.equalsIgnoreCase("CARD_CURRENT_TOWN_FIELD")) {
                showPlacePickerForType(activity, "locality", "Sorry, that\u2019s not a city", uploader, "CURRENT_TOWN", memo);
            }

            if (actionKey.equalsIgnoreCase("CARD_FIRST_NAME")) {
                JSONObject det = new JSONObject();
                det.put("FirstName", memo.getTextFromTextField("CARD_FIRST_NAME"));
                // Read before the call because a false result has two meanings. When consent is
                // pending, the retry after the form moves the card through showSavedAndMoveToNext;
                // otherwise false means the name was unchanged and the card is moved here.
                boolean consentPending = GDPRForms.needToShowGDPRForm();

                if (performChangeUserDetails(activity, det, uploader, memo))
                    EventLogger.logEvent("ACCOUNT_PROFILE_FILL_CARD", "Card", "FIRST_NAME");
                else if (!consentPending)
                    memo.moveToNextCard();
            }

            if (actionKey.equalsIgnoreCase("CARD_LAST_NAME")) {
                JSONObject det = new JSONObject();
                det.put("LastName", memo.getTextFromTextField("CARD_LAST_NAME"));
                boolean consentPending = GDPRForms.needToShowGDPRForm();
                if (performChangeUserDetails(activity, det, uploader, memo))
                    EventLogger.logEvent("ACCOUNT_PROFILE_FILL_CARD", "Card", "LAST_NAME");
                else if (!consentPending)
                    memo.moveToNextCard();
            }

            if (actionKey.equalsIgnoreCase("CARD_MAIL")) {
                String text = memo.getTextFromTextField("CARD_MAIL");
                // Captured before the change so the callback reports whether an earlier address
                // existed.
                boolean hasPrevMail = CloudUploader.getUserMail().length() > 0;

                if (text == null)
                    return true;

                // An empty or unchanged address (ignoring case) just advances. A new one goes
                // through AccountView.changeUserMail, and "Saved" plus the card move happen only
                // in its completion runnable.
                if ((text.length() > 0) && !text.equalsIgnoreCase(CloudUploader.getUserMail())) {
                    AccountView.changeUserMail(activity, uploader, text, new Runnable() {
                        @Override
                        public void run() {
                            showSavedAndMoveToNext(activity, memo, hasPrevMail);
                            EventLogger.logEvent("ACCOUNT_PROFILE_FILL_CARD", "Card", "MAIL");
                        }
                    }, null);
                } else {
                    memo.moveToNextCard();
                }
            }
        }catch (Exception e) {}
        return true;
    }


    /**
     * The reason comes from the Details.Reason field of a GreaseException's response JSON; any
     * other exception, or a missing field, leaves "UNKNOWN". The failure is logged with code and
     * reason before the user message is picked.
     */
    private static void handleCouponError(final FragmentActivity activity, Exception ex, final String code)
    {
        String reason = "UNKNOWN";
        if (ex instanceof Grease.GreaseException)
        {
            JSONObject res = ((Grease.GreaseException) ex).getResJSON();
            if (res != null) {
                JSONObject det = res.optJSONObject("Details");
                if (det != null) {
                    reason = det.optString("Reason", "UNKNOWN");
                }
            }
        }

        EventLogger.logEvent("COUPON_REDEEM_FAILED", "Code", code, "Reason", reason);

        if (reason.equalsIgnoreCase("INVALID_COUPON")) {
            PopupMessageDialogFragment.showErrorMessage(activity, "The code you entered is invalid. Please double-check its spelling.");
        }
        else if (reason.equalsIgnoreCase("COUPON_FINISHED")) {
            PopupMessageDialogFragment.showErrorMessage(activity, "Looks like this code has expired. Sorry.");
        }
        else if (reason.equalsIgnoreCase("ALREADY_USED_BY_USER")) {
            PopupMessageDialogFragment.showErrorMessage(activity, "This code has already been used on this device.");
        }
        else if (reason.equalsIgnoreCase("ALREADY_SUBSCRIBED")) {
            // An existing subscription blocks codes, so this dialog offers a button that opens the
            // Play Store page through AccountView.goToPlayStore.
            PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "DIALOG", "main/coupon", "Subscribed by accident?", "Looks like you already have a subscription account, so codes won't apply. If you subscribed by accident and still wish to use a code, cancel your subscription first and then apply the code here again.", "Manage my subscription", "Close", new View.OnClickListener() { @Override public void onClick(View v) {
                AccountView.goToPlayStore(activity);
            } });
        }
        else {
            // Unrecognized reasons, including UNKNOWN, fall back to the exception's localized
            // message.
            PopupMessageDialogFragment.showErrorMessage(activity, ex.getLocalizedMessage());
        }
    }

    /**
     * An empty code does nothing. Otherwise the entered mail is applied first through
     * AccountView.changeUserMail, and the redemption starts only from its completion runnable, so
     * a mail change that never completes means no redemption attempt.
     */
    private static void doRedeemCoupon(final FragmentActivity activity, final CloudUploader uploader, final String coupon, String mail)
    {
        if (coupon.length() == 0)
            return;

        AccountView.changeUserMail(activity, uploader, mail, new Runnable() {
            @Override
            public void run() {
                LoadingFragment.showLoading(activity.getSupportFragmentManager());
                EventLogger.logEvent("COUPON_TRY_REDEEM", "Code", coupon);

                // redeemCoupon runs on a new thread and returns the coupon type; both the success
                // and failure paths switch back with runOnUiThread before touching fragments or
                // dialogs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String type = uploader.redeemCoupon(coupon);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingFragment.closeLoading(activity.getSupportFragmentManager());
                                    // The entry popup is closed only on success; on failure it
                                    // stays open under the error so the code can be corrected.
                                    PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "COUPON_POPUP");

                                    PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "COUPON_SUCCESS_POPUP", "main/coupon", "", "Code applied successfully!", "Done", null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Done routes by the returned type: FREE_TRIAL_YEAR or
                                            // DISCOUNT opens the account screen with true, any
                                            // type containing FREE_SUBSCRIPTION opens it with
                                            // false, and other types only close the dialog.
                                            if (type.equalsIgnoreCase("FREE_TRIAL_YEAR") || type.equalsIgnoreCase("DISCOUNT"))
                                            {
                                                ((BaseMainActivity) activity).gotoAccountController("COUPON", true);
                                            }

                                            if (type.contains("FREE_SUBSCRIPTION")) {
                                                ((BaseMainActivity) activity).gotoAccountController("COUPON", false);
                                            }
                                        }
                                    }, null, null);

                                    EventLogger.logEvent("COUPON_REDEEM_SUCCESS", "Code", coupon);
                                    // Local broadcast telling receivers to refresh locked features
                                    // once a code has been applied.
                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.dordanor.refresh_locks"));
                                }
                            });
                        } catch (final Exception ex) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingFragment.closeLoading(activity.getSupportFragmentManager());
                                    handleCouponError(activity, ex, coupon);
                                }
                            });
                        }
                    }
                }).start();
            }
        }, null, "COUPON", true, true);
    }

    /**
     * Pre-fills the code from the install attribution: the text after "coupon_", uppercased and
     * cut at the first character outside A-Z and 0-9. Example: "x=1&coupon_summer21&y" gives
     * "SUMMER21". With no attribution, or no "coupon_" in it, the field starts empty.
     */
    public static void showRedeemCouponPopup(final FragmentActivity activity)
    {
        final CloudUploader uploader = CloudUploader.getInstance();
        String ref = "";
        String coupon = uploader.getInstallAttribution();
        if (coupon != null) {
            try {
                int pos = coupon.indexOf("coupon_");
                if (pos >= 0) {
                    // Adding 7 skips the length of "coupon_" itself.
                    ref = coupon.substring(pos + 7).toUpperCase();
                    Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
                    Matcher matcher = pattern.matcher(ref);
                    if (matcher.find()) {
                        ref = ref.substring(0, matcher.start());
                    }
                }
            } catch (Exception e) {}
        }

        String json = String.format(
                "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"main/coupon\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"Referral code\", \"Style\" : \"h5\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"If you have a referral code, please enter it along with your email below. (Codes won\u2019t apply if you have a subscription account).\" }," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"TextField\", \"Align\" : \"CENTER\", \"Placeholder\" : \"Enter referral code\", \"Text\" : \"%s\", \"Tag\" : \"COUPON\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"TextField\", \"Align\" : \"CENTER\", \"Placeholder\" : \"Enter your email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" }," +
                        "{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\", \"Tag\" : \"OK\" }," +
                        "{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Cancel\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }," +
                        "{ \"Type\" : \"BigSpace\" } ] }",
                ref, NataliTaliMemo.safeString(CloudUploader.getUserMail()));

        EventLogger.logEvent("COUPON_SHOW_POPUP");

        // Any tag other than OK, such as CANCEL, just closes the popup; OK passes both fields to
        // doRedeemCoupon, which ignores an empty code.
        NataliTaliMemo memo = new NataliTaliMemo(activity, json, new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(NataliTaliMemo memo, String actionKey) {
                if (actionKey.equalsIgnoreCase("OK")) {
                    String mail = memo.getTextFromTextField("MAIL");
                    String coupon = memo.getTextFromTextField("COUPON");
                    doRedeemCoupon(activity, uploader, coupon, mail);
                } else {
                    PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "COUPON_POPUP");
                }
            }
        });

        // Shown under the "COUPON_POPUP" tag, which the success and cancel paths use to dismiss
        // it.
        PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), memo, "COUPON_POPUP");
    }

    /**
     * Rebuilt on every toggle so the badges always reflect stored values. Two prefs are stored
     * inverted: NoAutoFilter 1 shows "Off", and AlwaysSaveWithMeta 0 shows "On". The seven
     * placeholders fill the Action text of the rows PUSH, CELL_DATA, ANIM, FILTER, ADDMETA,
     * CLOUDONLY and SORT, in that order.
     */
    private static String getSettingsGUI()
    {
        boolean fancyAnimsOn = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);
        String fancyAnimsBadge = fancyAnimsOn ? "On" : "Off";

        String autoFilter = Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0) == 1 ? "Off" : "On";
        String showMetaBadge = Library.getDefaultUserPrefs().getInt("AlwaysSaveWithMeta", 0) == 0 ? "On" : "Off";

        String cloudOnlyBadge = CloudUploader.getCloudOnly() ? "On" : "Off";
        String sort = Library.getDefault().getSortMethod().getDisplayText();

        return String.format("{ \"Scroll\" : [ " +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Push notifications\", \"Action\" : \"%s\", \"Tag\" : \"PUSH\" }, " +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Use cellular data to back up your photos.\", \"Action\" : \"%s\", \"Tag\" : \"CELL_DATA\" }, " +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Photo cropping animation\", \"Action\" : \"%s\", \"Tag\" : \"ANIM\" }, " +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Automatic photo filter\", \"Action\" : \"%s\", \"Tag\" : \"FILTER\" }, " +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Saving photo details\", \"Action\" : \"%s\", \"Tag\" : \"ADDMETA\" }, " +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Free up space on this device\", \"Action\" : \"%s\", \"Tag\" : \"CLOUDONLY\" }," +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Sort albums by\", \"Action\" : \"%s\", \"Tag\" : \"SORT\" }" +
                        "] }",
                MyFirebaseMessagingService.getPushDisabled() ? "Off" : "On",
                CloudUploader.getBackupOnCell() ? "On" : "Off", fancyAnimsBadge, autoFilter, showMetaBadge, cloudOnlyBadge, sort);
    }

    /**
     * The current value is read when the dialog opens and its negation is written on confirm,
     * followed by a settings refresh.
     */
    private static void switchFancyAnimOnOff(final FragmentManager fragmentManager, final NataliTaliMemo innerMemo)
    {
        boolean fancyAnimsOn = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);

        PopupMessageDialogFragment.show(fragmentManager, "DIALOG","main/photo_cropping_animation","Want to see the magic?" ,"Photo cropping animation shows you real-time photo detection and cropping as you scan.", fancyAnimsOn ? "Turn off" : "Turn on","Cancel", new View.OnClickListener() { @Override public void onClick(View v) {

            Library.getDefaultUserPrefs().put("FancyAnim", !fancyAnimsOn);
            innerMemo.refreshContent(getSettingsGUI());

        }});
    }

    /**
     * The flag holds "enabled", so passing it to setPushDisabled flips the state: enabled becomes
     * disabled and the reverse.
     */
    private static void switchPushOnOff(final FragmentManager fragmentManager, final NataliTaliMemo innerMemo)
    {
        boolean pushEnabled = !MyFirebaseMessagingService.getPushDisabled();

        PopupMessageDialogFragment.show(fragmentManager,
                        "DIALOG",
                "main/megaphone",
                "Dordanor notifications",
                "Get instant tips, updates and special offers for the best Dordanor experience.",
                pushEnabled ? "Turn off" : "Turn on",
                "Cancel",
                new View.OnClickListener() { @Override public void onClick(View v)
                {
                    MyFirebaseMessagingService.setPushDisabled(pushEnabled);
                    innerMemo.refreshContent(getSettingsGUI());
                }});
    }

    private static void switchShowMetaPopupOnOff(final FragmentManager fragmentManager, final NataliTaliMemo innerMemo)
    {
        // Any stored value other than 1 is treated as 0, so the write below always leaves 0 or 1.
        // The button reads "Turn on" when 1 is stored, matching the "Off" badge that
        // getSettingsGUI shows for 1.
        final int addMeta = (Library.getDefaultUserPrefs().getInt("AlwaysSaveWithMeta", 0) == 1) ? 1 : 0;

        PopupMessageDialogFragment.show(fragmentManager, "DIALOG","main/save_with_metadata","Saving photos with details" ,"Turn this on if you want to manually control this setting each time you save photos. Turn this off if you want the app to automatically save photos with their details.", addMeta == 1 ? "Turn on" : "Turn off","Close", new View.OnClickListener() { @Override public void onClick(View v) {

            Library.getDefaultUserPrefs().put("AlwaysSaveWithMeta", 1 - addMeta);
            innerMemo.refreshContent(getSettingsGUI());

        }}, null);
    }

    private static void switchAutoFilterOnOff(final FragmentManager fragmentManager, final NataliTaliMemo innerMemo)
    {
        // Stored value 1 means the filter is off; confirming writes 1 minus the current value, and
        // an event is logged only when the filter is being turned off.
        final int useFilter = Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0);

        PopupMessageDialogFragment.show(fragmentManager, "DIALOG","main/filter","Automatic photo filter" ,"By default, the app applies an enhancement filter to your scanned photos. Choose this option if you want to disable this automatic setting.", useFilter == 1 ? "Turn on" : "Turn off","Close", new View.OnClickListener() { @Override public void onClick(View v) {

            if (useFilter == 0)
            {
                EventLogger.logEvent("ACCOUNT_TURN_OFF_AUTO_FILTER");
            }

            Library.getDefaultUserPrefs().put("NoAutoFilter", 1 - useFilter);
            innerMemo.refreshContent(getSettingsGUI());

            // Re-read from prefs after the write so the processing setting matches what was just
            // stored.
            Algo.setNoAutoFilter(Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0) == 1);

        }}, null);
    }

    private static void switchCellDataOnOff(final FragmentManager fragmentManager, final NataliTaliMemo innerMemo)
    {
        // Captured when the dialog opens; confirming writes its negation.
        final boolean backupOnCell = CloudUploader.getBackupOnCell();

        PopupMessageDialogFragment.show(fragmentManager,
                "DIALOG",
                "main/device",
                "Cellular data backup",
                "Use cellular data to back up your photos.",
                backupOnCell ? "Turn off" : "Turn on",
                "Cancel",
                new View.OnClickListener() { @Override public void onClick(View v)
                    {
                        CloudUploader.setBackupOnCell(!backupOnCell);
                        innerMemo.refreshContent(getSettingsGUI());
                    }});
    }


    /**
     * When space saving is already on, only an explanation is shown. Otherwise the possible saving
     * is computed on a worker thread behind a loading screen, then an offer dialog is shown on the
     * UI thread. context has to be an Activity for runOnUiThread, and a BaseMainActivity when the
     * user is logged out or expired.
     */
    public static void cloudOnly(final FragmentManager fragmentManager, final NataliTaliMemo innerMemo, final Context context)
    {
        if (CloudUploader.getCloudOnly())
        {
            PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/cloud_freespace", "Free up space on this device", "The space saving process has been activated on this device, and is working in the background. Please note that deleting a photo in the app will result in the deletion of its backup copy as well.", null, "Close", null);
            return;
        }

        LoadingFragment.showLoading(fragmentManager);
        new Thread(new Runnable() {
                @Override
                public void run() {
                    // Bytes divided by 1048576 with integer division, so fractions are dropped.
                    // Example: 5,500,000 bytes gives 5 MB.
                    final long curr_vol = Library.getDefault().calcCloudOnlyStorageSaving() / (1024 * 1024);
                    try {
                        Thread.sleep(500);
                    }catch (Exception e) {}

                    final String msg = String.format("%s<br><br>%s",
                        localize("Photos are compressed to reduce storage use on this device. They remain backed up in full size on the cloud. Deleting a photo in the app will result in the deletion of its backup copy as well."),
                        localize("You can save: %dMB", curr_vol));

                    LoadingFragment.closeLoading(fragmentManager);

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/cloud_freespace", "Free up space on this device", msg, "Activate space saving process", "Close",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Activation needs a logged-in, unexpired account;
                                            // otherwise the button opens the account screen with
                                            // the "FREESPACE" source.
                                            if (CloudUploader.isLoggedIn() && !CloudUploader.isExpired()) {
                                                CloudUploader.getInstance().activateCloudOnly();
                                                innerMemo.refreshContent(getSettingsGUI());

                                                EventLogger.logEvent("ACCOUNT_CLOUD_ONLY");
                                            } else {
                                                ((BaseMainActivity)context).gotoAccountController("FREESPACE", true);
                                            }
                                        }
                                    });
                        }
                    });
                }
            }).start();
    }

    /**
     * Shows the sort popup from an asset template. The template has to contain five placeholders
     * in this order: year checkbox, name checkbox, lock badge, time checkbox, lock badge. The lock
     * badge text is inserted only when the SORT lock applies. A missing asset logs a warning and
     * shows nothing.
     */
    public static void onAlbumsSort(Context context, final NataliTaliMemo memo)
    {
        final BaseMainActivity activity = (BaseMainActivity)context;

        final boolean isLocked = AccountView.checkLocks(AccountView.LockType.SORT, Application.get());
        String lockInfo = "";
        if (isLocked) {
            lockInfo = ", \"Badge\" : \"action/lock_small\"";
        }

        final UserPrefs.SortMethod sortYear = Library.getDefault().getSortMethod();

        String json = AssetsUtils.loadJsonFromAssets(activity, "memos/album_sort_popup.json");
        if (json == null) {
            Log.w("MyAlbumsController", "Unable to load json for album sorting");
            return;
        }

        json = String.format(json,
                (sortYear == UserPrefs.SortMethod.SORT_YEAR) ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off", (sortYear == UserPrefs.SortMethod.SORT_NAME) ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off", lockInfo, (sortYear == UserPrefs.SortMethod.SORT_TIME) ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off", lockInfo);

        NataliTaliMemo sortMemo = new NataliTaliMemo(activity, json, new NataliTaliMemo.OnActionListener()
        {
            @Override
            public void onAction(final String actionKey)
            {
                // The popup is closed first on every tag, so a locked choice also dismisses it
                // before opening the account screen.
                PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "SORT");

                Runnable sortAction = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Unknown tags fall back to SORT_YEAR.
                        UserPrefs.SortMethod newMethod = UserPrefs.SortMethod.SORT_YEAR;
                        if (actionKey.equals("YEAR")) {
                            newMethod = UserPrefs.SortMethod.SORT_YEAR;
                        } else if (actionKey.equals("NAME")) {
                            newMethod = UserPrefs.SortMethod.SORT_NAME;
                        } else if (actionKey.equals("TIME")) {
                            newMethod = UserPrefs.SortMethod.SORT_TIME;
                        }

                        EventLogger.logEvent("ALBUMS_SORT_" + actionKey);

                        UserPrefs prefs = Library.getDefaultUserPrefs();
                        // The enum ordinal is what gets stored, so reordering UserPrefs.SortMethod
                        // would change what existing saved values mean; flush writes it
                        // immediately.
                        prefs.put("AlbumsSort", newMethod.ordinal());
                        prefs.flush();

                        // Albums listeners reload through this broadcast, and the settings memo is
                        // re-rendered so the SORT badge shows the new display text.
                        LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent("CloudUploader.REFRESH_ALBUMS"));
                        memo.refreshContent(getSettingsGUI());
                    }
                };

                // While locked, every choice, year included, goes to the account screen and no
                // preference is changed.
                if (isLocked)
                {
                    activity.gotoAccountController("SORT", true);
                    return;
                }

                sortAction.run();
            }
        });

        PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), sortMemo, "SORT");

        EventLogger.logEvent("ALBUMS_SORT_SHOW");
    }

    /**
     * Logs the event, builds the memo from getSettingsGUI and routes each row tag to its toggle.
     * The listener hands the firing memo to each toggle, so refreshes redraw the same memo.
     * Unknown tags are ignored.
     */
    public static NataliTaliMemo createSettingsMemo(final FragmentManager fragmentManager, final Context context, final CloudUploader uploader)
    {
        EventLogger.logEvent("ACCOUNT_SHOW_SETTINGS");

        NataliTaliMemo memo = new NataliTaliMemo(context, getSettingsGUI(), new NataliTaliMemo.OnActionListenerWithData() {

            @Override
            public void doActionWithData(NataliTaliMemo caller, String actionKey)
            {
                if (actionKey.equalsIgnoreCase("ANIM"))
                {
                    switchFancyAnimOnOff(fragmentManager, caller);
                }
                else if (actionKey.equalsIgnoreCase("ADDMETA"))
                {
                    switchShowMetaPopupOnOff(fragmentManager, caller);
                }
                else if (actionKey.equalsIgnoreCase("FILTER"))
                {
                    switchAutoFilterOnOff(fragmentManager, caller);
                }
                else if (actionKey.equalsIgnoreCase("PUSH"))
                {
                    switchPushOnOff(fragmentManager, caller);
                }
                else if (actionKey.equalsIgnoreCase("CELL_DATA"))
                {
                    switchCellDataOnOff(fragmentManager, caller);
                }
                else if (actionKey.equalsIgnoreCase("CLOUDONLY"))
                {
                    cloudOnly(fragmentManager, caller, context);
                }
                else if (actionKey.equalsIgnoreCase("SORT")) {
                    onAlbumsSort(context, caller);
                }
            }});
        return memo;
    }
}
