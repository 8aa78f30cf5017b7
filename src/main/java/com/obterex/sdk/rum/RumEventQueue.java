/*
 * Buffers event strings in memory and uploads them to the log server in signed batches. addEvent
 * appends an event, and while online, once the buffer reaches the threshold, it moves the whole
 * buffer out and sends it. flush does the same with no threshold. sendEvents groups entries into
 * requests of roughly MAX_EVENTS_PER_SEND lines, and sendBatch signs the URL from tag, timestamp
 * and key; a failed or offline send puts the payload back at the front of the buffer.
 * saveToStorage and restore move the buffer to and from local storage as one newline-joined
 * string. Configuration lives in static fields, so the most recently built queue sets it for every
 * instance.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

public class RumEventQueue {
    private static final String LOG_TAG = "a";
    /**
     * Caps the number of entries, not lines. A re-cached batch or a restored block counts as one
     * entry, so this does not cap the line count.
     */
    private static final int MAX_EVENTS_TO_CACHE = 512;
    /**
     * A batch closes once its line count reaches this value, so it can go over: 98 lines followed
     * by a 5-line entry sends 103.
     */
    private static final int MAX_EVENTS_PER_SEND = 99;
    private static int cacheThreshold;
    private static String appId;
    private static String appTag;
    private static String rumVersion;
    private static String appKey;
    private static String endpoint;
    /**
     * All updates that change several steps at once happen under synchronized(eventBuffer).
     */
    private final Deque<String> eventBuffer;

    public RumEventQueue(final String appId, final String appTag, final String appKey,
                  final String rumVersion, final String endpoint, final int cacheThreshold) {
        RumEventQueue.appId = appId;
        RumEventQueue.appTag = appTag;
        RumEventQueue.appKey = appKey;
        RumEventQueue.rumVersion = rumVersion;
        RumEventQueue.endpoint = endpoint;
        RumEventQueue.cacheThreshold = cacheThreshold;
        this.eventBuffer = new LinkedBlockingDeque<String>();
    }

    /**
     * num in the query is the line count computed by sendEvents.
     */
    private void sendBatch(int numEvents, final String payload) {
        final String timestamp = String.valueOf(System.currentTimeMillis());
        final String signature = ContextUtils.makeSignature(appTag, timestamp, appKey);
        final StringBuilder url = new
                StringBuilder(endpoint).append("?tag=")
                .append(appTag).append("&timestamp=").append(timestamp).append("&num=")
                .append(numEvents).append("&signature=").append(signature);

        final ObterexStringRequest request = new
                ObterexStringRequest(url.toString(), payload.replaceAll("\n\n", "\n"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        "RUM events flushed, request success: " + url.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        "RUM events flushed, request error: " + error.getMessage());
                // Puts back the original payload, not the collapsed body, as a single buffer
                // entry.
                cacheEvent(payload);
            }
        });

        // When offline, the batch is requeued and no request is made.
        if (SystemUtil.isNetworkConnected()) {
            NetworkUtils.add(request);
        } else {
            cacheEvent(payload);
        }
    }

    /**
     * Puts a failed batch at the front so it goes out before newer events. If the buffer is full,
     * the batch is dropped and false is returned; neither caller checks the result.
     */
    private boolean cacheEvent(String payload) {
        synchronized (eventBuffer) {
            if (eventBuffer.size() >= MAX_EVENTS_TO_CACHE) {
                return false;
            }

            eventBuffer.addFirst(payload);
            return true;
        }
    }

    public static String getAppId() {
        return appId;
    }

    public static String getRumVersion() {
        return rumVersion;
    }

    /**
     * The saved string comes back as one entry, which may trigger a send at once. The stored copy
     * is wiped only when something was found.
     */
    public void restore() {
        String events = LocalStorageUtils.retrieve("Rum", null);
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "RUM restore: " + events);

        if (events != null) {
            addEvent(events);
            LocalStorageUtils.wipe("Rum");
        }
    }

    /**
     * Events are kept while offline. Sending waits until the device is online and the size reaches
     * cacheThreshold; with a threshold of 5, the fifth call while connected sends all five.
     */
    public void addEvent(final String event) {
        if (eventBuffer.size() >= MAX_EVENTS_TO_CACHE) {
            return;
        }

        synchronized (eventBuffer) {
            eventBuffer.add(event);

            if (!SystemUtil.isNetworkConnected()) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        "RUM queue save[network disconnect]: " + eventBuffer.size());
                return;
            }

            if (eventBuffer.size() >= cacheThreshold) {
                // The copy is sent and the live buffer emptied, so these events are not sent
                // twice; failed batches come back through cacheEvent.
                final Deque<String> eventsCopy = new LinkedBlockingDeque<String>(eventBuffer);
                eventBuffer.clear();
                sendEvents(eventsCopy);
            }
        }
    }

    /**
     * Counts lines per entry after collapsing double newlines, and joins entries with a newline.
     * For example, entries of 60 and 50 lines reach 110 and go out together, then counting
     * restarts at zero.
     */
    public void sendEvents(final Deque<String> events) {
        int numEvents = 0;
        StringBuilder allEvents = new StringBuilder();

        for (String event : events) {
            String[] lines = TextUtils.split(event.replaceAll("\n\n", "\n"), "\n");
            numEvents += lines.length;

            if (allEvents.length() > 0) {
                allEvents.append("\n");
            }

            allEvents.append(event);

            if (numEvents >= MAX_EVENTS_PER_SEND) {
                sendBatch(numEvents, allEvents.toString());
                numEvents = 0;
                allEvents = new StringBuilder();
            }
        }

        // Sends the remainder; an empty deque sends nothing.
        if (numEvents != 0) {
            sendBatch(numEvents, allEvents.toString());
        }
    }

    /**
     * Overwrites any earlier save under key Rum with the buffer joined by newlines, then empties
     * the buffer. An empty buffer leaves the stored value as it was.
     */
    public void saveToStorage() {
        synchronized (eventBuffer) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM save size: " + eventBuffer.size());

            if (eventBuffer.size() == 0) {
                return;
            }

            StringBuilder value = new StringBuilder();
            int numEvents = 0;

            for (String event : eventBuffer) {
                ++numEvents;

                if (numEvents != 1) {
                    value.append("\n");
                }

                value.append(event);
            }

            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "RUM save: " + value);
            LocalStorageUtils.save("Rum", value.toString());
            eventBuffer.clear();
        }
    }

    /**
     * Ignores cacheThreshold and connectivity; when offline, each batch goes back into the buffer
     * through sendBatch.
     */
    public void flush() {
        synchronized (eventBuffer) {
            final Deque<String> eventsCopy = new LinkedBlockingDeque<String>(eventBuffer);
            eventBuffer.clear();
            sendEvents(eventsCopy);
        }
    }
}
