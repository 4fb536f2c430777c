package com.dordanor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.Algo;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.SingleShot.ExtractedPhotoView;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.VisibilityAwareImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's Application: one instance reachable from anywhere through get(). It starts the
 * texts, styles, library and cloud uploader, and declares what each app built on it supplies:
 * names, deep-link scheme, SKUs, texts and icons (AssetsProvider) and its main activity.
 */
public abstract class Application extends android.app.Application {

    public static final String FACEBOOK_CHAT_URL = "https://m.me/Dordanor";

    /**
     * App-specific texts, icons, benefit lists and keys.
     */
    public interface AssetsProvider {
        String[] BENEFITS_BULLETS = new String[] {"Unlimited scanning, sharing, and saving", "Unlimited backup",
                "Photo access on other devices", "Free up space on your device"};
        /**
         * For upgraded users, who already scan, share and save without limits.
         */
        String[] BENEFITS_ULOCKED_BULLETS = new String[] {"Unlimited backup", "Photo access on other devices",
                "Access photos on your computer", "Free up space on your device"};

        String getSideMenuUpgradeTitle(boolean userLoggedIn);

        String getShareText(boolean withDownloadLink);

        void setBenefitsImagesAnimation(VisibilityAwareImageView imageView, String key);

        String getMainAppIcon();

        String[] getBenefitsList();

        String[] getBenefitsBullets();

        String getBackupPlanString();

        String getDemoEnhancedPhotoFileName(int index);

        void setUpCameraTipStage(Context context, int step, ConstraintLayout root_layout_, List<View> mSpecificViews);

        String getGoogleSigninKey();

        String getSwitchToOneTimeString();
    }

    private static Application sInstance;
    private AssetsProvider mAssetsProvider;

    public static Application get() {
        return sInstance;
    }

    public static void gc() {
        System.gc();
    }

    /**
     * The scheme as a link prefix, e.g. "dordanor://".
     */
    public static String getDeeplinkScheme() {
        return get().getDeeplinkSchemeName() + "://";
    }

    /**
     * The app name as the launcher shows it. Not taken from StringsLocalizer, whose texts use
     * this name for {APP}.
     */
    public static String getLocalizedName() {
        return get().getPackageManager().getApplicationLabel(get().getApplicationInfo()).toString();
    }

    /**
     * The name this app gives the server.
     */
    public static String getInternalAppName() {
        return get().getUnLocalizedName();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        StringsLocalizer.Init(this);
        StyleGuide.initialize(this);

        // Read from the Default prefs by the A/B tests, the add-album lock and the user details.
        UserPrefs prefs = Library.getDefaultUserPrefs();
        long now = iOSTime.getTimestamp();
        if (!prefs.contains(CloudUploader.Prefs.LOCAL_FIRST_LAUNCH_DATE)) {
            prefs.put(CloudUploader.Prefs.LOCAL_FIRST_LAUNCH_DATE, now);
        }
        prefs.put(CloudUploader.Prefs.LOCAL_LAST_LAUNCH_DATE, now);
        prefs.flush();
        // The stored auto-filter setting; nothing else applies it after a restart.
        Algo.setNoAutoFilter(prefs.getInt("NoAutoFilter", 0) == 1);

        CloudUploader.init();
    }

    @Override
    public void onTerminate() {
        // Stops the uploader that onCreate started.
        CloudUploader.getInstance().destroy();
        super.onTerminate();
    }

    //App description

    protected abstract AssetsProvider createAssetsProvider();

    protected abstract Class<? extends BaseMainActivity> getMainActivityClass();

    protected abstract String getDeeplinkSchemeName();

    public abstract double defaultAutoTintLevel();

    /**
     * Comma-separated subscription SKUs followed by the index of the one to preselect, e.g.
     * "monthly,yearly,onetime,1".
     */
    public abstract String getDefaultSKUs(String sources, boolean canUseBuyIntent);

    public abstract boolean supportsFamilyShare();

    public abstract boolean isMiniApp();

    public abstract String getAdjustAppToken();

    public abstract String getAdjustSubscribeEventToken();

    public abstract String getUnLocalizedName();

    public abstract String getSaveFolderName();

    /**
     * A read-only app only views what a family member shares.
     */
    public boolean isReadOnly() {
        return false;
    }

    public AssetsProvider getAssetsProvider() {
        if (mAssetsProvider == null) {
            mAssetsProvider = createAssetsProvider();
        }
        return mAssetsProvider;
    }

    //Purchases

    /**
     * Puts the SKUs of getDefaultSKUs into skus and returns the index to preselect.
     */
    public int fillSKUsList(String origin, boolean onboard, ArrayList<String> skus) {
        List<String> parts = Arrays.asList(getDefaultSKUs(origin, true).split(","));
        skus.addAll(parts.subList(0, parts.size() - 1));
        return Integer.parseInt(parts.get(parts.size() - 1).trim());
    }

    /**
     * The one-time product among the SKUs of getDefaultSKUs, or null when there is none.
     */
    public String onetimeProductSKU(String origin, boolean onboard) {
        ArrayList<String> skus = new ArrayList<>();
        fillSKUsList(origin, onboard, skus);
        for (String sku : skus) {
            if (sku.toUpperCase().contains("ONETIME")) {
                return sku;
            }
        }
        return null;
    }

    //Navigation

    /**
     * Hands the link to the main activity: directly when it is the given activity, otherwise by
     * bringing it to the front with the link as its intent's data.
     */
    public void startDeepLink(Activity activity, String link) {
        if (activity instanceof BaseMainActivity) {
            ((BaseMainActivity) activity).handleDeepLink(link);
            return;
        }
        Intent intent = new Intent(activity, getMainActivityClass());
        intent.setData(Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    //Texts and files

    public String getLocalizedString(int resId) {
        return StringsLocalizer.Localize(getString(resId));
    }

    /**
     * The files that make up one extracted photo: the photo and its two thumbnails.
     */
    public List<String> getQuadFileList(String extractedFile) {
        return Arrays.asList(extractedFile,
                extractedFile.replace(".jpg", "_thumb.jpg"),
                extractedFile.replace(".jpg", "_thumb2.jpg"));
    }

    //Hooks for app-specific screens

    public boolean showCameraBlockerTips(Activity activity, DialogInterface.OnDismissListener onDismissListener) {
        return showCameraBlockerTips(activity, onDismissListener, false);
    }

    /**
     * Shows tips that must be seen before the camera opens, and returns whether it did; the
     * listener runs when they are dismissed. This app has none.
     */
    public boolean showCameraBlockerTips(Activity activity, DialogInterface.OnDismissListener onDismissListener, boolean fromMenu) {
        return false;
    }

    /**
     * Post-processing of each photo cut from a shot, or null for none.
     */
    public QuadPostProcessor getQuadPostProcessor(QuadPostProcessor.QuadProcessingListener listener, boolean showPostProcessingView) {
        return null;
    }

    /**
     * An extra button for the camera's bottom strip, or null for none.
     */
    public View getCameraSurpriseButton(Activity activity) {
        return null;
    }

    public View createExtractedPhotoView(BaseActivity activity, ExtractedPhotoController controller) {
        return new ExtractedPhotoView(activity, controller);
    }
}
