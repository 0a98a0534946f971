package com.calmelin.testing.utils;

import android.content.Context;
import android.widget.Toast;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.concurrent.CountDownLatch;

/**
 * get hands the request to xUtils and waits for its answer, so callers run it off the main thread,
 * where xUtils calls back. A failure is reported only through a short toast and gives "".
 */
public class HttpUtils {
	public static String get(Context context, String url) {
		// 初始化HTTPUTILS
		final String[] resultStr = { "" };
		final CountDownLatch answered = new CountDownLatch(1);
		com.lidroid.xutils.HttpUtils httpUtils = new com.lidroid.xutils.HttpUtils();
		// 拿到响应的结果
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// On failure the result stays "".
				Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				answered.countDown();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				resultStr[0] = arg0.result.toString();
				answered.countDown();
			}

		});
		try {
			answered.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return resultStr[0];

	}
}
