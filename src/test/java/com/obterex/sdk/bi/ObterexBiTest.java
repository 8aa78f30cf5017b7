/*
 * Checks the online BI path. After startGame installs the SDK, runs onStart and onResume, logs in
 * "u42" and starts the game server, traced and session events must reach the server as JSON lines
 * grouped by tag. events flattens every accepted "log" request for a tag into parsed lines, and
 * waitForEvent polls it until a named event shows up. The tests cover tag routing, payment
 * logging, the queue kept under the "Custom" key in LocalStorageUtils across pause and resume, and
 * the error toast when the BI section is absent.
 */
package com.obterex.sdk.bi;

import static com.obterex.sdk.SdkTestSupport.install;
import static com.obterex.sdk.SdkTestSupport.newActivity;
import static com.obterex.sdk.SdkTestSupport.settle;
import static com.obterex.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

/** BI custom and KPI events, uploaded as signed batches and kept over pause/resume. */
@RunWith(RobolectricTestRunner.class)
public class ObterexBiTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Every BI line the stand-in accepted under the tag, as JSON, in arrival order. */
    private List<JSONObject> events(String tag) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (GameServer.Record record : server.received("log")) {
            if (tag.equals(record.query.get("tag"))) {
                assertEquals(record.answer, 200, record.status);
                for (String line : record.lines) {
                    events.add(new JSONObject(line));
                }
            }
        }
        return events;
    }

    /**
     * Returns the first event with the given name in arrival order. The one-element array lets the
     * lambda pass its result out. JSON exceptions are rethrown as the unchecked AssertionError so
     * they can leave the lambda.
     */
    private JSONObject waitForEvent(String tag, String name) throws Exception {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            try {
                events(tag).stream().filter(e -> name.equals(e.optString("event"))).findFirst()
                        .ifPresent(e -> found[0] = e);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Calls run in this order: install, lifecycle start and resume, login, then game server start.
     * The session_start event is expected only after all of these.
     */
    private Activity startGame() {
        Activity activity = newActivity();
        assertTrue(install(activity, server, server.gameKey()) instanceof String);
        ObterexSdk.onStart();
        ObterexSdk.onResume();
        ObterexSdk.logUserLogin("u42");
        ObterexSdk.startGameServer();
        return activity;
    }

    @Test
    public void customAndSessionEventsArriveAsSignedLines() throws Exception {
        startGame();
        JSONObject start = waitForEvent("wonderland.core", "session_start");
        String sessionId = ContextUtils.getSessionId();
        // Every event of the session carries the id that ContextUtils reports.
        assertEquals(sessionId, start.getString("session_id"));

        ObterexBi.getInstance().traceEvent("level_up", new JSONObject().put("level", 7).put("map", "forest"));
        JSONObject custom = waitForEvent("wonderland.custom", "level_up");
        assertEquals("wonderland", custom.getString("app_id"));
        assertEquals(sessionId, custom.getString("session_id"));
        assertEquals("u42", custom.getString("user_id"));
        assertEquals(7, custom.getJSONObject("properties").getInt("level"));
        assertEquals("forest", custom.getJSONObject("properties").getString("map"));

        // A custom event named "payment" belongs to the core tag.
        ObterexBi.getInstance().traceEvent("payment", new JSONObject().put("sku", "gems_100"));
        // Although it is traced like a custom event, "payment" is only looked for under the core
        // tag.
        assertEquals("gems_100", waitForEvent("wonderland.core", "payment").getJSONObject("properties").getString("sku"));

        // Pausing then stopping ends the session, which yields session_end with the same id and a
        // session_length.
        ObterexSdk.onPause();
        ObterexSdk.onStop();
        JSONObject end = waitForEvent("wonderland.core", "session_end");
        assertEquals(sessionId, end.getString("session_id"));
        assertTrue(end.getJSONObject("properties").has("session_length"));
    }

    @Test
    public void logPaymentGivesPaymentOrPaymentFail() throws Exception {
        startGame();
        JSONObject receipt = new JSONObject().put("real_amount", "4.99").put("real_currency", "USD")
                .put("virtual_currency", "gems_100").put("payment_type", "googleiab").put("type", "inapp")
                .put("orderId", "GPA.1");
        ObterexSdk.logPayment("gems_100", "GPA.1", "cargo", receipt, null);
        JSONObject payment = waitForEvent("wonderland.core", "payment").getJSONObject("properties");
        assertEquals("4.99", payment.getString("amount"));
        assertEquals("USD", payment.getString("currency"));
        assertEquals("gems_100", payment.getString("iap_product_id"));
        assertEquals("GPA.1", payment.getString("transaction_id"));
        assertEquals("GPA.1", payment.getString("order_id"));

        JSONObject error = new JSONObject().put("type", "user_canceled").put("error_original", "1");
        ObterexSdk.logPayment("gems_100", "GPA.2", "cargo", null, error);
        JSONObject fail = waitForEvent("wonderland.custom", "payment_fail").getJSONObject("properties");
        assertEquals("gems_100", fail.getString("iap_product_id"));
        assertEquals(error.toString(), fail.getString("error_original"));
    }

    @Test
    public void eventsQueuedAtPauseComeBackWholeAndAreSentOnce() throws Exception {
        server.config().getJSONObject("bi").put("cache_threshold", 10);
        startGame();
        ObterexBi.getInstance().traceEvent("e1", new JSONObject().put("n", 1));
        ObterexBi.getInstance().traceEvent("e2", new JSONObject().put("n", 2));

        ObterexSdk.onPause();
        // On pause the queue is stored as newline-separated JSON lines under "Custom". Each line
        // must parse on its own, and a count of two shows nothing was lost or merged.
        String stored = LocalStorageUtils.retrieve("Custom", null);
        for (String line : stored.split("\n")) {
            new JSONObject(line);
        }
        assertEquals(2, stored.split("\n").length);

        // After resume, the stop sends the restored events.
        ObterexSdk.onResume();
        ObterexSdk.onStop();
        waitForEvent("wonderland.custom", "e2");
        waitForEvent("wonderland.core", "session_end");

        // A second stop sends only what was queued since the first.
        ObterexSdk.onStart();
        ObterexBi.getInstance().traceEvent("e3", new JSONObject().put("n", 3));
        ObterexSdk.onStop();
        waitForEvent("wonderland.custom", "e3");
        List<String> names = new ArrayList<>();
        for (JSONObject event : events("wonderland.custom")) {
            names.add(event.getString("event"));
        }
        // Sorted names must be exactly e1, e2, e3 across both stops, so no event was sent twice.
        names.sort(null);
        assertEquals(List.of("e1", "e2", "e3"), names);
        // The stored queue key is gone once everything has been sent.
        assertNull(LocalStorageUtils.retrieve("Custom", null));
    }

    @Test
    public void traceEventBeforeTheModuleStartsSendsNothing() throws Exception {
        // Without a "bi" section in the config, the module never starts.
        server.config().remove("bi");
        Activity activity = newActivity();
        assertTrue(install(activity, server, server.gameKey()) instanceof String);
        ObterexSdk.logUserLogin("u42");

        ObterexBi.getInstance().traceEvent("level_up", new JSONObject());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("[Obterex error] bi module has not initialed", ShadowToast.getTextOfLatestToast());
        // The wait after the toast lets any stray upload arrive before checking that nothing was
        // sent.
        settle(200);
        assertTrue(events("wonderland.custom").isEmpty());
    }
}
