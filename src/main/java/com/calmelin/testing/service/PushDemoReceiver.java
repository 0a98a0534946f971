/*
 * Receives Getui push broadcasts and acts only on action 10001; every other action falls through
 * untouched. For 10001 it decodes the pass-through payload into text, hands that text and the
 * current time to an open MyPushActivity by finishing it, and posts a notification whose tap opens
 * MyPushActivity. It then sends a feedback call through PushManager with the broadcast's task and
 * message ids.
 */
package com.calmelin.testing.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calmelin.testing.MyPushActivity;
import com.calmelin.testing.R;
import com.igexin.sdk.PushManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PushDemoReceiver extends BroadcastReceiver {
	/**
	 * data holds the text of the most recent payload.
	 */
	String data, mdatas, text;
	private Notification notification;
	/**
	 * Produces 24-hour date-time text that is written into MyPushActivity.texttime.
	 */
	SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
		
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			data = new String(payload);
			NotificationManager notificationmanager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			int icon = R.drawable.icon_msg;
			Notification notification = new Notification(icon, data,
					System.currentTimeMillis());

			// The received intent is retargeted at MyPushActivity and keeps its extras, so the
			// activity opened from the notification sees the same payload bundle.
			intent.setClass(context, MyPushActivity.class);
			// 要销毁的activity
			if(MyPushActivity.instance != null){
				// The text and timestamp are written into MyPushActivity's statics before the open
				// instance is finished.
				MyPushActivity.textbody = data;
				MyPushActivity.texttime=formatter.format(new Date());
				MyPushActivity.instance.finish();
			}
			
			PendingIntent contentItent = PendingIntent.getActivity(context,
					0, intent, 0);
			notification = Notification.Builder.recoverBuilder(context, notification)
					.setContentTitle(data).setContentText(data)
					.setContentIntent(contentItent).build();

			notification.defaults = Notification.DEFAULT_SOUND;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// The fixed id 100 makes each new push replace the previous notification instead of
			// adding another.
			notificationmanager.notify(100, notification);
			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");
			// 第三方回执调用接口
			boolean result = PushManager.getInstance().sendFeedbackMessage(
					context, taskid, messageid, 90001);
			// The feedback result is only printed and does not affect the notification.
			System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));
			break;
		default:
			break;
		}

	}

}
