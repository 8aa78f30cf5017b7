/*
 * Checks ObterexError's JSON form and its lookup by code. The constants are shared by the whole
 * process, so an extra set on one must be cleared again.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObterexErrorTest {

    @Test
    public void errorJsonFallsBackToTheEnglishMessageAndCarriesTheExtra() throws Exception {
        // The localized message is read with this context and must equal the English one.
        ContextUtils.initialize(SdkTestSupport.newActivity(), "1001", "key");
        ObterexError error = ObterexError.FailedToConnectToConfigServer;
        error.setExtra("timeout");
        try {
            JSONObject json = new JSONObject(error.toJsonString());

            assertEquals(101, json.getInt("errorCode"));
            assertEquals("Failed to connect to config server", json.getString("errorMsg"));
            assertEquals("Failed to connect to config server", json.getString("errorLocalizedMsg"));
            assertEquals("timeout", json.getString("extra"));
        } finally {
            // Cleared in finally so later tests never see "timeout" on this shared constant.
            error.setExtra(null);
        }
    }

    @Test
    public void fromCodeGivesTheFirstDeclaredConstantOrErrorUnspecific() {
        // 1124 gives FailedToBindWithSocialID, the first declared match; 4242 matches none, so
        // ErrorUnspecific.
        assertSame(ObterexError.FailedToBindWithSocialID, ObterexError.fromCode(1124));
        assertSame(ObterexError.ErrorUnspecific, ObterexError.fromCode(4242));
    }
}
