/*
 * Holds the one account session the SDK works with, from restoring it at class load to rebuilding
 * it after each login or bind response. Its state moves between Closed, Opened and Active, and
 * only an Active session is written back to local storage. login and bindAccount both send
 * AccountApi.login and, on success, either report a conflict with the current account or clear the
 * shared instance, refill it from the request and the response, save it and record its creation
 * time. checkSession and validateSession test the stored session and report through
 * CGAccount.notifySessionState, while the login paths report through CGAccount's notify methods or
 * a tryBind callback.
 */
package com.caltanix.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable because saveSession hands the whole object to
 * LocalStorageUtils.writeObject, and the static block reads it back under the same key.
 */
public class CGSession implements Serializable {
    /**
     * Storage key for the serialized session; clearSession wipes it, and the static initializer
     * reads it.
     */
    private static final String KEY_SESSION = "session";
    /**
     * Used both as the key read from login responses and as the local storage key for the cached
     * creation-time record.
     */
    private static final String KEY_UID_CREATE_TS = "created_ts";
    private static final String KEY_IS_NEW_USER = "is_new";
    /**
     * Must stay fixed so that sessions written earlier by saveSession still deserialize as this
     * class; a new value would send the static initializer down the reflection path or leave the
     * session empty.
     */
    private static final long serialVersionUID = 7421096634182621219L;
    private static final String LOG_TAG = CGSession.class.getSimpleName();

    /**
     * Shared by every callback in this class, so all session log lines use the same "account"
     * category and class tag.
     */
    private static CGLogUtil mLogUtil = new CGLogUtil("account", LOG_TAG);

    /**
     * Closed means no session data, Opened means session data exists but is not currently valid,
     * and Active means it passed login or validation; isOpen is true for Opened and Active.
     */
    private enum State {
        Closed, Opened, Active
    }

    /**
     * fpid and sessionKey together identify a usable session; the static initializer treats the
     * session as cached only when both are non-empty.
     */
    private String fpid;
    private String sessionKey;
    private String email;
    private String snsPlatform;
    /**
     * Holds the platform_id from the login request as given; handleSocialLogin compares it with
     * "platform:uid", and toJsonString writes only the part after the colon.
     */
    private String snsId;
    private String snsName;
    private String snsAccessToken;
    private long firstLoginMillis;

    /**
     * Expiry in seconds since the epoch, computed as the current time in seconds plus the server's
     * lifetime; 0 means unknown, which validateSession treats as invalid.
     */
    private long expireOn;
    /**
     * True only for a restored session that has both fpid and sessionKey; clearSession resets it.
     */
    private boolean isFromCache = false;
    private CGAccountType accountType;
    private State state = State.Closed;

    /**
     * Single shared session; every callback writes into this object, so there is never more than
     * one session at a time.
     */
    private static CGSession instance;

    /**
     * Never returns null once the class is initialized, because the static block creates an empty
     * session when nothing can be restored.
     */
    public static CGSession getInstance() {
        return instance;
    }

    static {
        //restore previous session from local storage
        Object stored = LocalStorageUtils.readObject(ContextUtils.getCurrentActivity(), KEY_SESSION);
        // Needs the current activity for storage access at class load; with nothing stored, the
        // code falls through to the empty-session case below.
        if (stored != null) {
            // A stored object of this exact class is used directly as the instance, fields and
            // state included, and the block further down then recomputes isFromCache and state.
            if (stored instanceof CGSession) {
                instance = (CGSession)LocalStorageUtils.readObject(ContextUtils.getCurrentActivity(), KEY_SESSION);
            } else {
                // stored object of another class: rebuild the session from its toJsonString output
                try {
                    // Reflection call on the stored object; if that object has no toJsonString
                    // method the exception is caught below, instance stays null and an empty
                    // session is made instead.
                    String oldSession = (String)ReflectionUtils.invokeInstanceMethod(stored, "toJsonString", new Class<?>[] {});
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "oldSession:" + withoutSecrets(oldSession));
                    // The instance is assigned before any key is parsed, so a JSONException
                    // further down leaves it non-null but holding only the fields read so far.
                    instance = new CGSession();
                    JSONObject oldSessionJson = new JSONObject(oldSession);
                    if (oldSessionJson.has("expire_on")) {
                        // Read with getInt, so the stored expire_on must fit in an int; a missing
                        // key leaves expireOn at 0.
                        instance.expireOn = oldSessionJson.getInt("expire_on");
                    }
                    // account_type, fpid and session_key are required: getString throws when any
                    // of them is missing, and the catch below keeps whatever was already set.
                    String accountTypeName = oldSessionJson.getString("account_type");
                    instance.accountType = CGAccountType.fromString(accountTypeName);
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "oldSession:" + accountTypeName);
                    instance.fpid = oldSessionJson.getString("fpid");
                    instance.sessionKey = oldSessionJson.getString("session_key");
                    if (oldSessionJson.has("email")) {
                        instance.email = oldSessionJson.getString("email");
                    }
                    if (oldSessionJson.has("sns_id")) {
                        instance.snsId = oldSessionJson.getString("sns_id");
                    }
                    if (oldSessionJson.has("sns_platform")) {
                        instance.snsPlatform = oldSessionJson.getString("sns_platform");
                    }
                    if (oldSessionJson.has("sns_name")) {
                        instance.snsName = oldSessionJson.getString("sns_name");
                    }
                    if (oldSessionJson.has("sns_access_token")) {
                        instance.snsAccessToken = oldSessionJson.getString("sns_access_token");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Guarantees getInstance never returns null; a fresh session stays Closed with every field
        // null.
        if (instance == null) {
            instance = new CGSession();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "instance =null");
        } else {

            // Example: a restored session with fpid "a" but an empty sessionKey gets isFromCache
            // false and state Closed, while one with both values becomes Active without a server
            // check.
            if (TextUtils.isEmpty(instance.fpid) || TextUtils.isEmpty(instance.sessionKey)) {
                instance.isFromCache = false;
            } else {
                instance.isFromCache = true;
            }
            instance.state = instance.isFromCache ? State.Active : State.Closed;
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "instance !=null " + instance.isFromCache + ";;;" + instance.state);
        }
    }

    /**
     * Private so that instances come only from the static initializer or from deserialization.
     */
    private CGSession() {
    }

    // returns the JSON text with session keys and access tokens masked, for logging
    private static String withoutSecrets(String json) {
        // Null passes through unchanged, so the log line that uses it prints the text "null".
        if (json == null) {
            return null;
        }
        try {
            // Works on a parsed copy and only replaces top-level keys. Example:
            // {"fpid":"a","session_key":"k"} becomes {"fpid":"a","session_key":"***"}, and nested
            // objects are left as they are.
            JSONObject copy = new JSONObject(json);
            for (String key : new String[] {"session_key", "access_token", "sns_access_token"}) {
                if (copy.has(key)) {
                    copy.put(key, "***");
                }
            }
            return copy.toString();
        } catch (JSONException e) {
            // Text that does not parse as a JSON object is returned as it was given.
            return json;
        }
    }

    /**
     * Sends check_session with the current sessionKey and returns at once; the outcome reaches
     * CGAccount through notifySessionState from the callback, which also updates state and
     * expireOn.
     */
    private void checkSession() {
        Map<String, String> params = new HashMap<>();
        params.put("method", "check_session");
        params.put("session_key", sessionKey);

        AccountApi.request(params, true, new AccountApi.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("checkSessionToNet")
                        .eTag("check_session")
                        .eventParams(accountType != null ? accountType.getSocialType() : null)
                        .logs("session check：" + json.toString())
                        .build());
                try {
                    // The response must carry the same fpid as this session; a missing or
                    // different fpid falls through to clearSession and a false notification.
                    if (json.has("fpid") && fpid.equals(json.getString("fpid"))) {
                        // Example: a current time of 1,000,000,000,000 ms and expire_in 3600 give
                        // expireOn 1,000,000,000 + 3600 = 1,000,003,600 seconds.
                        expireOn = System.currentTimeMillis() / 1000 + json.getLong("expire_in");
                        // For social accounts a valid server session is not enough: the social
                        // module is also asked, through CGSdk.callApi by name, whether the
                        // provider login still holds.
                        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                            Bundle params = new Bundle();
                            params.putString("social_type", accountType.getSocialType());

                            boolean result = (Boolean) CGSdk.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, params);
                            // The early returns keep the fall-through code below from also marking
                            // the session Active or clearing it.
                            if (result) {
                                state = State.Active;
                                CGAccount.getInstance().notifySessionState(true);
                                return;
                            } else {
                                // Opened keeps the session data but makes isActive false; the app
                                // then either switches to the bound account or is told that the
                                // session is invalid.
                                state = State.Opened;
                                if (CGAccount.getInstance().isEnableSwitchToBoundAccount()) {
                                    CGAccount.getInstance().switchToBoundAccount();
                                } else {
                                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d)
                                            .methodName("checkSessionToNet")
                                            .eTag("check_session")
                                            .eventParams(accountType != null ? accountType.getSocialType() : null)
                                            .logs("Social session expired")
                                            .build());
                                    CGAccount.getInstance().notifySessionState(false);
                                }
                                return;
                            }
                        }
                        // Non-social accounts with a matching fpid only need the server check to
                        // become Active.
                        state = State.Active;
                        CGAccount.getInstance().notifySessionState(true);
                        return;
                    }
                    clearSession();
                    CGAccount.getInstance().notifySessionState(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    state = State.Opened;
                    clearSession();
                    CGAccount.getInstance().notifySessionState(false);
                }
            }

            @Override
            public void onError(CGError error) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("checkSessionToNet")
                        .eTag("check_session")
                        .errorCode(error.getErrCode())
                        .logs("session check error：" + error.toJsonString())
                        .build());
                // A network error keeps every field, so a later validateSession can retry, but
                // isActive becomes false and saveSession will not write.
                state = State.Opened;
                CGAccount.getInstance().notifySessionState(false);
            }
        });
    }

    /**
     * Wipes both the stored session and the cached account email, then resets every field and the
     * state to Closed; the stored created_ts record is left in place.
     */
    protected void clearSession() {
        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), KEY_SESSION);
        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "account_email");
        fpid = null;
        sessionKey = null;
        expireOn = 0;
        email = null;
        accountType = null;
        snsPlatform = null;
        snsId = null;
        snsName = null;
        snsAccessToken = null;
        isFromCache = false;
        state = State.Closed;
    }

    /**
     * handleSocialLogin, deactive and toJsonString all read accountType, so it must be set before
     * they run.
     */
    protected void setAccountType(CGAccountType type) {
        accountType = type;
    }

    /**
     * isActive and fpidBefore are taken before the request because the callback changes the
     * session: isActive decides whether success is reported as a login or as a bind, and
     * fpidBefore detects a conflict.
     */
    protected void login(final CGAccountType type, final Map<String, String> params) {
        final boolean isActive = isActive();
        final String fpidBefore = fpid;

        AccountApi.login(params, new AccountApi.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject referral = new JSONObject(params);
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("authenticate")
                        .eTag("account-login-callback")
                        .eventParams(withoutSecrets(referral.toString()))
                        .currentState("success")
                        .logs("[caltanix] login:" + withoutSecrets(json.toString()))
                        .build());
                try {
                    // Conflict case: with an Active session, a response fpid that differs from the
                    // current one means the credentials belong to another account. Example:
                    // current fpid "A" and response fpid "B" give an error, and the session keeps
                    // "A".
                    if ((isActive && json.has("fpid")) && !fpidBefore.equals(json.getString("fpid"))) {
                        if (type.getGroup().equals(CGAccountType.Group.Social)) {
                            Bundle params = new Bundle();
                            params.putString("social_type", type.getSocialType());

                            CGSdk.callApi("Social.logout", new Class[]{Bundle.class}, params);
                        }
                        JSONObject errorExtra = new JSONObject();
                        // The error extra is a JSON object holding the requested platform_id and
                        // the fpid it is already bound to, either of which may be absent.
                        if (params.containsKey("platform_id")) {
                            errorExtra.put("platform_id", params.get("platform_id"));
                        }
                        if (!TextUtils.isEmpty(json.getString("fpid"))) {
                            errorExtra.put("bound_id", json.getString("fpid"));
                        }
                        CGError err;
                        // Facebook, Naver and Google get their own error constants; every other
                        // type gets the generic one.
                        switch (type) {
                            case Facebook:
                                err = CGError.FacebookAccountBoundToOther;
                                break;
                            case Naver:
                                err = CGError.NaverAccountBoundToOther;
                                break;
                            case Google:
                                err = CGError.GoogleAccountBoundToOther;
                                break;
                            default:
                                err = CGError.AccountBoundToOther;
                                break;
                        }
                        err.setExtra(errorExtra.toString());
                        CGAccount.getInstance().notifyError(err);
                    } else {
                        // The session is rebuilt from scratch: clearSession runs first, so a
                        // JSONException further down leaves the old session cleared, both in
                        // memory and in storage.
                        clearSession();
                        instance.accountType = type;

                        String cgSdkAccountBind = null;
                        // Social logins take their identity fields from the request parameters,
                        // email logins take the email from the request, and cgSdkAccountBind names
                        // the binding passed on to the current user record.
                        if (type.getGroup().equals(CGAccountType.Group.Social)) {
                            snsPlatform = type.name();
                            snsId = params.get("platform_id");
                            snsName = params.get("platform_name");
                            snsAccessToken = params.get("access_token");
                            email = params.get("platform_email");
                            cgSdkAccountBind = params.get("social_type");
                        } else if (type.getGroup().equals(CGAccountType.Group.Email)) {
                            email = params.get("email");
                            cgSdkAccountBind = "email";
                        } else if ((type.getGroup().equals(CGAccountType.Group.Express) || type.getGroup().equals(CGAccountType.Group.Platform)) && json.has("email") && !json.isNull("email")) {
                            instance.accountType = CGAccountType.Email;
                            email = json.getString("email");
                            cgSdkAccountBind = "email";
                        }
                        // fpid, session_key and session_expire_in are required in the response;
                        // getString and getLong throw JSONException when any of them is missing.
                        instance.fpid = json.getString("fpid");
                        instance.sessionKey = json.getString("session_key");
                        instance.expireOn = System.currentTimeMillis() / 1000 + json.getLong("session_expire_in");
                        // The state must be Active before saveSession, which writes only active
                        // sessions.
                        instance.state = State.Active;
                        // The response email is cached on its own under "account_email", and wiped
                        // when the response has none, so the cache always matches the latest
                        // login.
                        if (json.has("email") && !json.isNull("email")) {
                            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "account_email", json.getString("email"));
                        } else {
                            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "account_email");
                        }

                        saveSession();
                        // created_ts arrives as seconds in a string; absent or "0" skips the
                        // update. Example: "1500" is stored as 1500 * 1000 = 1,500,000 ms together
                        // with the fpid.
                        if (json.has(KEY_UID_CREATE_TS) && !"0".equals(json.getString(KEY_UID_CREATE_TS))) {
                            ContextUtils.getCurrentUser().update(cgSdkAccountBind, snsId, email, json.getString(KEY_UID_CREATE_TS));
                            instance.firstLoginMillis = Long.parseLong(json.getString(KEY_UID_CREATE_TS), 10) * 1000;

                            JSONObject cachedCreateTs = new JSONObject();
                            cachedCreateTs.put("fpid", instance.fpid);
                            cachedCreateTs.put(KEY_UID_CREATE_TS, Long.parseLong(json.getString(KEY_UID_CREATE_TS), 10) * 1000);
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("created_ts:" + cachedCreateTs.toString())
                                    .build());
                            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_UID_CREATE_TS, cachedCreateTs.toString());
                        }

                        // This local fpid shadows the field, though both hold the same response
                        // value at this point.
                        String fpid = json.getString("fpid");
                        if (json.has(KEY_IS_NEW_USER) && json.getBoolean(KEY_IS_NEW_USER)) {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-login-callback")
                                    .eventParams(type.getSocialType())
                                    .currentState("success")
                                    .logs("new_user fpid" + fpid)
                                    .build());
                            CGSdk.logNewUser(fpid);
                        } else {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-login-callback")
                                    .eventParams(type.getSocialType())
                                    .currentState("success")
                                    .logs("not new_user fpid" + fpid)
                                    .build());
                        }
                        // Uses the state captured before the request: no earlier Active session
                        // means a login, otherwise the new account is reported as bound.
                        if (!isActive) {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-login-callback")
                                    .eventParams(type.getSocialType())
                                    .currentState("success")
                                    .logs("login success session:" + withoutSecrets(instance.toJsonString()))
                                    .build());
                            CGAccount.getInstance().notifyLogin(instance);
                        } else {
                            CGAccount.getInstance().notifyBind(instance);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .methodName("authenticate")
                            .eTag("account-login-callback")
                            .eventParams(type.getSocialType())
                            .currentState("fail")
                            .logs("onLoginError error ： " + e.getMessage())
                            .build());
                    // Parse failures go to the same listener the success would have used, split by
                    // the earlier state.
                    if (!isActive) {
                        CGAccount.getInstance().notifyLoginError(CGError.FailedToParseAccountResponse);
                    } else {
                        CGAccount.getInstance().notifyError(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-login-callback")
                        .eventParams(type.getSocialType())
                        .currentState("fail")
                        .logs("login error:" + error.toJsonString())
                        .build());
                // Network errors follow the same split: notifyLoginError when there was no Active
                // session, notifyError otherwise.
                if (!isActive) {
                    CGAccount.getInstance().notifyLoginError(error);
                } else {
                    CGAccount.getInstance().notifyError(error);
                }
            }
        });
    }

    /**
     * Sends the same login request as login, but results go to the tryBind callback. With offLine
     * set, the response always replaces the current session after logging the user out, and no
     * conflict check is made.
     */
    protected void bindAccount(final CGAccountType accountType, Map<String, String> params, CGAccount.tryBind callback, boolean offLine) {
        final boolean isActive = isActive();
        final String fpidBefore = fpid;
        // requestBind is the caller's own map, so the fpid written into it in the conflict branch
        // is visible to the caller after tryBindError.
        final Map<String, String> requestBind = params;

        AccountApi.login(params, new AccountApi.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs("[caltanix] login:" + withoutSecrets(json.toString()))
                        .build());
                try {
                    if (offLine) {
                        // The user logout event is recorded before clearSession, while the old
                        // session still exists.
                        CGSdk.logUserLogout();
                        clearSession();
                        instance.accountType = accountType;
                        String cgSdkAccountBind = null;
                        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                            snsPlatform = accountType.name();
                            snsId = requestBind.get("platform_id");
                            snsName = requestBind.get("platform_name");
                            snsAccessToken = requestBind.get("access_token");
                            email = requestBind.get("platform_email");
                            cgSdkAccountBind = requestBind.get("social_type");
                        } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
                            email = requestBind.get("email");
                            cgSdkAccountBind = "email";
                        } else if (accountType.getGroup().equals(CGAccountType.Group.Express) && json.has("email") && !json.isNull("email")) {
                            instance.accountType = CGAccountType.Email;
                            email = json.getString("email");
                            cgSdkAccountBind = "email";
                        }
                        instance.fpid = json.getString("fpid");
                        instance.sessionKey = json.getString("session_key");
                        instance.expireOn = System.currentTimeMillis() / 1000 + json.getLong("session_expire_in");
                        instance.state = State.Active;
                        if (json.has("email") && !json.isNull("email")) {
                            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "account_email", json.getString("email"));
                        } else {
                            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "account_email");
                        }

                        saveSession();
                        if (json.has(KEY_UID_CREATE_TS) && !"0".equals(json.getString(KEY_UID_CREATE_TS))) {
                            ContextUtils.getCurrentUser().update(cgSdkAccountBind, snsId, email, json.getString(KEY_UID_CREATE_TS));
                            instance.firstLoginMillis = Long.parseLong(json.getString(KEY_UID_CREATE_TS), 10) * 1000;

                            JSONObject cachedCreateTs = new JSONObject();
                            cachedCreateTs.put("fpid", instance.fpid);
                            cachedCreateTs.put(KEY_UID_CREATE_TS, Long.parseLong(json.getString(KEY_UID_CREATE_TS), 10) * 1000);
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("created_ts:" + cachedCreateTs.toString())
                                    .build());
                            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_UID_CREATE_TS, cachedCreateTs.toString());
                        }

                        String fpid = json.getString("fpid");
                        if (json.has(KEY_IS_NEW_USER) && json.getBoolean(KEY_IS_NEW_USER)) {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-bind-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("new_user fpid :" + fpid)
                                    .build());
                            CGSdk.logNewUser(fpid);
                        } else {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-bind-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("not new_user fpid :" + fpid)
                                    .build());
                        }
                        callback.tryBindSuccess(instance);
                    } else if ((isActive && json.has("fpid")) && !fpidBefore.equals(json.getString("fpid"))) {

                        // The social provider is logged out only when no callback was given.
                        if (accountType.getGroup().equals(CGAccountType.Group.Social) && callback == null) {
                            Bundle params = new Bundle();
                            params.putString("social_type", accountType.getSocialType());

                            CGSdk.callApi("Social.logout", new Class[]{Bundle.class}, params);
                        }

                        // Here the error extra is only the raw platform_id string, or null, and
                        // not a JSON object as in login.
                        String errorExtra = null;
                        if (params.containsKey("platform_id")) {
                            errorExtra = params.get("platform_id");
                        }
                        CGError err;
                        // Twitter shares the Google error constant, and every other type not
                        // listed gets the generic one.
                        switch (accountType) {
                            case Facebook:
                                err = CGError.FacebookAccountBoundToOther;
                                break;
                            case Naver:
                                err = CGError.NaverAccountBoundToOther;
                                break;
                            case Google:
                            case Twitter:
                                err = CGError.GoogleAccountBoundToOther;
                                break;
                            default:
                                err = CGError.AccountBoundToOther;
                                break;
                        }
                        err.setExtra(errorExtra);
                        if (json.getString("fpid") != null)
                            requestBind.put("fpid", json.getString("fpid"));
                        else
                            requestBind.put("fpid", "");
                        // Without a callback, the conflict goes to CGAccount as in login.
                        if (callback != null) {
                            callback.tryBindError(err);
                        } else {
                            CGAccount.getInstance().notifyError(err);
                        }
                    } else {
                        clearSession();
                        instance.accountType = accountType;

                        String cgSdkAccountBind = null;
                        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                            snsPlatform = accountType.name();
                            snsId = params.get("platform_id");
                            snsName = params.get("platform_name");
                            snsAccessToken = params.get("access_token");
                            email = params.get("platform_email");
                            cgSdkAccountBind = params.get("social_type");
                        } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
                            email = params.get("email");
                            cgSdkAccountBind = "email";
                        } else if (accountType.getGroup().equals(CGAccountType.Group.Express) && json.has("email") && !json.isNull("email")) {
                            instance.accountType = CGAccountType.Email;
                            email = json.getString("email");
                            cgSdkAccountBind = "email";
                        }
                        instance.fpid = json.getString("fpid");
                        instance.sessionKey = json.getString("session_key");
                        instance.expireOn = System.currentTimeMillis() / 1000 + json.getLong("session_expire_in");
                        instance.state = State.Active;
                        if (json.has("email") && !json.isNull("email")) {
                            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "account_email", json.getString("email"));
                        } else {
                            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "account_email");
                        }

                        saveSession();
                        if (json.has(KEY_UID_CREATE_TS) && !"0".equals(json.getString(KEY_UID_CREATE_TS))) {
                            ContextUtils.getCurrentUser().update(cgSdkAccountBind, snsId, email, json.getString(KEY_UID_CREATE_TS));
                            instance.firstLoginMillis = Long.parseLong(json.getString(KEY_UID_CREATE_TS), 10) * 1000;

                            JSONObject cachedCreateTs = new JSONObject();
                            cachedCreateTs.put("fpid", instance.fpid);
                            cachedCreateTs.put(KEY_UID_CREATE_TS, Long.parseLong(json.getString(KEY_UID_CREATE_TS), 10) * 1000);
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("created_ts:" + cachedCreateTs.toString())
                                    .build());
                            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_UID_CREATE_TS, cachedCreateTs.toString());
                        }

                        String fpid = json.getString("fpid");
                        if (json.has(KEY_IS_NEW_USER) && json.getBoolean(KEY_IS_NEW_USER)) {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-bind-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("new_user fpid :" + fpid)
                                    .build());
                            CGSdk.logNewUser(fpid);
                        } else {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-bind-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("not new_user fpid :" + fpid)
                                    .build());
                        }
                        // Success goes to the callback with the shared instance instead of through
                        // CGAccount.
                        callback.tryBindSuccess(instance);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("authenticate")
                            .eTag("account-bind-callback")
                            .eventParams(accountType.getSocialType())
                            .currentState("fail")
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .logs("onLoginError error  =" + e.getMessage())
                            .build());
                    if (isActive) {
                        callback.tryBindError(CGError.FailedToParseAccountResponse);
                    } else {
                        callback.tryBindError(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("fail")
                        .errorCode(error.getErrCode())
                        .logs("login error:" + error.toJsonString())
                        .build());
                // Network errors go to the callback whatever the session state.
                callback.tryBindError(error);
            }
        });
    }

    /**
     * Updates email and name only when the provider user matches the stored snsId, formed as
     * "platform:uid". Example: platform "p" and uid "42" must equal snsId "p:42". Changes stay in
     * memory until the next saveSession.
     */
    protected void handleSocialLogin(JSONObject user) {
        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("login")
                .eTag("account-login-callback")
                .eventParams(accountType.getSocialType())
                .currentState("success")
                .logs("Social Login Success user.toJson = " + user.toString())
                .build());
        try {
            // accountType must be set here; a user without "uid" throws JSONException, which is
            // only logged.
            String id = String.format("%s:%s", accountType.getSocialPlatform(), user.getString("uid"));
            if (id.equals(this.snsId)) {
                if (user.has("email")) {
                    this.email = user.getString("email");
                }
                if (user.has("name")) {
                    this.snsName = user.getString("name");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("login")
                    .eTag("account-login-callback")
                    .eventParams(accountType.getSocialType())
                    .currentState("fail")
                    .errorCode(CGError.ErrorUnspecific.getErrCode())
                    .logs("Social Login error ： " + e.getMessage())
                    .build());
        }
    }

    /**
     * Active is the only state in which saveSession writes and in which login reports a bind
     * instead of a login.
     */
    protected boolean isActive() {
        return state.equals(State.Active);
    }

    /**
     * Also true for Opened, a session that holds data but failed validation.
     */
    protected boolean isOpen() {
        return !state.equals(State.Closed);
    }

    /**
     * Only a non-positive expireOn is rejected locally; an expiry in the past still goes to the
     * server check, or is reported from the current state when checking is disabled.
     */
    protected void validateSession() {
        if (expireOn <= 0) {
            state = State.Opened;
            CGAccount.getInstance().notifySessionState(false);

            return;
        }
        // With checking enabled the answer comes later from the checkSession callback; otherwise
        // it is reported at once from the current state.
        if (CGAccount.getInstance().isEnableCheckSession()) {
            checkSession();
        } else {
            CGAccount.getInstance().notifySessionState(isActive());
        }
    }

    /**
     * Requires accountType to be set. Social accounts are logged out of the provider first;
     * clearSession then leaves the state Closed.
     */
    public void deactive() {
        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            Bundle params = new Bundle();
            params.putString("social_type", accountType.getSocialType());

            CGSdk.callApi("Social.logout", new Class[]{Bundle.class}, params);
        }
        state = State.Opened;

        clearSession();
    }

    /**
     * Does nothing unless Active, so an Opened or Closed session never replaces the stored copy.
     */
    protected void saveSession() {
        if (isActive()) {
            LocalStorageUtils.writeObject(ContextUtils.getCurrentActivity(), KEY_SESSION, this);
        }
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public String getEmail() {
        return email;
    }

    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }

    public String getFpid() {
        return fpid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getSnsAccessToken() {
        return snsAccessToken;
    }

    /**
     * Returns the platform_id exactly as the login request gave it, which may include the
     * "platform:" prefix that toJsonString removes.
     */
    public String getSnsId() {
        return snsId;
    }

    public String getSnsName() {
        return snsName;
    }

    public String getSnsPlatform() {
        return snsPlatform;
    }

    /**
     * The session is cleared before CGAccount is told about the logout, so listeners see an empty
     * session.
     */
    public void logout() {
        deactive();
        CGAccount.getInstance().onLogout();
    }

    /**
     * These setters change only the in-memory session; storage is updated at the next saveSession.
     */
    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    /**
     * Its keys match the ones the static initializer reads when it rebuilds a session. Requires
     * accountType to be set, and org.json drops keys whose value is null.
     */
    public String toJsonString() {
        try {
            JSONObject object = new JSONObject();
            object.put("fpid", this.fpid);
            object.put("session_key", this.sessionKey);
            object.put("email", this.email);
            object.put("expire_on", this.expireOn);
            object.put("account_type", accountType.name());

            object.put("sns_platform", this.snsPlatform);
            if (this.snsId != null) {
                // Keeps the part after the first colon. Example: "p:42" is written as "42",
                // "a:b:c" as "b", and an id with no colon as it is.
                String[] parts = this.snsId.split(":");
                object.put("sns_id", parts.length > 1 ? parts[1] : this.snsId);
            }
            object.put("sns_name", this.snsName);
            if (this.snsAccessToken != null) {
                object.put("sns_access_token", this.snsAccessToken);
            }
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        // expires prints expireOn in seconds, or 0 when there is no expiry.
        return String.format("{fpid=%s, session_key=%s, expires=%d}", this.fpid, this.sessionKey, this.expireOn);
    }

}
