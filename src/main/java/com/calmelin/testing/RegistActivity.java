/*
 * Registers an account by phone number. The user enters a mobile number, requests an SMS
 * verification code, then submits the number, a hashed password and the code to the server. Both
 * network calls run on background threads and post their raw responses to registHandler, which
 * runs on the main thread and branches on msg.what: 1 for the registration reply, 2 for the code
 * reply and 3 for a countdown tick. A code request also starts MyThread, and flag_thread and
 * recLen are shared between the click listener and the handler so that only one countdown runs at
 * a time.
 */
package com.calmelin.testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.testing.utils.AlertDialogWrapper;
import com.calmelin.testing.utils.IsNetWorking;
import com.calmelin.testing.utils.MD5Util;
import com.calmelin.testing.utils.ToastWrapper;
import com.calmelin.testing.utils.UploadImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述：用户注册界面
 */
public class RegistActivity extends Activity{	
	/**
	 * getAuthCode appends the mobile number directly to this base address, so the number becomes
	 * the last path segment.
	 */
	String authCodeURL = "http://203.0.113.10:9001/api/user/SendCaptcha/";
	String registURL = "http://203.0.113.10:9001/api/User/RegisterAccountByPhone";
	/**
	 * Read from TelephonyManager in onCreate and posted with the registration request.
	 */
	private String clientID;//手机唯一UID
	private String appID;
	private ImageView btn_back;
	private EditText et_mobile;
	private Button btn_yzm;
	private EditText et_Pass;
	private EditText et_yzm;
	private Button btn_regist;
	private String mobile;
	private String Rigest_Pass;
	private TextView tv_GetAuthCode;
	private String Regist_Name;
	private String Regist_PhoneNum;
	private String Regist_PhoneAuthCode;
	private String Regist_ConfirmPass;
	/**
	 * Seconds left in the code-button countdown; registHandler decrements it on each tick and
	 * resets it to 90 when it reaches 0.
	 */
	private int recLen = 90;
	
	/**
	 * True while no countdown runs; cleared when a code is requested and set again by
	 * registHandler when the countdown ends, so taps in between neither resend the request nor
	 * start a second timer.
	 */
	private boolean flag_thread = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reg_mobile_layout);
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		clientID  = tm.getDeviceId();
		initView();		
	}
	
	/**
	 * Back image returns to LoginActivity, the code button validates the number before requesting,
	 * and the register button delegates to regist.
	 */
	private void initView() {
		et_mobile = (EditText) findViewById(R.id.mobile_et);
		//返回
		ImageView ib_back = (ImageView) findViewById(R.id.main_back_btn);
		ib_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(RegistActivity.this, LoginActivity.class);
				startActivity(intent);	
				finish();
			}
		});
		//获取验证码
		btn_yzm = (Button) findViewById(R.id.yzm_btn);
		btn_yzm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mobile = et_mobile.getText().toString();
				if(TextUtils.isEmpty(mobile)){
					Toast.makeText(RegistActivity.this, "请填写手机号码", Toast.LENGTH_SHORT).show();
				}else if(!isMobile(mobile)){
					Toast.makeText(RegistActivity.this, "请填写正确的手机号", Toast.LENGTH_SHORT).show();
				}else{
					// Only the first valid tap per countdown sends the request; the toast below
					// still shows on every valid tap.
					if(flag_thread){
						getAuthCode();
						flag_thread = false;
						new Thread(new MyThread()).start();		
					}
					Toast.makeText(RegistActivity.this, "正在获取验证码", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		//密码
		et_Pass = (EditText) findViewById(R.id.pwd_et);
		//验证码
		et_yzm = (EditText) findViewById(R.id.yzm_et);
		//注册按钮
		btn_regist = (Button) findViewById(R.id.reg_mobile_btn);	
		btn_regist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				regist();				
			}
		});
		
	}

	/**
	 * 获取验证码
	 */
	private void getAuthCode() {
		if(IsNetWorking.isNetWorking(this)){
			// 基础地址后拼接手机号
			final String url = authCodeURL + mobile;
			new Thread(new Runnable() {	
				public void run() {				
					try {
						String mresult = UploadImageUtils.doGet(url);
						Message msg = Message.obtain();						
						// what 2 routes the reply to the verification-code branch of
						// registHandler.
						msg.what = 2;	
						msg.obj = mresult;
						registHandler.sendMessage(msg);							
					} catch (Exception e) {
						e.printStackTrace();
						ToastWrapper.Toast(RegistActivity.this,"服务器异常："+e.toString());
					}	
				}
			}).start();
		}else{
			Toast.makeText(RegistActivity.this, "您手机目前没有链接网络", Toast.LENGTH_LONG).show();
		}	
	}

	private void regist() {
		if(IsNetWorking.isNetWorking(this)){
			mobile = et_mobile.getText().toString();
			// The password is hashed with MD5Util before validation, so the checks and the post
			// see only the hash.
			final String Pass = MD5Util.getStringMD5(et_Pass.getText().toString());	
			final String yzm = et_yzm.getText().toString();		
			// The checks run in the order number, code, password; only the first failing one shows
			// a dialog and moves focus to its field.
			if(mobile ==null || mobile.length() == 0){
				AlertDialogWrapper.showDialog(RegistActivity.this, "提示", "手机号不能为空");
				et_mobile.requestFocus();
			}else if(yzm ==null || yzm.length() == 0){
				AlertDialogWrapper.showDialog(RegistActivity.this, "提示", "验证码不能为空,请填写验证码！");
				et_yzm.requestFocus();
			}
			else if(Pass ==null || Pass.length() == 0){
				AlertDialogWrapper.showDialog(RegistActivity.this, "提示", "密码不能为空");
				et_Pass.requestFocus();
			}
			else{
				new Thread(new Runnable() {	
					public void run() {				
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("phone_no", mobile));
						params.add(new BasicNameValuePair("password", Pass));
						params.add(new BasicNameValuePair("yzm", yzm));
						params.add(new BasicNameValuePair("clientID", clientID));
						params.add(new BasicNameValuePair("appID", appID));
						try {
							final String result = UploadImageUtils.doPost(registURL, params); 
							Message msg = Message.obtain();
							// what 1 routes the reply to the registration branch of registHandler.
							msg.what = 1;
							msg.obj = result;
							registHandler.sendMessage(msg);	
							
						} catch (Exception e) {
							e.printStackTrace();
							ToastWrapper.Toast(RegistActivity.this,"服务器异常："+e.toString());
						}
					}
				}).start();
			}
			
		}else{
			Toast.makeText(RegistActivity.this, "您手机目前没有链接网络", Toast.LENGTH_LONG).show();
		}	
	}
	//用正则表达式判断是否是手机号
	public static boolean isMobile(String mobile) {
			// Requires exactly eleven characters: "1", one character from the bracket set, then
			// nine digits; "13812345678" matches, "12812345678" fails on the second character, and
			// a ten-digit number fails.
			Pattern p = Pattern.compile("^1[3|4|5|7|8][0-9]\\d{8}$");
			Matcher m =p.matcher(mobile);
			return m.matches();
	}
	/*
	   计时器提示信息：每秒发一次消息，共recLen次，倒数到0时按钮恢复
	 */
	public class MyThread implements Runnable{  
		public void run() {  
			// The loop bound is read from recLen once at the start, so 90 ticks are sent while the
			// handler counts recLen down from 90 to 0.
			for(int i = recLen; i > 0; i--){  
				try {  
					// Sleeping before each send makes the first tick arrive about one second after
					// the request.
					Thread.sleep(1000); 
					Message message=new Message();
					message.what = 3;
					registHandler.sendMessage(message);
	                } catch (Exception e) {  
	                }  
	        	}     
	    }       
	}

	/**
	 * Created on the main thread without a Looper argument, so handleMessage runs on the UI thread
	 * and may touch views; the worker threads only hand over response strings.
	 */
	private Handler registHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {	
			if(msg.what==1){		
				String responseStr = msg.obj.toString();
				try {
					JSONObject jsonObject = new JSONObject(responseStr);
					
					String result=jsonObject.get("bystatus").toString();
					
					// bystatus "1" returns to LoginActivity, "0" shows the server's message, and
					// any other value does nothing.
					if(result.equals("1")){
						Toast.makeText(RegistActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(RegistActivity.this, LoginActivity.class);
						startActivity(intent);	
						finish();
					}else if(result.equals("0")){
						String info = jsonObject.getString("message");
						Toast.makeText(RegistActivity.this, info, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(RegistActivity.this, "数据异常，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}else if(msg.what==2){
				String yzmStr = msg.obj.toString();
				try {
					JSONObject jsonObject = new JSONObject(yzmStr);
					
					String result=jsonObject.get("bystatus").toString();
					
					if(result.equals("1")){
						Toast.makeText(RegistActivity.this, "获取成功", Toast.LENGTH_SHORT).show();
					}else if(result.equals("0")){
						String info = jsonObject.getString("message");
						Toast.makeText(RegistActivity.this, info, Toast.LENGTH_SHORT).show();		
						btn_yzm.setText("重新获取验证码");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(msg.what==3){
				// The first tick turns 90 into 89 and shows "89秒"; the ninetieth reaches 0,
				// restores the label and enabled state, and resets recLen and flag_thread so that
				// a new request can be made.
				recLen--;
				btn_yzm.setText(recLen+"秒");	
				btn_yzm.setEnabled(false);
				if(recLen==0){
					btn_yzm.setText("获取验证码");	
					btn_yzm.setEnabled(true);
					recLen = 90;
					flag_thread = true;
				}
			}
				
		}	
	};
	
	/**
	 * 描述：back事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens LoginActivity with a slide animation and closes this screen, like the
		// back image.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			this.setResult(RESULT_OK);
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		return false;
	}

}
