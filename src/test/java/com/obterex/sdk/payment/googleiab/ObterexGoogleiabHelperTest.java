/*
 * Exercises the Google Play billing helper against the local GameServer and a billing client
 * controlled through BillingTestAccess. setUp registers a Play services package so the helper's
 * availability check can pass. startHelper installs the SDK, logs in "u42", sets the Recorder
 * delegate and waits for the product list. A purchase runs from buy through billing to the
 * server's "payment" endpoint. The tests check the posted form, whether the purchase is consumed
 * or stays owned, PayThroughCargo rows, and the ObterexError values given to the delegate.
 */
package com.obterex.sdk.payment.googleiab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.android.billingclient.api.BillingTestAccess;
import com.android.billingclient.api.Purchase;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.payment.ObterexPayment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ObterexGoogleiabHelperTest {
    private static final String GEMS = "wonderland.gems.100";
    private static final String CHEST = "wonderland.gems.500";

    /**
     * One helper instance, taken from getInstance(), serves every call in this test.
     */
    private final ObterexGoogleiabHelper helper = ObterexGoogleiabHelper.getInstance();
    private final Recorder delegate = new Recorder();
    private GameServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start(0);
        activity = SdkTestSupport.newActivity();
        // Installing a package named com.google.android.gms makes Play services look present. The
        // delegate-and-network test deletes it to get GoogleConnectionFailed.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
    }

    @After
    public void tearDown() {
        // Resets the paid switch so a paying test does not carry over into the next one.
        BillingTestAccess.setPaid(false);
        server.stop();
    }

    @Test
    public void productsThenCancelledAndPaidBuy() throws Exception {
        startHelper(GEMS, CHEST);
        assertEquals(2, delegate.products.length());
        JSONObject gems = delegate.products.getJSONObject(0);
        assertEquals(GEMS, gems.getString("productId"));
        assertEquals("$0.99", gems.getString("price"));
        assertEquals(CHEST, delegate.products.getJSONObject(1).getString("productId"));

        // With paid off, buy ends as a user cancel and leaves no cargo row for the SKU.
        helper.buy(GEMS, "cargo-1");
        SdkTestSupport.waitFor(() -> !delegate.errors.isEmpty());
        assertEquals(List.of(ObterexError.GoogleIabUserCanceled), delegate.errors);
        assertTrue(rows(GEMS).isEmpty());

        BillingTestAccess.setPaid(true);
        helper.buy(GEMS, "cargo-2");
        SdkTestSupport.waitFor(() -> !delegate.successes.isEmpty());
        // Each success is recorded as productId, a space, then throughCargo.
        assertEquals(List.of(GEMS + " cargo-2"), delegate.successes);
        List<GameServer.Record> payments = server.received("payment");
        assertEquals(1, payments.size());
        Map<String, String> form = payments.get(0).form;
        assertEquals(server.paymentAppId(), form.get("appid"));
        assertEquals("u42", form.get("uid"));
        assertEquals(GEMS, form.get("product_id"));
        // The amount is the "$0.99" list price without its symbol, with the currency sent
        // separately.
        assertEquals("0.99", form.get("amount"));
        assertEquals("USD", form.get("currency_code"));
        assertEquals("cargo-2", form.get("through_cargo"));
        // Once the server accepts the purchase it is consumed and its cargo row removed.
        assertTrue(BillingTestAccess.ownedSkus(activity).isEmpty());
        assertTrue(rows(GEMS).isEmpty());
        SdkTestSupport.waitFor(() -> server.received("log").stream()
                .anyMatch(r -> "wonderland.core".equals(r.query.get("tag"))
                        && r.lines.stream().anyMatch(l -> l.contains("\"event\":\"payment\""))));
    }

    @Test
    public void paymentServerApiOnlyVerifiesAndNextStartConsumesTheOwnedPurchase() throws Exception {
        install();
        ObterexPayment.getInstance().setDelegate(delegate);
        List<Purchase> bought = new CopyOnWriteArrayList<>();
        // The purchase is made outside helper.buy, so the helper has no cargo recorded for it.
        BillingTestAccess.buyAsOtherClient(activity, CHEST, bought);
        SdkTestSupport.waitFor(() -> !bought.isEmpty());
        Purchase purchase = bought.get(0);

        // Posts the purchase JSON with its signature added. The assertions below show this call
        // only verifies: nothing is consumed and the delegate is not called.
        helper.paymentServerApi(1, new JSONObject(purchase.getOriginalJson())
                .put("signature", purchase.getSignature()).toString());
        SdkTestSupport.waitFor(() -> server.received("payment").size() == 1);
        SdkTestSupport.settle(300);
        GameServer.Record verify = server.received("payment").get(0);
        assertEquals(CHEST, verify.form.get("product_id"));
        assertEquals(purchase.getSignature(), verify.form.get("signature"));
        assertEquals(1, new JSONObject(verify.answer).getInt("status"));
        assertEquals(1, server.received("payment").size());
        assertEquals(List.of(CHEST), BillingTestAccess.ownedSkus(activity));
        assertTrue(delegate.errors.isEmpty() && delegate.successes.isEmpty());

        // Restarting the helper finds the still-owned purchase, verifies it a second time and
        // consumes it. The cargo is reported as null because none was recorded.
        helper.startHelper(List.of(CHEST));
        SdkTestSupport.waitFor(() -> !delegate.successes.isEmpty());
        assertEquals(List.of(CHEST + " null"), delegate.successes);
        assertEquals(2, server.received("payment").size());
        assertEquals("4.99", server.received("payment").get(1).form.get("amount"));
        assertTrue(BillingTestAccess.ownedSkus(activity).isEmpty());
    }

    @Test
    public void startHelperNeedsDelegateNetworkAndPlayServices() throws Exception {
        install();
        // Without a delegate, startHelper throws straight away.
        assertThrows(IllegalArgumentException.class, () -> helper.startHelper(List.of(GEMS)));

        ObterexPayment.getInstance().setDelegate(delegate);
        SdkTestSupport.setNetwork(activity, ConnectivityManager.TYPE_WIFI, false);
        // Offline gives GoogleIabConnectionFailed. The call after deleting Play services gives
        // GoogleConnectionFailed, in that order, and products never arrive.
        helper.startHelper(List.of(GEMS));
        SdkTestSupport.setNetwork(activity, ConnectivityManager.TYPE_WIFI, true);
        shadowOf(activity.getPackageManager()).deletePackage("com.google.android.gms");
        helper.startHelper(List.of(GEMS));
        SdkTestSupport.settle(100);
        assertEquals(List.of(ObterexError.GoogleIabConnectionFailed, ObterexError.GoogleConnectionFailed),
                delegate.initErrors);
        assertNull(delegate.products);
    }

    @Test
    public void currencyOutsideWhiteListRefusesBuy() throws Exception {
        // Only EUR is allowed while the product is priced in USD. buy is refused before any wait,
        // so the error is checked immediately.
        section().put("currency_white_list", new JSONArray().put("EUR"));
        startHelper(GEMS);
        helper.buy(GEMS, "cargo");
        assertEquals(List.of(ObterexError.UnsuccessfulPaymentCurrencyUnAvailable), delegate.errors);
    }

    @Test
    public void refusingServerLeavesThePurchaseOwned() throws Exception {
        // The server refuses an unknown app id, so the purchase is neither confirmed nor consumed.
        section().put("payment_app_id", "9999");
        startHelper(GEMS);
        BillingTestAccess.setPaid(true);
        helper.buy(GEMS, "cargo");
        SdkTestSupport.waitFor(() -> !delegate.errors.isEmpty());
        assertEquals(List.of(ObterexError.UnsuccessfulPaymentResponsedata), delegate.errors);
        assertEquals("9999", server.received("payment").get(0).form.get("appid"));
        assertEquals(List.of(GEMS), BillingTestAccess.ownedSkus(activity));
        assertTrue(delegate.successes.isEmpty());
    }

    @Test
    public void unreachableServerIsTriedThreeTimes() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket frees it, so connections to that
        // port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        section().put("payment_server_url", "http://127.0.0.1:" + closedPort + "/payment/googleiab");
        startHelper(GEMS);
        BillingTestAccess.setPaid(true);
        helper.buy(GEMS, "cargo");
        SdkTestSupport.waitFor(() -> !delegate.errors.isEmpty());
        assertEquals(List.of(ObterexError.FailedToConnectPaymentServer), delegate.errors);
        // Three failures are reported through RUM. The pause then confirms no fourth attempt
        // follows.
        SdkTestSupport.waitFor(() -> iabFailures() >= 3);
        SdkTestSupport.settle(300);
        assertEquals(3, iabFailures());
        assertEquals(List.of(GEMS), BillingTestAccess.ownedSkus(activity));
    }

    @Test
    public void savedTokenForTheProductRefusesBuy() throws Exception {
        startHelper(GEMS);
        // One row has no token and one has a saved token for the same SKU; the row with the token
        // refuses the buy.
        addRow(GEMS, null);
        addRow(GEMS, "token-from-earlier");
        helper.buy(GEMS, "cargo");
        SdkTestSupport.settle(100);
        assertEquals(List.of(ObterexError.GoogleIabAlreadyOwned), delegate.errors);
    }

    private JSONObject section() throws Exception {
        return server.config().getJSONObject("googleiabhelper");
    }

    private void install() {
        Object result = SdkTestSupport.install(activity, server, server.gameKey());
        assertTrue(String.valueOf(result), result instanceof String);
        ObterexSdk.logUserLogin("u42");
    }

    private void startHelper(String... productIds) {
        install();
        ObterexPayment.getInstance().setDelegate(delegate);
        helper.startHelper(Arrays.asList(productIds));
        SdkTestSupport.waitFor(() -> delegate.products != null);
    }

    private static List<PayThroughCargo> rows(String sku) {
        return ObterexDBInstance.getInstance().getThroughCargoBySKU(sku);
    }

    private static void addRow(String sku, String token) {
        PayThroughCargo row = new PayThroughCargo();
        row.setSku_id(sku);
        row.setPurchase_token(token);
        row.setThrough_cargo("earlier");
        ObterexDBInstance.getInstance().addPayThroughCargo(row);
    }

    /** The helper's failed verification requests, as its RUM service monitoring reports them. */
    private long iabFailures() {
        // Counts lines across all log requests that contain both the request name and "failure".
        return server.received("log").stream().flatMap(r -> r.lines.stream())
                .filter(l -> l.contains("google-iab-request") && l.contains("failure")).count();
    }

    /**
     * Callbacks arrive on other threads: products is volatile and the lists are copy-on-write so
     * waitFor's polling sees updates.
     */
    private static final class Recorder implements ObterexPayment.Delegate {
        volatile JSONArray products;
        final List<ObterexError> initErrors = new CopyOnWriteArrayList<>();
        final List<ObterexError> errors = new CopyOnWriteArrayList<>();
        final List<String> successes = new CopyOnWriteArrayList<>();

        @Override
        public void onInitializeSuccess(JSONArray list) {
            products = list;
        }

        @Override
        public void onInitializeError(ObterexError error) {
            initErrors.add(error);
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            successes.add(productId + " " + throughCargo);
        }

        @Override
        public void onPurchaseError(ObterexError error) {
            errors.add(error);
        }
    }
}
