/*
 * Static helpers the SDK uses for device and app state: connectivity labels and codes, the mobile
 * carrier name, an asynchronous ping, package queries, root detection through su binaries, crash
 * log files and a clock anchored to a server timestamp. Several methods take no Context and use
 * ContextUtils.getCurrentActivity instead, so their result depends on an activity being current at
 * the time of the call. Crash logs are handled in two steps: getCrashFileList collects names under
 * the crash folder, and getFileContent reads one of those names and then deletes the file.
 * saveApkOpenTime stores the pair of times that getAppLiveTime later combines, so it has to run
 * first for a server-based result.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.CrashHandler;
import com.obterex.sdk.proguardkeep.Proguard;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SystemUtil，Tools
 */

public class SystemUtil implements Proguard {

    /**
     * 网络服务是否可用
     */
    public static boolean isNetWorkAvailable = true;


    private static String TAG = "SystemUtil";
    /**
     * Server time in milliseconds, saved by saveApkOpenTime; zero or negative means nothing was
     * saved yet, and getAppLiveTime then falls back to the device clock.
     */
    private static long mServerTime;
    /**
     * SystemClock.elapsedRealtime at the moment the server time was saved; this clock counts from
     * boot and does not change when the user sets the wall clock.
     */
    private static long apkOpenTime;

    public static long getAppLiveTime() {
        // Adds the time elapsed since saveApkOpenTime to the saved server time. Example: a server
        // time of 1000000 saved at elapsed 5000, read at elapsed 8000, gives 1003000.
        long curTime = SystemClock.elapsedRealtime();
        if (mServerTime <= 0) {
            return System.currentTimeMillis();
        }
        return mServerTime + (curTime - apkOpenTime);
    }

    public static String getCarrierName(Context context) {
        // Returns the operator name only when the active network is mobile; on Wi-Fi, on other
        // network types or with no network the result is null.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getNetworkOperatorName();
        }
        return null;
    }

    public static List<String> getCrashFileList(Context context) {
        // Crash logs live in a crash folder inside the app's private files directory, the same
        // folder getFileContent reads from.
        File crashDir = new File(context.getFilesDir().getAbsolutePath() + "/crash/");
        final List<String> crashFileList = new ArrayList<String>();
        if (crashDir.isDirectory()) {
            // The filter is used only for its side effect of filling crashFileList, and the array
            // listFiles returns is discarded. Only bare file names are collected, not paths.
            crashDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String fileName = file.getName();
                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, "crash file name:" + fileName);
                    // An entry counts as a crash log only when it has CrashHandler's prefix and a
                    // .log suffix.
                    if (fileName.startsWith(CrashHandler.filePrefix) && fileName.endsWith(".log")) {
                        crashFileList.add(fileName);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        } else {
            // A missing crash folder, or a plain file in its place, yields an empty list rather
            // than null.
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "get crash file error");
        }

        return crashFileList;
    }


    private static String getCurrentTelephonyNetworkType(int type) {
        // Maps a TelephonyManager network type constant to a display label; any constant not
        // listed here falls to UNKNOWN.
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "UNKNOWN";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVD0 rev. 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVD0 rev. A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVD0 rev. B";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iDen";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * 获取文件内容,使用以后删除文件内容
     *
     * @param fileName
     * @return
     */
    public static String getFileContent(String fileName) {
        // A null or empty name gives null, while a missing activity or a read error gives an empty
        // string, so callers can tell the two cases apart.
        if (TextUtils.isEmpty(fileName)) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "error :file path is empty");
            return null;
        }

        // The current activity is used only for its files directory; with no activity nothing is
        // read and the file stays in place.
        Context context = ContextUtils.getCurrentActivity();
        StringBuffer strBuff = new StringBuffer();
        if (context != null) {
            try {
                File file = new File(context.getFilesDir().getAbsolutePath() + "/crash/" + fileName);
                // Reads in 1024-byte chunks into an in-memory buffer; try-with-resources closes
                // the stream before the file is deleted.
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (FileInputStream in = new FileInputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                }
                // The whole file is decoded at once with the platform charset, so a multi-byte
                // character is never split between chunks.
                strBuff.append(new String(bytes.toByteArray()));

                // The file is deleted after it has been read, so each crash file is returned only
                // once.
                file.delete();

            } catch (FileNotFoundException e) {
                // If the file is missing or reading fails, the exception is printed, the file is
                // not deleted and an empty string is returned.
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return strBuff.toString();
    }

    /**
     * @param context
     * @return Returns the time when the package was first installed. Units are as per System.currentTimeMillis()
     */
    public static long getFirstInstallTime(Context context) {
        try {
            // Returns the install time in milliseconds since the epoch, or 0 when the package
            // manager does not know this package name.
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            long firstInstallTime = pi.firstInstallTime;
            getTimeFromTs(firstInstallTime);
            return firstInstallTime;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }

    }

    /**
     * 获取国家代码语言
     */
    public static String getLanguageCode(ObterexSdk.ObterexLanguage lang) {
        String key;
        // Produces the same codes RuntimeConstantsUtils uses as keys in its supported language
        // table, including zh_CN and zh_TW for the two Chinese variants; a constant not listed
        // here gives null.
        switch (lang) {
            case Arabic:
                key = "ar";
                break;
            case Dutch:
                key = "nl";
                break;
            case English:
                key = "en";
                break;
            case French:
                key = "fr";
                break;
            case German:
                key = "de";
                break;
            case Indonesian:
                key = "id";
                break;
            case Italian:
                key = "it";
                break;
            case Japanese:
                key = "ja";
                break;
            case Korean:
                key = "ko";
                break;
            case Norwegian:
                key = "nb";
                break;
            case Polish:
                key = "pl";
                break;
            case Portuguese:
                key = "pt";
                break;
            case Russian:
                key = "ru";
                break;
            case Spanish:
                key = "es";
                break;
            case Swedish:
                key = "sv";
                break;
            case Thai:
                key = "th";
                break;
            case Turkish:
                key = "tr";
                break;
            case SimplifiedChinese:
                key = "zh_CN";
                break;
            case TraditionalChinese:
                key = "zh_TW";
                break;
            default:
                key = null;
        }

        return key;
    }


    /**
     * 获取启动activity
     *
     * @return
     */

    public static String getLaunchActivityName() {
        // Needs a current activity, because both the package manager and the package name come
        // from ContextUtils.getCurrentActivity.
        PackageManager pm = ContextUtils.getCurrentActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(ContextUtils.getCurrentActivity().getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // No launcher activity gives null.
        Iterator<ResolveInfo> launchers = pm.queryIntentActivities(intent, 0).iterator();
        ResolveInfo ri = launchers.hasNext() ? launchers.next() : null;
        if (ri != null) {
            // When several launcher activities exist, the first one the package manager returns is
            // used.
            return ri.activityInfo.name;
        }

        return null;
    }

    /**
     * Returns one of the NETWORN_ codes declared below. Wi-Fi is checked before mobile, so a
     * device with both connected reports NETWORN_WIFI.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing or unavailable active network both give
        // NETWORN_NONE.
        if (manager == null) {
            return NETWORN_NONE;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (!(info != null && info.isAvailable())) {
            return NETWORN_NONE;
        } else {
            // Wifi
            NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null) {
                NetworkInfo.State state = wifiInfo.getState();
                if (state != null) {
                    // CONNECTING counts as well, so a Wi-Fi link that is still being set up is
                    // already reported as Wi-Fi.
                    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                        return NETWORN_WIFI;
                    }
                }
            }
            // Mobile
            NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null) {
                NetworkInfo.State state = mobileInfo.getState();
                String strSubTypeName = mobileInfo.getSubtypeName();
                if (state != null) {
                    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                        // The generation is taken from the subtype of the active network info, not
                        // from mobileInfo; for example, subtype LTE gives NETWORN_4G and subtype
                        // EDGE gives NETWORN_2G.
                        switch (info.getSubtype()) {
                            //如果是2g类型
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                return NETWORN_2G;

                            // 3G 网络
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                return NETWORN_3G;

                            // 4G 网络
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                return NETWORN_4G;

                            // Subtypes not listed fall back to the subtype name: TD-SCDMA, WCDMA
                            // or CDMA2000, in any letter case, count as 3G, and anything else as
                            // plain mobile.
                            default:
                                // 中国移动 联通 电信 三种
                                // 3G网络制式
                                if (strSubTypeName.equalsIgnoreCase("TD-SCDMA")
                                        || strSubTypeName.equalsIgnoreCase("WCDMA")
                                        || strSubTypeName.equalsIgnoreCase("CDMA2000")) {
                                    return NETWORN_3G;
                                } else {
                                    return NETWORN_MOBILE;
                                }

                        }
                    }
                }
            }
        }

        // Reached when an active network is available but neither the Wi-Fi entry nor the mobile
        // entry is connected or connecting, e.g. on an Ethernet-only link.
        return NETWORN_NONE;
    }

    /**
     * These are the codes returned by getNetworkState: 0 means no usable network, 2 to 4 name the
     * mobile generation, and 5 is a mobile link of unknown generation.
     */
    public static final int NETWORN_NONE = 0;
    public static final int NETWORN_WIFI = 1;
    public static final int NETWORN_2G = 2;
    public static final int NETWORN_3G = 3;
    public static final int NETWORN_4G = 4;
    public static final int NETWORN_MOBILE = 5;


    /**
     * 获取当前的网络类型名称
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives NONE when there is no active network; for mobile, the label comes from the
        // telephony network type, e.g. LTE, rather than from the connection type.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return "NONE";
        }

        int networkType = networkInfo.getType();

        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return getCurrentTelephonyNetworkType(telephonyManager.getNetworkType());
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_WIMAX:
                return "WIMAX";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "BLUETOOTH";
            case ConnectivityManager.TYPE_DUMMY:
                return "DUMMY";
            case ConnectivityManager.TYPE_VPN:
                return "VPN";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * @param timestamp Long类型,	毫秒数
     * @return 时间格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getTimeFromTs(long timestamp) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. It uses the default locale and time zone, so 0 formats as 1970-01-01 00:00:00
        // only on a device set to UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(timestamp);
    }

    /**
     * 判断是否安装
     *
     * @param packageName 包名
     */
    public static boolean isAppInstall(String packageName) {
        PackageInfo packageInfo = null;

        try {
            // Any name the package manager knows counts as installed; with no current activity,
            // the NullPointerException is swallowed and the result is false.
            packageInfo = ContextUtils.getCurrentActivity().getPackageManager().getPackageInfo(packageName, 0);
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "packageInfo:" + packageInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "packageInfo is not");
        } catch (NullPointerException e) {

        }

        //根据报名是否找到包信息packageInfo
        if (packageInfo != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断文件是否可执行
     *
     * @param file
     * @return
     */
    private static boolean isExecutable(String file) {
        Process p = null;

        try {
            // Reads the first line of ls -l output; index 3 of the mode string is the owner
            // execute position, where x means executable and s means setuid with execute. Example:
            // -rwsr-xr-x has s at index 3.
            String cmd = "ls -l " + file;
            p = Runtime.getRuntime().exec(cmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String firstLine = in.readLine();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, firstLine);
            if (firstLine != null && firstLine.length() >= 4) {
                char flag = firstLine.charAt(3);
                if (flag == 's' || flag == 'x')
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                // The finally block destroys the process on every path, including after the early
                // return true.
                p.destroy();
            }
        }
        return false;

    }

    /**
     * 判断网络链接状态
     */
    public static boolean isNetworkConnected() {
        // With no current activity (for example in a background service) there is no context,
        // and the network counts as not connected.
        Activity activity = ContextUtils.getCurrentActivity();
        Context context = activity == null ? null : activity.getApplicationContext();
        boolean isConnected = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                isConnected = networkInfo.isAvailable();
            }
        }
        return isConnected;
    }

    /**
     * SU
     * * 判断手机ROOT的方法一: 如果有su这个文件，一般来说就是Root的。
     * * 缺点：还是会出现误判get_root
     *
     * @return true为Root
     */
    public static boolean isRoot() {
        //su文件存在且可执行
        if (new File("/system/bin/su").exists() && isExecutable("/system/bin/su")) {
            // Two su locations are tried; a file counts only if it exists and ls shows its owner
            // execute position as x or s.
            return true;
        }
        if (new File("/system/xbin/su").exists() && isExecutable("/system/xbin/su")) {
            return true;
        }
        return false;
    }

    public interface pingCallBack extends Proguard {
        /**
         * Receives the ping result on the thread that ran the ping, not on the main thread.
         */
        void connect(boolean isSuccess);
    }

    /**
     * ping IP,Ping 失败说明网络极有可能存在问题
     */
    public static void ping(final pingCallBack callback, final String host) {
        // The whole ping runs on a new thread, so the caller returns at once and the result
        // arrives only through callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runtime runtime = Runtime.getRuntime();
                // host 作为单独参数传入，不会被拆分成多个参数
                final String[] command = {"ping", "-c", "1", "-w", "3", host};
                try {
                    // The array form passes each element as a separate argument with no shell in
                    // between; -c 1 sends a single echo request and -w 3 ends the command after at
                    // most three seconds.
                    final Process process = runtime.exec(command);
                    if (process == null) {
                        callback.connect(false);
                        return;
                    }
                    // 分别获取正常输出和错误输出
                    new Thread() {
                        @Override
                        public void run() {
                            // Stdout and stderr are drained on their own threads so the process
                            // cannot stall on a full pipe while waitFor blocks; each line is only
                            // logged.
                            BufferedReader successReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                            String line = "";
                            try {
                                while ((line = successReader.readLine()) != null) {
                                    LogUtil.terminal(LogUtil.LogType.e, null, "PING", "output:" + line);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    successReader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }.start();

                    new Thread() {

                        @Override
                        public void run() {
                            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                            String line = "";
                            try {
                                while ((line = errorReader.readLine()) != null) {
                                    LogUtil.terminal(LogUtil.LogType.e, null, "PING", "error:" + line);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    errorReader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }.start();

                    // waitFor blocks this thread until ping exits; exit code 0 reports true, and
                    // any other code reports false.
                    int exitCode = process.waitFor();
                    if (exitCode == 0) {
                        callback.connect(true);
                    } else {
                        callback.connect(false);
                    }
                    // Returning here keeps the failure callback at the end of run from also firing
                    // after a result has been reported.
                    return;

                } catch (InterruptedException e) {
                    // On interruption, or when the command cannot be started, control falls
                    // through to a single false result.
                    e.printStackTrace();
                } catch (IOException e) {

                }
                // 执行异常，ping命令失败
                callback.connect(false);
            }
        }).start();

    }

    /**
     * 记录打开应用时的本机时间和服务器时间
     *
     * @param serverTime
     */
    public static void saveApkOpenTime(long serverTime) {
        // Both values are taken at the same moment, so that getAppLiveTime can add the time
        // elapsed since this call to the server time.
        apkOpenTime = SystemClock.elapsedRealtime();
        mServerTime = serverTime;
    }

}
