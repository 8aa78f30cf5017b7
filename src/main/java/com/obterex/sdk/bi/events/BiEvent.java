/*
 * Builds one BI analytics event when it is constructed. The constructor reads the current activity
 * and user. It then fills a top-level attributes object (event name, app id, timestamp, session,
 * user) and a properties object (device, game state, install time, optional ad ids). trace()
 * either hands the finished event to ObterexBi or, in offline mode without network or a logged-in
 * user, serializes it with toString() and saves it to the local database. A "new_user" event also
 * emits a RUM trace carrying the install timestamp found for that user.
 */
package com.obterex.sdk.bi.events;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.BiEventQueue;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.biException.UnRunSessionStartExcption;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: BiEvent describe a base Bi event
 */
public class BiEvent {

    private static final String LOG_TAG = "a";
    protected EventTag eventTag;
    protected JSONObject attributes;
    protected JSONObject properties;
    protected String eventName;
    /**
     * Holds the ts chosen in fillInAttributes and becomes the database row timestamp in trace().
     * It stays 0 if filling throws before setTimestamp runs.
     */
    private long timestamp = 0L;


    /**
     * Runs first in the constructor. ts comes from the app-live time, with the wall clock used
     * when that is not positive. It is stored as a string in attributes and as a long in the
     * timestamp field. user_id is left out when the id is null or empty.
     */
    private void fillInAttributes(final String userId) throws JSONException {
        attributes.put("event", eventName);
        attributes.put("app_id", BiEventQueue.getAppId());
        attributes.put("data_version", BiEventQueue.getSdkKey());
        long tms = SystemUtil.getAppLiveTime();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                "bi ts :" + tms);
        // For example, if getAppLiveTime returns 0, ts becomes System.currentTimeMillis() at
        // construction.
        if (tms <= 0) {
            tms = System.currentTimeMillis();
        }
        attributes.put("ts", String.valueOf(tms));
        setTimestamp(tms);
        attributes.put("session_id", ContextUtils.getSessionId());
        if (!TextUtils.isEmpty(userId)) {
            attributes.put("user_id", userId);
        }
    }

    /**
     * Fills the event properties.
     *
     * @return the stored creation timestamp of the current user, or 0 when none matched
     */
    private long fillInProperties(final Activity context, final String userId, final String gameServerId,
                                  final String level, final String vipLevel, String gameUserId,
                                  final String appVersion) throws JSONException {
        properties.put("android_id", DeviceUtils.getAndroidId(context));

        properties.put("device", DeviceUtils.getDeviceName());
        properties.put("sdk_version", ObterexSdk.getSdkVersion());
        //inject data_from to mark datatype
        properties.put("data_from", "android_phone");

        // google adid
        String gaid = ObterexBi.getInstance().getGooglePlayAdId();
        if (!TextUtils.isEmpty(gaid)) {
            properties.put("gaid", gaid);
        }


        // Only a null argument triggers the fallback to the last stored server id. If nothing is
        // stored either, the key is absent. Level and VIP level below follow the same rule.
        if (gameServerId != null) {
            properties.put("gameserver_id", gameServerId);
        } else {
            String lastServerId = LocalStorageUtils.retrieve(
                    "CONTEXT_UTILS_RECENTLY_SERVERID", null);
            if (lastServerId != null) {
                properties.put("gameserver_id", lastServerId);
            }
        }

        if (level != null) {
            properties.put("level", level);
        } else {
            String lastLevel = LocalStorageUtils.retrieve(
                    "CONTEXT_UTILS_RECENTLY_LEVEL", null);
            if (lastLevel != null) {
                properties.put("level", lastLevel);
            }
        }

        if (vipLevel != null) {
            properties.put("vip_level", vipLevel);
        } else {
            String lastVipLevel = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_VIPLEVEL", null);
            if (lastVipLevel != null) {
                properties.put("vip_level", lastVipLevel);
            }
        }

        properties.put("app_version", appVersion);
        properties.put("os", DeviceUtils.getOsName());
        properties.put("os_version", DeviceUtils.getOsVersion());
        properties.put("ip", ContextUtils.getExternalIp());
        // A game-set language code takes precedence over the runtime language.
        if (ObterexSdk.gameLanguageCode == null) {
        	properties.put("lang", RuntimeConstantsUtils.getLanguageCode());
		} else {
			properties.put("lang", ObterexSdk.gameLanguageCode);
		}
        properties.put("install_source", ObterexBi.getInstance().getInstallSource());
        properties.put("game_user_id", gameUserId);
        properties.put("app_install_ts", SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity()));
        
        // This second read is kept for the fallback case below, where a non-positive value is
        // replaced by the current time. The property above gets the raw value.
        long appInstallTs = SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity());
        
        long userInstallTs = 0;
        // The stored value is JSON with fpid and created_ts keys. With nothing stored, install_ts
        // is the first launch time. A record matching userId gives its created time, which is also
        // returned. Any other record, or a null userId, gives the app install time.
        String storedCreateTs = LocalStorageUtils.retrieve("created_ts","");
        if(TextUtils.isEmpty(storedCreateTs)){
        	properties.put("install_ts", LocalStorageUtils.getFirstLaunchTs());
        }else{
            // Malformed JSON or a missing key throws JSONException. The constructor catches it, so
            // the properties after this point are never filled.
            JSONObject obj = new JSONObject(storedCreateTs);
            if (userId != null && userId.equals(obj.getString("fpid"))) {
                userInstallTs = Long.parseLong(obj.getString("created_ts"));
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "userIdCreateTs:" + userInstallTs);

                // For an offline new_user event the earlier time wins. With first launch 1000 and
                // stored 1500, install_ts is 1000.
                if (ContextUtils.isOffLineMode() && eventName.equals("new_user")) {
                    long firstLaunch = LocalStorageUtils.getFirstLaunchTs();
                    userInstallTs = Math.min(firstLaunch, userInstallTs);
                }
                properties.put("install_ts", String.valueOf(userInstallTs));
            } else {
                if(appInstallTs <= 0){
                    appInstallTs = System.currentTimeMillis();
                }
                properties.put("install_ts", String.valueOf(appInstallTs));
            }
        }
        
        String tz = DeviceUtils.getCurrentTimeZone();
        if (tz != null) {
            properties.put("time_zone", tz);
        }

	    // The Adjust helper is loaded by name, so that module is optional. Any failure (class
	    // absent, no public no-arg constructor, method missing) is only logged, and adid is left
	    // out.
	    String adjustId = null;
	    try {
		    Class<?> cls = Class.forName("com.obterex.sdk.marketing.adjust.ObterexAdjustHelper");
			Object o = cls.newInstance();
			Method method = cls.getMethod("getAdjustId");
			adjustId  = (String)method.invoke(o);
	    } catch (Exception e) {
		    LogUtil.terminal(LogUtil.LogType.d,
				    LogUtil.NetLogType.rum,
				    LOG_TAG,
				    String.format("ADJUST module not support(%s)", e.getLocalizedMessage()));
	    }
	    if (!TextUtils.isEmpty(adjustId)) {
			properties.put("adid", adjustId);
		}

        properties.put("os_sdk_number", Build.VERSION.SDK_INT);
        return userInstallTs;
    }


    public BiEvent(String eventName, EventTag eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;

        // A session_end before ObterexBi reports a started session throws at once, so no event
        // object is produced.
        if ("session_end".equals(eventName) && !ObterexBi.isIsSessionStarted()) {
            // session_end without a started session
            throw new UnRunSessionStartExcption();
        } else {

            Activity context = ContextUtils.getCurrentActivity();
            final UserInfo userInfo = ContextUtils.getCurrentUser();
            String userId = userInfo == null ? null : userInfo.getUid();
            String gameServerId = userInfo == null ? null : userInfo
                    .getGameServerId();
            String level = userInfo == null ? null : userInfo.getLevel();
            String vipLevel = userInfo == null ? null : userInfo.getVipLevel();
            String gameUserId = userInfo == null? null : userInfo.getGameUserId();
            String appVersion = DeviceUtils.getGameVersionName(context) + "." + DeviceUtils.getGameVersionCode(context);

            // Both objects exist before filling starts. A JSONException midway leaves them partly
            // filled but non-null, so the getters and toString() still work.
            attributes = new JSONObject();
            properties = new JSONObject();
            long created_ts = 0;
            try {
                this.fillInAttributes(userId);

                created_ts = this.fillInProperties(context, userId, gameServerId, level, vipLevel, gameUserId,
                        appVersion);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // created_ts is what fillInProperties returned. It is 0 when no stored record matched
            // the user or when filling threw first.
            if (eventName.equals("new_user")) {
                HashMap<String, Object> tags = new HashMap<String, Object>();
                tags.put("created_ts", created_ts);
                tags.put("fpid", userId);
                RumTraceNormalEvent event = new RumTraceNormalEvent(eventName, tags);
                event.trace();
            }
        }
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    public JSONObject getProperties() {
        return properties;
    }

    /**
     * Nests properties under attributes under the "properties" key. This changes attributes
     * itself, and a second call overwrites the same key. It returns an empty string if the put
     * fails.
     */
    @Override
    public String toString() {
        try {
            attributes.put("properties", properties);
            return attributes.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void trace() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "BI Trace event: " + this.eventName + ", attributes = " + this.attributes + ", properties = " + this.properties);

        // The user is read again at trace time rather than taken from construction, so the routing
        // follows whoever is current now.
        UserInfo currentUser = ContextUtils.getCurrentUser();
        // offline mode: store locally when the network is unavailable or no user is logged in
        if (ContextUtils.isOffLineMode()) {
            // Any one of no network, no user, or an empty uid sends the event to local storage
            // instead of ObterexBi.
            if (!SystemUtil.isNetWorkAvailable || currentUser == null || TextUtils.isEmpty(currentUser.getUid())) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "DB Trace event: " + this.eventName + ", attributes = " + this.attributes + ", properties = " + this.properties);
                BiBean biBean = new BiBean();
                // The stored JSON is the nested form from toString(), and the row also keeps the
                // timestamp and dotted tag.
                biBean.setBiJson(this.toString());
                biBean.setTimeStamp(this.timestamp);
                biBean.setTag(this.getEventTag().getDottedName());
                // fpid is set only when a user object exists. It may be empty if the uid is empty.
                if (currentUser != null) {
                    biBean.setFpid(currentUser.getUid());
                }
                ObterexDBInstance.getInstance().addBiBean(biBean);
                return;
            } else {
                ObterexBi.getInstance().traceEvent(this);
            }
        } else {
            ObterexBi.getInstance().traceEvent(this);
        }
    }

    /**
     * Called only from fillInAttributes, so the field always mirrors the ts attribute once that
     * step succeeds.
     */
    private void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
