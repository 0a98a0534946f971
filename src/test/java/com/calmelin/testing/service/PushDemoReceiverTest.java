/*
 * Opens MyPushActivity, then sends a broadcast with action 10001 and a payload. It expects
 * notification 100 to carry the icon_msg small icon and the payload as its title, and to open
 * MyPushActivity. It also expects MyPushActivity's static textbody and texttime to be set, the
 * open activity to be finishing, and the feedback success line to appear on standard output.
 */
package com.calmelin.testing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calmelin.testing.MyPushActivity;
import com.calmelin.testing.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushDemoReceiverTest {

	@Test
	public void payloadBecomesNotificationOpeningMyPushActivity() {
		Application app = RuntimeEnvironment.getApplication();
		// The activity is set up before the broadcast so the test can see it finish once the
		// message arrives.
		MyPushActivity open = Robolectric.buildActivity(MyPushActivity.class,
				new Intent().putExtra("group_id", "1")).setup().get();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output is captured with autoflush and restored in finally, so a failure cannot
		// leave System.out redirected for later tests.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			app.sendBroadcast(new Intent("com.igexin.sdk.action.calmelin").putExtra("action", 10001)
					.putExtra("payload", "hello".getBytes()).putExtra("taskid", "t1").putExtra("messageid", "m1"));
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.setOut(stdout);
		}

		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(100);
		assertEquals(R.drawable.icon_msg, n.getSmallIcon().getResId());
		assertEquals("hello", shadowOf(n).getContentTitle());
		assertEquals(MyPushActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("hello", MyPushActivity.textbody);
		assertNotNull(MyPushActivity.texttime);
		assertTrue(open.isFinishing());
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("第三方回执接口调用成功"));
	}
}
