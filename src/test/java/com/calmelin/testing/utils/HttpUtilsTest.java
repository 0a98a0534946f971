/*
 * Runs the app's HttpUtils.get on a worker thread against BackendServer listening on the
 * http.proxyPort system property. It expects the portal's HTML page while the server runs and,
 * after the server stops, an empty string plus a 网络异常 toast.
 */
package com.calmelin.testing.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.calmelin.testing.Wait;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/** get blocks its caller's thread while xUtils answers on the main thread. */
	private String getOffTheMainThread(String url) throws Exception {
		// answer.get() rethrows any exception from get wrapped in an ExecutionException.
		Future<String> answer = worker.submit(() -> HttpUtils.get(app, url));
		Wait.until("the answer", answer::isDone);
		return answer.get();
	}

	@Test
	public void getReturnsTheAnswerAndEmptyWithAToastOnFailure() throws Exception {
		BackendServer server = BackendServer.start(Integer.getInteger("http.proxyPort"));
		try {
			// BackendServer answers any request for host portal.example with this page echoing the
			// path.
			assertEquals("<html><body><h3>portal</h3>/Notice/List</body></html>",
					getOffTheMainThread("http://portal.example/Notice/List"));
		} finally {
			server.stop();
		}
		// The server is stopped by now, so this request must fail.
		assertEquals("", getOffTheMainThread("http://portal.example/Notice/List"));
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
	}
}
