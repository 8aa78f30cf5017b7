/*
 * Loads the SDK's JSON configuration and keeps the latest copy in the static configSet, using
 * local storage under the keys config_set and config_meta_id as a cache. loadConfig and
 * loadEncryptedConfig both derive metaId from game id, environment, config version and game
 * version. They may ping the primary host to decide whether requestConfig should use the backup
 * endpoint, then compare metaId with the cached one to choose between the cache and a fresh
 * source. requestConfig posts signed parameters with Volley, decrypts or reads the response, and
 * stores it together with the metaId current at that time. It falls back to the cache on network
 * errors.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigLoader {
    private final static String tag = "a";
    /**
     * Last configuration handed to a callback; it is replaced by both load methods and by every
     * successful or cache-fallback response.
     */
    private static JSONObject configSet;
    /**
     * Set by both load methods before any request runs; the response handler saves whatever value
     * it holds at that moment as config_meta_id, tying the cached config to the game, environment
     * and version combination of the latest load.
     */
    private static String metaId;

    /**
     * On the cache path of loadConfig, onSuccess can be called twice: first with the cached
     * config, then with the fetched one or followed by onError.
     */
    public interface ConfigCallback {
        void onSuccess(JSONObject configJson);

        void onError(ObterexError error);
    }

    /**
     * Hashes the four values joined by hyphens, so a change in any of them, such as a new game
     * version, yields a different id and makes the cached configuration unusable.
     */
    private static String buildMetaId(String gameId, String env, String version, String gameVersion) {
        return DeviceUtils.md5(String.format("%s-%s-%s-%s", gameId, env, version, gameVersion));
    }

    /**
     * Concatenates the map's values in ascending key order, each followed by '#', appends the game
     * key and takes the MD5. For {version=4.0, game_id=g1} the string is "g1#4.0#" plus the key,
     * since game_id sorts before version, and the result is "FP <gameId>:<md5>". Sorting makes the
     * signature independent of the HashMap's iteration order.
     */
    public static String buildAuthHeader(Map<String, String> args) {
        String combined = "";
        TreeSet<String> sortedKeys = new TreeSet<>(args.keySet());
        for (String key : sortedKeys) {
            combined += args.get(key) + "#";
        }
        combined += ContextUtils.getGameKey();
        String md5 = DeviceUtils.md5(combined);
        return "FP " + ContextUtils.getGameId() + ":" + md5;
    }

    /**
     * Holds the class monitor for the whole run; the wait below releases it so the ping callback
     * can take it and notify.
     */
    synchronized static public void loadConfig(ConfigCallback callback) {
        try {
            // Read first so the cache comparison below uses the id and config stored by an earlier
            // successful fetch.
            String cachedMetaId = LocalStorageUtils.retrieve("config_meta_id", null);
            String cachedConfigString = LocalStorageUtils.retrieve("config_set", null);
            metaId = buildMetaId(ContextUtils.getGameId(), RuntimeConstantsUtils.getEnvironment(), RuntimeConstantsUtils.getConfigVersion(), DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));
            // Ping the primary config host and switch to the backup endpoint if it is unreachable
            String backup = RuntimeConstantsUtils.getConfigEndpointBackup();
            LogUtil.terminal(LogUtil.LogType.d, null, tag, "configbackup:" + backup);
            // With no backup endpoint configured, the ping is skipped and requestConfig uses
            // whichever endpoint the current backup flag selects.
            if (!TextUtils.isEmpty(backup)) {
                String url = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
                String[] urlParts = url.split("/");
                if (urlParts.length > 0) {
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean isSuccess) {
                            if (!isSuccess) {
                                LogUtil.terminal(LogUtil.LogType.d, null, tag, "connect:" + isSuccess);
                                // Only switches to the backup; a successful ping leaves the flag
                                // as it was.
                                RuntimeConstantsUtils.setUseBackup(true);
                            }
                            // The callback must own the monitor to call notifyAll, and it can
                            // enter only once loadConfig's wait has released it.
                            synchronized (RemoteConfigLoader.class) {
                                RemoteConfigLoader.class.notifyAll();
                            }
                        }
                    }, urlParts[2]);
                    try {
                        // Blocks the calling thread until the ping callback notifies, so the
                        // backup decision is made before requestConfig picks a URL. An interrupt
                        // just ends the wait, and loading continues.
                        RemoteConfigLoader.class.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A fresh request is the only source when either cached value is missing or was stored
            // under a different metaId.
            if (metaId == null || cachedMetaId == null || cachedConfigString == null || !metaId.equals(cachedMetaId)) {
                LogUtil.terminal(LogUtil.LogType.d, null, tag, "loadRemoteConfig");
                requestConfig(callback);
            } else {
                configSet = new JSONObject(cachedConfigString);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                callback.onSuccess(configSet);
                LogUtil.terminal(LogUtil.LogType.d, null, tag, "load config from cache success");
                // The remote config is still requested after serving the cached one
                requestConfig(callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Reached when the cached string is not valid JSON; the config is then fetched as if
            // no cache existed.
            requestConfig(callback);
        }
    }

    /**
     * Loads the configuration from the local cache, or else from the given encrypted configuration.
     *
     * @param encryptedConfig the encrypted configuration, decrypted with the game key
     * @param callback receives the configuration or an error
     */
    public static synchronized void loadEncryptedConfig(String encryptedConfig, ConfigCallback callback) {
        try {
            String cachedMetaId = LocalStorageUtils.retrieve("config_meta_id", null);
            String cachedConfigString = LocalStorageUtils.retrieve("config_set", null);
            metaId =
                    buildMetaId(
                            ContextUtils.getGameId(),
                            RuntimeConstantsUtils.getEnvironment(),
                            RuntimeConstantsUtils.getConfigVersion(),
                            DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));
            // Ping the primary config host and switch to the backup endpoint if it is unreachable
            String backup = RuntimeConstantsUtils.getConfigEndpointBackup();
            // Here the ping only sets the backup flag; this method sends no config request and
            // writes nothing to the cache, so the flag matters for later requestConfig calls.
            if (!TextUtils.isEmpty(backup)) {
                String url = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
                String[] urlParts = url.split("/");
                if (urlParts.length > 0) {
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean isSuccess) {
                            if (!isSuccess) {
                                RuntimeConstantsUtils.setUseBackup(true);
                            }
                            synchronized (RemoteConfigLoader.class) {
                                RemoteConfigLoader.class.notifyAll();
                            }
                        }
                    }, urlParts[2]);
                    try {
                        RemoteConfigLoader.class.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (metaId == null
                    || cachedMetaId == null
                    || cachedConfigString == null
                    || !metaId.equals(cachedMetaId)) {
                // Decrypts the supplied string with the game key only when the cache cannot be
                // used; any exception from decryption or parsing ends in the catch below.
                String plainText = DeviceUtils.decryptAES(encryptedConfig, ContextUtils.getGameKey());
                // The environment check is a plain substring test on the whole decrypted text, so
                // the word for the other environment appearing anywhere rejects the config.
                if (RuntimeConstantsUtils.getEnvironment().equals("production") && plainText.contains("sandbox")) {
                    callback.onError(ObterexError.ProConfigWrongEnviroment);
                    return;
                }
                if (RuntimeConstantsUtils.getEnvironment().equals("sandbox") && plainText.contains("production")) {
                    callback.onError(ObterexError.ProConfigWrongEnviroment);
                    return;
                }
                configSet = new JSONObject(plainText);
                // sdk_inited is false for a config taken from the supplied string and true for one
                // taken from the cache, so callers can tell the two sources apart.
                configSet.put("sdk_inited", false);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                callback.onSuccess(configSet);

                LogUtil.terminal(
                        LogUtil.LogType.d, null, tag, "load pro config from success");
            } else {
                configSet = new JSONObject(cachedConfigString);
                configSet.put("sdk_inited", true);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                callback.onSuccess(configSet);

                LogUtil.terminal(LogUtil.LogType.d, null, tag, "load config from cache success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception in this method, JSON or runtime, is reported as ProConfigEmptyError.
            callback.onError(ObterexError.ProConfigEmptyError);
            LogUtil.terminal(
                    LogUtil.LogType.e, null, tag, ObterexError.ProConfigEmptyError.toJsonString());
        }
    }

    /**
     * Queues the request through NetworkUtils and returns at once; results reach the callback
     * later from Volley's listeners.
     */
    private static void requestConfig(final ConfigCallback callback) {
        Activity activity = ContextUtils.getCurrentActivity();
        final String configVersion = RuntimeConstantsUtils.getConfigVersion();
        Map<String, String> params = new HashMap<>();

        params.put("game_id", ContextUtils.getGameId());
        params.put("version", configVersion);
        params.put("environment", RuntimeConstantsUtils.getEnvironment());
        String gameVersion = DeviceUtils.getGameVersionName(activity);
        // Sends "0.0.1" when the version name is null or empty.
        if (TextUtils.isEmpty(gameVersion)) {
            gameVersion = "0.0.1";
        }
        params.put("game_version", gameVersion);
        params.put("android_id", DeviceUtils.getAndroidId(activity));
        params.put("device", RuntimeConstantsUtils.getPlatform());

        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, tag, "Request for game config, parameters: " + params.toString());

        String url = "";
        // The flag is set by a failed ping in either load method, and nothing in this class resets
        // it.
        if (RuntimeConstantsUtils.isUseBackup()) {
            url = RuntimeConstantsUtils.getConfigEndpointBackup();
        } else {
            url = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
        }

        LogUtil.terminal(LogUtil.LogType.d, null, tag, "Request for game config, url: " + url);

        ObterexJsonRequest jsonObjRequest =
                new ObterexJsonRequest(
                        Request.Method.POST,
                        url,
                        params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    int status = response.getInt("status");
                                    if (status == 1) {
                                        // For config versions "3.0" and "4.0", config_set arrives
                                        // as AES ciphertext decrypted with the game key; any other
                                        // version expects config_set to be a JSON object already.
                                        if ("4.0".equals(configVersion) || "3.0".equals(configVersion)) {
                                            String cipher = response.getString("config_set");
                                            LogUtil.terminal(
                                                    LogUtil.LogType.d, null, tag, "cipher:" + cipher);
                                            long ts = response.getLong("ts");
                                            // A zero or negative server timestamp is replaced by
                                            // the device clock.
                                            SystemUtil.saveApkOpenTime((ts <= 0) ? System.currentTimeMillis() : ts);
                                            String jsonConfig = DeviceUtils.decryptAES(cipher, ContextUtils.getGameKey());
                                            LogUtil.terminal(
                                                    LogUtil.LogType.d,
                                                    LogUtil.NetLogType.rum,
                                                    tag,
                                                    "config response" + jsonConfig);
                                            configSet = new JSONObject(jsonConfig);
                                        } else {
                                            configSet = response.getJSONObject("config_set");
                                        }
                                        // Only a status-1 response updates the cache, pairing the
                                        // config with the current metaId so a later load with the
                                        // same inputs can serve it.
                                        LocalStorageUtils.save("config_set", configSet.toString());
                                        LocalStorageUtils.save("config_meta_id", metaId);

                                        callback.onSuccess(configSet);
                                    } else {
                                        LogUtil.terminal(
                                                LogUtil.LogType.d,
                                                null,
                                                tag,
                                                "Invalid configuration response: " + response);
                                        // Any status other than 1 is reported without touching the
                                        // cache or configSet.
                                        callback.onError(ObterexError.InvalidConfigRequestData);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogUtil.terminal(
                                            LogUtil.LogType.e,
                                            null,
                                            tag,
                                            "configuration request exception: " + e.getMessage());
                                    // A missing field, a decryption failure or bad JSON all
                                    // surface as FailedToParseConfig.
                                    callback.onError(ObterexError.FailedToParseConfig);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogUtil.terminal(
                                        LogUtil.LogType.d,
                                        LogUtil.NetLogType.rum,
                                        tag,
                                        "load config error:" + error.getMessage());
                                // On a network error, the last cached config is delivered as a
                                // success whatever metaId it was saved under.
                                String jsonStr = LocalStorageUtils.retrieve("config_set", null);
                                if (jsonStr != null) {
                                    try {
                                        configSet = new JSONObject(jsonStr);
                                        callback.onSuccess(configSet);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        callback.onError(ObterexError.FailedToConnectToConfigServer);
                                    }
                                } else {
                                    LogUtil.terminal(
                                            LogUtil.LogType.d,
                                            null,
                                            tag,
                                            "Can neither load config from server nor load config from local cache");
                                    callback.onError(ObterexError.FailedToConnectToConfigServer);
                                }
                            }
                        });
        // The header is computed over the same parameter map that forms the POST body, so it
        // covers exactly the values sent.
        jsonObjRequest.setAuth(buildAuthHeader(params));
        NetworkUtils.add(jsonObjRequest);
    }
}
