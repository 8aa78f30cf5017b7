/*
 * Decides which events get traced. configure takes a sample rate and four optional id lists from
 * config, then decides once whether this device is sampled out. It stores that decision with the
 * rate, so the result carries over to later configure calls until the rate changes. shouldTrace
 * checks, in order, the user black list, the event, service-name and user white lists, and finally
 * the stored device decision.
 */
package com.obterex.sdk.rum;

import com.obterex.sdk.rum.events.RumEvent;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class RumSampler {
    private final static String LOG_TAG = "b";
    private static final RumSampler instance = new RumSampler();
    /**
     * The default 1 keeps every device: Double.toString gives "1.0", so the range is 10, and a
     * draw in 1..10 never exceeds 10.
     */
    private double sampleRate = 1;
    /**
     * Null means the list was not in the config, so its check is skipped.
     */
    private ArrayList<String> eventWhiteList = null;
    private ArrayList<String> serviceNameWhiteList = null;
    private ArrayList<String> userWhiteList = null;
    private ArrayList<String> userBlackList = null;
    private boolean sampledOut = false;

    /**
     * Counts the digits after the point in Double.toString; for example, 0.05 gives 2 and 1.0
     * gives 1.
     */
    private int countDecimals(double x) {
        String str = Double.toString(x);
        int ix = str.indexOf('.');

        if (ix < 0) {
            return 0;
        }

        return str.length() - ix - 1;
    }

    /**
     * Reuses the stored decision whenever the stored rate equals the current rate as a float. On a
     * first run with rate 1, this matches the default 1.0F and returns the default false without a
     * draw.
     */
    private boolean decideSampledOut() {
        boolean sampleOut = false;

        boolean lastIsSampledOut = LocalStorageUtils.retrieveBoolean("rum_is_sampled_out", sampleOut);
        float lastSampleRateValue = LocalStorageUtils.retrieveFloat("rum_sample_rate", 1.0F);

        if (lastSampleRateValue == (float) sampleRate) {
            return lastIsSampledOut;
        }

        // For rate 0.125, countDecimals gives 3, so range is 1000; a draw in 1..1000 above 125
        // samples out, 87.5%.
        int range = countDecimals(sampleRate);
        range = (int) Math.pow(10, range);
        double randomNumber = new Random().nextInt(range) + 1;

        if (randomNumber > sampleRate * range) {
            sampleOut = true;
        }

        // Saved together so that the next configure at the same rate skips the draw.
        LocalStorageUtils.save("rum_is_sampled_out", sampleOut);
        LocalStorageUtils.save("rum_sample_rate", (float) sampleRate);

        return sampleOut;
    }

    public static RumSampler getInstance() {
        return instance;
    }

    public void configure(JSONObject config) throws Exception {

        if (config != null) {
            if (config.has("sample_rate")) {
                // A value that is present but not a number falls back to 1; without the key, the
                // earlier rate is kept.
                sampleRate = config.optDouble("sample_rate", 1);
            }

            // Every configure with a config object replaces all four lists; a missing key becomes
            // null and turns that check off.
            this.eventWhiteList = parseList(config.optJSONArray("event_white_list"));
            this.serviceNameWhiteList = parseList(config.optJSONArray("service_name_white_list"));
            this.userWhiteList = parseList(config.optJSONArray("user_white_list"));
            this.userBlackList = parseList(config.optJSONArray("user_black_list"));
        }

        sampledOut = decideSampledOut();
    }

    /**
     * Events without attributes or properties get only the device decision. Otherwise a
     * black-listed user is rejected even if also white-listed, and any white-list match overrides
     * the device decision; empty ids never match.
     */
    public boolean shouldTrace(RumEvent event) {
        if (event.getAttributes() == null || event.getProperties() == null) {
            return !sampledOut;
        }

        String userId = event.getAttributes().optString("user_id");

        if (userBlackList != null && !userId.isEmpty() && userBlackList.contains(userId)) {
            return false;
        }

        String eventName = event.getAttributes().optString("event");

        if (eventWhiteList != null && !eventName.isEmpty() && eventWhiteList.contains(eventName)) {
            return true;
        }

        String serviceName = event.getProperties().optString("service_name");

        if (serviceNameWhiteList != null && !serviceName.isEmpty() && serviceNameWhiteList.contains(serviceName)) {
            return true;
        }

        if (userWhiteList != null && !userId.isEmpty() && userWhiteList.contains(userId)) {
            return true;
        }

        return !sampledOut;
    }

    /**
     * Returns null for an absent array, so configure can tell a missing list from an empty one.
     */
    private ArrayList<String> parseList(JSONArray configList) {
        if (configList == null) {
            return null;
        }

        ArrayList<String> list = new ArrayList<>();

        for (int i = 0; i < configList.length(); i++) {
            String item = configList.optString(i);

            if (item == null) {
                continue;
            }

            list.add(item);
        }

        return list;
    }
}
