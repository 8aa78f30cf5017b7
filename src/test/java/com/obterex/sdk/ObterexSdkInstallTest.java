/*
 * Tests ObterexSdk.install against a local GameServer: a full install from the server's config, a
 * refused key, an unreachable server, a second install served from the cached config, and repeated
 * installs. Each install must answer its callback once without starting modules again. queueOf
 * reads a module's private eventQueue, so a test can tell whether the module was started again (a
 * new queue) or left alone. switchLines gathers every "network_switch" line from all posted logs.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obterex.sdk.bi.ObterexBi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
        // newActivity has just reset the SDK's static state, so nothing has set the foreground
        // flag yet.
        assertFalse(ObterexSdk.isForeground()); // asked before anything set it

        Object result = SdkTestSupport.install(activity, server, server.gameKey());

        assertTrue(ObterexSdk.isForeground());
        // The config names five modules in this order; all five end up in enabledModules.
        assertEquals("[\"bi\",\"rum\",\"googleiabhelper\",\"thirdpartyhelper\",\"googlehelper\"]",
                new JSONObject((String) result).getJSONArray("modules").toString());
        assertTrue(ObterexSdk.isSdkInstalled());
        assertEquals(5, ObterexSdk.enabledModules.size());
        assertTrue(ObterexBi.getInstance().isModuleInitialized());
        // A sandbox install shows a toast that names its environment.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("sandbox enviroment"));
    }

    @Test
    public void installReportsARefusedKeyAndAnUnreachableServerWithoutCache() throws Exception {
        // The server refuses the wrong key with "bad Authorization header", and install answers
        // InvalidConfigRequestData.
        assertSame(ObterexError.InvalidConfigRequestData,
                SdkTestSupport.install(SdkTestSupport.newActivity(), server, "not-the-game-key"));
        assertTrue(server.received("config").get(0).answer.contains("bad Authorization header"));

        // The refused install cached no config, so with the server stopped install can only fail,
        // and the SDK stays uninstalled.
        server.stop();
        assertSame(ObterexError.FailedToConnectToConfigServer,
                SdkTestSupport.install(SdkTestSupport.newActivity(), server, server.gameKey()));
        assertFalse(ObterexSdk.isSdkInstalled());
    }

    @Test
    public void secondInstallStartsFromTheCacheAndTheRefreshStartsNothingAgain() throws Exception {
        // The first install leaves a config that the second one reads before the server answers.
        SdkTestSupport.install(SdkTestSupport.newActivity(), server, server.gameKey());
        Activity activity = SdkTestSupport.newActivity();
        final List<Object> answers = new ArrayList<>();

        ObterexSdk.install(activity, server.gameId(), server.gameKey(), SdkTestSupport.sandboxSettings(server),
                SdkTestSupport.collect(answers));

        // The cached config answers at once, before the looper delivers any server answer.
        assertEquals(1, answers.size());
        assertTrue(answers.get(0) instanceof String);
        assertEquals(5, ObterexSdk.enabledModules.size());
        // Kept to check that the server's refresh does not start the bi module again.
        Object biQueue = queueOf(ObterexBi.getInstance());
        // The second config request is the refresh made after the cached start; settling lets any
        // late callback arrive.
        SdkTestSupport.waitFor(() -> server.received("config").size() == 2);
        SdkTestSupport.settle(300);
        // Still one answer and the same queue: the refresh neither answers again nor starts bi
        // again.
        assertEquals(1, answers.size());
        assertSame(biQueue, queueOf(ObterexBi.getInstance()));
    }

    @Test
    public void aRefusedInstallARetryAndAnInstallAfterThatAnswerOnceEachAndHookTheProcessOnce() throws Exception {
        Activity activity = SdkTestSupport.newActivity();
        final List<Object> answers = new ArrayList<>();
        ObterexSettings settings = SdkTestSupport.sandboxSettings(server);
        ObterexCallback callback = SdkTestSupport.collect(answers);

        ObterexSdk.install(activity, server.gameId(), "not-the-game-key", settings, callback);
        SdkTestSupport.waitFor(() -> answers.size() == 1);
        // The same activity and callback, with no reset in between, so this retry follows the
        // refused install directly.
        ObterexSdk.install(activity, server.gameId(), server.gameKey(), settings, callback);
        SdkTestSupport.waitFor(() -> answers.size() == 2);
        Object biQueue = queueOf(ObterexBi.getInstance());
        // The activity made again: the SDK is installed already and starts nothing again.
        ObterexSdk.install(Robolectric.buildActivity(Activity.class).setup().get(), server.gameId(),
                server.gameKey(), settings, callback);
        SdkTestSupport.waitFor(() -> answers.size() == 3);
        SdkTestSupport.settle(300);
        // The refusal, then the retry's success text, then the same text again for the third
        // install.
        assertEquals(Arrays.asList(ObterexError.InvalidConfigRequestData, answers.get(1), answers.get(1)), answers);
        assertTrue(((String) answers.get(1)).contains("\"rum\""));
        // The third install left bi's queue as it was.
        assertSame(biQueue, queueOf(ObterexBi.getInstance()));

        server.clear();
        Context app = activity.getApplicationContext();
        SdkTestSupport.setNetwork(app, ConnectivityManager.TYPE_ETHERNET, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SdkTestSupport.waitFor(() -> !switchLines().isEmpty());
        SdkTestSupport.settle(300);
        // One broadcast after three installs gives exactly one switch line, so the network hook
        // was added once, not once per install.
        assertEquals(1, switchLines().size());
    }

    private List<String> switchLines() {
        return server.received("log").stream().flatMap(r -> r.lines.stream())
                .filter(l -> l.contains("\"network_switch\"")).collect(Collectors.toList());
    }

    /**
     * getDeclaredField on the concrete class, so eventQueue must be declared on that class itself.
     */
    private static Object queueOf(Object module) throws Exception {
        Field field = module.getClass().getDeclaredField("eventQueue");
        field.setAccessible(true);
        return field.get(module);
    }
}
