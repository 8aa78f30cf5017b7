/*
 * Sends one statistics report each time the application process starts. onCreate builds a JSON
 * record of the build serial, a cached device identifier, the model and the app version, then
 * posts it as a URL-encoded form field on a background thread. The device identifier is built once
 * from the Wi-Fi MAC address, the build serial and the android_id setting, and is kept in the
 * static singleId for the rest of the process. A failed post retries by calling submitPostData
 * again, and the static sendTimes and needResend fields, shared by the caller and every worker
 * thread, decide whether another attempt is made.
 */
package com.eg.wonderland;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TomApplication extends Application {

    /**
     * Filled on the first GetSingleId call; concatStrings always returns text with at least one
     * underscore, so later calls reuse the stored value instead of rebuilding it.
     */
    private static String singleId = "";

    /**
     * Counts submitPostData calls over the whole process and is never reset, so once it reaches 3
     * no request retries again.
     */
    private static int sendTimes;
    /**
     * Reset to false at the start of each attempt and set to true on any failure; the worker
     * thread reads it after its request to decide whether to retry.
     */
    private static boolean needResend;

    @Override
    public void onCreate() {
        super.onCreate();
        sendGuideDataCount();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    private void sendGuideDataCount(){
        // Stays empty if the package lookup throws, and is then sent as an empty GameEdition.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        }catch (PackageManager.NameNotFoundException ex){
        }

        //唯一标识
        GetSingleId();

        //提交地址
        String url = "https://stats.example?r=statistic/finishguide";
        //提交数据
        Map<String, String> map = new HashMap<String, String>();
        // Built by plain concatenation, and relies on GetSingleId having already filled singleId;
        // Guide is fixed at 100 and UserId is always empty.
        String data = "{\"DeviceId\":\""+Build.SERIAL+"\",\"UniqueStatId\":\""+singleId+"\", \"phoneModel\":\""+Build.MODEL+"\", \"Guide\":\"100\", \"GameEdition\":\""+versionName+"\", \"GameSystem\":\"Android\", \"UserId\":\"\"}";
        map.put("data",data);

        // Returns at once, because the request runs on its own thread.
        submitPostData(url,map,"utf-8");
    }

    /**
     * 以HTTP Post方式提交数据到服务器
     * @param strUrlPath 服务器URL
     * @param params 要提交的数据
     * @param encode 数据使用的编码方式
     */
    public static void submitPostData(final String strUrlPath, final Map<String, String> params, final String encode) {
        // Each attempt gets a new thread, so onCreate never waits on the network.
        Thread th = new Thread() {
            @Override
            public void run() {
                needResend=false;
                // The whole form body is built before connecting, so its byte length can be sent
                // as Content-Length.
                byte[] data = getRequestData(params, encode).toString().getBytes();//获得请求体
                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL(strUrlPath);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    // Only the connect timeout is set, so reading the response uses the
                    // connection's default read timeout.
                    httpURLConnection.setConnectTimeout(1500);
                    httpURLConnection.setDoInput(true);//允许输入流
                    httpURLConnection.setDoOutput(true);//允许输出流
                    httpURLConnection.setRequestMethod("POST");//请求方式为Post
                    httpURLConnection.setUseCaches(false);//Post请求不能使用缓存
                    //设置Content-Type，内容是经过url编码后的参数
                    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
                    //写入请求体
                    OutputStream io = httpURLConnection.getOutputStream();
                    io.write(data);
                    io.close();
                    httpURLConnection.connect();
                    int responseCode = httpURLConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream is = httpURLConnection.getInputStream();
                        String responseData = dealResponseResult(is); //处理服务器的响应结果
                        is.close();
                        // Success means the body is exactly {"status":"ok"}; any other text, even
                        // the same JSON with extra whitespace, marks the request for a retry.
                        if(responseData.equals("{\"status\":\"ok\"}")){
                            ;
                        }else{
                            needResend=true;
                        }
                    }else{
                        //数据提交失败，标记需要重发
                        needResend=true;
                    }
                } catch (IOException e) {
                    // Network errors, including a connect timeout after 1500 ms, are handled like
                    // a bad response.
                    needResend=true;
                } finally {
                    if (httpURLConnection != null) httpURLConnection.disconnect();
                }

                // A retry calls submitPostData again, which starts a fresh thread and increments
                // sendTimes, so a failed attempt ends the chain once sendTimes has reached 3.
                if(sendTimes<3&&needResend){
                    submitPostData(strUrlPath,params,encode);
                }
            }
        };

        th.start();
        // Incremented on the calling thread after the worker starts, so the first call leaves
        // sendTimes at 1 and a retry from it raises it to 2.
        sendTimes++;//循环次数计数
    }

    /**
     *  Map转换为post需要的样式，格式化Post提交的数据
     * @param params 要提交的数据
     * @param encode 数据编码的方式
     * @return
     */
    public static StringBuffer getRequestData(Map<String, String> params, String encode) {
        StringBuffer stringBuffer = new StringBuffer();        //存储分装好参数的数据
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each pair becomes key=value&, with only the value URL-encoded in the given
                // charset; for example data={"a":1} becomes data=%7B%22a%22%3A1%7D& before the
                // trailing & is removed.
                stringBuffer.append(entry.getKey())
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), encode))
                        .append("&");
            }
            // On an empty map this index is -1 and throws, and the catch below then returns an
            // empty buffer; an unknown encoding name also lands in the catch, keeping only the
            // text appended before it failed.
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);    //删除最后的一个"&"
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer;
    }

    /**
     * 解析服务器Post返回的响应流
     * @param is 要解析的输入流
     * @return 服务器响应字符串
     */
    public static String dealResponseResult(InputStream is) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Reads in 1024-byte chunks until end of stream; an IOException partway through returns
        // whatever bytes were read before it.
        byte[] data = new byte[1024];
        int len = 0;
        try {
            while ((len = is.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Decodes with the platform default charset, which on Android is UTF-8.
        return new String(byteArrayOutputStream.toByteArray());
    }

    private String getMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, in any letter case, is considered, and the first
                // match decides the result.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return getMacAddressFromWifiManager();
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X prints each byte as two uppercase hex digits, including bytes with the
                    // top bit set, so bytes 0x0A and 0xAB give "0A:AB:" before the last colon is
                    // removed.
                    mac.append(String.format("%02X:", b));
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
        }
        // Reached when there is no wlan0 interface or when listing the interfaces throws.
        return getMacAddressFromWifiManager();
    }

    /**
     * Second source for the MAC address, taken from the current Wi-Fi connection info. An empty or
     * missing result is replaced by the literal "macAddress".
     */
    private String getMacAddressFromWifiManager() {
        WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan == null ? null : wifiMan.getConnectionInfo();

        if (wifiMan != null && !wifiMan.isWifiEnabled()) {
            // WIFI disabled, enable wifi to get mac address
            wifiMan.setWifiEnabled(true);
            wifiMan.setWifiEnabled(false);
        }
        String macAddress = wifiInf == null ? null : wifiInf.getMacAddress();
        if (macAddress == null || macAddress.isEmpty()) macAddress = "macAddress";
        return macAddress;
    }

    /**
     * Joins the MAC address, the build serial and android_id with underscores and skips an empty
     * serial; for example, MAC 0A:1B:2C:3D:4E:5F, serial S1 and android_id a1b2 give
     * 0A:1B:2C:3D:4E:5F_S1_a1b2, and an empty serial gives 0A:1B:2C:3D:4E:5F_a1b2.
     */
    private  String concatStrings(){
        String str="";

        str += getMacAddress();
        str += "_";
        Log.d("singleid","contactStrings1: "+str);

        String serial = Build.SERIAL;
        if(!serial.isEmpty()) str += serial + "_";
        Log.d("singleid","contactStrings2: "+str);

        String androidId = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? Settings.System.getString(this.getApplicationContext().getContentResolver(), "android_id") : Settings.System.getString(this.getApplicationContext().getContentResolver(), "android_id");
        // An empty android_id is replaced by the literal ANDROID_ID, so the last segment is never
        // blank.
        str += androidId.isEmpty() ? "ANDROID_ID" : androidId;
        Log.d("singleid","contactStrings4: "+str);

        return str;
    }


    /**
     * Builds the identifier on the first call and returns the stored static value afterwards;
     * sendGuideDataCount ignores the return value and reads singleId directly.
     */
    public String GetSingleId(){
        Log.d("TomApplication","GetSingleId: >>>>>>>>>>>>>>>>>>>>>>");
        if(singleId.isEmpty()||singleId.equals("")) {
            Log.d("singleid","contactStrings5: ");
            singleId = concatStrings();
        }
        return singleId;
    }



}
