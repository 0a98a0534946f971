/*
 * Handles JPush broadcasts: reads the notification's extra JSON, keeps its "url" field in a
 * static, and on a notification-opened action starts HomeActivity with a URL. When one of the
 * running tasks has this app's activity on top, HomeActivity gets the parsed URL; otherwise it
 * gets the portal home URL. extras and url are static, so the latest broadcast's values stay
 * readable by other classes until the next broadcast overwrites them. Other actions only update
 * these statics.
 */
package com.calmelin.testing.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.calmelin.testing.HomeActivity;
import com.calmelin.testing.utils.HttpUrl;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	   /**
     * 上下文
     */
    public Context mcontext;

    /**
     * Raw JSON text of the latest broadcast's extra; null when the broadcast carried none.
     */
    public static String extras;
    public static String url;

	@Override
	public void onReceive(Context context, Intent intent) {
		mcontext = context;
		Bundle bundle = intent.getExtras();
        extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        url = HttpUrl.WEBURL; // 没带url的通知打开门户首页，不沿用上一条的

        if (extras != null) {
            //解析收到通知的附加数据并转化成JSONObject；
            JSONObject jsonObject = null;
            try {
                // Invalid JSON or a missing "url" key throws JSONException before url is
                // reassigned, so url keeps the home URL; for example extras "{}" leaves url at
                // WEBURL.
                jsonObject = new JSONObject(extras);
                //提取url，存储在静态变量里面
              url = jsonObject.getString("url");
                Log.e(TAG,url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 当前应用是否处于运行状态
        boolean isAppRunning = false;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // 100表示取的最大的任务数
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
        // 获得当前包的名字
        String pkName = context.getPackageName();

        // The app counts as running only if some task's top activity belongs to this package; the
        // loop stops at the first match.
        for (ActivityManager.RunningTaskInfo info : list) {
            // 找到当前应用的task
            if (info.topActivity.getPackageName().equals(pkName)) {
                isAppRunning = true;
                Log.e(TAG, info.topActivity.getPackageName()
                        + " info.baseActivity.getPackageName()=" + info.baseActivity.getPackageName());
                break;
            }
        }
        
        
        
        if (isAppRunning) {
            if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
                    .getAction())) {
                // 当前app处于运行状态时
                Intent mintent = new Intent(context, HomeActivity.class);
                mintent.putExtra("url", url);
                // NEW_TASK is needed because a receiver's context has no activity task to start
                // into; CLEAR_TOP clears any activities above an existing HomeActivity so that
                // instance comes to the front.
                mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(mintent);
            }
        } else {
            // app未在运行时，打开通知页面
        	if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
                    .getAction())) {
	              Intent mintent = new Intent(context, HomeActivity.class);
	              // When the app is not running, the parsed url is ignored and the home URL is
	              // always used.
	              mintent.putExtra("url", HttpUrl.WEBURL);
	              mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
	            		  Intent.FLAG_ACTIVITY_CLEAR_TOP
	                      );
	              context.startActivity(mintent);
                }

        }

	}
	
}
