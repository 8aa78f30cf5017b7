package com.eg.wonderland;

import android.app.Application;
import android.app.Instrumentation;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.obterex.sdk.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

/**
 * Starts the game the way Android's host does (Robolectric is the host here) against the server
 * stand-in, and prints what the stand-in received and the stat id. Not a test: it checks nothing.
 * Run: mvn -B -q -Pexample test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void run() throws Exception {
        GameServer server = GameServer.start(0);
        // TomApplication posts to https://stats.example?r=statistic/finishguide; https is led to
        // the stand-in, which speaks no TLS, over loopback http.
        SdkTestSupport.routeHttpsTo(server);
        try {
            // The device: an android_id and a Wi-Fi network.
            Application host = RuntimeEnvironment.getApplication();
            Settings.System.putString(host.getContentResolver(), "android_id", "a1b2c3d4e5f60718");
            SdkTestSupport.setNetwork(host, ConnectivityManager.TYPE_WIFI, true);

            // The game's Application, created, attached and started as the host does it.
            TomApplication app = (TomApplication) Instrumentation.newApplication(TomApplication.class, host.getBaseContext());
            app.onCreate();

            SdkTestSupport.waitFor(() -> !server.received("stats").isEmpty());
            SdkTestSupport.settle(300);
            System.out.println("==== stand-in received ====");
            for (GameServer.Record record : server.received()) {
                System.out.println("[" + record.kind + "] " + record.method + " " + record.query + " -> " + record.status + " " + record.answer);
                System.out.println("    data = " + record.form.get("data"));
            }
            System.out.println("==== GetSingleId() = " + app.GetSingleId());
        } finally {
            server.stop();
        }
    }
}
