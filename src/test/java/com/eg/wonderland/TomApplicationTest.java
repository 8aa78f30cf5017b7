/*
 * Tests the game Application's guide stats report against a local GameServer that every https URL
 * is routed to. Before each test, TomApplication's static singleId and sendTimes are put back by
 * reflection, since Robolectric keeps static fields from one test to the next. The first two tests
 * create the Application as the host would and read the posted "data" form field as JSON. The
 * third calls submitPostData directly to count the sends after non-ok answers, and the fourth
 * checks the form encoding. expectedMac gives the MAC the tests expect at the head of
 * UniqueStatId.
 */
package com.eg.wonderland;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.obterex.sdk.SdkTestSupport;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class TomApplicationTest {
    private static final String STATS_URL = "https://stats.example?r=statistic/finishguide";
    private GameServer server;

    @Before
    public void start() throws Exception {
        server = GameServer.start(0);
        // The game's stats URL stays as it is; https is led to the stand-in.
        SdkTestSupport.routeHttpsTo(server);
        // Empty singleId and zero sendTimes keep an id or a send count from an earlier test out of
        // this one.
        SdkTestSupport.set(TomApplication.class, null, "singleId", "");
        SdkTestSupport.set(TomApplication.class, null, "sendTimes", 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void gameStartSendsTheGuideStatsOnce() throws Exception {
        // The host's part: a device with an android_id and a network, then the game's
        // Application created, attached and started as Android's host does it.
        Application host = RuntimeEnvironment.getApplication();
        // This id becomes the tail of the expected UniqueStatId below.
        Settings.System.putString(host.getContentResolver(), "android_id", "a1b2c3d4e5f60718");
        SdkTestSupport.setNetwork(host, ConnectivityManager.TYPE_WIFI, true);
        // newApplication attaches the host's base context before onCreate runs, as the platform
        // does.
        TomApplication app = (TomApplication) Instrumentation.newApplication(TomApplication.class, host.getBaseContext());
        app.onCreate();

        SdkTestSupport.waitFor(() -> server.received("stats").size() == 1);
        // Settling after the first post lets a second one arrive if it was going to, so the count
        // of 1 means exactly one.
        SdkTestSupport.settle(300);
        List<GameServer.Record> stats = server.received("stats");
        assertEquals(1, stats.size());
        assertEquals("{\"status\":\"ok\"}", stats.get(0).answer);
        JSONObject data = new JSONObject(stats.get(0).form.get("data"));
        // The expected id joins the MAC, "unknown" and the android_id with underscores: for
        // example, MAC "0A:1B" gives "0A:1B_unknown_a1b2c3d4e5f60718".
        String id = expectedMac(host) + "_unknown_a1b2c3d4e5f60718";
        assertEquals("unknown", data.getString("DeviceId"));
        assertEquals(id, data.getString("UniqueStatId"));
        assertEquals(android.os.Build.MODEL, data.getString("phoneModel"));
        assertEquals("100", data.getString("Guide"));
        assertEquals("1.0.0", data.getString("GameEdition"));
        assertEquals("Android", data.getString("GameSystem"));

        // Built once: a later android_id does not change it.
        assertEquals(id, app.GetSingleId());
        // Changing android_id after the first call must not change the id, so it is built once and
        // kept.
        Settings.System.putString(host.getContentResolver(), "android_id", "ffff000011112222");
        assertEquals(id, app.GetSingleId());
    }

    @Test
    public void aWifiConnectionWithoutAMacStillStartsTheGame() throws Exception {
        Application host = RuntimeEnvironment.getApplication();
        Settings.System.putString(host.getContentResolver(), "android_id", "a1b2c3d4e5f60718");
        // A Wi-Fi connection with a null MAC, for the case where the machine has no wlan0 to read.
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        shadowOf(noMac).setMacAddress(null);
        shadowOf((WifiManager) host.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);
        TomApplication app = (TomApplication) Instrumentation.newApplication(TomApplication.class, host.getBaseContext());
        app.onCreate();

        SdkTestSupport.waitFor(() -> server.received("stats").size() == 1);
        String mac = expectedMac(host); // wlan0's where the machine has one
        // Where expectedMac finds no MAC it returns the connection's null, and the id must then
        // start with the literal "macAddress".
        assertEquals((mac == null ? "macAddress" : mac) + "_unknown_a1b2c3d4e5f60718",
                new JSONObject(server.received("stats").get(0).form.get("data")).getString("UniqueStatId"));
    }

    @Test
    public void anAnswerOtherThanOkIsSentThreeTimesInAll() throws Exception {
        // An incomplete JSON value, which the server answers with {"status":"error"}, as checked
        // for each record below.
        Map<String, String> params = Collections.singletonMap("data", "{\"Guide\":");

        // STATS_URL is https, so this post reaches the local server through routeHttpsTo; no
        // Application is created first.
        TomApplication.submitPostData(STATS_URL, params, "utf-8");

        SdkTestSupport.waitFor(() -> server.received("stats").size() == 3);
        // Settling after three sends lets a fourth show up if one were made, so the count of 3
        // means three in all.
        SdkTestSupport.settle(500);
        assertEquals(3, server.received("stats").size());
        for (GameServer.Record record : server.received("stats")) {
            assertEquals("{\"Guide\":", record.form.get("data"));
            assertEquals("{\"status\":\"error\"}", record.answer);
        }
    }

    @Test
    public void requestDataIsUrlEncodedPairsJoinedByAmpersand() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("data", "{\"a\":1}");
        params.put("note", "x y&z");

        // The LinkedHashMap keeps "data" before "note". '{' becomes %7B, '"' %22, ':' %3A, a space
        // '+' and '&' %26, and the pairs are joined by '&'. An empty map gives an empty string,
        // with no stray ampersand.
        assertEquals("data=%7B%22a%22%3A1%7D&note=x+y%26z", TomApplication.getRequestData(params, "utf-8").toString());
        assertEquals("", TomApplication.getRequestData(new LinkedHashMap<>(), "utf-8").toString());
    }

    // The MAC the device reports: wlan0's where the machine has one, else the Wi-Fi connection's.
    private static String expectedMac(Context context) throws Exception {
        NetworkInterface wlan0 = NetworkInterface.getByName("wlan0");
        byte[] bytes = wlan0 == null ? null : wlan0.getHardwareAddress();
        if (bytes == null) {
            // Without wlan0 the Wi-Fi connection's MAC is used, which may be null.
            return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        }
        StringBuilder mac = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits, colon-separated: bytes 0x0a, 0x1b give
            // "0A:1B".
            mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        return mac.toString();
    }
}
