/*
 * Holds the SDK's process-wide runtime settings in static fields: the config API endpoint and
 * version, the environment, the passport endpoint and version, the platform name, a backup flag
 * and the table of supported languages. An update method copies values from an ObterexSettings
 * object or a deprecated string map into those fields. It then resolves the ${env} placeholder in
 * the config endpoint from the environment, switches LogUtil logging on for sandbox and off
 * otherwise, logs the result and shows a sandbox warning toast. The getters and the two language
 * helpers read these fields, and the setters overwrite single endpoints or the backup flag.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.obterex.sdk.ObterexSettings;
import com.obterex.sdk.proguardkeep.Proguard;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Constants utils to use the runtime.
 */

public class RuntimeConstantsUtils implements Proguard {

    private static final String LOG_TAG = "RuntimeConstantsUtils";

    // Config API
    private static String configEndpoint = "https://fpcs${env}.funplusgame.com/api/config";
    /**
     * Starts empty and only gets a value through setConfigEndpointBackup, which also appends the
     * api/config path.
     */
    private static String configEndpointBackup = "";
    /**
     * Default config JSON version, replaced by update when the settings give a non-empty one.
     */
    private static String configVersion = "4.0";

    // Passport server endpoint
    private static String environment = "production"; // production, sandbox
    /**
     * Base URL shared by getPassportClientEndpoint and getPassportServerEndpoint;
     * setPassportClientEndpoint replaces it for both.
     */
    private static String passportEndpoint = "https://passport.funplusgame.com";
    private static String passportVersion = "3";
    /**
     * Default platform name; update replaces it with the name of the settings' platform type enum
     * constant.
     */
    private static String platform = "android";

    // boolean variable, default false
    private static boolean isUseBackup;

    // Supported languages <languageID,NativeName>
    private static final Map<String, String> supportedLanguages;

    static {
        // Keys are the codes getLanguageCode may return, and values are the English names
        // getLanguageTag returns; the two Chinese keys carry a region suffix after an underscore,
        // in the form Locale.toString produces.
        supportedLanguages = new HashMap<>();
        supportedLanguages.put("ar", "Arabic");
        supportedLanguages.put("nl", "Dutch");
        supportedLanguages.put("en", "English");
        supportedLanguages.put("fr", "French");
        supportedLanguages.put("de", "German");
        supportedLanguages.put("id", "Indonesian");
        supportedLanguages.put("it", "Italian");
        supportedLanguages.put("ja", "Japanese");
        supportedLanguages.put("ko", "Korean");
        supportedLanguages.put("nb", "Norwegian");
        supportedLanguages.put("pl", "Polish");
        supportedLanguages.put("pt", "Portuguese");
        supportedLanguages.put("ru", "Russian");
        supportedLanguages.put("zh_CN", "Simplified Chinese");
        supportedLanguages.put("es", "Spanish");
        supportedLanguages.put("sv", "Swedish");
        supportedLanguages.put("th", "Thai");
        supportedLanguages.put("zh_TW", "Traditional Chinese");
        supportedLanguages.put("tr", "Turkish");
    }

    // The argument is not used
    public static String getConfigEndpoint(String prefix) {
        // Returns the current value, which still contains the ${env} placeholder until update has
        // run.
        return configEndpoint;
    }

    public static String getConfigEndpointBackup() {
        return configEndpointBackup;
    }

    /**
     * @return The version number for the config json
     */
    public static String getConfigVersion() {
        return configVersion;
    }

    public static String getEnvironment() {
        return environment;
    }

    /**
     * Return the best matched language code which is used to initialize the SDK
     *
     * @return Language code
     */
    public static String getLanguageCode() {
        // Only codes present in supportedLanguages are returned; anything else falls back to "en".
        // Plain "zh" is split by region as in getLanguageTag: zh_CN and zh_SG are Simplified.
        String key = DeviceUtils.getLanguage(Locale.getDefault());
        if (key.equals("zh")) {
            // Locale.toString gives language_COUNTRY, e.g. zh_SG; a locale that also carries a
            // script, such as zh_CN_#Hans, matches neither string and is treated as Traditional.
            String tag = Locale.getDefault().toString();
            key = tag.equals("zh_CN") || tag.equals("zh_SG") ? "zh_CN" : "zh_TW";
        }

        if (supportedLanguages.containsKey(key)) {
            return key;
        }

        return "en";
    }

    /**
     * Return the best matched language tag for the device
     *
     * @return Language tag
     */
    public static String getLanguageTag() {
        String key = DeviceUtils.getLanguage(Locale.getDefault());

        // Uses the same zh split as getLanguageCode, so the two methods agree: a device locale of
        // zh_HK gives the code zh_TW here and the name Traditional Chinese.
        if (key.equals("zh")) {
            String tag = Locale.getDefault().toString();
            if (tag.equals("zh_CN") || tag.equals("zh_SG")) {
                // Simplified
                key = "zh_CN";
            } else {
                // Traditional
                key = "zh_TW";
            }
        }

        if (supportedLanguages.containsKey(key)) {
            // Example: if DeviceUtils reports ja, the result is Japanese; an unsupported language
            // such as vi falls through to English.
            return supportedLanguages.get(key);
        }

        return "English";
    }

    // Passport Client S -> C
    public static String getPassportClientEndpoint() {
        // With the default version this ends in /client_api.php?ver=3; update may change the
        // version part.
        return passportEndpoint + "/client_api.php?ver=" + passportVersion;
    }

    // Passport Server S -> S
    public static String getPassportServerEndpoint() {
        // Unlike the client endpoint, no version parameter is appended here.
        return passportEndpoint + "/server_api.php";
    }

    // Passport Version
    public static String getPassportVersion() {
        return passportVersion;
    }

    // Platform
    public static String getPlatform() {
        return platform;
    }

    public static boolean isProduction() {
        // Only the exact string production counts; any other value stored by the deprecated map
        // update, e.g. Production, makes this false.
        return environment.equals("production");
    }

    public static boolean isUseBackup() {
        return isUseBackup;
    }

    public static void setConfigEndpoint(String configEndpoint) {
        // Appends the config API path without doubling the slash, so host/ and host both become
        // host/api/config. The result has no ${env} placeholder, so a later update changes it only
        // when the settings supply their own endpoint.
        if (configEndpoint.endsWith("/")) {
            configEndpoint = configEndpoint + "api/config";
        } else {
            configEndpoint = configEndpoint + "/api/config";
        }

        RuntimeConstantsUtils.configEndpoint = configEndpoint;
    }

    public static void setConfigEndpointBackup(String backupEndpoint) {
        // Follows the same path rule as setConfigEndpoint; the result is read only through
        // getConfigEndpointBackup.
        if (backupEndpoint.endsWith("/")) {
            backupEndpoint = backupEndpoint + "api/config";
        } else {
            backupEndpoint = backupEndpoint + "/api/config";
        }

        configEndpointBackup = backupEndpoint;
    }

    public static void setPassportClientEndpoint(String passportEndpoint) {
        // This affects both the client and the server passport URLs, because both are built from
        // this base.
        RuntimeConstantsUtils.passportEndpoint = passportEndpoint;
    }


    public static void setUseBackup(boolean isUseBackup) {
        // The flag is only stored here and returned by isUseBackup.
        RuntimeConstantsUtils.isUseBackup = isUseBackup;
    }


    /**
     * Update the runtime constants from the given settings
     *
     * @param settings
     */
    public static void update(ObterexSettings settings) {
        // A null settings object changes nothing and logs nothing.
        if (settings == null) {
            return;
        }
        // Passport version
        String passprotVersion = settings.getPassprotVersion();
        // Null or empty values keep the current passport version, so only the fields the caller
        // filled in override the defaults.
        if (!TextUtils.isEmpty(passprotVersion)) {
            passportVersion = passprotVersion;
        }

        // Platform type
        ObterexSettings.PlatformType platformType = settings.getPlatformType();
        if (platformType != null) {
            // Stores the enum constant's name as written in the enum, so its case may differ from
            // the lowercase default.
            platform = platformType.name();
        }

        // Enviroment
        ObterexSettings.EnviromentType environmentType = settings.getEnviroment();
        switch (environmentType) {
            case Sandbox:
                environment = "sandbox";
                break;
            case Production:
                environment = "production";
                break;
        }

        // Update config version
        String stringConfigVersion = settings.getConfigVersion();
        if (!TextUtils.isEmpty(stringConfigVersion)) {
            configVersion = stringConfigVersion;
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Note: You're changing the SDK's settings, be careful of what you're doing.");
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "------------------------------");

        // Config endpoint
        if ("sandbox".equals(environment)) {
            // The environment must be settled before this step because it picks the placeholder
            // value: sandbox turns ${env} into -sandbox, and production removes it. The
            // replacement only works while the placeholder is still present, so after the first
            // update a later call with a different environment leaves the host unchanged.
            configEndpoint = configEndpoint.replace("${env}", "-" + environment);
            LogUtil.setLOG(true);
        } else {
            configEndpoint = configEndpoint.replace("${env}", "");
            LogUtil.setLOG(false);
        }

        // A non-empty endpoint from the settings replaces the resolved template exactly as given;
        // unlike setConfigEndpoint, no api/config suffix is added.
        String endpoint = settings.getConfigEndpoint();
        if (!TextUtils.isEmpty(endpoint)) {
            configEndpoint = endpoint;
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, " # Passport Version: " + passportVersion);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, " # Config API Endpoint: " + configEndpoint);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, " # Config Version: " + configVersion);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, " # Environment: " + environment);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "------------------------------");

        // The toast must be shown on the UI thread, so it is posted with runOnUiThread; with no
        // current activity the warning is skipped.
        if (environment.equals("sandbox")) {
            final Activity activity = ContextUtils.getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "[obterex] you app has in sandbox enviroment"
                                + ",If you are publishing your app, Please modify the environment to production", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Update settings from a key-value map
     *
     * @param settings Settings map
     * @deprecated please use {@link #update(ObterexSettings settings)} to replace
     */
    @Deprecated
    public static void update(Map<String, String> settings) {
        // Only keys present in the map are applied, and a key present with a null value stores
        // null in the matching field.
        if (settings == null) {
            return;
        }

        if (settings.containsKey("passport_version")) {
            passportVersion = settings.get("passport_version");
        }
        if (settings.containsKey("config_version")) {
            configVersion = settings.get("config_version");
        }
        if (settings.containsKey("environment")) {
            // Any string is accepted here. A value other than sandbox takes the production branch
            // below for the placeholder and turns logging off, while isProduction still reports
            // false for it.
            environment = settings.get("environment");
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Note: You're changing the SDK's settings, be careful of what you're doing.");
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "------------------------------");

        if ("sandbox".equals(environment)) {
            configEndpoint = configEndpoint.replace("${env}", "-" + environment);
            LogUtil.setLOG(true);
        } else {
            configEndpoint = configEndpoint.replace("${env}", "");
            LogUtil.setLOG(false);
        }

        if (settings.containsKey("config_endpoint")) {
            // Overrides the resolved endpoint as given, like the settings-based update.
            configEndpoint = settings.get("config_endpoint");
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, " # Passport Version: " + passportVersion);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, " # Config API Endpoint: " + configEndpoint);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, " # Config Version: " + configVersion);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, " # Environment: " + environment);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "------------------------------");

        if (environment.equals("sandbox")) {
            final Activity activity = ContextUtils.getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "[obterex] you app has in sandbox enviroment,If you are publishing your app, Please modify the environment to production", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

}
