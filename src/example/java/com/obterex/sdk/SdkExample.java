package com.obterex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.payment.thirdparty.views.helper.GatewayAsyncLoader;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

/**
 * The SDK used as a library by a game, against the server stand-in (Robolectric is the host):
 * install, the lifecycle, login, the game server start, one BI event, Google Play products and an
 * (unpaid) buy, and the third-party gateway list. Prints what came back and what the stand-in
 * received. Not a test: it checks nothing.
 * Run: mvn -B -q -Pexample test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private final AtomicInteger answers = new AtomicInteger();

    private void print(String what) {
        System.out.println("<< " + what);
        answers.incrementAndGet();
    }

    @Test
    public void run() throws Exception {
        GameServer server = GameServer.start(0);
        try {
            // The host's part: the game's activity on a device with an android_id, Wi-Fi and
            // Google Play services.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            SdkTestSupport.setNetwork(activity, ConnectivityManager.TYPE_WIFI, true);
            PackageInfo playServices = new PackageInfo();
            playServices.packageName = "com.google.android.gms";
            shadowOf(activity.getPackageManager()).installPackage(playServices);

            // The game: install the SDK once.
            ObterexSettings settings = new ObterexSettings.Build()
                    .setEnviroment(ObterexSettings.EnviromentType.Sandbox)
                    .setConfigEndPoint(server.url() + "/api/config")
                    .builder();
            ObterexSdk.install(activity, server.gameId(), server.gameKey(), settings, new ObterexCallback() {
                @Override
                public void onSuccess(String result) {
                    print("install: " + result);
                }

                @Override
                public void onError(ObterexError error) {
                    print("install failed: " + error.toJsonString());
                }
            });
            waitForAnswers(1);

            // The activity's lifecycle, the player's login and role, one BI event.
            ObterexSdk.onStart();
            ObterexSdk.onResume();
            ObterexSdk.logUserLogin("10042");
            ObterexSdk.startGameServer();
            ObterexBi.getInstance().traceEvent("level_up", new JSONObject().put("level", 2));

            // Google Play: the products, then a buy (the billing stand-in answers unpaid).
            ObterexPayment.getInstance().setDelegate(new ObterexPayment.Delegate() {
                @Override
                public void onInitializeSuccess(JSONArray products) {
                    print("products: " + products.length() + " " + products.optJSONObject(0));
                }

                @Override
                public void onInitializeError(ObterexError error) {
                    print("products failed: " + error.toJsonString());
                }

                @Override
                public void onPurchaseSuccess(String productId, String throughCargo) {
                    print("bought " + productId + " " + throughCargo);
                }

                @Override
                public void onPurchaseError(ObterexError error) {
                    print("buy: " + error.toJsonString());
                }
            });
            ObterexGoogleiabHelper payment = ObterexGoogleiabHelper.getInstance();
            payment.startHelper(Arrays.asList("wonderland.gems.100", "wonderland.gems.500"));
            waitForAnswers(2);
            SdkTestSupport.waitFor(payment::canMakePurchases);
            payment.buy("wonderland.gems.100", "order-cargo-1");
            waitForAnswers(3);

            // The third-party gateways for one country.
            new GatewayAsyncLoader(new GatewayAsyncLoader.Delegate() {
                @Override
                public void onFinished(JSONArray gateways) {
                    print("gateways: " + gateways);
                }

                @Override
                public void onError(ObterexError error) {
                    print("gateways failed: " + error.toJsonString());
                }
            }, "US").load();
            waitForAnswers(4);

            ObterexSdk.onPause();
            ObterexSdk.onStop();
            ObterexSdk.onDestroy();
            SdkTestSupport.settle(1000);

            System.out.println("==== stand-in received ====");
            for (GameServer.Record record : server.received()) {
                String answer = record.answer.length() > 100 ? record.answer.substring(0, 100) + "..." : record.answer;
                System.out.println("[" + record.kind + "] " + record.method + " " + record.path
                        + (record.query.isEmpty() ? "" : " " + record.query) + " -> " + record.status + " " + answer);
                for (String line : record.form.isEmpty() ? record.lines : Arrays.asList(record.form.toString())) {
                    System.out.println("    " + line);
                }
            }
        } finally {
            server.stop();
        }
    }

    private void waitForAnswers(int count) {
        SdkTestSupport.waitFor(() -> answers.get() >= count);
    }
}
