/*
 * Drives MainActivity under Robolectric against a local backend server and checks the messages
 * tab, the groups tab, group search, joining a group, group messages with their links, and failed
 * refreshes. setUp starts the server and stores a login before any test builds the activity
 * through start or msgList. Answers from the server arrive through the main looper, so every check
 * that depends on them goes through Wait.until. The static helpers take the pull-to-refresh header
 * into account, and column is also used by MeFragmentTest.
 */
package com.calmelin.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calmelin.testing.service.Dbconn;
import com.calmelin.testing.utils.SharedPrefUtil;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

/** The main screen with its messages and groups tabs, as user 1001 (member of groups 1 and 2) sees them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Reassigned when a test stops and restarts the server, so tearDown always stops the current
	 * instance.
	 */
	private BackendServer server;
	/**
	 * Set only by start, so a test must call start or msgList before reading it.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		// The port comes from the http.proxyPort system property; Integer.getInteger yields null
		// when that property is unset.
		server = BackendServer.start(Integer.getInteger("http.proxyPort"));
		Context app = RuntimeEnvironment.getApplication();
		// The token and user id are stored before start builds the activity, so the screen sees
		// user 1001 as logged in.
		SharedPrefUtil.setAccessToken(app, "token1001");
		SharedPrefUtil.setUserID(app, "1001");
	}

	private void start() {
		// setup() runs create, start, resume and makes the window visible, so the tabs' views
		// exist before tests look them up.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Rows of a list, its pull-to-refresh header left out. */
	static int rows(ListView list) {
		// For example, two group rows plus one header give getCount 3 and rows 2; this is also why
		// adapter position 1 is the first data row.
		return list.getCount() - list.getHeaderViewsCount();
	}

	static View row(ListView list, int position) {
		// Builds a fresh row from the adapter (convertView null) after shifting the data position
		// past the header; the view is not attached to the list.
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	/**
	 * Sends a downward drag from y=10 to y=600 with times 0, 10 and 20 ms; tests use it to make
	 * the list reload.
	 */
	static void pull(ListView list) {
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/**
	 * Returns the first column of the first row, or the literal none when no row matches; a NULL
	 * column comes back as null.
	 */
	static String column(String sql) {
		Dbconn db = new Dbconn();
		Cursor c = db.DoSelect(sql);
		try {
			return c.moveToFirst() ? c.getString(0) : "none";
		} finally {
			// The cursor and the connection are closed even when the read throws.
			c.close();
			db.CloseDb();
		}
	}

	/**
	 * Starts the activity and waits until the messages list shows the two downloaded groups,
	 * failing after Wait's timeout.
	 */
	private ListView msgList() {
		start();
		ListView list = (ListView) main.findViewById(R.id.msg_list);
		Wait.until("the downloaded groups", () -> rows(list) == 2);
		return list;
	}

	@Test
	public void showsTheUsersGroupsWithUnreadMarksAndSwitchesTabs() {
		ListView list = msgList();
		// Adapter position 1 is the first group, because position 0 is the header.
		Map<?, ?> first = (Map<?, ?>) list.getItemAtPosition(1);
		assertEquals("心内科通知", first.get("g_name"));
		assertEquals("请及时提交病历", first.get("g_last_message"));
		// Data position 0 is that same group; its unread mark shows before the group has been
		// opened.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.msg_remind).getVisibility());

		// The checks rely on the fragment order: the messages fragment is first and is hidden, and
		// the groups fragment is second and is visible.
		main.findViewById(R.id.menu_tv_1).performClick();
		Wait.until("the groups tab", () -> main.getSupportFragmentManager().getFragments().get(0).isHidden());
		assertTrue(main.getSupportFragmentManager().getFragments().get(1).isVisible());
		ListView groups = (ListView) main.findViewById(R.id.mlistView);
		Wait.until("the user's groups", () -> groups.getCount() == 2);
	}

	@Test
	public void opensAGroupItsLinkPageAndComesBackRead() {
		ListView list = msgList();
		// Opening a group uses startActivityForResult, so its result can come back to the messages
		// tab.
		list.performItemClick(null, 1, 0);
		IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		// Robolectric does not launch started activities, so the captured intent is replayed into
		// a new MyPushActivity.
		Activity push = Robolectric.buildActivity(MyPushActivity.class, opened.intent).setup().get();
		ListView messages = (ListView) push.findViewById(R.id.myPush_listview);
		assertEquals(2, rows(messages));
		// The first message has no link, so its link control is hidden; the second has one and is
		// clicked.
		assertEquals(View.GONE, row(messages, 0).findViewById(R.id.push_url).getVisibility());
		row(messages, 1).findViewById(R.id.push_url).performClick();

		Intent link = shadowOf(push).getNextStartedActivity();
		Activity page = Robolectric.buildActivity(PushUrlActivity.class, link).setup().get();
		// The page loads the message's link with the group's openid added as a query parameter.
		assertEquals("http://portal.example/Notice/Detail?id=1&openid=open1",
				shadowOf((android.webkit.WebView) page.findViewById(R.id.wb_pushurl)).getLastLoadedUrl());
		// the portal's bridge (static in AndroidForJs) stays with the portal page
		assertNull(shadowOf((android.webkit.WebView) page.findViewById(R.id.wb_pushurl)).getJavascriptInterface("MEAP"));
		page.findViewById(R.id.main_back_btn).performClick();
		assertTrue(page.isFinishing());

		push.findViewById(R.id.id_btn_return).performClick();
		// Returning reports result code 1; feeding it to MainActivity redraws the group without
		// its unread mark.
		assertEquals(1, shadowOf(push).getResultCode());
		shadowOf(main).receiveResult(opened.intent, 1, shadowOf(push).getResultIntent());
		assertEquals(View.GONE, row((ListView) main.findViewById(R.id.msg_list), 0).findViewById(R.id.msg_remind).getVisibility());
	}

	@Test
	public void searchesTheGroups() {
		start();
		ListView groups = (ListView) main.findViewById(R.id.mlistView);
		Wait.until("the user's groups", () -> groups.getCount() == 2);
		EditText search = (EditText) main.findViewById(R.id.et_gsearch);
		View hint = main.findViewById(R.id.title_layout_no_group);
		// The list filters as the text changes, and only one of the two groups matches this query.
		search.setText("公告");
		Wait.until("the match", () -> groups.getCount() == 1);
		assertEquals("医院公告", ((com.calmelin.testing.model.GroupModel) groups.getItemAtPosition(0)).getGroup_name());
		assertEquals(View.GONE, hint.getVisibility());
		// A query that matches nothing empties the list and shows the no-group hint.
		search.setText("眼科");
		Wait.until("the miss", () -> groups.getCount() == 0);
		assertEquals(View.VISIBLE, hint.getVisibility());
		// The delete button clears the query, restores both groups and hides the hint again.
		main.findViewById(R.id.ib_gdelete).performClick();
		Wait.until("all groups again", () -> groups.getCount() == 2);
		assertEquals(View.GONE, hint.getVisibility());
	}

	@Test
	public void joinsAGroupAndReadsItsMessages() {
		start();
		ListView groups = (ListView) main.findViewById(R.id.mlistView);
		Wait.until("the user's groups", () -> groups.getCount() == 2);
		// On the main screen ib_madd opens AddGroupActivity for a result.
		main.findViewById(R.id.ib_madd).performClick();
		IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
		Activity adding = Robolectric.buildActivity(AddGroupActivity.class, add.intent).setup().get();
		ListView all = (ListView) adding.findViewById(R.id.addlistView);
		// The add screen lists all four groups on the server, including the two already joined.
		Wait.until("all groups", () -> all.getCount() == 4);
		// Row 0 is a joined group, so its join button is hidden; its view is kept to test
		// recycling below.
		View joined = row(all, 0);
		assertEquals(View.GONE, joined.findViewById(R.id.ib_madd).getVisibility());
		((EditText) adding.findViewById(R.id.et_addsearch)).setText("儿科");
		Wait.until("the search", () -> all.getCount() == 1);
		// the first group's row, recycled for the match, joins the match
		all.getAdapter().getView(all.getHeaderViewsCount(), joined, all).findViewById(R.id.ib_madd).performClick();
		// A successful join finishes the add screen, and its result code is passed back next.
		Wait.until("the join", adding::isFinishing);

		// With null data only the code reaches MainActivity, which reloads the groups list to
		// three entries.
		shadowOf(main).receiveResult(add.intent, shadowOf(adding).getResultCode(), null);
		Wait.until("the joined group in the list", () -> groups.getCount() == 3);
		// Position 2 is the newly joined group, and its id reaches the opened screen as group_id.
		groups.performItemClick(null, 2, 0);
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("3", open.getStringExtra("group_id"));
		Activity group = Robolectric.buildActivity(AllMsgListByGroupId.class, open).setup().get();
		ListView messages = (ListView) group.findViewById(R.id.myPush_listview);
		// The group screen fetches its messages on creation; rows leaves the header out, so
		// position 1 is its only message.
		Wait.until("its fetched messages, without a pull", () -> rows(messages) == 1);
		assertEquals("儿科病例讨论会改期", ((Map<?, ?>) messages.getItemAtPosition(1)).get("m_content"));
	}

	@Test
	public void aRefusedOrFailedJoinIsReportedAndTheListStays() {
		start();
		main.findViewById(R.id.ib_madd).performClick();
		Activity adding = Robolectric.buildActivity(AddGroupActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		ListView all = (ListView) adding.findViewById(R.id.addlistView);
		Wait.until("all groups", () -> all.getCount() == 4);
		// With the server stopped, the join request fails.
		server.stop();
		// Row 2 is a group whose join button is shown.
		row(all, 2).findViewById(R.id.ib_madd).performClick();
		// The failure is detected by a toast built from a custom layout that holds message_t, not
		// by its text.
		Wait.until("the error", () -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
				.anyMatch(t -> t.getView() != null && t.getView().findViewById(R.id.message_t) != null));
		// A failed join leaves the add screen open.
		assertFalse(adding.isFinishing());
		// The new server becomes the instance that tearDown stops.
		server = BackendServer.start(Integer.getInteger("http.proxyPort"));
		// A stale token makes the server refuse the join, which is reported by the toast checked
		// below; the screen again stays open.
		SharedPrefUtil.setAccessToken(adding, "expired");
		row(all, 2).findViewById(R.id.ib_madd).performClick();
		Wait.until("the refusal", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(adding.isFinishing());
	}

	/** MsgFragment's tap marks a group read; a row recycled from an unread group must not keep its mark. */
	@Test
	public void recycledRowShowsItsOwnUnreadMark() {
		ListView list = msgList();
		// Adapter position 2 is the second group, which the tap marks read.
		list.performItemClick(null, 2, 0);
		Object before = list.getAdapter();
		// A reload installs a new adapter, so comparing identities tells when the pull has
		// finished.
		pull(list);
		Wait.until("the reloaded list", () -> list.getAdapter() != before);
		// Row 0 is the first group, still unread, so its view shows the mark; that view is passed
		// as convertView for the read second group at raw adapter position 2.
		View unread = row(list, 0);
		View recycled = list.getAdapter().getView(2, unread, list);
		assertEquals(View.GONE, recycled.findViewById(R.id.msg_remind).getVisibility());
	}

	/** AllMsgListByGroupId stores a link message's to_url, so its row offers the link, with the group's openid. */
	@Test
	public void groupMessagesKeepTheirLinks() {
		// msgList is called only to start the activity and wait for the first download; its list
		// is not used.
		msgList();
		Dbconn db = new Dbconn();
		// With t_message emptied, the rows and the m_url check below come only from what the group
		// screen fetches.
		db.DoExecSql("delete from t_message");
		db.CloseDb();
		ListView groups = (ListView) main.findViewById(R.id.mlistView);
		Wait.until("the user's groups", () -> groups.getCount() == 2);
		groups.performItemClick(null, 0, 0);
		Activity group = Robolectric.buildActivity(AllMsgListByGroupId.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		ListView messages = (ListView) group.findViewById(R.id.myPush_listview);
		Wait.until("the fetched messages", () -> rows(messages) == 2);
		// Message 2's m_url stays NULL, yet its row below still opens the link.
		assertNull(column("select m_url from t_message where m_id='2'"));
		row(messages, 1).findViewById(R.id.push_url).performClick();
		// The link reaches the next screen as the pushURL extra, with the group's openid appended.
		assertEquals("http://portal.example/Notice/Detail?id=1&openid=open1", shadowOf(group).getNextStartedActivity().getStringExtra("pushURL"));
	}

	/** A failed refresh ends like any other, so the next pull asks again. */
	@Test
	public void aFailedRefreshLetsTheNextPullRetry() {
		ListView list = msgList();
		server.stop();
		// The count is taken after the server stops and before the pull, so each failed refresh
		// adds exactly one toast.
		int toasts = ShadowToast.shownToastCount();
		pull(list);
		Wait.until("the first failure", () -> ShadowToast.shownToastCount() == toasts + 1);
		// A second toast appears only if the first failure ended the refresh, so that this pull
		// starts a new request.
		pull(list);
		Wait.until("the second failure", () -> ShadowToast.shownToastCount() == toasts + 2);
		assertEquals("加载数据失败，请稍后重试!", ShadowToast.getTextOfLatestToast());
	}
}
