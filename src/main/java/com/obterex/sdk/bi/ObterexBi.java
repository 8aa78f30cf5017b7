/*
 * Collects analytics events and hands them to a BiEventQueue that initialize builds, sometimes
 * only after pinging the log server to choose between the main and the backup URL. Lifecycle
 * callbacks, login, logout, payments and the traceEvent entry points each turn into KPI or custom
 * events; until the queue exists, the methods that need it do nothing. In offline mode, stored
 * database rows are pruned by age and replayed in packages of 20 when a user logs in or the
 * network reports a connection. Both replay paths lock on the singleton and share DBRemove, which
 * holds the rows to delete once they have been handed to the queue. onPause and onResume persist
 * and restore the queue, and onStop also ends the session and flushes it.
 */
package com.obterex.sdk.bi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.bi.events.BiCustomEvent;
import com.obterex.sdk.bi.events.BiEvent;
import com.obterex.sdk.bi.events.BiKpiNewUserEvent;
import com.obterex.sdk.bi.events.BiKpiPaymentEvent;
import com.obterex.sdk.bi.events.BiKpiSessionEndEvent;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.bi.events.BiPaymentFailCustomEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexBi extends BaseModule implements Proguard {

    /**
     * Key under which the advertising ID read in the background is stored, so getGooglePlayAdId
     * can answer from storage before the current lookup finishes.
     */
    public static final String KEY_GOOGLE_PLAY_AD_ID = "OBTEREX_BI_GOOGLE_PLAY_AD_ID";
    private final static String LOG_TAG = ObterexBi.class.getSimpleName();
    /**
     * The int product is 86,400,000, which fits in an int; multiplying an int day count by this
     * long gives a long, so the retention products below cannot overflow.
     */
    private final static long ONE_DAY_MILLIS = 1 * 24 * 60 * 60 * 1000;
    /**
     * Created eagerly with the class, so getInstance never returns null and every caller shares
     * one queue, one set of flags and one DBRemove list.
     */
    private static final ObterexBi instance = new ObterexBi();
    private final static int OFFLINE_PACKAGE_COUNT = 20;
    /**
     * Static and shared by every caller; onStart, onStop, onDestroy and onUserLogout act only
     * while it is true, and onUserLogout sets it back to false.
     */
    private static boolean isSessionStarted = false;
    /**
     * Set from log_server_url in initialize, replaced by the backup URL when the ping fails, and
     * then given to the event queue.
     */
    String endpoint;
    /**
     * Set in initialize from whether a given package is installed; BiTestArray is created only
     * when it is true, and onStop broadcasts the array only when it holds entries.
     */
    public boolean isBiTestOpen = false;
    public JSONArray BiTestArray = null;
    /**
     * Null until initialize succeeds; when a backup URL is configured it is assigned only inside
     * the ping callback, so methods that check it skip their work until then.
     */
    private BiEventQueue eventQueue;
    private String installSource;
    private String googlePlayAdId;
    /**
     * Days a stored Custom row may age before it is pruned; a value at or below 0 is replaced by 3
     * before use, e.g. 7 days gives 604,800,000 ms.
     */
    private int offlineTimeOut = 14;
    /**
     * Days a stored Core row may age; the product in milliseconds is raised to
     * CORE_DEFAULT_TIME_STAMP when it is smaller.
     */
    private int offlineKpiTimeOut = 28;
    /**
     * Lower bound in milliseconds for Core retention; it is parsed with Long.parseLong each time
     * it is used.
     */
    private String CORE_DEFAULT_TIME_STAMP = "2419200000";
    /**
     * Rows parsed during an offline replay and waiting for deletion; created lazily and touched
     * only while the instance lock is held.
     */
    private List<BiBean> DBRemove = null;

    public static ObterexBi getInstance() {
        return instance;
    }

    public static String getAppTag() {
        return BiEventQueue.getAppId();
    }

    public static boolean isIsSessionStarted() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "isIsSessionStarted:" + isSessionStarted);
        return isSessionStarted;
    }

    public static void setIsSessionStarted(boolean isSessionStarted) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "setIsSessionStarted:" + isSessionStarted);
        ObterexBi.isSessionStarted = isSessionStarted;
    }

    /**
     * Reads the advertising ID through reflection, looking the class up by name at run time, on a
     * new thread, so the caller returns at once and the field is filled later. Each call made
     * while the field is still null starts another thread. Any exception, including a missing
     * class, is logged and leaves the field null.
     */
    private void initializeGooglePlayAdId() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "ObterexBi initializeGooglePlayAdId");
        if (this.googlePlayAdId == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The current activity is passed as the Context argument of the static
                        // lookup.
                        Object advertisingIdInfo = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo",
                                new Class<?>[]{Context.class},
                                ContextUtils.getCurrentActivity());
                        ObterexBi.this.googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(advertisingIdInfo, "getId", null);

                        if (ObterexBi.this.googlePlayAdId != null) {
                            // Only a non-null ID is saved, so a lookup that yields null leaves any
                            // earlier stored ID in place.
                            LocalStorageUtils.save(KEY_GOOGLE_PLAY_AD_ID, ObterexBi.this.googlePlayAdId);
                        }

                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Google Play advertising ID: " + ObterexBi.this.googlePlayAdId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Failed to retrieve Google Play advertising ID");
                    }
                }
            }).start();
        }
    }

    /**
     * Re-sends stored offline events in packages of OFFLINE_PACKAGE_COUNT (20). Rows with no fpid
     * are given the stored user id and an install_ts taken from created_ts. Every parsed row is
     * added to DBRemove, and the caller deletes those rows from the database afterwards. DBRemove
     * must be non-null before this runs. Until the event queue exists, no row is taken, so the rows
     * stay stored for a later replay.
     */
    private void checkAndTraceOffLine(List<BiBean> dbData, EventTag eventType) {
        int rowsInPackage = 0;
        if (eventQueue != null && dbData != null && dbData.size() > 0) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get db data: size:" + dbData.size() + "   eventType:" + eventType.name());
            List<String> jsonEvents = new ArrayList<>();
            // Holds a JSON object with created_ts and fpid keys; when it is empty, rows without an
            // fpid are sent unchanged.
            String storeCreateTs = LocalStorageUtils.retrieve("created_ts", "");
            long installTs = LocalStorageUtils.getFirstLaunchTs();
            for (BiBean biBean : dbData) {
                try {
                    // A row whose JSON fails to parse goes to the catch before it is added to
                    // DBRemove, so it stays in the database and is tried again on a later replay.
                    JSONObject eventJson = new JSONObject(biBean.getBi_json());
                    // Rows that already carry an fpid are sent exactly as stored.
                    if (!TextUtils.isEmpty(biBean.getFpid())) {
                        jsonEvents.add(eventJson.toString());
                        DBRemove.add(biBean);
                    } else {
                        if (!TextUtils.isEmpty(storeCreateTs)) {
                            JSONObject createTs = new JSONObject(storeCreateTs);
                            // Takes the earlier of the first-launch time and the stored
                            // created_ts; e.g. a first launch of 1700 and a created_ts of 1500
                            // gives 1500.
                            long earliestInstallTs = Math.min(installTs, Long.parseLong(createTs.getString("created_ts")));
                            eventJson.put("user_id", createTs.getString("fpid"));
                            // A row without a properties object throws here and is skipped like a
                            // parse failure, so it is neither sent nor deleted.
                            JSONObject innerProperties = eventJson.getJSONObject("properties");
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "userIdCreateTs:" + earliestInstallTs);
                            innerProperties.put("install_ts", earliestInstallTs);
                            eventJson.put("properties", innerProperties);
                        }
                        jsonEvents.add(eventJson.toString());
                        DBRemove.add(biBean);
                    }
                    // rowsInPackage counts rows since the last send: at 19, which is the 20th row,
                    // the package goes out and the count resets. A row whose JSON fails to parse
                    // leaves the count unchanged, so it does not count toward the 20.
                    if (rowsInPackage == OFFLINE_PACKAGE_COUNT - 1) {
                        rowsInPackage = 0;
                        // The network flag is read again at each full package, so losing the
                        // network partway through stops the replay.
                        if (SystemUtil.isNetWorkAvailable) {
                            traceOffLineEvent(eventType, jsonEvents);
                            jsonEvents.clear();
                        } else {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get db data: network error");
                            // This clears the whole DBRemove list, so the caller deletes nothing,
                            // including rows gathered by an earlier call in the same replay and
                            // rows already handed to the queue; rows still in jsonEvents are not
                            // sent.
                            DBRemove.clear();
                            return;
                        }
                    } else {
                        rowsInPackage++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Sends the remainder after full packages. For example, 45 rows go out as 20, 20 and
            // then 5 here. When the row count is an exact multiple of 20, the count is 0 and nothing is
            // left to send.
            if (rowsInPackage > 0 && jsonEvents.size() > 0) {
                traceOffLineEvent(eventType, jsonEvents);
            }
        }
    }

    /**
     * Joins the rows with newlines into one package string and passes the row count, so the queue
     * counts the package as that many events. With no queue, the package is dropped.
     */
    private void traceOffLineEvent(EventTag eventType, List<String> jsonEvents) {
        if (eventQueue != null) {
            String packageString = TextUtils.join("\n", jsonEvents);
            LogUtil.terminal(LogUtil.LogType.d, null, "suiyi", "packageString:" + packageString);
            eventQueue.addToQueue(eventType, packageString, jsonEvents.size());
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    /**
     * Asks the queue to send everything it holds; this does nothing before initialize has created
     * the queue.
     */
    public void flush() {
        if (eventQueue != null) {
            eventQueue.flushAllEvents();
        }
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "Obterex Bi onStart");
        // 只有当前状态还处于session start状态才能主动触发start
        if (ContextUtils.getSessionId() != null && isIsSessionStarted()) {
            // Needs both a session id and the started flag; the flag is not changed here, so each
            // qualifying onStart traces another start event.
            BiKpiSessionStartEvent biKpiSessionStartEvent = new BiKpiSessionStartEvent();
            biKpiSessionStartEvent.trace();
        }
    }

    @Override
    public void onNewUser(String rid) {
        // rid is not used; every call traces a new-user event.
        BiKpiNewUserEvent biKpiNewUserEvent = new BiKpiNewUserEvent();
        biKpiNewUserEvent.trace();
    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "Obterex Bi onStop");
        // The broadcast goes out only when the test package was found at initialize and at least
        // one entry has been collected.
        if (isBiTestOpen && BiTestArray != null && BiTestArray.length() > 0) {
            Context context = ContextUtils.getCurrentActivity();
            Log.d(LOG_TAG, "send bi test broadcast");
            Intent intent = new Intent("com.diandian.bitestswitch");//Intent的action
            intent.addCategory("bitestswitch");
            intent.putExtra("bi_test_file_path", BiTestArray.toString());
            intent.putExtra("game_id", ContextUtils.getGameId());
            try {
                intent.putExtra("type", 0);
                // If the package lookup fails, the intent is still sent, just without game_name.
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                CharSequence game_name = context.getPackageManager().getApplicationLabel(applicationInfo);
                intent.putExtra("game_name", game_name);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            ContextUtils.getCurrentActivity().sendBroadcast(intent);
            LogUtil.terminal(LogUtil.LogType.d, null, "BiTestPrint", BiTestArray.toString());
        }
        // Ends the session and flushes the queue; the started flag stays true, so a later onStart
        // traces a fresh start event.
        if (ContextUtils.getSessionId() != null && isIsSessionStarted()) {
            BiKpiSessionEndEvent biKpiSessionEndEvent = new BiKpiSessionEndEvent();
            biKpiSessionEndEvent.trace();
            flush();
        }
    }

    @Override
    public void onDestroy() {
        // After onStop (the app in the background) the session has already been ended there.
        if (ContextUtils.getSessionId() != null && isIsSessionStarted() && ContextUtils.getIsAppInForeground()) {
            // Traced only while the app is in the foreground, which keeps a second end event from
            // following the one onStop already sent.
            BiKpiSessionEndEvent biKpiSessionEndEvent = new BiKpiSessionEndEvent();
            biKpiSessionEndEvent.trace();
        }
    }

    @Override
    public void onResume() {
        // Pairs with onPause, which persists the queue; both calls are skipped before initialize.
        if (eventQueue != null) {
            eventQueue.restoreAllEvents();
        }
    }

    @Override
    public void onPause() {
        if (eventQueue != null) {
            eventQueue.persistAllEvents();
        }
    }

    @Override
    public void onUserLogin(String user) {
        // Only offline mode does anything here; the user argument is not used.
        if (ContextUtils.isOffLineMode()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Pruning runs on the new thread so the database work stays off the caller's
                    // thread; the same floor of 3 days applies as in netWorkConnection.
                    if (offlineTimeOut <= 0) {
                        offlineTimeOut = 3;
                    }
                    long sdkOfflineTimeout = (offlineTimeOut) * ONE_DAY_MILLIS;
                    boolean isCustomRemoved = ObterexDBInstance.getInstance().removeTimeOutBeans(sdkOfflineTimeout, EventTag.Custom);
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, isCustomRemoved ? "custom offlineTimeout clear success" : "custom offlineTimeout not clear date or clear fail ");
                    long coreTableTimes = offlineKpiTimeOut * ONE_DAY_MILLIS;
                    // For example, offline_kpi_timeout 10 gives 864,000,000 ms, which is below the
                    // floor, so the floor is used; a negative setting gives a negative product and
                    // also falls to the floor.
                    if (coreTableTimes < 0 || coreTableTimes < Long.parseLong(CORE_DEFAULT_TIME_STAMP)) {
                        coreTableTimes = Long.parseLong(CORE_DEFAULT_TIME_STAMP);
                    }
                    boolean isCoreRemoved = ObterexDBInstance.getInstance().removeTimeOutBeans(coreTableTimes, EventTag.Core);
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, isCoreRemoved ? "core offlineTimeout clear success" : "core offlineTimeout not clear date or clear fail ");
                    if (SystemUtil.isNetWorkAvailable) {
                        // One replay at a time: the login and the network paths read, send and delete
                        // the same stored rows; once deleted, they are dropped from DBRemove.
                        synchronized (ObterexBi.this) {
                            if (DBRemove == null) {
                                DBRemove = new CopyOnWriteArrayList<>();
                            }
                            try {
                                // Core rows are replayed before Custom rows, and both calls add to
                                // the same DBRemove list.
                                List<BiBean> dataBaseCore = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Core);
                                checkAndTraceOffLine(dataBaseCore, EventTag.Core);
                                dataBaseCore.clear();
                                List<BiBean> customDB = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
                                checkAndTraceOffLine(customDB, EventTag.Custom);
                            } finally {
                                // Runs even when a replay throws, so the rows recorded so far are
                                // deleted and the list is empty for the next replay.
                                if (DBRemove != null && DBRemove.size() > 0) {
                                    ObterexDBInstance.getInstance().deleteBiBeanByAllObject(DBRemove);
                                    DBRemove.clear();
                                }
                            }
                        }

                    }
                }
            }).start();
        }
    }

    @Override
    public void onUserLogout() {
        // Clearing the flag keeps onStart, onStop and onDestroy from tracing session events until
        // it is set again.
        if (isIsSessionStarted()) {
            BiKpiSessionEndEvent biKpiSessionEndEvent = new BiKpiSessionEndEvent();
            biKpiSessionEndEvent.trace();
            setIsSessionStarted(false);
        }
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        try {
            // getString throws when a required key is missing; the catch at the end logs the
            // failure and returns, so the module stays uninitialized with a null queue and the
            // declared exception is not rethrown.
            final String appId = config.getString("bi_app_tag");
            final String appKey = config.getString("bi_app_key");
            final String dataVersion = config.getString("data_version");
            String endPointBackup;
            endpoint = config.getString("log_server_url");
            if (config.has("offline_timeout")) {
                offlineTimeOut = config.getInt("offline_timeout");
            }
            // When both keys are present, offline_custom_timeout overrides offline_timeout.
            if (config.has("offline_custom_timeout")) {
                offlineTimeOut = config.getInt("offline_custom_timeout");
            }
            if (config.has("offline_kpi_timeout")) {
                offlineKpiTimeOut = config.getInt("offline_kpi_timeout");
            }
            if (config.has("log_server_url_backup")) {
                endPointBackup = config.getString("log_server_url_backup");
            } else {
                endPointBackup = null;
            }
            final String finalEndPointBackup = endPointBackup;
            // cache_threshold defaults to 1 and is passed to the queue unchanged.
            int threshold = 1;
            if (config.has("cache_threshold")) {
                threshold = config.getInt("cache_threshold");
            }
            final int finalThreshold = threshold;
            // The advertising ID lookup starts before the queue exists and runs alongside the
            // ping.
            this.initializeGooglePlayAdId();
            if (!TextUtils.isEmpty(endPointBackup)) {
                String[] urlSplit = endpoint.split("/");
                if (urlSplit.length > 0) {
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean isSuccess) {
                            if (!isSuccess) {
                                // After a failed ping, the backup URL replaces endpoint for the
                                // rest of the process.
                                endpoint = finalEndPointBackup;
                            }
                            // The queue and moduleInitialized are set only in this callback, so
                            // until it runs traceEvent with a name reports the module as
                            // uninitialized and the other methods skip their work.
                            ObterexBi.this.eventQueue = new BiEventQueue(appId, appKey, dataVersion, endpoint, finalThreshold);
                            ObterexBi.this.moduleInitialized = true;
                            isBiTestOpen = SystemUtil.isAppInstall("com.diandian.bitestswitch");
                            if (isBiTestOpen) {
                                BiTestArray = new JSONArray();
                            }
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "isBiTestOpen:" + isBiTestOpen);
                        }
                    }, urlSplit[2]);
                }
            } else {
                // With no backup URL, no ping is made and the queue is created before initialize
                // returns.
                this.eventQueue = new BiEventQueue(appId, appKey, dataVersion, endpoint, threshold);
                this.moduleInitialized = true;
                isBiTestOpen = SystemUtil.isAppInstall("com.diandian.bitestswitch");
                if (isBiTestOpen) {
                    BiTestArray = new JSONArray();
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "isBiTestOpen:" + isBiTestOpen);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "BI Module initialize failed");
        }
    }

    @Override
    public void onPayment(String shopType, String serverId, String userId, JSONObject args, JSONObject error) {

        if (error == null) {
            try {
                // real_amount, real_currency, virtual_currency, payment_type and type are
                // required; if one is missing, JSONException is logged and no event is traced.
                // orderId is optional and defaults to an empty string.
                String amount = args.getString("real_amount");
                String currency = args.getString("real_currency");
                String virtualCurrency = args.getString("virtual_currency");
                String payment = args.getString("payment_type");
                String orderId = args.has("orderId") ? args.getString("orderId") : "";
                String type = args.getString("type");
                // shopType is passed in two argument positions.
                BiKpiPaymentEvent biKpiPaymentEvent = new BiKpiPaymentEvent(amount, currency, shopType, payment, shopType, serverId, type, virtualCurrency, "", "", orderId);
                biKpiPaymentEvent.trace();
            } catch (JSONException e) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Failed to trace payment event");
                e.printStackTrace();
            }
        } else {
            // errorType stays null when the error object has no type key.
            String errorType = null;
            if (error != null) {
                try {
                    errorType = error.getString("type");
                    error.getString("error_original");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The whole error JSON goes into the last argument of the failure event.
            BiPaymentFailCustomEvent biPaymentFailCustomEvent = new BiPaymentFailCustomEvent("", "", shopType, "", "", serverId, errorType, "", "", "", error.toString());
            biPaymentFailCustomEvent.trace();

        }
    }

    @Override
    public void netWorkConnection(boolean connect) {
        // The base class handles the connection change first.
        super.netWorkConnection(connect);
        // Unlike onUserLogin, pruning here runs on the calling thread.
        if (ContextUtils.isOffLineMode()) {
            if (offlineTimeOut <= 0) {
                offlineTimeOut = 3;
            }
            long sdkOfflineTimeout = offlineTimeOut * ONE_DAY_MILLIS;
            boolean isCustomRemoved = ObterexDBInstance.getInstance().removeTimeOutBeans(sdkOfflineTimeout, EventTag.Custom);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, isCustomRemoved ? "custom offlineTimeout clear success" : "custom offlineTimeout not clear date or clear fail ");
            long coreTableTimes = offlineKpiTimeOut * ONE_DAY_MILLIS;
            if (coreTableTimes < 0 || coreTableTimes < Long.parseLong(CORE_DEFAULT_TIME_STAMP)) {
                coreTableTimes = Long.parseLong(CORE_DEFAULT_TIME_STAMP);
            }
            boolean isCoreRemoved = ObterexDBInstance.getInstance().removeTimeOutBeans(coreTableTimes, EventTag.Core);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, isCoreRemoved ? "core offlineTimeout clear success" : "core offlineTimeout not clear date or clear fail ");
        }
        // A replay also needs a stored created_ts; without one, the stored rows wait for a login
        // replay.
        String storeTs = LocalStorageUtils.retrieve("created_ts", "");
        if (ContextUtils.isOffLineMode() && SystemUtil.isNetWorkAvailable && !TextUtils.isEmpty(storeTs)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Uses the same lock as the login replay, so a second replay reads the
                    // database only after the first has deleted what it recorded.
                    synchronized (ObterexBi.this) {
                        if (DBRemove == null) {
                            DBRemove = new CopyOnWriteArrayList<>();
                        }

                        try {
                            List<BiBean> dataBaseCore = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Core);
                            if (dataBaseCore != null && dataBaseCore.size() > 0) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get db data: size:" + dataBaseCore.size() + "   eventType:core");
                                checkAndTraceOffLine(dataBaseCore, EventTag.Core);
                                dataBaseCore.clear();
                            }
                            List<BiBean> customDB = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
                            if (customDB != null && customDB.size() > 0) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get db data: size:" + customDB.size() + "   eventType:custom");
                                checkAndTraceOffLine(customDB, EventTag.Custom);
                                customDB.clear();
                            }
                        } finally {
                            if (DBRemove != null && DBRemove.size() > 0) {
                                ObterexDBInstance.getInstance().deleteBiBeanByAllObject(DBRemove);
                                DBRemove.clear();
                            }
                        }
                    }
                }
            }).start();
        }

    }

    /**
     * Events are dropped while the queue is null.
     */
    public void traceEvent(BiEvent biEvent) {
        if (eventQueue != null) {
            eventQueue.trackEvent(biEvent);
        }
    }

    public void traceEvent(String integration, JSONObject eventProperties) {
        // Before initialize finishes, the caller is told instead of the event being traced: by a
        // toast in the sandbox environment and by a log line otherwise.
        if (!moduleInitialized) {
            String env = RuntimeConstantsUtils.getEnvironment();
            if (env.equals("sandbox")) {
                ContextUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ContextUtils.getCurrentActivity(), "[Obterex error] bi module has not initialed", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[Obterex error] bi module has not initialed");
            }
            return;
        }
        // Three names map to KPI events; any other name becomes a custom event, tagged Core only
        // for "payment" and Custom for everything else.
        switch (integration) {
            case "session_start":
                // 开始session事件
                BiKpiSessionStartEvent biKpiSessionStartEvent = new BiKpiSessionStartEvent();
                biKpiSessionStartEvent.trace();
                break;
            case "session_end":
                // 上报session end事件
                BiKpiSessionEndEvent biKpiSessionEndEvent = new BiKpiSessionEndEvent();
                biKpiSessionEndEvent.trace();
                break;
            case "new_user":
                BiKpiNewUserEvent biKpiNewUserEvent = new BiKpiNewUserEvent();
                biKpiNewUserEvent.trace();
                break;
            default: {
                // 自定义事件
                BiCustomEvent biCustomEvent;
                if (integration.equals("payment")) {
                    biCustomEvent = new BiCustomEvent(integration, EventTag.Core, eventProperties);
                } else {
                    biCustomEvent = new BiCustomEvent(integration, EventTag.Custom, eventProperties);
                }
                biCustomEvent.trace();
            }
        }
    }

    public void traceRawEvent(JSONObject json) {
        if (eventQueue != null) {
            // The JSON is queued as one Custom event, without going through a BiEvent, with a
            // count of 1.
            eventQueue.addToQueue(EventTag.Custom, json.toString(), 1);
        }
    }

    public void setInstallSource(String installSource) {
        this.installSource = installSource;
    }

    public String getInstallSource() {
        return this.installSource;
    }

    /**
     * Returns the field when it is set and otherwise the stored value. The first call usually
     * returns the stored value, or null if nothing is stored, because the lookup it starts has not
     * finished yet.
     */
    public String getGooglePlayAdId() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "ObterexBi getGooglePlayAdId");
        if (this.googlePlayAdId == null) {
            this.initializeGooglePlayAdId();
        }

        if (this.googlePlayAdId != null) {
            return this.googlePlayAdId;
        }

        String localStoreAdId = LocalStorageUtils.retrieve(KEY_GOOGLE_PLAY_AD_ID, null);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get google play ad id from local = " + localStoreAdId);
        return localStoreAdId;
    }
}
