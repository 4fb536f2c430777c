/*
 * Builds the side menu and the full-screen pages it opens (help, settings, licenses, what's new).
 * Each page is a JSON layout string that a NataliTaliMemo renders; its button tags come back
 * through an OnActionListener. createView builds the main menu, adding login entries by the
 * uploader's login state and choosing social links by which apps are installed. getSettingsGui
 * reads the current preferences into the settings layout on every call. Each switch method shows a
 * confirmation popup whose confirm handler writes the new value and redraws the memo held in
 * mSettingsMemo. Pages close by popping the activity's controller stack.
 */
package com.dordanor.SideMenu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.dordanor.Account.UserProfile;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.Core.Algo;
import com.dordanor.Core.FileUtils;
import com.dordanor.MainActivity;
import com.dordanor.PushMessages.InstanceIDService;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SideMenuController extends Controller {
    /**
     * Assigned only by showSettings. The confirm handlers of the switch methods call
     * refreshContent on it, so they rely on showSettings having run first in this controller.
     */
    private NataliTaliMemo mSettingsMemo;

    public SideMenuController(@NonNull BaseActivity activity) {
        super(activity);
        // The status bar color is set once, when the controller is built, not each time a page
        // opens.
        setStatusBarColor(StyleGuide.COLOR.STATUS_BAR_MATERIAL);
    }

    /**
     * These fields are public, static and not final. They are the web fallbacks used when the
     * matching app is missing, and they also feed the app deep links built below.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/Dordanor";
    public static String TWITTER_ID = "3009980371";
    public static String TWITTER_URL = "https://twitter.com/dordanor";

    /**
     * Picks a link for the Facebook page. If the Facebook app is installed and its versionCode is
     * at or above the threshold, it returns the app's facewebmodal deep link with the page URL
     * embedded. An older app gets the plain page URL.
     */
    public String getFacebookPageURL(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.facebook.katana", 0);
            int versionCode = packageInfo.versionCode;

            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return FACEBOOK_URL;
            }
        } catch (Exception normalBrowser) {
            return FACEBOOK_URL;
        }
    }

    public String getTwitterPageURL(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.twitter.android", 0);
            return "twitter://user?user_id=" + TWITTER_ID;
        } catch (Exception e) {
            return TWITTER_URL;
        }
    }

    void fbChat() {
        // An ACTION_VIEW intent lets the system choose which installed app opens the chat URL.
        final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Application.FACEBOOK_CHAT_URL));
        getActivity().startActivity(intent);
    }

    void giveUsFeedback() {
        MainActivity.giveUsFeedback(getActivity(), "Menu");
    }

    /**
     * Builds the help page in the current UI language. The four %s placeholders (three FAQ topics
     * and the "more topics" link) are all filled with the same language code. The subscription
     * link has no placeholder.
     */
    void showHelpAndSupport() {
        String lang = StringsLocalizer.getLang();
        // A null or empty language falls back to "en". The code is lowercased so that "EN" and
        // "en" give the same links.
        if (lang == null || lang.length() == 0) lang = "en";
        lang = lang.toLowerCase();

        String gui = String.format("{ \"Title\" : { \"Text\" : \"Help & Support\", \"ShowClose\" : \"YES\", \"PrimaryColor\" : \"YES\" }, \"Scroll\" : [" +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"Button\", \"Text\" : \"Save photos to your device\", \"Icon\" : \"Menu/save_menu\", \"Link\" : \"https://dordanor.com/faq/%s/how-do-i-save-photos-i-scanned\" }," +
                        "{ \"Type\" : \"Seperator\" }," +
                        "{ \"Type\" : \"Button\", \"Text\" : \"Use the app on other devices\", \"Icon\" : \"Menu/device_menu\", \"Link\" : \"https://dordanor.com/faq/%s/using-dordanor-scanner-app-on-other-devices\" }," +
                        "{ \"Type\" : \"Seperator\" }," +
                        "{ \"Type\" : \"Button\", \"Text\" : \"Best scanning tips\", \"Icon\" : \"Menu/scan_menu\", \"Link\" : \"https://dordanor.com/faq/%s/how-can-i-achive-best-photo-scanning-results\" }," +
                        "{ \"Type\" : \"Seperator\" }," +
                        "{ \"Type\" : \"Button\", \"Text\" : \"Manage my subscription\", \"Icon\" : \"Menu/login_sidemenu\", \"Link\" : \"https://play.google.com/store/account/subscriptions?package=com.dordanor\", \"External\":true }," +
                        "{ \"Type\" : \"Seperator\" }," +
                        "{ \"Type\" : \"Button\", \"Text\" : \"View more topics >\", \"Style\" : \"b\", \"Color\" : \"PRIMARY\", \"Link\" : \"https://dordanor.com/faq/%s\" }," +
                        "], \"Bottom\" : [" +
                        "{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"Separator\", \"IconOnTop\" : \"YES\", \"Buttons\" : [" +
                        "{ \"Type\" : \"Button\", \"Text\" : \"Chat with us on Facebook\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"Menu/chat_menu\", \"Tag\" : \"CHAT\" }," +
                        "{ \"Type\" : \"Button\", \"Text\" : \"Contact us for support\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"Menu/mail_menu\", \"Tag\" : \"MAIL\" }" +
                        " ] }," +
                        "{ \"Type\" : \"BigSpace\" }" +
                        " ] }", lang, lang, lang, lang);

        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), gui, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // The help popup is popped before any tag is handled, so every action closes it.
                // MAIL and CHAT then open support mail or the Facebook chat; any other tag only
                // closes the page.
                getActivity().getControllerStack().pop();
                if (tag.equalsIgnoreCase("MAIL")) {
                    MainActivity.sendMailToSupport((MainActivity) getActivity());
                }
                if (tag.equalsIgnoreCase("CHAT")) {
                    fbChat();
                }
            }
        });

        PopupMessageController.showFullScreen(getActivity(), memo);
    }

    /**
     * Rebuilt on every call from the live preferences, so passing it to refreshContent after a
     * change shows the new state. The five %s placeholders are filled in order PUSH, CELL_DATA,
     * ANIM, FILTER, ADDMETA, matching the argument list at the end.
     */
    String getSettingsGui() {
        boolean anim = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);
        String filter = "On";
        // The filter row shows "Off" only when NoAutoFilter is exactly 1. Zero or any other value
        // shows "On".
        if (Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0) == 1) {
            filter = "Off";
        }
        String metaSave = "On";
        if (Library.getDefaultUserPrefs().getInt("AlwaysSaveWithMeta", 0) != 0) {
            metaSave = "Off";
        }

        String gui = String.format("{ \"Title\" : { \"Text\" : \"Settings\", \"ShowClose\" : \"YES\", \"PrimaryColor\" : \"YES\" }, \"Scroll\" : [ " +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Push notifications\", \"Action\" : \"%s\", \"Tag\" : \"PUSH\" }," +
                "{ \"Type\" : \"Seperator\", \"Padding\" : \"NO\" }," +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Use cellular data to back up your photos.\", \"Action\" : \"%s\", \"Tag\" : \"CELL_DATA\" }," +
                "{ \"Type\" : \"Seperator\", \"Padding\" : \"NO\" }," +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Photo cropping animation\", \"Action\" : \"%s\", \"Tag\" : \"ANIM\" }," +
                "{ \"Type\" : \"Seperator\", \"Padding\" : \"NO\" }," +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Automatic photo filter\", \"Action\" : \"%s\", \"Tag\" : \"FILTER\" }," +
                "{ \"Type\" : \"Seperator\", \"Padding\" : \"NO\" }," +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Saving photo details\", \"Action\" : \"%s\", \"Tag\" : \"ADDMETA\" }," +
                "{ \"Type\" : \"Seperator\", \"Padding\" : \"NO\" }" +
                "] }", InstanceIDService.getPushDisabled() ? "Off" : "On", CloudUploader.getBackupOnCell() ? "On" : "Off", anim ? "On" : "Off", filter, metaSave);

        return gui;
    }

    /**
     * orig is captured when the popup opens, so confirming stores its inverse. For example, with
     * FancyAnim false the button reads "Turn on" and confirming stores true. Cancel writes
     * nothing.
     */
    void switchFancyAnimOnOff() {
        final boolean orig = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);
        PopupMessageController.show(getActivity(), "Main/photo_cropping_animation_main", "Want to see the magic?", "Photo cropping animation shows you real-time photo detection and cropping as you scan.", orig ? "Turn off" : "Turn on", "Cancel",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Library.getDefaultUserPrefs().put("FancyAnim", !orig);
                        mSettingsMemo.refreshContent(getSettingsGui());
                    }
                });
    }

    void switchPushOnOff() {
        // orig is true when push is currently enabled. Confirming passes orig straight to
        // setPushDisabled: an enabled user (orig true) becomes disabled, and a disabled one (orig
        // false) becomes enabled.
        final boolean orig = !InstanceIDService.getPushDisabled();
        PopupMessageController.show(getActivity(), "Main/megaphone_main", "Dordanor notifications", "Get instant tips, updates and special offers for the best Dordanor experience.", orig ? "Turn off" : "Turn on", "Cancel",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InstanceIDService.setPushDisabled(orig);
                        mSettingsMemo.refreshContent(getSettingsGui());
                    }
                });
    }

    void switchShowMetaPopupOnOff() {
        // The stored value is normalized to 1 or 0 first, so 1-addMeta always writes the other of
        // the two, whatever was stored before.
        final int addMeta = Library.getDefaultUserPrefs().getInt("AlwaysSaveWithMeta", 0) == 1 ? 1 : 0;
        PopupMessageController.show(getActivity(), "Main/save_with_metadata_main", "Saving photos with details", "Turn this on if you want to manually control this setting each time you save photos. Turn this off if you want the app to automatically save photos with their details.", addMeta == 1 ? "Turn on" : "Turn off", "Close",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Library.getDefaultUserPrefs().put("AlwaysSaveWithMeta", 1-addMeta);
                        mSettingsMemo.refreshContent(getSettingsGui());
                    }
                }, null);
    }

    void switchAutoFilterOnOff() {
        // Unlike the other toggles, the raw stored int is used here. 1-useFilter flips 0 to 1 and
        // 1 to 0.
        final int useFilter = Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0);

        PopupMessageController.show(getActivity(), "Main/filter_main", "Automatic photo filter", "By default, the app applies an enhancement filter to your scanned photos. Choose this option if you want to disable this automatic setting.", useFilter == 1 ? "Turn on" : "Turn off", "Close",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Library.getDefaultUserPrefs().put("NoAutoFilter", 1-useFilter);
                        mSettingsMemo.refreshContent(getSettingsGui());
                        // Algo is updated only after the preference has been written, so reading
                        // it back here gives the new value. For example, 0 becomes 1 and
                        // setNoAutoFilter gets true.
                        Algo.setNoAutoFilter(Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0) == 1);
                    }
                }, null);
    }

    void switchCellDataOnOff() {
        final boolean orig = CloudUploader.getBackupOnCell();
        PopupMessageController.show(getActivity(), "Main/device_main", "Cellular data backup", "Use cellular data to back up your photos.", orig ? "Turn off" : "Turn on", "Cancel",
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloudUploader.setBackupOnCell(!orig);
                    mSettingsMemo.refreshContent(getSettingsGui());
                }
            });
    }

    /**
     * Sends the PublishAll mode to the server through the uploader, then runs the library's
     * publishAll on a new background thread so the caller's thread is not blocked. If building or
     * sending the body throws, the exception is ignored and the background thread still starts.
     */
    void publishAll(final int mode) {
        CloudUploader uploader = ((MainActivity)getActivity()).getCloudUploader();
        JSONObject body = new JSONObject();
        try {
            body.put("PublishAll", mode);
            uploader.updateUserDetailsAsync(body);
        }catch (Exception e){}

        new Thread(new Runnable() {
            @Override
            public void run() {
                Library.getDefault().publishAll(mode);
            }
        }).start();
    }

    void switchAutoPublish() {
        // CloudUploader.getPublishAll() is normalized to 1 or 0, so confirming calls publishAll
        // with the opposite mode.
        final int publishAll = CloudUploader.getPublishAll() == 1 ? 1 : 0;
        PopupMessageController.show(getActivity(), "Main/discover_main", "Automatic photo submission", "When turned on, this setting automatically submits any photo you scan to Dordanor’s archive and to the world. Turn this option off if you wish to keep your photos private.", publishAll == 1 ? "Turn off" : null, "Close",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publishAll(1-publishAll);
                        mSettingsMemo.refreshContent(getSettingsGui());
                    }
                });
    }

    /**
     * Creates the settings memo and stores it in mSettingsMemo before showing it, so the switch
     * handlers can refresh it later.
     */
    public void showSettings() {
        mSettingsMemo = new NataliTaliMemo(getActivity(), getSettingsGui(), new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // Each recognized tag opens its toggle popup and returns, which keeps the settings
                // page open underneath.
                if (tag.equalsIgnoreCase("PUSH")) {
                    switchPushOnOff();
                    return;
                }
                if (tag.equalsIgnoreCase("CELL_DATA")) {
                    switchCellDataOnOff();
                    return;
                }
                if (tag.equalsIgnoreCase("ANIM")) {
                    switchFancyAnimOnOff();
                    return;
                }
                if (tag.equalsIgnoreCase("FILTER")) {
                    switchAutoFilterOnOff();
                    return;
                }
                if (tag.equalsIgnoreCase("ADDMETA")) {
                    switchShowMetaPopupOnOff();
                    return;
                }
                // Any tag not matched above, such as the title's close action, pops the settings
                // page off the controller stack.
                getActivity().getControllerStack().pop();
            }
        });

        PopupMessageController.showFullScreen(getActivity(), mSettingsMemo);
    }

    void showLicense() {
        String gui = FileUtils.loadStringAsset("licenses.json", getActivity());
        try {
            JSONArray jason = new JSONArray(gui);

            gui = "{ \"Title\" : { \"Text\" : \"Patents and licenses\", \"ShowClose\" : \"YES\", \"PrimaryColor\" : \"YES\" }, \"Scroll\" : [ { \"Type\" : \"MidSpace\" }, {\"Type\" : \"Text\", \"Align\" : \"Left\", \"Text\" : \"We couldn’t have made Dordanor awesome without these open-source projects:\", \"Style\" : \"h2\" }, { \"Type\" : \"MidSpace\" },";
            for (int i =0; i<jason.length(); i++) {
                JSONObject obj = jason.getJSONObject(i);
                String name = String.format("<u>%s</u>", obj.getString("name"));
                if (!obj.isNull("copyright")) name += " - " + obj.getString("copyright");
                // Each appended button ends with a comma, so the separator and text items added
                // after the loop can follow it directly.
                gui = String.format("%s%s", gui, String.format(" { \"Type\" : \"Button\", \"Text\" : \"%s\", \"Link\" : \"%s\" },", name, obj.getString("project_url")));
            }
            gui += "{ \"Type\" : \"Seperator\" }, { \"Type\" : \"Text\", \"Align\" : \"Left\", \"Text\" : \"<h2>Dordanor Patents:</h2>US Patent No. 9,754,163<br>US Patent No. 9,928,418\" },{ \"Type\" : \"BigSpace\" }";
            gui += "] }";

            NataliTaliMemo memo = new NataliTaliMemo(getActivity(), gui, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String tag) {
                    getActivity().getControllerStack().pop();
                }
            });

            PopupMessageController.showFullScreen(getActivity(), memo);
        }catch (Exception e) {
            Log.d("SideMenu", e.toString());
        }
    }

    /**
     * Shows the what's-new page with a short version taken from the package's versionName.
     */
    void showWhatsNew() {
        String version = "";
        try {
            String ver = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            String[] s = ver.split("\\.");
            // Only the first two parts are kept, and only when there are more than two. "3.2.1"
            // becomes "3.2", while "3.2" leaves version empty. A failed lookup also leaves it
            // empty.
            if (s.length>2) version = s[0] +"." + s[1];
        } catch (Exception e) {}
        String json = String.format("{ \"TopBg\" : \"BACKGROUND_TRANSPARENT\", \"Top\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Seperator\", \"Padding\" : \"NO\", \"Small\" : \"YES\" }], \"Scroll\" : [{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Bullet\", \"Text\" : \"Create photo collages and movies!<br>A compelling way to tell your photo memories’ stories.\", \"Icon\" : \"Item/collage_whats_new_item_\" },{ \"Type\" : \"Bullet\", \"Text\" : \"Colorize Black & White photos<br>Turn monochromatic (or greyscale) photos into vibrant colorful memories with one tap.\", \"Icon\" : \"Item/colorize_item\" },{ \"Type\" : \"BigSpace\" } ], \"BottomBg\" : \"BACKGROUND_TRANSPARENT\", \"Bottom\" : [ { \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Close\", \"Tag\" : \"UPDATED\"  }, { \"Type\" : \"BigSpace\" } ] }", String.format(StringsLocalizer.localize("<h>What's new?</h><br>You are now using version %@.<br>Here’s what you get with the update:"), version)
            );
        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // Every tag, including the Close button's UPDATED tag, just pops this page.
                getControllerStack().pop();
            }
        });

        PopupMessageController.showFullScreen(getActivity(), memo);
    }

    /**
     * Builds the main menu as a NataliTaliMemo inside a FrameLayout. The layout has five %s
     * placeholders, filled in this order: the login block, the Facebook link for the list button,
     * the Facebook link again for the social icons, the Twitter link, and the version text.
     */
    @Override
    @NonNull
    protected View createView() {
        FrameLayout layout = new FrameLayout(getActivity());

        String version = "";
        try {
            // On success the text is a fixed prefix followed by the installed versionName. If the
            // package lookup throws, version stays empty and the footer text is blank.
            version = String.format("Dordanor %s", getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        }catch (Exception e) {}

        String gui = String.format("{  \"Title\" : { \"Text\" : \"MENU\", \"ShowClose\" : \"YES\", \"PrimaryColor\" : \"YES\" }, \"Scroll\" : [" +
                "{ \"Type\" : \"SmallSpace\" }, %s"+
                "{ \"Type\" : \"Button\", \"Text\" : \"Redeem coupon\", \"Icon\" : \"Menu/coupon_sidemenu\", \"Tag\" : \"COUPON\" }," +
                "{ \"Type\" : \"Seperator\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Settings\", \"Icon\" : \"Menu/settings_sidemenu\", \"Tag\" : \"SETTINGS\" }," +
                "{ \"Type\" : \"Seperator\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Help & Support\", \"Icon\" : \"Menu/help_support_sidemenu\", \"Tag\" : \"HELP\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"What's new\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"Menu/new_sidemenu\", \"Tag\" : \"WHATS_NEW\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"See how this works\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"Menu/watch_sidemenu\", \"Tag\" : \"MOVIE\" }," +
                "{ \"Type\" : \"Seperator\" }," +
                "{ \"Type\" : \"Button\",  \"Text\" : \"Discover public photos\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"Menu/discover_side_menu_02\", \"Tag\" : \"DISCOVER\" }," +
                "{ \"Type\" : \"Seperator\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Give us feedback\", \"Icon\" : \"Menu/feedback_sidemenu\", \"IconColor\" : \"PRIMARY\", \"Tag\" : \"FEEDBACK\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Get updates on Facebook\", \"Icon\" : \"Menu/facebook_sidemenu\", \"Link\" : \"%s\" }," +
                "{ \"Type\" : \"Seperator\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Privacy Policy\", \"Icon\" : \"Menu/privacy_sidemenu\", \"Link\" : \"https://dordanor.com/privacy-policy/\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Terms of Use\", \"Icon\" : \"Menu/terms_of_us_sidemenu\", \"Link\" : \"https://dordanor.com/terms-of-use/\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Patents and licenses\", \"Icon\" : \"Menu/patent_sidemenu\", \"Tag\" : \"LICENSE\" }," +
                "{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ButtonsTable\", \"WideMargins\" : \"YES\", \"Buttons\" : [" +
                "{ \"Type\" : \"Button\", \"Color\" : \"ELEMENT\", \"Icon\" : \"Menu/fb_social_menu\", \"Link\" : \"%s\" }," +
                "{ \"Type\" : \"Button\", \"Color\" : \"ELEMENT\", \"Icon\" : \"Menu/tw_social_menu\", \"Link\" : \"%s\" }, " +
                "{ \"Type\" : \"Button\", \"Color\" : \"ELEMENT\", \"Icon\" : \"Menu/youtube_social_menu\", \"Link\" : \"https://www.youtube.com/channel/UCecU6umHbTT_6M3iT4NvC-Q\" }, " +
                "{ \"Type\" : \"Button\", \"Color\" : \"ELEMENT\", \"Icon\" : \"Menu/instagram_social_menu\", \"Link\" : \"https://www.instagram.com/dordanor/\" }, " +
                "{ \"Type\" : \"Button\", \"Color\" : \"ELEMENT\", \"Icon\" : \"Menu/pinterest_social_menu\", \"Link\" : \"https://www.pinterest.com/dordanor/\" }, " +
                "{ \"Type\" : \"Button\", \"Color\" : \"ELEMENT\", \"Icon\" : \"Menu/medium_social_menu\", \"Link\" : \"https://medium.com/@Dordanor\" } ] }," +
                "{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\" }," +
                "{ \"Type\" : \"BigSpace\" } ], \"BottomBg\" : \"BACKGROUND_TRANSPARENT\" }",
                ((MainActivity)getActivity()).getCloudUploader().isLoggedIn() ? "" :
                "{ \"Type\" : \"Button\", \"Text\" : \"Upgrade\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"Menu/upgrade_sidemenu\", \"Tag\" : \"UPGRADE\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Log in\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"Menu/login_sidemenu\", \"Tag\" : \"LOGIN\" }," +
                "{ \"Type\" : \"Seperator\" }," , getFacebookPageURL(getActivity()), getFacebookPageURL(getActivity()), getTwitterPageURL(getActivity()), version);

        // Inside the anonymous listener, this refers to the listener, so the controller is kept in
        // local in order to call performBack on it.
        final SideMenuController local = this;
        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), gui, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // The tags are checked with separate ifs. Only one matches, because each button
                // carries one tag.
                if (tag.equalsIgnoreCase("UPGRADE")) {
                    // UPGRADE, LOGIN and DISCOVER close the menu with performBack first and then
                    // navigate. The other tags open their page or popup on top of the menu.
                    local.performBack();
                    ((MainActivity) getActivity()).gotoAccountController("SIDEMENU", true, true);
                }
                if (tag.equalsIgnoreCase("LOGIN")) {
                    local.performBack();
                    ((MainActivity) getActivity()).gotoAccountController("TAB", false, false);
                    ((MainActivity) getActivity()).getAccountController().goToLogin();
                }
                if (tag.equalsIgnoreCase("MOVIE")) {
                    ((MainActivity) getActivity()).showTutorial();
                }
                if (tag.equalsIgnoreCase("WHATS_NEW")) {
                    showWhatsNew();
                }
                if (tag.equalsIgnoreCase("COUPON")) {
                    UserProfile.showRedeemCouponPopup();
                }
                if (tag.equalsIgnoreCase("DISCOVER")) {
                    local.performBack();
                    ((MainActivity) getActivity()).handleDeepLink("dordanor://discover");
                }
                if (tag.equalsIgnoreCase("HELP")) {
                    showHelpAndSupport();
                }
                if (tag.equalsIgnoreCase("MAIL")) {
                    MainActivity.sendMailToSupport((MainActivity) getActivity());
                }
                if (tag.equalsIgnoreCase("FEEDBACK")) {
                    giveUsFeedback();
                }
                if (tag.equalsIgnoreCase("SETTINGS")) {
                    showSettings();
                }
                if (tag.equalsIgnoreCase("LICENSE")) {
                    showLicense();
                }
                if (tag.equalsIgnoreCase("CLOSE")) {
                    local.performBack();
                }
            }
        });
        // The memo gets its own background color, set in code rather than in the JSON.
        memo.setBackgroundColor(0xFFFBF9F4);
        layout.addView(memo);
        // Bottom padding equal to the navigation bar height keeps the menu's last items from
        // ending up under the system navigation bar.
        layout.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));

        return layout;
    }
}
