/*
 * Holds a single Volley request queue for the SDK, built and started when the class is first
 * loaded, with a 1 MB disk cache in the current activity's cache directory; add hands requests to
 * that queue.
 */
package com.obterex.sdk.utils;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.obterex.sdk.proguardkeep.Proguard;

public class NetworkUtils 
implements Proguard{
	private static RequestQueue requestQueue;
	static{
		// Loading the class needs ContextUtils.getCurrentActivity() to return an activity, since
		// its cache dir is read here.
		Cache cache = new DiskBasedCache(ContextUtils.getCurrentActivity().getCacheDir(), 1024 * 1024); // 1MB cap
		Network network = new BasicNetwork(new HurlStack());
		//至少四个线程待命
		int processorsPlusOne = Runtime.getRuntime().availableProcessors()+1;
        // Processors plus one, but never below 4: 2 cores give 4 threads, 8 cores give 9.
        int threadCount = processorsPlusOne > 4 ? processorsPlusOne : 4;
        LogUtil.terminal(LogUtil.LogType.d,null,"NetworkUtils","cpuCount:"+threadCount);
		requestQueue = new RequestQueue(cache, network,threadCount);
		requestQueue.start();
	}
	public static void add(Request request) {
		requestQueue.add(request);
	}
}
