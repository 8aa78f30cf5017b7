/*
 * Checks how the BI module keeps events in the local database when it cannot send them, and how it
 * later drains them. Each test installs the SDK in offline mode through startOffline, then either
 * traces events or inserts BiBean rows directly with addRow. Afterwards it reads both the database
 * (rows) and the server's recorded "log" requests for one tag (batches). Uploads are started by
 * logUserLogin or onNetworkChanged and run asynchronously, so the tests poll with waitFor and
 * pause with settle.
 */
package com.obterex.sdk.bi;

import static com.obterex.sdk.SdkTestSupport.install;
import static com.obterex.sdk.SdkTestSupport.newActivity;
import static com.obterex.sdk.SdkTestSupport.setNetwork;
import static com.obterex.sdk.SdkTestSupport.settle;
import static com.obterex.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

/** BI events kept in the database while offline or logged out, sent in packages of 20, old rows purged. */
@RunWith(RobolectricTestRunner.class)
public class ObterexBiOfflineTest {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000). For example, 15 * DAY ages a row fifteen days
     * before the app-live time.
     */
    private static final long DAY = 86400000L;
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Activity startOffline() {
        Activity activity = newActivity();
        // Offline mode is switched on before install so the SDK comes up in it. A String result
        // from install is what these tests accept as a successful install.
        ContextUtils.setIsOffLineMode(true);
        assertTrue(install(activity, server, server.gameKey()) instanceof String);
        return activity;
    }

    /**
     * Returns every recorded "log" request whose tag query parameter equals tag, in the order the
     * server lists them. Each one must have got HTTP 200, and the server's answer body serves as
     * the failure message.
     */
    private List<GameServer.Record> batches(String tag) {
        List<GameServer.Record> batches = new ArrayList<>();
        for (GameServer.Record record : server.received("log")) {
            if (tag.equals(record.query.get("tag"))) {
                assertEquals(record.answer, 200, record.status);
                batches.add(record);
            }
        }
        return batches;
    }

    private static List<BiBean> rows(EventTag tag) {
        return ObterexDBInstance.getInstance().getAllBiBeansByTag(tag);
    }

    /**
     * Writes a row straight into the database without calling traceEvent. Its timestamp is age
     * milliseconds before SystemUtil.getAppLiveTime(), and its fpid is already "u8", so the row
     * counts as belonging to a user.
     */
    private static void addRow(EventTag tag, String name, long age) {
        BiBean bean = new BiBean();
        bean.setBiJson("{\"event\":\"" + name + "\",\"properties\":{}}");
        bean.setTimeStamp(SystemUtil.getAppLiveTime() - age);
        bean.setTag(tag.getDottedName());
        bean.setFpid("u8");
        ObterexDBInstance.getInstance().addBiBean(bean);
    }

    @Test
    public void loggedOutEventsWaitInTheDatabaseAndGoOutInPackagesOf20OnLogin() throws Exception {
        startOffline();
        // 45 events while no user is logged in: with packages of 20 they must split into 20, 20
        // and 5.
        for (int i = 0; i < 45; i++) {
            ObterexBi.getInstance().traceEvent("offline_evt", new JSONObject().put("i", i));
        }
        List<BiBean> stored = rows(EventTag.Custom);
        assertEquals(45, stored.size());
        // Rows traced before login carry no fpid; the login below fills it in.
        assertNull(stored.get(0).getFpid());
        assertEquals("offline_evt", new JSONObject(stored.get(0).getBi_json()).getString("event"));

        // Rows with no fpid take the user and creation time stored under created_ts.
        LocalStorageUtils.save("created_ts", "{\"fpid\":\"u7\",\"created_ts\":\"1600000000000\"}");
        ObterexSdk.logUserLogin("u7");
        // Sending is asynchronous, so the test waits for both three requests on the tag and an
        // empty table. The empty table shows rows are deleted once sent.
        waitFor(() -> batches("wonderland.custom").size() == 3 && rows(EventTag.Custom).isEmpty());

        List<Integer> sizes = new ArrayList<>();
        Set<Integer> seen = new TreeSet<>();
        for (GameServer.Record batch : batches("wonderland.custom")) {
            sizes.add(batch.lines.size());
            for (String line : batch.lines) {
                JSONObject event = new JSONObject(line);
                assertEquals("u7", event.getString("user_id"));
                // install_ts is read as a number from the created_ts string saved above.
                assertEquals(1600000000000L, event.getJSONObject("properties").getLong("install_ts"));
                seen.add(event.getJSONObject("properties").getInt("i"));
            }
        }
        // Sorting removes any dependence on the order the packages arrived in.
        sizes.sort(null);
        assertEquals(List.of(5, 20, 20), sizes);
        // The package sizes sum to 45, and 45 distinct "i" values show that no event was lost or
        // sent twice.
        assertEquals(45, seen.size());
    }

    @Test
    public void storedRowsStayWhileTheEventQueueIsNotBuilt() throws Exception {
        // A BI section without its app key: the module is on, but no event queue is built.
        server.config().getJSONObject("bi").remove("bi_app_key");
        startOffline();
        addRow(EventTag.Custom, "stored", DAY);

        ObterexSdk.logUserLogin("u8");
        // Gives the asynchronous login work 500 ms. One remaining row then shows nothing drained
        // or purged it.
        settle(500);
        assertEquals(1, rows(EventTag.Custom).size());
    }

    @Test
    public void withoutNetworkRowsAreKeptAndPurgedThenSentWhenTheNetworkReturns() throws Exception {
        // A core timeout below 28 days is raised to 28.
        server.config().getJSONObject("bi").put("offline_kpi_timeout", 3);
        // The expected survivors put the custom cutoff between 13 and 15 days. They put the core
        // cutoff between 20 and 29 days, which is consistent with the 28-day floor.
        Activity activity = startOffline();
        addRow(EventTag.Custom, "custom_15d", 15 * DAY);
        addRow(EventTag.Custom, "custom_13d", 13 * DAY);
        addRow(EventTag.Core, "core_29d", 29 * DAY);
        addRow(EventTag.Core, "core_20d", 20 * DAY);

        // Both the shadowed connectivity and the SDK's own static network flag are switched off.
        // The purge below still runs on login without network.
        setNetwork(activity, ConnectivityManager.TYPE_WIFI, false);
        SystemUtil.isNetWorkAvailable = false;
        ObterexSdk.logUserLogin("u8");
        waitFor(() -> rows(EventTag.Custom).size() == 1 && rows(EventTag.Core).size() == 1);
        assertTrue(rows(EventTag.Custom).get(0).getBi_json().contains("custom_13d"));
        assertTrue(rows(EventTag.Core).get(0).getBi_json().contains("core_20d"));

        // Logged in but without network, a new event is stored with the user's fpid.
        ObterexBi.getInstance().traceEvent("while_down", new JSONObject());
        // get(1) is the new row, which follows the kept 13-day row.
        assertEquals("u8", rows(EventTag.Custom).get(1).getFpid());

        LocalStorageUtils.save("created_ts", "{\"fpid\":\"u8\",\"created_ts\":\"1600000000000\"}");
        setNetwork(activity, ConnectivityManager.TYPE_WIFI, true);
        // Each tag now holds fewer than 20 rows, so each drains in a single request.
        ObterexSdk.onNetworkChanged(true);
        waitFor(() -> batches("wonderland.custom").size() == 1 && batches("wonderland.core").size() == 1
                && rows(EventTag.Custom).isEmpty() && rows(EventTag.Core).isEmpty());
        // The core line arrives exactly as it was stored, with no fields added.
        assertEquals(List.of("{\"event\":\"core_20d\",\"properties\":{}}"), batches("wonderland.core").get(0).lines);
        List<String> custom = batches("wonderland.custom").get(0).lines;
        assertEquals(2, custom.size());
        // Lines keep insertion order: the older stored row comes before the event traced while the
        // network was down.
        assertEquals("custom_13d", new JSONObject(custom.get(0)).getString("event"));
        assertEquals("while_down", new JSONObject(custom.get(1)).getString("event"));
    }
}
