/*
 * Wraps one private SharedPreferences file, named by PREF_NAME, with typed getters, a
 * type-dispatching save, removal, and Java-serialized objects stored as Base64 strings. The
 * getters fall back to a default when a key is missing or was stored under another type. Every
 * method except save(Context, ...) opens the file through ContextUtils.getCurrentActivity(), so
 * that activity must be available before any call. On top of these sit a first-launch flag with
 * its timestamp and a guid that is created once and then reused.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.obterex.sdk.proguardkeep.Proguard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalStorageUtils implements Proguard {
    /**
     * Public key names for callers; the private keys below serve only this class's own
     * first-launch and guid logic.
     */
    public final static String KEY_PRE_CONFIG = "key_pre_config";
    public final static String KEY_UID_CREATE_TS = "created_ts";

    private final static String PREF_NAME = "com.obterex.sdk";
    private final static String KEY_GUID = "guid";
    private final static String KEY_FIRST_LAUNCH = "first_launch";
    private final static String KEY_FIRST_LAUNCH_TS = "first_launch_ts";

    /**
     * Returns 0 until saveFirstLaunchIfNeed has stored a time.
     */
    public static long getFirstLaunchTs() {
        return retrieveLong(KEY_FIRST_LAUNCH_TS, 0);
    }

    /**
     * Behaves like retrieve(key, null): it returns null when the key is absent or holds a
     * non-string value, because the ClassCastException is caught and printed.
     */
    public static String getSubscriptionLocalSave(String key) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String configStr = null;
        try {
            configStr = preferences.getString(key, null);
        } catch (ClassCastException e) {
            e.printStackTrace();
        } 
        return configStr;
    }

    /**
     * Defaults to true, so an install that never ran saveFirstLaunchIfNeed counts as a first
     * launch.
     */
    public static boolean isFirstLaunch() {
        return retrieveBoolean(KEY_FIRST_LAUNCH, true);
    }
    /**
     * 获取保存的对象
     */
    public static Object readObject(String key) {
        Object result = null;
        try {
            // Reverses writeObject by reading the Base64 string, decoding it and deserializing one
            // object. The result is null when nothing is stored under the key, and also when
            // decoding or deserializing throws, since every exception is caught and printed.
            String saved = LocalStorageUtils.retrieve(key,null);
            if (saved != null) { // 说明保存过
                // 获取数据
                byte[] bytes = Base64.decode(saved.getBytes(), Base64.DEFAULT);

                ByteArrayInputStream bais = new ByteArrayInputStream(bytes); // 将读出来的二进制数据转换成输入流
                ObjectInputStream ois = new ObjectInputStream(bais);
                // The stored bytes must be a Java-serialized object whose class is loadable now;
                // anything else throws here and ends in the null result.
                result = ois.readObject(); 
                ois.close();
                bais.close();
            } 
        } catch (Exception e) { 
            e.printStackTrace();
        }
        return result; 
    }

    /**
     * Falls back to defaultValue both when the key is missing and when it holds another type such
     * as a long, which SharedPreferences reports with ClassCastException.
     */
    public static String retrieve(String key, String defaultValue) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String result = defaultValue;
        try {
            result = preferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        } 
        return result;
    }

    /**
     * Same pattern as retrieve: a key saved with another type yields defaultValue instead of
     * throwing.
     */
    public static boolean retrieveBoolean(String key, boolean defaultValue) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean result = defaultValue;
        try {
            result = preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        } 
        return result;
    }

    public static float retrieveFloat(String key, float defaultValue) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        float result = defaultValue;
        try {
            result = preferences.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        } 
        return result;
    }

    public static int retrieveInt(String key, int defaultValue) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int result = defaultValue;
        try {
            result = preferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        } 
        return result;
    }

    /**
     * getFirstLaunchTs reads through here; saveFirstLaunchIfNeed stores System.currentTimeMillis()
     * boxed as Long, which matches getLong.
     */
    public static long retrieveLong(String key, long defaultValue) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long result = defaultValue;
        try {
            result = preferences.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        } 
        return result;
    }

    /**
     * Returns the stored guid if there is one. Otherwise it derives one with DeviceUtils.md5 from
     * a non-null deviceId, or with DeviceUtils.createUuid when deviceId is null.
     */
    public static String retrieveOrCreateGuid(String deviceId) {
        String guid = retrieve(KEY_GUID, null);
        if (guid == null) {
            if (deviceId != null) {
                guid = DeviceUtils.md5(deviceId);
            } else {
                guid = DeviceUtils.createUuid();
            }
            // Stored once, so later calls return it even if a different deviceId is passed.
            save(KEY_GUID, guid);
        }
        return guid;
    }

    /**
     * Picks the putter from the runtime type of value. Any other type, including null or a Double
     * such as 1.5, writes nothing but still commits. commit() writes synchronously on the calling
     * thread.
     */
    public static void save(Context context, String key, Object value) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            // Only a boxed Long lands here: an int such as 5 is stored as Integer, and a later
            // retrieveLong on that key returns its default.
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
        editor.commit();
    }

    /**
     * Targets the current activity's copy of the same preferences file that all retrieve methods
     * read.
     */
    public static void save(String key, Object value) {
        save(ContextUtils.getCurrentActivity(), key, value);
    }

    /**
     * The timestamp is written before the flag is cleared, so if the process dies between the two,
     * the flag stays true and the next call rewrites the timestamp.
     */
    public static void saveFirstLaunchIfNeed() {
        if (isFirstLaunch()) {
            save(KEY_FIRST_LAUNCH_TS, System.currentTimeMillis());
            save(KEY_FIRST_LAUNCH, false);
        }
    }

    /**
     * Like save(key, value) for a String, except that a null value is passed to putString, which
     * SharedPreferences treats as removing the key.
     */
    public static void saveSubscriptionToLocal(String key, String value) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 移除
     */
    public static void wipe(String key) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // After removal the retrieve methods return their defaults for this key.
        editor.remove(key);
        editor.commit();
    }

    /**
     * 保存对象
     */
    public static void writeObject(String key, Object object) { 
        // object must be Serializable; otherwise writeObject throws NotSerializableException,
        // which is printed and nothing is stored.
        try { // 保存对象 
            ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 先将序列化结果写到byte缓存中
            ObjectOutputStream oos = new ObjectOutputStream(baos); // 将对象序列化写入byte缓存 
            oos.writeObject(object);
            // 将序列化的数据转为Base64保存 
            byte[] base64 = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
            // Base64 output is ASCII, so the platform charset keeps it intact for the decode in
            // readObject.
            String result = new String(base64);
            // 保存该Base64字符串 
            LocalStorageUtils.save(key,result);
            oos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
