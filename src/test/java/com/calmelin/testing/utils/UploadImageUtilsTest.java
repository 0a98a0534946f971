/*
 * Runs UploadImageUtils and GroupPicLoadAndSaveImage against a BackendServer that is started
 * before and stopped after each test on the http.proxyPort port. A form post is read back through
 * GetUserInfo, and a multipart upload is fetched again from its returned url. A GET of a missing
 * file must throw, and a group logo must be written under external storage and shown in its
 * ImageView.
 */
package com.calmelin.testing.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.widget.ImageView;

import com.calmelin.testing.Wait;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.backend.BackendServer;

/** Bodies as the backend stand-in receives them, and files as the callers read them back. */
@RunWith(RobolectricTestRunner.class)
public class UploadImageUtilsTest {
	private static final String API = HttpUrl.ORGPATH + "api/User/";
	private BackendServer server;

	@Before
	public void setUp() {
		server = BackendServer.start(Integer.getInteger("http.proxyPort"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void formPostCarriesUtf8Fields() throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", "token1001"));
		// The value mixes Chinese text with & and =, so it comes back intact only if the form body
		// is URL-encoded as UTF-8 and decoded the same way.
		params.add(new BasicNameValuePair("location", "广州 & 深圳=1"));
		UploadImageUtils.doPost(API + "UpdateUserInfo", params);
		// subList(0, 1) sends only access_token, which BackendServer maps to the user whose
		// location was just updated.
		String info = UploadImageUtils.doPost(API + "GetUserInfo", params.subList(0, 1));
		assertEquals("广州 & 深圳=1", new JSONObject(info).getJSONObject("data").getString("location"));
	}

	@Test
	public void multipartCarriesFileAndFields() throws Exception {
		File file = File.createTempFile("photo", ".png");
		Files.write(file.toPath(), "photo-bytes".getBytes());
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("access_token", "token1001");
		String url = new JSONObject(UploadImageUtils.uploadFile(file, HttpUrl.ORGPATH + "api/Upload/UploadPhoto", fields)).getString("url");
		assertTrue(url, url.endsWith(".png"));
		// BackendServer serves the stored bytes back under the returned url, so the body equals
		// what was written to the temp file.
		assertEquals("photo-bytes", UploadImageUtils.doGet(url));
	}

	@Test
	public void errorStatusThrows() {
		try {
			// BackendServer answers 404 for an upload name it does not hold.
			UploadImageUtils.doGet(HttpUrl.ORGPATH + "Upload/none.png");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void groupLogoIsSavedWhereGroupListAdapterLooksAndShown() {
		ImageView logo = new ImageView(RuntimeEnvironment.getApplication());
		new GroupPicLoadAndSaveImage(logo.getContext(), HttpUrl.ORGPATH + "Upload/group1.png", logo, "group1");
		// The drawable is set some time after construction, so the test polls for it before
		// checking the saved file.
		Wait.until("logo shown", () -> logo.getDrawable() != null);
		assertTrue(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/bycloud/grouplogo/", "group1").length() > 0);
	}
}
