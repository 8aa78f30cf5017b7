/*
 * Static helpers that read device, display, memory, CPU and package facts from Android APIs and
 * /proc files, plus the MD5, HMAC-SHA256 and AES routines the SDK uses for signatures and
 * decryption. Many readers catch exceptions, print the trace and return a fallback such as null,
 * 0, Integer.MIN_VALUE, "unknown" or false instead of throwing. encryptHmacSha256 and decryptAES
 * declare their exceptions and throw them to the caller. The CPU rate comes from sampling
 * getTotalCpuTime and getAppCpuTime twice around a short sleep. formateFileSize and
 * getSystemAvaialbeMemorySize take their Context from ContextUtils, so an activity must be set
 * there first.
 */
package com.obterex.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.obterex.sdk.proguardkeep.Proguard;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DeviceUtils implements Proguard {
    private static final String LOG_TAG = "DeviceUtils";

    private static final String OS_ANDROID = "android";
    private static final String DEVICE_TABLET = "tablet";
    private static final String DEVICE_PHONE = "phone";
    private static final String RESOLUTION_LOW = "low";
    private static final String RESOLUTION_MEDIUM = "medium";
    private static final String RESOLUTION_HIGH = "high";
    private static final String SCREEN_NORMAL = "normal";
    private static final String SCREEN_LONG = "long";
    private static final String UNKNOWN = "unknown";
    private static final String SCREEN_SMALL = "small";
    private static final String SCREEN_LARGE = "large";
    private static final String SCREEN_XLARGE = "xlarge";

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static String googlePlayAdId;

    /**
     * Left-pads value with zeros up to width digits, so width 2 and value 5 give "05". Wider
     * values are appended whole, and a minus sign would count toward the width, which is why
     * callers pass non-negative values.
     */
    private static void appendNumber(StringBuilder builder, int width, int value) {
        String digits = Integer.toString(value);

        for(int index = 0; index < width - digits.length(); ++index) {
            builder.append('0');
        }

        builder.append(digits);
    }

    private static String createGmtOffsetString(boolean includeGmt, boolean includeColon, int offsetMillis) {
        // Integer division drops any sub-minute remainder before the sign is taken.
        int offsetMinutes = offsetMillis / 60000;
        char sign;
        if (offsetMinutes < 0) {
            sign = '-';
            // The sign is split off so the hour and minute parts below are non-negative; -18000000
            // ms gives "-05:00".
            offsetMinutes = -offsetMinutes;
        } else {
            sign = '+';
        }

        // Capacity 9 fits the longest output, "GMT+hh:mm".
        StringBuilder builder = new StringBuilder(9);
        if (includeGmt) {
            builder.append("GMT");
        }

        builder.append(sign);
        // Example: 19800000 ms is 330 minutes, giving hours 5 and minutes 30, so "+05:30", or
        // "GMT+05:30" when includeGmt is set.
        appendNumber(builder, 2, offsetMinutes / 60);
        if (includeColon) {
            builder.append(':');
        }

        appendNumber(builder, 2, offsetMinutes % 60);
        return builder.toString();
    }

    // Returns a new random UUID string
    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

    // Formats a timestamp in the local time zone
    public static String dateFormat(long sessionStartTs) {
        // A new SimpleDateFormat per call means no formatter instance is shared between threads.
        // Pattern letter Z gives the offset without a colon, such as "+0530", unlike the "+05:30"
        // from getCurrentTimeZone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        return simpleDateFormat.format(sessionStartTs);
    }

    /**
     * AES解密
     */
    public static String decryptAES(String hexCipherText, String password) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
            // The AES key is the 16-byte MD5 digest of the UTF-8 password, so any password length
            // gives a 128-bit key.
            byte[] keyBytes = password.getBytes("UTF-8");
            // 使用MD5创建安全密钥
            byte[] md5Key = MessageDigest.getInstance("MD5").digest(keyBytes);
            SecretKeySpec secretKeySpec = new SecretKeySpec(md5Key, "AES");
            // With only "AES" given, the provider picks its default mode and padding, so the
            // ciphertext must have been made with that same default.
            Cipher cipher = Cipher.getInstance("AES");// 创建密码器
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);// 初始化
            // The input is hex text that toByte decodes; the decrypted bytes are turned back into
            // text with the platform default charset, which is UTF-8 on Android.
            byte[] decryptedBytes = cipher.doFinal(toByte(hexCipherText));
            return new String(decryptedBytes);
    }

    /**
     * HMAC-SHA256 Encrypt and BASE64 Encode
     */
    public static String encryptHmacSha256(final String text, final String key) throws NoSuchAlgorithmException,
            InvalidKeyException {
        final String HMAC_SHA256 = "HmacSHA256";
            final Mac sha256_HMAC = Mac.getInstance(HMAC_SHA256);
            // Both key and text are turned into bytes with the default charset, so the same
            // strings always give the same MAC on Android.
            final SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), HMAC_SHA256);
            sha256_HMAC.init(secret_key);

            // The HMAC bytes are hex-encoded, then the hex string is BASE64-encoded
            return Base64.encodeToString(toHex(sha256_HMAC.doFinal(text.getBytes())).getBytes(),
                    Base64.NO_WRAP);
    }

    // Will convert bytes size to regular strings
    public static String formateFileSize(long size) {
        // Uses the current activity from ContextUtils as the Context and returns a readable size
        // with a unit such as kB or MB.
        return Formatter.formatFileSize(ContextUtils.getCurrentActivity(), size);
    }

    // Returns the Android ID
    public static String getAndroidId(Context context) {
        try {
            // Any exception, including one from a null context, is caught and null is returned.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static long getAppCpuTime() {
        try {
            // Reads this process's /proc/<pid>/stat, a single line of space-separated fields.
            int pid = android.os.Process.myPid();
            BufferedReader cpuReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/" + pid + "/stat")));
            String cpuInfo = cpuReader.readLine();
            cpuReader.close();
            String[] toks = cpuInfo.split(" ");
            if (toks == null) {
                return 0;
            }
            // 14,15,16,17 are utime stime cutime cstime
            long cpuTime = Long.parseLong(toks[13]) + Long.parseLong(toks[14]) + Long.parseLong(toks[15])
                    + Long.parseLong(toks[16]);
            // The sum is in clock ticks and includes time spent by waited-for child processes.
            // Array indices are zero-based, so fields 14 to 17 sit at toks[13] to toks[16].
            return cpuTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as an unreadable file or a short line, gives 0.
        return 0;
    }

    // Returns the amount of physical memory currently available on the client device
    public static String getAvailableMemory(Context context) {
        try {
            // availMem is formatted as a readable size string, not returned as a byte count.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return Formatter.formatFileSize(context, memoryInfo.availMem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Returns the country code of the given locale
    public static String getCountry(Locale locale) {
        return locale.getCountry();
    }

    // Returns the time zone of the client device set by the user in offset format (offset from GMT)
    public static String getCurrentTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        // Uses the raw offset, so daylight saving time is left out: a zone at +01:00 standard time
        // still gives "+01:00" in summer.
        return createGmtOffsetString(false, true, timeZone.getRawOffset());
    }

    // Returns the model name of the client device
    public static String getDeviceName() {
        return Build.MODEL;
    }

    // Maps the screen layout size to a phone or tablet device type
    public static String getDeviceType(int size) {
        // Only the size bits of screenLayout are compared. The other bits are masked off, and an
        // undefined size gives "unknown".
        switch (size & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return DEVICE_PHONE;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return DEVICE_TABLET;
            default:
                return UNKNOWN;
        }
    }

    // Returns the display height of the client device
    public static String getDisplayHeight(DisplayMetrics metrics) {
        if (metrics != null) {
            return metrics.heightPixels + "";
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Unable to get the display height.");
        return null;
    }

    // Returns the width of the display of the client device
    public static String getDisplayWidth(DisplayMetrics metrics) {
        if (metrics != null) {
            return metrics.widthPixels + "";
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Unable to get the display width.");
        return null;
    }

    // Returns the version code of the game the SDK is installed in
    public static int getGameVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Integer.MIN_VALUE on failure lets callers tell a failed lookup apart from any real
            // version code.
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Integer.MIN_VALUE;
    }

    // Returns the version name of the game the SDK is installed in
    public static String getGameVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return UNKNOWN;
    }

    // Returns the display language of the client device
    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    // Returns the unique identifier for the client device's network interface
    public static String getMacAddress(Context context) {
        try {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            // Only SecurityException is caught; other exceptions reach the caller.
            return wifiInf.getMacAddress();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return null;
    }

    // Returns the name of the client device operating system. Currently will always return 'android'.
    public static String getOsName() {
        return OS_ANDROID;
    }

    // Returns the version of the operating system the client device is running
    public static String getOsVersion() {
        return Build.VERSION.RELEASE + "";
    }

    // Returns the package name of this application
    public static String getPackageName(Context context) {
        if (context != null) {
            return context.getPackageName();
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Unable to get the package name of this application.");
        return null;
    }

    public static float getProcessCpuRate() {
        // Each sample reads both counters. Sleeping 50 ms between the two samples gives deltas
        // whose ratio is this process's share of all CPU time. Example: a total delta of 200 ticks
        // and a process delta of 10 give 100 * 10 / 200 = 5.0 percent.
        float totalCpuTime1 = getTotalCpuTime();
        float processCpuTime1 = getAppCpuTime();
        try {
            // If the thread is interrupted, the wait ends early and sampling goes on over a
            // shorter window.
            Thread.sleep(50);
        } catch (Exception e) {
        }
        float totalCpuTime2 = getTotalCpuTime();
        float processCpuTime2 = getAppCpuTime();
        // Equal totals (for example both 0 when the stat file can't be read) give 0, unavailable.
        float cpuRate = totalCpuTime2 == totalCpuTime1 ? 0 : 100 * (processCpuTime2 - processCpuTime1) / (totalCpuTime2 - totalCpuTime1);
        return cpuRate;
    }

    // Returns the screen density bucket of the client device
    public static String getScreenDensity(DisplayMetrics metrics) {
        // metrics must not be null. Below 140 dpi gives "low", above 200 gives "high", and 140 to
        // 200 inclusive gives "medium"; for example 160 gives "medium" and 240 gives "high".
        int density = metrics.densityDpi;

        if (density == 0) {
            return UNKNOWN;
        } else if (density < 140) {
            return RESOLUTION_LOW;
        } else if (density > 200) {
            return RESOLUTION_HIGH;
        }
        return RESOLUTION_MEDIUM;
    }

    // Returns a string value of the screen orientation
    public static String getScreenOrientation(int orientation) {
        // Reads the long-aspect bits of the screenLayout value passed in: a long layout gives
        // "long", a not-long layout gives "normal", and undefined gives "unknown".
        switch (orientation & Configuration.SCREENLAYOUT_LONG_MASK) {
            case Configuration.SCREENLAYOUT_LONG_YES:
                return SCREEN_LONG;
            case Configuration.SCREENLAYOUT_LONG_NO:
                return SCREEN_NORMAL;
            default:
                return UNKNOWN;
        }
    }

    // Screen sizes are small, normal, large or xlarge
    public static String getScreenSize(int size) {
        switch (size & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return SCREEN_SMALL;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return SCREEN_NORMAL;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return SCREEN_LARGE;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return SCREEN_XLARGE;
            default:
                return UNKNOWN;
        }
    }

    // Returns the available memory in a String form for reporting metadata
    public static String getSystemAvaialbeMemorySize() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo(); //獲得系統可用內存，保存在MemoryInfo對象上
        // The activity from ContextUtils is used directly, so one must be set before this is
        // called.
        ActivityManager am = (ActivityManager) ContextUtils.getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(memoryInfo);

        return formateFileSize(memoryInfo.availMem);
    }

    public static long getTotalCpuTime() {
        long totalCpuTime = 0;
        try {
            BufferedReader cpuReader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    "/proc/stat")));
            // Only the first line, the aggregate "cpu" line, is read.
            String cpuInfo = cpuReader.readLine();
            cpuReader.close();
            // The aggregate line has two spaces after "cpu", so splitting on one space leaves an
            // empty toks[1], and the counters start at toks[2].
            String[] toks = cpuInfo.split(" ");
            if (toks == null) {
                return 0;
            }
            // cpu  5986794 119029 3304263 218518807 752538 0 6727 0 0
            // 2    3      4    5        6         7      8
            totalCpuTime = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[5]) + Long.parseLong(toks[7])
                    + Long.parseLong(toks[8]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays 0 when the file cannot be read or parsed.
        return totalCpuTime;
    }

    /**
     * 获取手机总内存
     */
    public static String getTotalMemory() {
        String memInfoPath = "/proc/meminfo";// 系统内存信息文件
        String firstLine;
        // try-with-resources closes the file. The first line of /proc/meminfo is returned as raw
        // text, with its label and kB unit, not as a number.
        try (RandomAccessFile rFile = new RandomAccessFile(memInfoPath, "r")) {
            firstLine = rFile.readLine();// 读取meminfo第一行，系统总内存大小
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return firstLine;
    }

    /**
     * Each of the 13 Build fields adds the last decimal digit of its length, so the result is "35"
     * followed by 13 digits; for example, a 12-character MODEL adds 2. The same device fields
     * always give the same id.
     */
    public static String getUniquePsuedoID() {
        // Built only from the lengths of the Android device information fields
        String devIdShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
                + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
                + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
                + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                + (Build.USER.length() % 10);

        // Combine with android.os.Build.SERIAL, read by reflection
        try {
            // The UUID halves are the String hash codes of the digit string and of the serial,
            // widened to long.
            String serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(devIdShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // Any reflection failure returns the fixed string "serial" instead of a UUID.
            return "serial";
        }
    }

    /**
     * Checks only the permissions the manifest requests, not whether they were granted at runtime;
     * any lookup failure gives false.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            if (packageInfo.requestedPermissions != null) {
                for (String requestedPermission : packageInfo.requestedPermissions) {
                    if (requestedPermission.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static String md5(String string) {
        byte[] hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the default charset, UTF-8 on Android; a null string throws, and the
            // exception is caught so null is returned.
            digest.update(string.getBytes());

            hash = digest.digest();
            // A 16-byte digest becomes 32 lowercase hex characters.
            return toHex(hash);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Two hex digits form each byte. An odd-length string drops its last digit, and a non-hex pair
     * throws NumberFormatException. parseInt reads "ff" as 255, which the cast wraps to -1.
     */
    private static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        return result;
    }

    private static String toHex(byte[] buffer) {
        // The bytes are read as an unsigned magnitude and printed with a width of twice the byte
        // count, so leading zero bytes stay: {0x00, 0x0f} gives "000f" rather than "f".
        BigInteger bi = new BigInteger(1, buffer);
        String hex = String.format("%0" + (buffer.length << 1) + "x", bi);
        return hex;
    }
}
