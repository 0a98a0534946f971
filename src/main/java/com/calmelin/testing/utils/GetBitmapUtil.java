/*
 * Downloads an image over HttpURLConnection and decodes it, blocking the calling thread until it
 * is done.
 */
package com.calmelin.testing.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetBitmapUtil {

	/** 下载图片（在子线程调用）；失败返回 null **/
	public Bitmap getBitmapByUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			// Any failure, whether network or decoding, returns null; decodeStream also returns
			// null for data that is not an image.
			return null;
		}
	}
}
