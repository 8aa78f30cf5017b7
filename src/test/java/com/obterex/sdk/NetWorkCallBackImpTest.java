/*
 * Checks that connectivity broadcasts reach the installed SDK. Dropping Wi-Fi and then connecting
 * Ethernet must turn SystemUtil.isNetWorkAvailable off and on again. RUM must then post a
 * "network_switch" log line that names both network types.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obterex.sdk.utils.SystemUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class NetWorkCallBackImpTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void connectivityBroadcastsReachTheModulesAndRumReportsTheSwitch() throws Exception {
        Activity activity = SdkTestSupport.newActivity();
        SdkTestSupport.install(activity, server, server.gameKey());
        Context app = activity.getApplicationContext();
        // Clearing drops the install's own posts, so only lines logged after the switch are
        // searched.
        server.clear();

        SdkTestSupport.setNetwork(app, ConnectivityManager.TYPE_WIFI, false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // waitFor runs the main looper, which delivers the broadcast to the SDK's receiver.
        SdkTestSupport.waitFor(() -> !SystemUtil.isNetWorkAvailable);

        SdkTestSupport.setNetwork(app, ConnectivityManager.TYPE_ETHERNET, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SdkTestSupport.waitFor(() -> SystemUtil.isNetWorkAvailable);
        // Only a log post the server answered with 200 counts, not just any post that carries the
        // line.
        SdkTestSupport.waitFor(() -> server.received("log").stream().anyMatch(r -> r.status == 200
                && r.lines.stream().anyMatch(l -> l.contains("\"network_switch\""))));
        String line = server.received("log").stream().flatMap(r -> r.lines.stream())
                .filter(l -> l.contains("\"network_switch\"")).findFirst().get();
        // One line names both WIFI and ETHERNET, so it records the change across the disconnected
        // gap.
        assertTrue(line.contains("WIFI") && line.contains("ETHERNET"));
    }
}
