/*
 * Installs itself as the process-wide handler for uncaught exceptions and turns each crash into a
 * JSON report. uncaughtException writes the stack trace and its chain of causes into one string.
 * addDeviceInfo adds app, SDK, device and network fields. saveCrashLog writes the JSON to a
 * timestamped file in a crash folder under the current activity's files directory. The process is
 * then killed, and the handler captured in defaultHandler is not given the exception here.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Each file name is this prefix, the crash time in milliseconds and ".log", e.g.
     * crash_reoprt_1700000000000.log.
     */
    public static String filePrefix = "crash_reoprt_";
    private static String logTag = "a";
    private SoftReference<Context> contextRef;
    /**
     * Field initializers run before the constructor body, so this holds the previous default
     * handler from before this instance replaced it.
     */
    Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Creating any instance changes global state: every thread without its own handler now reports
     * to this object.
     */
    private CrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(this); // 设置该CrashHandler为程序的默认处理器
    }

    public CrashHandler(Context context) {
        this();
        // A soft reference lets the context be reclaimed; once it is cleared, context lookups in
        // addDeviceInfo throw, and the report carries no device fields.
        contextRef = new SoftReference<Context>(context);
    }

    /**
     * Save crash log to local
     *
     * @param crashLog
     */
    private void saveCrashLog(String crashLog) {
        try {
            String fileName = filePrefix + System.currentTimeMillis() + ".log";
            // A file is written only when external storage reports MEDIA_MOUNTED; in any other
            // state the report is not saved.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String crashDir = ContextUtils.getCurrentActivity().getFilesDir().getPath() + "/crash/";
                LogUtil.terminal(LogUtil.LogType.d, null, logTag, "crash dircter:" + crashDir);
                File dir = new File(crashDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // try-with-resources closes the stream even when the write throws; getBytes
                // encodes with the platform default charset.
                try (FileOutputStream fos = new FileOutputStream(crashDir + fileName)) {
                    byte[] buffer = crashLog.getBytes();
                    fos.write(buffer);
                }
            }
        } catch (Exception e) {
            // Any failure, such as having no current activity, is only logged, so the crash path
            // still goes on to kill the process.
            Log.d(logTag, e.toString());
        }
        LogUtil.terminal(LogUtil.LogType.d, null, logTag, "crash info save success");
    }

    /**
     * Add device info into json object
     *
     * @param obj
     */
    private void addDeviceInfo(JSONObject obj) {

        if (obj == null) {
            return;
        }
        // application info
        Context context = contextRef.get();
        String sdkInfo = ObterexSdk.getVersionInfo(contextRef.get());
        // The first exception ends the filling, and the empty catch lets the report be saved with
        // whatever fields were added before it.
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packInfo != null) {
                obj.put("app_version_name", packInfo.versionName);
                obj.put("app_version_code", packInfo.versionCode);
            }
            obj.put("sdk_Info", sdkInfo);
            // device info
            obj.put("android_id", DeviceUtils.getAndroidId(context));
            obj.put("is_root", SystemUtil.isRoot());
            float cpuRate = DeviceUtils.getProcessCpuRate();
            // A reading of exactly 0 is left out, so cpu_rate appears only for a nonzero value.
            if (cpuRate != 0) {
                obj.put("cpu_rate", cpuRate);
            }
            String systemAvaialbeMemorySize = DeviceUtils.getSystemAvaialbeMemorySize();
            if (systemAvaialbeMemorySize != null) {
                obj.put("available_memory", systemAvaialbeMemorySize);
            }
            String totalMemory = DeviceUtils.getTotalMemory();
            obj.put("total_memory", totalMemory);
            // other info
            obj.put("app_run_status", ObterexSdk.isForeground());
            int netWorkType = SystemUtil.getNetworkState(contextRef.get());
            String netConnectType = null;
            // Only the none and wifi codes are named; any other code from getNetworkState is
            // reported as "mobile".
            switch (netWorkType) {
                case SystemUtil.NETWORN_NONE:
                    netConnectType = "none";
                    break;
                case SystemUtil.NETWORN_WIFI:
                    netConnectType = "wifi";
                    break;
                default:
                    netConnectType = "mobile";
                    break;
            }
            obj.put("net_connect_type", netConnectType);
            String macAddress = DeviceUtils.getMacAddress(contextRef.get());
            if (macAddress != null) {
                obj.put("mac_addr", macAddress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uncaught Exception
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A null throwable returns at once, without writing a report or killing the process.
        if (ex == null) {
            return;
        }
        long timeStamp = System.currentTimeMillis();
        ex.printStackTrace();
        // json object
        JSONObject obj = new JSONObject();
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);// console debug info
        // After the main trace, each cause in the chain is printed again on its own, down to the
        // root cause.
        Throwable cause = ex.getCause(); // cause log info
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        // Closing flushes the PrintWriter, so writer.toString() holds the full text.
        printWriter.close();
        try {
            obj.put("stack_info", writer.toString());
            addDeviceInfo(obj);
            // crash_ts is the time taken on entry, before the traces and device info were
            // gathered.
            obj.put("crash_ts", timeStamp);
            saveCrashLog(obj.toString());
        } catch (JSONException ignore) {
        } finally {
            // finally runs even if a put throws, so the process is ended whether or not the report
            // was saved; System.exit(1) follows killProcess in case that call returns.
            ex.printStackTrace();
            // Kill current process
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

}
