/*
 * Records a voice clip with RecordButton and AudioRecorder and uploads the file to uploadaudioURL
 * on a background thread. On success, the clip's URL goes back to the caller as the "audioURL"
 * extra with RESULT_OK. The worker thread posts the raw response to uploadHandler, which parses it
 * on the main thread. Any touch the views do not consume closes the activity without a result.
 */
package com.calmelin.testing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.Toast;

import com.calmelin.testing.utils.IsNetWorking;
import com.calmelin.testing.utils.UploadImageUtils;
import com.calmelin.testing.widget.AudioRecorder;
import com.calmelin.testing.widget.RecordButton;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RecorderChatActivity extends Activity {
	/**
	 * Static upload target, read by the worker thread when it runs.
	 */
	public static String uploadaudioURL = "http://203.0.113.10:9001/Api/AudioUpload/Post";
	
	RecordButton button;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recorder_chat);

		button = (RecordButton) findViewById(R.id.btn_record);

		button.setAudioRecord(new AudioRecorder());
		button.setRecordListener(new RecordButton.RecordListener() {
			@Override
			public void recordEnd(String filePath) {
				// The upload starts as soon as the recording ends and a file path is handed over.
				upLoadAudio(filePath);
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;

	}
	public void upLoadAudio(final String audiopath) {
		// With no network the upload is skipped with a toast; a null or empty path shows the
		// sending toast but starts nothing.
		if (IsNetWorking.isNetWorking(RecorderChatActivity.this)) {
			Toast.makeText(RecorderChatActivity.this, "语音发送中...", Toast.LENGTH_SHORT).show();
			if (audiopath != null && audiopath.length() > 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						File file = new File(audiopath);
						// Stays empty if the upload throws, so the handler's JSON parse fails and
						// the server-error toast is shown.
						String mresult = "";
						try {
							mresult = UploadImageUtils.uploadFile(file, uploadaudioURL, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The result is posted to uploadHandler so that the toast, setResult and
						// finish run on the main thread, not on this worker.
						Message msg = new Message();
						msg.what = 1;
						msg.obj = mresult;
						uploadHandler.sendMessage(msg);
					}

				}).start();
			}

		} else {
			Toast.makeText(RecorderChatActivity.this, "你手机目前没有连接网络", Toast.LENGTH_LONG).show();

		}
	}
	@SuppressLint("HandlerLeak")
	private Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String response = msg.obj.toString();
				try {
					JSONObject jsonObject = new JSONObject(response);
					// Only a bystatus of "1" counts as success; its url is put on the launching
					// intent and returned as the result.
					if (jsonObject.get("bystatus").toString().equals("1")) {
						String url = jsonObject.get("url").toString();
						Intent it = getIntent();
						it.putExtra("audioURL", url);
						setResult(RESULT_OK, it);
						finish();
					} else {
						Toast.makeText(RecorderChatActivity.this, "网络异常，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(RecorderChatActivity.this, "服务器异常，稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
