/*
 * Checks GatewayAsyncLoader. It shows a loading dialog, asks the server's "gateways" endpoint for
 * a country's payment channels, and reports to its Delegate. The two AtomicReferences keep
 * whichever callback fired, so the polling test thread can read it. The tests cover a successful
 * "US" list, a refused app id giving NonSuccessGetLocalPackagesResponse with an error alert, and a
 * stopped server giving ErrorSendingGetLocalPackagesRequest. In all three tests the loading dialog
 * ends dismissed.
 */
package com.obterex.sdk.payment.thirdparty.views.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestSupport;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GatewayAsyncLoaderTest {
    private final AtomicReference<JSONArray> gateways = new AtomicReference<>();
    private final AtomicReference<ObterexError> error = new AtomicReference<>();
    private final GatewayAsyncLoader.Delegate delegate = new GatewayAsyncLoader.Delegate() {
        @Override
        public void onFinished(JSONArray list) {
            gateways.set(list);
        }

        @Override
        public void onError(ObterexError e) {
            error.set(e);
        }
    };
    private GameServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start(0);
        activity = SdkTestSupport.newActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadShowsLoadingAndGivesTheCountrysChannels() throws Exception {
        install();
        new GatewayAsyncLoader(delegate, "US").load();
        // Taken right after load(), the latest dialog is the loading one.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // Waiting for either callback makes an error fail the assertions below instead of timing
        // out.
        SdkTestSupport.waitFor(() -> gateways.get() != null || error.get() != null);
        assertFalse(loading.isShowing());
        assertNull(error.get());
        assertEquals(2, gateways.get().length());
        assertEquals("paypal", gateways.get().getJSONObject(0).getString("id"));
        assertEquals("card", gateways.get().getJSONObject(1).getString("id"));
        GameServer.Record request = server.received("gateways").get(0);
        // The request carries the country code, the uid from login and api_version 1.
        assertEquals("US", request.query.get("country_code"));
        assertEquals("u7", request.query.get("uid"));
        assertEquals("1", request.query.get("api_version"));
    }

    @Test
    public void nonSuccessStatusShowsTheErrorDialog() throws Exception {
        // The server answers an app id of 9999 with a non-success status.
        server.config().getJSONObject("thirdpartyhelper").put("payment_app_id", "9999");
        install();
        new GatewayAsyncLoader(delegate, "US").load();
        Dialog loading = ShadowDialog.getLatestDialog();

        SdkTestSupport.waitFor(() -> error.get() != null);
        assertEquals(ObterexError.NonSuccessGetLocalPackagesResponse, error.get());
        assertNull(gateways.get());
        assertFalse(loading.isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Oops", shadowOf(alert).getTitle());
        // The alert shows fixed title, message and button texts for this error.
        assertEquals("Payment is unavailable at this moment, please try again later.", shadowOf(alert).getMessage());
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    @Test
    public void unreachableServerGivesSendingError() throws Exception {
        install();
        // The server is stopped before load, so the request cannot connect.
        server.stop();
        new GatewayAsyncLoader(delegate, "US").load();
        Dialog loading = ShadowDialog.getLatestDialog();

        SdkTestSupport.waitFor(() -> error.get() != null);
        assertEquals(ObterexError.ErrorSendingGetLocalPackagesRequest, error.get());
        assertNull(gateways.get());
        assertFalse(loading.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private void install() {
        Object result = SdkTestSupport.install(activity, server, server.gameKey());
        assertTrue(String.valueOf(result), result instanceof String);
        ObterexSdk.logUserLogin("u7");
    }
}
