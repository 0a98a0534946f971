// Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface: no push service, only the members the app calls.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void setLatestNotificationNumber(Context context, int maxNum) {
	}

	public static String getRegistrationID(Context context) {
		return "";
	}

	public static void stopPush(Context context) {
	}

	public static void resumePush(Context context) {
	}
}
