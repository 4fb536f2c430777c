/*
 * Tests the photo-website screen against the test backend, after a fresh install, a launch and a
 * wait for the user. `siteOnTheBackend` writes the user's portal state into the backend. It then
 * restarts the uploader so the app reloads that state, and waits until `FamilyController` reports
 * a site. `openFromProfile` opens the account screen from the toolbar, taps its PHOTOSITE button,
 * and returns the `FamilyView` once its loading text is gone. Assertions read the view's texts,
 * the web view's last loaded URL and the backend's user record.
 */
package com.dordanor.Family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dordanor.TestApp.admin;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.awaitUser;
import static com.dordanor.TestApp.backendUser;
import static com.dordanor.TestApp.idle;
import static com.dordanor.TestApp.texts;
import static org.robolectric.Shadows.shadowOf;


import com.dordanor.Account.AccountController;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.TestApp;
import com.dordanor.Views.Toolbar;
import com.dordanor.WebViewController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The photo website (FamilyController with FamilyView) from the profile's button, which shows
 * once the backend reports the site; the portal comes from the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyControllerTest {

    private ActivityController<MainActivity> mApp;
    private MainActivity mActivity;

    @Before
    public void start() throws Exception {
        TestApp.freshInstall(true);
        mApp = TestApp.launch(true);
        mActivity = mApp.get();
        awaitUser();
    }

    /**
     * The account's website as the backend knows it (made on the site, say); the app learns of it
     * at its next start, which renews the account's credentials.
     */
    private void siteOnTheBackend(int active) throws Exception {
        // The record is keyed by the app's current user id. It carries the site-generation event
        // and the `PortalActive` value that the test chooses.
        JSONObject user = new JSONObject().put("UserId", CloudUploader.getInstance().getUserId())
                .put("Events", "FAMILYSITE_GENERATE_SITE").put("PortalActive", active);
        admin("seed", new JSONObject().put("Users", new JSONArray().put(user)));
        // Destroying and re-initialising the uploader makes it fetch the user anew. The wait that
        // follows holds until `photoSiteCreated` turns true, so the screen is never opened with
        // stale state.
        CloudUploader.getInstance().destroy();
        CloudUploader.init();
        await(() -> FamilyController.photoSiteCreated(CloudUploader.getInstance()));
    }

    private FamilyView openFromProfile() {
        ((Toolbar) mActivity.findViewById(R.id.toolbar)).getRightViews().iterator().next().performClick();
        idle();
        mActivity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG).getView().findViewWithTag("PHOTOSITE").performClick();
        idle();
        final FamilyView site = (FamilyView) mActivity.getSupportFragmentManager().findFragmentByTag(FamilyController.FAMILY_FRAGMENT_TAG).getView();
        // The site's state arrives after the screen opens, so texts are read only once "Loading
        // your photo website..." is no longer shown.
        await(() -> !texts(site).contains("Loading your photo website..."));
        return site;
    }

    private static String url(List<String> texts) {
        for (String text : texts) {
            // The share link is taken to be the first text that starts with the backend URL
            // followed by "share/". The method returns null when no text does.
            if (text.startsWith(Application.get().getString(R.string.backend_url) + "share/")) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void theProfilesWebsiteButtonShowsTheActiveSiteAndOpensIt() throws Exception {
        siteOnTheBackend(1);
        FamilyView site = openFromProfile();
        List<String> texts = texts(site);
        assertTrue(texts.toString(), texts.contains("Your photo website is ready"));
        String url = url(texts);

        // OPEN must load exactly the shown link into the WEBVIEW fragment's web view.
        site.findViewWithTag("OPEN").performClick();
        idle();
        WebViewController page = (WebViewController) mActivity.getSupportFragmentManager().findFragmentByTag("WEBVIEW");
        assertEquals(url, shadowOf(page.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void aSiteThatIsNotActiveIsCreatedOnTheBackend() throws Exception {
        // With `PortalActive` 0, the screen offers "Create my photo website" instead of the ready
        // message.
        siteOnTheBackend(0);
        final FamilyView site = openFromProfile();
        assertTrue(texts(site).contains("Create my photo website"));

        site.findViewWithTag("CREATE").performClick();
        await(() -> texts(site).contains("Your photo website is ready"));
        // After CREATE, the backend record must read `PortalActive` 1, so the create went to the
        // server and not just to the screen.
        assertEquals(1, backendUser(CloudUploader.getInstance().getUserId()).getInt("PortalActive"));
    }

    /** The website's dialog as the app's create screen opens it (with no account screen under it). */
    @Test
    public void theWebsiteShownWhenTheScreenIsMadeAgainComesBack() throws Exception {
        siteOnTheBackend(1);
        // The dialog is opened straight from `createPhotosite`, not through the profile.
        FamilyController.createPhotosite(mActivity, CloudUploader.getInstance());
        idle();
        // `recreate` builds a new activity instance. The view is therefore looked up through
        // `mApp.get()`, because `mActivity` still holds the old instance.
        mApp.recreate();
        idle();

        final FamilyView site = (FamilyView) mApp.get().getSupportFragmentManager().findFragmentByTag(FamilyController.FAMILY_FRAGMENT_TAG).getView();
        await(() -> texts(site).contains("Your photo website is ready"));
    }
}
