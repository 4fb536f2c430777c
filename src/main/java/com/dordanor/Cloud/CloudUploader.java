/*
 * Keeps a local photo library mirrored to an S3 bucket and keeps the signed-in account's state in
 * user prefs. The constructor starts a single background thread that renews temporary credentials,
 * then loops upload() and checkPriorityUploads() with a one-second sleep between passes; upload()
 * may first run sync() to pull remote albums, then queues changed album files through
 * TransferUtility. Each album folder keeps a .uploaded directory of indicator files holding S3
 * last-modified times, and the shared mFilesLastModTime map caches file times so unchanged files
 * are skipped; downloadFile and uploadFileToS3 update both when a transfer completes. mDoingUpload
 * lets only one pass run at a time, and login and logout hold it through holdUploader so the loop
 * stays idle while the account changes. Account, coupon, notification and top-card calls go
 * through Grease commands, and results reach listeners as local broadcasts.
 */
package com.dordanor.Cloud;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.android.vending.billing.IInAppBillingService;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.Application;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the credentials provider for its own S3 client: getCredentials hands back the mutable
 * mCredentials object that afterGotNewCredentials fills in, and refresh does nothing, so new keys
 * arrive only through renewCredentials.
 */
public class CloudUploader implements AWSCredentialsProvider
{
    /**
     * Result of tryChangeUserPhone; failures other than an existing phone are thrown, not
     * returned.
     */
    public enum ChangePhoneResult { OK, PHONE_EXISTS }
    /**
     * Result of tryChangeUserMail, chosen from the LoginMethods listed in the details of a
     * code-104 error.
     */
    public enum ChangeMailResult { OK, MAIL_EXISTS_WITH_PASSWORD, MAIL_EXISTS_NO_PASSWORD, MAIL_ASSOCIATED_WITH_FB }

    /**
     * Mutable session credentials; afterGotNewCredentials writes the fields in place, so the S3
     * client, which holds this same object through getCredentials, signs later requests with the
     * new values.
     */
    private static class Credentials implements AWSSessionCredentials {
        public Credentials() {

        }

        /**
         * All three fields stay null until the first afterGotNewCredentials call succeeds.
         */
        public String mAccessKeyId;
        public String mSecretKey;
        public String mSessionToken;

        @Override
        public String getAWSAccessKeyId() {
            return mAccessKeyId;
        }

        @Override
        public String getAWSSecretKey() {
            return mSecretKey;
        }

        @Override
        public String getSessionToken() {
            return mSessionToken;
        }
    }

    /**
     * In downloadFile only DELETE_LOCAL_ONLY_OLD changes behaviour: a local copy whose indicator
     * exactly matches the S3 time is deleted once it is more than three hours old. syncAlbum picks
     * it under cloud-only mode.
     */
    enum DeleteLocalPolicy {
        DELETE_LOCAL_NO,
        DELETE_LOCAL_ONLY_OLD,
        DELETE_LOCAL_YES,
    }

    /**
     * Returned by tryLogin and tryFamilyShareLogin; each value comes from a GreaseException code
     * or from the returned user record, and errors with no mapping are thrown instead.
     */
    public enum LoginResult {
        LOGIN_OK,
        LOGIN_ERROR_BAD_PASSWORD,
        LOGIN_ERROR_SIGNED_WITH_FB,
        LOGIN_ERROR_UNKNOWN_FB_ID,
        LOGIN_ERROR_UNKNOWN_GOOGLE_ID,
        LOGIN_ERROR_FB_MAIL_IN_USE,
        LOGIN_ERROR_NO_CLOUD,
        LOGIN_ERROR_BAD_OTP,
        LOGIN_ERROR_BLOCKED,
        LOGIN_ERROR_EXPIRED,
    }

    /**
     * Action names sent through LocalBroadcastManager by broadcast(), each carrying a string extra
     * named Param; UPLOAD_PROGRESS carries the getUploadStatus JSON text and the album sync
     * actions carry the album name.
     */
    public static final String BROADCAST_INTENT_UPLOAD_PROGRESS = "CloudUploader.UPLOAD_PROGRESS";
    public static final String BROADCAST_INTENT_UPLOAD_DONE = "CloudUploader.UPLOAD_DONE";
    public static final String BROADCAST_INTENT_PRIORITY_UPLOAD_DONE = "CloudUploader.PRIORITY_UPLOAD_DONE";
    public static final String BROADCAST_INTENT_ALBUM_SYNC_START = "CloudUploader.ALBUM_SYNC_START";
    public static final String BROADCAST_INTENT_ALBUM_SYNC_END = "CloudUploader.ALBUM_SYNC_END";
    public static final String BROADCAST_INTENT_GLOBAL_SYNC_START = "CloudUploader.GLOBAL_SYNC_START";
    public static final String BROADCAST_INTENT_GLOBAL_SYNC_END = "CloudUploader.GLOBAL_SYNC_END";
    public static final String BROADCAST_INTENT_REFRESH_ALBUMS = "CloudUploader.REFRESH_ALBUMS";
    public static final String BROADCAST_INTENT_SUCCESSFUL_EXPORT = "CloudUploader.SUCCESSFUL_EXPORT";
    public static final String BROADCAST_INTENT_AFTER_GOT_NEW_CREDENTIALS = "CloudUploader.AFTER_GOT_NEW_CREDENTIALS";
    public static final String BROADCAST_INTENT_NOTIFICATION_UPDATE = "CloudUploader.NOTIFICATION_UPDATE";
    public static final String BROADCAST_INTENT_NEW_LOGO = "CloudUploader.NEW_LOGO";

    /**
     * Receives a path and a success flag for a downloadFile request; it may be called from the
     * transfer listener or directly on the caller's thread when nothing is queued.
     */
    public interface FileDownloadCallback
    {
        void afterDownload(String fileName, boolean success);
    }

    /**
     * Receives the paths of the downloadAllFiles downloads that reported success, posted through a
     * Handler on the thread that called downloadAllFiles.
     */
    public interface MultiFileDownloadCallback
    {
        void afterDownload(List<String> downloadedFiles);
    }

    public static final boolean REAL_DB = true;
    public static final boolean DEV_REAL_DB = false;
    static final String BUCKET_NAME = "com.dordanor.usercontent";
    /**
     * Set only by init(); getInstance returns null before that, and a second init() builds a new
     * instance with its own uploader thread and does not stop the first.
     */
    private static CloudUploader sInstance;
    private final Thread mUploaderThread;
    private final Library mLibrary;
    private final Credentials mCredentials;
    /**
     * Cache of last-seen modification times, keyed by bare album name for upload() and by full S3
     * key for uploadAlbum and downloads. A value of 0 means upload needed; a value equal to the
     * file's current time means already handled. It is cleared on new credentials, on a switch to
     * Wi-Fi, on a resume after a long enough gap and on login or logout, and every file is then
     * examined again.
     */
    private final HashMap<String, Long> mFilesLastModTime;
    /**
     * When true, the next upload() pass with no queued transfers runs sync(); while it stays true,
     * broadcast() holds back GLOBAL_SYNC_END.
     */
    private boolean mNeedSync;
    /**
     * Status text last broadcast; it starts as the empty JSON object so an idle first pass sends
     * nothing.
     */
    private String mLastUploadStatus;
    private String mUserToken;
    /**
     * Key prefix for every S3 object of the current account: the UserId, or FamilyShareUserId when
     * one is stored. Null means no usable credentials; upload() then renews them and the S3
     * helpers return early.
     */
    private String mS3Path;
    /**
     * Expiry of mCredentials in epoch milliseconds. A parse failure keeps the earlier value, and
     * the starting 0 makes upload() renew on every pass until a valid time arrives.
     */
    private long mCredentialsExpiration;
    /**
     * Starts true; renewCredentials clears it and, if it was set, broadcasts
     * AFTER_GOT_NEW_CREDENTIALS when renewal succeeds. onActivityResume can set it again.
     */
    private boolean mNeedRenewCredenetials;
    /**
     * Lets only one upload() pass, or a login or logout holding it through holdUploader, run at a
     * time; upload() tests and sets it under the instance lock.
     */
    private volatile boolean mDoingUpload;
    private AmazonS3Client mS3;
    private TransferUtility mTransferUtility;
    /**
     * Set by destroy(); the uploader loop exits after its current pass.
     */
    private boolean mIsZombie;
    /**
     * Files a caller is waiting on. checkPriorityUploads drops each one once it is uploaded or
     * gone, and broadcasts PRIORITY_UPLOAD_DONE when the list becomes empty. The list's own
     * monitor guards it.
     */
    private final ArrayList<File> mPriorityUpload;
    /**
     * iOSTime timestamp of the last resume that re-armed sync; onActivityResume measures the gap
     * from it.
     */
    private long mTimeSinceLastSync;
    /**
     * Wi-Fi state seen on the previous upload pass; while true it also lets uploadAlbum send files
     * over 1 MB.
     */
    private boolean mWifiMode;
    /**
     * True while sync() runs; getUploadStatus reports it as SyncInProgress and
     * performFamilyShareSync checks it.
     */
    private boolean mSyncInProgress;
    /**
     * Albums whose syncAlbum queued at least one download and has not finished; getUploadStatus
     * reads it under the list's lock.
     */
    private final ArrayList<String> mAlbumsInSync = new ArrayList<>();
    /**
     * Top-card icon bitmaps keyed by URL, merged on the main thread by refreshTopCards.
     */
    private final HashMap<String, Bitmap> mBitmapsCache = new HashMap<>();
    private final HashMap<String, File> mGifCache = new HashMap<>();
    /**
     * Unread top cards from the last refreshTopCards; null until one finishes.
     */
    private JSONArray mCachedTopCards = null;
    /**
     * Unread notifications from the last pullNotificationsFromServer; null until then.
     */
    private JSONArray mCachedNotifications = null;
    /**
     * Ids marked read in this process. Cards and notifications pulled later are filtered against
     * it. It lives in memory only.
     */
    private final HashSet<String> mReadNotifications = new HashSet<>();

    // prefs keys
    public static final String PREFS_NAMESPACE = "Cloud";

    /**
     * Key names in the PREFS_NAMESPACE user prefs; most LOCAL_ keys are instead read from the
     * default user prefs. The private constructor leaves the class as a holder of constants.
     */
    public static class Prefs {
        private Prefs() {
        }

        // library api backup prefs
        public static final String BACKUP_PLAN = "BackupPlan";
        public static final String BACKUP_STARTDATE = "BackupStart";
        public static final String BACKUP_SKU = "BackupSKU";
        public static final String BACKUP_EXPIRED = "BackupExpired";
        public static final String BACKUP_IS_TRIAL = "BackupIsTrial";
        public static final String BACKUP_PAYED = "BackupPayed";
        public static final String BACKUP_CANCELLED = "BackupCancelled";
        public static final String BACKUP_EXPIRE_DATE_SECS = "BackupExpireDate_secs";

        // library api user data prefs
        public static final String USER_UPGRADED = "Upgraded";
        public static final String FIRST_NAME = "FirstName";
        public static final String LAST_NAME = "LastName";
        public static final String APPSFLYER_CAMPAIGN = "AppsFlyerCampaign";
        public static final String CAMPAIGN_ATTRIBUTION = "CampaignAttribution";

        // family share prefs
        public static final String FAMILY_SHARE_CODE = "FamilyShareCode";
        public static final String FAMILY_SHARE_INVISIBLE_ALBUMS = "FamilyShareInvisibleAlbums";
        public static final String FAMILY_SHARE_CODE_EXP = "FamilyShareCodeExpiration";
        public static final String FAMILY_SHARE_BASE_USER = "FamilyShareBaseUser";
        public static final String FAMILY_SHARE_TITLE = "FamilyShareTitle";

        // our local prefs
        public static final String LOCAL_COUPON_CODE = "CouponCode";
        public static final String LOCAL_FIRST_LAUNCH_DATE = "FirstLaunchDate";
        public static final String LOCAL_LAST_LAUNCH_DATE = "LastLaunchDate";
        public static final String LOCAL_OLD_ACCOUNT_INFO = "OldAccountInfo";
        public static final String LOCAL_SHOTS_COUNT = "ShotsCount";
    }

    /**
     * Returns the instance from the last init(), or null if init() has not run.
     */
    public static CloudUploader getInstance()
    {
        return sInstance;
    }

    /**
     * Building the instance starts the uploader thread at once, and the constructor reads
     * Application.get(), so the application object must already be available.
     */
    public static CloudUploader init()
    {
        return sInstance = new CloudUploader();
    }

    /**
     * Avoids repeating the maker: manufacturer X with model "X 10" gives "X 10", while model "10"
     * gives "X 10". The test is case-sensitive, so a model starting with the maker in different
     * case gets the maker prefixed.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Copies a user record into the PREFS_NAMESPACE prefs key by key, only for fields that are
     * present and not JSON null, so a partial record leaves other keys as they were. Before
     * writing, it compares the stored and incoming BackupExpired and BackupPayed values to log
     * ACCOUNT_EXPIRED and ACCOUNT_PAID on the transition. Any exception, such as a field of the
     * wrong type, stops the copy where it is and skips the SharedPreferences apply at the end.
     */
    private void writeUserDetailsToPrefs(JSONObject jsonObject) {
        try {
            // Null is a no-op, which lets updateUserDetails(null) pass through here harmlessly.
            if (jsonObject == null) {
                return;
            }
            UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
            SharedPreferences cloudPrefs = Application.get().getSharedPreferences(PREFS_NAMESPACE, 0);
            SharedPreferences.Editor prefsEditor = cloudPrefs.edit();

            int oldExpired = prefs.getInt(Prefs.BACKUP_EXPIRED, 0);
            int newExpired = jsonObject.optInt(Prefs.BACKUP_EXPIRED, 0);
            int oldPayed = prefs.getInt(Prefs.BACKUP_PAYED, 0);
            int newPayed = jsonObject.optInt(Prefs.BACKUP_PAYED, 0);
            // Only the change from 0 to 1 counts: stored 0 and incoming 1 logs once; a later
            // record still saying 1 finds stored 1, written below, and logs nothing.
            boolean expiredFirstTime = oldExpired == 0 && newExpired == 1;
            if (expiredFirstTime) {
                EventLogger.logEvent("ACCOUNT_EXPIRED");
            }
            // Logs whenever the value changes to 1 or more. Stored 0 with incoming 2 logs, and so
            // does stored 1 with incoming 2; stored 2 with incoming 2 does not. A missing field
            // reads as 0 and never counts.
            boolean payedNow = oldPayed != newPayed && newPayed >= 1;
            if (payedNow) {
                EventLogger.logEvent("ACCOUNT_PAID");
            }

            if (!jsonObject.isNull("FirstName")) {
                prefs.put("FirstName", jsonObject.getString("FirstName"));
            }
            if (!jsonObject.isNull("LastName")) {
                prefs.put("LastName", jsonObject.getString("LastName"));
            }
            if (!jsonObject.isNull("UserMail")) {
                prefs.put("UserMail", jsonObject.getString("UserMail"));
            }
            // Stored under UserPhone, the key that getUserPhone and tryChangeUserPhone use, not
            // under the incoming PhoneNumber name.
            if (!jsonObject.isNull("PhoneNumber")) {
                prefs.put("UserPhone", jsonObject.getString("PhoneNumber"));
            }
            if (!jsonObject.isNull("BackupPlan")) {
                prefs.put("BackupPlan", jsonObject.getString("BackupPlan"));
            }
            if (!jsonObject.isNull("BackupStart")) {
                prefs.put("BackupStart", jsonObject.getLong("BackupStart"));
            }
            if (!jsonObject.isNull("Events")) {
                prefs.put("Events", jsonObject.getString("Events"));
            }
            if (!jsonObject.isNull("BackupExpireDate_secs")) {
                prefs.put("BackupExpireDate_secs", jsonObject.getLong("BackupExpireDate_secs"));
            }
            if (!jsonObject.isNull("BackupCancelled")) {
                prefs.put("BackupCancelled", jsonObject.getInt("BackupCancelled"));
            }
            if (!jsonObject.isNull("BackupIsInBillingRetry")) {
                prefs.put("BackupIsInBillingRetry", jsonObject.getInt("BackupIsInBillingRetry"));
            }
            if (!jsonObject.isNull("BackupIsTrial")) {
                prefs.put("BackupIsTrial", jsonObject.getInt("BackupIsTrial"));
            }
            if (!jsonObject.isNull("BackupPayed")) {
                prefs.put("BackupPayed", jsonObject.getInt("BackupPayed"));
            }
            if (!jsonObject.isNull("LaunchCount")) {
                prefs.put("LaunchCount", jsonObject.getInt("LaunchCount"));
            }
            if (!jsonObject.isNull("FBName")) {
                prefs.put("FBName", jsonObject.getString("FBName"));
            }
            if (!jsonObject.isNull("BackupExpired")) {
                prefs.put("BackupExpired", jsonObject.getInt("BackupExpired"));
            }
            if (!jsonObject.isNull("BackupRefundExpired")) {
                prefs.put("BackupRefundExpired", jsonObject.getInt("BackupRefundExpired"));
            }
            if (!jsonObject.isNull("BackupSKU")) {
                prefs.put("BackupSKU", jsonObject.getString("BackupSKU"));
            }
            if (!jsonObject.isNull("PublishAll")) {
                prefs.put("PublishAll", jsonObject.getInt("PublishAll"));
            }
            // Upgraded is also mirrored into the plain SharedPreferences that isBundleUpgraded
            // reads, except in the mini app, where only the user prefs copy is set.
            if (!jsonObject.isNull("Upgraded")) {
                prefs.put("Upgraded", jsonObject.optLong("Upgraded", 0));
                if (!Application.get().isMiniApp()) {
                    prefsEditor.putLong("Upgraded", jsonObject.optLong("Upgraded", 0));
                }
            }
            if (!jsonObject.isNull("GoogleMail")) {
                prefs.put("GoogleMail", jsonObject.getString("GoogleMail"));
            }

            // Unlike the fields above, absence clears this one: a record without BackupOnCell
            // removes the stored value, so getBackupOnCell falls back to the default prefs and
            // then to true.
            if (jsonObject.has("BackupOnCell")) {
                prefs.put("BackupOnCell", jsonObject.getBoolean("BackupOnCell"));
            } else {
                prefs.remove("BackupOnCell");
            }

            // Every key starting with PROFILE is copied as a string, whatever follows the prefix,
            // so new profile fields need no change here.
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                String key = iter.next();
                if (key.startsWith("PROFILE")){
                    prefs.put(key, jsonObject.getString(key));
                }
            }

            if (!jsonObject.isNull("FamilyShareTitle")) {
                prefs.put("FamilyShareTitle", jsonObject.getString("FamilyShareTitle"));
            }
            if (!jsonObject.isNull("FamilyShareCode")) {
                prefs.put("FamilyShareCode", jsonObject.getString("FamilyShareCode"));
            }
            if (!jsonObject.isNull("FamilyShareInvisibleAlbums")) {
                prefs.put("FamilyShareInvisibleAlbums", jsonObject.getString("FamilyShareInvisibleAlbums"));
            }
            if (!jsonObject.isNull("FamilyShareCodeExpiration")) {
                // Stored as a double, unlike the other numeric fields copied here.
                prefs.put("FamilyShareCodeExpiration", jsonObject.getDouble("FamilyShareCodeExpiration"));
            }

            // apply() writes in the background; only the Upgraded mirror goes through this editor.
            prefsEditor.apply();
        } catch (Exception exception) {
            Log.d("dev", exception.toString());
        }
    }

    /**
     * From API 24 the configuration holds a locale list whose first entry is the preferred one;
     * older versions expose a single locale field.
     */
    private Locale getCurrentLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Application.get().getResources().getConfiguration().getLocales().get(0);
        } else{
            return Application.get().getResources().getConfiguration().locale;
        }
    }

    /**
     * Blocking. It stores the record locally, then adds country, locale, app name and version,
     * time zone, device name and id, and any stored campaign attribution, and sends UpdateUser
     * through Grease. With null it sends only those added fields. Errors are logged, not thrown,
     * and the reply is not read; callers in this class run it on background threads.
     */
    public void updateUserDetails(JSONObject jsonObject) {
        // Write all details to SharedPrefs
        writeUserDetailsToPrefs(jsonObject);

        // Write details to server if logged
        try {
            final PackageInfo pInfo = Application.get().getPackageManager().getPackageInfo(Application.get().getPackageName(), 0);
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            // Locale failures are caught separately, so the record still goes out, only without
            // Country and Locale.
            try {
                Locale locale = getCurrentLocale();
                jsonObject.put("Country", StringsLocalizer.findUserCountry(Application.get()));
                jsonObject.put("Locale", locale.toString());
            } catch (Exception exception) {
                Log.d("dev", "locale exception");
            }

            jsonObject.put("AppName", Application.getInternalAppName());
            jsonObject.put("AppVersion", pInfo.versionName);
            jsonObject.put("Timezone", TimeZone.getDefault().getID());
            jsonObject.put("Device", getDeviceName());
            jsonObject.put("DeviceId", EventLogger.getDeviceId());
            // Attribution values are added only when stored, so the record never carries them as
            // null.
            String AppsFlyerCampaign = Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.APPSFLYER_CAMPAIGN, null);
            if (AppsFlyerCampaign != null) {
                jsonObject.put(Prefs.APPSFLYER_CAMPAIGN, AppsFlyerCampaign);
            }
            String CampaignAttribution = Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.CAMPAIGN_ATTRIBUTION, null);
            if (CampaignAttribution != null) {
                jsonObject.put(Prefs.CAMPAIGN_ATTRIBUTION, CampaignAttribution);
            }
            JSONObject ret = Grease.executeCommand("api/v2/user", "UpdateUser", "User", jsonObject);
        } catch (Exception exception) {
            Log.d("dev", "Grease error:" + exception.toString());
        }
    }

    /**
     * Reads the plain SharedPreferences mirror written by setBundleUpgraded,
     * writeUserDetailsToPrefs and redeemCoupon; only the exact value 1 counts.
     */
    public static boolean isBundleUpgraded() {
        SharedPreferences prefs = Application.get().getSharedPreferences(PREFS_NAMESPACE, 0);
        return prefs.getLong(Prefs.USER_UPGRADED, 0) == 1;
    }

    /**
     * True when either Upgraded store holds 1, or when an unlock-once expiry lies in the future. A
     * 7-day coupon sets now plus 604,800, and this returns true for that span. An unset expiry
     * reads 0 and never counts.
     */
    public static boolean isUpgraded()
    {
        if (isBundleUpgraded()) {
            return true;
        }

        if (Library.getDefaultUserPrefs(PREFS_NAMESPACE).getLong(Prefs.USER_UPGRADED, 0) == 1) {
            return true;
        }

        double expire = Library.getDefaultUserPrefs(PREFS_NAMESPACE).getDouble("UnlockOnceExpireDate", 0);
        return expire > 0 && expire > iOSTime.getTimestampDouble();
    }

    /**
     * Writes 1 to both stores, so both checks at the top of isUpgraded succeed.
     */
    public static void setBundleUpgraded() {
        SharedPreferences prefs = Application.get().getSharedPreferences(PREFS_NAMESPACE, 0);
        prefs.edit().putLong(Prefs.USER_UPGRADED, 1).apply();

        UserPrefs userPrefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        userPrefs.put(Prefs.USER_UPGRADED, 1);
    }

    /**
     * Gives false while logged out, whatever the stored flag says; the flag is the
     * BackupIsInBillingRetry value last written by writeUserDetailsToPrefs.
     */
    public boolean isBackupBillingIssue()
    {
        if (!isLoggedIn()) {
            return false;
        }

        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt("BackupIsInBillingRetry", 0) == 1;
    }

    /**
     * A logged-out user is never reported as cancelled, even when an old flag remains in prefs.
     */
    public boolean isBackupCancelled()
    {
        if (!isLoggedIn()) {
            return false;
        }

        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt(Prefs.BACKUP_CANCELLED, 0) == 1;
    }

    public boolean isFreeTrial() {
        if (!isLoggedIn()) {
            return false;
        }

        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt(Prefs.BACKUP_IS_TRIAL, 0) == 1;
    }

    /**
     * Needs all three at once: logged in, expired, and BackupRefundExpired equal to 1. Any one
     * missing gives false.
     */
    public boolean isRefundExpired()
    {
        if (!isLoggedIn()) {
            return false;
        }

        if (!isExpired()) {
            return false;
        }

        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt("BackupRefundExpired", 0) == 1;
    }

    /**
     * Static and based only on prefs, so it works without an instance.
     */
    public static boolean isExpired()
    {
        if (!isLoggedIn()) {
            return false;
        }

        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt(Prefs.BACKUP_EXPIRED, 0) == 1;
    }

    /**
     * In read-only mode a stored FamilyShareToken means logged in; otherwise any non-null
     * BackupPlan does.
     */
    public static boolean isLoggedIn()
    {
        boolean readOnly = Application.get().isReadOnly();
        if (readOnly) {
            return (Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("FamilyShareToken", null) != null);
        }

        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.BACKUP_PLAN, null) != null;
    }

    /**
     * Calls VerifySubscription and, when the reply has a User record, stores it; every failure,
     * including a null reply, is ignored silently.
     */
    public void verifyReciept() {
        try {
            JSONObject ret = Grease.executeCommand("api/user", "VerifySubscription");
            if (!ret.isNull("User")) {
                writeUserDetailsToPrefs(ret.getJSONObject("User"));
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Marks the account PREMIUM_TIER locally at once. It then sends the same fields plus the raw
     * purchase text on a background thread and calls verifyReciept, so local state changes even
     * when that later step fails. The SKU is the productId field of the receipt JSON; text that
     * does not parse, or has no such field, gives UNKNOWN.
     */
    public void updateUserPlan(String receipt)
    {
        final String productResponseStr = receipt;
        String skuTemp = "UNKNOWN";
        try {
            JSONObject productResponse = new JSONObject(productResponseStr);
            skuTemp = productResponse.optString("productId", "UNKNOWN");
        } catch (Exception exception2) {
            skuTemp = "UNKNOWN";
        }
        final String productId = skuTemp;

        try {
            final JSONObject newDetails = new JSONObject();
            newDetails.put("BackupPlan", "PREMIUM_TIER");
            newDetails.put("BackupStart", iOSTime.getTimestamp());
            newDetails.put("AndroidPurchaseData", productResponseStr);
            newDetails.put("BackupSKU", productId);
            newDetails.put("BackupExpired", 0);
            newDetails.put("BackupIsTrial", 0);

            // write to prefs
            writeUserDetailsToPrefs(newDetails);

            // try to update user details (done async)
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs in this order, so the record that verifyReciept stores is the last
                    // write and replaces what updateUserDetails wrote locally.
                    try {
                        updateUserDetails(newDetails);
                        verifyReciept();
                    } catch (Exception e) {
                    }
                }
            });
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();

            // Writes the two plan keys directly; they do not depend on writeUserDetailsToPrefs
            // above having finished without an exception.
            UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
            prefs.put("BackupPlan", "PREMIUM_TIER");
            prefs.put("BackupStart", iOSTime.getTimestamp());
        } catch (Exception exception) {
            Log.d("dev", exception.toString());
        }
    }

    /**
     * Fire-and-forget on a maximum-priority thread; the mini app also sends its internal AppName
     * with the token.
     */
    public void registerGoogleToken(final String s)
    {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Application.get().isMiniApp()) {
                        JSONObject ret = Grease.executeCommand("api/v2/user", "RegisterGoogleToken", "GoogleIDToken", s, "AppName", Application.getInternalAppName());
                    } else {
                        JSONObject ret = Grease.executeCommand("api/v2/user", "RegisterGoogleToken", "GoogleIDToken", s);
                    }
                } catch (Exception exception) {
                    Log.d("dev", "RegisterGoogleToken error: " + exception.toString());
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * A push-token command (RegisterFCMToken, UnregisterFCMToken) with its one argument.
     */
    public static JSONObject executeCommand(String command, String key, String value) throws Exception
    {
        // Unlike the instance methods below, this runs on the caller's thread and lets Grease
        // errors propagate.
        return Grease.executeCommand("api/push", command, key, value);
    }

    /**
     * Same pattern as registerGoogleToken, on the api/push path; the reply is discarded and errors
     * are only logged.
     */
    public void registerFCMToken(final String s)
    {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ret = Grease.executeCommand("api/push", "RegisterFCMToken", "Token", s);
                } catch (Exception exception) {
                    Log.d("dev", "RegisterFCMToken error: " + exception.toString());
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Stores locally on the caller's thread first, so prefs show the new values at once; the
     * background updateUserDetails then writes them again before sending.
     */
    public void updateUserDetailsAsync(final JSONObject detailsJson) {
        // write to prefs
        writeUserDetailsToPrefs(detailsJson);


        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                updateUserDetails(detailsJson);
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Installs a Credentials JSON (AccessKeyId, SecretAccessKey, SessionToken, Expiration) into
     * the shared mCredentials and points mS3Path at the account's folder. A parse failure is
     * logged and the rest still runs, leaving the older keys in place. Clearing mFilesLastModTime
     * makes the next upload pass compare every file again, since the folder may now belong to a
     * different account.
     */
    private void afterGotNewCredentials(JSONObject result)
    {
        try {
            mCredentials.mAccessKeyId = result.getString("AccessKeyId");
            mCredentials.mSecretKey = result.getString("SecretAccessKey");
            mCredentials.mSessionToken = result.getString("SessionToken");
            // The trailing z parses the zone suffix of the timestamp; getTime gives epoch
            // milliseconds, the unit upload() compares with System.currentTimeMillis.
            mCredentialsExpiration = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz").parse(result.getString("Expiration")).getTime();
        } catch (Exception e) {
            Log.d("dev", e.toString());
        }
        UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        mS3Path = prefs.getString("UserId", null);
        // EventLogger gets the account's own UserId even when a family-share id replaces the S3
        // path just below.
        EventLogger.setUser(mS3Path);
        EventLogger.setAccessToken(mUserToken);

        // A stored FamilyShareUserId wins, so every S3 key then points into the shared account's
        // folder.
        if (prefs.contains("FamilyShareUserId")) {
            mS3Path = prefs.getString("FamilyShareUserId", null);
        }

        synchronized (mFilesLastModTime)
        {
            mFilesLastModTime.clear();
        }
    }

    /**
     * Blocking. With a stored Token it fetches temporary credentials; with a FamilyShareToken as
     * well, it also asks for the shared account's credentials and uses those instead. With no
     * Token it creates a new user, stores its Token and UserId, and records the first launch date.
     * Both paths then send user details and refresh remote variables. Any failure is logged; a
     * renewal that did not take effect is retried by upload() through its null-path and expiry
     * checks.
     */
    private void renewCredentials()
    {
        // Captured before clearing, so the AFTER_GOT_NEW_CREDENTIALS broadcast below fires only
        // for renewals that were asked for.
        boolean mustNotify = mNeedRenewCredenetials;
        mNeedRenewCredenetials = false;
        try {
            UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
            String token = prefs.getString("Token", null);
            if (token != null) {
                Log.d("dev", "token exists, userId:" + prefs.getString("UserId", null));
                mUserToken = token;
                JSONObject ret = Grease.executeCommand("api/v2/user", "GetTemporaryCredentials");
                Log.d("dev", "got new credentials");
                if (!prefs.contains("FamilyShareToken")) {
                    afterGotNewCredentials(ret.getJSONObject("Credentials"));
                } else {
                    Log.d("dev", "got new credentials");
                    String familyShareToken = prefs.getString("FamilyShareToken", null);

                    JSONObject res = null;
                    try {
                        JSONObject args = new JSONObject();
                        args.put("Command", "GetTemporaryCredentials");
                        res = Grease.executeCommandWithToken("api/v2/user", args, familyShareToken);
                    } catch (Grease.GreaseException greaseException) {
                        // Codes 1 and 101 drop the share: the token, both ids and every album_
                        // folder are removed. res stays null, so the account's own credentials
                        // from ret are used below. Other Grease errors also leave res null but
                        // keep the share prefs.
                        if ((greaseException.getCode() == 1) || (greaseException.getCode() == 101)) {
                            // the family share was rejected: drop it and its albums
                            prefs.remove("FamilyShareToken");
                            prefs.remove("FamilyShareUserId");
                            prefs.remove("FamilyShareBaseUser");
                            prefs.flush();

                            File sharedAlbums[] = mLibrary.getPath().listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    return pathname.getName().startsWith("album_");
                                }
                            });


                            for (File file : sharedAlbums) {
                                FileUtils.deleteFile(file, false);
                            }

                            // GLOBAL_SYNC_END is held back by broadcast() while mNeedSync is true.
                            broadcast(BROADCAST_INTENT_GLOBAL_SYNC_END, "");
                            broadcast(BROADCAST_INTENT_AFTER_GOT_NEW_CREDENTIALS, "");
                        }
                    }
                    // res is null whenever the share call failed, and the base user record is then
                    // left unchanged.
                    JSONObject user = res == null ? null : res.getJSONObject("User");
                    if (user != null) {
                        prefs.put(Prefs.FAMILY_SHARE_BASE_USER, user);
                    }
                    prefs.flush();

                    // A refused share leaves the account's own credentials.
                    afterGotNewCredentials((res == null ? ret : res).getJSONObject("Credentials"));
                }

                // The account's own user record is stored on both paths, after the credentials are
                // in place.
                if (!ret.isNull("User")) {
                    writeUserDetailsToPrefs(ret.getJSONObject("User"));
                }

                // With null, only device and app fields are sent.
                updateUserDetails(null);
                refreshABTests();

                if (mustNotify) {
                    broadcast(BROADCAST_INTENT_AFTER_GOT_NEW_CREDENTIALS, "");
                }
            } else {
                Log.d("dev", "creating new user");
                // The reply must hold AccessToken, User and Credentials; a missing one throws to
                // the outer catch, which leaves mS3Path null so upload() tries again.
                JSONObject ret = Grease.executeCommand("api/v2/user", "CreateUser");
                String token2 = ret.getJSONObject("AccessToken").getString("Token");
                String userId = ret.getJSONObject("User").getString("UserId");
                mUserToken = token2;
                Log.d("dev", "got token, userId:" + userId);

                prefs.put("Token", token2);
                prefs.put("UserId", userId);
                // LOCAL_FIRST_LAUNCH_DATE goes to the default prefs, where refreshABTests reads it
                // to delay its first fetch.
                Library.getDefaultUserPrefs().put(Prefs.LOCAL_FIRST_LAUNCH_DATE, iOSTime.getTimestamp());

                afterGotNewCredentials(ret.getJSONObject("Credentials"));


                updateUserDetails(null);
                refreshABTests();

                // Runs only on the new-user path; see lookForOldAccounts.
                lookForOldAccounts();
            }
        } catch (Exception e) {
            Log.d("dev", e.toString());
        }
    }

    /**
     * Returns the same mutable object every time; its fields are null until credentials arrive.
     */
    @Override
    public AWSCredentials getCredentials () {
        return mCredentials;
    }
    /**
     * No-op: new keys come only from renewCredentials, started by upload() or by an ExpiredToken
     * error in the request handler.
     */
    @Override
    public void refresh () {
    }

    /**
     * Sets up the S3 client and TransferUtility, drops transfers left from a previous run and
     * starts the uploader thread. mNeedSync starts from the login state, so a signed-in user syncs
     * on the first pass.
     */
    private CloudUploader() {
        Application ctx = Application.get();
        mLibrary = Library.getDefault();
        mFilesLastModTime = new HashMap<>();
        mLastUploadStatus = "{}";
        mPriorityUpload = new ArrayList<>();
        mCredentials = new Credentials();
        mNeedRenewCredenetials = true;

        mTimeSinceLastSync = iOSTime.getTimestamp();
        mNeedSync = isLoggedIn();

        // In read-only mode only a stored FamilyShareToken arms the first sync.
        if (Application.get().isReadOnly()) {
            mNeedSync = Library.getDefaultUserPrefs(PREFS_NAMESPACE).contains("FamilyShareToken");
        }

        ClientConfiguration cfg = new ClientConfiguration();
        // At most four parallel S3 connections.
        cfg.setMaxConnections(4);
        // Passing this object as the provider makes requests sign with whatever mCredentials holds
        // when they are made.
        mS3 = new AmazonS3Client(this, cfg);
        // S3 is the s3_endpoint setting; the bucket name has dots, so path-style addressing
        mS3.setEndpoint(ctx.getString(com.dordanor.base.R.string.s3_endpoint));
        mS3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

        mS3.addRequestHandler(new RequestHandler2() {
            @Override
            public void beforeRequest(Request<?> request) {

            }

            @Override
            public void afterResponse(Request<?> request, Response<?> response) {

            }

            @Override
            public void afterError(Request<?> request, Response<?> response, Exception e) {
                // mS3Path is set to null below on the first ExpiredToken, so the errors that
                // follow do not start more renewal threads.
                if (mS3Path == null) {
                    return;
                }

                try {
                    if (e instanceof AmazonS3Exception) {
                        AmazonS3Exception amazonS3Exception = (AmazonS3Exception) e;
                        Log.d("dev", "s3 error " + amazonS3Exception.getErrorCode());

                        // Clearing mS3Path also makes upload() stop queueing and call
                        // renewCredentials on its next pass.
                        if (amazonS3Exception.getErrorCode().equals("ExpiredToken")) {
                            mS3Path = null;
                            Thread t = new Thread(new Runnable() {
                               @Override
                               public void run() {
                                   renewCredentials();
                               }
                            });
                            t.setPriority(Thread.MAX_PRIORITY);
                            t.start();
                        }
                    }
                } catch (Exception exception) {

                }
            }
        });



        mTransferUtility = TransferUtility.builder().
                s3Client(mS3).
                context(ctx).
                build();

        // Creating the TransferNetworkLossHandler instance lets TransferUtility pause and resume
        // transfers as connectivity changes.
        TransferNetworkLossHandler.getInstance(ctx);

        try {
            // Cancels transfers that TransferUtility kept from an earlier process; errors are
            // ignored.
            mTransferUtility.cancelAllWithType(TransferType.ANY);
        } catch (Exception exception) {
        }

        // Uploader loop: renew credentials first so mS3Path is set, delete every stored transfer
        // record, then run a pass and sleep 1,000 ms, repeatedly.
        mUploaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                renewCredentials();

                // clear transferring
                for (TransferObserver observer : mTransferUtility.getTransfersWithType(TransferType.ANY)) {
                    // With the records gone, upload()'s queued-download check and uploadAlbum's
                    // backlog count both start from zero.
                    mTransferUtility.deleteTransferRecord(observer.getId());
                }

                // Runs until destroy() sets mIsZombie.
                while (Thread.currentThread().getState() != Thread.State.TERMINATED && !mIsZombie) {
                    upload();
                    checkPriorityUploads();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception exception) {}
                }

                Log.d("dev", "Uploader thread done");
            }
        });

        mUploaderThread.setPriority(Thread.MAX_PRIORITY);
        mUploaderThread.start();
    }

    /**
     * Adds files for checkPriorityUploads to watch, skipping duplicates. With preferThumb2 a
     * full-size .jpg is watched through its _thumb2.jpg sibling when that exists: a/IMG_1.jpg
     * becomes a/IMG_1_thumb2.jpg. Names containing thumb are kept as given.
     */
    public void addPriorityUploads(ArrayList<File> files, boolean preferThumb2)
    {
        synchronized (mPriorityUpload) {
            for (File file : files) {
                if (preferThumb2) {
                    if (file.getName().endsWith(".jpg") && !file.getName().contains("thumb")) {
                        File thumb2File = new File(file.getParentFile(), file.getName().replaceAll(".jpg", "_thumb2.jpg"));
                        if (thumb2File.exists()) {
                            file = thumb2File;
                        }
                    }
                }

                // contains uses File.equals, which compares paths, so the same path given twice is
                // watched once.
                if (!mPriorityUpload.contains(file)) {
                    mPriorityUpload.add(file);
                }
            }
        }
    }

    /**
     * Only stops the loop; it does not cancel queued transfers.
     */
    public void destroy() {
        mIsZombie = true;
    }

    /**
     * Blocking. Deletes the remote object named by a .deleted marker, then the local marker, so
     * the marker goes only after the remote delete succeeded. On failure both stay; uploadAlbum
     * has already recorded the marker's time, so it is tried again only after mFilesLastModTime is
     * cleared.
     */
    private void deleteFileFromS3(final String remoteKey, final File file)
    {
        // Removing the .deleted text gives the real object's key: u/album/IMG.jpg.deleted becomes
        // u/album/IMG.jpg.
        final String remoteRealKey = remoteKey.replaceAll(".deleted", "");
        try {
            DeleteObjectRequest deleteRequest = new DeleteObjectRequest(BUCKET_NAME, remoteRealKey);
            mS3.deleteObject(deleteRequest);
            Log.d("dev", "s3 deleted " + file.getName());
            file.delete();
        } catch (Exception exception) {
        }
    }

    /**
     * Returns true only when a download was queued. The callback hears on every path: at once when
     * nothing is queued, or when a download of the same key already queued ends.
     */
    public boolean downloadFile(String path, final Date lastModified, boolean onlyIfLocalCopyExists, final FileDownloadCallback callback)
    {
        // This overload never deletes a matching local copy.
        return downloadFile(path, lastModified, onlyIfLocalCopyExists, DeleteLocalPolicy.DELETE_LOCAL_NO, callback);
    }

    /**
     * Blocks until the callback reports. The AtomicBoolean keeps a second report from overwriting
     * the result.
     */
    public boolean downloadFileSync(String path, final Date lastModified, boolean onlyIfLocalCopyExists)
    {
        // Blocks with no timeout until the callback releases the permit; state carries the result
        // across threads.
        final Semaphore semaphore = new Semaphore(0);
        class State {
            boolean success;
        }
        final State state = new State();
        FileDownloadCallback callback = new FileDownloadCallback() {
            private AtomicBoolean executed = new AtomicBoolean(false);
            @Override
            public void afterDownload(String localPath, boolean success) {
                if (executed.compareAndSet(false, true)) {
                    state.success = success;
                    semaphore.release();
                }
            }
        };
        downloadFile(path, lastModified, onlyIfLocalCopyExists, callback);
        // An interrupt does not end the wait; only the callback can.
        semaphore.acquireUninterruptibly();
        return state.success;
    }

    /**
     * Blocking copy inside the account folder, with names relative to mS3Path: album/a.jpg to
     * album/b.jpg copies <path>/album/a.jpg to <path>/album/b.jpg. Returns false when there is no
     * path or on any S3 error.
     */
    public boolean copyFile(String sourceRemoteFileName, String destRemoteFileName) {
        if (mS3Path == null) {
            return false;
        }

        try {
            String sourceKey = String.format("%s/%s", mS3Path, sourceRemoteFileName);
            String destKey = String.format("%s/%s", mS3Path, destRemoteFileName);
            mS3.copyObject(BUCKET_NAME, sourceKey, BUCKET_NAME, destKey);
            Log.d("dev", String.format("copy s3 file: %s %s", sourceRemoteFileName, destRemoteFileName));
            return true;
        } catch (Exception exception) {
            Log.d("dev", String.format("copy s3 file (failed): %s %s", sourceRemoteFileName, destRemoteFileName));
            return false;
        }
    }

    /**
     * Blocking. Lists every key under <mS3Path>/<path>/, up to 1,000 per page, and returns the
     * given names that match a key's last segment: u/album/x.jpg yields x.jpg. Keys in deeper
     * folders match by their last segment too. An S3 error stops the listing and returns what was
     * found so far.
     */
    public ArrayList<String> filesExistsOnS3(ArrayList<String> files, String path)
    {
        ArrayList<String> ret = new ArrayList<>();

        if (mS3Path == null) {
            return ret;
        }

        try {
            String s3Path = String.format("%s/%s/", mS3Path, path);


            final ListObjectsRequest request = new ListObjectsRequest()
                    .withBucketName(BUCKET_NAME)
                    .withPrefix(s3Path)
                    .withMaxKeys(1000);

            ObjectListing result = null;

            // The first page comes from the request; later pages continue from the previous
            // listing while it reports truncation.
            do {
                if (result == null) {
                    result = mS3.listObjects(request);
                } else {
                    result = mS3.listNextBatchOfObjects(result);
                }

                if (result.getObjectSummaries() != null) {
                    for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                        String []parts = objectSummary.getKey().split("/");
                        String name = parts[parts.length-1];

                        if (files.contains(name)) {
                            ret.add(name);
                        }
                    }
                }
            } while (result.isTruncated());
        } catch (Exception exception) {
        }

        return ret;
    }

    boolean downloadFile(String path, final Date lastModified, boolean onlyIfLocalCopyExists, DeleteLocalPolicy deleteLocalPolicy, final FileDownloadCallback callback) {
        // Without credentials the callback hears failure at once, with the path as given rather
        // than the local path.
        if (mS3Path == null) {
            if (callback != null) {
                callback.afterDownload(path, false);
            }
            return false;
        }

        final String fileName = path.substring(path.lastIndexOf("/") + 1);
        // A path ending in / has no file name.
        if (fileName.length() == 0) {
            return notQueued(callback, path, false);
        }

        // Drops the file name and its slash: x/album/IMG.jpg gives x/album, whose last segment
        // names both the S3 folder and the local one.
        String localPath = path.substring(0, path.length()-fileName.length()-1);
        String []parts = localPath.split("/");
        final String albumName = parts[parts.length - 1];

        final String key = mS3Path + "/" + albumName + "/" + fileName;
        final File file = new File(mLibrary.getPath() + "/" + albumName + "/" + fileName);
        // Data lands in a temp file; the real name is taken only on completion.
        final File tempOutputFile = FileUtils.tempForFile(file);
        // syncAlbum sets this for media files, so they are refreshed only when a local copy exists
        // and are not fetched just because they exist remotely.
        if (onlyIfLocalCopyExists && !file.exists()) {
            return notQueued(callback, file.getAbsolutePath(), false);
        }

        // Created even when nothing is downloaded, so the indicator writes below always have a
        // folder.
        File indicatorDir = new File(mLibrary.getPath() + "/" + albumName + "/.uploaded");
        if (!indicatorDir.exists()) {
            indicatorDir.mkdirs();
        }

        final File indicatorFile = new File(indicatorDir.getAbsolutePath() + "/" + fileName);
        if (indicatorFile.exists()) {
            try {
                FileReader fileReader = new FileReader(indicatorFile);
                try {
                    // Reads the whole indicator as text; for its digit-only contents the byte
                    // length equals the character count.
                    char[] temp = new char[(int) indicatorFile.length()];
                    fileReader.read(temp);
                    long lastModifiedMillis = 0;
                    try {
                        lastModifiedMillis = Long.parseLong(new String(temp, 0, temp.length));
                    } catch (Exception ex) {
                    }
                    // Only a known S3 time can be compared, so with a null lastModified the
                    // indicator is ignored and the file is always fetched. A time equal to the
                    // indicator returns false with no download, reporting whether the local copy
                    // is there. An indicator that does not parse
                    // reads as 0 and so always counts as outdated.
                    if (lastModified != null) {
                        // if the last modified time exacly matches but the file is older than 3 hours, enforce delete
                        if (lastModified.getTime() == lastModifiedMillis) {
                            if (deleteLocalPolicy == DeleteLocalPolicy.DELETE_LOCAL_ONLY_OLD) {
                                // ageMillis holds milliseconds, and dividing by
                                // 3,600,000 gives hours. So 10,800,001 ms, just over 3 h, is the
                                // first age at which the local copy is deleted.
                                long ageMillis = System.currentTimeMillis() - file.lastModified();
                                if ((double) ageMillis / (1000.0 * 60 * 60) > 3) {
                                    Log.d("dev", "local file matches S3, will be deleted:" + albumName + "/" + fileName);
                                    file.delete();
                                }
                            }
                        }
                        // Newer on S3 means re-download; equal or older ends here. After a
                        // DELETE_LOCAL_ONLY_OLD delete above, file.exists() is false, so the
                        // callback reports false.
                        if (lastModified.getTime() > lastModifiedMillis) {
                            Log.d("dev", "local file outdated:" + fileName);
                        } else {
                            return notQueued(callback, file.getAbsolutePath(), file.exists());
                        }
                    }
                 } finally {
                    fileReader.close();
                }
            } catch (Exception exception) {
                // A read failure is logged, and the method goes on as if there were no indicator.
                Log.e("dev", "Failure reading " + indicatorFile, exception);
            }
        }


        // A download already queued for this key, and not ended, is not started twice; the
        // callback hears when it ends.
        for (TransferObserver observer : mTransferUtility.getTransfersWithType(TransferType.DOWNLOAD)) {
            if (observer.getKey().equals(key) && !downloadEnded(observer.getState())) {
                if (callback != null) {
                    observer.setTransferListener(new TransferListener() {
                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            if (downloadEnded(state)) {
                                callback.afterDownload(file.getAbsolutePath(), state == TransferState.COMPLETED);
                            }
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                        }
                    });
                }
                // False: the caller's callback is now attached to the download already queued.
                return false;
            }
        }

        Log.d("dev", "s3 start download " + albumName + " " + fileName);
        mTransferUtility.download(BUCKET_NAME, key, tempOutputFile, new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // On completion: write the indicator, move the temp file into place, record the
                // time, drop the transfer record, then report success.
                if (state == TransferState.COMPLETED) {
                    Log.d("dev", "s3 downloaded " + albumName + " " + fileName);
                    try {
                        // Without a known S3 time, the indicator is filled from a metadata request
                        // on a separate thread, so it may be written after the callback below has
                        // already fired.
                        if (lastModified == null) {
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ObjectMetadata meta = mS3.getObjectMetadata(BUCKET_NAME, key);
                                        // Deleting before writing replaces any older value.
                                        indicatorFile.delete();
                                        FileOutputStream fileOutStream =  new FileOutputStream(indicatorFile);
                                        try {
                                            fileOutStream.write(Long.toString(meta.getLastModified().getTime()).getBytes());
                                        } finally {
                                            fileOutStream.close();
                                        }
                                    } catch (Exception exception) {
                                        Log.d("dev", exception.toString());
                                    }
                                }
                            });

                            t.setPriority(Thread.MAX_PRIORITY);
                            t.start();
                        } else {
                            indicatorFile.delete();
                            FileOutputStream fileOutStream =  new FileOutputStream(indicatorFile);
                            try {
                                fileOutStream.write(Long.toString(lastModified.getTime()).getBytes());
                            } finally {
                                fileOutStream.close();
                            }
                        }
                    } catch (Exception exception) {
                        Log.d("dev", exception.toString());
                    }

                    // Only from here does the real name point at the complete file.
                    tempOutputFile.renameTo(file);

                    // This is the same key format uploadAlbum uses, so recording the new file's
                    // time makes the uploader see the file as unchanged and not send it back.
                    synchronized (mFilesLastModTime) {
                        mFilesLastModTime.put(key, file.lastModified());
                    }
                    // Record deletion is serialized on mTransferUtility, as in the upload
                    // listener.
                    synchronized (mTransferUtility) {
                        mTransferUtility.deleteTransferRecord(id);
                    }

                    if (callback != null) {
                        callback.afterDownload(file.getAbsolutePath(), true);
                    }
                } else if (downloadEnded(state)) {
                    // Any other ending state, WAITING_FOR_NETWORK included, drops the record and
                    // reports failure.
                    synchronized (mTransferUtility) {
                        mTransferUtility.deleteTransferRecord(id);
                    }

                    if (callback != null) {
                        callback.afterDownload(file.getAbsolutePath(), false);
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                Log.d("dev", ex.toString());
            }
        });

        return true;
    }

    /**
     * Reports to the callback, if any, and returns false; it is the shared exit for the early
     * returns in downloadFile that use it.
     */
    private static boolean notQueued(FileDownloadCallback callback, String path, boolean success)
    {
        if (callback != null) {
            callback.afterDownload(path, success);
        }
        return false;
    }

    /**
     * The states in which downloadFile's listener ends a download: COMPLETED, or one that counts as
     * a failure.
     */
    private static boolean downloadEnded(TransferState state)
    {
        // WAITING_FOR_NETWORK counts as ended, so a download paused by lost connectivity is
        // reported as a failure and its record is deleted instead of being waited on.
        return state == TransferState.COMPLETED || state == TransferState.CANCELED || state == TransferState.FAILED || state == TransferState.WAITING_FOR_NETWORK;
    }

    /**
     * Queues every listed path that has no local file, then waits on a background thread, polling
     * every 100 ms, until each callback has counted down. It then posts the successful paths to a
     * Handler bound to the calling thread's looper, so the caller needs a looper, as the main
     * thread has. Paths that already existed are not in the result.
     */
    public void downloadAllFiles(final List<String> filesInDownload, final MultiFileDownloadCallback callback) {
        final Handler handler = new Handler();
        Thread t = new Thread(new Runnable() {
            private int mFilesInDownload;

            @Override
            public void run() {
                final List<String> downloadedFiles = new ArrayList<String>();
                List<String> realFilesToDownload = new ArrayList<String>();

                for (String file : filesInDownload) {
                    // Existence is checked on the path exactly as passed in.
                    if (!new File(file).exists()) {
                        realFilesToDownload.add(file);
                    }

                }


                try {
                    synchronized (this) {
                        // Set before anything is queued, so an early callback cannot count down
                        // from a total that is not yet set.
                        mFilesInDownload = realFilesToDownload.size();
                    }
                    for (String file : realFilesToDownload) {
                        downloadFile(file, null, false, new FileDownloadCallback() {
                            @Override
                            public void afterDownload(String localPath, boolean success) {
                                try {
                                    synchronized (this) {
                                        // Every callback decrements, whether or not it succeeded;
                                        // only successes add their path.
                                        mFilesInDownload--;

                                        if (success) {
                                            downloadedFiles.add(localPath);
                                        }
                                    }
                                } catch (Exception exception) {

                                }
                            }
                        });
                    }


                    // Reaches 0 only when every queued request has reported; a download that never
                    // reaches an ending state keeps this loop waiting.
                    while (mFilesInDownload > 0) {
                        Thread.sleep(100);
                    }
                } catch (Exception exception) {
                } finally {
                    // Posted in finally, so the callback also runs after an interruption, with
                    // whatever had succeeded by then.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.afterDownload(downloadedFiles);
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Queues one upload in the Standard-IA storage class. On completion with an indicator file, it
     * records startModTime in mFilesLastModTime and writes the S3 last-modified time into the
     * indicator on another thread. With no indicator, as for deleted-album markers, it deletes the
     * local file instead. On cancel or failure the cache entry is removed, so uploadAlbum decides
     * afresh from the indicator.
     */
    private void uploadFileToS3(final String key, final File file, final File indicatorFile)
    {
        // Read-only mode never uploads.
        if (Application.get().isReadOnly()) {
            return;
        }

        ObjectMetadata meta = new ObjectMetadata();
        meta.setStorageClass(StorageClass.StandardInfrequentAccess);
        final TransferObserver observer = mTransferUtility.upload(BUCKET_NAME, key, file, meta);
        // Taken when the upload is queued, so the recorded time matches the content that was sent;
        // if the file changes meanwhile, its new time differs and it is sent again later.
        final Long startModTime = file.lastModified();

        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    try {
                        if (indicatorFile != null) {
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("dev", "s3 uploaded " + indicatorFile.getName());
                                    try {
                                        // Only logged: the cache keeps startModTime, so the
                                        // changed file still differs from it on the next pass.
                                        if (file.lastModified() != startModTime) {
                                            Log.d("dev", "file changed while uploaded " + key);
                                        }

                                        synchronized (mFilesLastModTime) {
                                            mFilesLastModTime.put(key, startModTime);
                                        }
                                        // The indicator stores the S3 time rather than the local
                                        // one, which is what syncAlbum later passes to
                                        // downloadFile, so equal times there mean no download.
                                        ObjectMetadata meta = mS3.getObjectMetadata(BUCKET_NAME, key);
                                        String lastModifiedTimestamp = Long.toString(meta.getLastModified().getTime());
                                        FileOutputStream fileOutStream = new FileOutputStream(indicatorFile);
                                        try {
                                            fileOutStream.write(lastModifiedTimestamp.getBytes());
                                        } finally {
                                            fileOutStream.close();
                                        }
                                    } catch (Exception exception) {
                                        Log.d("dev", exception.toString());
                                    }
                                }
                            });

                            t.setPriority(Thread.MAX_PRIORITY);
                            t.start();
                        } else {
                            // A deleted-album marker is removed locally once its upload completes.
                            file.delete();
                        }

                        synchronized (mTransferUtility) {
                            mTransferUtility.deleteTransferRecord(observer.getId());
                        }
                    } catch (Exception exception) {
                        Log.d("dev", exception.toString() + " key:" + key);
                    }
                } else if (state == TransferState.CANCELED || state == TransferState.FAILED) {
                    // With the entry gone, the next uploadAlbum pass rebuilds it from the
                    // indicator file.
                    synchronized (mFilesLastModTime) {
                        mFilesLastModTime.remove(key);
                    }
                    synchronized (mTransferUtility) {
                        try {
                            mTransferUtility.deleteTransferRecord(observer.getId());
                        } catch (Exception exception) {
                        }
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {

            }
        });
    }

    /**
     * Looks for the name in the stored Events string, copied from user records, with a
     * case-insensitive substring match, so any longer text containing it also counts. It then
     * falls back to EventLogger's own record.
     */
    public boolean eventOccuredToUser(String eventName)
    {
        try {
            if (Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString("Events", "").toUpperCase().contains(eventName.toUpperCase())) {
                return true;
            }
            if (EventLogger.loggedEvent(eventName)) {
                return true;
            }
        } catch (Exception exception) {
        }
        return false;
    }

    /**
     * Writes the default user prefs, which getBackupOnCell reads only when the PREFS_NAMESPACE
     * copy is absent; a value copied there from a user record overrides this one.
     */
    public static void setBackupOnCell(boolean backupOnCell) {
        Library.getDefaultUserPrefs().put("BackupOnCell", backupOnCell);
    }

    /**
     * Order of lookup: the PREFS_NAMESPACE value, then the default prefs value, then true.
     */
    public static boolean getBackupOnCell() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getBoolean("BackupOnCell", Library.getDefaultUserPrefs().getBoolean("BackupOnCell", true));
    }

    /**
     * Walks one album folder and queues each changed file; for a .deleted marker it deletes the
     * remote object instead. It returns false, asking upload() to retry the album, when more than
     * 100 uploads are queued, checked before starting and after every 10th queued upload. Files
     * over 1 MB go only on Wi-Fi or, when logged in, with backup on cellular allowed.
     */
    private boolean uploadAlbum(File directory)
    {
        File[] allFiles = directory.listFiles();
        // A missing or unreadable folder counts as done.
        if (allFiles == null) {
            return true;
        }

        int backlog = mTransferUtility.getTransfersWithType(TransferType.UPLOAD).size();
        if (backlog > 100) {
            Log.d("dev", "Too many uploads... Waiting");
            return false;
        }

        int allowPremium = 0;
        // Grouping: mWifiMode, or logged in together with backup on cellular.
        if (mWifiMode || isLoggedIn() && getBackupOnCell()) {
            allowPremium = 1;
        }

        int numberOfUploads = 0;

        final String markedUploadedDirectory = directory.getPath() + "/.uploaded";
        // Made here so indicator writes after an upload have a folder.
        new File(markedUploadedDirectory).mkdir();
        for (int j = 0; j < allFiles.length; j += 1) {
            File file = allFiles[j];
            if (file.isFile()) {
                final File remoteFile = new File(markedUploadedDirectory + "/" + file.getName());
                final String key = mS3Path + "/" + directory.getName() + "/" + file.getName();

                boolean skipFile = false;
                // On first sight of a key, an indicator at least as new as the file seeds the
                // file's own time, meaning skip, and an older or missing indicator seeds 0,
                // meaning upload. After that, a value equal to the file's time means skip, and
                // anything else stores the new time and uploads. A file at 5000 with indicator
                // 6000 seeds 5000 and is skipped; an edit to 7000 no longer matches and is
                // uploaded.
                synchronized (mFilesLastModTime) {
                    if (remoteFile.exists())
                    {
                        if (mFilesLastModTime.get(key) == null) {
                            if (remoteFile.lastModified() < file.lastModified()) {
                                mFilesLastModTime.put(key, (long)0);
                            } else {
                                mFilesLastModTime.put(key, file.lastModified());
                            }
                        }
                    } else {
                        if (mFilesLastModTime.get(key) == null) {
                            mFilesLastModTime.put(key, (long)0);
                        }
                    }
                    // Seeded above, so the entry is never null here and unboxing is safe to
                    // compare with the long time.
                    if (mFilesLastModTime.get(key) == file.lastModified()) {
                        skipFile = true;
                    } else {
                        // Recorded before queueing, so the next pass skips the file while its
                        // upload is under way.
                        mFilesLastModTime.put(key, file.lastModified());
                    }
                }

                if (!skipFile) {
                    if (file.getPath().endsWith(".deleted")) {
                        deleteFileFromS3(key, file);
                    } else {
                        long fileSize = file.length();
                        // 1 MB is 1,048,576 bytes, and a file of exactly that size counts as
                        // small. The time was already recorded above, so a big file skipped here
                        // is not offered again until the cache is cleared, as on the next switch
                        // to Wi-Fi.
                        boolean bigFile = fileSize > 1024*1024;
                        // don't upload big files in no-premium mode
                        if (!bigFile || allowPremium != 0) {
                            try {
                                uploadFileToS3(key, file, remoteFile);
                                numberOfUploads += 1;
                                // The queue can pass 100 by up to 10 before this returns false:
                                // starting at 100, ten more uploads make 110.
                                if ((numberOfUploads % 10) == 0) {
                                    backlog = mTransferUtility.getTransfersWithType(TransferType.UPLOAD).size();
                                    if (backlog > 100) {
                                        Log.d("dev", "Too many uploads... Waiting");
                                        return false;
                                    }
                                }
                            } catch (Exception exception) {
                                // A queueing failure forgets the key, so the next pass decides
                                // again.
                                synchronized (mFilesLastModTime) {
                                    mFilesLastModTime.remove(key);
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Sends a local broadcast with the string in the Param extra. GLOBAL_SYNC_END is dropped while
     * mNeedSync is set, so listeners do not hear that sync finished while another is pending.
     */
    private void broadcast(String actionName, String object) {
        if (actionName.equals(BROADCAST_INTENT_GLOBAL_SYNC_END) && mNeedSync) {
            return;
        }
        Log.d("dev", "sending broadingcast:" + actionName + ":" + object);
        Intent intent = new Intent(actionName);
        intent.putExtra("Param", object);
        LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(intent);
    }

    /**
     * Logged-in users only: stores CloudOnly and asks for a sync. During that sync, syncAlbum
     * deletes local copies that match S3 and are more than three hours old.
     */
    public void activateCloudOnly()
    {
        if (isLoggedIn()) {
            Library.getDefaultUserPrefs(PREFS_NAMESPACE).put("CloudOnly", true);
            mNeedSync = true;
        }
    }

    /**
     * Blocking per-album sync, run on sync()'s thread pool. Metadata, reorder, inner thumbnail and
     * quads files are downloaded whenever S3 has a newer version. Other files are refreshed only
     * when a local copy exists, and under cloud-only they may be deleted instead. The first queued
     * download adds the album to mAlbumsInSync and broadcasts ALBUM_SYNC_START; once the download
     * queue drains, the album directory is parsed again and ALBUM_SYNC_END is sent.
     */
    private void syncAlbum(String s3RemotePath) {
        String prefix = mS3Path + "/" + s3RemotePath + "/";
        final ListObjectsRequest request = new ListObjectsRequest()
                .withBucketName(BUCKET_NAME)
                .withPrefix(prefix)
                .withMaxKeys(1000);

        ObjectListing result = null;

        Log.d("dev", "sync album " + s3RemotePath);

        boolean cloudOnly = getCloudOnly();

        try {
            boolean syncStarted = false;
            ArrayList<S3ObjectSummary> downloadedFiles = new ArrayList<S3ObjectSummary>();
            do {
                if (result == null) {
                    result = mS3.listObjects(request);
                } else {
                    result = mS3.listNextBatchOfObjects(result);
                }
                if (result.getObjectSummaries() != null) {
                    for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                        String key = objectSummary.getKey();
                        // These descriptive files are what Album.parseDirectory reads, so they are
                        // always fetched; quads files whose key contains potential fall to the
                        // second group instead.
                        if (key.contains("metadata.txt") ||
                                key.contains("reorder.txt") ||
                                (key.contains("inner") && key.contains("_thumb.jpg")) ||
                                (key.contains("_quads.txt") && !key.contains("potential"))) {
                            if (downloadFile(key, objectSummary.getLastModified(), false, DeleteLocalPolicy.DELETE_LOCAL_NO, null)) {
                                if (!syncStarted) {
                                    synchronized (mAlbumsInSync) {
                                        mAlbumsInSync.add(s3RemotePath);
                                    }
                                    broadcast(BROADCAST_INTENT_ALBUM_SYNC_START, s3RemotePath);
                                    syncStarted = true;
                                }
                            }
                        } else {
                            downloadedFiles.add(objectSummary);
                        }
                    }
                }
                Log.d("dev", "prepating sync list " + Integer.toString(result.getObjectSummaries().size()));
            } while (result.isTruncated());

            for (S3ObjectSummary file : downloadedFiles) {
                DeleteLocalPolicy deleteLocalPolicy = DeleteLocalPolicy.DELETE_LOCAL_NO;
                // Cloud-only turns a matching, unchanged local copy older than three hours into a
                // deletion.
                if (cloudOnly) {
                    deleteLocalPolicy = DeleteLocalPolicy.DELETE_LOCAL_ONLY_OLD;
                }
                if (downloadFile(file.getKey(), file.getLastModified(), true, deleteLocalPolicy, null)) {
                    if (!syncStarted) {
                        synchronized (mAlbumsInSync) {
                            mAlbumsInSync.add(s3RemotePath);
                        }
                        broadcast(BROADCAST_INTENT_ALBUM_SYNC_START, s3RemotePath);
                        syncStarted = true;
                    }
                }
            }


            // Waits for every download in the utility, not only this album's, polling every 100
            // ms; with other albums syncing in parallel, this can outlast the album's own files.
            while ((mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.WAITING).size() > 0) ||
                    (mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.IN_PROGRESS).size() > 0)) {
                Thread.sleep(100);
            }

            if (syncStarted) {
                // Parsed only when something was queued, so untouched albums are not parsed again.
                Album.parseDirectory(new File(mLibrary.getPath(), s3RemotePath));
                broadcast(BROADCAST_INTENT_ALBUM_SYNC_END, s3RemotePath);
            }

            // Also runs when nothing was added; removing a missing item leaves the list unchanged.
            synchronized (mAlbumsInSync) {
                mAlbumsInSync.remove(s3RemotePath);
            }
        } catch (Exception exception) {
            Log.d("dev", exception.toString());
        }
    }

    /**
     * Blocking full sync. It lists the account folder one level deep: top-level .deleted objects
     * name albums to delete locally, and folder prefixes name remote albums. Remote albums missing
     * locally, and every local album not being deleted, are synced through syncAlbum on 10
     * threads, waiting up to an hour. In read-only mode, albums in the base user's
     * invisible-albums string are treated as deleted. GLOBAL_SYNC_START goes out first, and
     * GLOBAL_SYNC_END at the end in all cases.
     */
    private void sync()
    {
        if (mS3Path == null) {
            return;
        }

        mSyncInProgress = true;

        try {
            ArrayList<String> filter = new ArrayList<>();

            if (Application.get().isReadOnly()) {
                try {
                    UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
                    if (prefs.contains(Prefs.FAMILY_SHARE_BASE_USER)) {
                        JSONObject base_user = prefs.getJSONObject(Prefs.FAMILY_SHARE_BASE_USER);
                        // The string is split on single spaces, and pieces of length 0 or 1 are
                        // dropped: "a bb  c" keeps only bb.
                        String invisible_albums = base_user.optString(Prefs.FAMILY_SHARE_INVISIBLE_ALBUMS);
                        String parts[] = invisible_albums.split(" ");
                        for (String part : parts) {
                            if (part.length() > 1) {
                                filter.add(part);
                            }
                        }
                    }
                } catch (Exception exception) {}
            }

            try {
                // Cleared before listing, so a requestSync during this run arms a new sync instead
                // of being lost, and so the closing broadcast is not held back.
                mNeedSync = false;
                ListObjectsRequest request;
                ObjectListing list;
                broadcast(BROADCAST_INTENT_GLOBAL_SYNC_START, "");

                // The / delimiter groups keys into one common prefix per album folder: every
                // album1 file falls under <path>/album1/.
                request = new ListObjectsRequest().withBucketName(BUCKET_NAME).withPrefix(mS3Path + "/").withDelimiter("/").withMaxKeys(1000);

                File albums[] = mLibrary.listAlbums(false);

                ArrayList<String> playListAlbums = new ArrayList<>();
                ArrayList<String> s3RemotePathsToSync = new ArrayList<>();
                ArrayList<String> localAlbumsToDelete = new ArrayList<>();

                if (albums != null) {
                    for (File album : albums) {
                        playListAlbums.add(album.getName());
                    }
                }

                do {
                    list = mS3.listObjects(request);
                    // With a delimiter set, S3 returns a next marker, which pages through the
                    // listing.
                    request.setMarker(list.getNextMarker());
                    if (list.getObjectSummaries() != null) {
                        for (S3ObjectSummary objectSummary : list.getObjectSummaries()) {
                            String key = objectSummary.getKey();
                            if (key.endsWith(".deleted")) {
                                // <path>/album1.deleted becomes album1.
                                localAlbumsToDelete.add(key.replaceAll(".deleted", "").replaceAll(mS3Path + "/", ""));
                            }
                        }
                    }
                    if (list.getCommonPrefixes() != null) {
                        for (String remoteKey : list.getCommonPrefixes()) {
                            // Prefix <path>/album1/ loses the path, then every slash, leaving
                            // album1.
                            String name = remoteKey.replaceAll(mS3Path, "").replaceAll("/", "");
                            boolean fileIsDeleted = localAlbumsToDelete.contains(name);
                            boolean fileExistsLocaly = playListAlbums.contains(name);
                            // Local albums are synced later from playListAlbums, so only albums
                            // that exist solely remotely are added here.
                            if (!fileIsDeleted && !fileExistsLocaly) {
                                s3RemotePathsToSync.add(name);
                            }
                        }
                    }
                } while (list.isTruncated());

                // Invisible albums are deleted locally and never fetched.
                if (filter.size() > 0) {
                    for (String album : filter) {
                        if (!localAlbumsToDelete.contains(album)) {
                            localAlbumsToDelete.add(album);
                        }
                        if (s3RemotePathsToSync.contains(album)) {
                            s3RemotePathsToSync.remove(album);
                        }
                    }
                }

                // examine what to delete
                for (String localAlbumToDelete : localAlbumsToDelete) {
                    // Each deletion is wrapped in start and end broadcasts, so listeners see that
                    // album change.
                    broadcast(BROADCAST_INTENT_ALBUM_SYNC_START, localAlbumToDelete);
                    File fileToDelete = new File(mLibrary.getPath(), localAlbumToDelete);
                    FileUtils.deleteFile(fileToDelete, false);
                    broadcast(BROADCAST_INTENT_ALBUM_SYNC_END, localAlbumToDelete);
                }

                final long t = iOSTime.getTimestamp();

                // Up to 10 albums sync at once; each syncAlbum blocks until downloads drain.
                ExecutorService executor = Executors.newFixedThreadPool(10);

                // sync new files
                for (final String s3RemotePath : s3RemotePathsToSync) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            syncAlbum(s3RemotePath);
                        };
                    });
                }

                for (final String localAlbum : playListAlbums) {
                    if (localAlbumsToDelete.contains(localAlbum)) {
                        continue;
                    }

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            syncAlbum(localAlbum);
                        }
                    });
                }


                executor.shutdown();

                // Returns after one hour even if albums are still syncing, and the method then
                // moves on.
                executor.awaitTermination(1, TimeUnit.HOURS);

                Log.d("dev", "sync time: " + (iOSTime.getTimestamp() - t));
            } catch (Exception exception) {
                Log.d("dev", exception.toString() + " list:" + mS3Path + "/");
            }
        } finally {
            // Runs in every case, so even a failed listing ends with GLOBAL_SYNC_END, unless
            // mNeedSync was set again meanwhile.
            mSyncInProgress = false;
            broadcast(BROADCAST_INTENT_GLOBAL_SYNC_END, "");
        }

    }

    /**
     * Reads the per-album pending count from a getUploadStatus result; an album with no pending
     * jpgs is absent from Albums and reads 0.
     */
    final public static int getUploadCountForAlbum(String album, final JSONObject jsonObject) {
        JSONObject albums = jsonObject.optJSONObject("Albums");
        if (albums != null) {
            return albums.optInt(album, 0);
        }
        return 0;
    }

    /**
     * Looks for the album in the AlbumsInSync array of a getUploadStatus result; a parse error
     * gives false.
     */
    final public static boolean isAlbumInSync(String album, JSONObject jsonObject) {
        if (!jsonObject.has("AlbumsInSync")) {
            return false;
        }
        try {
            JSONArray albumsInSync = jsonObject.getJSONArray("AlbumsInSync");
            for (int i = 0; i < albumsInSync.length(); i++) {
                if (albumsInSync.getString(i).equals(album)) {
                    return true;
                }
            }
        } catch (Exception exception) {}
        return false;
    }

    /**
     * Builds the status JSON from queued uploads. BytesLeft sums total minus transferred over all
     * uploads; PendingUploads and Albums count full-size .jpg files only; the sync flags are added
     * last. Keys with nothing to report are left out, so an idle state is exactly the empty object
     * that upload() compares against.
     */
    public JSONObject getUploadStatus()
    {
        int pending = 0;
        long bytesLeft = 0;
        JSONObject albums = new JSONObject();
        JSONObject json = new JSONObject();

        try {
            for (TransferObserver observer : mTransferUtility.getTransfersWithType(TransferType.UPLOAD)) {
                String keyParts[] = observer.getKey().split("/");
                String albumName = keyParts[1];
                String fileName = keyParts.length > 2 ? keyParts[2].toLowerCase() : "";

                if (fileName.endsWith(".jpg") && !fileName.contains("thumb")) {
                    int albumPendingCount = 0;
                    if (albums.isNull(albumName) == false) {
                        albumPendingCount = albums.getInt(albumName);
                    }
                    albumPendingCount += 1;
                    pending += 1;
                    albums.put(albumName, albumPendingCount);
                }

                // Summed for every upload, thumbnails and markers included, so BytesLeft can be
                // set while PendingUploads is not.
                bytesLeft += observer.getBytesTotal() - observer.getBytesTransferred();
            }

            if (bytesLeft > 0) {
                json.put("BytesLeft", bytesLeft);
            }
            if (pending > 0) {
                json.put("PendingUploads", pending);
            }
            if (albums.length() > 0) {
                json.put("Albums", albums);
            }
            if (mSyncInProgress) {
                json.put("SyncInProgress", true);
            }
            synchronized (mAlbumsInSync) {
                if (mAlbumsInSync.size() > 0) {
                    json.put("AlbumsInSync", new JSONArray(mAlbumsInSync));
                }
            }
        } catch (Exception exception) {}

        return json;
    }

    /**
     * True if any network the ConnectivityManager knows is a connected Wi-Fi network, whether or
     * not it is the default one.
     */
    private boolean isWifiConnected()
    {
        ConnectivityManager mgr = (ConnectivityManager) Application.get().getSystemService(Context.CONNECTIVITY_SERVICE);

        Network[] networks = mgr.getAllNetworks();
        if (networks == null) {
            return false;
        }

        for (Network network : networks) {
            NetworkInfo info = mgr.getNetworkInfo(network);
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (info.isConnected()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Removes watched files that no longer exist, or whose indicator is at least as new as the
     * file, meaning uploaded since the last change. It broadcasts PRIORITY_UPLOAD_DONE whenever a
     * check leaves the list empty; a list already empty on entry returns with no broadcast.
     */
    private void checkPriorityUploads()
    {
        synchronized (mPriorityUpload) {
            if (mPriorityUpload.size() == 0) {
                return;
            }

            // Iterates a copy, so items can be removed from the list during the loop.
            ArrayList<File> items = new ArrayList<File>(mPriorityUpload);
            for (File file : items) {
                File indicatorFile = new File(file.getParent() + "/.uploaded/" + file.getName());
                if (!file.exists()) {
                    mPriorityUpload.remove(file);
                }else if (indicatorFile.exists() && indicatorFile.lastModified() >= file.lastModified()) {
                    mPriorityUpload.remove(file);
                }
            }

            if (mPriorityUpload.size() == 0) {
                broadcast(BROADCAST_INTENT_PRIORITY_UPLOAD_DONE, "");
            }
        }
    }

    /**
     * One uploader pass on the loop thread. It broadcasts progress when the status text changes,
     * then does nothing more while any download is queued. Otherwise it renews credentials if
     * needed, runs a pending sync, tracks Wi-Fi, queues deleted-album markers and scans each album
     * folder whose time has moved.
     */
    private void upload()
    {
        String uploadStatus = getUploadStatus().toString();
        // Sends UPLOAD_DONE when the status returns to the empty object and UPLOAD_PROGRESS with
        // the JSON otherwise, once per change.
        if (!uploadStatus.equalsIgnoreCase(mLastUploadStatus)) {
            if (uploadStatus.equalsIgnoreCase("{}")) {
                broadcast(BROADCAST_INTENT_UPLOAD_DONE, "");
            } else {
                broadcast(BROADCAST_INTENT_UPLOAD_PROGRESS, uploadStatus);
            }
            mLastUploadStatus = uploadStatus;
        }

        // Downloads take precedence: while one is queued, uploads and sync wait for a later pass.
        if (mTransferUtility.getTransfersWithType(TransferType.DOWNLOAD).size() > 0) {
            return;
        }

        // Test-and-set under the instance lock, the same lock holdUploader uses, so a login or
        // logout cannot slip in between the check and the set.
        synchronized (this) {
            if (mDoingUpload) {
                return;
            }

            mDoingUpload = true;
        }

        // Milliseconds left divided by 60,000 gives minutes, so renewal starts with less than 5
        // minutes left: 240,000 ms left gives 4.0. An expiry of 0 gives a large negative value and
        // always renews.
        double secondsRemaining = (mCredentialsExpiration - System.currentTimeMillis()) / (60.0 * 1000);
        if (mS3Path == null || secondsRemaining < 5 || mNeedRenewCredenetials) {
            // Renewal uses up this whole pass; uploading resumes on the next one.
            renewCredentials();
            mDoingUpload = false;
            return;
        }

        if (mNeedSync) {
            // The sync is postponed while any upload is queued; mNeedSync stays set, so it runs on
            // a later pass.
            if (mTransferUtility.getTransfersWithType(TransferType.UPLOAD).size() > 0) {
                Log.d("dev", "sync postponed, upload in progress");
                mDoingUpload = false;
                return;
            }
            sync();
        }

        boolean currentMode = isWifiConnected();
        // True only when Wi-Fi is up now and was not on the previous pass; clearing the cache then
        // lets uploadAlbum reconsider big files it skipped on cellular.
        if ((currentMode && !mWifiMode) || (!mWifiMode && currentMode)) {
            synchronized (mFilesLastModTime) {
                mFilesLastModTime.clear();
            }
        }
        mWifiMode = currentMode;

        File []deletedAlbums = mLibrary.listDeletedAlbums();
        if (deletedAlbums != null) {
            for (File deletedAlbum : deletedAlbums) {
                // Each marker is uploaded as <path>/<name>, the top-level .deleted object that
                // sync() reads. uploadFileToS3 deletes the local marker when done, and until then
                // it is queued again on every pass.
                uploadFileToS3(mS3Path + "/" + deletedAlbum.getName(), deletedAlbum, null);
                Log.d("dev", "sync deleted album");
            }
        }

        File []albums = mLibrary.listAlbumFiles();
        if (albums != null) {
            for (File album : albums) {
                // Album-level entries use the bare album name as key, separate from the per-file
                // keys.
                Long lastModTime = mFilesLastModTime.get(album.getName());

                if (lastModTime == null) {
                    lastModTime = (long)0;
                    synchronized (mFilesLastModTime) {
                        mFilesLastModTime.put(album.getName(), lastModTime);
                    }
                }

                // A folder whose time is within 3,000 ms of now is scanned on every pass whatever
                // the cache says: a time of now minus 2,000 is rescanned.
                if (album.lastModified() >= System.currentTimeMillis() - 3000) {
                    lastModTime = (long)0;
                }

                // A folder time newer than the cached one means some entry changed; the folder
                // time is recorded before the scan.
                if (lastModTime < album.lastModified()) {
                    Log.d("dev", "start upload album " + album.getName());
                    synchronized (mFilesLastModTime) {
                        mFilesLastModTime.put(album.getName(), album.lastModified());
                    }
                    // Resetting to 0 after a backlog stop makes the next pass scan this album
                    // again.
                    if (!uploadAlbum(album)) {
                        // mark upload needed
                        synchronized (mFilesLastModTime) {
                            mFilesLastModTime.put(album.getName(), (long)0);
                        }
                    }
                    Log.d("dev", "end upload album");
                }
            }
        }

        // Only a full pass reaches this; the earlier returns made after the flag was set clear it
        // themselves.
        mDoingUpload = false;
        return;
    }


    /**
     * Re-arms sync and clears the cache only when more than 120 iOSTime units have passed since
     * the last re-arm, so quick app switches do not start a full rescan. Passing true forces
     * renewal on the next pass even when the credentials are still valid.
     */
    public void onActivityResume(boolean renewAlreadyAuthenticatedCredentials)
    {
        long currentTime = iOSTime.getTimestamp();
        if (((currentTime - mTimeSinceLastSync) > (60 * 2))) {
            mTimeSinceLastSync = currentTime;
            mNeedSync = isLoggedIn();
            if (Application.get().isReadOnly()) {
                mNeedSync = Library.getDefaultUserPrefs(PREFS_NAMESPACE).contains("FamilyShareToken");
            }
            synchronized (mFilesLastModTime) {
                mFilesLastModTime.clear();
            }
        }
        if (renewAlreadyAuthenticatedCredentials) {
            mNeedRenewCredenetials = true;
        }
    }

    /**
     * When a token is in memory, sends user details and then SyncUserStats on a background thread;
     * the reply is ignored.
     */
    public void onActivityPause() {
        if (mUserToken != null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Update user details
                    updateUserDetails(null);

                    try {
                        JSONObject jsonResults = Grease.executeCommand("api/v2/user", "SyncUserStats");
                    } catch (Exception exception) {
                        Log.d("dev", "Grease exception:" + exception.toString());
                    }
                    Log.d("dev", "done sync user");
                }
            });

            t.start();
        }
    }

    public static int getPublishAll()
    {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt("PublishAll", 0);
    }

    /**
     * Set by activateCloudOnly; syncAlbum reads it once per call.
     */
    public static boolean getCloudOnly()
    {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getBoolean("CloudOnly", false);
    }

    public String getAppName()
    {
        return Application.getInternalAppName();
    }

    /**
     * Always the account's own id, even when a family-share id drives mS3Path.
     */
    public String getUserId()
    {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("UserId", null);
    }

    public static String getGoogleMail()
    {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("GoogleMail", "");
    }

    public static String getUserMail()
    {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("UserMail", "");
    }

    public String getUserPhone()
    {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("UserPhone", "");
    }

    public String getInstallAttribution()
    {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.APPSFLYER_CAMPAIGN, null);
    }

    public void setInstallAttribution(String value) {
        setInstallAttribution(value, Prefs.APPSFLYER_CAMPAIGN);
    }

    /**
     * Keeps the first value for each key: later calls log the event but do not overwrite. A new
     * value is flushed, then sent with user details, and remote variables are refreshed 4,000 ms
     * later.
     */
    public void setInstallAttribution(String value, String campaignKey)
    {
        if (value == null) {
            return;
        }

        EventLogger.logEvent("INSTALL_ATTRIBUTION", "Value", value);

        UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        if (!prefs.hasKey(campaignKey)) {
            prefs.put(campaignKey, value);
            prefs.flush();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateUserDetails(null);
                        Thread.sleep(4000);
                        refreshABTests();
                    } catch (Exception exception) {}
                }
            }).start();
        }
    }

    public void setUserPhoto(String s)
    {
        Library.getDefaultUserPrefs(PREFS_NAMESPACE).put("UserFBPhoto", s);
    }

    public static String getUserPhoto()
    {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("UserFBPhoto", "");
    }

    /**
     * Case-insensitive match on the stored SKU: a SKU containing one_time or ONETIME counts.
     */
    public static boolean isOnetimePlan() {
        if (!isLoggedIn()) {
            return false;
        }

        String sku = getBackupSKU();
        if (sku == null) {
            return false;
        }

        sku = sku.toUpperCase();

        return sku.contains("ONETIME") || sku.contains("ONE_TIME");
    }

    /**
     * Any SKU containing MONTHLY, in any case.
     */
    public static boolean isMonthlyPlan()
    {
        if (!isLoggedIn()) {
            return false;
        }

        String sku = getBackupSKU();
        if (sku == null) {
            return false;
        }

        return sku.toUpperCase().contains("MONTHLY");
    }

    /**
     * Needs _YEARLY_ with both underscores: X_YEARLY_1 matches, X_YEARLY does not.
     */
    public static boolean isYearlyPlan()
    {
        if (!isLoggedIn()) {
            return false;
        }

        String sku = getBackupSKU();
        if (sku == null) {
            return false;
        }

        return sku.toUpperCase().contains("_YEARLY_");

    }

    public static String getBackupSKU() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.BACKUP_SKU, null);
    }

    public static String getBackupPlan() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.BACKUP_PLAN, null);
    }

    /**
     * Falls back to the current time when no start date is stored.
     */
    public static Date getBackupPlanStart() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getDate(Prefs.BACKUP_STARTDATE, iOSTime.dateFromDouble(iOSTime.getTimestampDouble()));
    }

    public static Date getBackupPlanExpireDate() { return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getDate(Prefs.BACKUP_EXPIRE_DATE_SECS); }

    public static String getUserFirstName() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.FIRST_NAME, "");
    }

    public static String getUserLastName() { return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.LAST_NAME, ""); }

    /**
     * Empty string when the key is absent.
     */
    public static String getPrefStringByKey(String key) { return Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString(key, ""); }

    public static long getPrefLongByKey(String key) { return Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getLong(key); }

    /**
     * Flushes at once, unlike many put calls in this class.
     */
    public static void setPrefLongByKey(String key, long val) {
        UserPrefs prefs = Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE);
        prefs.put(key, val);
        prefs.flush();
    }

    /**
     * Counts every stored download record, whatever its state.
     */
    public boolean isDownloading() {
        return (mTransferUtility.getTransfersWithType(TransferType.DOWNLOAD).size() > 0);
    }

    public static String getUserFBName() {
        return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("FBName", "");
    }

    /**
     * FBName when stored, otherwise first and last name joined by a space; with neither stored the
     * result is a single space.
     */
    public static String getUserDisplayName()
    {
        final UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        return prefs.getString("FBName", prefs.getString(Prefs.FIRST_NAME, "") + " " + prefs.getString(Prefs.LAST_NAME, ""));
    }

    /**
     * Snapshot of account and local launch data for callers outside this class. Expiry and upgrade
     * are computed flags, and dates come from UserPrefs.getDateString.
     */
    public static Map<String, Object> getUserDictionary()
    {
        final UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        final UserPrefs localPrefs = Library.getDefaultUserPrefs();
        final CloudUploader cloud = getInstance();
        Map<String, Object> userDict = new HashMap<String, Object>();

        userDict.put(Prefs.FIRST_NAME, prefs.getString(Prefs.FIRST_NAME));
        userDict.put(Prefs.LAST_NAME, prefs.getString(Prefs.LAST_NAME));
        userDict.put(Prefs.BACKUP_PLAN, prefs.getString(Prefs.BACKUP_PLAN));
        userDict.put(Prefs.BACKUP_SKU, prefs.getString(Prefs.BACKUP_SKU));
        userDict.put(Prefs.BACKUP_EXPIRED, cloud.isExpired());
        userDict.put(Prefs.BACKUP_PAYED, prefs.getInt(Prefs.BACKUP_PAYED, 0) == 1);
        userDict.put(Prefs.BACKUP_CANCELLED, prefs.getInt(Prefs.BACKUP_CANCELLED, 0) == 1);
        userDict.put(Prefs.BACKUP_IS_TRIAL, prefs.getInt(Prefs.BACKUP_IS_TRIAL, 0) == 1);
        userDict.put(Prefs.BACKUP_EXPIRE_DATE_SECS, prefs.getDateString(Prefs.BACKUP_EXPIRE_DATE_SECS));
        userDict.put(Prefs.BACKUP_STARTDATE, prefs.getDateString(Prefs.BACKUP_STARTDATE));
        userDict.put(Prefs.USER_UPGRADED, cloud.isUpgraded());

        userDict.put(Prefs.APPSFLYER_CAMPAIGN, prefs.getString(Prefs.APPSFLYER_CAMPAIGN));
        userDict.put(Prefs.CAMPAIGN_ATTRIBUTION, prefs.getString(Prefs.CAMPAIGN_ATTRIBUTION));

        userDict.put(Prefs.LOCAL_COUPON_CODE, localPrefs.getString(Prefs.LOCAL_COUPON_CODE));
        userDict.put(Prefs.LOCAL_FIRST_LAUNCH_DATE, localPrefs.getDateString(Prefs.LOCAL_FIRST_LAUNCH_DATE));
        userDict.put(Prefs.LOCAL_LAST_LAUNCH_DATE, localPrefs.getDateString(Prefs.LOCAL_LAST_LAUNCH_DATE));
        userDict.put(Prefs.LOCAL_SHOTS_COUNT, localPrefs.getInt(Prefs.LOCAL_SHOTS_COUNT));

        return userDict;
    }

    /**
     * Waits for the current uploader pass to end, then sets mDoingUpload in the same step, so the
     * uploader loop cannot start a pass in between. The caller clears it when done.
     */
    private void holdUploader() throws InterruptedException
    {
        // Polls every 100 ms; the check and the set share the lock upload() uses for its own
        // test-and-set.
        while (true) {
            synchronized (this) {
                if (!mDoingUpload) {
                    mDoingUpload = true;
                    return;
                }
            }
            Thread.sleep(100);
        }
    }

    /**
     * Cancels all transfers and waits for them to stop, holds the uploader, forgets the token and
     * path, and clears both user prefs stores, keeping a fresh FirstLaunchDate. It deletes the
     * shared album folders and calls renewCredentials, which with no Token creates a new user.
     * Finally it releases the uploader and sends GLOBAL_SYNC_END.
     */
    public void logout()
    {
        try {
            // cancel all transfers
            mTransferUtility.cancelAllWithType(TransferType.ANY);

            // Loops while any transfer is still WAITING or IN_PROGRESS after the cancel.
            while ((mTransferUtility.getTransfersWithTypeAndState(TransferType.ANY, TransferState.WAITING).size() > 0) ||
                    (mTransferUtility.getTransfersWithTypeAndState(TransferType.ANY, TransferState.IN_PROGRESS).size() > 0)) {
                // wait for uploader thread
                while (mDoingUpload) {
                    Thread.sleep(100);
                }
            }
            holdUploader();

            mUserToken = null;
            mS3Path = null;

            synchronized (mFilesLastModTime) {
                mFilesLastModTime.clear();
            }

            UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
            prefs.clear();
            prefs.flush();

            prefs = Library.getDefaultUserPrefs();
            prefs.clear();
            // Clearing the default prefs drops FirstLaunchDate, so it is reset to now;
            // refreshABTests then waits before its first fetch.
            prefs.put("FirstLaunchDate", iOSTime.getTimestamp());
            prefs.flush();

            File sharedAlbums[] = mLibrary.getPath().listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Only folders whose names start with album_ or shared| are deleted; other
                    // album folders stay on disk.
                    return pathname.getName().startsWith("album_") ||
                            pathname.getName().startsWith("shared|");
                }
            });


            for (File file : sharedAlbums) {
                FileUtils.deleteFile(file, false);
            }

            // With the Token cleared, this takes the CreateUser path.
            renewCredentials();
            mDoingUpload = false;
            broadcast(BROADCAST_INTENT_GLOBAL_SYNC_END, "");
        } catch (Exception exception) {
            Log.d("dev", exception.toString());
        }
    }

    /**
     * Sends UpdateUser with the new number and stores it locally on success. Code 112 or 104 with
     * LoginMethods mentioning PhoneNumber gives PHONE_EXISTS; every other error is rethrown.
     */
    public ChangePhoneResult tryChangeUserPhone(String newPhone) throws Exception
    {
        try {
            JSONObject details = new JSONObject();
            details.put("PhoneNumber", newPhone);
            Log.d("dev", "try to change phone to:" + newPhone);


            JSONObject ret = Grease.executeCommand("api/v2/user", "UpdateUser", "User", details);
            Library.getDefaultUserPrefs(PREFS_NAMESPACE).put("UserPhone", newPhone);
            return ChangePhoneResult.OK;
        } catch (Grease.GreaseException exception) {
            if ((exception.getCode() == 112) || (exception.getCode() == 104)) {
                Log.d("dev", "error code " + exception.getCode());
                // LoginMethods is turned into JSON text and searched by substring.
                if (!exception.getResJSON().getJSONObject("Details").isNull("LoginMethods")) {
                    String methods = exception.getResJSON().getJSONObject("Details").getJSONArray("LoginMethods").toString();
                    if (methods.contains("PhoneNumber")) {
                        return ChangePhoneResult.PHONE_EXISTS;
                    }
                }
            }
            throw exception;
        }
    }

    /**
     * True when CheckEmailExists succeeds, false on code 103; other errors propagate.
     */
    public boolean checkEmailExists(final String newMail) throws Exception
    {
        try {
            JSONObject ret = Grease.executeCommand("api/v2/user", "CheckEmailExists", "UserMail", newMail);
            return true;
        } catch (Grease.GreaseException exception) {
            if (exception.getCode() == 103) {
                return false;
            } else {
                throw exception;
            }
        }
    }

    /**
     * Stores now plus the given seconds as UnlockOnceExpireDate, which isUpgraded compares with
     * the current time: 86,400 unlocks for one day.
     */
    public static void unlockOnceForSeconds(double secondsFromNow)
    {
        double expireDate = iOSTime.getTimestampDouble() + secondsFromNow;
        UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        prefs.put("UnlockOnceExpireDate", expireDate);
        prefs.flush();
    }

    /**
     * Days become seconds at 86,400 each, so 7 days gives 604,800; GLOBAL_SYNC_END is broadcast
     * afterwards.
     */
    private void updateUserUnlockOnce(int days)
    {
        unlockOnceForSeconds((double)days * 86400.0);
        broadcast(BROADCAST_INTENT_GLOBAL_SYNC_END, "");
    }

    /**
     * An active subscriber only has the coupon checked, then always gets an Already subscribed
     * GreaseException with code 200 and reason ALREADY_SUBSCRIBED; anyone else redeems it. The
     * coupon Type then sets local flags, and the code is stored upper-cased. A logo named after
     * the lower-cased code is fetched in the background and NEW_LOGO is broadcast. Returns the
     * Type, or an empty string when the reply has no Coupon.
     */
    public String redeemCoupon(final String code) throws Exception
    {
        JSONObject ret = null;
        if (isLoggedIn() && !isExpired()) {
            // Errors from CheckCoupon propagate before the fixed exception is thrown.
            ret = Grease.executeCommand("api/coupons", "CheckCoupon", "Code", code);
            throw new Grease.GreaseException("Already subscribed", 200, new JSONObject("{ \"Details\" : { \"Reason\" : \"ALREADY_SUBSCRIBED\" } }"));
        } else {
            ret = Grease.executeCommand("api/coupons", "RedeemCoupon", "Code", code);
        }

        String couponType = "";
        if (ret.has("Coupon")) {
            JSONObject coupon = ret.getJSONObject("Coupon");

            couponType = coupon.getString("Type");

            if (coupon.has("ShowBenefits") && coupon.getInt("ShowBenefits") == 0) {
                UserPrefs prefs = Library.getDefaultUserPrefs();
                prefs.put("NoShowBenefits", 1);
                prefs.flush();
            }

            if (couponType.equalsIgnoreCase("DISCOUNT")) {
                UserPrefs prefs = Library.getDefaultUserPrefs();
                prefs.put("SpecialPlan", 1);
                prefs.flush();
            }
            // Writes the same two stores as setBundleUpgraded, except that the plain mirror is
            // skipped in the mini app.
            if (couponType.equalsIgnoreCase("UNLOCK_FOREVER")) {
                UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
                prefs.put(Prefs.USER_UPGRADED, 1L);
                prefs.flush();
                if (!Application.get().isMiniApp()) {
                    SharedPreferences cloudPrefs = Application.get().getSharedPreferences(PREFS_NAMESPACE, 0);
                    SharedPreferences.Editor prefsEditor = cloudPrefs.edit();
                    prefsEditor.putLong(Prefs.USER_UPGRADED, 1);
                    prefsEditor.apply();
                }
                broadcast(BROADCAST_INTENT_GLOBAL_SYNC_END, "");
            }
            if (couponType.equalsIgnoreCase("UNLOCK_ONCE")) {
                updateUserUnlockOnce(7);
            }

            if (couponType.equalsIgnoreCase("FREE_TRIAL_YEAR")) {
                UserPrefs prefs = Library.getDefaultUserPrefs();
                prefs.put("FreeTrialYear", 1);
                prefs.flush();
            }

            // contains, so every FREE_SUBSCRIPTION variant lands here. FREE_SUBSCRIPTION_3_YEAR
            // parses to 3; plain FREE_SUBSCRIPTION fails to parse and gives 1; 0 or less becomes
            // 1.
            if (couponType.contains("FREE_SUBSCRIPTION")) {
                // The receipt text built here yields productId COUPON_<CODE>: code ab12 gives
                // COUPON_AB12.
                updateUserPlan("{ \"productId\" : \"COUPON_" + code.toUpperCase() + "\" }");
                int yearsCount = 1;
                try {
                    yearsCount = Integer.parseInt(couponType.replace("FREE_SUBSCRIPTION_", "").replace("_YEAR", ""));
                } catch (Exception exception) {
                    yearsCount = 1;
                }
                if (yearsCount <= 0) {
                    yearsCount = 1;
                }

                // Years times 31,536,000 seconds (365 days) are added to now; 2 years adds
                // 63,072,000.
                double expireDate = iOSTime.getTimestampDouble() + (double)yearsCount * 3600.0 * 24 * 365;
                JSONObject details = new JSONObject();
                details.put("BackupExpireDate_secs", expireDate);
                updateUserDetailsAsync(details);
            }

            UserPrefs prefs = Library.getDefaultUserPrefs();
            prefs.put("CouponCode", code.toUpperCase());
            prefs.flush();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The file goes to <library>/<code>.png; a code whose path would leave the
                        // library, such as one containing ../, is stopped by the check below.
                        File destinationFile = new File(mLibrary.getPath(), String.format("%s.png", code.toLowerCase()));
                        if (!isInsideDirectory(mLibrary.getPath(), destinationFile)) {
                            return;
                        }
                        String userURL = String.format("https://assets.example/logos/%s.png", code.toLowerCase());
                        URL url = new URL(userURL);
                        URLConnection con = url.openConnection();
                        InputStream input = con.getInputStream();
                        try {
                            FileOutputStream output = new FileOutputStream(destinationFile);
                            try {
                                byte[] data = new byte[1024];
                                int count;
                                while ((count = input.read(data)) != -1) {
                                    output.write(data, 0, count);
                                }
                            } finally {
                                output.close();
                            }
                        } finally {
                            input.close();
                        }

                        // NEW_LOGO is sent only after the whole file is written; any failure is
                        // swallowed and nothing is broadcast.
                        broadcast(BROADCAST_INTENT_NEW_LOGO, "");
                    } catch (Exception exception) {
                    }
                }
            }).start();
        }

        return couponType;
    }

    /**
     * Canonical paths resolve .. and symbolic links before comparing, and the appended separator
     * stops a sibling such as /lib2/x.png from matching base /lib.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Requests a code sent with the localized message text. Returns the number as the reply gives
     * it, or null on a null reply or code 103; other errors propagate.
     */
    public String requestOTP(String phone, String countryCode) throws Exception {
        try {
            JSONObject ret = Grease.executeCommand("api/user", "RequestOtp", "PhoneNumber", phone, "CountryCode", countryCode, "Text", StringsLocalizer.Localize("Your account verification code is: %d"));
            if (ret == null) {
                return null;
            }
            return ret.getString("PhoneNumber");
        } catch (Grease.GreaseException exception) {
            if (exception.getCode() == 103) {
                return null;
            } else {
                throw exception;
            }
        }
    }

    /**
     * True when the call returns a reply; any error is logged and gives false.
     */
    public boolean sendPortalLink() {
        try {
            JSONObject ret = Grease.executeCommand("api/portal-link", "SendPortalLink");
            if (ret == null) {
                return false;
            }
            return true;
        } catch (Exception exception) {
            Log.e("dev", exception.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Lower-cases the address first, so it is sent and stored in one form. On code 104 the
     * LoginMethods text picks the result: Password first, then FBBusinessToken; otherwise
     * MAIL_EXISTS_NO_PASSWORD, which is also the result when the list is absent.
     */
    public ChangeMailResult tryChangeUserMail(String newMail) throws Exception
    {
        newMail = newMail.toLowerCase();
        try {
            JSONObject details = new JSONObject();
            details.put("UserMail", newMail);
            Log.d("dev", "try to change mail to:" + newMail);


            JSONObject ret = Grease.executeCommand("api/v2/user", "UpdateUser", "User", details);
            Library.getDefaultUserPrefs(PREFS_NAMESPACE).put("UserMail", newMail);
            return ChangeMailResult.OK;
        } catch (Grease.GreaseException exception) {
            if (exception.getCode() == 104) {
                Log.d("dev", "error code 104");
                if (!exception.getResJSON().getJSONObject("Details").isNull("LoginMethods")) {
                    String methods = exception.getResJSON().getJSONObject("Details").getJSONArray("LoginMethods").toString();
                    if (methods.contains("Password")) {
                        return ChangeMailResult.MAIL_EXISTS_WITH_PASSWORD;
                    }
                    if (methods.contains("FBBusinessToken")) {
                        return ChangeMailResult.MAIL_ASSOCIATED_WITH_FB;
                    }
                }
                return ChangeMailResult.MAIL_EXISTS_NO_PASSWORD;
            }
            throw exception;
        }
    }

    /**
     * Errors propagate; the reply is ignored.
     */
    public void resetPassword(String newMail) throws Exception
    {
        JSONObject jsonResults = Grease.executeCommand("api/v2/user", "RequestPasswordReset", "UserMail", newMail);
    }

    /**
     * Blocking: runs sync() unless one is already running, then waits until no download is WAITING
     * or IN_PROGRESS. Errors are swallowed.
     */
    public void performFamilyShareSync()
    {
        try {
            if (!mSyncInProgress) {
                sync();
            }
            while ((mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.WAITING).size() > 0) ||
                    (mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.IN_PROGRESS).size() > 0)) {
                Thread.sleep(100);
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Exchanges a pin for a family-share token. Code 102 or 107 in the error body gives
     * LOGIN_ERROR_EXPIRED, exception code 108 gives bad password, and anything else is rethrown.
     * On success the token, shared user id and user record are stored before the credentials are
     * installed, so afterGotNewCredentials moves mS3Path to the shared folder.
     */
    public LoginResult tryFamilyShareLogin(String pin, JSONObject userRet) throws Exception
    {
        JSONObject ret;
        try {
            ret = Grease.executeCommand("api/fs/v2/user", "CreateFamilyShareAccessToken", "FamilySharePin", pin);
        } catch (Grease.GreaseException exception) {
            JSONObject details = exception.getResJSON();
            // These codes come from the error body's Code field, while 108 is read from the
            // exception itself.
            if (details.getInt("Code") == 102) {
                return LoginResult.LOGIN_ERROR_EXPIRED;
            }
            if (details.getInt("Code") == 107) {
                return LoginResult.LOGIN_ERROR_EXPIRED;
            }
            if (exception.getCode() == 108) {
                return LoginResult.LOGIN_ERROR_BAD_PASSWORD;
            }
            throw exception;
        }

        String token2 = ret.getJSONObject("AccessToken").getString("Token");
        String userId = ret.getJSONObject("User").getString("UserId");
        Log.d("dev", "got token, userId:" + userId);

        UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
        prefs.put("FamilyShareToken", token2);
        prefs.put("FamilyShareUserId", userId);
        if (!ret.isNull("User")) {
            prefs.put(Prefs.FAMILY_SHARE_BASE_USER, ret.getJSONObject("User"));
        }

        afterGotNewCredentials(ret.getJSONObject("Credentials"));
        return LoginResult.LOGIN_OK;
    }

    /**
     * Blocking login by mail and password, phone and OTP, or an FB or Google token; every non-null
     * pair or token is sent together. Without purchase data, an account lacking an unexpired
     * PREMIUM_TIER plan is refused with LOGIN_ERROR_NO_CLOUD before anything local changes. On
     * success it holds the uploader, cancels transfers, forgets cached times and .uploaded
     * folders, stores the new token and user, installs credentials, applies any purchase, runs a
     * full sync, waits for downloads and releases the uploader.
     */
    public LoginResult tryLogin(String mail, String password, String facebookToken, String googleToken, String phoneNumber, String otp, String newAppPurchaseData, JSONObject resultOut, JSONObject oldAccountInfo) throws Exception
    {
        try {
            JSONObject credentials = new JSONObject();
            if (mail != null && password != null) {
                credentials.put("UserMail", mail);
                credentials.put("Password", password);
                Log.d("dev", "try to login to:" + mail);
            }

            if (phoneNumber != null && otp != null) {
                credentials.put("PhoneNumber", phoneNumber);
                credentials.put("OTP", otp);
                Log.d("dev", "try to login to:" + mail);
            }

            if (facebookToken != null) {
                credentials.put("FBBusinessToken", facebookToken);
                Log.d("dev", "try to login to FB");
            }

            if (googleToken != null) {
                credentials.put("GoogleIDToken", googleToken);
                if (Application.get().isMiniApp()) {
                    credentials.put("AppName", Application.getInternalAppName());
                }
                Log.d("dev", "try to login to Google");
            }

            EventLogger.flushNow();
            JSONObject ret;
            try {
                // With oldAccountInfo, its BackupIdentifier and BackupOrgPurchaseDate join the
                // credentials and its UserId is named in the call; a missing field throws a
                // JSONException that is not mapped to a LoginResult.
                if (oldAccountInfo != null) {
                    credentials.put("BackupIdentifier", oldAccountInfo.getString("BackupIdentifier"));
                    credentials.put("BackupOrgPurchaseDate", oldAccountInfo.getLong("BackupOrgPurchaseDate"));
                    ret = Grease.executeCommand("api/v2/user", "CreateAccessToken", "Credentials", credentials, "UserId", oldAccountInfo.getString("UserId"));
                } else {
                    ret = Grease.executeCommand("api/v2/user", "CreateAccessToken", "Credentials", credentials);
                }
            } catch (Grease.GreaseException exception) {
                JSONObject details = exception.getResJSON();
                // For code 102 a blocked status wins, then the credential kind picks bad password
                // or bad OTP; a token login is rethrown to the outer catch, which maps by
                // getCode().
                if (details.getInt("Code") == 102) {
                    if (details.getJSONObject("Details").getString("Status").equals("USER_BLOCKED")) {
                        return LoginResult.LOGIN_ERROR_BLOCKED;
                    }

                    if (credentials.has("Password")) {
                        return LoginResult.LOGIN_ERROR_BAD_PASSWORD;
                    } else if (credentials.has("OTP")) {
                        return LoginResult.LOGIN_ERROR_BAD_OTP;
                    }

                    throw exception;
                } else {
                    throw exception;
                }
            }

            // if no new app purchase data and backupplan is not premium tier, return error
            if (newAppPurchaseData == null && ret != null && !ret.isNull("User")) {
                JSONObject user = ret.getJSONObject("User");
                // resultOut gets the user record before the plan checks, so it is filled even when
                // LOGIN_ERROR_NO_CLOUD is returned.
                if (resultOut != null) {
                    try {
                        resultOut.put("User", user);
                    } catch (Exception exception) {}
                }

                if (user.isNull("BackupPlan")) {
                    return LoginResult.LOGIN_ERROR_NO_CLOUD;
                }
                if (!user.getString("BackupPlan").equalsIgnoreCase("PREMIUM_TIER")) {
                    return LoginResult.LOGIN_ERROR_NO_CLOUD;
                }
                if (user.optInt("BackupExpired", 0) == 1) {
                    return LoginResult.LOGIN_ERROR_NO_CLOUD;
                }
            }

            // This waits for the current uploader pass to end, then holds the loop off until login
            // finishes.
            // stop uploading and.. DUMP ALL DATA
            holdUploader();

            // cancel uploading
            mTransferUtility.cancelAllWithType(TransferType.ANY);

            // The uploader is already held, so no new transfers start while this waits.
            while ((mTransferUtility.getTransfersWithTypeAndState(TransferType.ANY, TransferState.WAITING).size() > 0) ||
                    (mTransferUtility.getTransfersWithTypeAndState(TransferType.ANY, TransferState.IN_PROGRESS).size() > 0)) {
                Thread.sleep(100);
            }

            mUserToken = null;
            mS3Path = null;
            synchronized (mFilesLastModTime) {
                mFilesLastModTime.clear();
            }


            // remove "uploaded" data
            File []albums = mLibrary.listAlbums(false);
            if (albums != null) {
                for (File album : albums) {
                    // Deleting every .uploaded folder makes each local file count as not uploaded,
                    // so uploadAlbum sends them all to the new account's folder.
                    FileUtils.deleteFile(new File(mLibrary.getPath() + "/" + album.getName() + "/.uploaded"), false);
                }
            }

            // Token and user come from the same reply; the user record must be present here or
            // getJSONObject throws.
            mUserToken = ret.getJSONObject("AccessToken").getString("Token");
            String userId = ret.getJSONObject("User").getString("UserId");
            Log.d("dev", "got token, userId:" + userId);

            UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
            prefs.put("Token", mUserToken);
            prefs.put("UserId", userId);
            if (!ret.isNull("User")) {
                JSONObject user = ret.getJSONObject("User");
                if (!user.isNull("FirstLaunchDate")) {
                    Library.getDefaultUserPrefs().put(Prefs.LOCAL_FIRST_LAUNCH_DATE, user.getLong("FirstLaunchDate"));
                }
                if (!user.isNull("LaunchCount")) {
                    prefs.put("LaunchCount", user.getInt("LaunchCount"));
                }
                if (!user.isNull("UserMail")) {
                    prefs.put("UserMail", user.getString("UserMail"));
                }
            }
            // Credentials are installed before sync(), so mS3Path names the new account's folder.
            afterGotNewCredentials(ret.getJSONObject("Credentials"));
            if (!ret.isNull("User")) {
                JSONObject userData = ret.getJSONObject("User");
                writeUserDetailsToPrefs(userData);
            }

            // Purchase data given at login is applied to the new account through updateUserPlan.
            if (newAppPurchaseData != null) {
                JSONObject user = ret.getJSONObject("User");
                updateUserPlan(newAppPurchaseData);
            }

            sync();


            while ((mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.WAITING).size() > 0) ||
                    (mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.IN_PROGRESS).size() > 0)) {
                Thread.sleep(100);
            }

            // Lets the uploader loop run again.
            mDoingUpload = false;

            return LoginResult.LOGIN_OK;
        } catch (Grease.GreaseException exception) {
            // Maps codes thrown by the rest of the login; any other code propagates.
            if (exception.getCode() == 108) {
                Log.d("dev", "error code 1 (bad password)");
                return LoginResult.LOGIN_ERROR_BAD_PASSWORD;
            } else if (exception.getCode() == 102) {
                Log.d("dev", "error code 102 (bad OTP)");
                if (googleToken != null) {
                    return LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID;
                } else {
                    return LoginResult.LOGIN_ERROR_BAD_OTP;
                }
            } else if (exception.getCode() == 103) {
                Log.d("dev", "error code 103 (unknown business token)");
                if (facebookToken != null) {
                    return LoginResult.LOGIN_ERROR_UNKNOWN_FB_ID;
                } else {
                    return LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID;
                }
            } else if (exception.getCode() == 104) {
                Log.d("dev", "error code 104 (mail already used)");
                return LoginResult.LOGIN_ERROR_FB_MAIL_IN_USE;
            } else {
                throw exception;
            }
        }
    }

    /**
     * Blocking; returns the PhoneNumber field of the reply and throws if it is absent.
     */
    public String formatPhoneNumber(String number, String countryCode) throws Exception {
        String ret = Grease.executeCommand("api/user", "FormatPhoneNumber", "PhoneNumber", number, "CountryCode", countryCode).getString("PhoneNumber");
        return ret;
    }

    /**
     * Sends the selected photos as album/file keys, the form S3 keys take under mS3Path, together
     * with the token, recipient mail, HTML and subject. Returns the reply, or null on any error.
     */
    public JSONObject generateDownloadZipURL(final String albumName, List<AnnotatedQuad> files, String userMail, String htmlTemplate, String subject)
    {
        final String albumId = albumName;

        JSONArray downloadURLs = new JSONArray();

        try {
            for (AnnotatedQuad quad : files) {
                File file = new File(quad.getExtractedFile());
                String remoteKey = file.getParentFile().getName() + "/" + file.getName();
                downloadURLs.put(remoteKey);
            }

            return Grease.executeCommand("zip", "ZipKeys", "Token", mUserToken, "Keys", downloadURLs, "AlbumId", albumId, "UserMail", userMail, "HTML", htmlTemplate, "Subject", subject);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * True only when the reply's Status is OK, in any case.
     */
    public boolean generateSlideshow(JSONArray photos)
    {
        try {
            JSONObject ret = Grease.executeCommand("api/slideshows", "CreateSlideshow", "Photos", photos);
            return ret.optString("Status", "").equalsIgnoreCase("OK");
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Makes sure the photos are uploaded, then asks for a share of them. Each quad's metadata
     * becomes JSON, empty on failure, with a Key of album/file. The method blocks until
     * PRIORITY_UPLOAD_DONE, builds the album title and year, and sends CreateShare, using the
     * family-share token in read-only mode. Returns the reply, or null on interrupt or error.
     */
    public JSONObject generateShare(Album album, AnnotatedQuad []quads, boolean returnHtml)
    {
        ArrayList<File> uploadFiles = new ArrayList<File>();
        JSONArray allQuads = new JSONArray();
        for (AnnotatedQuad aQuad : quads) {
            JSONObject quad;
            File photoFilePath = new File(aQuad.getExtractedFile());

            uploadFiles.add(photoFilePath);
            try {
                quad = (JSONObject) Library.NSObjectToJSON(aQuad.getMetadata());
            } catch (Exception exception) {
                quad = new JSONObject();
            }

            try {
                quad.put("Key", photoFilePath.getParentFile().getName() + "/" + photoFilePath.getName());
            } catch (Exception exception2) {
            }

            allQuads.put(quad);
        }


        final Semaphore waitSyncFile = new Semaphore(0);
        final BroadcastReceiver receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                waitSyncFile.release();
            }};
        // Registered before the files are added, so a broadcast from the check just below, or from
        // the uploader loop, cannot be missed.
        LocalBroadcastManager.getInstance(Application.get()).registerReceiver(receiver, new IntentFilter(CloudUploader.BROADCAST_INTENT_PRIORITY_UPLOAD_DONE));
        addPriorityUploads(uploadFiles, true);
        // Checking at once covers files that are already uploaded, which may empty the list and
        // send the broadcast right away. The wait ends only when the whole shared list is empty,
        // files added by other callers included.
        checkPriorityUploads();
        try {
            waitSyncFile.acquire();
        } catch (InterruptedException exception) {
            return null;
        } finally {
            LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(receiver);
        }

        JSONObject ret = new JSONObject();
        JSONObject albumMetaData = new JSONObject();
        try {
            ret.put("Command", "CreateShareURLWithMetadata");
            ret.put("Photos", allQuads);

            String title;
            int year;
            // Without an album, the first quad's folder supplies the metadata, so quads must not
            // be empty here.
            if (album == null) {
                NSDictionary metaData = Album.loadMetadata(new File(quads[0].getExtractedFile()).getParent());
                title = Album.getTitle(metaData);
                if (metaData.containsKey("Year")) {
                    year = ((NSNumber) metaData.get("Year")).intValue();
                } else {
                    year = 0;
                }
            } else {
                title = album.getTitle();
                year = album.fromYear();
            }

            // A null title and a year of 0 or less are left out of Metadata.
            if (title != null) {
                albumMetaData.put("TITLE", title);
            }
            if (year > 0) {
                albumMetaData.put("YEAR", year);
            }
            ret.put("Metadata", albumMetaData);
            ret.put("ReturnHTML", returnHtml);

            // Read-only mode sends with the family-share token; either way, ret is replaced by the
            // reply.
            if (Application.get().isReadOnly()) {
                String familyShareToken = Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("FamilyShareToken", "");
                JSONObject input = new JSONObject();
                input.put("Photos", allQuads);
                input.put("Metadata", albumMetaData);
                input.put("Command", "CreateShare");
                ret = Grease.executeCommandWithToken("api/share", input, familyShareToken);
            } else {
                ret = Grease.executeCommand("api/share", "CreateShare", "Photos", allQuads, "Metadata", albumMetaData);
            }
            return ret;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Takes effect on the next uploader pass that finds no queued downloads or uploads.
     */
    public void requestSync() {
        mNeedSync = true;
    }

    /**
     * Fetches remote variables into the A/B-test prefs, replacing them whole, and logs each
     * returned event. Within 8 timestamp units of FirstLaunchDate it instead retries after 1,000
     * ms on a new thread: 3 after the first launch it waits, at 8 or more it fetches.
     */
    public void refreshABTests()
    {
        try {
            double nowSeconds = iOSTime.getTimestampDouble();
            if ((nowSeconds - Library.getDefaultUserPrefs().getDouble("FirstLaunchDate", nowSeconds)) < 8.0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            Log.d("dev", "postponed GetRemoteVariables");
                            refreshABTests();
                        } catch (Exception exception) {

                        }
                    }
                }).start();
            } else {
                Log.d("dev", "performed GetRemoteVariables");
                JSONObject res = Grease.executeCommand("api/remotevar", "GetRemoteVariables");
                JSONObject tests = res.getJSONObject("Values");
                Iterator<String> it = tests.keys();
                UserPrefs prefs = Library.getABTestsPrefs();
                // Cleared first, so variables missing from the reply are dropped.
                prefs.clear();
                while (it.hasNext()) {
                    String key = it.next();
                    prefs.put(key, tests.get(key));
                }
                prefs.flush();
                JSONArray eventsArr = res.getJSONArray("Events");
                for (int i = 0; i < eventsArr.length(); i += 1) {
                    JSONObject obj = eventsArr.getJSONObject(i);
                    String val = obj.optString("Value");
                    String event = obj.getString("Event");
                    if (val != null) {
                        EventLogger.logEvent(event, "Var", val);
                    } else {
                        EventLogger.logEvent(event);
                    }
                }
            }
        } catch (Exception exception) {
            Log.d("dev", exception.toString());
        }
    }

    /**
     * Pulls the top-card feed on a background thread, keeps the cards not marked read, and
     * downloads icon images not cached yet: GIFs as files on API 28 and up, everything else as
     * bitmaps. Results are merged on the main thread, where the returned Promise finishes. Cards
     * whose icon failed to load are still kept.
     */
    public Promise refreshTopCards() {
        // The cached URLs are copied on the calling thread, so the background work does not read
        // the maps that the main thread later writes.
        final Set<String> cached_urls = new HashSet<>();
        if (mBitmapsCache != null && !mBitmapsCache.isEmpty()) {
            cached_urls.addAll(mBitmapsCache.keySet());
        }
        if (mGifCache != null && !mGifCache.isEmpty()) {
            cached_urls.addAll(mGifCache.keySet());
        }

        final Promise result = Promise.dummyPromise();

        Promise.runAsync(new Promise.ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                JSONObject res = Grease.executeCommand("api/topcard", "PullTopCardFeed");
                final JSONArray unreadCards = res.getJSONArray("TopCards");
                final HashMap <String, Bitmap> cachedBitmaps = new HashMap<>();
                final HashMap <String, File> cachedGifs = new HashMap<>();
                final JSONArray filteredUnreadCards = new JSONArray();

                for (int i=0; i<unreadCards.length(); i++) {
                    final JSONObject card = unreadCards.getJSONObject(i);
                    final String cardId = card.getString("Identifier");
                    boolean isRead = mReadNotifications.contains(cardId);
                    if (isRead) {
                        continue;
                    }

                    filteredUnreadCards.put(card);

                    final String iconUrl = card.getString("Icon");

                    // check that it's not cached
                    if (cached_urls.contains(iconUrl)) {
                        continue;
                    }

                    // not cached, is it an URL?
                    if (!(iconUrl.startsWith("https://") || iconUrl.startsWith("http://"))) {
                        continue;
                    }

                    // Load images of API 28+ only for GIF support
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && iconUrl.endsWith(".gif")) {
                        final File image = UIUtils.getFileFromUrl(new URL(iconUrl));
                        if (image != null) {
                            cachedGifs.put(iconUrl, image);
                        } else {
                            cachedGifs.remove(iconUrl);
                        }
                    } else {
                        final Bitmap image = UIUtils.getBitmapFromURL(iconUrl);
                        if (image != null) {
                            cachedBitmaps.put(iconUrl, image);
                        } else {
                            cachedBitmaps.remove(iconUrl);
                        }
                    }
                }

                Promise.inMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the card list but merges the images, so icons from earlier
                        // pulls stay cached.
                        mCachedTopCards = filteredUnreadCards;
                        mBitmapsCache.putAll(cachedBitmaps);
                        mGifCache.putAll(cachedGifs);

                        result.finish(null);
                    }
                });
            }
        });

        return result;
    }

    /**
     * Returns the last card in the list, or null when there is none.
     */
    public JSONObject getNextTopCard() {
        if (mCachedTopCards != null && mCachedTopCards.length() != 0) {
            try {
                return mCachedTopCards.getJSONObject(mCachedTopCards.length() - 1);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the list without every card whose Identifier equals cardId; on a parse error the
     * old list stays. The card is not marked read, so a later refreshTopCards can return it unless
     * markNotificationAsRead is also called.
     */
    public void deleteTopCard(String cardId) {
        if (mCachedTopCards == null) {
            return;
        }
        try {
            final JSONArray newList = new JSONArray();

            for (int i=0; i<mCachedTopCards.length(); i++) {
                final JSONObject card = mCachedTopCards.getJSONObject(i);
                if (!card.getString("Identifier").equals(cardId)) {
                    newList.put(card);
                }
            }

            mCachedTopCards = newList;
        } catch (Exception e) {
        }
    }

    /**
     * Fetches notifications on a background thread, keeps those whose id is not marked read, and
     * broadcasts NOTIFICATION_UPDATE on the main thread.
     */
    public void pullNotificationsFromServer() {
        Promise.runAsync(new Promise.ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                final JSONObject res = Grease.executeCommand("api/topcard", "PullNotifs");

                mCachedNotifications = new JSONArray();

                final JSONArray data = res.getJSONArray("Notifs");
                final int count = data.length();

                for (int i = 0; i < count; i++) {
                    final JSONObject curNotification = data.getJSONObject(i);
                    if (!mReadNotifications.contains(getIdFromNotificationJson(curNotification))) {
                        mCachedNotifications.put(curNotification);
                    }
                }

                Promise.inMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(Application.get());
                        manager.sendBroadcast(new Intent(BROADCAST_INTENT_NOTIFICATION_UPDATE));
                    }
                });
            }
        });
    }

    /**
     * Push notifications use id and TopCard ones use Identifier, with NotifType matched in any
     * case. An unknown type, a missing field or null input gives null.
     */
    public static String getIdFromNotificationJson(JSONObject notif) {
        if (notif == null) return null;

        try {
            final String notifType = notif.getString("NotifType");
            if ("Push".equalsIgnoreCase(notifType)) {
                return notif.getString("id");
            } else if ("TopCard".equalsIgnoreCase(notifType)) {
                return notif.getString("Identifier");
            }
        } catch (JSONException e) {
            Log.w(CloudUploader.class.getSimpleName(),
                    "Unable to pull ID from notification:  " + notif.toString());
        }
        return null;
    }

    /**
     * Marks every cached notification read locally and passes only the Push ids on to
     * markNotificationAsRead, in one call; TopCard ids stay local.
     */
    public void markAllNotificationsAsRead() {
        try {
            final int count = mCachedNotifications.length();
            final List<String> toSync = new LinkedList<>();

            for (int i = count - 1; i >= 0; i--) {
                final JSONObject curNotification = mCachedNotifications.getJSONObject(i);
                final String id = CloudUploader.getIdFromNotificationJson(curNotification);
                mReadNotifications.add(id);

                final String notifType = curNotification.optString("NotifType");
                if ("Push".equalsIgnoreCase(notifType)) {
                    toSync.add(id);
                }
            }

            markNotificationAsRead(toSync.toArray(new String[0]));
        } catch (JSONException e) {
            Log.w(CloudUploader.class.getSimpleName(),
                    "Unable to clear all notifications " + e.getMessage());
        }
    }

    public void markNotificationAsRead(String... notifyIds) {
        markNotificationAsRead(true, notifyIds);
    }

    /**
     * Null ids are skipped. With syncToServer, UpdateNotifs is sent on a new thread and
     * NOTIFICATION_UPDATE is broadcast after it, whether the call succeeded or not; with false,
     * nothing is broadcast.
     */
    public void markNotificationAsRead(boolean syncToServer, final String... notifyIds) {
        final JSONArray ids = new JSONArray();

        for (String id : notifyIds) {
            if (null != id) {
                mReadNotifications.add(id);
                ids.put(id);
            }
        }

        if (syncToServer) {
            // Do this on a new thread due to network
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Grease.executeCommand("api/v2/user", "UpdateNotifs", "Notifs", ids);
                    } catch (Exception e) {
                        Log.w(CloudUploader.class.getSimpleName(),
                                "Unable to mark notification " + ids + " as read: " + e.getMessage());
                        e.printStackTrace();
                    }
                    final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(Application.get());
                    manager.sendBroadcast(new Intent(BROADCAST_INTENT_NOTIFICATION_UPDATE));
                }
            }).start();
        }
    }

    /**
     * A notification with no readable id looks up null, which markAllNotificationsAsRead may have
     * added.
     */
    public boolean isNotificationRead(JSONObject notif) {
        return mReadNotifications.contains(getIdFromNotificationJson(notif));
    }

    /**
     * True if any cached notification has type Push; TopCard entries alone give false, and so does
     * a null cache.
     */
    public boolean hasNotifications() {
        try {
            final int count = mCachedNotifications != null ? mCachedNotifications.length() : 0;
            for (int i = 0; i < count; i++) {
                final JSONObject curNotification = mCachedNotifications.getJSONObject(i);
                // When pruning cards, we want to keep
                // Push cards, but not Top Cards.
                if ("Push".equalsIgnoreCase(curNotification.getString("NotifType"))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.w(CloudUploader.class.getSimpleName(), "Exception parsing notifications " + e.getMessage());
        }
        return false;
    }

    /**
     * The live cached array itself, null before the first pull.
     */
    public JSONArray getNotifications() {
        return mCachedNotifications;
    }

    public Bitmap getCachedBitmap(String cardIcon) {
        return mBitmapsCache.get(cardIcon);
    }

    public File getCachedGif(String cardIcon) {
        return mGifCache.get(cardIcon);
    }

    public JSONArray getCachedTopCards() {
        return mCachedTopCards;
    }

    /**
     * Runs at most until OLD_ACCOUNT_SEARCH is logged. It binds the billing service, reads the
     * first owned subscription and, on a background thread, looks up accounts tied to that order
     * id and purchase date. The best match, by most RealExtractedCount and then latest
     * LastLaunchDate, is stored with its order id as LOCAL_OLD_ACCOUNT_INFO, and
     * OLD_ACCOUNT_DETECTED is logged.
     */
    public void lookForOldAccounts()
    {
        // only try once for user
        if (eventOccuredToUser("OLD_ACCOUNT_SEARCH")) {
            return;
        }

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                try {
                    IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                    // Billing API version 3, subscriptions only; the service is unbound right
                    // after this one call.
                    Bundle ownedItems = service.getPurchases(3, Application.get().getPackageName(), "subs", null);
                    Application.get().unbindService(mServiceConnection);

                    ArrayList<String> purchaseDatas = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // With no subscription the search ends without logging OLD_ACCOUNT_SEARCH, so
                    // it runs again the next time a new user is created.
                    if (purchaseDatas.size() == 0) {
                        return;
                    }

                    JSONObject purchaseData = new JSONObject(purchaseDatas.get(0));
                    final String orderId = purchaseData.getString("orderId");
                    long mill = purchaseData.getLong("purchaseTime");
                    // Converts the purchase time from epoch milliseconds to iOSTime's double form;
                    // the call below sends it cut to a whole number.
                    final double iOSPurchaseDate = iOSTime.dateToDouble(new Date(mill));

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject relatedAccounts = Grease.executeCommand("api/v2/user", "GetUserByReceipt", "BackupIdentifier", orderId, "BackupOrgPurchaseDate", new Long((long)iOSPurchaseDate));
                                // Logged only after the lookup succeeds, and that is what stops
                                // later searches.
                                EventLogger.logEvent("OLD_ACCOUNT_SEARCH");
                                JSONArray accounts = relatedAccounts.getJSONArray("Array");
                                if (accounts.length() > 0) {
                                    JSONObject bestRelatedAccount = accounts.getJSONObject(0);
                                    for (int i = 1; i < accounts.length(); i++) {
                                        JSONObject relatedAccount = accounts.getJSONObject(i);
                                        int relatedCount = relatedAccount.optInt("RealExtractedCount");
                                        int bestRelatedCount = bestRelatedAccount.optInt("RealExtractedCount");
                                        long relatedLastLaunche = relatedAccount.optLong("LastLaunchDate");
                                        long lastLaunchInBestRelated = bestRelatedAccount.optLong("LastLaunchDate");
                                        // Counts 40 and 30 pick 40; counts 30 and 30 pick the
                                        // later LastLaunchDate; on a full tie the earlier entry
                                        // stays.
                                        if (relatedCount > bestRelatedCount || (relatedCount == bestRelatedCount && relatedLastLaunche > lastLaunchInBestRelated)) {
                                            bestRelatedAccount = relatedAccount;
                                        }
                                    }

                                    String oldUserId = bestRelatedAccount.optString("UserId", null);
                                    if (oldUserId != null) {
                                        // store orderid into account info to send to backend when accepting
                                        bestRelatedAccount.put("BackupIdentifier", orderId);

                                        // store into prefs
                                        UserPrefs prefs = Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE);
                                        // The stored record carries BackupIdentifier, one of the
                                        // fields tryLogin reads from oldAccountInfo.
                                        prefs.put(CloudUploader.Prefs.LOCAL_OLD_ACCOUNT_INFO, bestRelatedAccount);
                                        prefs.flush();

                                        EventLogger.logEvent("OLD_ACCOUNT_DETECTED", "OtherUserId", bestRelatedAccount.getString("UserId"));
                                    }
                                }
                            } catch (Exception exception) {
                                Log.d("dev", exception.toString());
                            }
                        }
                    });
                    t.setPriority(Thread.MAX_PRIORITY);
                    t.start();
                } catch (Exception exception) {
                    Log.d("dev", exception.toString());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }

            @Override
            public void onBindingDied(ComponentName name) {
            }

            @Override
            public void onNullBinding(ComponentName name) {
            }
        };

        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then runs on the main
        // thread.
        Application.get().bindService(billingIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Kept in a field so onServiceConnected can unbind this same connection; each call replaces
     * it.
     */
    ServiceConnection mServiceConnection;
}
