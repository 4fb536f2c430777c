/*
 * Help & Support side-menu page: builds its memo content from an assets JSON template, maps tapped
 * memo tags to app actions, and puts a contact header in the memo. getMemoJson fills template
 * placeholders with the FAQ URL string resource and, only when the library has album files, a
 * video memo fragment. The base class passes that JSON and the action listener to the memo view
 * when it builds the page. The "CHAT" tag and a tap on the header both lead to the same email
 * registration and Intercom helper.
 */
package com.dordanor.SideMenu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.CameraNew.CameraTipsDialog;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.io.File;
import java.util.HashMap;

public class HelpAndSupportFragment extends SideMenuBaseFragment {

    public HelpAndSupportFragment(SideMenuCallbacks callback) {
        super(callback);
    }

    @Override
    protected View getTitleView() {
        return getDefaultTitleLabel("Help & Support");
    }

    @Override
    protected String getMemoJson() {
        String url = Application.get().getResources().getString(R.string.faq_url);
        // videoJson stays empty when listAlbumFiles returns null or an empty array, so the <VIDEO>
        // placeholder is then replaced by nothing. Otherwise the leading ", " separates the video
        // fragment from whatever comes before the placeholder in the template.
        String videoJson = "";
        File[] files = Library.getDefault().listAlbumFiles();
        if (files != null && files.length != 0)
            videoJson = ", " + AssetsUtils.loadJsonFromAssets(Application.get(), "memos/video_memo.json", "howto_video.mp4", "howto_subtitles.json");


        // The keys are the literal placeholder tokens that appear in help_support.json.
        HashMap<String, String> entitiesToReplace = new HashMap<>();
        entitiesToReplace.put("<FAQ_URL>", url);
        entitiesToReplace.put("<VIDEO>", videoJson);
        return AssetsUtils.loadJsonFromAssets(requireActivity(), "memos/help_support.json", entitiesToReplace);
    }

    @Override
    protected NataliTaliMemo.OnActionListener getMemoActionListener() {
        return new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // Tags are compared case-insensitively, and an unknown tag does nothing. MOVIE,
                // SCANNING_TIPS and COUPON dismiss the side menu through the callback. CLIPBOARD,
                // MAIL, CHAT and MANAGE leave it open.
                BaseActivity base = (BaseActivity)requireActivity();
                if (tag.equalsIgnoreCase("MOVIE")) {
                    ((Application)base.getApplication()).startDeepLink(base, Application.getDeeplinkScheme() + "demo");
                    mCallback.dismiss();
                } else if (tag.equalsIgnoreCase("SCANNING_TIPS")) {
                    // When showCameraBlockerTips returns true, the handler returns early: no tips
                    // dialog is shown and the menu stays open.
                    if (Application.get().showCameraBlockerTips(base, null, true))
                        return;
                    new CameraTipsDialog().show(((BaseActivity)requireActivity()).getSupportFragmentManager(), "CAMERA_TIPS");
                    mCallback.dismiss();
                } else if (tag.equalsIgnoreCase("COUPON")) {
                    ((Application)base.getApplication()).startDeepLink(base, Application.getDeeplinkScheme() + "redeem");
                    mCallback.dismiss();
                } else if (tag.equalsIgnoreCase("CLIPBOARD")) {
                    ClipboardManager clipboard = (ClipboardManager) base.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip label is the un-localized app name. The clip text is whatever
                    // EventLogger.getAppData returns.
                    clipboard.setPrimaryClip(ClipData.newPlainText(Application.get().getUnLocalizedName(), EventLogger.getAppData()));
                    PopupMessageDialogFragment.showAutoDisappearingMessage(base, null, "Details copied to clipboard");
                } else if (tag.equalsIgnoreCase("MAIL")) {
                    Utils.sendMailToSupport(base);
                } else if (tag.equalsIgnoreCase("CHAT")) {
                    registerEmailAndOpenIntercom();
                } else if (tag.equalsIgnoreCase("MANAGE")) {
                    EventLogger.logEvent("MANAGE_SUBSCRIPTION_SHOW");
                    Utils.goToManageSubscription(base);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast depends on the base class's onCreateView returning a FrameLayout.
        FrameLayout v = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

        View profile = getProfileHeader(v);
        // Must run after super.onCreateView, because mMemo is created there.
        mMemo.addCustomView(profile, false, false, ViewGroup.LayoutParams.WRAP_CONTENT, false);

        return v;
    }

    private View getProfileHeader(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(requireActivity());
        View profile = inflater.inflate(R.layout.side_menu_contact, container, false);

        View contactContainer = profile.findViewById(R.id.container);
        // A corner radius of half the height gives pill-shaped ends. For example, a 48 px tall
        // view gets a 24 px radius, which makes each end a semicircle. setClipToOutline then clips
        // the container's drawing to that shape.
        contactContainer.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getHeight() / 2f);
            }
        });
        contactContainer.setClipToOutline(true);

        TextView title = profile.findViewById(R.id.title);
        title.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        title.setText(StringsLocalizer.localize("Contact us for support"));
        title.setTextColor(StyleGuide.COLOR.TITLE);

        // The whole inflated header is clickable, not only its title.
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerEmailAndOpenIntercom();
            }
        });

        return profile;
    }

    private void registerEmailAndOpenIntercom() {
        Utils.registerEmailAndOpenIntercom(requireActivity());
    }
}
