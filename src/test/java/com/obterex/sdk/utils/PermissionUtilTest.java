/*
 * Calls PermissionUtil.requestPermission on Robolectric activities and reads back what each
 * activity asked for. The checks cover the permissions requested, the request code, the cap on how
 * many requests are made, and the answers for an undeclared permission and a null activity.
 */
package com.obterex.sdk.utils;

import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.obterex.sdk.SdkTestSupport;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The count is a static field, reset through reflection to 3 so every test starts with the
        // three requests the first test expects.
        SdkTestSupport.set(PermissionUtil.class, null, "requestCount", 3);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void asksForTheMissingDeclaredOnesAtMostThreeTimes() {
        // Already granted permissions are left out of the request.
        shadowOf(activity.getApplication()).grantPermissions(INTERNET, ACCESS_WIFI_STATE);

        PermissionUtil.requestPermission(activity, Arrays.asList(INTERNET, ACCESS_WIFI_STATE, CHANGE_WIFI_STATE));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // READ_PHONE_STATE is asked for even though it is not in the list, ahead of the one
        // permission from the list still missing.
        assertArrayEquals(new String[] {READ_PHONE_STATE, CHANGE_WIFI_STATE}, request.requestedPermissions);
        assertEquals(PermissionUtil.REQUEST_CODE, request.requestCode);

        // Two more requests from fresh activities are made; the fourth is not.
        for (int i = 0; i < 3; i++) {
            Activity next = Robolectric.buildActivity(Activity.class).setup().get();
            PermissionUtil.requestPermission(next, null);
            // The first two fresh activities get a request and use up the remaining count; the
            // third gets none.
            assertEquals(i < 2, shadowOf(next).getLastRequestedPermission() != null);
        }
    }

    @Test
    public void undeclaredPermissionIsRefusedAndNoActivityHasNone() {
        // Asking for CAMERA leads to no request at all, not even for READ_PHONE_STATE.
        PermissionUtil.requestPermission(activity, Collections.singletonList(CAMERA));

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(PermissionUtil.checkPermission(null, INTERNET));
    }
}
