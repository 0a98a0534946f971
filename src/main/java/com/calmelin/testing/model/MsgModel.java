/*
 * Wraps one server call that fetches push messages after a given begin time, plus local writes to
 * the t_group and t_message tables. Each write opens the database at the path MeapApplication
 * stored in GlobalVariable, runs one parameterized statement and closes the database, so no
 * connection is held between calls.
 */
package com.calmelin.testing.model;

import android.database.sqlite.SQLiteDatabase;

import com.calmelin.testing.utils.GlobalVariable;
import com.calmelin.testing.utils.HttpUrl;
import com.calmelin.testing.utils.UploadImageUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/** 推送消息：服务器拉取，本地 t_group / t_message 读写 **/
public class MsgModel {

	/** 拉取 begin_time 之后的群消息，返回服务器原文 **/
	public static String mgetMessageList(String token, String to_user, String begin_time) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", token));
		params.add(new BasicNameValuePair("to_user", to_user));
		params.add(new BasicNameValuePair("begin_time", begin_time));
		return UploadImageUtils.doPost(HttpUrl.ORGPATH + "api/PushMessage/GetMessageList", params);
	}

	public static void insertgDataToDb(String g_id, String g_timestamp, String g_type, String g_name, String g_avatar,
			String g_date, String g_last_message, int g_read, String meap_openid) {
		// The nine placeholders match the nine columns in order, and g_read is bound as an
		// integer.
		execSql("insert into t_group (g_id, g_timestamp, g_type, g_name, g_avatar, g_date, g_last_message, g_read, meap_openid) values (?,?,?,?,?,?,?,?,?)",
				new Object[] { g_id, g_timestamp, g_type, g_name, g_avatar, g_date, g_last_message, g_read, meap_openid });
	}

	public static void deletegData(String group_id) {
		execSql("delete from t_group where g_id = ?", new Object[] { group_id });
	}

	/** g_read：1 未读，2 已读 **/
	public static void updategDataToDb(int g_read, String group_id) {
		execSql("update t_group set g_read = ? where g_id = ?", new Object[] { g_read, group_id });
	}

	/** 同一条消息再次拉取时覆盖原行 **/
	public static void insertmDataToDb(String id, String date, String content, String type, String timestamp,
			String url, String g_id) {
		// A row is replaced only when this insert would break a uniqueness constraint on
		// t_message; the table schema decides which columns carry one.
		execSql("insert or replace into t_message (m_id, m_date, m_content, m_type, m_timestamp, m_url, m_g_id) values (?,?,?,?,?,?,?)",
				new Object[] { id, date, content, type, timestamp, url, g_id });
	}

	private static void execSql(String sql, Object[] args) {
		// Opened read-write without the create flag, so this fails if the database file does not
		// exist yet.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(GlobalVariable.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.execSQL(sql, args);
		} finally {
			// Closed in finally so a failed statement still releases the connection.
			db.close();
		}
	}
}
