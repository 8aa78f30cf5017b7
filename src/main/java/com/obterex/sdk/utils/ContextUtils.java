/*
 * Holds the SDK's process-wide static state: the current activity and user, the game id and key,
 * the offline and foreground flags, and the session id with its start and end timestamps.
 * initialize must run first, because it creates the UserInfo object that startSession and both
 * onUserInfoUpdate overloads use without a null check. A session begins with startSession, which
 * stores the uid and builds the id through createSessionId. It ends with endSession, which clears
 * the id so the next startSession builds a fresh one. Request signatures are built from the game
 * id and key kept here.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.proguardkeep.Proguard;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class ContextUtils implements Proguard {
    private static final String LOG_TAG = "ContextUtils";

    /**
     * Keys under which the latest values are written to LocalStorageUtils: server id, level and
     * VIP level on user updates, and game id in initialize.
     */
    public static final String KEY_RECENTLY_SERVERID = "CONTEXT_UTILS_RECENTLY_SERVERID";
    public static final String KEY_RECENTLY_LEVEL = "CONTEXT_UTILS_RECENTLY_LEVEL";
    public static final String KEY_RECENTLY_VIPLEVEL = "CONTEXT_UTILS_RECENTLY_VIPLEVEL";
    public static final String KEY_RECENTLY_USERID = "CONTEXT_UTILS_RECENTLY_USERID";
    public static final String KEY_RECENTLY_GAMEID = "CONTEXT_UTILS_RECENTLY_GAMEID";

    /**
     * Read by DeviceUtils as its Context when no Context is passed, so it must be set through
     * initialize or setCurrentActivity before those helpers run.
     */
    private static Activity currentActivity;
    private static UserInfo currentUser;
    private static String sessionId;
    /**
     * sessionStartTs is set only when createSessionId builds an id, and sessionEndTs only when
     * getSessionLength is called.
     */
    private static long sessionStartTs;
    private static long sessionEndTs;
    private static String externalIp;
    /**
     * Boxed so there are three states: null until setIsAppInForeground is first called, then true
     * or false.
     */
    private static Boolean isAppInForeground;
    private static String gameKey;
    /**
     * Public and mutable, so outside code can change the id that session ids and signatures are
     * built from.
     */
    public static String gameId;
    private static boolean isOffLineMode;
    private static String phantomFpid;

    /**
     * Only the id is cleared; sessionStartTs keeps its old value until the next id is created.
     */
    public static void clearSessionId() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Session ID cleared");
        sessionId = null;
    }

    // Will create a sessionId if one is not already created
    public static void createSessionId() {
        // An existing id is reused, so repeated calls in one session keep the same id and start
        // time; clearSessionId or endSession must run before a new id can be made.
        if(!TextUtils.isEmpty(sessionId)){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:has exist");
            return;
        }
        // Offline with no known uid, the id is keyed on the Android ID instead of the uid.
        if (isOffLineMode &&
                (currentUser == null || TextUtils.isEmpty(currentUser.getUid()))) {
            // %6s left-pads with spaces to six characters, then every space becomes '0': game id
            // "42" gives "000042", longer values are not cut, and a null gameId becomes "00null".
            String formattedGameId = String.format("%6s", gameId).replace(' ', '0');
            String androidId = DeviceUtils.getAndroidId(currentActivity);
            // Same padding to twelve characters; a null Android ID (getAndroidId returns null on
            // failure) becomes "00000000null".
            String formattedAndroidId = String.format("%12s", androidId).replace(' ', '0');

            sessionStartTs = System.currentTimeMillis(); // Session start is set when the session id is created
            // Example: game id "42", id "abc" and start time 1000 give "a000042000000000abc1000".
            sessionId = String.format("a%s%s%d", formattedGameId, formattedAndroidId, sessionStartTs);
        } else if (currentUser != null && currentUser.getUid() != null) {
            // Reached online, or offline with a non-empty uid; an empty uid passes this check and
            // pads to twelve zeros, while a null uid creates no id and sessionId stays null.
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Session id created");
            String formattedGameId = String.format("%6s", gameId).replace(' ', '0');
            String formattedUid = String.format("%12s", currentUser.getUid()).replace(' ', '0');

            sessionStartTs = System.currentTimeMillis(); // Session start is set when the session id is created
            sessionId = String.format("a%s%s%d", formattedGameId, formattedUid, sessionStartTs);
        }
    }

    /**
     * The timestamps are not reset here, so getSessionLength still measures from the last session
     * start.
     */
    public static void endSession() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Session ended");
        externalIp = null; // Reset stored external ip address for next session
        clearSessionId();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    @Deprecated
    public static String getExternalIp() {
        return externalIp;
    }

    public static String getGameId() { return gameId; }

    public static String getGameKey() {
        return gameKey;
    }

    public static boolean getIsAppInForeground() {
        // Not yet set (no onStart or onStop so far) counts as not in the foreground.
        return Boolean.TRUE.equals(isAppInForeground);
    }

    public static String getPhantomFpid() {
        return phantomFpid;
    }

    public static long getSessionEndTs() {
        return sessionEndTs;
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * Each call sets sessionEndTs to the current time as a side effect. Example: start 1000 and
     * now 61000 give 60000 ms. Before any session, sessionStartTs is 0, so the result is the full
     * current epoch time.
     */
    public static long getSessionLength() {
        sessionEndTs = System.currentTimeMillis();
        return sessionEndTs - sessionStartTs;
    }

    public static long getSessionStartTs() { return sessionStartTs; }

    /**
     * Replaces currentUser with a new empty UserInfo, dropping any uid set before, so it has to
     * run before startSession.
     */
    public static void initialize(Activity newActivity, String gameId, String gameKey) {
        currentActivity = newActivity;
        currentUser = new UserInfo();
        ContextUtils.gameId = gameId;
        ContextUtils.gameKey = gameKey;
        LocalStorageUtils.save(KEY_RECENTLY_GAMEID, gameId);
    }

    public static boolean isOffLineMode() {
        return isOffLineMode;
    }

    /**
     * The three parts are joined as "seed:endpoint:body" and hashed with md5 into lowercase hex; a
     * null part formats as "null", and md5 returns null on failure.
     */
    public static String makeSignature(String seedString, String endPoint, String body) {
        return DeviceUtils.md5(String.format("%s:%s:%s", seedString, endPoint, body));
    }

    /**
     * Pairs are joined as key=value with '&', in the map's own iteration order and without
     * escaping, so the map type the caller passes decides the signed order.
     */
    public static String makeSignatureV3(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue());
        }
        try{
            // The HMAC key is the game key from initialize, so this needs initialize to have run.
            String basedata = DeviceUtils.encryptHmacSha256(builder.toString(), ContextUtils.getGameKey());
            // The result has the form "FP " + game id + ":" + digest, for example "FP 42:"
            // followed by the Base64 digest.
            return String.format("%s%s:%s", "FP ", ContextUtils.getGameId(), basedata);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // On failure the stack trace is printed and null is returned, so callers must handle a
            // missing signature.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null argument only logs. Otherwise the values are copied into the existing currentUser,
     * and the stored recent server id, level and VIP level are read back from currentUser after
     * that update.
     */
    public static void onUserInfoUpdate(UserInfo userInfo) {
        if(userInfo != null){
            currentUser.update(userInfo.getGameServerId(), userInfo.getGameUserId(), userInfo.getGameUserName(), userInfo.getLevel(), userInfo.getVipLevel(), userInfo.isPaidUser());
            LocalStorageUtils.save(KEY_RECENTLY_SERVERID, currentUser.getGameServerId());
            LocalStorageUtils.save(KEY_RECENTLY_LEVEL, currentUser.getLevel());
            LocalStorageUtils.save(KEY_RECENTLY_VIPLEVEL, currentUser.getVipLevel());
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User information updated");
    }

    @Deprecated
    public static void onUserInfoUpdate(final Map<String, String> userInfo) {
        // A missing key gives null; null values still go to update but are not saved, so stored
        // recent values survive a partial map.
        String serverId = userInfo.get("serverId");
        String uid = userInfo.get("gameUserId");
        String name = userInfo.get("userName");
        String level = userInfo.get("userLevel");
        String vipLevel = userInfo.get("userVipLevel");
        // Only the exact lowercase string "true" marks a paid user; a missing key means not paid.
        boolean isPaidUser = userInfo.containsKey("isPaidUser") && userInfo.get("isPaidUser").equals("true");

        if(serverId != null){
            LocalStorageUtils.save(KEY_RECENTLY_SERVERID, serverId);
        }
        if(level != null){
            LocalStorageUtils.save(KEY_RECENTLY_LEVEL, level);
        }
        if(vipLevel != null){
            LocalStorageUtils.save(KEY_RECENTLY_VIPLEVEL, vipLevel);
        }
        currentUser.update(serverId, uid, name, level, vipLevel, isPaidUser);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User information updated");
    }

    public static void setCurrentActivity(Activity newActivity) {
        currentActivity = newActivity;
    }

    public static void setCurrentUser(UserInfo info) {
        currentUser = info;
    }

    @Deprecated
    public static void setExternalIp(String ip) {
        externalIp = ip;
    }

    public static void setIsAppInForeground(boolean isForeground) {
        isAppInForeground = isForeground;
    }

    public static void setIsOffLineMode(boolean status) {
        isOffLineMode = status;
    }

    public static void setPhantomFpid(String fpid) {
        phantomFpid = fpid;
    }

    // Sets the uid of the current user and creates a session id for it, since the session id depends on the uid.
    public static void startSession(String uid) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Session started");
        // Needs initialize or setCurrentUser to have set currentUser. Because createSessionId
        // keeps an existing id, a new uid changes the id only after endSession or clearSessionId.
        currentUser.setUid(uid);
        createSessionId();
    }
}
