/*
 * Central logging for the SDK: terminal writes to logcat under a shared tag prefix and can forward
 * the message through toServer, which emits a numbered RumTraceNormalEvent only while the
 * white-list flag is set. Console output depends on LOG, IN_WHILE_LIST and the level, and errors
 * are always printed. LogToFile records each class-method pair once in a shared JSON map, read by
 * getLogMap and reset by clearLogSet, and does so only when a specific test package is installed.
 */
package com.obterex.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtil 
implements Proguard{
	private static boolean LOG = false;
	private static String LOG_TAG = "\uD83C\uDF7A"+"[caltaNix]"+"\uD83C\uDF7A";
	/**
	 * Starts at 1 and advances on every LogToFile call, including calls dropped later, so printed
	 * step numbers can skip.
	 */
	private static AtomicInteger logCount = new AtomicInteger(1);
	//持久化
	private volatile static JSONObject logJson ;
	//DEBUG-TOSERVER
	private static String TOSERVER_NAME = "server_log";
	/**
	 * Sequence number for server-bound messages; it advances only after the white-list check in
	 * toServer.
	 */
	private static AtomicInteger STEP = new AtomicInteger(0);
	//API跟踪-只抓取单独设置的接口的log
	private static boolean IN_WHILE_LIST = false;
	
	/**
	 * 对归一化输出的登录注销变现接口的console输出接受模块
	 * @param param，接口传参，可为空
	 * @param methodName，方法名，不可为空
	 * @param className，方法所属类名 不可为空
	 */
	public static  void LogToFile(String param,String methodName,String className){
		String logLine = String.format("step:%d---类名：%s ---方法名：%s---参数：%s", logCount.getAndIncrement(),className,methodName,
				TextUtils.isEmpty(param)?"":param);
		if(!SystemUtil.isAppInstall("com.diandian.bitestswitch")){
			return;
		}
		// clearLogSet sets this back to null, so the next call starts a fresh map.
		if(logJson==null) logJson = new JSONObject();
		JSONObject entry = new JSONObject();
		try {
			entry.put("MethodName", methodName);
			entry.put("class", className);
			if(!TextUtils.isEmpty(param))  entry.put("params", param);
			String tag = String.format("%s-%s", className,methodName);
			// The dedup key ignores params: ("x","login","Acct") followed by ("y","login","Acct")
			// records and prints only the first.
			if(!logJson.has(tag)){
				logJson.put(tag, entry);
			}else{
				return;
			}
		} catch (JSONException e) {
			// On a JSON error the line is still printed below.
			e.printStackTrace();
		}
		
        terminal(LogType.w,NetLogType.rum,"apiTestPrint",logLine);
	}
	/**
	 * 清除，是否接收归一化接口调用日志
	 */
	public static void clearLogSet(){
		logJson = null;
	}
	
	public enum LogType  implements Proguard{
		v,d,w,e
	}
	public enum NetLogType implements Proguard{
		bi,rum,bizlog
	}
	private static void debugLog(String tag,String message){
		// Level d needs LOG itself; the white list lets terminal through but does not print d.
		if(LOG){
			Log.d(getTag(tag), message);
		} 
	}
	public static JSONObject getLogMap() {
		return logJson;
	}
	
	private static String getTag(String tag){
		return String.format(LOG_TAG+"-%s",tag);
	}
	
	public static void setInWhileList(boolean inWhiteList){
		IN_WHILE_LIST = inWhiteList;
	}

	/**
	 * 判断是否打开log
	 * @param open
	 */
	public static void setLOG(boolean open) {
		// An installed test package overrides open, so logging stays on while it is present.
		boolean testSwitchInstalled = SystemUtil.isAppInstall("com.diandian.bitestswitch");
		if(testSwitchInstalled){
			LOG = true;
		}else{
			LOG = open;
		}
	}
	/**
	 * 输出log到控制台，netLogType不为null时同时发往服务器
	 * @param type
	 * @param netLogType
	 * @param tag
	 * @param message
	 */
	public static void terminal(LogType type, NetLogType netLogType,String tag,String message) { 
		// Level e always reaches logcat; the other levels need LOG or the white list.
		if(LOG || IN_WHILE_LIST|| type==LogType.e){
			switch(type){
			case v:
				Log.v(getTag(tag),message); 
				break;
			case d:
				debugLog(tag,message);
				break;
			case w:
				Log.w(getTag(tag),message);
				break;
			case e:
				Log.e(getTag(tag),message);
				break;
			default:
				;
			}
		} 
		if(netLogType==null) return;
		toServer(netLogType,String.format("formTag:%s\n,msg:%s",tag, message));
	}
	
	public static void toServer(NetLogType type,String msg){
		// Server output is gated by the white list alone, regardless of LOG; only rum is sent,
		// while bi and bizlog are ignored.
		if(!IN_WHILE_LIST) return;
		switch(type){
		case rum:
				HashMap<String,Object> serverMap = new HashMap<String,Object>();
				serverMap.put("log", msg);
				serverMap.put("step", STEP.getAndIncrement());
				ObterexRum.getInstance().traceEvent(new RumTraceNormalEvent(TOSERVER_NAME, serverMap));
			break;
		default:;
		}
	} 
}
