package com.obterex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.RumSampler;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.google.ObterexGoogleHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.GameServer;

/**
 * The host's part for the SDK tests: a device with an android_id and a network, the game's
 * activity, the SDK installed against the server stand-in, and the SDK's process-wide state put
 * back between tests (Robolectric keeps static fields from one test to the next).
 */
public final class SdkTestSupport {
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";
    // install makes the SDK's crash handler the default one, which ends the process
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();
    private static volatile GameServer httpsTarget;

    private SdkTestSupport() {
    }

    /**
     * A fresh game activity on a device with an android_id and a connected Wi-Fi network.
     */
    public static Activity newActivity() {
        resetSdkState();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        setNetwork(activity, ConnectivityManager.TYPE_WIFI, true);
        return activity;
    }

    public static void setNetwork(Context context, int type, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setActiveNetworkInfo(connected ? info : null);
    }

    /**
     * Installs the SDK in the sandbox environment against the server stand-in and waits for the
     * callback: the result text on success, else the ObterexError.
     */
    public static Object install(Activity activity, GameServer server, String gameKey) {
        final List<Object> answers = new ArrayList<>();
        ObterexSdk.install(activity, server.gameId(), gameKey, sandboxSettings(server), collect(answers));
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /**
     * The sandbox environment, with the config read from the server stand-in.
     */
    public static ObterexSettings sandboxSettings(GameServer server) {
        return new ObterexSettings.Build()
                .setEnviroment(ObterexSettings.EnviromentType.Sandbox)
                .setConfigEndPoint(server.url() + "/api/config")
                .builder();
    }

    /**
     * A callback that adds each answer to the list: the result text, or the ObterexError.
     */
    public static ObterexCallback collect(final List<Object> answers) {
        return new ObterexCallback() {
            @Override
            public void onSuccess(String text) {
                answers.add(text);
            }

            @Override
            public void onError(ObterexError error) {
                answers.add(error);
            }
        };
    }

    /**
     * Runs the main looper (where Volley and the stand-ins deliver) until the condition holds;
     * fails after 10 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper for a while, for checks that something did not happen.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void resetSdkState() {
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
        ObterexSdk.enabledModules.clear();
        set(ObterexSdk.class, null, "sdkInstalled", false);
        set(ObterexSdk.class, null, "processHooked", false);
        ObterexSdk.gameLanguageCode = null;
        ObterexBi.setIsSessionStarted(false);
        set(ObterexBi.class, ObterexBi.getInstance(), "eventQueue", null);
        set(BaseModule.class, ObterexBi.getInstance(), "moduleInitialized", false);
        set(ObterexBi.class, ObterexBi.getInstance(), "DBRemove", null);
        set(ObterexRum.class, ObterexRum.getInstance(), "eventQueue", null);
        set(BaseModule.class, ObterexRum.getInstance(), "moduleInitialized", false);
        set(RumSampler.class, RumSampler.getInstance(), "sampledOut", false);
        set(ObterexGoogleiabHelper.class, ObterexGoogleiabHelper.getInstance(), "delegate", null);
        set(ObterexGoogleiabHelper.class, ObterexGoogleiabHelper.getInstance(), "helperStarted", false);
        set(ObterexGoogleiabHelper.class, ObterexGoogleiabHelper.getInstance(), "isCurrencyAllowed", true);
        set(ObterexGoogleiabHelper.class, null, "billingClient", null);
        set(ObterexGoogleiabHelper.class, null, "throughCargo", null);
        set(BaseSocialHelper.class, ObterexGoogleHelper.getInstance(), "helperInitialized", false);
        set(ObterexGoogleHelper.class, ObterexGoogleHelper.getInstance(), "mAccount", null);
        set(BasePaymentHelper.class, ObterexThirdpartyHelper.getInstance(), "helperInitialized", false);
        ObterexPayment.getInstance().setDelegate(null);
        set(ObterexDBInstance.class, null, "instance", null);
        set(ContextUtils.class, null, "currentActivity", null);
        set(ContextUtils.class, null, "isAppInForeground", null);
        ContextUtils.setIsOffLineMode(false);
        ContextUtils.clearSessionId();
        RuntimeConstantsUtils.setUseBackup(false);
        SystemUtil.isNetWorkAvailable = true;
        LogUtil.setInWhileList(false);
    }

    /**
     * The text encrypted as the config server does it: AES with the MD5 digest of the game key,
     * as lowercase hex.
     */
    public static String encryptConfig(String text, String gameKey) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(gameKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Leads every https URL of this JVM (the game's stats go to https://stats.example) to the
     * server stand-in, which speaks no TLS, over plain http on loopback; the path and query stay.
     */
    public static synchronized void routeHttpsTo(GameServer server) {
        if (httpsTarget == null) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String path = url.getPath().isEmpty() ? "/" : url.getPath();
                    return new URL("http", "127.0.0.1", httpsTarget.port(),
                            url.getQuery() == null ? path : path + "?" + url.getQuery()).openConnection();
                }
            });
        }
        httpsTarget = server;
    }

    /**
     * Sets a private field, static when target is null.
     */
    public static void set(Class<?> owner, Object target, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
