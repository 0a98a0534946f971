/*
 * Shows the stored push messages of one group, read from the local t_message table, in a
 * pull-to-refresh list. onCreate reads the group id from the launching intent, then getmData
 * queries that group's messages joined with t_group, turns each cursor row into a map of strings
 * and hands the list to a new PushListViewAdapter. Pulling the list runs an AsyncTask that waits
 * one second off the main thread and then calls getmData again on the main thread. The return
 * button and the back key both set RESULT_FIRST_USER, finish and play a slide transition.
 */
package com.calmelin.testing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.testing.adapter.PushListViewAdapter;
import com.calmelin.testing.service.Dbconn;
import com.calmelin.testing.widget.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 推送消息列表类
 *
 */
public class MyPushActivity extends Activity {

    /**
     * group_id comes from the "group_id" intent extra and is the only filter in both queries; if
     * the extra is absent it stays null, escapeSql returns null, and string concatenation puts the
     * text null between the quotes.
     */
    private String IMEI, clientid, group_id;
    private RefreshListView myPushListView;
    private PushListViewAdapter adapter;
    private Context appContext;
    /**
     * Static handle to the most recently created instance, assigned in onCreate and not cleared
     * anywhere in this class.
     */
    public static MyPushActivity instance = null;
    public TextView push_body, push_time;
    public static String textbody, texttime;
    public static TextView message_content;
    public static TextView push_back;

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);

        // instance and group_id are set before getmData runs, because the query text is built from
        // group_id.
        instance = this;
        group_id = getIntent().getStringExtra("group_id");

        TextView btn_return = (TextView) findViewById(R.id.id_btn_return);

        myPushListView = (RefreshListView) findViewById(R.id.myPush_listview);

        // The first load runs synchronously on the main thread, so an empty group shows its toast
        // as soon as the screen opens.
        getmData();

        btn_return.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MyPushActivity.this,
                        MainActivity.class);
                // The intent only carries data back to whichever activity started this one for a
                // result; finish does the actual navigation.
                setResult(RESULT_FIRST_USER, intent);
                finish();
                // Called right after finish so the closing animation replaces the default one.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        System.gc();
        myPushListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }
        });

        // 设置监听器
        myPushListView.setonRefreshListener(new RefreshListView.OnRefreshListener() {

            public void onRefresh() {
                // doInBackground only sleeps for 1000 ms; the reload happens in onPostExecute,
                // which runs on the main thread where getmData may touch the list view and show
                // toasts.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        getmData();
                        // Runs after getmData even when the query failed or found no rows, because
                        // getmData catches its own exceptions, so the refresh header is always
                        // reset.
                        myPushListView.onRefreshComplete();
                    }
                }.execute();
            }
        });
    }

    private int getcount() {
        // Returns the constant 0 whatever is stored.
        return 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, including back after finishing, returns false from this method.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(MyPushActivity.this, MainActivity.class);
            setResult(RESULT_FIRST_USER, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        return false;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        // Example: O'Brien becomes O''Brien, which SQL reads back as the single value O'Brien.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reads the group's messages, newest m_date first, into maps holding seven columns; unlike
     * getmData it does not join t_group, so no meap_openid key is present. refreshAdapter is the
     * caller in this class.
     */
    private ArrayList<HashMap<String, String>> getData() {
        Dbconn Db = new Dbconn();
        Cursor c = null;
        ArrayList<HashMap<String, String>> LData = null;
        try {
            String strSQL = "select * from t_message where m_g_id= '" + escapeSql(group_id) + "' order by m_date desc";

            LData = new ArrayList<HashMap<String, String>>();
            c = Db.DoSelect(strSQL);
            // A null cursor and an empty result both return null rather than an empty list, so a
            // caller must handle null.
            if (c == null || c.getCount() == 0) {
                return null;
            } else {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    HashMap<String, String> mapData = new HashMap<String, String>();
                    // A SQL NULL in any column is stored as an empty string, so every map has all
                    // seven keys with non-null values.
                    if (c.isNull(c.getColumnIndex("m_id"))) {
                        mapData.put("m_id", "");
                    } else {
                        mapData.put("m_id", c.getString(c.getColumnIndex("m_id")));
                    }
                    if (c.isNull(c.getColumnIndex("m_date"))) {
                        mapData.put("m_date", "");
                    } else {
                        mapData.put("m_date", c.getString(c.getColumnIndex("m_date")));
                    }
                    if (c.isNull(c.getColumnIndex("m_content"))) {
                        mapData.put("m_content", "");
                    } else {
                        mapData.put("m_content", c.getString(c.getColumnIndex("m_content")));
                    }
                    if (c.isNull(c.getColumnIndex("m_type"))) {
                        mapData.put("m_type", "");
                    } else {
                        mapData.put("m_type", c.getString(c.getColumnIndex("m_type")));
                    }

                    if (c.isNull(c.getColumnIndex("m_timestamp"))) {
                        mapData.put("m_timestamp", "");
                    } else {
                        mapData.put("m_timestamp", c.getString(c.getColumnIndex("m_timestamp")));
                    }
                    if (c.isNull(c.getColumnIndex("m_url"))) {
                        mapData.put("m_url", "");
                    } else {
                        mapData.put("m_url", c.getString(c.getColumnIndex("m_url")));
                    }
                    if (c.isNull(c.getColumnIndex("m_g_id"))) {
                        mapData.put("m_g_id", "");
                    } else {
                        mapData.put("m_g_id", c.getString(c.getColumnIndex("m_g_id")));
                    }

                    LData.add(mapData);
                    // The loop runs getCount times starting from moveToFirst, visiting each row
                    // exactly once.
                    c.moveToNext();
                }
                return LData;
            }

        } catch (Exception ex) {
            Toast.makeText(MyPushActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
            // rows read before the failure are still returned
            return LData;
        } finally {
            // The finally block closes the cursor and the database on every path, including the
            // early return of null.
            if (c != null)
                c.close();
            Db.CloseDb();
        }
    }

    /**
     * Builds the list shown on screen. When the query finds no rows it only shows a toast and
     * leaves any current adapter in place, so a refresh that finds nothing keeps the old list
     * visible.
     */
    private void getmData() {
        Dbconn Db = new Dbconn();
        Cursor c = null;
        try {
            // The left join keeps messages whose m_g_id has no row in t_group; for them
            // meap_openid is NULL and is stored as an empty string below.
            String strSQL = "select a.*, b.meap_openid from t_message a left join t_group b on a.[m_g_id] = b.g_id where a.m_g_id='"+escapeSql(group_id)+"'order by m_date desc";
            ArrayList<HashMap<String, String>> LData = new ArrayList<HashMap<String, String>>();
            c = Db.DoSelect(strSQL);
            if (c == null || c.getCount() == 0) {
                Toast.makeText(MyPushActivity.this, "群目前没有消息", Toast.LENGTH_LONG).show();
            } else {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    HashMap<String, String> mapData = new HashMap<String, String>();
                    if (c.isNull(c.getColumnIndex("m_id"))) {
                        mapData.put("m_id", "");
                    } else {
                        mapData.put("m_id", c.getString(c.getColumnIndex("m_id")));
                    }
                    if (c.isNull(c.getColumnIndex("m_date"))) {
                        mapData.put("m_date", "");
                    } else {
                        mapData.put("m_date", c.getString(c.getColumnIndex("m_date")));
                    }
                    if (c.isNull(c.getColumnIndex("m_content"))) {
                        mapData.put("m_content", "");
                    } else {
                        mapData.put("m_content", c.getString(c.getColumnIndex("m_content")));
                    }
                    if (c.isNull(c.getColumnIndex("m_type"))) {
                        mapData.put("m_type", "");
                    } else {
                        mapData.put("m_type", c.getString(c.getColumnIndex("m_type")));
                    }
                    if (c.isNull(c.getColumnIndex("m_timestamp"))) {
                        mapData.put("m_timestamp", "");
                    } else {
                        mapData.put("m_timestamp", c.getString(c.getColumnIndex("m_timestamp")));
                    }
                    if (c.isNull(c.getColumnIndex("m_url"))) {
                        mapData.put("m_url", "");
                    } else {
                        mapData.put("m_url", c.getString(c.getColumnIndex("m_url")));
                    }
                    if (c.isNull(c.getColumnIndex("m_g_id"))) {
                        mapData.put("m_g_id", "");
                    } else {
                        mapData.put("m_g_id", c.getString(c.getColumnIndex("m_g_id")));
                    }

                    // meap_openid is the eighth key, present only in the maps built here.
                    if (c.isNull(c.getColumnIndex("meap_openid"))) {
                        mapData.put("meap_openid", "");
                    } else {
                        mapData.put("meap_openid", c.getString(c.getColumnIndex("meap_openid")));
                    }

                    LData.add(mapData);
                    c.moveToNext();
                }
                // A new adapter replaces the old one on each successful load instead of updating
                // the existing data.
                adapter = new PushListViewAdapter(MyPushActivity.this, LData);
                myPushListView.setCacheColorHint(Color.TRANSPARENT);
                myPushListView.setAdapter(adapter);
            }
        } catch (Exception ex) {
            // On any exception the error text is shown and the adapter is not replaced.
            Toast.makeText(MyPushActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
        } finally {
            if (c != null)
                c.close();
            Db.CloseDb();
        }
    }

    private void refreshAdapter() {
        // getData may return null when there are no rows, and that value is passed straight to the
        // adapter.
        adapter = new PushListViewAdapter(MyPushActivity.this, getData());
        myPushListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
