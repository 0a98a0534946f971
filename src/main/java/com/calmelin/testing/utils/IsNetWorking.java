/*
 * Reports whether the device has mobile data or Wi-Fi connected or connecting by reading each
 * network type's state from ConnectivityManager. The state helper maps a missing network to
 * UNKNOWN, so that type counts as offline. isNetWorking accepts either type, while the two check
 * methods each test a single type.
 */
package com.calmelin.testing.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

/**
 * 判断是否联网
 */
public class IsNetWorking {

	public static boolean isNetWorking(Activity activity) {

		boolean flag = false;
		ConnectivityManager connManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取状态
		State mobile = state(connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
		State wifi = state(connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		// CONNECTING counts as online here, so true can come back before the link can carry
		// traffic.
		if (mobile == State.CONNECTED || mobile == State.CONNECTING)
			flag = true;
		// Each check can only set flag to true, so the result is the OR of both types: for
		// example, mobile DISCONNECTED and Wi-Fi CONNECTING gives true.
		if (wifi == State.CONNECTED || wifi == State.CONNECTING)
			flag = true;
		return flag;
	}

	// 没有这种网络的设备（如只有WiFi的平板）拿到的是null，算作未连接
	private static State state(NetworkInfo info) {
		return info == null ? State.UNKNOWN : info.getState();
	}

	// 检测3G（移动流量）
	public static boolean checkMobileworkInfo(Context context) {
		boolean flag = false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		State mobile = state(connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
		State wifi = state(connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		if (mobile == State.CONNECTED || mobile == State.CONNECTING)
			flag = true;

		return flag;
	}

	// 检测WiFi
	public static boolean checkWifiworkInfo(Context context) {
		boolean flag = false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		State mobile = state(connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
		State wifi = state(connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		if (wifi == State.CONNECTED || wifi == State.CONNECTING)
			flag = true;
		return flag;
	}
}
