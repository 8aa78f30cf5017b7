package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obterex.sdk.bi.ObterexBi;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ObterexSdkInstallTest {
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
    public void installStartsEveryModuleTheConfigNames() throws Exception {
        Activity activity = SdkTestSupport.newActivity();

        Object result = SdkTestSupport.install(activity, server, server.gameKey());

        assertEquals("[\"bi\",\"rum\",\"googleiabhelper\",\"thirdpartyhelper\",\"googlehelper\"]",
                new JSONObject((String) result).getJSONArray("modules").toString());
        assertTrue(ObterexSdk.isSdkInstalled());
        assertEquals(5, ObterexSdk.enabledModules.size());
        assertTrue(ObterexBi.getInstance().isModuleInitialized());
    }

    @Test
    public void installReportsARefusedKeyAndAnUnreachableServerWithoutCache() throws Exception {
        assertSame(ObterexError.InvalidConfigRequestData,
                SdkTestSupport.install(SdkTestSupport.newActivity(), server, "not-the-game-key"));
        assertTrue(server.received("config").get(0).answer.contains("bad Authorization header"));

        server.stop();
        assertSame(ObterexError.FailedToConnectToConfigServer,
                SdkTestSupport.install(SdkTestSupport.newActivity(), server, server.gameKey()));
        assertFalse(ObterexSdk.isSdkInstalled());
    }

    @Test
    public void secondInstallStartsFromTheCacheAndTheRefreshStartsNothingAgain() throws Exception {
        SdkTestSupport.install(SdkTestSupport.newActivity(), server, server.gameKey());
        Activity activity = SdkTestSupport.newActivity();
        final AtomicInteger successes = new AtomicInteger();
        ObterexSettings settings = new ObterexSettings.Build()
                .setEnviroment(ObterexSettings.EnviromentType.Sandbox)
                .setConfigEndPoint(server.url() + "/api/config")
                .builder();

        ObterexSdk.install(activity, server.gameId(), server.gameKey(), settings, new ObterexCallback() {
            @Override
            public void onSuccess(String text) {
                successes.incrementAndGet();
            }

            @Override
            public void onError(ObterexError error) {
                throw new AssertionError(error);
            }
        });

        // The cached config answers at once, before the looper delivers any server answer.
        assertEquals(1, successes.get());
        assertEquals(5, ObterexSdk.enabledModules.size());
        Object biQueue = queueOf(ObterexBi.getInstance());
        SdkTestSupport.waitFor(() -> server.received("config").size() == 2);
        SdkTestSupport.settle(300);
        assertEquals(1, successes.get());
        assertSame(biQueue, queueOf(ObterexBi.getInstance()));
    }

    private static Object queueOf(Object module) throws Exception {
        Field field = module.getClass().getDeclaredField("eventQueue");
        field.setAccessible(true);
        return field.get(module);
    }
}
