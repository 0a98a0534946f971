package com.calmelin.testing.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.testing.R;

public class ToastWrapper {

	/**
	 * NewApi is suppressed because View.setAlpha needs API 11.
	 */
	@SuppressLint("NewApi")
	public static void Toast(final Context context, final String str) {
		// The context must be an Activity; any other Context throws ClassCastException. The toast is made
		// on its UI thread, so callers on worker threads can show one too.
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				View view = ((Activity) context).getLayoutInflater().inflate(
						R.layout.toast, null);
				view.setAlpha(1);// 透明度：不透明
				TextView msgText = (TextView) view.findViewById(R.id.message_t);
				msgText.setText(str);
				Toast toast = new Toast(context);
				toast.setGravity(Gravity.CENTER, 0, 10);
				toast.setDuration(100000);
				toast.setView(view);
				toast.show();
			}
		});
	}
}
