/*
 * Sends the trimmed feedback text and the stored access token as a form POST on a background
 * thread, then reports the server's JSON reply on the main thread through a Handler. A status of
 * "1" closes the screen, any other status shows the server's message, and an unreadable reply
 * shows a network failure toast.
 */
package com.calmelin.testing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.calmelin.testing.utils.HttpUrl;
import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.utils.UploadImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈：填写内容后连同token提交给服务器
 */
public class FeedBackActivity extends Activity {

	private String feedbackURL = HttpUrl.ORGPATH + "api/Feedback/Add";
	private EditText feedback_et_content;

	/**
	 * Created on the main thread, so handleMessage runs there and may show toasts and call finish;
	 * msg.obj always holds the response text.
	 */
	@SuppressLint("HandlerLeak")
	private Handler feedbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject jsonObject = new JSONObject(msg.obj.toString());
				// getString throws JSONException when bystatus is missing, which also ends in the
				// failure toast.
				if (jsonObject.getString("bystatus").equals("1")) {
					Toast.makeText(FeedBackActivity.this, "提交成功，感谢您的反馈", Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(FeedBackActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				Toast.makeText(FeedBackActivity.this, "提交失败，请检查网络", Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);
		feedback_et_content = (EditText) findViewById(R.id.feedback_et_content);
		findViewById(R.id.id_btn_return).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		findViewById(R.id.btn_commit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so input made only of spaces counts as empty; the final copies let the
				// worker thread read these values.
				final String content = feedback_et_content.getText().toString().trim();
				if (content.length() == 0) {
					Toast.makeText(FeedBackActivity.this, "反馈内容不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				// Read on the main thread before the request starts, and the worker uses only this
				// copy.
				final String access_token = SharedPrefUtil.getAccessToken(FeedBackActivity.this);
				new Thread(new Runnable() {
					public void run() {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("access_token", access_token));
						params.add(new BasicNameValuePair("content", content));
						Message msg = Message.obtain();
						try {
							msg.obj = UploadImageUtils.doPost(feedbackURL, params);
						} catch (Exception e) {
							// An empty string makes the JSON parse fail in the handler, which
							// turns a transport error into the network failure toast.
							msg.obj = "";
						}
						feedbackHandler.sendMessage(msg);
					}
				}).start();
			}
		});
	}
}
