// Stands in for xUtils' HttpUtils: sends a request through HttpURLConnection on a worker thread and calls back on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	/**
	 * In this stub send returns nothing, while xUtils' send returns a handler that can cancel the
	 * request.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Like the library, non-ASCII characters in the address are percent-encoded.
					HttpURLConnection conn = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
					conn.setRequestMethod(method.name());
					if (params != null && params.bodyEntity != null) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", params.contentType != null ? params.contentType
								: params.bodyEntity.getContentType().getValue());
						OutputStream out = conn.getOutputStream();
						params.bodyEntity.writeTo(out);
						out.close();
					}
					int code = conn.getResponseCode();
					if (code >= 300) {
						fail(new HttpException(code, conn.getResponseMessage()));
						return;
					}
					InputStream in = conn.getInputStream();
					final String result = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					in.close();
					mainHandler.post(new Runnable() {
						public void run() {
							callBack.onSuccess(new ResponseInfo<String>(result));
						}
					});
				} catch (Exception e) {
					fail(new HttpException(e));
				}
			}

			private void fail(final HttpException error) {
				mainHandler.post(new Runnable() {
					public void run() {
						callBack.onFailure(error, error.getMessage());
					}
				});
			}
		}).start();
	}
}
