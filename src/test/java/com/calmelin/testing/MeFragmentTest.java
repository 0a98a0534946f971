/*
 * Tests the user centre, the third tab of MainActivity, and the screens its rows open, against a
 * local backend server and the app's SQLite database. setUp stores a login with a phone number and
 * a real name, builds MainActivity, selects the third tab and idles the looper, so every test
 * begins there. A screen is opened by clicking a row, checking the intent it started and building
 * that activity; its result goes back through receiveResult. Server state is read directly through
 * userInfoOnServer, which WebPortalTest also uses.
 */
package com.calmelin.testing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmelin.testing.utils.GlobalVariable;
import com.calmelin.testing.utils.HttpUrl;
import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.utils.UploadImageUtils;
import com.calmelin.testing.widget.LockPatternView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

/** The user centre, the third tab of the main screen, and the screens its entries open. */
@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {
	private BackendServer server;
	private MainActivity main;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		server = BackendServer.start(Integer.getInteger("http.proxyPort"));
		SharedPrefUtil.setAccessToken(app, "token1001");
		SharedPrefUtil.setUserID(app, "1001");
		// The name and phone labels on the user centre are checked against these two stored
		// values.
		SharedPrefUtil.setTel(app, "13800000001");
		SharedPrefUtil.setRealName(app, "张明");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// menu_tv_2 selects the third tab; idling the looper applies the fragment switch before
		// tests look up its views.
		main.findViewById(R.id.menu_tv_2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Clicks the view, runs pending main-looper work, then takes and consumes the next intent the
	 * activity started, or null if none was started.
	 */
	private Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The target class is checked first, so a wrong route fails here rather than as a missing view
	 * later.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the database file read-only on its own connection and returns user 1001's avatar URL,
	 * or null while the row is not yet written.
	 */
	private String avatarInDb() {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(GlobalVariable.databaseFilename, null,
				SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("select u_avatar from user_info where u_id=?", new String[] { "1001" })) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * Posts access_token and id to the GetUserInfo API and returns its data object; any failure
	 * becomes an AssertionError and fails the test.
	 */
	static JSONObject userInfoOnServer() {
		List<NameValuePair> params = List.of(new BasicNameValuePair("access_token", "token1001"),
				new BasicNameValuePair("id", "1001"));
		try {
			return new JSONObject(UploadImageUtils.doPost(HttpUrl.ORGPATH + "api/User/GetUserInfo", params))
					.getJSONObject("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Tapping the avatar shows a popup; the given button in it picks the photo source, and the
	 * intent it starts is returned.
	 */
	private Intent pickPhoto(int button) {
		main.findViewById(R.id.usercenter_login_main_logo_view).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(button).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void showsNameAndPhoneStoresUserInfoAndDownloadsAvatar() {
		assertEquals("张明", text(main, R.id.userName));
		assertEquals("13800000001", text(main, R.id.userPhone));
		// The user_info row is written after a background download, so the test waits for it.
		Wait.until("user_info row", () -> avatarInDb() != null);
		assertEquals("http://203.0.113.10:9001/Upload/avatar1001.png", avatarInDb());
		File cached = new File(Environment.getExternalStorageDirectory(), "bycloud/byclouds/avatar1001");
		Wait.until("avatar cached", cached::exists);

		// group_layout_01 opens the password screen.
		assertEquals(ModifyPasswordActivity.class.getName(),
				click(main, R.id.group_layout_01).getComponent().getClassName());
		// The update row answers with a toast, here the already-current message.
		click(main, R.id.group_layout_update);
		assertEquals("目前已经是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void userInfoResultRefreshesTheName() throws Exception {
		// The returned intent is also the request key used for receiveResult below.
		Intent request = click(main, R.id.group_layout_02);
		UserInfoActivity info = open(UserInfoActivity.class, request);
		// The name field is filled from the server asynchronously.
		Wait.until("user info loaded", () -> text(info, R.id.et_xingming).equals("张明"));
		((TextView) info.findViewById(R.id.et_xingming)).setText("王强");
		// Submitting saves to the server and finishes the screen.
		info.findViewById(R.id.btn_submit).performClick();
		Wait.until("user info saved", info::isFinishing);

		// MainActivity updates its name label from this result, and the server record must hold
		// the new name too.
		shadowOf(main).receiveResult(request, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertEquals("王强", text(main, R.id.userName));
		assertEquals("王强", userInfoOnServer().getString("name"));
	}

	@Test
	public void avatarFromGalleryIsCroppedSavedAndUploaded() throws Exception {
		Intent gallery = pickPhoto(R.id.btn_choose_photo);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// A content URI returned by the gallery makes the fragment start a crop on that same URI.
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals(picked, crop.getData());

		// The crop result hands an 80 by 80 bitmap back in the data extra.
		Bitmap cropped = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Wait.until("upload answered", () -> "上传头像成功".equals(ShadowToast.getTextOfLatestToast()));

		// Exactly one .jpg is expected in the cache folder, the saved crop.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "bycloud/byclouds")
				.listFiles((dir, name) -> name.endsWith(".jpg"));
		assertEquals(1, saved.length);
		String photo = userInfoOnServer().getString("photo");
		// The server photo must differ from user 1001's original avatar.
		assertTrue(photo, !photo.endsWith("avatar1001.png"));
		// The image fetched back from the server must match the saved file byte for byte.
		try (InputStream in = new URL(photo).openStream()) {
			assertArrayEquals(Files.readAllBytes(saved[0].toPath()), in.readAllBytes());
		}
	}

	@Test
	public void cropGetsTheFileTheCameraWrote() {
		// The camera path writes to external storage, so storage is reported as mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Below R the framework hands a file:// EXTRA_OUTPUT to the media scanner, which Robolectric lacks.
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.R;
		Intent camera = pickPhoto(R.id.btn_take_photo);
		// This is the URI the camera was told to write to.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera returns no data intent, so the crop must start on the output URI that the
		// fragment chose itself.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(output, shadowOf(main).getNextStartedActivity().getData());
	}

	/**
	 * Plays one touch per cell over the 3 by 3 grid: the first as DOWN, the last as UP, the rest
	 * as MOVE, and a single cell only as DOWN. Cell n is column n % 3, row n / 3, touched at its
	 * centre; on a 300 by 300 view cell 5 is column 2, row 1, at x=250, y=150.
	 */
	private void draw(LockPatternView view, int... cells) {
		for (int i = 0; i < cells.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == cells.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3;
			float y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3;
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
	}

	@Test
	public void gesturePatternIsDrawnConfirmedAndStored() {
		GuideGesturePasswordActivity guide = open(GuideGesturePasswordActivity.class,
				click(main, R.id.group_layout_gp));
		CreateGesturePasswordActivity create = open(CreateGesturePasswordActivity.class,
				click(guide, R.id.gesturepwd_guide_btn));
		LockPatternView lock = (LockPatternView) create.findViewById(R.id.gesturepwd_create_lockview);
		// A nonzero width shows the view is laid out; otherwise every touch would land at 0,0.
		assertTrue(lock.getWidth() > 0);

		// Three cells are too short for a pattern.
		draw(lock, 0, 1, 2);
		assertEquals(create.getString(R.string.lockpattern_recording_incorrect_too_short),
				text(create, R.id.gesturepwd_create_text));
		// Four cells are accepted as the first pattern, and a confirmation is asked for.
		draw(lock, 0, 1, 2, 5);
		assertEquals(create.getString(R.string.lockpattern_need_to_confirm), text(create, R.id.gesturepwd_create_text));
		// A confirmation that differs from the first pattern is rejected.
		draw(lock, 0, 1, 2, 4);
		assertEquals(create.getString(R.string.lockpattern_need_to_unlock_wrong),
				text(create, R.id.gesturepwd_create_text));
		// Repeating the first pattern finishes the screen and stores its cell indexes as the
		// string 0125.
		draw(lock, 0, 1, 2, 5);
		assertTrue(create.isFinishing());
		assertEquals("0125", SharedPrefUtil.getSharedPrefData(app, SharedPrefUtil.APP_SH,
				CreateGesturePasswordActivity.GESTURE_PASSWORD, ""));
	}

	@Test
	public void feedbackRefusesEmptyTextAndSendsIt() {
		FeedBackActivity feedback = open(FeedBackActivity.class, click(main, R.id.group_layout_fankui));
		// An empty submission only shows a toast.
		feedback.findViewById(R.id.btn_commit).performClick();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) feedback.findViewById(R.id.feedback_et_content)).setText("消息列表希望能按时间排序");
		feedback.findViewById(R.id.btn_commit).performClick();
		Wait.until("feedback sent", feedback::isFinishing);
		assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		AboutActivity about = open(AboutActivity.class, click(main, R.id.group_layout_about));
		// The app name label is found by position: the second child of the first layout under the
		// content root.
		ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("医生门户", ((TextView) page.getChildAt(1)).getText().toString());
		assertEquals("版本号：1.0", text(about, R.id.about_version_code));
		about.findViewById(R.id.id_btn_return).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void logoutClearsTokenAndNameAndTheNextUserSeesTheirOwn() {
		// Waiting for the first user's row means a later count of 2 shows that the second user's
		// row was added.
		Wait.until("user_info row", () -> avatarInDb() != null);
		Intent login = click(main, R.id.exit_login_btn);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Logout leaves the token and the real name as empty strings.
		assertEquals("", SharedPrefUtil.getAccessToken(app));
		assertEquals("", SharedPrefUtil.getRealName(app));
		assertTrue(main.isFinishing());
		// Logs in through the login screen with the second account and returns the MainActivity
		// that follows.
		MainActivity next = AccountTest.logIn(Robolectric.buildActivity(LoginActivity.class, login).setup().get(), "13800000002", "654321");
		next.findViewById(R.id.menu_tv_2).performClick();
		// user_info keeps the first user's row after logout, so the second login adds a second
		// row.
		Wait.until("the second user's row", () -> "2".equals(MainScreenTest.column("select count(*) from user_info")));
		assertEquals("李芳", text(next, R.id.userName));
		Wait.until("the second user's avatar", new File(Environment.getExternalStorageDirectory(), "bycloud/byclouds/avatar")::exists);
	}
}
