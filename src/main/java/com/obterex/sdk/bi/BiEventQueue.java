/*
 * Buffers serialized BI events in two in-memory deques, one per EventTag, and uploads them as
 * newline-joined batches through signed requests handed to NetworkUtils. trackEvent and addToQueue
 * append to the matching deque, keep it at 512 entries at most by dropping the oldest, and flush
 * it once its size reaches the threshold. persistAllEvents moves each non-empty deque into a
 * database row in offline mode or into local storage, and restoreAllEvents feeds the stored text
 * back line by line. A failed upload pushes its lines back onto the front of their deque. The
 * configuration fields are static, so all instances share the values set by the latest
 * constructor.
 */
package com.obterex.sdk.bi;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.bi.events.BiEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class BiEventQueue {
    private final static String LOG_TAG = "a";
    /**
     * Entry count at which addToQueue flushes a deque; a value of 1 or less makes every add
     * upload, since the size is at least 1 right after the add.
     */
    private static int flushThreshold;
    private static String uploadUrl;
    private static String signKey;
    private static String sdkKey;
    private static String appId;
    /**
     * Each deque is also its own lock: addToQueue, takeAll, persistQueue and offerEvent
     * synchronize on it.
     */
    private final Deque<String> coreQueue;
    private final Deque<String> customQueue;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BiEventQueue(String appId, String signKey, String sdkKey, String remoteUploadUrl,
                        int flushThreshold) {
        BiEventQueue.appId = appId;
        BiEventQueue.signKey = signKey;
        BiEventQueue.sdkKey = sdkKey;
        uploadUrl = remoteUploadUrl;
        BiEventQueue.flushThreshold = flushThreshold;
        coreQueue = new LinkedBlockingDeque<>();
        customQueue = new LinkedBlockingDeque<>();
    }

    public static String getAppId() {
        return appId;
    }

    public static String getSdkKey() {
        return sdkKey;
    }

    /**
     * Restores Core before Custom; each line passes through addToQueue, so a large stored backlog
     * can trigger uploads during the restore.
     */
    public void restoreAllEvents() {
        restoreEvents(EventTag.Core);
        restoreEvents(EventTag.Custom);
    }

    public void trackEvent(final BiEvent event) {
        addToQueue(event.getEventTag(), event.toString(), 1);
    }

    public void addToQueue(final EventTag tag, final String event, final int count) {
        Deque<String> queue = getQueue(tag);

        synchronized (queue) {
            // Evicts from the head, the oldest end, until there is room, so with 512 entries
            // queued the first is dropped and the size stays 512 after the add.
            while (queue.size() >= 512) {
                queue.remove();
            }
            queue.add(event);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    tag.name() + " queue size: " + queue.size());
        }

        // The size check runs outside the lock, but the copy and the clear happen together under
        // it, so an event added by another thread is either in the copy or stays queued.
        if (queue.size() >= flushThreshold) {
            //copy the queue
            flushQueue(tag, takeAll(queue));
        }
    }

    public void persistAllEvents() {
        persistQueue(EventTag.Core);
        persistQueue(EventTag.Custom);
    }

    /**
     * These size checks run without the lock and only skip empty deques.
     */
    public void flushAllEvents() {
        // Each queue is copied and cleared before its upload, so sent events don't stay queued.
        if (coreQueue != null && coreQueue.size() > 0) {
            flushQueue(EventTag.Core, takeAll(coreQueue));
        }

        if (customQueue != null && customQueue.size() > 0) {
            flushQueue(EventTag.Custom, takeAll(customQueue));
        }
    }

    // *****************************
    // Private
    // *****************************
    private Deque<String> takeAll(Deque<String> queue) {
        synchronized (queue) {
            Deque<String> copy = new LinkedBlockingDeque<>(queue);
            queue.clear();
            return copy;
        }
    }

    /**
     * Reads the text persistQueue saved under tag.name(); each newline-separated line becomes one
     * entry, so stored text of two lines yields two events.
     */
    private void restoreEvents(final EventTag tag) {
        final String events = LocalStorageUtils.retrieve(tag.name(), null);

        if (events != null) {
            final String[] splitEvents = events.split("\\n");

            for (final String event : splitEvents) {
                addToQueue(tag, event, 1);
            }
        }

        // Wipes even when nothing was stored, so the same stored text is not loaded twice.
        LocalStorageUtils.wipe(tag.name());
    }

    private void persistQueue(final EventTag tag) {
        Deque<String> queue = getQueue(tag);

        // Joining, saving and clearing all run under the deque lock, so an event added meanwhile
        // waits and is neither lost nor saved twice.
        synchronized (queue) {// 判断队列缓存数据数量

            if (queue.size() == 0) {
                return;
            }
            final String events = TextUtils.join("\n", queue);

            // Offline, the joined text becomes one BiBean row with app live time, the dotted tag
            // and the user's uid when a user exists; otherwise it is saved under the tag name that
            // restoreEvents reads.
            if (ContextUtils.isOffLineMode()) {
                UserInfo user = ContextUtils.getCurrentUser();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[Obterex warn] end save to DB Trace event tag:" + tag.getDottedName()+"  size:"+queue.size());
                BiBean biBean = new BiBean();
                biBean.setBiJson(events);
                biBean.setTimeStamp(SystemUtil.getAppLiveTime());
                biBean.setTag(tag.getDottedName());
                if (user != null) {
                    biBean.setFpid(user.getUid());
                }
                ObterexDBInstance.getInstance().addBiBean(biBean);
            } else {
                LocalStorageUtils.save(tag.name(), events);
            }
            queue.clear();
        }
    }

    /**
     * Splits the snapshot into requests of about 99 lines: entries are counted by their lines and
     * a batch is sent once its running count reaches 99, so 250 one-line entries go out as 99, 99
     * and 52, while one many-line entry can push a batch past 99.
     */
    private void flushQueue(final EventTag tag, Deque<String> queue) {
        String message = null;
        int size = 0;
        StringBuilder flushJson = new StringBuilder();
        if (queue != null && queue.size() > 0) {
            // Chosen by entry count, not line count, so 98 multi-line entries still go out in one
            // request.
            if (queue.size() >= 99) {
                // 判断内存队列数量是否大于等于99了
                // 如果大于等于99条了,那么如果不能一次性全部提交,弹出99条来提交
                for (String json : queue) {
                    size += TextUtils.split(json, "\n").length;
                    flushJson.append(json).append("\n");
                    if (size >= 99) {
                        message = flushJson.toString().replaceAll("\n\n", "\n");
                        uploadBatch(size, message, tag);
                        size = 0;
                        flushJson = new StringBuilder();
                    }
                }
                // Returns when the last batch ended exactly on a send, as with 198 one-line
                // entries sent as two batches of 99.
                if (size == 0 || TextUtils.isEmpty(flushJson.toString())) {
                    return;
                }
                message = flushJson.toString().replaceAll("\n\n", "\n");
            } else {
                message = TextUtils.join("\n", queue).replaceAll("\n\n", "\n");
                size = message.split("\n").length;
            }

            uploadBatch(size, message, tag);
        }
    }

    /**
     * Empty messages are skipped; otherwise the message is the request body and count becomes the
     * num parameter.
     */
    private void uploadBatch(final int count, final String message, final EventTag tag) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // The query tag is appId followed by the dotted tag name, such as the app id plus ".core";
        // it, the millisecond timestamp and signKey feed makeSignature.
        final String queryTag = appId + tag.getDottedName();
        final String timestamp = System.currentTimeMillis() + "";
        final String signature = ContextUtils.makeSignature(queryTag, timestamp, signKey);
        final String url = uploadUrl + "?tag=" + queryTag + "&timestamp=" + timestamp + "&num=" + count + "&signature=" + signature;// 组装请求url
        ObterexStringRequest stringRequest = new ObterexStringRequest(url, message, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "BI events flushed success, request: " + url + "\n  message:" + message);
                // Success only logs and records; the lines already left the deque in takeAll.
                recordBiTest(message, tag, url);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMsg = error.getLocalizedMessage();
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "BI events flushed fail, onErrorResponse: " + errorMsg);

                recordBiTest(message, tag, url);
                try {
                    // On failure, every line of the batch is pushed back onto the front of its
                    // queue, one at a time and last line first, so the batch keeps its order.
                    final List<String> backData = Arrays.asList(message.split("\n"));
                    Collections.reverse(backData);
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onErrorResponse backData size:%d \n url:%s \nmessage:%s \n", backData.size(), url, message));
                    for (final String eventLine : backData) {
                        Deque<String> queue = getQueue(tag);

                        // Offline, with 99 or more entries queued and an error message present,
                        // the whole deque is saved as one BiBean row and cleared before the failed
                        // line is pushed back.
                        if (ContextUtils.isOffLineMode() && queue.size() >= 99 && !TextUtils.isEmpty(errorMsg)) {
                            String eventsStr = TextUtils.join("\n", queue).replaceAll("\n\n", "\n");
                            UserInfo user = ContextUtils.getCurrentUser();
                            BiBean biBean = new BiBean();
                            biBean.setBiJson(eventsStr);
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "deque size:" + queue.size());
                            biBean.setTimeStamp(SystemUtil.getAppLiveTime());
                            biBean.setTag(tag.getDottedName());
                            if (user != null) {
                                biBean.setFpid(user.getUid());
                            }
                            ObterexDBInstance.getInstance().addBiBean(biBean);
                            queue.clear();
                        }
                        // offerEvent refuses at 512 entries; the loop then stops and the earlier
                        // lines of the batch, not yet offered, are dropped.
                        if (!offerEvent(tag, eventLine)) {
                            return;
                        }
                    }

                } catch (Exception e) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, e.getLocalizedMessage());
                }
            }
        }
        );
        NetworkUtils.add(stringRequest);

    }

    /**
     * Records only when ObterexBi's test flag is on and the tag is Custom; the message is parsed
     * as one JSON object and its event field read, and a JSONException adds nothing.
     */
    private void recordBiTest(String message, EventTag tag, String url) {
        if (ObterexBi.getInstance().isBiTestOpen && tag == EventTag.Custom) {
            JSONObject object = new JSONObject();
            try {
                object.put("ts", SystemUtil.getTimeFromTs(System.currentTimeMillis()));
                JSONObject param = new JSONObject(message);

                object.put("event_name", param.getString("event"));
                object.put("url", url);
                object.put("event_param", message);
                LogUtil.terminal(LogUtil.LogType.d, null, "suiyi", "BITestJson:" + object.toString());
                ObterexBi.getInstance().BiTestArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Any tag other than Core maps to customQueue.
     */
    private Deque<String> getQueue(final EventTag tag) {
        Deque<String> queue;
        switch (tag) {
            case Core:
                queue = coreQueue;
                break;
            case Custom:
                queue = customQueue;
                break;
            default:
                queue = customQueue;
                break;
        }
        return queue;
    }

    /**
     * Unlike addToQueue, a full deque of 512 rejects the event instead of evicting the oldest;
     * accepted events go to the head, ahead of newer ones.
     */
    private boolean offerEvent(EventTag tag, String event) {
        Deque<String> queue = getQueue(tag);
        synchronized (queue) {
            if (queue.size() >= 512) {
                return false;
            }
            queue.addFirst(event);
        }
        return true;
    }

}
