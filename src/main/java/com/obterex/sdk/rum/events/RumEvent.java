/*
 * Builds the common part of a RUM event when it is constructed. It reads the app id and version
 * from RumEventQueue, and the time, session and user from SystemUtil and ContextUtils, at that
 * moment. Later changes to the session do not change an event that has already been built.
 */
package com.obterex.sdk.rum.events;

import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.RumEventQueue;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a base RUM event: its attributes (event, app, version, time, session, user) and its
 * properties. Its line is the attributes with the properties nested in them.
 */
public abstract class RumEvent {
    public String eventName;
    protected JSONObject attributes = new JSONObject();
    protected JSONObject properties = new JSONObject();

    protected RumEvent(String eventName, Map<String, Object> properties) {
        this.eventName = eventName;
        try {
            attributes.put("event", eventName);
            attributes.put("app_id", RumEventQueue.getAppId());
            attributes.put("rum_version", RumEventQueue.getRumVersion());
            // Stored as a string, not as a number.
            attributes.put("ts", String.valueOf(SystemUtil.getAppLiveTime()));
            attributes.put("session_id", ContextUtils.getSessionId());
            UserInfo user = ContextUtils.getCurrentUser();
            // user_id is left out when there is no current user or the user has no uid.
            if (user != null && user.getUid() != null) {
                attributes.put("user_id", user.getUid());
            }
            // A null map leaves the properties empty.
            if (properties != null) {
                for (Map.Entry<String, Object> entry : properties.entrySet()) {
                    this.properties.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public JSONObject getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        try {
            // Works on a reparsed copy, so that calling toString never adds "properties" to
            // attributes itself. For example, attributes {"event":"x"} with properties {"a":1}
            // give {"event":"x","properties":{"a":1}}.
            JSONObject line = new JSONObject(attributes.toString());
            line.put("properties", properties);
            return line.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
