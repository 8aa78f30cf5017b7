/*
 * Configures and drives event reporting for the SDK. initialize reads credentials, the log server
 * URL, a cache threshold and sampling settings from a JSON config, then creates the RumEventQueue
 * that buffers and uploads events. traceEvent passes an event on to the queue only when the queue
 * exists and either RumSampler accepts the event or the event is a crash. Lifecycle hooks save the
 * buffer on pause, restore it on resume, and flush it on stop and on network reconnects. Until the
 * queue exists, traceEvent, flush and the pause and resume hooks do nothing with queued events.
 * When a runtime backup config endpoint is set, the queue is created only inside a ping callback.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.rum.events.RumEvent;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class ObterexRum extends BaseModule implements Proguard {
    private static final String LOG_TAG = "ObterexRum";
    private static final ObterexRum instance = new ObterexRum();
    private RumEventQueue eventQueue;
    private String endpoint;
    /**
     * Optional second log server URL; it replaces endpoint only when the ping fails.
     */
    private String endPointBackUp = null;
    /**
     * Last recorded network type, reported as source_state by the next network_switch event.
     */
    private String oldNetWorkState = null;

    public static ObterexRum getInstance() {
        return instance;
    }

    /**
     * Sends everything buffered, split into batches; does nothing before the queue exists.
     */
    public void flush() {
        if (eventQueue != null) {
            eventQueue.flush();
        }
    }

    /**
     * The five required keys make getString throw when absent. That exception, and any other, is
     * caught and only logged, so a failed call leaves the module uninitialized instead of failing
     * the caller.
     */
    @Override
    public synchronized void initialize(final JSONObject config) throws Exception {
        try {
            final String appId = config.getString("rum_app_id");
            final String appTag = config.getString("rum_app_tag");
            final String appKey = config.getString("rum_app_key");
            final String rumVersion = config.getString("rum_version");
            endpoint = config.getString("log_server_url");

            if (config.has("log_server_url_backup")) {
                endPointBackUp = config.getString("log_server_url_backup");
            }

            final int cacheThreshold;

            // With no cache_threshold the queue sends as soon as a single event is buffered while
            // online.
            if (config.has("cache_threshold")) {
                cacheThreshold = config.getInt("cache_threshold");
            } else {
                cacheThreshold = 1;
            }

            JSONObject samplingConfig = config.optJSONObject("sampling");
            // Runs even when sampling is absent, so the sampler still makes and stores its
            // sampled-out decision using its current rate.
            RumSampler.getInstance().configure(samplingConfig);

            // The branch depends on a runtime backup config endpoint, not on the
            // log_server_url_backup read above.
            if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
                String[] parts = endpoint.split("/");

                if (parts.length > 0) {
                    // Ping the endpoint host; fall back to the backup endpoint if unreachable
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean connect) {
                            // Falls back only when the ping failed and a backup exists. Either way
                            // the queue is created here, so events traced before this callback
                            // runs are dropped by traceEvent.
                            if (!connect && !TextUtils.isEmpty(endPointBackUp)) {
                                endpoint = endPointBackUp;
                            }

                            eventQueue = new RumEventQueue(appId, appTag, appKey, rumVersion, endpoint, cacheThreshold);
                            moduleInitialized = true;
                        }
                    }, parts[2]);
                }
            } else {
                eventQueue = new RumEventQueue(appId, appTag, appKey, rumVersion, endpoint, cacheThreshold);
                moduleInitialized = true;
            }

            // Seeds the source state reported by the first network_switch event.
            oldNetWorkState = SystemUtil.getNetworkType(ContextUtils.getCurrentActivity());
        } catch (Exception exception) {
            exception.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM module initialize failed");
        }
    }

    /**
     * Only reconnections are handled; a disconnect changes nothing. oldNetWorkState is updated
     * only here, so after an outage the event reports the type from before the outage as its
     * source.
     */
    @Override
    public void netWorkConnection(boolean connect) {
        if (connect && ObterexSdk.isSdkInstalled()) {
            String newState = SystemUtil.getNetworkType(ContextUtils.getCurrentActivity());
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    String.format("Network changed: %s-->%s", oldNetWorkState, newState));
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("source_state", oldNetWorkState);
            properties.put("current_state", newState);
            new RumTraceNormalEvent("network_switch", properties).trace();
            oldNetWorkState = newState;
            flush();
        }
    }

    /**
     * Writes the in-memory buffer to local storage under key Rum, so it can be read back by
     * onResume.
     */
    @Override
    public void onPause() {
        if (eventQueue != null) {
            new RumTraceNormalEvent("app_background").trace();
            eventQueue.saveToStorage();
        }
    }

    /**
     * Previously saved events are re-added to the queue before the foreground event is traced.
     */
    @Override
    public void onResume() {
        if (eventQueue != null) {
            eventQueue.restore();
            new RumTraceNormalEvent("app_foreground").trace();
        }
    }

    @Override
    public void onStop() {
        if (eventQueue != null) {
            flush();
        }
    }

    /**
     * An event passes when the sampler accepts it or when its name is app_crash_event, so crash
     * events bypass both the user black list and the sample rate. Events are queued as their
     * toString text.
     */
    public void traceEvent(RumEvent rumEvent) {
        if (eventQueue != null && (RumSampler.getInstance().shouldTrace(rumEvent)
                || (!TextUtils.isEmpty(rumEvent.eventName) && rumEvent.eventName.equals("app_crash_event")))) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM event add queue:" + rumEvent.toString());
            eventQueue.addEvent(rumEvent.toString());
        }
    }

    public void appForeGround() {
        new RumTraceNormalEvent("app_foreground").trace();
    }

    public void appBackGround() {
        new RumTraceNormalEvent("app_background").trace();
    }

    /**
     * Records one HTTP call: status, latency, request and response sizes, and the current network
     * type.
     */
    public void traceServiceMonitoring(String serviceName, String url, String statusCode, int time,
                                       int requestSize, int responseSize) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("service_name", serviceName);
        properties.put("http_url", url);
        properties.put("http_status", statusCode);
        properties.put("http_latency", time);
        properties.put("request_size", requestSize);
        properties.put("response_size", responseSize);
        properties.put("current_state", SystemUtil.getNetworkType(ContextUtils.getCurrentActivity()));
        new RumTraceNormalEvent("service_monitorin", properties).trace();
    }


    /**
     * Adds the target user, request id, game server id and the request and received timestamps to
     * the fields of the shorter overload, under the same event name.
     */
    public void traceServiceMonitoring(String serviceName, String url, String statusCode, int time,
                                       int requestSize, int responseSize, String targetUserId, String requestId,
                                       String gameServerId, long requestTimestamp, long successTimestamp) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("service_name", serviceName);
        properties.put("http_url", url);
        properties.put("http_status", statusCode);
        properties.put("http_latency", time);
        properties.put("request_size", requestSize);
        properties.put("response_size", responseSize);
        properties.put("current_state", SystemUtil.getNetworkType(ContextUtils.getCurrentActivity()));
        properties.put("target_user_id", targetUserId);
        properties.put("req_id", requestId);
        properties.put("gameserver_id", gameServerId);
        properties.put("request_ts", requestTimestamp);
        properties.put("received_ts", successTimestamp);
        new RumTraceNormalEvent("service_monitorin", properties).trace();
    }

    /**
     * Uses app_crash_event, the one name that traceEvent exempts from sampling.
     */
    public void appCrashEvent(HashMap<String, Object> properties) {
        new RumTraceNormalEvent("app_crash_event", properties).trace();
    }
}
