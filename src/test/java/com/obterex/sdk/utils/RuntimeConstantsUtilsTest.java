/*
 * Passes settings to RuntimeConstantsUtils.update and reads back the environment, config version
 * and endpoint it keeps. It also checks the language code that class derives from the default
 * Locale.
 */
package com.obterex.sdk.utils;

import static org.junit.Assert.assertEquals;

import com.obterex.sdk.ObterexSettings;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuntimeConstantsUtilsTest {

    @After
    public void backToDefaults() {
        // These values are static, so each test ends by putting back sandbox with config version
        // 4.0.
        RuntimeConstantsUtils.update(new ObterexSettings.Build()
                .setEnviroment(ObterexSettings.EnviromentType.Sandbox).setConfigVersion("4.0").builder());
    }

    @Test
    public void sandboxSettingsGiveTheirEnvironmentVersionAndEndpoint() throws Exception {
        // Starting from production shows that the sandbox values come from this update.
        RuntimeConstantsUtils.update(ObterexSettings.productionFactory());
        ObterexSettings settings = new ObterexSettings.Build()
                .setEnviroment(ObterexSettings.EnviromentType.Sandbox)
                .setConfigVersion("3.0")
                .setConfigEndPoint("http://127.0.0.1:9/cfg")
                .builder();

        RuntimeConstantsUtils.update(settings);

        assertEquals("sandbox", RuntimeConstantsUtils.getEnvironment());
        assertEquals("3.0", RuntimeConstantsUtils.getConfigVersion());
        assertEquals("http://127.0.0.1:9/cfg", RuntimeConstantsUtils.getConfigEndpoint("sandbox"));
        // The passport version was never set and stays out: environment, version and endpoint only.
        assertEquals(3, new JSONObject(settings.toJsonString()).length());
    }

    @Test
    public void chineseDevicesGetSimplifiedOrTraditionalChinese() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            // Chinese is told apart by country: China gives zh_CN and Taiwan gives zh_TW, while
            // German gives only the language, "de".
            assertEquals("zh_CN", RuntimeConstantsUtils.getLanguageCode());
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            assertEquals("zh_TW", RuntimeConstantsUtils.getLanguageCode());
            Locale.setDefault(Locale.GERMANY);
            assertEquals("de", RuntimeConstantsUtils.getLanguageCode());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
