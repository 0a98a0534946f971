package com.calmelin.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calmelin.testing.utils.MD5Util;
import com.calmelin.testing.utils.SharedPrefUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

/** The account screens from the launcher, against the backend stand-in (seeded user 13800000001, password 123456). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private BackendServer server;

	@Before
	public void setUp() {
		server = BackendServer.start(Integer.getInteger("http.proxyPort"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The activity that {@code from} started last, started as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static MainActivity logIn(Activity login, String tel, String pwd) {
		type(login, R.id.et_phonenum, tel);
		type(login, R.id.et_pass, pwd);
		login.findViewById(R.id.login_btn).performClick();
		Wait.until("logged in", login::isFinishing);
		return next(login, MainActivity.class);
	}

	/** Asks for a captcha on the register or reset screen and returns the one the stand-in sent. */
	String captcha(Activity a, String tel) {
		type(a, R.id.mobile_et, tel);
		a.findViewById(R.id.yzm_btn).performClick();
		Wait.until("captcha", () -> server.captcha(tel) != null);
		return server.captcha(tel);
	}

	/** Register and reset hash the password first: an empty one must still be refused. */
	static void assertEmptyPasswordRefused(Activity a) {
		a.findViewById(R.id.reg_mobile_btn).performClick();
		assertEquals("密码不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(a.isFinishing());
	}

	@Test
	public void newUserRegistersAndLogsIn() throws Exception {
		Activity login = StartApp.launch();
		login.findViewById(R.id.regist_btn).performClick();
		RegistActivity reg = next(login, RegistActivity.class);
		type(reg, R.id.yzm_et, captcha(reg, "13900000009"));
		assertEmptyPasswordRefused(reg);
		type(reg, R.id.pwd_et, "abc123");
		reg.findViewById(R.id.reg_mobile_btn).performClick();
		Wait.until("registered", reg::isFinishing);
		MainActivity main = logIn(next(reg, LoginActivity.class), "13900000009", "abc123");
		assertEquals("13900000009", SharedPrefUtil.getTel(main));
		assertEquals(MD5Util.getStringMD5("abc123"), SharedPrefUtil.getPwd(main));
		assertFalse(SharedPrefUtil.getAccessToken(main).isEmpty());
	}

	@Test
	public void emptyFieldAndWrongPasswordAreRefused() throws Exception {
		Activity login = StartApp.launch();
		type(login, R.id.et_phonenum, "13800000001");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_pass, "wrong");
		login.findViewById(R.id.login_btn).performClick();
		Wait.until("refusal", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void resetRefusesAWrongCaptchaThenTheNewPasswordLogsIn() throws Exception {
		Activity login = StartApp.launch();
		login.findViewById(R.id.reset_btn).performClick();
		PasswordResetActivity reset = next(login, PasswordResetActivity.class);
		String captcha = captcha(reset, "13800000001");
		type(reset, R.id.yzm_et, captcha);
		assertEmptyPasswordRefused(reset);
		type(reset, R.id.yzm_et, captcha.equals("000000") ? "111111" : "000000");
		type(reset, R.id.pwd_et, "654321");
		reset.findViewById(R.id.reg_mobile_btn).performClick();
		Wait.until("refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(reset, R.id.yzm_et, captcha);
		reset.findViewById(R.id.reg_mobile_btn).performClick();
		Wait.until("reset", reset::isFinishing);
		logIn(next(reset, LoginActivity.class), "13800000001", "654321");
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		server.stop();
		Activity login = StartApp.launch();
		login.findViewById(R.id.regist_btn).performClick();
		RegistActivity reg = next(login, RegistActivity.class);
		type(reg, R.id.mobile_et, "13900000007");
		reg.findViewById(R.id.yzm_btn).performClick();
		Wait.until("error toast", () -> ShadowToast.getLatestToast().getView() != null);
		TextView shown = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message_t);
		assertTrue(shown.getText().toString().startsWith("服务器异常"));
	}

	@Test
	public void countdownEndsWithTheButtonBack() throws Exception {
		Activity login = StartApp.launch();
		login.findViewById(R.id.regist_btn).performClick();
		RegistActivity reg = next(login, RegistActivity.class);
		Field recLen = RegistActivity.class.getDeclaredField("recLen");
		recLen.setAccessible(true);
		recLen.setInt(reg, 2);
		Button yzm = (Button) reg.findViewById(R.id.yzm_btn);
		type(reg, R.id.mobile_et, "13900000008");
		yzm.performClick();
		// the ticks pile up unhandled: the thread must stop after recLen of them all the same
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(yzm.getText().toString(), yzm.isEnabled());
		assertEquals("获取验证码", yzm.getText().toString());
	}

	@Test
	public void changedPasswordLogsIn() throws Exception {
		MainActivity main = logIn(StartApp.launch(), "13800000001", "123456");
		main.findViewById(R.id.menu_tv_2).performClick();
		main.findViewById(R.id.group_layout_01).performClick();
		ModifyPasswordActivity modify = next(main, ModifyPasswordActivity.class);
		type(modify, R.id.et_user_oldpwd, "123456");
		type(modify, R.id.et_user_pwd, "888888");
		type(modify, R.id.et_user_confirm_pwd, "888888");
		modify.findViewById(R.id.btn_submit).performClick();
		Wait.until("changed", modify::isFinishing);
		logIn(next(modify, LoginActivity.class), "13800000001", "888888");
	}

	@Test
	public void editedProfileIsShown() throws Exception {
		MainActivity main = logIn(StartApp.launch(), "13800000001", "123456");
		main.findViewById(R.id.menu_tv_2).performClick();
		main.findViewById(R.id.userName).performClick();
		PersonalActivity personal = next(main, PersonalActivity.class);
		assertEquals("13800000001", text(personal, R.id.tv_tel));
		assertEquals("市第一医院", text(personal, R.id.tv_hospname));
		assertEquals("心内科", text(personal, R.id.tv_depname));
		personal.findViewById(R.id.depname).performClick();
		PersonalEditActivity edit = next(personal, PersonalEditActivity.class);
		assertEquals("编辑科室", text(edit, R.id.mpdetail_title));
		type(edit, R.id.et_auth_code, "神经内科 / 二病区");
		edit.findViewById(R.id.btn_update).performClick();
		Wait.until("updated", edit::isFinishing);
		assertEquals("神经内科 / 二病区", text(next(edit, PersonalActivity.class), R.id.tv_depname));
	}

	@Test
	public void userInfoIsEditedReadBackAndTheAvatarUploaded() throws Exception {
		MainActivity main = logIn(StartApp.launch(), "13800000001", "123456");
		main.findViewById(R.id.menu_tv_2).performClick();
		main.findViewById(R.id.group_layout_02).performClick();
		UserInfoActivity info = next(main, UserInfoActivity.class);
		Wait.until("loaded", () -> text(info, R.id.et_xingming).equals("张明"));
		info.findViewById(R.id.et_xingbie).requestFocus();
		AlertDialog sex = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(sex).clickOnItem(1);
		sex.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		info.findViewById(R.id.et_age).requestFocus();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(1980, 1, 3);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		type(info, R.id.et_addr, "广州");
		info.findViewById(R.id.btn_submit).performClick();
		Wait.until("submitted", info::isFinishing);

		main.findViewById(R.id.group_layout_02).performClick();
		Intent request = shadowOf(main).peekNextStartedActivity();
		UserInfoActivity again = next(main, UserInfoActivity.class);
		Wait.until("read back", () -> text(again, R.id.et_addr).equals("广州"));
		assertEquals("女", text(again, R.id.et_xingbie));
		assertEquals("1980-02-03", text(again, R.id.et_age));

		again.findViewById(R.id.user_image).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_choose_photo).performClick();
		IntentForResult pick = shadowOf(again).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File photo = File.createTempFile("avatar", ".png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(again).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		type(again, R.id.et_xingming, "李华");
		again.findViewById(R.id.btn_submit).performClick();
		// one press closes the screen once: after the upload's answer, with its dialog closed, and with the edits saved
		Wait.until("closed", again::isFinishing);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		JSONObject saved = MeFragmentTest.userInfoOnServer();
		assertFalse(saved.getString("photo"), saved.getString("photo").endsWith("avatar1001.png"));
		assertEquals("李华", saved.getString("name"));
		shadowOf(main).receiveResult(request, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		assertEquals("李华", text(main, R.id.userName));
	}
}
