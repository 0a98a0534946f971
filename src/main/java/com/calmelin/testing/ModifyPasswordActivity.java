/*
 * Android screen that changes the user's password. onCreate wires the back icon and submit button
 * to onClick, and submit runs modify_password. That method checks the three fields locally, then
 * POSTs a JSON body holding the phone number stored in shared preferences and MD5 digests of the
 * old and new passwords. When the reply's "bystatus" is "1", it saves the new digest, opens
 * LoginActivity and closes this screen; otherwise it shows the server's message.
 */
package com.calmelin.testing;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.testing.base.BaseActivity;
import com.calmelin.testing.utils.MD5Util;
import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.utils.StringUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
	private Button btn_submit;
	/**
	 * Filled in onCreate, so onClick and modify_password must only run after it.
	 */
	private EditText et_user_pwd, et_user_confirm_pwd, et_user_oldpwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);

		TextView title = (TextView) findViewById(R.id.pssmpdetail_title);
		title.setText("修改密码");
		ImageView pad_back = (ImageView) findViewById(R.id.mpad_main_back_btn);
		pad_back.setOnClickListener(this);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);

		et_user_pwd = (EditText) findViewById(R.id.et_user_pwd);
		et_user_confirm_pwd = (EditText) findViewById(R.id.et_user_confirm_pwd);
		et_user_oldpwd = (EditText) findViewById(R.id.et_user_oldpwd);
	}

	/**
	 * Reads all three fields first, so the callbacks use the values typed at submit time.
	 */
	private void modify_password() {
		final String old_pwd = et_user_oldpwd.getText().toString();
		final String new_pwd = et_user_pwd.getText().toString();
		String confirm_pwd = et_user_confirm_pwd.getText().toString();
		// Checks run in order, and the first failure shows one toast and returns: an empty old
		// password is reported even if the other fields are also wrong.
		if (TextUtils.isEmpty(old_pwd)) {
			// 旧密码不能为空
			Toast.makeText(ModifyPasswordActivity.this, "请输入旧密码", Toast.LENGTH_SHORT).show();
			return;
		} else if (TextUtils.isEmpty(new_pwd)) {
			// 新密码不能为空
			Toast.makeText(ModifyPasswordActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
			return;
		} else if (TextUtils.isEmpty(confirm_pwd)) {
			// 确认密码不能为空
			Toast.makeText(ModifyPasswordActivity.this, "请输入确认密码", Toast.LENGTH_SHORT).show();
			return;
		} else if (!TextUtils.equals(confirm_pwd, new_pwd)) {
			Toast.makeText(ModifyPasswordActivity.this, "确认密码和新密码不一致", Toast.LENGTH_SHORT).show();
			return;
		}

		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		JSONObject body = new JSONObject();
		try {
			body.put("phone_no", SharedPrefUtil.getTel(ModifyPasswordActivity.this));
			// Only digests of the passwords go into the body; the typed text is never sent.
			body.put("old_password", MD5Util.getStringMD5(old_pwd));
			body.put("new_password", MD5Util.getStringMD5(new_pwd));
			params.setContentType("application/json");
			params.setBodyEntity(new StringEntity(body.toString(), "UTF-8"));
			// Asynchronous: send returns at once, and one of the callbacks below runs later.
			http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10:9001//api/User/ModifyPassword", params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException exception, String error) {
					Toast.makeText(ModifyPasswordActivity.this, error.toString() + '\n' + exception.toString(), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// A blank reply ends silently, with no toast and no navigation.
					if (!StringUtils.isBlank(responseInfo.result)) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							// The status is compared as a string, so only "1" counts as success.
							if ("1".equals(jsonObject.getString("bystatus"))) {
								// Stores the same digest that was sent, so the saved value matches
								// what the server now holds.
								SharedPrefUtil.setPwd(ModifyPasswordActivity.this, MD5Util.getStringMD5(new_pwd));
								Intent intent = new Intent(ModifyPasswordActivity.this, LoginActivity.class);
								startActivity(intent);
								finish();
								Toast.makeText(ModifyPasswordActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(ModifyPasswordActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (JSONException e1) {
			// Failures while building the body skip the request entirely.
			e1.printStackTrace();
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.mpad_main_back_btn:
			// 返回
			finish();
			// Same slide animation as the hardware back key below, so both exits look alike.
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case R.id.btn_submit:
			modify_password();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys fall through to the return false without any handling here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

}
