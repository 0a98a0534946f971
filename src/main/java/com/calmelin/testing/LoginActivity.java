/*
 * Checks phone and password locally, then posts the phone number and the MD5 of the password on a
 * background thread and handles the reply on the main thread through a Handler. On status "1" it
 * stores the token, the user details and the hashed password in shared preferences, opens the main
 * screen and closes itself; any other status shows the server message. The worker tags each
 * message with what = 1 for a response body or -1 for a caught exception.
 */
package com.calmelin.testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.testing.utils.HttpUrl;
import com.calmelin.testing.utils.MD5Util;
import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.utils.UploadImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述：用户登录界面
 */
public class LoginActivity extends Activity {
	String loginURL = HttpUrl.ORGPATH + "api/User/Login";
	private EditText et_phonenum;
	private EditText et_pass;
	/**
	 * Set on the main thread before the worker starts and read again in the handler, so the saved
	 * password is the same hash that was sent.
	 */
	private String pwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		et_phonenum = (EditText) findViewById(R.id.et_phonenum);
		et_pass = (EditText) findViewById(R.id.et_pass);
		//登录按钮
		Button btn_login = (Button) findViewById(R.id.login_btn);
		btn_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				login();
			}
		});
		//注册
		TextView tv_regist = (TextView) findViewById(R.id.regist_btn);
		tv_regist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startActivity(new Intent(LoginActivity.this, RegistActivity.class));
			}
		});
		//找回密码
		TextView tv_reset = (TextView) findViewById(R.id.reset_btn);
		tv_reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startActivity(new Intent(LoginActivity.this, PasswordResetActivity.class));
			}
		});
	}

	private void login() {
		final String tel = et_phonenum.getText().toString();
		String pass = et_pass.getText().toString();
		// The phone is checked first, so when both fields are empty only the phone message
		// appears.
		if (TextUtils.isEmpty(tel)) {
			Toast.makeText(LoginActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(pass)) {
			Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			// Hashing happens on the main thread; the plain text stays only in the local variable
			// pass.
			pwd = MD5Util.getStringMD5(pass);
			new Thread(new Runnable() {
				public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("tel", tel));
					params.add(new BasicNameValuePair("pwd", pwd));
					Message msg = Message.obtain();
					try {
						msg.what = 1;
						msg.obj = UploadImageUtils.doPost(loginURL, params);
					} catch (Exception e) {
						// The exception itself is the payload, and the handler shows its toString
						// after the server error prefix.
						msg.what = -1;
						msg.obj = e;
					}
					// The handler is bound to the main looper, so this hands the result back to
					// the UI thread.
					loginHandler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * Initialized when the activity is constructed on the main thread, so it exists before any
	 * click and handles messages on that thread.
	 */
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.getString("bystatus").equals("1")) {
						// Each getString throws JSONException on a missing key, so any saves
						// before that key stay done and the rest, including navigation, are
						// skipped.
						SharedPrefUtil.setAccessToken(LoginActivity.this, jsonObject.getString("token"));
						SharedPrefUtil.setUserID(LoginActivity.this, jsonObject.getString("user_id"));
						SharedPrefUtil.setTel(LoginActivity.this, jsonObject.getString("tel"));
						SharedPrefUtil.setRealName(LoginActivity.this, jsonObject.getString("realname"));
						SharedPrefUtil.setHospName(LoginActivity.this, jsonObject.getString("hospname"));
						SharedPrefUtil.setDepName(LoginActivity.this, jsonObject.getString("depname"));
						SharedPrefUtil.setPwd(LoginActivity.this, pwd);
						// Finishing after the main screen starts means pressing back there does
						// not return to login.
						startActivity(new Intent(LoginActivity.this, MainActivity.class));
						finish();
					} else {
						Toast.makeText(LoginActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(LoginActivity.this, "服务器异常：" + msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
