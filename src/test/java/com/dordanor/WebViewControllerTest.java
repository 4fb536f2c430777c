/*
 * Each test starts from a fresh install with the backend replacement stopped and MainActivity at
 * My Albums. It then finds the page fragment by its tag "WEBVIEW" and inspects it through
 * Robolectric's WebView shadow. The shadow shows the last URL or data the page was given, and it
 * exposes the WebViewClient the page set. The tests call that client's callbacks directly to stand
 * in for a failed load or a tapped link, because no real loading happens.
 */
package com.dordanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.dordanor.Core.FileUtils;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.SideMenu.SideMenuActivity;
import com.dordanor.Views.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * In-app web pages (WebViewController) as the app opens them: a link of the side menu's terms
 * page, a link into the app's assets, a load error and a link to another app inside a page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest {

    private MainActivity mActivity;

    @Before
    public void start() throws Exception {
        TestApp.freshInstall(false);
        mActivity = TestApp.start();
    }

    /**
     * Returns null once the page fragment is removed, which the last test uses to tell that the
     * page closed.
     */
    private WebViewController page() {
        return (WebViewController) mActivity.getSupportFragmentManager().findFragmentByTag("WEBVIEW");
    }

    @Test
    public void theTermsLinkOpensInTheAppAndALoadErrorShowsTheToast() {
        ((Toolbar) mActivity.findViewById(R.id.toolbar)).getLeftViews().iterator().next().performClick();
        idle();
        SideMenuActivity menu = (SideMenuActivity) mActivity.getSupportFragmentManager().findFragmentByTag(SideMenuActivity.TAG_SIDEMENU);
        menu.getView().findViewWithTag("LICENSE").performClick();
        idle();
        TestApp.click(TestApp.find(menu.getView(), "Terms of use"));

        WebView webView = page().getWebView();
        assertEquals("https://app-vendor.example/terms-of-use", shadowOf(webView).getLastLoadedUrl());

        // Error code -2 is WebViewClient's host-lookup error, passed with the message a real
        // WebView would give. The toast must show that message after "Oh no! ".
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://app-vendor.example/terms-of-use");
        assertEquals("Oh no! net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetsLinkShowsTheAssetInTheApp() {
        // The link is the app's deep link scheme followed by assets/ and the asset's name. The
        // page must be given the asset's text as data with a base URL, not a URL to load.
        mActivity.handleDeepLink(Application.getDeeplinkScheme() + "assets/licenses.json");
        idle();
        assertEquals(FileUtils.loadStringAsset("licenses.json", mActivity), shadowOf(page().getWebView()).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aLinkToAnotherAppInsideAPageStartsItAndClosesOnlyThePage() {
        WebViewController.showUrl(mActivity, "https://app-vendor.example/privacy-policy");
        idle();
        WebView webView = page().getWebView();
        final Uri mail = Uri.parse("mailto:support@vendor.example");
        // The request describes a main-frame mailto link that the user tapped, the case in which a
        // page hands a link to another app.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return mail; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        });
        idle();

        // True means the WebView itself does not load the link. The app must instead start an
        // ACTION_VIEW intent with the same URI, remove the page fragment, and keep My Albums as
        // the top controller underneath.
        assertTrue(handled);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(mail, started.getData());
        assertNull(page());
        assertNotNull(mActivity.getControllerStack().getTopController());
        assertTrue(mActivity.getControllerStack().getTopController() instanceof MyAlbumsController);
    }
}
