/*
 * Shows the Discover web page in a web-view controller with the default toolbar titled Discover
 * and the tabs visible.
 */
package com.dordanor.Discovery;

import androidx.annotation.NonNull;

import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.MainActivity;
import com.dordanor.WebViewController;

public class DiscoveryController extends WebViewController
{
    CloudUploader mCloudUploader;

    public DiscoveryController(@NonNull BaseActivity activity, CloudUploader cloudUploader)
    {
        super(activity);

        mCloudUploader = cloudUploader;

        setScreenOverlay(false);
        ((MainActivity) activity).initializeDefaultToolbar(getToolbar(), "Discover");
        setUrl("https://dordanor.com/discover?webview=true");
        setTabsVisible(true);
    }

    @Override
    public void willAppear()
    {
        // Each time the controller appears, the status bar turns a light cream color with dark
        // icons.
        super.willAppear();

        setStatusBarColor(0xFFFBF9F4);
        setLightStatusBar(true);
    }
}
