/*
 * Builds the upgrade page as one JSON layout string and hands it, with an action listener, to a
 * NataliTaliMemo that fills this frame. The constructor builds the page once, with prices taken
 * from the SKU names. loadPrices can later fetch store prices on a worker thread and post a full
 * rebuild, so mPrices is only written on the UI thread. Each plan button's tag carries its index
 * into mSKUs, which the listener maps back to a SKU for doBuy; every other tag goes to doAction.
 * The static helpers serve other screens: the one-time plan length and the JSON of the separate
 * subscription page.
 */
package com.dordanor.Account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.android.vending.billing.IInAppBillingService;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.VisibilityAwareImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The benefits and plans page of the account screen: a header image, the benefit bullets and one
 * button per plan SKU. A plan button hands its SKU to the provider's doBuy; the purchase itself
 * and its checks stay with the provider. Prices come from the billing service when it has them;
 * until then each plan shows the price its SKU name carries, if any.
 */
public class BenefitsScreen extends FrameLayout
{
    /**
     * Callbacks of the page's owner. doBuy gets the SKU of a tapped plan button. doAction gets the
     * tag of every other tapped item, such as GO_LOGIN, DO_ONBOARD_LOGIN, DO_BENEFITS_SKIP or
     * TERMS.
     */
    public interface BenefitsProvider
    {
        /**
         * Compared case-insensitively with "ONBOARD". Any other value, null included, gives the
         * regular layout.
         */
        String getOrigin();

        void doBuy(String productSKU);

        void doAction(String action);

        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static final String HEADER_IMAGE = "Images/benefits_1.jpg";
    /**
     * A plan button's tag is this prefix plus the button's index, e.g. "BUY_2"; the action
     * listener strips the prefix to find the SKU.
     */
    private static final String BUY_TAG_PREFIX = "BUY_";
    /**
     * Used when there is no one-time SKU or its name has no year count.
     */
    private static final int DEFAULT_ONETIME_YEARS = 5;

    private final BenefitsProvider mProvider;
    /**
     * Kept as given, not copied. Its order fixes the index in each BUY_ tag, and the same list is
     * sent to the billing service.
     */
    private final ArrayList<String> mSKUs;
    /**
     * Index of the plan drawn as the filled button. A value outside the list, e.g. -1, leaves
     * every button unfilled.
     */
    private final int mSelected;
    /**
     * Store prices keyed by SKU, i.e. the productId from the billing reply. Written only by the
     * posted runnable in loadPrices and read by planButton.
     */
    private final HashMap<String, String> mPrices = new HashMap<>();
    /**
     * The memo currently shown; it is replaced on every rebuild.
     */
    private NataliTaliMemo mMemo;

    public BenefitsScreen(FragmentActivity activity, BenefitsProvider provider, ArrayList<String> skus, int selected)
    {
        super(activity);

        mProvider = provider;
        mSKUs = skus;
        mSelected = selected;

        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        // Must come after mProvider, mSKUs and mSelected are set, since showContent reads all
        // three. mPrices is still empty here, so every price comes from its SKU name.
        showContent();
    }

    /**
     * The headlines of the benefit pages; the albums list shows one of them on its subscribe
     * banner.
     */
    public static String[] benefitsPages()
    {
        return Application.get().getAssetsProvider().getBenefitsList();
    }

    /**
     * Length in years of the one-time plan, read from its SKU name (e.g. "android_onetime_2years").
     */
    public static int getOnetimeLength()
    {
        // onetimeProductSKU returns null when no SKU contains "ONETIME", and yearsInSKU turns that
        // into 0. E.g. "android_onetime_2years" gives 2, while "android_onetime" falls back to 5.
        int years = yearsInSKU(Application.get().onetimeProductSKU("", false));
        return years > 0 ? years : DEFAULT_ONETIME_YEARS;
    }

    /**
     * The "view subscription" page: the current plan, its dates, what it includes and the way to
     * unsubscribe ("DO_UNSUBSCRIBE"). One-time plans do not renew, so they get no unsubscribe
     * button.
     */
    public static String fillUnsubscribeMode()
    {
        DateFormat df = SimpleDateFormat.getDateInstance();
        CloudUploader uploader = CloudUploader.getInstance();

        // Checked in this order, so a plan reported as both one-time and yearly is labelled
        // one-time. If none of the three applies, the label stays "Your plan".
        String plan = "Your plan";
        if (CloudUploader.isOnetimePlan())
            plan = "One-time plan";
        else if (CloudUploader.isYearlyPlan())
            plan = "Yearly plan";
        else if (CloudUploader.isMonthlyPlan())
            plan = "Monthly plan";

        String status = uploader.isFreeTrial() ? "a free trial account" : "an active account";
        String dates = String.format(StringsLocalizer.localize("Started on %@"), df.format(CloudUploader.getBackupPlanStart()));

        Date expireTime = CloudUploader.getBackupPlanExpireDate();
        if (expireTime != null)
        {
            // Renewing is the default. A one-time or cancelled plan only runs until the date, and
            // an uncancelled trial names its end. E.g. a cancelled free trial shows "Active
            // until", because that check comes first.
            String key = "Renews on %@";
            if (CloudUploader.isOnetimePlan() || uploader.isBackupCancelled())
                key = "Active until %@";
            else if (uploader.isFreeTrial())
                key = "Your free trial ends on %@";
            // The start and end dates go on two lines through the <br>.
            dates += "<br>" + String.format(StringsLocalizer.localize(key), df.format(expireTime));
        }

        StringBuilder benefits = new StringBuilder();
        // Each benefit adds a space and a bulleted line, both ending in a comma, so the joined
        // fragments fit between the separator and the closing items of the format below.
        for (String benefit : Application.get().getAssetsProvider().getBenefitsList())
        {
            benefits.append(String.format("{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Align\" : \"LEFT\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"elements/bullet\", \"Text\" : \"%s\", \"Color\" : \"TEXT_BODY\" },",
                    NataliTaliMemo.safeString(benefit)));
        }

        String unsubscribe = "";
        // One-time plans have nothing to cancel; for them the empty string leaves no gap in the
        // list.
        if (!CloudUploader.isOnetimePlan())
        {
            unsubscribe = "{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Subscriptions are managed in Google Play.\", \"Style\" : \"f\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"Unsubscribe\", \"Tag\" : \"DO_UNSUBSCRIBE\" },";
        }

        // Format slots in order: app icon, plan name, the localized "You have:" and status, the
        // dates, the benefit lines and the unsubscribe block. An empty benefits list leaves the
        // "this includes" separator with nothing under it.
        return String.format("{ \"Scroll\" : [{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"PRIMARY\" }, { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h3\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s <b>%s</b>\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Seperator\", \"Text\" : \"this includes\" }, %s %s { \"Type\" : \"BigSpace\" }] }",
                Application.get().getAssetsProvider().getMainAppIcon(),
                plan,
                StringsLocalizer.localize("You have:"),
                StringsLocalizer.localize(status),
                NataliTaliMemo.safeString(dates),
                benefits.toString(),
                unsubscribe);
    }

    /**
     * Asks the billing service for the plans' prices on a worker thread. Plans it has no price for
     * keep the price from their SKU name.
     */
    public void loadPrices(final IInAppBillingService service)
    {
        // Read on the calling thread, before the worker starts.
        final String packageName = getContext().getPackageName();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Collected locally and handed to the UI thread in one piece, so the worker never
                // touches mPrices.
                final HashMap<String, String> prices = new HashMap<>();
                Bundle querySkus = new Bundle();
                // Every plan SKU is sent in both queries, so whichever type a plan is, one of the
                // two replies can hold its price.
                querySkus.putStringArrayList("ITEM_ID_LIST", mSKUs);

                // Subscriptions and one-time items are listed separately.
                for (String type : new String[]{"subs", "inapp"})
                {
                    try
                    {
                        // Billing API version 3. This is a blocking remote call, which is why it
                        // runs on this worker thread.
                        Bundle skuDetails = service.getSkuDetails(3, packageName, type, querySkus);
                        // A response code other than 0 (OK) skips this type; the other type is
                        // still queried.
                        if (skuDetails == null || skuDetails.getInt("RESPONSE_CODE") != 0)
                            continue;

                        ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
                        if (details == null)
                            continue;

                        for (String detail : details)
                        {
                            // Each entry is one product's JSON. A product without a price string
                            // is left out, so its button keeps the SKU-name price.
                            JSONObject product = new JSONObject(detail);
                            String price = product.optString("price", "");
                            if (price.length() > 0)
                                prices.put(product.optString("productId"), price);
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure, such as a remote error or a malformed entry, drops the rest
                        // of this type's entries; the loop then goes on to the next type.
                        Log.e("BenefitsScreen", "Unable to load prices: " + e.getMessage());
                    }
                }

                // If nothing was found, the page is not rebuilt.
                if (prices.isEmpty())
                    return;

                // post runs the merge and the rebuild on the view's UI thread.
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Merged rather than replaced, so prices from an earlier load stay for
                        // SKUs this load missed.
                        mPrices.putAll(prices);
                        // The whole page is rebuilt to show the new prices.
                        showContent();
                    }
                });
            }
        }).start();
    }

    public void scrollToTop()
    {
        if (mMemo != null)
            mMemo.scrollToTop();
    }

    private void showContent()
    {
        // Onboarding changes the login link's tag and hides "Not now".
        boolean onboard = "ONBOARD".equalsIgnoreCase(mProvider.getOrigin());

        // Every item appended below ends in ", " and the Terms item closes the array. That keeps
        // the string valid JSON for any mix of optional items.
        StringBuilder json = new StringBuilder("{ \"Scroll\" : [{ \"Type\" : \"BigSpace\" }, ");
        json.append("{ \"Type\" : \"Text\", \"Text\" : \"Upgrade your account\", \"Style\" : \"h3\" }, { \"Type\" : \"MidSpace\" }, ");

        for (String bullet : Application.get().getAssetsProvider().getBenefitsBullets())
        {
            json.append(String.format("{ \"Type\" : \"Bullet\", \"Icon\" : \"elements/bullet\", \"Text\" : \"%s\" }, { \"Type\" : \"SmallSpace\" }, ",
                    NataliTaliMemo.safeString(bullet)));
        }

        json.append("{ \"Type\" : \"BigSpace\" }, ");
        // i is both the position in mSKUs and the number in the button's tag.
        for (int i = 0; i < mSKUs.size(); i++)
        {
            json.append(planButton(mSKUs.get(i), i, i == mSelected));
        }

        // Left out when empty or null.
        String backupPlan = Application.get().getAssetsProvider().getBackupPlanString();
        if (!TextUtils.isEmpty(backupPlan))
        {
            json.append(String.format("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\" }, ",
                    NataliTaliMemo.safeString(backupPlan)));
        }

        // Only logged-out users get the login link, and its tag depends on the origin.
        if (!CloudUploader.isLoggedIn())
        {
            json.append(String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Already have an account?<br><a>Log in</a>\", \"Tag\" : \"%s\" }, ",
                    onboard ? "DO_ONBOARD_LOGIN" : "GO_LOGIN"));
        }

        // The onboarding has its own Skip button; elsewhere the page can be left for now.
        if (!onboard)
        {
            json.append("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"<u>Not now</u>\", \"Style\" : \"f\", \"Tag\" : \"DO_BENEFITS_SKIP\" }, ");
        }

        json.append("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"<u>Terms</u>\", \"Style\" : \"f\", \"Tag\" : \"TERMS\" }, { \"Type\" : \"BigSpace\" }] }");

        NataliTaliMemo memo = new NataliTaliMemo(getContext(), json.toString(), new NataliTaliMemo.OnActionListener()
        {
            @Override
            public void onAction(String action)
            {
                // BUY_ tags come from planButton: e.g. "BUY_1" parses to 1 and buys mSKUs.get(1).
                // Every other tag goes to the provider unchanged.
                if (action.startsWith(BUY_TAG_PREFIX))
                {
                    mProvider.doBuy(mSKUs.get(Integer.parseInt(action.substring(BUY_TAG_PREFIX.length()))));
                }
                else
                {
                    mProvider.doAction(action);
                }
            }
        });
        memo.setBackground(null);

        // The header runs under the account screen's transparent toolbar.
        VisibilityAwareImageView header = new VisibilityAwareImageView(getContext());
        header.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Application.get().getAssetsProvider().setBenefitsImagesAnimation(header, HEADER_IMAGE);
        // The header is 30% of the screen height, e.g. 600 px on a display 2000 px tall; the cast
        // drops any fraction.
        memo.addCustomView(header, false, false, (int) (getResources().getDisplayMetrics().heightPixels * 0.3f), false);

        // Drops the previous memo on a rebuild, so only one page is shown.
        removeAllViews();
        addView(memo, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMemo = memo;
    }

    /**
     * One plan: its name and price on the button, and the trial or one-time length under it. The
     * pre-selected plan is the filled button.
     */
    private String planButton(String sku, int index, boolean selected)
    {
        // Lower-cased with the English locale, so the matching below does not depend on the device
        // language.
        String lowerSku = sku.toLowerCase(Locale.ENGLISH);
        // The first match wins: onetime, then yearly, then monthly. Any other SKU shows its raw
        // name.
        String name = lowerSku.contains("onetime") ? "One-time" : lowerSku.contains("yearly") ? "Yearly" : lowerSku.contains("monthly") ? "Monthly" : sku;
        String text = StringsLocalizer.localize(name);

        // A store price wins. Otherwise the digits before "usd" become a dollar price, e.g.
        // "android_yearly_30usd" shows "$30". A name without them shows no price.
        String price = mPrices.get(sku);
        if (price == null)
        {
            Matcher usd = Pattern.compile("(\\d+)usd").matcher(lowerSku);
            price = usd.find() ? "$" + usd.group(1) : null;
        }
        if (price != null)
            text += " - " + price;

        String note = null;
        // Needs an underscore right before the digits, e.g. "_7days" gives "7-day free trial".
        Matcher trial = Pattern.compile("_(\\d+)days").matcher(lowerSku);
        // A one-time plan with a year count wins over a trial, and a trial wins over "_1y_free".
        // E.g. "android_onetime_2years" gets "Valid for 2 years".
        if (lowerSku.contains("onetime") && yearsInSKU(sku) > 0)
            note = StringsLocalizer.localize("Valid for %d years", yearsInSKU(sku));
        else if (trial.find())
            note = StringsLocalizer.localize("%d-day free trial", Integer.parseInt(trial.group(1)));
        else if (lowerSku.contains("_1y_free"))
            note = StringsLocalizer.localize("First year free");

        // The selected plan swaps colors: a primary fill with white text, while the others are
        // white with primary text. The tag is e.g. "BUY_0" for index 0.
        String button = String.format("{ \"Type\" : \"ActionButton\", \"FullWidth\" : \"YES\", \"Text\" : \"%s\", \"Tag\" : \"%s%d\", \"Color\" : \"%s\", \"TextColor\" : \"%s\" }, ",
                NataliTaliMemo.safeString(text), BUY_TAG_PREFIX, index, selected ? "PRIMARY" : "WHITE", selected ? "WHITE" : "PRIMARY");
        if (note != null)
            button += String.format("{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\" }, ", NataliTaliMemo.safeString(note));

        // Like every fragment, this ends in ", " to fit into the list that showContent builds.
        return button + "{ \"Type\" : \"MidSpace\" }, ";
    }

    /**
     * The number before "year" in a SKU name, e.g. 2 for "android_onetime_2years"; 0 if none.
     */
    private static int yearsInSKU(String sku)
    {
        if (sku == null)
            return 0;

        // find takes the first match, so "android_2years_3years" gives 2; "1year" gives 1 through
        // the optional s.
        Matcher matcher = Pattern.compile("(\\d+)years?").matcher(sku.toLowerCase(Locale.ENGLISH));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}
