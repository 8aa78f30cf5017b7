/*
 * Holds the SDK's start-up configuration (environment, config and passport versions, config
 * endpoint, platform type) and serializes it to a JSON string. Instances come only from
 * selfFactory, reached through the two preset factories or the Build builder, because the
 * constructor is private. The fields have no setters, so a built instance stays as it was built.
 * toJsonString writes only the fields that are set.
 */
package com.obterex.sdk;

import android.text.TextUtils;

import com.obterex.sdk.proguardkeep.Proguard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings used to configure the environment, versions and config api endpoint.
 *
 * obterex sdk init setup
 * setConfigEndPoint() is used to configure obterex sdk endpoints
 *
 */
public class ObterexSettings implements Proguard {
    private EnviromentType mEnviroment;

    private String mConfigVersion;
    private String mPassprotVersion;
    private String mConfigEndpoint;

    private PlatformType mPlatformType;

    /**
     * Private so that every instance passes through selfFactory and gets all five fields assigned
     * together.
     */
    private ObterexSettings() {
        // hide constructor
    }

    /**
     * Only the environment is set; versions, endpoint and platform stay null, so toJsonString
     * writes just the "enviroment" key.
     */
    public static ObterexSettings productionFactory() {
        return selfFactory(EnviromentType.Production, null, null, null, null);
    }

    public static ObterexSettings sandboxFactory() {
        return selfFactory(EnviromentType.Sandbox, null, null, null, null);
    }

    /**
     * Single place that fills all fields; both presets and Build.builder() route through it, so
     * adding a field means adding a parameter here.
     */
    private static ObterexSettings selfFactory(
            EnviromentType enviromentType,
            String configVersion,
            String passprotVersion,
            String configEndpoint,
            PlatformType platformType) {
        ObterexSettings instance = new ObterexSettings();
        instance.mEnviroment = enviromentType;
        instance.mConfigVersion = configVersion;
        instance.mPassprotVersion = passprotVersion;
        instance.mConfigEndpoint = configEndpoint;
        instance.mPlatformType = platformType;
        return instance;
    }

    public String getConfigEndpoint() {
        return mConfigEndpoint;
    }

    public String getConfigVersion() {
        return mConfigVersion;
    }

    public EnviromentType getEnviroment() {
        return mEnviroment;
    }

    public String getPassprotVersion() {
        return mPassprotVersion;
    }

    public PlatformType getPlatformType() {
        return mPlatformType;
    }


    /**
     * Builds a JSON object holding only the fields that have values; the platform type is never
     * written.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            if (this.mEnviroment != null) {
                // The enum constant name is lowercased, so Production becomes "production" and
                // Sandbox becomes "sandbox".
                jsonObject.put("enviroment", mEnviroment.name().toLowerCase());
            }
            // TextUtils.isEmpty is true for both null and "", so an empty version string is left
            // out rather than written as an empty value.
            if (!TextUtils.isEmpty(this.mConfigVersion)) {
                jsonObject.put("config_version", this.mConfigVersion);
            }
            if (!TextUtils.isEmpty(this.mPassprotVersion)) {
                jsonObject.put("passport_version", this.mPassprotVersion);
            }
            if (!TextUtils.isEmpty(this.mConfigEndpoint)) {
                jsonObject.put("config_endpoint", this.mConfigEndpoint);
            }

        } catch (JSONException e) {
            // On a JSONException the error is printed and the keys added before the failure are
            // still returned.
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * enviroment type
     *
     */
    public enum EnviromentType implements Proguard {
        Sandbox,
        Production
    }


    /**
     * Fluent builder: every field starts null and each setter returns this, so calls chain, for
     * example new Build().setEnviroment(EnviromentType.Sandbox).setConfigVersion("2").builder().
     */
    public static class Build implements Proguard {
        private EnviromentType mEnviroment = null;

        private String mConfigEndpoint = null;
        private String mPassprotVersion = null;
        private String mConfigVersion = null;

        private PlatformType mPlatformType = null;

        /**
         * Each call creates a new ObterexSettings from the builder's current values, so later
         * setter calls do not change settings that were already built.
         */
        public ObterexSettings builder() {
            return selfFactory(
                    mEnviroment,
                    mConfigVersion,
                    mPassprotVersion,
                    mConfigEndpoint,
                    mPlatformType
            );
        }

        public Build setConfigEndPoint(String configEndpoint) {
            this.mConfigEndpoint = configEndpoint;
            return this;
        }


        public Build setConfigVersion(String configVersion) {
            this.mConfigVersion = configVersion;
            return this;
        }


        public Build setEnviroment(EnviromentType enviromentType) {
            this.mEnviroment = enviromentType;
            return this;
        }


        public Build setPassportVersion(String passportVersion) {
            this.mPassprotVersion = passportVersion;
            return this;
        }


        /**
         * Platform type is stored on the built settings and exposed through getPlatformType, but
         * is not part of the JSON output.
         */
        public Build setPlatformType(PlatformType platformType) {
            this.mPlatformType = platformType;
            return this;
        }
    }


    public enum PlatformType implements Proguard {
        android,
        official
    }
}
