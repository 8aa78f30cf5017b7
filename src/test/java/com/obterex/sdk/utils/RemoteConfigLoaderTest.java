/*
 * Encrypts configs with SdkTestSupport.encryptConfig under the game key and passes them to
 * RemoteConfigLoader.loadEncryptedConfig. It checks the JSON handed to onSuccess, and the errors
 * for text that is not a config and for a config naming another environment.
 */
package com.obterex.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSettings;
import com.obterex.sdk.SdkTestSupport;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigLoaderTest {
    private static final String GAME_KEY = "k7Qm2Vx9Lp4Rz8Tb";

    @After
    public void backToSandbox() {
        // The environment is static, so the test's switch to production is undone here.
        RuntimeConstantsUtils.update(ObterexSettings.sandboxFactory());
    }

    @Test
    public void encryptedConfigIsDecryptedWithTheGameKeyAndMustMatchTheEnvironment() throws Exception {
        Activity activity = SdkTestSupport.newActivity();
        ContextUtils.initialize(activity, "1001", GAME_KEY);
        RuntimeConstantsUtils.update(ObterexSettings.sandboxFactory());

        Object config = load(SdkTestSupport.encryptConfig("{\"rum\":{\"rum_app_id\":\"3001\"}}", GAME_KEY));
        assertEquals("3001", ((JSONObject) config).getJSONObject("rum").getString("rum_app_id"));
        // The loader adds sdk_inited to the decrypted config, set to false.
        assertFalse(((JSONObject) config).getBoolean("sdk_inited"));

        // Decrypted text that is not JSON gives ProConfigEmptyError.
        assertSame(ObterexError.ProConfigEmptyError, load(SdkTestSupport.encryptConfig("no config at all", GAME_KEY)));

        RuntimeConstantsUtils.update(ObterexSettings.productionFactory());
        // A sandbox config loaded under production settings gives ProConfigWrongEnviroment.
        assertSame(ObterexError.ProConfigWrongEnviroment, load(SdkTestSupport.encryptConfig("{\"env\":\"sandbox\"}", GAME_KEY)));
    }

    private static Object load(String cipherText) {
        final AtomicReference<Object> result = new AtomicReference<>();
        RemoteConfigLoader.loadEncryptedConfig(cipherText, new RemoteConfigLoader.ConfigCallback() {
            @Override
            public void onSuccess(JSONObject configJson) {
                result.set(configJson);
            }

            @Override
            public void onError(ObterexError error) {
                result.set(error);
            }
        });
        // The result is read right after the call, so a callback that came later would show up as
        // null.
        return result.get();
    }

}
