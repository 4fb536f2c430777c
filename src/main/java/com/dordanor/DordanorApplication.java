/*
 * Supplies this app's specific settings to the shared Application base class. These are the assets
 * provider, the main activity class, the product identifiers offered for purchase, the deep link
 * scheme, and the display and save-folder names. The base class reads these settings through the
 * overridden methods.
 */
package com.dordanor;

import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;

public class DordanorApplication extends Application {
    @Override
    protected Application.AssetsProvider createAssetsProvider(){
        return new DordanorAssetsProvider();
    }
    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public double defaultAutoTintLevel() {
        return 1.0;
    }

    @Override
    public String getDefaultSKUs(String sources, boolean canUseBuyIntent) {
        UserPrefs prefs = Library.getDefaultUserPrefs();
        if (prefs.getInt("FreeTrialYear", 0) == 1) {
            return "cloud_yearly_12usd_1y_free,android_onetime_2years,1";
        }

        if (prefs.getInt("SpecialPlan", 0) == 1) {
            return "cloud_yearly_10usd_7days,android_onetime_2years,1";
        }
        return "cloud_monthly_10usd_notrial_120521,cloud_yearly_40usd_3days_090820,android_onetime_2years,2";
    }

    @Override
    public boolean supportsFamilyShare() {
        return !isReadOnly();
    }

    @Override
    protected String getDeeplinkSchemeName() {
        return "dordanor";
    }

    @Override
    public boolean isMiniApp() {
        return false;
    }

    @Override
    public String getAdjustAppToken() {
        return "ADJUST_APP_TOKEN";
    }

    @Override
    public String getAdjustSubscribeEventToken() {
        return "ADJUST_SUBSCRIBE_EVENT_TOKEN";
    }

    @Override
    public String getUnLocalizedName() {
        return "Dordanor";
    }

    @Override
    public String getSaveFolderName() {
        return "Dordanor Scans";
    }
}
