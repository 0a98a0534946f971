/*
 * Opens the camera once the preview surface exists, passes each preview frame to a ZXing
 * multi-format reader, and returns the first decoded text to the caller under the extra "result".
 * The camera is held only between surfaceCreated and surfaceDestroyed. A frame with no readable
 * code is ignored and the next frame is tried.
 */
package com.calmelin.testing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫码：相机预览的每一帧交给zxing识别，识别出的文字作为result返回
 */
public class CaptureScanningActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Null until the surface is created, and null again after the surface is destroyed or if
	 * opening the camera fails.
	 */
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			// Closes the screen without setting a result, so the caller gets the default cancelled
			// result.
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is cleared before preview stops, so no frame is delivered while the
			// camera is being released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame is read as a planar luminance image covering the full preview size, with no
		// crop and no mirroring.
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))))
					.getText();
			// Removing the callback first keeps later frames from decoding again and setting the
			// result a second time before finish takes effect.
			camera.setPreviewCallback(null);
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (NotFoundException e) {
			// 这一帧没有识别出条码，等下一帧
		}
	}
}
