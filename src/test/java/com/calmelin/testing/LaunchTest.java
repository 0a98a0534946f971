package com.calmelin.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmelin.testing.utils.GlobalVariable;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherIsLoginAndFirstStartCreatesTheTables() throws Exception {
		assertEquals(LoginActivity.class, StartApp.launch().getClass());
		Set<String> tables = new HashSet<>();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(GlobalVariable.databaseFilename, null,
				SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null)) {
			while (c.moveToNext()) {
				tables.add(c.getString(0));
			}
		}
		assertTrue(tables.toString(), tables.containsAll(Set.of("t_group", "t_message", "user_info", "M_USER")));
	}
}
