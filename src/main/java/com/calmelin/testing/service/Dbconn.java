/*
 * Wraps one read-write SQLiteDatabase, opened at construction from the path in
 * GlobalVariable.databaseFilename, with helpers to run statements, run queries and drive
 * transactions. Each instance holds its own handle, so callers create a Dbconn, use it, then call
 * CloseDb, and databaseFilename must be set before the constructor runs. Transactions follow the
 * Android order: beginTransaction, the statements, setTransactionSuccessful, then endTransaction,
 * which commits only when the transaction was marked successful.
 */
package com.calmelin.testing.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.calmelin.testing.utils.GlobalVariable;

public class Dbconn{
	private SQLiteDatabase db_ ;
	/**
	 * The database opens here, so a missing or unreadable file makes the constructor throw the
	 * SQLiteException from openDatabase.
	 */
	public Dbconn() {
		this.db_ = _openDatabase();
	}
	public SQLiteDatabase _openDatabase() {
		return SQLiteDatabase.openDatabase(GlobalVariable.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
	}
	public void DoExecSql(String sql) {
		try {
			this.db_.execSQL(sql);
		}catch (SQLiteException e) {
			throw e;
		}finally {
		}
	}
	/**
	 * The args fill the ? placeholders in order. A SQLiteException is caught and yields null, so
	 * callers must check for null and close any cursor they get.
	 */
	public Cursor DoSelect(String sql, String... args) {
		Cursor cursor=null;
		try {
			cursor=this.db_.rawQuery(sql, args);
		}catch (SQLiteException e) {
		}finally {
		}
		return cursor;
	}
	/**
	 * Unlike DoSelect there is no catch and no argument binding, so a query error reaches the
	 * caller.
	 */
	public Cursor DoSelectquery(String sql) {
		try {
			Cursor cursor=this.db_.rawQuery(sql, null);
			return cursor;				
		}finally {
		}
	}
	/**
	 * Any exception while closing is swallowed; only non-SQLite ones are logged.
	 */
	public void CloseDb() {
	  try {
		this.db_.close();
	  }
	  catch (SQLiteException e) {			
	  }	  catch (Exception e) {
		    Log.println(0, "debug",e.toString());	
		}
	  finally {
      }					
    }

    /**
     * Like the other transaction helpers, exceptions are swallowed, so the caller is not told when
     * the call fails.
     */
    public void beginTransaction(){
      try {

       this.db_.beginTransaction();
    }
	  catch (SQLiteException e) {			
	  }	  catch (Exception e) {
		    Log.println(0, "debug",e.toString());	
		}
	  finally {
      }		
	}

	public void setTransactionSuccessful(){
      try {
       this.db_.setTransactionSuccessful();
    }
	  catch (SQLiteException e) {			
	  }	  catch (Exception e) {
		    Log.println(0, "debug",e.toString());	
		}
	  finally {
      }		
	}
	public void endTransaction(){
   	  try {
       this.db_.endTransaction();
       
    }
	  catch (SQLiteException e) {			
	  }	  catch (Exception e) {
		    Log.println(0, "debug",e.toString());	
		}
	  finally {
      }				
		
    }
  /**
   * Runs a script whose statements are separated by the ◎ character. Pieces that are blank after
   * trimming are skipped, so "A◎ ◎B" runs A then B. Statements run one by one, so on a failure the
   * earlier ones stay applied unless the caller wrapped the call in a transaction. The error is
   * rethrown as a plain Exception that carries only the original's text.
   */
  public void LoadExecuteSql(String SqlStr) throws Exception{
  	try {
        String[] assmSql = SqlStr.split("◎");
      	for (String strsql : assmSql) {
      		if (!"".equals(strsql.trim())) {
      			this.db_.execSQL(strsql);
			}
		}

  	}catch (Exception E) {
	  throw new Exception(E.toString());
	}finally {
	}
  }
}
