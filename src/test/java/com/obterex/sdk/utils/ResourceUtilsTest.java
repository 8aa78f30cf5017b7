/*
 * Resolves a string resource by name through the activity ContextUtils keeps as current, and
 * checks that the id it finds gives the text "OK".
 */
package com.obterex.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceUtilsTest {

    @Test
    public void resolvesTheGameStringsByName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextUtils.initialize(activity, "1001", "key");

        int id = ResourceUtils.getStringId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_ok");

        assertEquals("OK", activity.getString(id));
    }
}
