/*
 * Routes each app command by its path and Command name through execute to a handler that first
 * turns the access token into an account with me, account or token, then reads and changes
 * in-memory maps of users, tokens, codes, coupons, purchases and shares. execute and the seeding
 * and inspection methods lock the instance, and reset clears all of that state between tests.
 */
package com.dordanor.backend;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's backend server, which can't be had: the commands that Cloud.Grease
 * sends (accounts and their tokens, sign-in, purchases, coupons, family share, push tokens,
 * notifications, remote variables, search, shares, slideshows, zips, QR login), over in-memory
 * state. BackendServer carries the HTTP side, the S3 storage (S3Proxy) and the pages.
 *
 * Times are seconds since 2001 like the app's iOSTime. Purchases are granted only when Play's
 * record of them (seeded by a test through /admin/seed "Purchases") matches the purchase data the
 * app sends, or through a coupon the server knows.
 */
class Backend
{
    /** A refused command: HTTP 400 with {Code, Message, Details}. */
    static class ApiError extends Exception
    {
        final int code;
        final JSONObject details;

        ApiError(int code, String message)
        {
            this(code, message, new JSONObject());
        }

        ApiError(int code, String message, JSONObject details)
        {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    // The error codes the app's code tells apart.
    static final int NO_TOKEN = 1;
    static final int BAD_REQUEST = 100;
    static final int TOKEN_REVOKED = 101;
    static final int LOGIN_REFUSED = 102; // Details.Status USER_BLOCKED or WRONG_OTP
    static final int NOT_FOUND = 103;
    static final int MAIL_IN_USE = 104;   // Details.LoginMethods of the account holding it
    static final int PIN_EXPIRED = 107;
    static final int WRONG_SECRET = 108;  // password, family-share pin, old-account receipt
    static final int COUPON_REFUSED = 109; // Details.Reason
    static final int PHONE_IN_USE = 112;  // Details.LoginMethods

    static final long IOS_EPOCH = 978307200L;
    static final int MAX_FAILED_LOGINS = 5;
    static final int PAGE_SIZE = 20;
    // Fields the server owns: UpdateUser leaves them alone.
    static final Set<String> SERVER_FIELDS = new HashSet<>(Arrays.asList("UserId", "BackupPlan", "BackupStart",
            "BackupSKU", "BackupExpired", "BackupIsTrial", "BackupPayed", "BackupCancelled", "BackupIsInBillingRetry",
            "BackupExpireDate_secs", "BackupRefundExpired", "Upgraded", "FamilyShareCode", "FamilyShareCodeExpiration",
            "RealExtractedCount", "FirstLaunchDate", "LastLaunchDate", "LaunchCount", "Events", "PortalActive"));

    static class User
    {
        final String id;
        final JSONObject info = new JSONObject();
        String passwordHash;
        String fbId;
        String googleMail;
        String orderId;
        int failedLogins;
        boolean blocked;
        String pin;
        double pinExpiration;
        final Set<String> coupons = new HashSet<>();
        final Set<String> readNotifs = new HashSet<>();
        final Set<String> pushTokens = new HashSet<>();
        final Set<String> viewers = new LinkedHashSet<>();

        User(String id)
        {
            this.id = id;
        }
    }

    /** An access token: the account's own, or a family-share viewer's token into sharerId. */
    static class Token
    {
        final String userId;
        final String sharerId;
        boolean revoked;

        Token(String userId, String sharerId)
        {
            this.userId = userId;
            this.sharerId = sharerId;
        }
    }

    interface Storage
    {
        /** The S3 keys (bucket-relative) that start with prefix. */
        List<String> list(String prefix);

        boolean exists(String key);
    }

    final SecureRandom random = new SecureRandom();
    final Storage storage;
    final String s3Identity;
    final String s3Credential;
    final String baseUrl;

    final Map<String, User> users = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, String[]> otps = new HashMap<>();            // phone -> {code, expiry ms}
    final Map<String, JSONObject> coupons = new HashMap<>();       // CODE -> {Code, Type, ShowBenefits, MaxUses}
    final Map<String, Integer> couponUses = new HashMap<>();
    final Map<String, JSONObject> purchases = new HashMap<>();     // orderId -> Play's record
    final Map<String, String> qrCodes = new HashMap<>();           // CodeId -> UserId ("" while waiting)
    final Map<String, JSONObject> shares = new HashMap<>();        // id -> {Title, Keys[], OwnerId}
    final List<JSONObject> topCards = new ArrayList<>();
    final List<JSONObject> notifs = new ArrayList<>();
    final List<JSONObject> searchPhotos = new ArrayList<>();
    final List<JSONObject> outbox = new ArrayList<>();
    JSONObject remoteValues = new JSONObject();
    JSONArray remoteEvents = new JSONArray();

    Backend(Storage storage, String s3Identity, String s3Credential, String baseUrl)
    {
        this.storage = storage;
        this.s3Identity = s3Identity;
        this.s3Credential = s3Credential;
        this.baseUrl = baseUrl;
    }

    synchronized JSONObject execute(String path, JSONObject args, String token) throws Exception
    {
        String command = args.optString("Command");
        switch (path + " " + command) {
            case "api/v2/user CreateUser": return createUser();
            case "api/v2/user GetTemporaryCredentials": return temporaryCredentials(token);
            case "api/v2/user CreateAccessToken": return createAccessToken(args);
            case "api/v2/user UpdateUser": return updateUser(me(token), need(args.optJSONObject("User"), "User"));
            case "api/v2/user CheckEmailExists": userByMail(text(args, "UserMail")); return new JSONObject();
            case "api/v2/user RequestPasswordReset": return requestPasswordReset(text(args, "UserMail"));
            case "api/v2/user RegisterGoogleToken": return registerGoogleToken(me(token), text(args, "GoogleIDToken"));
            case "api/v2/user SyncUserStats": return reply("User", userJson(me(token)));
            case "api/v2/user UpdateNotifs": return updateNotifs(me(token), args.optJSONArray("Notifs"));
            case "api/v2/user GetUserByReceipt": return userByReceipt(text(args, "BackupIdentifier"), args.optLong("BackupOrgPurchaseDate"));
            case "api/user RequestOtp": return requestOtp(text(args, "PhoneNumber"), args.optString("CountryCode"), args.optString("Text", "%d"));
            case "api/user FormatPhoneNumber": return reply("PhoneNumber", formatPhone(text(args, "PhoneNumber"), args.optString("CountryCode")));
            case "api/user VerifySubscription": return verifySubscription(me(token));
            case "api/fs/v2/user CreateFamilyShareAccessToken": return familyShareLogin(me(token), text(args, "FamilySharePin"));
            case "api/fs/v2/user generateFamilySharePin": return generatePin(me(token));
            case "api/fs/v2/user GetConnectedList": return connectedList(me(token));
            case "api/fs/v2/user invalidateTokens": return invalidateFamilyTokens(me(token));
            case "api/family GetFamilyPortal": return familyPortal(me(token));
            case "api/family CreateFamilyPortal": me(token).info.put("PortalActive", 1); return familyPortal(me(token));
            case "api/push RegisterFCMToken": me(token).pushTokens.add(text(args, "Token")); return new JSONObject();
            case "api/push UnregisterFCMToken": return unregisterPush(text(args, "Token"));
            case "api/push UnregisterApnsToken": return unregisterPush(text(args, "ApnsToken"));
            case "api/coupons CheckCoupon": return reply("Coupon", usableCoupon(me(token), text(args, "Code")));
            case "api/coupons RedeemCoupon": return redeemCoupon(me(token), text(args, "Code"));
            case "api/share CreateShare": return createShare(account(token), args);
            case "api/slideshows CreateSlideshow": return createSlideshow(me(token), need(args.optJSONArray("Photos"), "Photos"));
            case "api/portal-link SendPortalLink": return sendPortalLink(me(token));
            case "api/remotevar GetRemoteVariables": me(token); return reply("Values", remoteValues).put("Events", remoteEvents);
            case "api/topcard PullTopCardFeed": return reply("TopCards", unread(me(token), topCards, "Identifier"));
            case "api/topcard PullNotifs": return pullNotifs(me(token));
            case "api/search DiscoverSearch": me(token); return search(args.optString("Query"), args.optString("Cursor", "0"));
            case "api/qrcode LoginWithQrcode": return loginWithQrcode(me(token), text(args, "CodeId"));
            default: throw new ApiError(BAD_REQUEST, "Unknown command " + command + " on " + path);
        }
    }

    // ---- tokens and users

    User me(String token) throws ApiError
    {
        Token t = token(token);
        if (t.sharerId != null) {
            throw new ApiError(NO_TOKEN, "A family-share token can't do this");
        }
        return users.get(t.userId);
    }

    /** The account whose photos the token reaches: a family-share token reaches the sharer's. */
    User account(String token) throws ApiError
    {
        Token t = token(token);
        return users.get(t.sharerId != null ? t.sharerId : t.userId);
    }

    Token token(String token) throws ApiError
    {
        Token t = token == null ? null : tokens.get(token);
        if (t == null) {
            throw new ApiError(NO_TOKEN, "Missing or unknown access token");
        }
        if (t.revoked) {
            throw new ApiError(TOKEN_REVOKED, "This access token was revoked");
        }
        return t;
    }

    String newToken(User user, String sharerId)
    {
        String token = randomId(32);
        tokens.put(token, new Token(user.id, sharerId));
        return token;
    }

    JSONObject createUser() throws JSONException
    {
        User user = new User(randomId(24));
        users.put(user.id, user);
        long now = now();
        user.info.put("FirstLaunchDate", now).put("LastLaunchDate", now).put("LaunchCount", 1);
        return session(newToken(user, null), userJson(user));
    }

    JSONObject session(String token, JSONObject userJson) throws JSONException
    {
        return reply("AccessToken", new JSONObject().put("Token", token)).put("User", userJson).put("Credentials", credentials());
    }

    /** Keys for S3Proxy, which knows one key pair; Expiration in the form the app parses. */
    JSONObject credentials() throws JSONException
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new JSONObject().put("AccessKeyId", s3Identity).put("SecretAccessKey", s3Credential)
                .put("SessionToken", randomId(32)).put("Expiration", format.format(new Date(System.currentTimeMillis() + 3600 * 1000L)));
    }

    JSONObject temporaryCredentials(String token) throws Exception
    {
        Token t = token(token);
        User user = users.get(t.userId);
        if (t.sharerId != null) {
            return reply("User", sharerJson(users.get(t.sharerId))).put("Credentials", credentials());
        }
        user.info.put("LastLaunchDate", now()).put("LaunchCount", user.info.optInt("LaunchCount") + 1);
        return reply("User", userJson(user)).put("Credentials", credentials());
    }

    JSONObject userJson(User user) throws JSONException
    {
        JSONObject json = new JSONObject(user.info.toString());
        json.put("UserId", user.id);
        int count = 0;
        for (String key : storage.list(user.id + "/")) {
            if (key.contains("_inner_") && key.endsWith(".jpg") && !key.endsWith("_thumb.jpg") && !key.endsWith("_thumb2.jpg")) {
                count++;
            }
        }
        json.put("RealExtractedCount", count);
        if (json.has("BackupPlan")) {
            json.put("BackupExpired", json.has("BackupExpireDate_secs") && json.getDouble("BackupExpireDate_secs") < now() ? 1 : 0);
        }
        if (user.pin != null) {
            json.put("FamilyShareCode", user.pin).put("FamilyShareCodeExpiration", user.pinExpiration);
        }
        return json;
    }

    JSONObject sharerJson(User sharer) throws JSONException
    {
        JSONObject json = new JSONObject().put("UserId", sharer.id);
        for (String key : new String[] {"FirstName", "LastName", "FamilyShareTitle", "FamilyShareInvisibleAlbums"}) {
            json.putOpt(key, sharer.info.opt(key));
        }
        return json;
    }

    User userByMail(String mail) throws ApiError
    {
        for (User user : users.values()) {
            if (mail.equalsIgnoreCase(user.info.optString("UserMail"))) {
                return user;
            }
        }
        throw new ApiError(NOT_FOUND, "No account has this e-mail address");
    }

    User find(Function<User, String> field, String value)
    {
        for (User user : users.values()) {
            if (value.equals(field.apply(user))) {
                return user;
            }
        }
        return null;
    }

    JSONArray loginMethods(User user)
    {
        JSONArray methods = new JSONArray();
        if (user.passwordHash != null) methods.put("Password");
        if (user.info.has("PhoneNumber")) methods.put("PhoneNumber");
        if (user.fbId != null) methods.put("FBBusinessToken");
        if (user.googleMail != null) methods.put("GoogleIDToken");
        return methods;
    }

    // ---- sign-in

    JSONObject createAccessToken(JSONObject args) throws Exception
    {
        JSONObject credentials = need(args.optJSONObject("Credentials"), "Credentials");
        User user;
        if (credentials.has("BackupIdentifier")) {
            // an earlier account found through GetUserByReceipt, claimed with the same receipt
            user = users.get(args.optString("UserId"));
            String orderId = credentials.getString("BackupIdentifier");
            if (user == null || !orderId.equals(user.orderId) || !receiptMatches(orderId, credentials.optLong("BackupOrgPurchaseDate"))) {
                throw new ApiError(WRONG_SECRET, "This purchase doesn't belong to that account");
            }
        } else if (credentials.has("Password")) {
            user = find(u -> u.info.optString("UserMail", null), credentials.optString("UserMail").toLowerCase(Locale.ROOT));
            if (user == null) {
                throw new ApiError(WRONG_SECRET, "Wrong e-mail address or password");
            }
            checkNotBlocked(user);
            if (user.passwordHash == null || !user.passwordHash.equals(hash(user.id, credentials.getString("Password")))) {
                failedLogin(user);
                throw new ApiError(WRONG_SECRET, "Wrong e-mail address or password");
            }
        } else if (credentials.has("OTP")) {
            String phone = formatPhone(credentials.optString("PhoneNumber"), null);
            user = find(u -> u.info.optString("PhoneNumber", null), phone);
            String[] otp = otps.get(phone);
            if (user != null) {
                checkNotBlocked(user);
            }
            if (user == null || otp == null || Long.parseLong(otp[1]) < System.currentTimeMillis() || !otp[0].equals(credentials.getString("OTP").trim())) {
                if (user != null) {
                    failedLogin(user);
                }
                throw new ApiError(LOGIN_REFUSED, "Wrong verification code", new JSONObject().put("Status", "WRONG_OTP"));
            }
            otps.remove(phone);
        } else if (credentials.has("FBBusinessToken")) {
            user = find(u -> u.fbId, facebookId(credentials.getString("FBBusinessToken")));
            if (user == null) {
                throw new ApiError(NOT_FOUND, "No account is linked to this Facebook user");
            }
        } else if (credentials.has("GoogleIDToken")) {
            user = find(u -> u.googleMail, googleMail(credentials.getString("GoogleIDToken")));
            if (user == null) {
                throw new ApiError(NOT_FOUND, "No account is linked to this Google account");
            }
        } else {
            throw new ApiError(BAD_REQUEST, "No credentials");
        }
        user.failedLogins = 0;
        user.info.put("LastLaunchDate", now());
        return session(newToken(user, null), userJson(user));
    }

    void checkNotBlocked(User user) throws Exception
    {
        if (user.blocked) {
            throw new ApiError(LOGIN_REFUSED, "User blocked", new JSONObject().put("Status", "USER_BLOCKED"));
        }
    }

    void failedLogin(User user)
    {
        if (++user.failedLogins >= MAX_FAILED_LOGINS) {
            user.blocked = true;
        }
    }

    /** The Facebook sign-in stand-in's token_for_business is "fb-business-token:" + user id. */
    static String facebookId(String token) throws ApiError
    {
        if (!token.startsWith("fb-business-token:") || token.length() == "fb-business-token:".length()) {
            throw new ApiError(NOT_FOUND, "Invalid Facebook token");
        }
        return token.substring("fb-business-token:".length());
    }

    /** The Google sign-in stand-in's id token is "google-id-token:" + account e-mail. */
    static String googleMail(String token) throws ApiError
    {
        if (!token.startsWith("google-id-token:") || !token.contains("@")) {
            throw new ApiError(NOT_FOUND, "Invalid Google id token");
        }
        return token.substring("google-id-token:".length()).toLowerCase(Locale.ROOT);
    }

    JSONObject registerGoogleToken(User user, String token) throws Exception
    {
        String mail = googleMail(token);
        User other = find(u -> u.googleMail, mail);
        if (other != null && other != user) {
            throw new ApiError(MAIL_IN_USE, "This Google account is linked to another account", new JSONObject().put("LoginMethods", loginMethods(other)));
        }
        user.googleMail = mail;
        user.info.put("GoogleMail", mail);
        return reply("User", userJson(user));
    }

    JSONObject updateUser(User user, JSONObject details) throws Exception
    {
        // checked first, so a refused update changes nothing
        String mail = details.has("UserMail") ? details.getString("UserMail").trim().toLowerCase(Locale.ROOT) : null;
        User other = mail == null ? null : find(u -> u.info.optString("UserMail", null), mail);
        if (other != null && other != user) {
            throw new ApiError(MAIL_IN_USE, "This e-mail address belongs to another account", new JSONObject().put("LoginMethods", loginMethods(other)));
        }
        String phone = details.has("PhoneNumber") ? formatPhone(details.getString("PhoneNumber"), details.optString("Country", null)) : null;
        other = phone == null ? null : find(u -> u.info.optString("PhoneNumber", null), phone);
        if (other != null && other != user) {
            throw new ApiError(PHONE_IN_USE, "This phone number belongs to another account", new JSONObject().put("LoginMethods", loginMethods(other)));
        }
        String fbId = details.has("FBBusinessToken") ? facebookId(details.getString("FBBusinessToken")) : null;
        other = fbId == null ? null : find(u -> u.fbId, fbId);
        if (other != null && other != user) {
            throw new ApiError(MAIL_IN_USE, "This Facebook user is linked to another account", new JSONObject().put("LoginMethods", loginMethods(other)));
        }

        for (Iterator<String> keys = details.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("Password")) {
                user.passwordHash = hash(user.id, details.getString(key));
            } else if (key.equals("AndroidPurchaseData")) {
                applyPurchaseData(user, details.getString(key));
            } else if (!SERVER_FIELDS.contains(key) && !key.equals("FBBusinessToken")) {
                user.info.put(key, details.get(key));
            }
        }
        if (mail != null) user.info.put("UserMail", mail);
        if (phone != null) user.info.put("PhoneNumber", phone);
        if (fbId != null) user.fbId = fbId;
        return reply("User", userJson(user));
    }

    JSONObject requestPasswordReset(String mail) throws Exception
    {
        User user = userByMail(mail);
        String password = randomId(10);
        user.passwordHash = hash(user.id, password);
        send("Mail", user.info.getString("UserMail"), "Your new password", "Your new password is: " + password);
        return new JSONObject();
    }

    // ---- phone numbers and one-time codes

    static String formatPhone(String number, String country) throws ApiError
    {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            String region = country == null || country.isEmpty() ? "ZZ" : country.toUpperCase(Locale.ROOT);
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber parsed = util.parse(number, region);
            if (!util.isPossibleNumber(parsed)) {
                throw new ApiError(BAD_REQUEST, "Invalid phone number");
            }
            return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException exception) {
            throw new ApiError(BAD_REQUEST, "Invalid phone number");
        }
    }

    JSONObject requestOtp(String number, String country, String text) throws Exception
    {
        String phone = formatPhone(number, country);
        if (find(u -> u.info.optString("PhoneNumber", null), phone) == null) {
            throw new ApiError(NOT_FOUND, "No account has this phone number");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        otps.put(phone, new String[] {code, String.valueOf(System.currentTimeMillis() + 10 * 60 * 1000L)});
        send("SMS", phone, null, text.replace("%d", code));
        return reply("PhoneNumber", phone);
    }

    // ---- purchases and coupons

    /** Grants the plan of a purchase only if Play's record of that order matches it. */
    void applyPurchaseData(User user, String purchaseData) throws JSONException
    {
        JSONObject data;
        try {
            data = new JSONObject(purchaseData);
        } catch (JSONException exception) {
            return;
        }
        JSONObject record = purchases.get(data.optString("orderId"));
        if (record == null || !record.optString("productId").equals(data.optString("productId"))
                || !record.optString("purchaseToken").equals(data.optString("purchaseToken"))) {
            return; // unverified (a coupon's "COUPON_<CODE>" plan was already granted by RedeemCoupon)
        }
        user.orderId = record.getString("orderId");
        applyPlay(user, record);
    }

    void applyPlay(User user, JSONObject record) throws JSONException
    {
        user.info.put("BackupPlan", "PREMIUM_TIER").put("BackupSKU", record.getString("productId"))
                .put("BackupStart", record.optLong("purchaseTime") / 1000 - IOS_EPOCH).put("BackupPayed", 1)
                .put("BackupIsTrial", 0).put("BackupCancelled", record.optBoolean("autoRenewing", true) ? 0 : 1);
        if (record.has("expiryTimeMillis")) {
            user.info.put("BackupExpireDate_secs", record.getLong("expiryTimeMillis") / 1000 - IOS_EPOCH);
        } else {
            user.info.remove("BackupExpireDate_secs");
        }
    }

    JSONObject verifySubscription(User user) throws JSONException
    {
        JSONObject record = user.orderId == null ? null : purchases.get(user.orderId);
        if (record != null) {
            applyPlay(user, record); // Play's record may have changed (renewed, cancelled, expired)
        }
        return reply("User", userJson(user));
    }

    boolean receiptMatches(String orderId, long purchaseDate)
    {
        JSONObject record = purchases.get(orderId);
        return record != null && Math.abs(record.optLong("purchaseTime") / 1000 - IOS_EPOCH - purchaseDate) <= 1;
    }

    JSONObject userByReceipt(String orderId, long purchaseDate) throws JSONException
    {
        JSONArray accounts = new JSONArray();
        if (receiptMatches(orderId, purchaseDate)) {
            for (User user : users.values()) {
                if (orderId.equals(user.orderId)) {
                    JSONObject json = userJson(user);
                    accounts.put(new JSONObject().put("UserId", user.id).put("RealExtractedCount", json.getInt("RealExtractedCount"))
                            .put("LastLaunchDate", json.optLong("LastLaunchDate")).put("BackupOrgPurchaseDate", purchaseDate));
                }
            }
        }
        return reply("Array", accounts);
    }

    JSONObject usableCoupon(User user, String code) throws Exception
    {
        JSONObject coupon = coupons.get(code.trim().toUpperCase(Locale.ROOT));
        String reason = coupon == null ? "INVALID_COUPON"
                : user.coupons.contains(coupon.getString("Code")) ? "ALREADY_USED_BY_USER"
                : coupon.optInt("MaxUses", 0) > 0 && couponUses.getOrDefault(coupon.getString("Code"), 0) >= coupon.getInt("MaxUses") ? "COUPON_FINISHED"
                : null;
        if (reason != null) {
            throw new ApiError(COUPON_REFUSED, "Coupon refused: " + reason, new JSONObject().put("Reason", reason));
        }
        return new JSONObject().put("Code", coupon.getString("Code")).put("Type", coupon.getString("Type")).put("ShowBenefits", coupon.optInt("ShowBenefits", 1));
    }

    JSONObject redeemCoupon(User user, String code) throws Exception
    {
        JSONObject coupon = usableCoupon(user, code);
        String name = coupon.getString("Code");
        String type = coupon.getString("Type").toUpperCase(Locale.ROOT);
        user.coupons.add(name);
        couponUses.merge(name, 1, Integer::sum);
        if (type.equals("UNLOCK_FOREVER")) {
            user.info.put("Upgraded", 1);
        } else if (type.startsWith("FREE_SUBSCRIPTION")) {
            int years = 1;
            try {
                years = Math.max(1, Integer.parseInt(type.replace("FREE_SUBSCRIPTION_", "").replace("_YEAR", "")));
            } catch (NumberFormatException exception) {
                years = 1;
            }
            user.info.put("BackupPlan", "PREMIUM_TIER").put("BackupSKU", "COUPON_" + name).put("BackupStart", now())
                    .put("BackupIsTrial", 0).put("BackupExpireDate_secs", now() + years * 365L * 24 * 3600);
        }
        return reply("Coupon", coupon);
    }

    // ---- family share

    JSONObject generatePin(User user) throws JSONException
    {
        String pin;
        do {
            pin = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        } while (sharerByPin(pin) != null);
        user.pin = pin;
        user.pinExpiration = now() + 7 * 24 * 3600.0;
        return reply("FamilySharePin", user.pin).put("Expiration", user.pinExpiration);
    }

    User sharerByPin(String pin)
    {
        for (User user : users.values()) {
            if (pin.equals(user.pin)) {
                return user;
            }
        }
        return null;
    }

    JSONObject familyShareLogin(User viewer, String pin) throws Exception
    {
        User sharer = sharerByPin(pin.replaceAll("[^0-9]", ""));
        if (sharer == null) {
            throw new ApiError(WRONG_SECRET, "Wrong family-share code");
        }
        if (sharer.pinExpiration < now()) {
            throw new ApiError(PIN_EXPIRED, "This family-share code has expired");
        }
        sharer.viewers.add(viewer.id);
        return session(newToken(viewer, sharer.id), sharerJson(sharer));
    }

    JSONObject connectedList(User user) throws JSONException
    {
        JSONArray viewers = new JSONArray();
        for (String id : user.viewers) {
            User viewer = users.get(id);
            viewers.put(new JSONObject().put("UserId", id).putOpt("FirstName", viewer.info.opt("FirstName")).putOpt("LastName", viewer.info.opt("LastName")));
        }
        return reply("Array", viewers);
    }

    JSONObject invalidateFamilyTokens(User user)
    {
        for (Token token : tokens.values()) {
            if (user.id.equals(token.sharerId)) {
                token.revoked = true;
            }
        }
        user.viewers.clear();
        user.pin = null;
        return new JSONObject();
    }

    /** {Portal: {Active, URL}}; the URL only while the photo website is active. */
    JSONObject familyPortal(User user) throws Exception
    {
        JSONObject portal = new JSONObject().put("Active", user.info.optInt("PortalActive", 0));
        if (portal.getInt("Active") == 1) {
            portal.put("URL", portalUrl(user));
        }
        return reply("Portal", portal);
    }

    /** The photo website: a page of the account's photos as they are now. */
    String portalUrl(User user) throws Exception
    {
        JSONArray keys = new JSONArray();
        for (String key : storage.list(user.id + "/")) {
            if (key.contains("_inner_") && key.endsWith("_thumb2.jpg")) {
                keys.put(key.substring(user.id.length() + 1));
            }
        }
        return newShare(user, "Your photos", keys);
    }

    JSONObject sendPortalLink(User user) throws Exception
    {
        String mail = user.info.optString("UserMail", null);
        if (mail == null) {
            throw new ApiError(NOT_FOUND, "The account has no e-mail address");
        }
        send("Mail", mail, "Your photos on the web", portalUrl(user));
        return reply("Status", "OK");
    }

    // ---- push, notifications, top cards, remote variables, search

    JSONObject unregisterPush(String token)
    {
        for (User user : users.values()) {
            user.pushTokens.remove(token);
        }
        return new JSONObject();
    }

    JSONObject updateNotifs(User user, JSONArray ids) throws Exception
    {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            user.readNotifs.add(ids.getString(i));
        }
        return new JSONObject();
    }

    JSONArray unread(User user, List<JSONObject> items, String idField)
    {
        JSONArray result = new JSONArray();
        for (JSONObject item : items) {
            if (!user.readNotifs.contains(item.optString(idField))) {
                result.put(item);
            }
        }
        return result;
    }

    JSONObject pullNotifs(User user) throws JSONException
    {
        JSONArray result = new JSONArray();
        for (JSONObject notif : notifs) {
            String id = notif.optString("Push".equalsIgnoreCase(notif.optString("NotifType")) ? "id" : "Identifier");
            if (!user.readNotifs.contains(id)) {
                result.put(notif);
            }
        }
        return reply("Notifs", result);
    }

    /** Photos whose Title or OwnerName hold every word of the query, PAGE_SIZE at a time. */
    JSONObject search(String query, String cursor) throws Exception
    {
        List<JSONObject> found = new ArrayList<>();
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (JSONObject photo : searchPhotos) {
            String text = (photo.optString("Title") + " " + photo.optString("OwnerName")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(photo);
            }
        }
        int start;
        try {
            start = Integer.parseInt(cursor);
        } catch (NumberFormatException exception) {
            throw new ApiError(BAD_REQUEST, "Invalid cursor");
        }
        int end = Math.min(found.size(), start + PAGE_SIZE);
        JSONObject reply = reply("Results", new JSONArray(found.subList(Math.min(start, end), end)));
        return end < found.size() ? reply.put("Cursor", String.valueOf(end)) : reply;
    }

    // ---- shares, slideshows, zips, QR login

    /** key, or its "_thumb2.jpg" copy, stored under the account's folder. */
    String storedPhoto(User owner, String key) throws ApiError
    {
        String full = owner.id + "/" + key;
        if (storage.exists(full)) {
            return full;
        }
        String thumb2 = full.replaceAll("\\.jpg$", "") + "_thumb2.jpg";
        if (storage.exists(thumb2)) {
            return thumb2;
        }
        throw new ApiError(NOT_FOUND, "No such photo: " + key);
    }

    String newShare(User owner, String title, JSONArray keys) throws JSONException
    {
        String id = randomId(12);
        shares.put(id, new JSONObject().put("OwnerId", owner.id).put("Title", title).put("Keys", keys));
        return baseUrl + "share/" + id;
    }

    JSONObject createShare(User owner, JSONObject args) throws Exception
    {
        JSONArray photos = need(args.optJSONArray("Photos"), "Photos");
        JSONArray keys = new JSONArray();
        for (int i = 0; i < photos.length(); i++) {
            storedPhoto(owner, photos.getJSONObject(i).getString("Key"));
            keys.put(photos.getJSONObject(i).getString("Key"));
        }
        JSONObject metadata = args.optJSONObject("Metadata");
        String title = metadata == null ? "Photos" : metadata.optString("TITLE", "Photos");
        if (metadata != null && metadata.has("YEAR")) {
            title += " (" + metadata.getInt("YEAR") + ")";
        }
        String url = newShare(owner, title, keys);
        return reply("URL", url).put("HTML", "<a href=\"" + url + "\">" + BackendServer.html(title) + "</a>");
    }

    JSONObject createSlideshow(User user, JSONArray photos) throws Exception
    {
        JSONArray keys = new JSONArray();
        for (int i = 0; i < photos.length(); i++) {
            storedPhoto(user, photos.getString(i) + ".jpg");
            keys.put(photos.getString(i) + ".jpg");
        }
        String url = newShare(user, "Slideshow", keys);
        send("Mail", user.info.optString("UserMail", null), "Your slideshow is ready", url);
        return reply("Status", "OK");
    }

    /** ZipKeys is sent with the token as an argument; the zip is built by BackendServer. */
    JSONObject zipKeys(JSONObject args, String zipId) throws Exception
    {
        User user = me(args.optString("Token", null));
        JSONArray keys = need(args.optJSONArray("Keys"), "Keys");
        JSONArray stored = new JSONArray();
        for (int i = 0; i < keys.length(); i++) {
            stored.put(storedPhoto(user, keys.getString(i)));
        }
        String url = baseUrl + "zip/" + zipId + ".zip";
        send("Mail", args.optString("UserMail", user.info.optString("UserMail", null)), args.optString("Subject", "Your photos"),
                args.optString("HTML", "") + "\n" + url);
        return reply("URL", url).put("Keys", stored);
    }

    JSONObject loginWithQrcode(User user, String codeId) throws Exception
    {
        if (!"".equals(qrCodes.get(codeId))) {
            throw new ApiError(NOT_FOUND, "Unknown or used QR code");
        }
        qrCodes.put(codeId, user.id);
        return reply("Status", "OK");
    }

    /** What a desktop page asks for: a code to show as a QR, then which account's phone read it. */
    synchronized JSONObject newQrCode() throws JSONException
    {
        String id = randomId(16);
        qrCodes.put(id, "");
        return reply("CodeId", id).put("QR", "Dordanor-QR: " + id);
    }

    synchronized JSONObject qrCodeState(String id) throws Exception
    {
        String userId = qrCodes.get(id);
        if (userId == null) {
            throw new ApiError(NOT_FOUND, "Unknown QR code");
        }
        return reply("CodeId", id).putOpt("UserId", userId.isEmpty() ? null : userId);
    }

    // ---- test seeding

    synchronized void seed(JSONObject seed) throws Exception
    {
        JSONArray list = seed.optJSONArray("Coupons");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject coupon = list.getJSONObject(i);
            coupon.put("Code", coupon.getString("Code").toUpperCase(Locale.ROOT));
            coupons.put(coupon.getString("Code"), coupon);
        }
        list = seed.optJSONArray("Purchases");
        for (int i = 0; list != null && i < list.length(); i++) {
            purchases.put(list.getJSONObject(i).getString("orderId"), list.getJSONObject(i));
        }
        addAll(topCards, seed.optJSONArray("TopCards"));
        addAll(notifs, seed.optJSONArray("Notifs"));
        addAll(searchPhotos, seed.optJSONArray("SearchPhotos"));
        JSONObject remote = seed.optJSONObject("RemoteVariables");
        if (remote != null) {
            remoteValues = remote.optJSONObject("Values") != null ? remote.getJSONObject("Values") : new JSONObject();
            remoteEvents = remote.optJSONArray("Events") != null ? remote.getJSONArray("Events") : new JSONArray();
        }
        list = seed.optJSONArray("Users");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject patch = list.getJSONObject(i);
            User user = users.get(patch.getString("UserId"));
            if (user == null) {
                throw new ApiError(NOT_FOUND, "No user " + patch.getString("UserId"));
            }
            user.blocked = patch.optBoolean("Blocked", user.blocked);
            patch.remove("UserId");
            patch.remove("Blocked");
            for (Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.info.put(key, patch.get(key));
            }
        }
    }

    static void addAll(List<JSONObject> to, JSONArray from) throws JSONException
    {
        for (int i = 0; from != null && i < from.length(); i++) {
            to.add(from.getJSONObject(i));
        }
    }

    synchronized JSONObject otp(String phone) throws Exception
    {
        String[] otp = otps.get(formatPhone(phone, null));
        if (otp == null) {
            throw new ApiError(NOT_FOUND, "No code was sent to " + phone);
        }
        return reply("PhoneNumber", formatPhone(phone, null)).put("OTP", otp[0]);
    }

    synchronized JSONObject usersJson() throws JSONException
    {
        JSONArray list = new JSONArray();
        for (User user : users.values()) {
            list.put(userJson(user).put("Blocked", user.blocked).put("LoginMethods", loginMethods(user)).put("PushTokens", new JSONArray(user.pushTokens)));
        }
        return reply("Users", list);
    }

    synchronized JSONObject outboxJson()
    {
        return reply("Messages", new JSONArray(outbox));
    }

    synchronized void reset()
    {
        users.clear(); tokens.clear(); otps.clear(); coupons.clear(); couponUses.clear(); purchases.clear();
        qrCodes.clear(); shares.clear(); topCards.clear(); notifs.clear(); searchPhotos.clear(); outbox.clear();
        remoteValues = new JSONObject();
        remoteEvents = new JSONArray();
    }

    synchronized JSONObject share(String id)
    {
        return shares.get(id);
    }

    // ---- helpers

    /** Mail and SMS aren't sent anywhere: they wait in the outbox that /admin/outbox shows. */
    void send(String kind, String to, String subject, String body)
    {
        try {
            outbox.add(new JSONObject().put("Kind", kind).putOpt("To", to).putOpt("Subject", subject).put("Body", body).put("Time", now()));
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static long now()
    {
        return System.currentTimeMillis() / 1000 - IOS_EPOCH;
    }

    static JSONObject reply(String key, Object value)
    {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static String text(JSONObject args, String key) throws ApiError
    {
        String value = args.optString(key, "");
        if (value.isEmpty()) {
            throw new ApiError(BAD_REQUEST, "Missing " + key);
        }
        return value;
    }

    static <T> T need(T value, String key) throws ApiError
    {
        if (value == null) {
            throw new ApiError(BAD_REQUEST, "Missing " + key);
        }
        return value;
    }

    String randomId(int length)
    {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        return id.toString();
    }

    static String hash(String salt, String password)
    {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
