/*
 * Provides the app-specific text, images and benefit lists that the shared Application code shows
 * in menus, sharing and upgrade screens. Several results depend on the CloudUploader's login and
 * upgrade state when they are called. The other methods return fixed values or do nothing for
 * features this app does not use.
 */
package com.dordanor;

import android.content.Context;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VisibilityAwareImageView;

import java.util.List;

public class DordanorAssetsProvider implements Application.AssetsProvider {
    public static final String FAMILY_SHARE_URL = "https://app.adjust.com/FAMILY_SHARE_TRACKER?campaign=dordanor";

    public String getSwitchToOneTimeString(){
        return "Enjoy unlimited premium features with a single upfront payment.";
    }

    @Override
    public String getSideMenuUpgradeTitle(boolean userLoggedIn) {
        if (userLoggedIn) {
            return String.format("<b>" + StringsLocalizer.localize("Hi %@,") + "</b>" + System.lineSeparator() + StringsLocalizer.localize("View your profile"),
                    CloudUploader.getUserDisplayName());
        }
        else if (CloudUploader.isUpgraded()) {
            return StringsLocalizer.localize("Upgrade to get even more");
        }

        return StringsLocalizer.localize("<b>Upgrade</b> your Dordanor account");
    }

    @Override
    public String getShareText(boolean withDownloadLink) {
        // The download link is appended on its own line only when withDownloadLink is true;
        // otherwise only the localized sentence is returned.
        return StringsLocalizer.localize("Check out these special memories, scanned and brought to life via Dordanor.") + (withDownloadLink ? "\nhttps://app.adjust.com/SHARE_TRACKER?campaign=share_mail_link" : "");

    }

    @Override
    public void setBenefitsImagesAnimation(VisibilityAwareImageView imageView, String key){
        // Collects every image in the assets that follows the given key and hands them to UIUtils
        // to fade between them in the view.
        UIUtils.imageFadeAnimation(imageView, AssetsUtils.getAllSubsequentImages(Application.get(), key));
    }
    @Override
    public String getMainAppIcon(){
        return "main/dordanor";
    }
    @Override
    public String[] getBenefitsList(){
        return new String[] {"Unlimited scanning, sharing, and saving", "Unlimited B&W photo colorization", "Photo access on other devices",
                "Unlimited backup", "Access photos on your computer", "Free up space on your device", "Photos saved in best quality"};
    }
    @Override
    public String[] getBenefitsBullets(){
        // Picks one of two bullet arrays depending on whether the account is upgraded at the
        // moment of the call.
        return CloudUploader.isUpgraded() ? BENEFITS_ULOCKED_BULLETS : BENEFITS_BULLETS;
    }
    @Override
    public String getBackupPlanString(){
        return "";
    }
    @Override
    public String getDemoEnhancedPhotoFileName(int index){
        // Returns null for every index.
        return null;
    }
    @Override
    public void setUpCameraTipStage(Context context, int step, ConstraintLayout root_layout_, List<View> mSpecificViews){}
    @Override
    public String getGoogleSigninKey() { return "YOUR_GOOGLE_SIGNIN_CLIENT_ID.apps.googleusercontent.com"; }

}
