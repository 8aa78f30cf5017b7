package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obterex.sdk.bi.ObterexBi;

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
}
