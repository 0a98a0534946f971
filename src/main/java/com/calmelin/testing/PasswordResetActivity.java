/*
 * Lets a user reset a password by phone: they request a verification code, then send phone number,
 * code and an MD5 hash of the new password to a server. Both network calls run on new threads and
 * post the raw response to resetHandler, which tells messages apart by msg.what: 1 for the reset
 * reply, 2 for the code reply and 3 for a one-second countdown tick. Requesting a code starts
 * MyThread, and flag_thread blocks further requests until the 90-tick countdown finishes. A
 * successful reset, the back icon and the back key each open LoginActivity and finish this screen.
 */
package com.calmelin.testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
 * 用户密码找回页面
 *
 */
public class PasswordResetActivity extends Activity {

    private ImageView btn_back;
    private Button btn_reset;
    private Button btn_yzm;
    private EditText et_mobile;
    private EditText et_Pass;
    private EditText et_yzm;
    private String Regist_Name;
    private String Regist_PhoneNum;
    private String Regist_PhoneAuthCode;
    private String Rigest_Pass;
    private String Regist_ConfirmPass;
    /**
     * The phone number is appended straight to this path to request a code by GET.
     */
    String authCodeURL = "http://203.0.113.1:9001/api/user/SendCaptcha/";
    String resetPasswordURL = "http://203.0.113.1:9001/api/User/ResetPasswordByPhone"; //密码重置接口
    /**
     * Written on the main thread by the click handlers and read by the background threads started
     * right after, so each request uses the number current at click time.
     */
    private String mobile;
    private String clientID;
    private String appID;
    /**
     * Seconds left on the code button: MyThread reads it once for its loop count, and the handler
     * decrements it on each tick and restores 90 at the end.
     */
    private int recLen = 90;
    /**
     * True while no countdown is running; only then does a code click send a request and start
     * MyThread.
     */
    private boolean flag_thread = true;
    private TextView tv_GetAuthCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.password_reset_layout);
        initView();
    }

    private void initView() {
        et_mobile = (EditText) findViewById(R.id.mobile_et);
        ImageView ib_back = (ImageView) findViewById(R.id.main_back_btn);

        ib_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(PasswordResetActivity.this,
                        LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        btn_yzm = (Button) findViewById(R.id.yzm_btn);

        btn_yzm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mobile = et_mobile.getText().toString();

                if (TextUtils.isEmpty(mobile)) {
                    Toast.makeText(PasswordResetActivity.this, "请填写手机号码", Toast.LENGTH_SHORT)
                            .show();
                } else if (!isMobile(mobile)) {
                    Toast.makeText(PasswordResetActivity.this, "请填写正确的手机号", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // flag_thread is cleared and the countdown started even when getAuthCode finds
                    // no network, so the button still locks for 90 seconds; the "正在获取验证码" toast
                    // shows on every valid click, including during a countdown.
                    if (flag_thread) {
                        getAuthCode();
                        flag_thread = false;
                        new Thread(new MyThread()).start();
                    }
                    Toast.makeText(PasswordResetActivity.this, "正在获取验证码", Toast.LENGTH_LONG).show();
                }
            }
        });

        et_Pass = (EditText) findViewById(R.id.pwd_et);
        et_yzm=(EditText) findViewById(R.id.yzm_et);
        btn_reset = (Button) findViewById(R.id.reg_mobile_btn);
        btn_reset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                resetPassword();
            }
        });

    }
    private void getAuthCode() {
        if (IsNetWorking.isNetWorking(PasswordResetActivity.this)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The reply is passed on unparsed as what 2; the handler parses it on the
                        // main thread.
                        String mresult = UploadImageUtils.doGet(authCodeURL + mobile);

                        Message msg = Message.obtain();
                        msg.what = 2;
                        msg.obj = mresult;
                        resetHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // When the request throws, no message is posted, so the handler never sees
                        // a reply for this attempt while the countdown keeps going.
                        ToastWrapper.Toast(PasswordResetActivity.this,
                                "服务器异常：" + e.toString());
                    }
                }
            }).start();
        } else {
            Toast.makeText(PasswordResetActivity.this, "您手机目前没有连接网络", Toast.LENGTH_LONG).show();
        }
    }
    // handler类接收数据
    private Handler resetHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String responseStr = msg.obj.toString();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseStr);
                    // bystatus is read through get(...).toString(), so a numeric 1 and the string
                    // "1" both match; any value other than 1 or 0 is ignored silently.
                    String result = jsonObject.get("bystatus").toString();
                    if (result.equals("1")) {
                        String info = jsonObject.getString("message");
                        Toast.makeText(PasswordResetActivity.this, info, Toast.LENGTH_SHORT)
                                .show();
                        Intent intent = new Intent(PasswordResetActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else if (result.equals("0")) {
                        String info = jsonObject.getString("message");
                        Toast.makeText(PasswordResetActivity.this, info, Toast.LENGTH_SHORT)
                                .show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PasswordResetActivity.this, "数据异常，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 2) {
                String yzmStr = msg.obj.toString();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(yzmStr);
                    String result = jsonObject.get("bystatus").toString();
                    if (result.equals("1")) {

                        Toast.makeText(PasswordResetActivity.this, "获取验证码成功", Toast.LENGTH_SHORT)
                                .show();
                    } else if (result.equals("0")) {
                        String info = jsonObject.getString("message");
                        Toast.makeText(PasswordResetActivity.this, info, Toast.LENGTH_SHORT)
                                .show();
                        // While a countdown is running, the next what-3 tick overwrites this label
                        // with the seconds count.
                        btn_yzm.setText("重新获取验证码");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if (msg.what == 3) {
                // Example: the first tick turns 90 into 89 and shows "89秒"; the 90th tick reaches
                // 0, restores the label, enables the button, resets recLen to 90 and sets
                // flag_thread again.
                recLen--;
                btn_yzm.setText(recLen +"秒");
                btn_yzm.setEnabled(false);
                if (recLen ==0) {
                    btn_yzm.setText("获取验证码");
                    btn_yzm.setEnabled(true);
                    recLen=90;
                    flag_thread=true;
                }
            }
        };
    };


    /**
     * Posts one what-3 message per second, recLen times, counting from the value recLen has when
     * run starts (90 after a reset); exceptions from sleep are swallowed and the loop continues.
     */
    public class MyThread implements Runnable {
        @Override
        public void run() {
            for (int i = recLen; i > 0; i--) {
                try {
                    Thread.sleep(1000); // 线程暂停1秒，单位毫秒

                    Message message = new Message();
                    message.what = 3; // 消息(一个整型值)
                    resetHandler.sendMessage(message);// 每隔1秒发送一个msg给resetHandler
                } catch (Exception e) {
                }
            }
        }
    }

    private void resetPassword() {

        if (IsNetWorking.isNetWorking(PasswordResetActivity.this)) {
            mobile = et_mobile.getText().toString();
            // The typed password is hashed before validation, and only the hash goes into the
            // request.
            final String Pass = MD5Util.getStringMD5(et_Pass.getText().toString());
            final String yzm = et_yzm.getText().toString();

            // Fields are checked in the order number, code, password; the first empty one shows a
            // dialog and gets focus. Unlike the code button, this path does not run isMobile on
            // the number.
            if (mobile == null || mobile.length() == 0) {
                AlertDialogWrapper.showDialog(PasswordResetActivity.this, "提示",
                        "手机号不能为空");
                et_mobile.requestFocus();
            } else if (yzm == null || yzm.length() == 0) {
                AlertDialogWrapper.showDialog(PasswordResetActivity.this, "提示",
                        "验证码不能为空,请填写验证码！");
                et_yzm.requestFocus();
            } else if (Pass == null || Pass.length() == 0) {
                AlertDialogWrapper.showDialog(PasswordResetActivity.this, "提示",
                        "密码不能为空");
                et_Pass.requestFocus();
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Form fields sent in the POST body; clientID and appID are sent with
                        // whatever values the fields hold.
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("phone_no",
                                mobile));
                        params.add(new BasicNameValuePair("password",
                                Pass));
                        params.add(new BasicNameValuePair("yzm", yzm));
                        params.add(new BasicNameValuePair("clientID",
                                clientID));
                        params.add(new BasicNameValuePair("appID",
                                appID));

                        String result;
                        try {
                            result = UploadImageUtils.doPost(resetPasswordURL,
                                    params);
                            Message msg = Message.obtain();
                            // what 1 routes the reply to the reset branch of resetHandler, which
                            // opens LoginActivity when bystatus is 1.
                            msg.what = 1;
                            msg.obj = result;
                            resetHandler.sendMessage(msg);
                        } catch (Exception e) {

                            e.printStackTrace();
                            ToastWrapper.Toast(PasswordResetActivity.this,
                                    "服务器异常：" + e.toString());
                        }
                    }
                }).start();
            }
        } else {
            Toast.makeText(PasswordResetActivity.this, "您手机目前没有链接网络", Toast.LENGTH_LONG).show();
        }
    }

    // 手机号验证
    public static boolean isMobile(String mobile) {
        // Accepts exactly 11 digits: 1, one character from the class, then nine more digits;
        // 13812345678 matches, while 12812345678 and the ten-digit 1381234567 do not.
        Pattern p = Pattern.compile("^1[3|4|5|7|8][0-9]\\d{8}$");
        Matcher m = p.matcher(mobile);
        return m.matches();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets RESULT_OK and also starts LoginActivity itself; the method returns false for
        // every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            Intent intent = new Intent(PasswordResetActivity.this,
                    LoginActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);
        }
        return false;
    }
}
