/*
 * Runtime-permission helper. requestPermission checks the API level and target SDK, puts
 * READ_PHONE_STATE ahead of the caller's list, and narrows it through findRequestPermission to the
 * permissions that are declared but not granted. It then asks the activity for them by reflection
 * with REQUEST_CODE. The static requestCount limits these prompts to three per process, and
 * checkPermission tests one permission for this process.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obterex.sdk.proguardkeep.Proguard;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionUtil
implements Proguard{
    private static String TAG = "PermissionUtil";
    private static int REQUEST_PERMISSION_COUNT = 3;
    /**
     * Prompt budget shared by all callers; it is decremented before each reflective request and
     * never reset here, so after three prompts requestPermission only logs.
     */
    private static int requestCount = REQUEST_PERMISSION_COUNT;
    public static int REQUEST_CODE = 1024;



    /**
     * 本方法是使用`Activity.checkPermission(String, int, int)`
     *			非本方法要求，请使用`Activity.checkCallingOrSelfPermission(String)`
     *
     * 检查一个权限是否被授予
     * @param context
     * @param permission
     * @return `true`代表已经赋予该权限；`false`代表没有赋予
     */
    public static boolean checkPermission(Activity context, String permission) {

        if(context == null){
            LogUtil.terminal(LogUtil.LogType.d,null,TAG,"checkpermission error : activity is null");
            return false;
        }
        // Checks this process's own pid and uid, not those of a calling process.
        return PackageManager.PERMISSION_GRANTED == context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
    
    /**
     * 根据权限列表，来去除 相应已经赋过的权限。
     * requestPermission的时候，需要提前在AndroidMainifest中注册权限。
     * 当一条权限都没有的时候，返回值不为null，而是size为0的list。请做相应的适配。
     * 
     * @param context
     * @param permission 权限
     * @return
     */
    public static List<String> findRequestPermission(Context context, List<String> permission){
    	List<String> result = new ArrayList<String>();
    	List<String> declaredPermissions  = new ArrayList<String>();
        PackageInfo packageInfo = null;
        // Finds this app's own PackageInfo by scanning every installed package with its requested
        // permissions; if none matches, the result stays empty.
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);

        for (PackageInfo info : packageInfoList) {
            if (info.packageName.equals(context.getApplicationInfo().packageName)) {
                packageInfo = info;
                break;
            }
        }
        if(packageInfo!=null){
            String[] permissionStrings = packageInfo.requestedPermissions;
            LogUtil.terminal(LogUtil.LogType.d,null,TAG,packageInfo.packageName);

            // If the manifest requests no permissions at all, nothing is checked and an empty list
            // is returned, even for a non-empty input.
            if (permissionStrings != null && permissionStrings.length > 0) {
            	Collections.addAll(declaredPermissions, permissionStrings);
                // Each check casts context to Activity, so a non-Activity context throws
                // ClassCastException.
                for (String requestPermission : permission){
                	LogUtil.terminal(LogUtil.LogType.d,null,TAG,("permission:" + requestPermission));
                	// A single permission missing from the manifest throws for the whole call;
                	// inside requestPermission that is caught and logged, so no prompt is shown.
                	if (!declaredPermissions.contains(requestPermission))
                		throw new RuntimeException(requestPermission + " permission not register in AndroidManifest");
                    else if (!checkPermission((Activity) context, requestPermission)) {
                    	result.add(requestPermission);
                    }
                }
            }
        }
        else  LogUtil.terminal(LogUtil.LogType.d,null,TAG,"packageinfo ==null");
        
        return result;
    }

    /**
     * 只从activity调用, fragment中调用无效
     * 
     * type，READ_CALENDAR,CAMERA,ACCESS_FINE_LOCATION,READ_CONTACTS,RECORD_AUDIO,READ_SMS,WRITE_EXTERNAL_STORAGE等
     * @param context 
     * @param permission 权限
     */
    public static void requestPermission(Context context, List<String> permission) {
        if(context == null){
            LogUtil.terminal(LogUtil.LogType.d,null,TAG,"[requestPermission] context was null");
            return;
        }
        if(!(context instanceof Activity)){
        	LogUtil.terminal(LogUtil.LogType.d,null,TAG,"[requestPermission] context must instanceof Activity");
            return;
        }

        LogUtil.terminal(LogUtil.LogType.d,null,TAG,"[requestPermission]");
        // Prompts only when the device runs API 23 or later and the app also targets 23 or later;
        // otherwise permissions are granted at install time.
        if( !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M){
        	LogUtil.terminal(LogUtil.LogType.d,null,TAG,"Build.VERSION.SDK_INT < 23 && context.getApplicationInfo().targetSdkVersion < 23[requestPermission]");
            return;
        }
        try {
	        List<String> permissions = new ArrayList<String>();
	        // When the caller's list also contains READ_PHONE_STATE, it is checked twice and may
	        // appear twice in the request.
	        permissions.add(android.Manifest.permission.READ_PHONE_STATE);
	        if(permission != null && permission.size() > 0)
	        	permissions.addAll(permission);
	        List<String> lackPermissions = findRequestPermission(context, permissions);
	
	        if (lackPermissions!=null && !lackPermissions.isEmpty()) {
	        	LogUtil.terminal(LogUtil.LogType.d,null,TAG,("lackPermissions:" + lackPermissions));
	    		// Any missing set uses up one of the three attempts, whether or not the user then
	    		// grants it.
	    		if(requestCount>0){
	    			requestCount--;
	        		//通过反射调用Activity.requestPermissions
		        	Class<?> activityClass = Class.forName("android.app.Activity");
	        		// Looked up on Activity by name and the exact signature (String[], int).
	        		Method reqPermission =	activityClass.getDeclaredMethod("requestPermissions",new Class<?>[]{ String[].class, int.class });
	        		reqPermission.invoke(context, lackPermissions.toArray(new String[lackPermissions.size()]), REQUEST_CODE);
	        		
	    		}
	        }
	    }catch(Exception e){
	    	// Every failure, including the manifest RuntimeException and reflection errors, is
	    	// only logged at debug level.
	    	LogUtil.terminal(LogUtil.LogType.d,null,TAG,"#unexcepted - requestPermission e:"+e.getMessage());
	    }
    }
 
}
