/*
 * showMessage shows a one-button alert. getCurrentUserMap loads the first M_USER row into a static
 * map and returns the cached map on later calls. The map is filled on first use and reused after
 * that, so changes to M_USER are not seen while the map is non-empty.
 */
package com.calmelin.testing.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import java.util.HashMap;

public class Utils {
	private static Dbconn dbconn = null;
	/**
	 * Keys are clientId, username and user_phone; a NULL column is stored as "".
	 */
	private static HashMap<String, String> currentUserMap;
	public static void showMessage(Context context, String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(title).setMessage(message).setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}

				});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
	  public static HashMap<String, String> getCurrentUserMap(){
	    	Cursor cursor = null;
	    	try{
	    	  // The map is rebuilt when it is null or empty, so with an empty M_USER table every
	    	  // call queries again.
	    	  if(currentUserMap == null || currentUserMap.isEmpty()){
		    	currentUserMap = new HashMap<String, String>();
				String sql = "select * from M_USER ";
				dbconn =new Dbconn();
				cursor = dbconn.DoSelect(sql);
				// Only the first row is read, however many rows the table holds.
				if(cursor != null && cursor.getCount() > 0){
					  cursor.moveToFirst();
					  if(cursor.isNull(cursor.getColumnIndex("clientid"))){
						  currentUserMap.put("clientId",""); 
					  }else{
						  currentUserMap.put("clientId",cursor.getString(cursor.getColumnIndex("clientid"))); 
					  }
					  if(cursor.isNull(cursor.getColumnIndex("m_user"))){
						  currentUserMap.put("username",""); 
					  }else{
						  currentUserMap.put("username",cursor.getString(cursor.getColumnIndex("m_user"))); 
					  }
					  if(cursor.isNull(cursor.getColumnIndex("m_phone"))){
						  currentUserMap.put("user_phone",""); 
					  }else{
						  currentUserMap.put("user_phone",cursor.getString(cursor.getColumnIndex("m_phone"))); 
					  }
				    }	    	
	    	       }
	    }finally{
	    	 if(cursor != null){
	   		   cursor.close();
	   	     }
		    // On a cached call no query runs, yet this still closes the Dbconn kept from the
		    // earlier load.
		    dbconn.CloseDb();
	      }
	   return currentUserMap;
    }
}
