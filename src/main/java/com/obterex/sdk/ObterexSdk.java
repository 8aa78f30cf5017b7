/*
 * Sets the SDK up and passes the game's events on to its modules. install stores the context and
 * settings, hooks a crash handler and a network receiver into the process once, and loads the
 * remote config. The first config answer starts each module that has a config section and puts it
 * into enabledModules. The lifecycle, payment, login and network methods then forward to
 * enabledModules, so they can only reach modules that startModules added there. The static flags
 * sdkInstalled, processHooked and startedModules persist across installs, so an activity that is
 * created again reuses the modules already started.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.CrashHandler;
import com.obterex.sdk.internal.EnabledModules;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.social.google.ObterexGoogleHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RemoteConfigLoader;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: install starts it, and the game hands it its activity's lifecycle and
 * its user events, which reach every module that the config started.
 */
public class ObterexSdk implements Proguard {
    private static final String LOG_TAG = "ObterexSdk";
    private static final String SDK_VERSION = "1.0.0";
    public static String gameLanguageCode;
    /**
     * Only startModules adds modules in this class; every notify call below passes through this
     * holder.
     */
    static final EnabledModules enabledModules = new EnabledModules();
    /**
     * Becomes true once startModules has run, even if no module started. After that, a later
     * install skips startModules, and a config error on a later install is answered as a success.
     */
    private static boolean sdkInstalled;
    private static boolean processHooked;
    /**
     * Names of the modules whose initialize returned without throwing, in the order tried. It
     * stays null until startModules runs, and answer sends it under "modules".
     */
    private static JSONArray startedModules;

    public enum ObterexLanguage implements Proguard {
        Arabic, Dutch, English, French, German, Indonesian, Italian, Japanese, Korean, Norwegian,
        Polish, Portuguese, Russian, SimplifiedChinese, Spanish, Swedish, Thai, TraditionalChinese,
        Turkish
    }

    /**
     * Applies the settings, loads the remote config and starts each module that the config has a
     * section for. The callback hears once: the started modules, or the config's error. Once
     * installed, a later install (the activity made again) takes the new activity and answers
     * with the modules already started.
     */
    public static void install(Activity activity, String gameId, String gameKey, ObterexSettings settings,
                               final ObterexCallback callback) {
        // Runs on every install, before the one-time hooks, so each new activity and each new set
        // of settings replaces the previous ones.
        ContextUtils.initialize(activity, gameId, gameKey);
        RuntimeConstantsUtils.update(settings);
        // onStop clears this flag and onStart sets it again; install sets it so that a fresh
        // install counts as in the foreground.
        ContextUtils.setIsAppInForeground(true);
        LocalStorageUtils.saveFirstLaunchIfNeed();
        // The crash handler and the network receiver serve the whole process: made once.
        if (!processHooked) {
            processHooked = true;
            new CrashHandler(activity.getApplicationContext());

            // One receiver listens for both the system connectivity broadcast and the SDK's own
            // action.
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(NetWorkCallBackImp.connectivityChangeAction);
            // From Android 13 on, the overload that takes flags is used, with
            // RECEIVER_NOT_EXPORTED, so other apps cannot send to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.getApplicationContext().registerReceiver(new NetWorkCallBackImp(), filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.getApplicationContext().registerReceiver(new NetWorkCallBackImp(), filter);
            }
        }

        // A one-element array, because the anonymous callback cannot assign to a local variable.
        // It makes sure the game's callback hears only the first answer of loadConfig.
        final boolean[] answered = {false};
        RemoteConfigLoader.loadConfig(new RemoteConfigLoader.ConfigCallback() {
            @Override
            public void onSuccess(JSONObject configJson) {
                // A later answer (the refresh after a cached config) only updates the cache.
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                // Modules start only on the first install that succeeds. Later installs answer
                // with the same startedModules and do not initialize the modules twice.
                if (!sdkInstalled) {
                    startModules(configJson);
                }
                answer(callback);
            }

            @Override
            public void onError(ObterexError error) {
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                // Once installed, a config error on a later install still reports the modules
                // already running, so a remade activity is not told the SDK failed.
                if (sdkInstalled) {
                    answer(callback);
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Tries the five modules in a fixed order. A module with no config section is skipped, and a
     * module whose initialize throws is only logged and stays out of both enabledModules and
     * startedModules. For example, a config with sections for two of the five, where one
     * initialize throws, gives {"modules":[that one other name]}.
     */
    private static void startModules(JSONObject configJson) {
        // Replaced on each run, so the list never carries names from an earlier run.
        startedModules = new JSONArray();
        BaseModule[] modules = {ObterexBi.getInstance(), ObterexRum.getInstance(),
                ObterexGoogleiabHelper.getInstance(), ObterexThirdpartyHelper.getInstance(),
                ObterexGoogleHelper.getInstance()};
        for (BaseModule module : modules) {
            String name = module.getModuleName();
            JSONObject section = configJson.optJSONObject(name);
            if (section == null) {
                continue;
            }
            try {
                module.initialize(section);
                enabledModules.put(name, module);
                startedModules.put(name);
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "module " + name + " failed to start: " + e.getMessage());
            }
        }
        // Set before the crash reports are traced, and even when no module started.
        sdkInstalled = true;
        // Runs after the modules have started, because the reports can only be traced once RUM has
        // initialized.
        traceSavedCrashReports();
    }

    /**
     * Each crash report saved by the CrashHandler is read once (reading deletes it) and traced
     * as RUM's app_crash_event; while RUM has not started, the reports wait for the next start.
     */
    private static void traceSavedCrashReports() {
        if (!ObterexRum.getInstance().isModuleInitialized()) {
            return;
        }
        // Uses the activity that install stored as the context for finding the saved reports.
        for (String fileName : SystemUtil.getCrashFileList(ContextUtils.getCurrentActivity())) {
            try {
                JSONObject report = new JSONObject(SystemUtil.getFileContent(fileName));
                HashMap<String, Object> properties = new HashMap<>();
                Iterator<String> keys = report.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Copies each top-level key of the report. Nested objects and arrays go in as
                    // JSONObject and JSONArray values.
                    properties.put(key, report.get(key));
                }
                ObterexRum.getInstance().appCrashEvent(properties);
            } catch (JSONException e) {
                // An unreadable report is only logged, and the loop goes on with the next file.
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "crash report " + fileName + " unreadable");
            }
        }
    }

    /**
     * Sends the game a text such as {"modules":["..."]}, built from the names startModules
     * recorded.
     */
    private static void answer(ObterexCallback callback) {
        JSONObject result = new JSONObject();
        try {
            result.put("modules", startedModules);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onSuccess(result.toString());
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * The SDK and game versions, as a JSON text.
     */
    public static String getVersionInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("sdk_version", SDK_VERSION);
            info.put("game_version", DeviceUtils.getGameVersionName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    public static boolean isForeground() {
        return ContextUtils.getIsAppInForeground();
    }

    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    public static void onNetworkChanged(boolean isNetWorkAvailable) {
        // Stores the flag for SystemUtil's own users before the modules hear about the change.
        SystemUtil.isNetWorkAvailable = isNetWorkAvailable;
        enabledModules.notifyNetWorkConnection(isNetWorkAvailable);
    }

    public static void logPayment(String productId, String orderId, String throughCargo, JSONObject receipt, JSONObject error) {
        enabledModules.notifyPayment(productId, orderId, throughCargo, receipt, error);
    }

    public static void logUserLogin(String uid) {
        // The session starts before the modules hear about the login, so RUM events built during
        // the notification take the new session id from ContextUtils.
        ContextUtils.startSession(uid);
        enabledModules.notifyUserLogin(uid);
    }

    public static void logNewUser(String fpid) {
        enabledModules.notifyNewUser(fpid);
    }

    public static void logUserLogout() {
        // The reverse order of logUserLogin: modules hear about the logout while the session is
        // still open, and only then does it end.
        enabledModules.notifyUserLogout();
        ContextUtils.endSession();
    }

    /**
     * Called once the player's role has entered the game: starts the BI session.
     */
    public static void startGameServer() {
        // The flag is set before session_start is traced, so this event and the ones after it
        // count as part of the session.
        ObterexBi.setIsSessionStarted(true);
        ObterexBi.getInstance().traceEvent("session_start", new JSONObject());
    }

    public static void setGameLanguage(ObterexLanguage language) {
        // Kept in the public static gameLanguageCode for other code to read.
        gameLanguageCode = SystemUtil.getLanguageCode(language);
    }

    public static void onStart() {
        // onStart and onStop are the only lifecycle calls that change the foreground flag read by
        // isForeground.
        ContextUtils.setIsAppInForeground(true);
        enabledModules.notifyStart();
    }

    public static void onResume() {
        enabledModules.notifyResume();
    }

    public static void onPause() {
        enabledModules.notifyPause();
    }

    public static void onStop() {
        ContextUtils.setIsAppInForeground(false);
        enabledModules.notifyStop();
    }

    public static void onDestroy() {
        enabledModules.notifyDestroy();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The game has to pass its activity's results here for the modules to receive them.
        enabledModules.notifyActivityResult(requestCode, resultCode, data);
    }
}
