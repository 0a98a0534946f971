/*
 * Downloads an image on a new thread, saves its bytes under a folder on external storage, and
 * shows the decoded bitmap in the given ImageView on the main thread. The constructor targets the
 * user avatar folder, and load can be called directly for other folders.
 */
package com.calmelin.testing.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 下载用户头像，存为 SD 卡 /bycloud/byclouds/fileName，并显示 **/
public class LoadAndSaveImage {

	public LoadAndSaveImage(Activity activity, String url, String fileName, ImageView imageView) {
		load(url, "/bycloud/byclouds/", fileName, imageView);
	}

	/** 子线程下载，是图片才存到外部存储的 folder 下，主线程显示 **/
	static void load(final String url, final String folder, final String fileName, final ImageView imageView) {
		// Built with the main looper, so posts run on the UI thread whichever thread calls load.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// The whole response is buffered so the same bytes can be both decoded and
					// written to disk unchanged.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					try {
						InputStream in = conn.getInputStream();
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) != -1;)
							bytes.write(buf, 0, n);
						in.close();
					} finally {
						conn.disconnect();
					}
					final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
					// A response that does not decode as an image is neither saved nor shown.
					if (bitmap == null)
						return;
					File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + folder);
					dir.mkdirs();
					FileOutputStream out = new FileOutputStream(new File(dir, fileName));
					// Writes the original downloaded bytes, not a re-encoded bitmap, and replaces
					// any file with the same name.
					bytes.writeTo(out);
					out.close();
					handler.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					// Failures are only logged, so the image view keeps whatever it showed before.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
