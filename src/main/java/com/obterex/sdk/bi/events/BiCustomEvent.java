/*
 * Builds a BiEvent whose properties copy every key of the caller's JSONObject, with an explicit
 * tag in the first constructor and Custom in the second.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.proguardkeep.Proguard;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义事件项
 *
 */
public class BiCustomEvent extends BiEvent implements Proguard {

    /**
     * eventProperties must be non-null, since keys() is called on it.
     */
    public BiCustomEvent(final String event, final EventTag tag, final JSONObject eventProperties) {
        super(event, tag);

        Iterator<String> iterator = eventProperties.keys();
        while (iterator.hasNext()) {
            String eventProperty = iterator.next();
            try {
                // A key whose put throws JSONException is printed and skipped; the other keys are
                // still copied.
                properties.put(eventProperty, eventProperties.get(eventProperty));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public BiCustomEvent(final String event, final JSONObject eventProperties) {
        super(event, EventTag.Custom);

        Iterator<String> iterator = eventProperties.keys();
        while (iterator.hasNext()) {
            String eventProperty = iterator.next();
            try {
                properties.put(eventProperty, eventProperties.get(eventProperty));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
