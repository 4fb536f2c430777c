/*
 * Builds the top-level side menu as a memo assembled from JSON asset templates, with placeholders
 * for the login button, the asset-defined button list and the version line. It also adds a profile
 * header and a decorative image that tracks the promotion item. Taps on memo items arrive as tags,
 * and processTag logs each tap and routes it to a deep link, a child fragment or a utility action.
 * The header's look and tap target depend on read-only mode and login state. Social links prefer
 * an installed app's URI scheme when its package is found.
 */
package com.dordanor.SideMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.HashMap;
import java.util.regex.Matcher;

// Side menu main (higher level) fragment
public class SideMenuMainFragment extends SideMenuBaseFragment
{
    /**
     * Web page opened when the Facebook app is missing or too old; otherwise it is wrapped inside
     * the app-specific URI.
     */
    private static final String FACEBOOK_URL = "https://www.facebook.com/ExampleApp";
    private static final String TWITTER_URL = "https://twitter.com/exampleapp";
    private static final String TWITTER_ID = "0000000000";

    /**
     * Memo entries spliced into the <LOGIN> placeholder only for logged-out users; the trailing
     * comma lets them sit before the following items in the template's list.
     */
    private static final String LOGIN_BUTTON = "{ \"Type\" : \"Button\", \"Text\" : \"Log in\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"menu/subscription\", " +
            "\"Tag\" : \"LOGIN\", \"IconColor\": \"TITLE\", \"Style\": \"item\", \"TextColor\": \"TITLE\" }, {\"Type\": \"BigSpace\" },";

    SideMenuMainFragment(SideMenuBaseFragment.SideMenuCallbacks callback)
    {
        super(callback);
    }

    @Override
    protected String getMemoJson()
    {
        Activity context = requireActivity();

        // Stays empty if the package lookup or the formatting throws, so the <VERSION> placeholder
        // then renders nothing.
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = String.format("%s %s", Application.getLocalizedName(), pInfo.versionName);
            // Mini-app builds add a bold localized credit line under the version, written with
            // HTML line-break and bold tags.
            if (Application.get().isMiniApp())
                version += "<br><b>" + StringsLocalizer.localize("By Dordanor") + "</b>";
        } catch (Exception e) {
        }

        // The Twitter URL is passed as a substitution value for the buttons template; the appended
        // ", " lets the result be spliced into the item list before whatever follows <BUTTONS>.
        String buttonsJson = AssetsUtils.loadJsonFromAssets(context, "memos/side_menu_buttons.json", getTwitterPageURL(context)) + ", ";

        HashMap<String, String> map = new HashMap<>();
        // Logged-in users get an empty string, which removes the login entry from the menu.
        map.put("<LOGIN>", CloudUploader.isLoggedIn() ? "" : LOGIN_BUTTON);
        map.put("<BUTTONS>", buttonsJson);
        map.put("<VERSION>", version);

        String json = AssetsUtils.loadJsonFromAssets(context, "memos/side_menu_items.json", map);
        return json;
    }

    @Override
    protected NataliTaliMemo.OnActionListener getMemoActionListener()
    {
         return new NataliTaliMemo.OnActionListener() {
            @Override public void onAction(String tag) { processTag(tag); }
        };
    }

    @Override
    protected View getTitleView()
    {
        DrawableView icon = new DrawableView(requireActivity());
        icon.setDrawable(requireActivity().getDrawable(R.drawable.app_logo));

        return icon;
    }

    /**
     * Tags are matched case-insensitively in separate checks, so each known tag triggers its own
     * action and an unknown tag is only logged. Only LOGIN dismisses the menu here.
     */
    private void processTag(String tag)
    {
        BaseActivity activity = (BaseActivity)this.requireActivity();

        EventLogger.logEvent("SIDE_MENU_ITEM_CLICKED", "Item", tag);

        if (tag.equalsIgnoreCase("LOGIN"))
        {
            Application app = (Application) activity.getApplication();

            app.startDeepLink(activity, Application.getDeeplinkScheme() + "login");

            mCallback.dismiss();
        }

        if (tag.equalsIgnoreCase("HELP"))
        {
            openFragment(new HelpAndSupportFragment(mCallback));
        }

        if (tag.equalsIgnoreCase("FEEDBACK"))
        {
            Utils.giveUsFeedback((AppCompatActivity) requireActivity(), "Menu");
        }

        // Mini-apps show settings inside the side menu; other apps hand off to a settings deep
        // link.
        if (tag.equalsIgnoreCase("SETTINGS"))
        {
            Application app = Application.get();
            if (app.isMiniApp())
            {
                openFragment(new SettingsFragment(mCallback));
            }
            else
            {
                app.startDeepLink(activity, Application.getDeeplinkScheme() + "sidemenu_settings");
            }
        }

        if (tag.equalsIgnoreCase("LICENSE"))
        {
            openFragment(new TermsAndPatentsFragment(mCallback));
        }

        if (tag.equalsIgnoreCase("FB_PAGE")) {
            EventLogger.logEvent("VISIT_FB_PAGE");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getFacebookPageURL(activity))));
        }

        if (tag.equalsIgnoreCase("DORDANOR"))
        {
            Utils.openDordanorPromotionPage(getActivity());
        }

        if (tag.equalsIgnoreCase("SIGNUP"))
        {
            Utils.registerMailFromSideMenu((AppCompatActivity) getActivity(), "SIDEMENU");
        }

        if (tag.equalsIgnoreCase("VERSION")) {

        }

        if  (tag.equalsIgnoreCase("MAIL"))
        {
            Utils.sendMailToSupport(activity);
        }
        else if (tag.equalsIgnoreCase("CHAT"))
        {
            Utils.registerEmailAndOpenIntercom(this.requireActivity());
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base class builds the root and mMemo, and the header and decorations below need
        // both, so this call must come first.
        FrameLayout root = (FrameLayout)super.onCreateView(inflater, container, savedInstanceState);

        View profileHeader = getProfileHeader(root);
        mMemo.addCustomView(profileHeader, false, false, -2, false);

        // The promotion item may be absent from the JSON, in which case no image or listeners are
        // added.
        final View promotionView = mMemo.findViewWithTag("DORDANOR");
        if (promotionView != null)
        {
            // Gives the item a unique runtime id when it has none; generateViewId avoids clashing
            // with resource ids.
            if (promotionView.getId() == 0)
                promotionView.setId(View.generateViewId());

            final ImageView img = new ImageView(inflater.getContext());
            img.setImageResource(R.drawable.stars);
            if (root != null)
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Negative margins cancel the memo's horizontal padding so the stars image can
                // reach the memo's edges.
                params.leftMargin  = -mMemo.getPaddingLeft();
                params.rightMargin = -mMemo.getPaddingRight();
                params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);

                if (StyleGuide.isRTLLanguage())
                {
                    params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    img.setScaleX(-1);
                }

                // Child index 1 places the image just after the first child in drawing order,
                // below the later items.
                mMemo.addView(img, 1, params);
            }

            // Runs before every frame, keeping the image vertically centred on the promotion item
            // as the memo scrolls; returning true lets the frame draw.
            final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    updatePromotionView(img, promotionView);
                    return true;
                }
            };
            // A view tree observer is only valid while the view is attached, so the listener is
            // added now if the memo is attached, re-added on each attach and removed on detach.
            if (mMemo.isAttachedToWindow())
                mMemo.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            mMemo.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                }
            });
        }

        return root;
    }

    private void updatePromotionView(ImageView img, View promotionView)
    {
        // Item centre in content coordinates, shifted by the memo's scroll. Example: top 400 and
        // bottom 500 give 450, scroll 100 makes it 350, and a 60 px image gets top 320, bottom
        // 380.
        int yCenter = (promotionView.getTop() + promotionView.getBottom()) / 2;
        yCenter -= mMemo.getViewScrollY();
        img.setTop(yCenter - (img.getMeasuredHeight() / 2));
        img.setBottom(yCenter + (img.getMeasuredHeight() / 2));
        img.setMaxHeight(img.getBottom() - img.getTop());
    }

    private View getProfileHeader(ViewGroup root)
    {
        Activity activity = this.requireActivity();

        View view = LayoutInflater.from(activity).inflate(R.layout.side_menu_profile, root, false);

        View container = view.findViewById(R.id.container);
        // Clips the header container to a pill: the corner radius is half its height, so a 40 px
        // tall box gets 20 px fully rounded ends.
        container.setOutlineProvider(new ViewOutlineProvider() { @Override public void getOutline(View view, Outline outline) { outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getHeight() / 2f); } });
        container.setClipToOutline(true);

        ImageView icon = view.findViewById(R.id.icon);
        ImageView background = view.findViewById(R.id.background);

        int padding = UIUtils.dpToPxi(8, getActivity());

        boolean loggedIn = CloudUploader.isLoggedIn();

        String link = null;
        String text = Application.get().getAssetsProvider().getSideMenuUpgradeTitle(loggedIn);

        Application app = Application.get();
        // Read-only mode is checked before login state, so it wins even for logged-in users; it
        // sets no link because taps then go to email sign-up.
        if (app.isReadOnly())
        {
            text = StringsLocalizer.localize("Sign up for updates");
            background.setImageResource(R.drawable.cloud);
            icon.setPadding(padding * 2, padding, padding * 2, padding);
            icon.setImageResource(R.drawable.sidemenu_header_photo);
        }
        else if (loggedIn)
        {
            background.setImageResource(R.drawable.cloud);
            icon.setPadding(padding * 2, padding, padding * 2, padding);
            icon.setImageResource(R.drawable.sidemenu_header_photo);
            link = Application.getDeeplinkScheme() + "profile";
        }
        else
        {
            background.setImageResource(R.drawable.flower);
            icon.setImageResource(R.drawable.coconut);
            icon.setPadding(0, padding, 0, 0);
            link = Application.getDeeplinkScheme() + "subscribe?SIDEMENU";
        }

        TextView textView = view.findViewById(R.id.title);
        textView.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        // Bold spans are applied while the markers matched by PATTERN_TAG are still present;
        // removing them afterwards shrinks the text, and the builder shifts the spans with it.
        Matcher matcher = StyleGuide.PATTERN_B.matcher(spannable);
        while (matcher.find()) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(0), matcher.end(0), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        matcher = StyleGuide.PATTERN_TAG.matcher(spannable);
        while (matcher.find()) {
            spannable.replace(matcher.start(), matcher.end(), "");
            // Replacing changes the text under the matcher, so it is reset to scan the edited
            // builder from the start.
            matcher.reset(spannable);
        }
        textView.setText(spannable);
        textView.setTextColor(StyleGuide.COLOR.TITLE);

        String finalLink = link;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Read-only state is checked again at tap time, not build time, to choose between
                // email sign-up and following the deep link.
                if (Application.get().isReadOnly())
                {
                    Utils.registerMailFromSideMenu((AppCompatActivity)SideMenuMainFragment.this.getActivity(), "SIDEMENU");
                }
                else
                {
                    Application.get().startDeepLink(activity, finalLink);
                    mCallback.dismiss();
                }
            }
        });

        return view;
    }

    private String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // getPackageInfo throws when the Facebook app is not installed, falling back to the
            // web URL; installed versions at or above this versionCode get the facewebmodal URI
            // wrapping the page.
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850)
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            else
                return FACEBOOK_URL;
        }
        catch (Exception e) {
            return FACEBOOK_URL;
        }
    }

    private String getTwitterPageURL(Context context) {
        try {
            // Only a presence check: if the lookup throws, the Twitter app is absent and the web
            // profile URL is used.
            context.getPackageManager().getPackageInfo("com.twitter.android", 0);
            return "twitter://user?user_id=" + TWITTER_ID;
        } catch (Exception e) {
            return TWITTER_URL;
        }
    }

    @Override protected boolean isTopFragment() { return true; }
}
