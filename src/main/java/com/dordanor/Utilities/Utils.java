/*
 * Static helpers for support contact, rating prompts, cross-promotion of the package named by
 * DORDANOR_PACKAGE_ID, and system screens. The rating path chains: showRateUsPopup checks
 * timestamps kept in the default user prefs, and giveUsFeedback shows the memo popup. A Yes answer
 * then opens the Play Store page, while a No offers a chat that calls openIntercom with the user's
 * id, mail and properties. Other helpers open store or settings pages, parse query strings, fetch
 * install attribution data on a background promise, toggle the secure window flag and run work
 * behind a loading screen.
 */
package com.dordanor.Utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Views.ColorCircleDrawable;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Utils {
    /**
     * Durations in milliseconds; DAY is 86,400,000.
     */
    public static final long MINUTE = 60 * 1000;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    public static final String BROADCAST_REFRESH_LOCKS = "com.dordanor.refresh_locks";
    public static final String DORDANOR_PACKAGE_ID = "com.dordanor";
    public static final String BACKLIGHT_URL = "vendor.example/backlight";

    /**
     * Same values as HOUR and DAY, built directly from seconds.
     */
    public static final long REAL_HOUR = 60 * 60 * 1000;
    public static final long REAL_DAY = 24 * REAL_HOUR;

    private Utils() {
    }

    /**
     * Registers the user with Intercom and opens the messenger. The version attribute is null if
     * the package lookup throws, and the email goes on the registration only when it is non-empty.
     */
    public static void openIntercom() {
        String appId = Application.get().getPackageName();
        String versionId = null;
        try {
            versionId = Application.get().getPackageManager()
                    .getPackageInfo(appId, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String userId = CloudUploader.getInstance().getUserId();
        String userMail = CloudUploader.getUserMail();
        Map<String, Object> userProperties = CloudUploader.getUserDictionary();
        UserAttributes userAttributes = new UserAttributes.Builder()
                .withUserId(userId)
                .withEmail(userMail)
                .withCustomAttribute("app", Application.getInternalAppName())
                .withCustomAttribute("version", versionId)
                .withCustomAttributes(userProperties)
                .build();
        Registration registration = Registration.create()
                .withUserId(userId);
        if (!TextUtils.isEmpty(userMail))
            registration.withEmail(userMail);
        registration.withUserAttributes(userAttributes);
        Intercom.client().registerIdentifiedUser(registration);
        Intercom.client().displayMessenger();
    }

    /**
     * Logs the prompt, builds the rate-us memo from an asset and shows it in a popup. The action
     * listener dismisses the popup first and then handles the chosen answer.
     */
    public static void giveUsFeedback(final AppCompatActivity activity, String origin) {
        EventLogger.logEvent("RATE_US_SHOWN", "Origin", origin);

        String memo = AssetsUtils.loadJsonFromAssets(activity, "memos/rate_us.json");
        final PopupMessageDialogFragment popupMessageDialogFragment = new PopupMessageDialogFragment();

        NataliTaliMemo nataliTaliMemo = new NataliTaliMemo(activity, memo, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                popupMessageDialogFragment.dismiss();
                UserPrefs userPrefs = Library.getDefaultUserPrefs();
                // Both Yes and No stamp LastRateUsResponse, which makes shouldShowRateUs hold the
                // prompt back for seven days. Any other action leaves the stamp alone but still
                // reaches the flush.
                if (action.equalsIgnoreCase("Yes")) {
                    EventLogger.logEvent("RATE_US_REVIEW");
                    userPrefs.put("LastRateUsResponse", System.currentTimeMillis());

                    openAppOnPlayStore(activity, Application.get().getPackageName());
                } else if (action.equalsIgnoreCase("No")) {
                    EventLogger.logEvent("RATE_US_NO");
                    userPrefs.put("LastRateUsResponse", System.currentTimeMillis());

                    // A No answer leads to a second popup whose chat button opens the Intercom
                    // messenger.
                    PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "main/talk_to_us",
                            "How can we improve?", "Your opinion is important to us. Please tell us why you’re not happy with the app.",
                            "Chat with us", "Close", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EventLogger.logEvent("RATE_US_CHAT");
                                    openIntercom();
                                }
                            });
                }

                // Writes the prefs so the response stamp persists.
                userPrefs.flush();
            }
        });

        PopupMessageDialogFragment.showWithMemo(popupMessageDialogFragment, activity.getSupportFragmentManager(), nataliTaliMemo, "RATEUS");
    }

    /**
     * Opens an email chooser addressed to support with a fixed subject tag. The body holds one
     * bracketed line of locale, device model, OS release, user id and app version, and locale and
     * version stay empty if their lookup throws.
     */
    public static void sendMailToSupport(Activity context) {
        String to = "App support <support+android@vendor.example>";
        String userId = CloudUploader.getInstance().getUserId();

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");

        String country = "";
        String version = "";
        try {
            String pkgName = context.getPackageName();
            version = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
            country = context.getResources().getConfiguration().locale.toString();
        } catch (Exception e) {
        }

        email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        email.putExtra(Intent.EXTRA_SUBJECT, "[Dordanor]");
        email.putExtra(Intent.EXTRA_TEXT, String.format("[%s %s %s %s %s]",
                country, Build.MODEL, Build.VERSION.RELEASE, userId, version));
        context.startActivity(Intent.createChooser(email, "Send Email"));
    }

    /**
     * Goes straight to Intercom when the user already had an email and was last prompted under an
     * hour ago. Otherwise it shows the email prompt, whose callback closes it and opens Intercom.
     */
    public static void registerEmailAndOpenIntercom(final FragmentActivity activity) {
        final boolean hadEmailBefore = !TextUtils.isEmpty(CloudUploader.getUserMail());

        long lastRegistrationPromptDate = CloudUploader.getPrefLongByKey("LastContactUsMailRegistrationPopup");
        long now = System.currentTimeMillis();
        // The stamp is written before the comparison, so every call restarts the one-hour window,
        // including calls that end up showing the prompt.
        CloudUploader.setPrefLongByKey("LastContactUsMailRegistrationPopup", now);

        if (now - lastRegistrationPromptDate < Utils.HOUR && hadEmailBefore) {
            openIntercom();
        } else {
            AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(),
                    Application.get().getAssetsProvider().getMainAppIcon(),
                    "We'd love to help",
                    "In order to offer you fast and efficient assistance, please enter your email and tap the red arrow button to send it.",
                    "Cancel", new Runnable() {
                        @Override
                        public void run() {
                            if (!hadEmailBefore)
                                EventLogger.logEvent("ACCOUNT_GOT_USER_MAIL_FROM_SUPPORT");
                            PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                            openIntercom();
                        }
                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            EventLogger.logEvent("CHAT_POPUP_DISMISS");
                        }
                    }, "SUPPORT", true);
            EventLogger.logEvent("CHAT_POPUP_SHOW");
        }
    }

    /**
     * Returns false if the popup was shown within the last day or answered within the last seven
     * days. For example, an answer five days ago blocks it even though the last show was two days
     * ago.
     */
    public static boolean shouldShowRateUs() {
        UserPrefs defaultUserPrefs = Library.getDefaultUserPrefs();
        long lastRateUs = defaultUserPrefs.getLong("LastRateUs");
        if (System.currentTimeMillis() - lastRateUs < DAY)
            return false;

        long lastRateUsResponse = defaultUserPrefs.getLong("LastRateUsResponse");
        if (System.currentTimeMillis() - lastRateUsResponse < 7 * DAY)
            return false;

        return true;
    }

    /**
     * Stamps and flushes LastRateUs before showing the popup. A second call the same day therefore
     * returns false without showing anything.
     */
    public static boolean showRateUsPopup(final AppCompatActivity activity, String origin) {
        if (!shouldShowRateUs())
            return false;

        UserPrefs defaultUserPrefs = Library.getDefaultUserPrefs();
        defaultUserPrefs.put("LastRateUs", System.currentTimeMillis());
        defaultUserPrefs.flush();

        Utils.giveUsFeedback(activity, origin);
        return true;
    }

    public static boolean isDordanorInstalled() {
        return isPackageInstalled(DORDANOR_PACKAGE_ID);
    }

    /**
     * The package manager throws NameNotFoundException for a package that is not installed, and
     * that exception is read as false.
     */
    public static boolean isPackageInstalled(String packageName) {
        try {
            Application.get().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static void openDordanor(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("dordanor://"));
        activity.startActivity(intent);
    }

    public static void openAppOnPlayStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * In-app review flow: asks for review info and launches the flow only if that request
     * succeeded. Completion of the flow is only logged.
     */
    private static void rateAppWidget(final Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();

                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            Log.d("JORDAN", "review finished");
                        }
                    });
                }
            }
        });
    }

    public static void openDordanorOnPlayStore(Activity activity) {
        openAppOnPlayStore(activity, DORDANOR_PACKAGE_ID);
    }

    /**
     * Text and button label depend on whether the package is installed. The DOWNLOAD action then
     * opens the app, or its store page when it is missing.
     */
    public static void openDordanorPromotionPage(final FragmentActivity activity) {
        final boolean isDordanorInstalled = isDordanorInstalled();
        String description = isDordanorInstalled ?
                "Open Dordanor’s photo scanner app to quickly scan paper photographs, save and share them with the people you care about." :
                "Download Dordanor’s free photo scanner app to quickly scan paper photographs, save and share them with the people you care about.";

        String memoJson = AssetsUtils.loadJsonFromAssets(activity, "memos/dordanor_promo.json",
                description, isDordanorInstalled ? "Open Dordanor" : "Download Dordanor");
        NataliTaliMemo nataliTaliMemo = new NataliTaliMemo(activity, memoJson, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                if (action.equalsIgnoreCase("DOWNLOAD")) {
                    if (isDordanorInstalled)
                        openDordanor(activity);
                    else
                        openDordanorOnPlayStore(activity);
                }
            }
        });

        // The dialog is shown first, and the header built below is attached to it at the end.
        final PopupMessageDialogFragment dialog = PopupMessageDialogFragment.showFullScreen(activity.getSupportFragmentManager(), nataliTaliMemo, "DORDANOR_PROMO");

        // Header is the promotion image inflated from a layout, with a circular close button
        // overlaid at the top left that dismisses the dialog.
        FrameLayout slidingImage = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.slidingimage_withshade, nataliTaliMemo, false);
        ImageView imageView = (ImageView) slidingImage.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.promote_dordanor_image);

        DrawableView closeImageView = new DrawableView(activity);
        closeImageView.setDrawable(IconFactory.getIconDrawable("navigation/close_circle", Color.WHITE));
        int padding = (int) activity.getResources().getDimension(R.dimen.default_margin);
        closeImageView.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams closeImageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        closeImageView.setLayoutParams(closeImageLayoutParams);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ColorCircleDrawable colorCircleDrawable = new ColorCircleDrawable(StyleGuide.COLOR.BLACK_TRANSPARENT);
        int paddingInt = UIUtils.dpToPxi(10, activity);
        colorCircleDrawable.setPadding(paddingInt);
        Drawable drawable = UIUtils.createRippleBackground(colorCircleDrawable, false);
        closeImageView.setBackground(drawable);

        slidingImage.addView(closeImageView);

        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        Drawable resourceDrawable = activity.getDrawable(R.drawable.promote_dordanor_image);
        // Pads the memo top and bottom by a tenth of the screen height when the image is shorter
        // than two-thirds of the screen. For example, on a 1920 px tall screen an image under 1280
        // px gets 192 px of padding.
        if (resourceDrawable.getIntrinsicHeight() < point.y / 1.5) {
            Log.d("DordanorPromotion", "Adjusting padding of promotion page");
            int topPadding = point.y / 10;
            nataliTaliMemo.setPadding(0, topPadding, 0, topPadding);
        }

        // A height of 0 with weight 1 lets the header take the space left over in its LinearLayout
        // parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f);
        slidingImage.setLayoutParams(layoutParams);
        dialog.setHeaderView(slidingImage);
    }

    public static void openDordanorCodeShare(final FragmentActivity activity) {
        EventLogger.logEvent("FAMILYSHARE_SHOW");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Starts the share-code screen of the other package by explicit component name.
        intent.setComponent(new ComponentName(DORDANOR_PACKAGE_ID, DORDANOR_PACKAGE_ID + ".share.DordanorShareCodeActivity"));
        activity.startActivity(intent);
    }

    /**
     * Shows the email prompt with the main app icon. Its callback closes the MAIL_PROMPT popup and
     * shows a short self-dismissing confirmation.
     */
    public static void registerMail(final AppCompatActivity activity, final String promptId) {
        AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(),
                Application.get().getAssetsProvider().getMainAppIcon(),
                "Enter your email",
                "",
                "Cancel", new Runnable() {
                    @Override
                    public void run() {
                        PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                        PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Great!");
                    }
                }, promptId);
    }

    /**
     * Same prompt flow as registerMail with side-menu wording. The confirmation here is a regular
     * popup with only a Close button.
     */
    public static void registerMailFromSideMenu(final AppCompatActivity activity, final String promptId) {
        AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(),
                "main/mail_register",
                "Sign up for updates",
                "",
                "Cancel", new Runnable() {
                    @Override
                    public void run() {
                        PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                        PopupMessageDialogFragment.show(activity.getSupportFragmentManager(),
                                "main/email", "Great!",
                                "We’ll email you special updates (only when it matters).",
                                null, "Close", null);
                    }
                }, promptId);
    }

    public interface GenericCallback {
        void run();
    }

    public static void goToManageSubscription(Context ctx) {
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getSubscriptionUrl())));
    }

    /**
     * Store page listing subscriptions, filtered to this app's package.
     */
    public static String getSubscriptionUrl() {
        return "https://play.google.com/store/account/subscriptions?package=" + Application.get().getPackageName();
    }

    /**
     * Opens this app's system details screen, where its permissions can be changed.
     */
    public static void goToPermissionPage(Context ctx) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", Application.get().getPackageName(), null));
        ctx.startActivity(intent);
    }

    /**
     * Splits on & and then on =, decoding each value as UTF-8 while keys are kept as written.
     * Pairs without exactly one = (such as flag or a=b=c) and values that fail to decode are
     * dropped, and a null input returns null through the catch. For example, a=1&b=x%20y gives a
     * mapped to 1 and b mapped to "x y".
     */
    public static Map<String, String> mapFromUrlString(String escapedUrleencodedMembersString) {
        try {
            String[] tagValuePairs = escapedUrleencodedMembersString.split("[&]");
            Map<String, String> mappedResults = new HashMap<>();
            for (String oneTagValuePair : tagValuePairs) {
                String[] currentPair = oneTagValuePair.split("=");
                if (currentPair.length == 2) {
                    try {
                        mappedResults.put(currentPair[0], URLDecoder.decode(currentPair[1], "UTF-8"));
                    } catch (Exception ignored) {
                    }
                }
            }
            return mappedResults;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches JSON from the link on a background promise, sending a custom request header. On
     * success a non-empty Campaign value is stored as install attribution, and a failure is only
     * logged.
     */
    public static void downloadInstallData(final String link) {
        EventLogger.debugEvent("downloadInstallData", link);
        Log.d("casey", "Downloading link data from " + link);
        Promise<JSONObject> installDataPromise = new Promise<JSONObject>() {
            @Override
            protected JSONObject execute() throws Throwable {
                URLConnection urlConnection = new URL(link).openConnection();
                urlConnection.setRequestProperty("x-dordanor-get-data", "YES");

                ByteArrayOutputStream response = new ByteArrayOutputStream();
                InputStream is = urlConnection.getInputStream();
                try {
                    byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((read = is.read(buffer)) > 0) {
                        response.write(buffer, 0, read);
                    }
                } finally {
                    is.close();
                }

                // The whole body is decoded as UTF-8 and must be a JSON object, or the promise
                // fails and the error callback runs.
                JSONObject data = new JSONObject(response.toString("UTF-8"));
                return data;
            }
        };
        installDataPromise.runAsync().onSuccess(new Promise.SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                Log.i("casey", "Got link data: " + data.toString());
                // optString gives "" rather than null for a missing key, so the check below tests
                // for an empty value.
                String campaignName = data.optString("Campaign");
                if (!TextUtils.isEmpty(campaignName)) {
                    CloudUploader.getInstance().setInstallAttribution(campaignName);
                }
                data.optString("Path");
            }
        }).onError(new Promise.Callback<JSONObject>() {
            @Override
            public void run() {
                Log.e("casey", "Failed getting install data for " + link);
            }
        });
    }

    public static void disableScreenshots(Activity activity, boolean screenshotsDisabled) {
        // Logged-in users are always allowed to take screenshots.
        if (CloudUploader.isLoggedIn())
            screenshotsDisabled = false;
        // setFlags applies value & mask on the flag bits. Passing FLAG_SECURE sets the flag, while
        // its complement clears it, and other window flags are left untouched either way.
        activity.getWindow().setFlags(screenshotsDisabled ? WindowManager.LayoutParams.FLAG_SECURE : ~WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Total device RAM in bytes, as reported by ActivityManager.
     */
    public static long getDeviceMemory(final Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }

    /**
     * Shows the loading fragment, runs the work on a new thread, and closes the loader from that
     * same thread when the work returns. If the runnable throws, closeLoading is not reached.
     */
    public static void displayLoadingAndExecuteRunnable(final FragmentManager fm, final Runnable runnable) {
        LoadingFragment.showLoading(fm);
        new Thread(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                LoadingFragment.closeLoading(fm);
            }
        }).start();
    }
}
