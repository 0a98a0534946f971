/*
 * At process start, records the database path for later code. While the first-run flag is empty,
 * it also creates the database file and runs the bundled meapdb script through Dbconn, setting the
 * flag only after the script succeeds.
 */
package com.calmelin.testing.app;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.calmelin.testing.R;
import com.calmelin.testing.service.Dbconn;
import com.calmelin.testing.utils.GlobalVariable;
import com.calmelin.testing.utils.SharedPrefUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

/**
 * 应用启动：指定数据库文件，首次启动时用 res/raw/meapdb 建表
 */
public class MeapApplication extends Application {
	public static final String DATABASE_NAME = "meap.db";

	@Override
	public void onCreate() {
		super.onCreate();
		File dbFile = getDatabasePath(DATABASE_NAME);
		GlobalVariable.databaseFilename = dbFile.getAbsolutePath();
		// The flag is set only after the script runs, so a failed run is repeated on the next
		// start.
		if ("".equals(SharedPrefUtil.getIs_First(this))) {
			dbFile.getParentFile().mkdirs();
			SQLiteDatabase.openOrCreateDatabase(dbFile, null).close();
			Dbconn db = new Dbconn();
			try (InputStream in = getResources().openRawResource(R.raw.meapdb);
					Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
				db.LoadExecuteSql(scanner.hasNext() ? scanner.next() : "");
				SharedPrefUtil.setIs_First(this, "1");
			} catch (Exception e) {
				// Rethrown unchecked, so a failed setup crashes the application at startup.
				throw new IllegalStateException("数据库创建失败", e);
			} finally {
				db.CloseDb();
			}
		}
	}
}
