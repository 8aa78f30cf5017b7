/*
 * Checks that ObterexSdk forwards each lifecycle and user call to every module in enabledModules,
 * once and in call order. A Recorder module is added after install and logs each call it gets as a
 * string. The test also checks that login sets the session id and logout clears it.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obterex.sdk.utils.ContextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ObterexSdkLifecycleTest {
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
    public void lifecycleAndUserEventsReachEveryModuleOnce() throws Exception {
        SdkTestSupport.install(SdkTestSupport.newActivity(), server, server.gameKey());
        Recorder recorder = new Recorder();
        // Added to the static module map after install, so the SDK never configures it and only
        // forwards calls to it.
        ObterexSdk.enabledModules.put("recorder", recorder);
        Intent data = new Intent("result");
        JSONObject receipt = new JSONObject().put("amount", 1);

        ObterexSdk.onStart();
        ObterexSdk.onResume();
        ObterexSdk.logUserLogin("player42");
        // Login puts the user id into the session id.
        assertTrue(ContextUtils.getSessionId().contains("player42"));
        ObterexSdk.logNewUser("fp77");
        // The arguments keep their positions: the first three reach onPayment as transactionId,
        // productId and currency, and are logged in that order.
        ObterexSdk.logPayment("gem_pack", "order-9", "cargo-3", receipt, null);
        ObterexSdk.onActivityResult(7, 8, data);
        ObterexSdk.logUserLogout();
        // Logout clears the session id.
        assertNull(ContextUtils.getSessionId());
        ObterexSdk.onPause();
        ObterexSdk.onStop();
        ObterexSdk.onDestroy();

        // Exactly ten entries, in call order, so each call reached Recorder once; a second
        // forwarding would show up as a repeat. The receipt prints as its JSON text.
        assertEquals(Arrays.asList("start", "resume", "login player42", "new fp77",
                "payment gem_pack order-9 cargo-3 " + receipt + " null", "result 7 8 result", "logout",
                "pause", "stop", "destroy"), recorder.calls);
    }

    /**
     * initialize stays empty because the SDK never configures this module.
     */
    private static final class Recorder extends BaseModule {
        final List<String> calls = new ArrayList<>();

        @Override
        public void initialize(JSONObject config) {
        }

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onResume() {
            calls.add("resume");
        }

        @Override
        public void onPause() {
            calls.add("pause");
        }

        @Override
        public void onStop() {
            calls.add("stop");
        }

        @Override
        public void onDestroy() {
            calls.add("destroy");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The action comes from new Intent("result"), so this logs "result 7 8 result".
            calls.add("result " + requestCode + " " + resultCode + " " + data.getAction());
        }

        @Override
        public void onUserLogin(String fpid) {
            calls.add("login " + fpid);
        }

        @Override
        public void onNewUser(String fpid) {
            calls.add("new " + fpid);
        }

        @Override
        public void onUserLogout() {
            calls.add("logout");
        }

        @Override
        public void onPayment(String transactionId, String productId, String currency, JSONObject receipt,
                              JSONObject platformReceipt) {
            // A null platform receipt is concatenated as "null", matching the expected entry.
            calls.add("payment " + transactionId + " " + productId + " " + currency + " " + receipt + " "
                    + platformReceipt);
        }
    }
}
