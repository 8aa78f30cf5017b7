/*
 * Installs the SDK against a fresh GameServer and drives it through lifecycle callbacks,
 * connectivity broadcasts and direct ObterexRum calls. It then reads the RUM events back from the
 * batches that server recorded on its "log" path under the tag "wonderland.rum". The helpers
 * batches and event rebuild that view on every call, so tests can poll them through waitFor while
 * uploads run off the test thread. The two sampler tests leave the server out and configure
 * RumSampler directly. They check its answers and the decision it keeps in local storage under
 * rum_is_sampled_out and rum_sample_rate.
 */
package com.obterex.sdk.rum;

import static com.obterex.sdk.SdkTestSupport.install;
import static com.obterex.sdk.SdkTestSupport.newActivity;
import static com.obterex.sdk.SdkTestSupport.setNetwork;
import static com.obterex.sdk.SdkTestSupport.settle;
import static com.obterex.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

/** RUM events filtered by the sampler and uploaded in signed batches. */
@RunWith(RobolectricTestRunner.class)
public class ObterexRumTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server, so records from one test never show up in the next.
        server = GameServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The RUM batches the stand-in accepted, each as its list of lines. */
    private List<List<String>> batches() {
        List<List<String>> batches = new ArrayList<>();
        // Only records whose tag query parameter is "wonderland.rum" count, and every other upload
        // to the same path is skipped.
        for (GameServer.Record record : server.received("log")) {
            if ("wonderland.rum".equals(record.query.get("tag"))) {
                // A RUM upload the server did not answer with 200 fails the test at once, with the
                // server's answer as the message.
                assertEquals(record.answer, 200, record.status);
                batches.add(record.lines);
            }
        }
        return batches;
    }

    /** The first RUM event of that name, or null. */
    private JSONObject event(String name) {
        // Checked JSON exceptions become AssertionError so event can be called inside waitFor
        // lambdas, and a malformed line fails the test instead of reading as "not yet arrived".
        // Batches are scanned in arrival order, so when names repeat the earliest event wins.
        try {
            for (List<String> batch : batches()) {
                for (String line : batch) {
                    JSONObject event = new JSONObject(line);
                    if (name.equals(event.getString("event"))) {
                        return event;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String name(String line) throws Exception {
        return new JSONObject(line).getString("event");
    }

    @Test
    public void lifecycleAndRegainedNetworkAreTraced() throws Exception {
        // The threshold goes into the server's config before install so the SDK reads it. With 5,
        // the three lifecycle events below stay under it, and the test expects them to arrive
        // together in one batch only after onStop.
        server.config().getJSONObject("rum").put("cache_threshold", 5);
        Activity activity = newActivity();
        assertTrue(install(activity, server, server.gameKey()) instanceof String);
        ObterexSdk.onStart();
        ObterexSdk.onResume();
        // Logging in before onPause gives the background event at index 1 the user_id u9 checked
        // further down.
        ObterexSdk.logUserLogin("u9");

        ObterexSdk.onPause();
        String stored = LocalStorageUtils.retrieve("Rum", null);
        assertEquals("app_background", name(stored.split("\n")[1]));
        ObterexSdk.onResume();
        ObterexSdk.onStop();
        // Uploads run off the test thread, so the batch count is polled rather than read once.
        waitFor(() -> batches().size() == 1);
        List<String> lines = batches().get(0);
        assertEquals(3, lines.size());
        assertEquals(List.of("app_foreground", "app_background", "app_foreground"),
                List.of(name(lines.get(0)), name(lines.get(1)), name(lines.get(2))));
        assertEquals("u9", new JSONObject(lines.get(1)).getString("user_id"));

        // The connectivity broadcast: a loss is not traced, the regained network is.
        setNetwork(activity, ConnectivityManager.TYPE_WIFI, false);
        // The test waits until SystemUtil has seen the loss before reporting Ethernet, so the
        // regain counts as a switch. WIFI is then the source state the SDK kept from before the
        // loss.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !SystemUtil.isNetWorkAvailable);
        setNetwork(activity, ConnectivityManager.TYPE_ETHERNET, true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> event("network_switch") != null);
        // The switch event arrived in a second batch of its own, after the batch of three
        // lifecycle events.
        assertEquals(2, batches().size());
        JSONObject properties = event("network_switch").getJSONObject("properties");
        assertEquals("WIFI", properties.getString("source_state"));
        assertEquals("ETHERNET", properties.getString("current_state"));
    }

    @Test
    public void serviceMonitoringCrashAppStateAndServerLogLinesArrive() throws Exception {
        Activity activity = newActivity();
        assertTrue(install(activity, server, server.gameKey()) instanceof String);
        ObterexSdk.logUserLogin("u9");
        ObterexRum rum = ObterexRum.getInstance();
        // The assertions keep the event name "service_monitorin" as the SDK sends it. Here "200"
        // becomes http_status and 120 becomes http_latency, while the last two numbers are not
        // checked.
        rum.traceServiceMonitoring("login", "http://game/api/login", "200", 120, 10, 20);
        HashMap<String, Object> crash = new HashMap<>();
        crash.put("reason", "NullPointerException");
        rum.appCrashEvent(crash);
        rum.appForeGround();
        rum.appBackGround();
        // With the white-list flag on, LogUtil.toServer forwards the line as a server_log RUM
        // event.
        LogUtil.setInWhileList(true);
        LogUtil.toServer(LogUtil.NetLogType.rum, "hello server");

        // All five events are awaited in one condition because they may be spread over several
        // batches.
        waitFor(() -> event("service_monitorin") != null && event("app_crash_event") != null
                && event("app_foreground") != null && event("app_background") != null
                && event("server_log") != null);
        JSONObject service = event("service_monitorin");
        assertEquals("3001", service.getString("app_id"));
        assertEquals("1.0", service.getString("rum_version"));
        assertEquals("u9", service.getString("user_id"));
        assertEquals("login", service.getJSONObject("properties").getString("service_name"));
        assertEquals("200", service.getJSONObject("properties").getString("http_status"));
        assertEquals(120, service.getJSONObject("properties").getInt("http_latency"));
        assertEquals("NullPointerException", event("app_crash_event").getJSONObject("properties").getString("reason"));
        assertEquals("hello server", event("server_log").getJSONObject("properties").getString("log"));
    }

    @Test
    public void sampledOutDropsAllButWhiteListedAndCrashEvents() throws Exception {
        // Rate 0 samples this device out, so only the white-listed app_foreground and the crash
        // event may still be sent.
        server.config().getJSONObject("rum").put("sampling",
                new JSONObject("{\"sample_rate\":0,\"event_white_list\":[\"app_foreground\"]}"));
        Activity activity = newActivity();
        assertTrue(install(activity, server, server.gameKey()) instanceof String);
        // The background event is sent first and should be dropped; settle below gives it time to
        // appear if it were not.
        ObterexRum.getInstance().appBackGround();
        ObterexRum.getInstance().appForeGround();
        ObterexRum.getInstance().appCrashEvent(new HashMap<>());
        waitFor(() -> event("app_foreground") != null && event("app_crash_event") != null);
        settle(200);
        assertEquals(2, batches().size());
        // The sampled-out decision itself is kept in local storage.
        assertTrue(LocalStorageUtils.retrieveBoolean("rum_is_sampled_out", false));
    }

    @Test
    public void aNewRateKeepsThatShareOfDevices() throws Exception {
        // Initialising ContextUtils without installing gives the sampler its storage without
        // involving any server.
        ContextUtils.initialize(newActivity(), "1001", "key");
        RumSampler sampler = RumSampler.getInstance();
        int sampledOut = 0;
        for (int i = 0; i < 1000; i++) {
            // Configuring rate 1 first makes 0.999 a changed rate on every pass, so each of the
            // 1000 passes makes a fresh draw instead of reusing the stored one.
            sampler.configure(new JSONObject("{\"sample_rate\":1}"));
            // a changed rate: a new draw
            sampler.configure(new JSONObject("{\"sample_rate\":0.999}"));
            if (LocalStorageUtils.retrieveBoolean("rum_is_sampled_out", false)) {
                sampledOut++;
            }
        }
        // 0.1% of 1000 draws: about 1 (a range of 30 for three decimals would give about 33)
        assertTrue("sampled out " + sampledOut, sampledOut < 10);
    }

    @Test
    public void samplerListsWinOverSamplingAndTheDecisionIsKeptUntilTheRateChanges() throws Exception {
        ContextUtils.initialize(newActivity(), "1001", "key");
        RumSampler sampler = RumSampler.getInstance();
        // All four lists are set under rate 0, so any event traced below gets through by a list,
        // not by the draw.
        sampler.configure(new JSONObject("{\"sample_rate\":0,\"event_white_list\":[\"app_foreground\"],"
                + "\"service_name_white_list\":[\"login\"],\"user_white_list\":[\"vip\"],\"user_black_list\":[\"bad\"]}"));
        HashMap<String, Object> login = new HashMap<>();
        login.put("service_name", "login");
        ContextUtils.getCurrentUser().setUid("p1");
        // p1 is on no list, so level_load is dropped. app_foreground passes the event white list,
        // and service_monitorin passes because its service_name "login" is white-listed.
        assertFalse(sampler.shouldTrace(new RumTraceNormalEvent("level_load")));
        assertTrue(sampler.shouldTrace(new RumTraceNormalEvent("app_foreground")));
        assertTrue(sampler.shouldTrace(new RumTraceNormalEvent("service_monitorin", login)));
        ContextUtils.getCurrentUser().setUid("vip");
        // A white-listed user is traced even for an event that is on no list.
        assertTrue(sampler.shouldTrace(new RumTraceNormalEvent("level_load")));
        ContextUtils.getCurrentUser().setUid("bad");
        // The black list wins over the event white list.
        assertFalse(sampler.shouldTrace(new RumTraceNormalEvent("app_foreground")));
        assertTrue(LocalStorageUtils.retrieveBoolean("rum_is_sampled_out", false));
        assertEquals(0f, LocalStorageUtils.retrieveFloat("rum_sample_rate", 1f), 0f);

        // Same rate: the stored decision stands (a new draw at rate 0 would sample out).
        LocalStorageUtils.save("rum_is_sampled_out", false);
        // Sending rate 0 again leaves the hand-written false in place, so p1's level_load is now
        // traced.
        sampler.configure(new JSONObject("{\"sample_rate\":0}"));
        ContextUtils.getCurrentUser().setUid("p1");
        assertTrue(sampler.shouldTrace(new RumTraceNormalEvent("level_load")));

        // A new rate: a new draw, stored with the rate.
        LocalStorageUtils.save("rum_is_sampled_out", true);
        // Going from 0 to 1 replaces the hand-written true with a fresh draw. At rate 1 that draw
        // keeps the device, and 1 is stored as the new rate.
        sampler.configure(new JSONObject("{\"sample_rate\":1}"));
        assertTrue(sampler.shouldTrace(new RumTraceNormalEvent("level_load")));
        assertFalse(LocalStorageUtils.retrieveBoolean("rum_is_sampled_out", true));
        assertEquals(1f, LocalStorageUtils.retrieveFloat("rum_sample_rate", 0f), 0f);
    }
}
