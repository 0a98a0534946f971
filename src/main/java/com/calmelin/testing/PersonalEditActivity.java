/*
 * Edits one profile field chosen by the caller: the "type" extra names the field (realname,
 * hospname or depname) and the "title" extra labels the screen. On submit, the typed text is sent
 * with the stored phone number as path segments of a GET request through xUtils. When the reply's
 * status is "success", the matching preference is overwritten and a new PersonalActivity is
 * started. The back button and the back key also start PersonalActivity and finish, because the
 * caller finished itself before opening this screen.
 */
package com.calmelin.testing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.testing.base.BaseActivity;
import com.calmelin.testing.model.Msg;
import com.calmelin.testing.utils.JsonUtils;
import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.utils.StringUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalEditActivity extends BaseActivity implements View.OnClickListener {
	private Button btn_update;
	private EditText et_auth_code;
	/**
	 * Field key from the launching intent; it is used both as a URL segment and, after success, to
	 * choose which preference to write.
	 */
	private String type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_edit);
		ImageView ib_mback = (ImageView) findViewById(R.id.mmain_back_btn);
		ib_mback.setOnClickListener(this);
		btn_update = (Button) findViewById(R.id.btn_update);
		btn_update.setOnClickListener(this);
		et_auth_code = (EditText) findViewById(R.id.et_auth_code);
		Intent from_intent = getIntent();
		String title = from_intent.getStringExtra("title");
		type = from_intent.getStringExtra("type");
		TextView mtitle = (TextView) findViewById(R.id.mpdetail_title);
		mtitle.setText(title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mmain_back_btn:
			// Starts a new PersonalActivity, since the caller finished itself before opening the
			// editor.
			Intent intent = new Intent(PersonalEditActivity.this, PersonalActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_update:
			// Only an empty field is refused, with a centred toast and no request; text made only
			// of spaces is not empty here and is sent.
			if (!TextUtils.isEmpty(et_auth_code.getText().toString())) {
				// The stored phone number is placed in the URL ahead of the field key.
				update(SharedPrefUtil.getTel(this), type, et_auth_code.getText().toString());
			} else {
				Toast toast = Toast.makeText(this, "输入不能为空", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Same path as the back button, plus the reverse slide animation.
			Intent intent = new Intent(PersonalEditActivity.this, PersonalActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

	/**
	 * Sends the edit asynchronously; the callbacks run once the response arrives, and only the
	 * success branch changes local state or leaves the screen.
	 */
	private void update(String tel, String updateField, final String updateValue) {
		HttpUtils http = new HttpUtils();
		// Only the value is URI-encoded, while tel and updateField are inserted as they are; for
		// example, tel 123, type depname and value "A B" end the path with
		// /EditUser/123/depname/A%20B.
		http.send(HttpRequest.HttpMethod.GET,
				"http://203.0.113.10:9001/User/EditUser/" + tel + "/" + updateField + "/" + Uri.encode(updateValue),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String info) {
						// A transport failure only shows a toast; the screen stays open, so the
						// user can submit again.
						Toast.makeText(PersonalEditActivity.this, "提交失败", Toast.LENGTH_SHORT).show();

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A blank body ends the callback without any message to the user.
						if (!StringUtils.isBlank(responseInfo.result)) {
							// The body is parsed twice: into Msg for the status check, and into a
							// JSONObject for the bymsg text shown on failure.
							Msg msg = JsonUtils.getJson(Msg.class, responseInfo.result);
							if (msg != null) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(responseInfo.result);
									// Only the exact status "success" counts; the preference
									// matching type then gets the submitted value, and any other
									// type writes nothing but still shows the success toast.
									if ("success".equals(msg.getBystatus())) {

										if ("realname".equals(type)) {
											SharedPrefUtil.setRealName(PersonalEditActivity.this, updateValue);
										} else if ("hospname".equals(type)) {
											SharedPrefUtil.setHospName(PersonalEditActivity.this, updateValue);
										} else if ("depname".equals(type)) {
											SharedPrefUtil.setDepName(PersonalEditActivity.this, updateValue);
										}
										Toast.makeText(PersonalEditActivity.this, "更新成功", Toast.LENGTH_LONG).show();
										Intent intent = new Intent(PersonalEditActivity.this, PersonalActivity.class);
										startActivity(intent);
										finish();
									} else {
										// On any other status the server's bymsg text is shown; if
										// bymsg is absent, getString throws and the catch only
										// prints the stack trace.
										Toast.makeText(PersonalEditActivity.this, jsonObject.getString("bymsg"),
												Toast.LENGTH_SHORT).show();

									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						}
					}
				});
	}

}
