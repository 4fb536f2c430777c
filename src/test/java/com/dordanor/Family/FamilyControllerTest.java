package com.dordanor.Family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordanor.Account.AccountController;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Library;
import com.dordanor.MainActivity;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.R;
import com.dordanor.Views.Toolbar;
import com.dordanor.WebViewController;
import com.dordanor.backend.BackendLauncher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The photo website (FamilyController with FamilyView) from the profile's button, which shows
 * once the backend reports the site; the portal comes from the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyControllerTest {

    private MainActivity mActivity;

    @Before
    public void start() throws Exception {
        BackendLauncher.ensureRunning();
        Library.getDefaultUserPrefs().put(BaseOnBoardingController.PREFS_TUTORIAL_SHOWN, 1);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> CloudUploader.getInstance().getUserId() != null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static JSONObject backend(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Application.get().getString(R.string.backend_url) + path).openConnection();
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(reply);
        }
        return new JSONObject(reply.toString(StandardCharsets.UTF_8));
    }

    /**
     * The account's website as the backend knows it (made on the site, say); the app learns of it
     * at its next start, which renews the account's credentials.
     */
    private void siteOnTheBackend(int active) throws Exception {
        JSONObject user = new JSONObject().put("UserId", CloudUploader.getInstance().getUserId())
                .put("Events", "FAMILYSITE_GENERATE_SITE").put("PortalActive", active);
        backend("admin/seed", new JSONObject().put("Users", new JSONArray().put(user)));
        CloudUploader.init();
        await(() -> FamilyController.photoSiteCreated(CloudUploader.getInstance()));
    }

    private FamilyView openFromProfile() throws InterruptedException {
        ((Toolbar) mActivity.findViewById(R.id.toolbar)).getRightViews().iterator().next().performClick();
        idle();
        mActivity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG).getView().findViewWithTag("PHOTOSITE").performClick();
        idle();
        final FamilyView site = (FamilyView) mActivity.getSupportFragmentManager().findFragmentByTag(FamilyController.FAMILY_FRAGMENT_TAG).getView();
        await(() -> !texts(site, new ArrayList<>()).contains("Loading your photo website..."));
        return site;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static String url(List<String> texts) {
        for (String text : texts) {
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
        List<String> texts = texts(site, new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Your photo website is ready"));
        String url = url(texts);

        site.findViewWithTag("OPEN").performClick();
        idle();
        WebViewController page = (WebViewController) mActivity.getSupportFragmentManager().findFragmentByTag("WEBVIEW");
        assertEquals(url, shadowOf(page.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void aSiteThatIsNotActiveIsCreatedOnTheBackend() throws Exception {
        siteOnTheBackend(0);
        final FamilyView site = openFromProfile();
        assertTrue(texts(site, new ArrayList<>()).contains("Create my photo website"));

        site.findViewWithTag("CREATE").performClick();
        await(() -> texts(site, new ArrayList<>()).contains("Your photo website is ready"));
        JSONArray users = backend("admin/users", null).getJSONArray("Users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("UserId").equals(CloudUploader.getInstance().getUserId())) {
                assertEquals(1, users.getJSONObject(i).getInt("PortalActive"));
            }
        }
    }
}
