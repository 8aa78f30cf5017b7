/*
 * Runs the SDK's Google sign-in from the game's side under Robolectric. login gives a callback to
 * ObterexGoogleHelper, which starts the picker for result. The test takes that intent from the
 * activity's shadow and returns a result through ObterexSdk.onActivityResult with the same request
 * code. Whatever the callback produced is what login returns: the user JSON on success or the
 * error's JSON on failure. The picker intent is kept for checks on its action and extras, and each
 * test installs the SDK against its own GameServer.
 */
package com.obterex.sdk.social.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.utils.LogUtil;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ObterexGoogleHelperTest {
    private GameServer server;
    private Activity activity;
    /**
     * Set by every login call, so after a second login it holds the later picker's intent.
     */
    private Intent picker;

    @Before
    public void start() throws Exception {
        server = GameServer.start(0);
        activity = SdkTestSupport.newActivity();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The game's login: the picker is started for result, its result goes back through the SDK. */
    private Object login(Intent pickerResult) {
        AtomicReference<Object> result = new AtomicReference<>();
        ObterexGoogleHelper.getInstance().login(new ObterexCallback() {
            @Override
            public void onSuccess(String text) {
                result.set(text);
            }

            @Override
            public void onError(ObterexError error) {
                result.set(error.toJsonString());
            }
        });
        // The helper must have started the picker before login returns. If nothing was started
        // this is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        picker = started.intent;
        // The result code is RESULT_OK even for the cancelled case; these tests pass a null data
        // intent to stand for a cancelled picker.
        ObterexSdk.onActivityResult(started.requestCode, Activity.RESULT_OK, pickerResult);
        // The callback may arrive later on another thread, so the result is polled.
        SdkTestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void loginGivesTheUserAndLogoutEndsIt() throws Exception {
        SdkTestSupport.install(activity, server, server.gameKey());
        // With debug logging on, the log scan below covers everything the sign-in path logs.
        LogUtil.setInWhileList(true); // debug logs on, and sent to RUM
        assertFalse(ObterexGoogleHelper.getInstance().isUserLoggedIn());

        Intent account = new GoogleSignInAccount("g-42", "Alice", "alice@example.com",
                Uri.parse("https://example.com/alice.png"), "id-token-42").toResultIntent();
        JSONObject user = new JSONObject((String) login(account));

        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", picker.getAction());
        assertEquals("g-42", user.getString("uid"));
        assertEquals("Alice", user.getString("name"));
        assertEquals("alice@example.com", user.getString("email"));
        assertEquals("https://example.com/alice.png", user.getString("pic"));
        assertEquals("id-token-42", user.getString("access_token"));
        assertTrue(ObterexGoogleHelper.getInstance().isUserLoggedIn());
        // Neither the ID token nor the e-mail is logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every captured message is checked, and the message itself is the failure text.
            assertFalse(item.msg, item.msg.contains("id-token-42") || item.msg.contains("alice@example.com"));
        }

        ObterexGoogleHelper.getInstance().logout();
        assertFalse(ObterexGoogleHelper.getInstance().isUserLoggedIn());
    }

    @Test
    public void cancelledPickerFailsAndAnOddClientIdStillSignsIn() throws Exception {
        // A client id without the .apps.googleusercontent.com suffix is only logged.
        server.config().getJSONObject("googlehelper").put("client_id", "1001-standin");
        // The client id is changed in the server's config before install, so the odd id is the one
        // the SDK reads.
        SdkTestSupport.install(activity, server, server.gameKey());

        // A null result ends in GoogleConnectionFailed, with status 12501 in extra.
        JSONObject error = new JSONObject((String) login(null));

        assertEquals(ObterexError.GoogleConnectionFailed.getIntValue(), error.getInt("errorCode"));
        assertEquals("12501", error.getString("extra")); // the picker's "sign-in cancelled"
        // The status code belonged to that callback alone.
        assertFalse(new JSONObject(ObterexError.GoogleConnectionFailed.toJsonString()).has("extra"));
        assertFalse(ObterexGoogleHelper.getInstance().isUserLoggedIn());
        // The odd id is still handed to the picker as serverClientId.
        assertEquals("1001-standin", picker.getStringExtra("serverClientId"));

        // A missing e-mail and photo do not stop the sign-in.
        Intent account = new GoogleSignInAccount("g-7", "Bob", null, null, "id-token-7").toResultIntent();
        JSONObject user = new JSONObject((String) login(account));

        assertEquals("g-7", user.getString("uid"));
        assertEquals("id-token-7", user.getString("access_token"));
        assertTrue(ObterexGoogleHelper.getInstance().isUserLoggedIn());

        // A cancelled picker fails even while the earlier account is still signed in.
        assertEquals("12501", new JSONObject((String) login(null)).getString("extra"));
    }
}
