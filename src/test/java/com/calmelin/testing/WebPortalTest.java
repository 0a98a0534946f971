/*
 * Tests the portal screens, HomeActivity and PublicWebView hosting a WebView: how links are
 * routed, the error page, the back key, and the bridge registered as MEAP that lets the page open
 * native screens for photos, QR scanning and voice recording. setUp starts the backend server,
 * builds HomeActivity as a pushed page with a url extra, and takes its WebView and its bridge. A
 * screen the bridge asks for is built by started from the captured for-result intent; returnToPage
 * hands its result to HomeActivity, and pageCall reads the javascript: URL that carried data back
 * to the page.
 */
package com.calmelin.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.api.JPushInterface;

import com.calmelin.testing.utils.AndroidForJs;
import com.calmelin.testing.utils.HttpUrl;
import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.widget.RecordButton;
import com.calmelin.testing.widget.RecordStrategy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WebPortalTest {
	/**
	 * HomeActivity appends a clientid to this URL, and the screens it opens receive it as url or
	 * oldurl.
	 */
	private static final String PUSH_URL = "http://portal.example/Push/Detail/5";
	private BackendServer server;
	private HomeActivity home;
	private WebView web;
	private AndroidForJs bridge;
	/**
	 * Set by started and used by returnToPage as the request key, so started must run first.
	 */
	private Intent request;

	@Before
	public void setUp() {
		server = BackendServer.start(Integer.getInteger("http.proxyPort"));
		// MyReceiver opens a pushed page this way
		home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("url", PUSH_URL)).setup().get();
		web = home.findViewById(R.id.public_webview_webview);
		// Tests call the bridge's methods directly instead of through page scripts.
		bridge = (AndroidForJs) shadowOf(web).getJavascriptInterface("MEAP");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the screen that the page's bridge call asked for. */
	private <T extends Activity> T started(Class<T> type) {
		// Takes and consumes the next for-result intent and checks the class it targets.
		request = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(type, request).setup().get();
	}

	/** Hands the screen's result back to HomeActivity, which passes it to the page. */
	private void returnToPage(Activity screen) {
		// The screen's result is read only once it has finished.
		Wait.until("the screen's result", screen::isFinishing);
		shadowOf(home).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** What the app last handed to the page's JavaScript ("\/" is "/" there). */
	private String pageCall() {
		// Undoes the JSON-escaped slash so tests can match plain URLs.
		return shadowOf(web).getLastLoadedUrl().replace("\\/", "/");
	}

	/** Runs the error page's script for this query and returns where its link leads. */
	private String errorPageLink(String search) throws Exception {
		// Runs the inline script of error.html in Rhino with minimal location and document objects
		// and returns the href it sets on the element with id back.
		String page = new String(home.getAssets().open("error.html").readAllBytes(), StandardCharsets.UTF_8);
		org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
		try {
			Scriptable scope = js.initStandardObjects();
			ScriptableObject.putProperty(scope, "search", search);
			// Only getElementById('back') returns an element; any other id gets null.
			js.evaluateString(scope, "var link = {}, location = {search: search};"
					+ "var document = {getElementById: function(id) { return id == 'back' ? link : null; }};", "page", 1, null);
			// With one script block in the page, the regex keeps only its body and drops the rest
			// of the page.
			js.evaluateString(scope, page.replaceAll("(?s).*<script>(.*)</script>.*", "$1"), "error.html", 1, null);
			return org.mozilla.javascript.Context.toString(js.evaluateString(scope, "link.href", "link", 1, null));
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}

	@Test
	public void homeLoadsTheUrlWithClientIdRoutesLinksShowsErrorPageAndExitsOnSecondBack() throws Exception {
		// the pushed page opens over the main screen
		SharedPrefUtil.setAccessToken(home, "token1001");
		SharedPrefUtil.setUserID(home, "1001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The loaded URL gets the push registration id appended as clientid.
		assertEquals(PUSH_URL + "?clientid=" + JPushInterface.getRegistrationID(home), shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A group-list link opens a new HomeActivity that carries it as url.
		client.shouldOverrideUrlLoading(web, "http://portal.example/Group/List?level=1");
		Intent menu = shadowOf(home).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals("http://portal.example/Group/List?level=1", menu.getStringExtra("url"));
		// Any other portal link opens PublicWebView, which receives the current page as oldurl.
		client.shouldOverrideUrlLoading(web, "http://portal.example/Article/7");
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(PublicWebView.class.getName(), page.getComponent().getClassName());
		assertEquals(PUSH_URL, page.getStringExtra("oldurl"));
		String failed = "http://portal.example/Group/List?level=1&page=2";
		// A load error swaps in the bundled error page, whose query lets its back link return to
		// the failed URL.
		client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", failed);
		String error = shadowOf(web).getLastLoadedUrl();
		assertTrue(error.startsWith("file:///android_asset/error.html?"));
		assertEquals(failed, errorPageLink(error.substring(error.indexOf('?'))));
		// The first back only shows a warning toast; the second finishes home and the MainActivity
		// beneath it.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void backFromAPageThatBackOpenedGoesToThePortalHome() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://portal.example/Article/7");
		PublicWebView page = Robolectric.buildActivity(PublicWebView.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// Back from a page opened with an oldurl opens that page as url.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Intent previous = shadowOf(page).getNextStartedActivity();
		assertEquals(PUSH_URL, previous.getStringExtra("url"));
		PublicWebView pushed = Robolectric.buildActivity(PublicWebView.class, previous).setup().get();
		// This page has no oldurl, so back goes to the portal home in HomeActivity.
		pushed.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Intent portal = shadowOf(pushed).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), portal.getComponent().getClassName());
		assertEquals(HttpUrl.WEBURL, portal.getStringExtra("url"));
	}

	@Test
	public void otherSitesGetNoBridgeAndOpenOutside() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// A link to another host starts an intent whose data is that URI.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.example/Home/Today");
		assertEquals(Uri.parse("http://news.example/Home/Today"), shadowOf(home).getNextStartedActivity().getData());
		HomeActivity pushed = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("url", "http://news.example/1")).setup().get();
		// A HomeActivity opened on another host registers no bridge.
		assertNull(shadowOf((WebView) pushed.findViewById(R.id.public_webview_webview)).getJavascriptInterface("MEAP"));
		// a page opened without oldurl
		PublicWebView page = Robolectric.buildActivity(PublicWebView.class, new Intent().putExtra("url", "http://news.example/2")).setup().get();
		WebView pageView = page.findViewById(R.id.mpublic_webview_webview);
		assertNull(shadowOf(pageView).getJavascriptInterface("MEAP"));
		shadowOf(pageView).getWebViewClient().shouldOverrideUrlLoading(pageView, "http://news.example/3");
		assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
		// Back without an oldurl goes to the portal home.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(HttpUrl.WEBURL, shadowOf(page).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void bridgeCallsFromThePageThreadShowADialogAndUploadARecording() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The bridge methods are called from a background thread, and get() waits for them and
		// rethrows any failure.
		ExecutorService pageThread = Executors.newSingleThreadExecutor();
		pageThread.submit(() -> {
			AndroidForJs.showDialog("提示", "已保存");
			bridge.OpenActivity("7", "心内科", "3");
			bridge.initAndRecorder();
			return null;
		}).get();
		Wait.until("the toast", () -> "正在录音......".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已保存", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// OpenActivity called from the page thread starts no screen here.
		assertNull(shadowOf(home).getNextStartedActivity());
		// The recorder's file is given three bytes so that stopRecorder has something to upload.
		Files.write(Paths.get(AndroidForJs.voicePath), new byte[] { 1, 2, 3 });
		pageThread.submit(() -> {
			AndroidForJs.stopRecorder();
			return null;
		}).get();
		// The uploaded file's URL reaches the page's ShowReturnData function.
		Wait.until("the recording's url handed to the page",
				() -> pageCall().startsWith("javascript:ShowReturnData(\"http://203.0.113.10:9001/Upload/"));
		// Close finishes HomeActivity.
		bridge.Close();
		assertTrue(home.isFinishing());
	}

	@Test
	public void photosFromThePageAreUploadedAndTheirUrlsHandedBack() throws Exception {
		SharedPrefUtil.setAccessToken(home, "token1001");
		File shot = File.createTempFile("shot", ".png");
		// A 400 by 300 PNG on disk serves as the picked image.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", shot);
		// openLocalPhoto blocks until a gallery result arrives, so it runs on another thread while
		// the test supplies that result.
		Future<String> picked = Executors.newSingleThreadExecutor().submit(AndroidForJs::openLocalPhoto);
		Wait.until("the gallery", () -> shadowOf(home).peekNextStartedActivityForResult() != null);
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(shot)));
		// The call returns the picked file's path.
		assertEquals(shot.getPath(), picked.get(15, TimeUnit.SECONDS));
		// upLoadPhoto opens GetPhotoActivity, and its upload reaches the page through
		// CallBackImage.
		bridge.upLoadPhoto();
		GetPhotoActivity photo = started(GetPhotoActivity.class);
		photo.findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
		returnToPage(photo);
		assertTrue(pageCall().startsWith("javascript:CallBackImage(\"http://203.0.113.10:9001/Upload/"));

		// Asks for a 120 by 80 image; the upload is read back below to check its size.
		bridge.upLoadSizePhoto("120", "80");
		GetSignaturePhoto signature = started(GetSignaturePhoto.class);
		signature.findViewById(R.id.btn_pick_photo).performClick();
		Intent gallery = shadowOf(signature).getNextStartedActivityForResult().intent;
		shadowOf(signature).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
		returnToPage(signature);
		// The URL is taken from between the quotes of the page call.
		String url = pageCall().replaceAll(".*\\(\"(.*)\"\\)", "$1");
		BufferedImage uploaded = ImageIO.read(new URL(url));
		assertEquals(120, uploaded.getWidth());
		assertEquals(80, uploaded.getHeight());
		// a page's photos are no avatar
		assertEquals("http://203.0.113.10:9001/Upload/avatar1001.png", MeFragmentTest.userInfoOnServer().getString("photo"));
	}

	@Test
	public void aQrCodeInAPreviewFrameIsHandedBackToThePage() throws Exception {
		// codeScan opens CaptureScanningActivity for a result.
		bridge.codeScan();
		CaptureScanningActivity scan = started(CaptureScanningActivity.class);
		// Creating the surface opens the camera; the private camera field is read to drive its
		// preview callback.
		scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.preview_view)).getHolder());
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A blank YUV 4:2:0 frame holds width times height luminance bytes plus half as many
		// chroma bytes; 640 by 480 gives 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		shadowOf(camera).invokePreviewCallback(frame);
		// A frame with no code keeps the scanner open.
		assertFalse(scan.isFinishing());
		// The code is drawn into the luminance plane only, dark modules as 0 and light as 255,
		// while the chroma bytes stay 0.
		BitMatrix qr = new QRCodeWriter().encode("REG-A17", BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		returnToPage(scan);
		// The decoded text reaches the page's CallBackScanCode function.
		assertEquals("javascript:CallBackScanCode(\"REG-A17\")", pageCall());
	}

	@Test
	public void aHeldRecordingIsUploadedAndAShortPressDiscarded() throws Exception {
		bridge.recorderChat();
		RecorderChatActivity chat = started(RecorderChatActivity.class);
		RecordButton button = chat.findViewById(R.id.btn_record);
		// Both presses share a down time, and only the up event times differ.
		long t = SystemClock.uptimeMillis();
		// A 500 ms hold is rejected as too short.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The private recorder field gives the file path being recorded, which is filled with
		// three bytes.
		RecordStrategy recorder = ReflectionHelpers.getField(button, "audioRecorder");
		Files.write(Paths.get(recorder.getFilePath()), new byte[] { 1, 2, 3 });
		// A 3000 ms hold is accepted, and the upload's URL reaches the page through CallBackVoice.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 0, 0, 0));
		returnToPage(chat);
		assertTrue(pageCall().startsWith("javascript:CallBackVoice(\"http://203.0.113.10:9001/Upload/"));
	}
}
