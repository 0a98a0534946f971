/*
 * Checks on Robolectric that the group and message rows written by MsgModel's static methods can
 * be read back by column name. It also checks that a repeated message id replaces its row and that
 * deleting the group leaves t_group empty.
 */
package com.calmelin.testing.model;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.calmelin.testing.service.Dbconn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgModelTest {

	/** Rows MsgModel writes are read back by column name with MsgFragment's and MyPushActivity's own SQL. */
	@Test
	public void rowsReadBackByTheScreensQueries() {
		MsgModel.insertgDataToDb("7", "2024-05-08 16:00:00", null, "群七", "http://x/g7.png", "2024-05-08", "最后一条", 1, "open7");
		// g_read is expected as "2" below, so this update must overwrite whatever the insert
		// stored.
		MsgModel.updategDataToDb(2, "7");
		MsgModel.insertmDataToDb("70", "2024-05-06", "旧内容", "1", "2024-05-06 09:30", "http://x/old", "7");
		// the same message fetched again replaces its row instead of failing on the key
		MsgModel.insertmDataToDb("70", "2024-05-07", "内容", "1", "2024-05-07 09:30", "http://x/n", "7");
		Dbconn db = new Dbconn();
		assertRow(db.DoSelect("select * from t_group"), "g_id", "7", "g_timestamp", "2024-05-08 16:00:00", "g_name", "群七",
				"g_avatar", "http://x/g7.png", "g_date", "2024-05-08", "g_last_message", "最后一条", "g_read", "2", "meap_openid", "open7");
		// The left join takes meap_openid from t_group. The one expected row carries the second
		// insert's values.
		assertRow(db.DoSelect("select a.*, b.meap_openid from t_message a left join t_group b on a.[m_g_id] = b.g_id where a.m_g_id='7'order by m_date desc"),
				"m_id", "70", "m_date", "2024-05-07", "m_content", "内容", "m_type", "1", "m_timestamp", "2024-05-07 09:30",
				"m_url", "http://x/n", "m_g_id", "7", "meap_openid", "open7");
		MsgModel.deletegData("7");
		// count(*) is aliased n so assertRow can read it by name.
		assertRow(db.DoSelect("select count(*) n from t_group"), "n", "0");
		db.CloseDb();
	}

	/**
	 * Takes alternating column names and expected string values, so the list must have even
	 * length. Requires exactly one row and closes the cursor.
	 */
	private static void assertRow(Cursor c, String... columnsAndValues) {
		assertEquals(1, c.getCount());
		c.moveToFirst();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			assertEquals(columnsAndValues[i], columnsAndValues[i + 1], c.getString(c.getColumnIndex(columnsAndValues[i])));
		}
		c.close();
	}
}
