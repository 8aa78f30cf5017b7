/*
 * Checks the SDK's default uncaught-exception handler from end to end. The handler saves a crash
 * file and tries to end the process, and the next install uploads the report once as an
 * app_crash_event log line and deletes the file. A SecurityManager that refuses System.exit keeps
 * the test JVM alive. setUp and tearDown save and restore both the previous SecurityManager and
 * the default handler so later tests see the originals.
 */
package com.obterex.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Environment;

import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.utils.SystemUtil;

import java.security.Permission;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private GameServer server;
    private Thread.UncaughtExceptionHandler previousHandler;
    private SecurityManager previousManager;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start(0);
        // Saved before install, since install sets the default handler that the test calls.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        previousManager = System.getSecurityManager();
    }

    @After
    public void tearDown() {
        // Restored after the test has finished with them, putting both global handlers back to
        // their saved state.
        System.setSecurityManager(previousManager);
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        server.stop();
    }

    @Test
    public void uncaughtExceptionWritesAReportThatTheNextStartTracesOnce() throws Exception {
        Activity activity = SdkTestSupport.newActivity();
        SdkTestSupport.install(activity, server, server.gameKey());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The handler ends the process; the test keeps it alive by refusing the exit.
        System.setSecurityManager(new SecurityManager() {
            // A no-op permission check lets every other operation through; only exit is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });

        try {
            // Calls the handler directly on the current thread. The exception and its cause both
            // have messages that must later appear in stack_info.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom in level 3", new ArithmeticException("divide by zero")));
            // Reached only if the handler returns without attempting to exit.
            fail("the handler should end the process");
        } catch (SecurityException expected) {
            // the exit was refused
        }

        assertEquals(1, SystemUtil.getCrashFileList(activity).size());

        // The next start traces the saved report once, through RUM, and deletes it.
        activity = SdkTestSupport.newActivity();
        // Clearing the server makes only the second install's requests count.
        server.clear();
        SdkTestSupport.install(activity, server, server.gameKey());
        SdkTestSupport.waitFor(() -> server.received("log").stream()
                .anyMatch(r -> r.lines.stream().anyMatch(l -> l.contains("\"app_crash_event\""))));
        // The pause after the first sighting lets any duplicate arrive, so a count of one means
        // the report was traced once.
        SdkTestSupport.settle(300);
        List<String> crashLines = server.received("log").stream().flatMap(r -> r.lines.stream())
                .filter(l -> l.contains("\"app_crash_event\"")).collect(Collectors.toList());
        assertEquals(1, crashLines.size());
        JSONObject report = new JSONObject(crashLines.get(0)).getJSONObject("properties");
        assertTrue(report.getString("stack_info").contains("IllegalStateException: boom in level 3"));
        assertTrue(report.getString("stack_info").contains("ArithmeticException: divide by zero"));
        assertTrue(report.getLong("crash_ts") > 0);
        assertEquals(SdkTestSupport.ANDROID_ID, report.getString("android_id"));
        assertEquals("1.0.0", report.getString("app_version_name"));
        assertEquals("wifi", report.getString("net_connect_type"));
        // The saved report is deleted after it is traced.
        assertEquals(0, SystemUtil.getCrashFileList(activity).size());
    }
}
