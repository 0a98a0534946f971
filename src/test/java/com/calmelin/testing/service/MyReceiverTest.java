/*
 * Sends a JPush notification-opened broadcast to the app twice and checks which page HomeActivity
 * is started on. With no running task it is expected to open on HttpUrl.WEBURL. Once a task with
 * HomeActivity as top and base activity is faked, it is expected to open on the url taken from the
 * extra's JSON.
 */
package com.calmelin.testing.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.calmelin.testing.HomeActivity;
import com.calmelin.testing.utils.HttpUrl;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

	@Test
	public void openedNotificationOpensHomeOnItsUrlWhileRunningElsePortalHome() {
		Application app = RuntimeEnvironment.getApplication();
		// EXTRA_EXTRA holds a JSON string whose url field is the page expected in the second case.
		Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"url\":\"http://portal.example/Msg/1\"}");

		app.sendBroadcast(opened);
		// The receiver runs on the main looper, so it is idled before the started activity is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(HttpUrl.WEBURL, started.getStringExtra("url"));

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = task.baseActivity = new ComponentName(app, HomeActivity.class);
		// This faked task list is the only difference between the first and second broadcast.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		app.sendBroadcast(opened);
		shadowOf(Looper.getMainLooper()).idle();
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://portal.example/Msg/1", started.getStringExtra("url"));
	}
}
