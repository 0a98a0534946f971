/*
 * Lets the user take a photo with the camera app or pick an image, then shows it and rewrites it
 * as a JPEG into one file on external storage. That file is uploaded with the access token on a
 * background thread, and the server's url is returned to the caller. Subclasses change the layout
 * and result key by setting the two protected fields before onCreate, and can resize the image by
 * overriding scale.
 */
package com.calmelin.testing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.utils.UploadImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页上传照片：拍照或从相册选取，上传后把地址作为imgURL返回
 */
public class GetPhotoActivity extends Activity {
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	private String uploadImgURL = "http://203.0.113.10:9001/api/Upload/UploadPhoto";
	/**
	 * Read by setContentView in onCreate, so a subclass must assign it before calling
	 * super.onCreate.
	 */
	protected int layout = R.layout.get_photo;
	/**
	 * Extra name under which the uploaded image's url is returned to the caller.
	 */
	protected String resultKey = "imgURL";
	/**
	 * Named from the creation time in milliseconds. It serves as both the camera target and the
	 * upload source, and is reused if the user takes or picks again.
	 */
	private File photoFile;
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		imageView = (ImageView) findViewById(R.id.imageView);
		photoFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
		findViewById(R.id.btn_take_photo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera app writes the full image straight to photoFile, so the result for
				// this request is read from the file, not from the intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(intent, TAKE_PHOTO);
			}
		});
		findViewById(R.id.btn_pick_photo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PHOTO);
			}
		});
	}

	// 签名照片在这里缩放
	protected Bitmap scale(Bitmap bitmap) {
		// Returns the image unchanged here; it is called on every decoded image before that image
		// is shown and saved.
		return bitmap;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		try {
			// Any request code other than TAKE_PHOTO is treated as a gallery pick and opens the
			// returned content URI.
			InputStream in = requestCode == TAKE_PHOTO ? new FileInputStream(photoFile)
					: getContentResolver().openInputStream(data.getData());
			Bitmap bitmap = scale(BitmapFactory.decodeStream(in));
			in.close();
			imageView.setImageBitmap(bitmap);
			// Overwrites photoFile with the scaled image at JPEG quality 90, so the upload sends
			// what was shown rather than the original capture or pick.
			FileOutputStream out = new FileOutputStream(photoFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Toast.makeText(this, "读取照片失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, "正在上传照片...", Toast.LENGTH_SHORT).show();
		final Map<String, String> params = new HashMap<String, String>();
		params.put("access_token", SharedPrefUtil.getAccessToken(this));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays empty when the upload throws, so uploaded gets text it cannot parse and
				// shows the failure toast.
				String result = "";
				try {
					result = UploadImageUtils.uploadFile(photoFile, uploadImgURL, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String response = result;
				// uploaded touches views and finishes the activity, so it is posted back to the
				// main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						uploaded(response);
					}
				});
			}
		}).start();
	}

	private void uploaded(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			// get().toString() accepts bystatus as a number or a string, so 1 and "1" both count
			// as success.
			if (jsonObject.get("bystatus").toString().equals("1")) {
				setResult(RESULT_OK, new Intent().putExtra(resultKey, jsonObject.getString("url")));
				finish();
			} else {
				// optString gives an empty toast when the reply has no key spelled exactly
				// "Message".
				Toast.makeText(this, jsonObject.optString("Message"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			Toast.makeText(this, "上传失败，请稍后再试！", Toast.LENGTH_SHORT).show();
		}
	}
}
