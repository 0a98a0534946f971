package com.calmelin.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calmelin.testing.service.Dbconn;
import com.calmelin.testing.utils.IsNetWorking;
import com.calmelin.testing.utils.SharedPrefUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Answers the stand-in never gives (a group without new messages ahead of one with them, answers after the screen closed), a failed write, and phones without network or without a mobile radio. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenFaultsTest {
	private static final String MESSAGES = "{'bystatus':'1','data':["
			+ "{'group_id':'8','group_pic':'http://203.0.113.10:9001/Upload/g8.png','group_name':'安静的群','last_time':'','return_time':'2024-06-01 00:00:00','open_id':'o8','messages':[]},"
			+ "{'group_id':'9','group_pic':'http://203.0.113.10:9001/Upload/g9.png','group_name':'热闹的群','last_time':'2024-05-02 00:00:00','return_time':'2024-06-01 00:00:00','open_id':'o9','messages':["
			+ "{'id':'91','from_group':'9','from_app':'a','to_user':'1001','message_type':'1','to_url':'http://portal.example/a?id=91','content':'有链接','send_status':'1','last_modify_date':'2024-05-02 00:00:00'},"
			+ "{'id':'92','from_group':'9','from_app':'a','to_user':'1001','message_type':'2','to_url':'','content':'没链接','send_status':'1','last_modify_date':'2024-05-01 00:00:00'}]}]}";

	private final Context app = RuntimeEnvironment.getApplication();

	/** The main screen against a backend that answers every request with answer, once open lets it. */
	private void mainWithCannedAnswer(String answer, CountDownLatch open, Consumer<ActivityController<MainActivity>> check) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
		server.createContext("/", ex -> {
			try {
				open.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = answer.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		try {
			SharedPrefUtil.setAccessToken(app, "token1001");
			SharedPrefUtil.setUserID(app, "1001");
			check.accept(Robolectric.buildActivity(MainActivity.class).setup());
		} finally {
			server.stop(0);
		}
	}

	private void mainWithCannedMessages(Runnable check) throws Exception {
		mainWithCannedAnswer(MESSAGES, new CountDownLatch(0), main -> check.run());
	}

	/** Each tab asks the backend at start; answers that come after the screen is gone are dropped. */
	@Test
	public void answersAfterTheMainScreenClosedAreDropped() throws Exception {
		CountDownLatch open = new CountDownLatch(1);
		mainWithCannedAnswer("{'bystatus':'0','message':''}", open, main -> {
			main.pause().stop().destroy();
			open.countDown();
			long closed = System.currentTimeMillis();
			Wait.until("the answers", () -> System.currentTimeMillis() > closed + 1000);
		});
	}

	@Test
	public void aGroupWithoutNewMessagesKeepsTheLaterGroups() throws Exception {
		mainWithCannedMessages(() -> Wait.until("the stored group", () -> "热闹的群".equals(MainScreenTest.column("select g_name from t_group where g_id='9'"))));
	}

	@Test
	public void aMessageWithoutLinkGetsNoUrl() throws Exception {
		mainWithCannedMessages(() -> Wait.until("the stored messages", () -> !"none".equals(MainScreenTest.column("select m_id from t_message where m_id='92'"))));
		assertNull(MainScreenTest.column("select m_url from t_message where m_id='92'"));
	}

	private ShadowConnectivityManager network() {
		return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	private void offline() {
		network().setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void aWifiOnlyDeviceIsOnline() {
		network().setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network().setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(IsNetWorking.isNetWorking(Robolectric.buildActivity(LoginActivity.class).get()));
		assertTrue(IsNetWorking.checkWifiworkInfo(app));
		assertFalse(IsNetWorking.checkMobileworkInfo(app));
	}

	@Test
	public void searchingBeforeTheGroupsLoadedFindsNone() {
		offline();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.et_gsearch)).setText("公告");
		assertEquals(View.VISIBLE, main.findViewById(R.id.title_layout_no_group).getVisibility());
	}

	/** A failed write reaches its caller. */
	@Test(expected = SQLiteConstraintException.class)
	public void aFailedWriteIsNotDropped() {
		Dbconn db = new Dbconn();
		try {
			db.DoExecSql("insert into user_info values ('1001', '张明', '')");
			db.DoExecSql("insert into user_info values ('1001', '张明', '')");
		} finally {
			db.CloseDb();
		}
	}

	private ListView openGroupOffline() {
		offline();
		Intent intent = new Intent(app, AllMsgListByGroupId.class).putExtra("group_id", "1");
		return (ListView) Robolectric.buildActivity(AllMsgListByGroupId.class, intent).setup().get().findViewById(R.id.myPush_listview);
	}

	@Test
	public void aGroupWithoutStoredMessagesOpens() {
		assertEquals(0, MainScreenTest.rows(openGroupOffline()));
	}

	@Test
	public void aFailedQueryIsNotReadAsACursor() {
		Dbconn db = new Dbconn();
		db.DoExecSql("drop table t_group");
		db.CloseDb();
		openGroupOffline();
		assertEquals("您手机目前没有连接网络", ShadowToast.getTextOfLatestToast());
	}
}
