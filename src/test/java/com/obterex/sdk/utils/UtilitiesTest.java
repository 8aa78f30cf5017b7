/*
 * Checks helpers after ContextUtils.initialize with game id 1001 and GAME_KEY. They cover local
 * storage of values, objects and a device GUID; MD5 and HMAC signatures and the session id; AES
 * decryption and time-zone offsets; network type and state under Robolectric's connectivity
 * shadows; the ORMLite login history table; and reading streams. The expected hashes are
 * recomputed with the JDK by md5, hmacHexBase64 and hex, so the SDK's output is compared against a
 * result worked out separately.
 */
package com.obterex.sdk.utils;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.UserLoginHistory;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private static final String GAME_KEY = "k7Qm2Vx9Lp4Rz8Tb";
    private Activity activity;

    @Before
    public void setUp() {
        activity = SdkTestSupport.newActivity();
        // The game key given here is the one makeSignatureV3 signs with below.
        ContextUtils.initialize(activity, "1001", GAME_KEY);
    }

    @Test
    public void localStorageKeepsValuesObjectsAndOneGuid() throws Exception {
        LocalStorageUtils.save("s", "text");
        LocalStorageUtils.save("l", 5000000000L);
        LocalStorageUtils.save("i", 7);
        LocalStorageUtils.save("b", true);
        LocalStorageUtils.save("f", 1.5f);

        assertEquals("text", LocalStorageUtils.retrieve("s", null));
        assertEquals(5000000000L, LocalStorageUtils.retrieveLong("l", 0));
        assertEquals(7, LocalStorageUtils.retrieveInt("i", 0));
        assertTrue(LocalStorageUtils.retrieveBoolean("b", false));
        assertEquals(1.5f, LocalStorageUtils.retrieveFloat("f", 0f), 0f);
        assertEquals(-1L, LocalStorageUtils.retrieveLong("i", -1L)); // an int is not read as a long

        LocalStorageUtils.writeObject("o", new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("a", "b"), LocalStorageUtils.readObject("o"));
        LocalStorageUtils.wipe("s");
        assertNull(LocalStorageUtils.retrieve("s", null));

        // The GUID is the MD5 hex of the first device id given, and once stored it is returned for
        // any later id.
        String guid = LocalStorageUtils.retrieveOrCreateGuid("device-1");
        assertEquals(md5("device-1"), guid);
        assertEquals(guid, LocalStorageUtils.retrieveOrCreateGuid("device-2"));
    }

    @Test
    public void signaturesAndTheSessionId() throws Exception {
        // makeSignature joins its arguments with colons before hashing, so "a", "b", "c" gives
        // md5("a:b:c").
        assertEquals(md5("a:b:c"), ContextUtils.makeSignature("a", "b", "c"));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("game_id", "1001");
        params.put("ts", "1700000000");
        // The V3 signature is "FP ", the game id and a colon, followed by the Base64 of the hex
        // HMAC-SHA256 of the params joined as key=value with "&". The LinkedHashMap fixes the
        // order as game_id then ts.
        assertEquals("FP 1001:" + hmacHexBase64("game_id=1001&ts=1700000000", GAME_KEY),
                ContextUtils.makeSignatureV3(params));

        ContextUtils.startSession("42");
        String sessionId = ContextUtils.getSessionId();
        // The id ends with the session start timestamp, after a prefix that ends in the user id
        // 42.
        assertEquals("a001001000000000042" + ContextUtils.getSessionStartTs(), sessionId);
        ContextUtils.startSession("43"); // a session id is made once
        assertEquals(sessionId, ContextUtils.getSessionId());
    }

    @Test
    public void deviceCryptoAndTimeZone() throws Exception {
        assertEquals(md5("wonderland"), DeviceUtils.md5("wonderland"));
        // The SDK's HMAC uses the same Base64-of-hex form as the V3 signature.
        assertEquals(hmacHexBase64("body", "key"), DeviceUtils.encryptHmacSha256("body", "key"));

        String encrypted = SdkTestSupport.encryptConfig("{\"bi\":{}}", GAME_KEY);
        // Decryption must give back exactly what encryptConfig encrypted under the same key.
        assertEquals("{\"bi\":{}}", DeviceUtils.decryptAES(encrypted, GAME_KEY));

        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // Half-hour zones show that the minutes are kept and the sign is right: +05:30 east of
            // UTC and -03:30 west of it.
            assertEquals("+05:30", DeviceUtils.getCurrentTimeZone());
            TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
            assertEquals("-03:30", DeviceUtils.getCurrentTimeZone());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void networkTypeAndStateForWifiMobileAndNone() {
        // Robolectric's default connectivity reports Wi-Fi.
        assertEquals("WIFI", SystemUtil.getNetworkType(activity));
        assertEquals(SystemUtil.NETWORN_WIFI, SystemUtil.getNetworkState(activity));

        // Wi-Fi off, LTE on
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // All three shadows are set: Wi-Fi disconnected, an active LTE mobile network, and LTE in
        // TelephonyManager. Together they give "LTE" and NETWORN_4G.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("LTE", SystemUtil.getNetworkType(activity));
        assertEquals(SystemUtil.NETWORN_4G, SystemUtil.getNetworkState(activity));

        SdkTestSupport.setNetwork(activity, ConnectivityManager.TYPE_MOBILE, false);
        assertEquals("NONE", SystemUtil.getNetworkType(activity));
        assertEquals(SystemUtil.NETWORN_NONE, SystemUtil.getNetworkState(activity));

        // With no current activity (a background service) the check answers instead of throwing.
        SdkTestSupport.setNetwork(activity, ConnectivityManager.TYPE_WIFI, true);
        assertTrue(SystemUtil.isNetworkConnected());
        // Clearing the static current activity makes isNetworkConnected answer false.
        SdkTestSupport.set(ContextUtils.class, null, "currentActivity", null);
        assertFalse(SystemUtil.isNetworkConnected());
    }

    @Test
    public void loginHistoryKeepsOneRowPerFpid() throws Exception {
        ConnectionSource source = ObterexDBInstance.getInstance().getConnectionSource();
        // The table may not exist yet in a fresh database, so it is created first.
        TableUtils.createTableIfNotExists(source, UserLoginHistory.class);
        Dao<UserLoginHistory, String> dao = DaoManager.createDao(source, UserLoginHistory.class);
        UserLoginHistory history = new UserLoginHistory();
        history.setFpid("fp-1");
        history.setLogin_time(100);
        dao.createOrUpdate(history);
        history.setLogin_time(200);
        dao.createOrUpdate(history);

        // createOrUpdate keys on fpid, so the second call updates the same row: one row, with
        // login time 200.
        assertEquals(1, dao.countOf());
        assertEquals(200, dao.queryForId("fp-1").getLogin_time());
    }

    @Test
    public void streamsAreReadWithAndWithoutAnEncoding() throws Exception {
        // The text has non-ASCII letters and a 5000-character tail, so it runs to several thousand
        // bytes.
        String text = "Grüße ✓ " + "x".repeat(5000);
        assertEquals(text, StreamUtils.readToString(new ByteArrayInputStream(text.getBytes(UTF_8)), "UTF-8"));
        // The same word, as ISO-8859-1 bytes, reads back correctly when that charset is named.
        assertEquals("Grüße", StreamUtils.readToString(new ByteArrayInputStream("Grüße".getBytes(ISO_8859_1)), "ISO-8859-1"));
        // No encoding: the platform's default
        assertEquals(new String(text.getBytes(UTF_8), Charset.defaultCharset()),
                StreamUtils.readToString(new ByteArrayInputStream(text.getBytes(UTF_8)), null));
    }

    private static String md5(String text) throws Exception {
        // Lower-case hex of the MD5 digest of the UTF-8 text.
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
    }

    private static String hmacHexBase64(String text, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
        // The HMAC digest is first turned into hex text, and that text is then Base64-encoded.
        return Base64.getEncoder().encodeToString(hex(mac.doFinal(text.getBytes(UTF_8))).getBytes(UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps a negative byte from sign-extending, so -1 becomes "ff" and
            // every byte gives exactly two digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
