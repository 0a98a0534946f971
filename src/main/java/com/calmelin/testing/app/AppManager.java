/*
 * Keeps a process-wide singleton stack of registered activities so they can all be finished
 * together.
 */
package com.calmelin.testing.app;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/** 保存打开的 Activity，退出时逐个关闭 **/
public class AppManager {
	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** 关闭所有保存的 Activity，不结束进程 **/
	public void AppExit(Context context) {
		// Activities already finishing are skipped, and the stack is emptied afterwards, so a
		// second call has nothing to close.
		for (Activity activity : activityStack) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityStack.clear();
	}
}
