/*
 * Shows the pushed messages of one group, given as the group_id intent extra, from the local
 * message table. onCreate first lists what is already stored, then calls mgetMessageListToDb. That
 * method posts the access token, user id, begin time and group id on a background thread and
 * leaves the raw reply in the shared mresponse field. mhandler parses that reply on the main
 * thread, writes each group and message through MsgModel, and rebuilds the list from getData.
 * Pull-to-refresh only waits a second and rereads the database; it does not repeat the request.
 */
package com.calmelin.testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.testing.adapter.PushListViewAdapter;
import com.calmelin.testing.model.MsgModel;
import com.calmelin.testing.service.Dbconn;
import com.calmelin.testing.utils.IsNetWorking;
import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.utils.UploadImageUtils;
import com.calmelin.testing.widget.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AllMsgListByGroupId extends Activity {
    public static MyPushActivity instance = null;
    private String                MessageListByGroupIdURL = "http://203.0.113.10:9001/api/PushMessage/GetMessageListByGroupId";
    public String                 id;
    public String                 from_group;
    public String                 from_app;
    public String                 lto_user;
    public String                 message_type;
    public String                 content;
    public String                 send_status;
    public String                 last_modify_date;
    public String                 url;
    private String                to_user;
    /**
     * Raw reply text written by the request thread and read by mhandler. The message's obj carries
     * the same text, but the handler parses this field instead.
     */
    public String                 mresponse               = "";
    private String                token;
    private Context               mcontext;
    public static String          textbody;
    public static String          texttime;
    private PushListViewAdapter   adapter;
    public String                 group_pic;
    public String                 group_name;
    public TextView               push_time;
    public TextView               push_body;
    public String                 return_time;
    /**
     * begin_time sent with every request; set once in onCreate.
     */
    private String                mbegin_time;
    public static TextView        push_back;
    public static TextView        message_content;
    /**
     * Group whose messages are requested and listed. It is read from the group_id intent extra, so
     * it is null when the extra is absent.
     */
    private String                mgroup_id;
    public String                 lgroup_id;
    /**
     * Assigned in onCreate after the request thread starts. The handler still finds it set,
     * because handleMessage runs on the main thread and cannot run before onCreate returns.
     */
    private RefreshListView       myPushListView;
    public String                 last_time;
    public String                 group_id;
    public String                 last_group_content;
    public String                 extras;

    /**
     * Dispatches on what. 1 parses and stores the reply, -1 means the reply was null or the text
     * "null", and 0 means the request threw.
     */
    private Handler               mhandler                = new Handler() {
                                                             @Override
                                                             public void handleMessage(Message msg) {
                                                                 if (msg.what == 1) {
                                                                     try {
                                                                         JSONObject jsonObject = new JSONObject(
                                                                                 mresponse);
                                                                         // bystatus "1" means success and "0" shows a server
                                                                         // failure toast; any other value leaves the list
                                                                         // unchanged.
                                                                         String result = jsonObject
                                                                                 .getString("bystatus");
                                                                         if (result.equals("1")) {
                                                                             // 取Json数据data下面的键值
                                                                             JSONArray groupjsonArray = jsonObject
                                                                                     .getJSONArray("data");
                                                                             if (groupjsonArray == null
                                                                                     && groupjsonArray
                                                                                             .length() == 0) {
                                                                             } else {
                                                                                 // Rows are written to the database here, then the
                                                                                 // list on screen is rebuilt from it.
                                                                                 for (int i = 0; i < groupjsonArray
                                                                                         .length(); i++) {
                                                                                     JSONObject groupjsonObject = groupjsonArray
                                                                                             .getJSONObject(i);
                                                                                     lgroup_id = groupjsonObject
                                                                                             .getString("group_id");
                                                                                     // Each group entry is passed to updategDataToDb with
                                                                                     // 2 before its messages are inserted, so the group
                                                                                     // step runs even when its messages array is empty.
                                                                                     MsgModel.updategDataToDb(
                                                                                             2,
                                                                                             lgroup_id);
                                                                                     // 取Json数据messages下面的键值
                                                                                     JSONArray msgjsonArray = groupjsonObject
                                                                                             .getJSONArray("messages");
                                                                                     if (msgjsonArray == null
                                                                                             && msgjsonArray
                                                                                                     .length() == 0) {
                                                                                     } else {
                                                                                         for (int m = 0; m < msgjsonArray
                                                                                                 .length(); m++) {
                                                                                             // Every field is read with getString, so a missing
                                                                                             // key throws to the catch below. Rows already
                                                                                             // inserted before that point stay in the database.
                                                                                             id = msgjsonArray
                                                                                                     .getJSONObject(
                                                                                                             m)
                                                                                                     .getString(
                                                                                                             "id");
                                                                                             from_group = msgjsonArray
                                                                                                     .getJSONObject(
                                                                                                             m)
                                                                                                     .getString(
                                                                                                             "from_group");
                                                                                             from_app = msgjsonArray
                                                                                                     .getJSONObject(
                                                                                                             m)
                                                                                                     .getString(
                                                                                                             "from_app");
                                                                                             lto_user = msgjsonArray
                                                                                                     .getJSONObject(
                                                                                                             m)
                                                                                                     .getString(
                                                                                                             "to_user");
                                                                                             message_type = msgjsonArray
                                                                                                     .getJSONObject(
                                                                                                             m)
                                                                                                     .getString(
                                                                                                             "message_type");
                                                                                             // Only message_type "1" carries a to_url; every
                                                                                             // other type stores a null url.
                                                                                             url = message_type.equals("1") ? msgjsonArray.getJSONObject(m).getString("to_url") : null;
                                                                                             content = msgjsonArray
                                                                                                     .getJSONObject(
                                                                                                             m)
                                                                                                     .getString(
                                                                                                             "content");
                                                                                             send_status = msgjsonArray
                                                                                                     .getJSONObject(
                                                                                                             m)
                                                                                                     .getString(
                                                                                                             "send_status");
                                                                                             last_modify_date = msgjsonArray
                                                                                                     .getJSONObject(
                                                                                                             m)
                                                                                                     .getString(
                                                                                                             "last_modify_date");
                                                                                             // last_modify_date is passed both as date and as
                                                                                             // timestamp.
                                                                                             MsgModel.insertmDataToDb(
                                                                                                     id,
                                                                                                     last_modify_date,
                                                                                                     content,
                                                                                                     message_type,
                                                                                                     last_modify_date,
                                                                                                     url,
                                                                                                     from_group);
                                                                                         }
                                                                                     }
                                                                                 }
                                                                                 // The list is rebuilt from the database rather than
                                                                                 // from the JSON, so it also shows rows stored
                                                                                 // earlier. This happens only on the success branch.
                                                                                 adapter = new PushListViewAdapter(AllMsgListByGroupId.this, getData());
                                                                                 myPushListView.setAdapter(adapter);
                                                                             }
                                                                         } else if (result
                                                                                 .equals("0")) {
                                                                             Toast.makeText(
                                                                                     mcontext,
                                                                                     "加载数据失败，请稍后重试！",
                                                                                     Toast.LENGTH_LONG).show();
                                                                             return;
                                                                         }
                                                                     } catch (Exception e) {
                                                                         Toast.makeText(
                                                                                 mcontext,
                                                                                 "加载数据失败，请检查网络连接！",
                                                                                 Toast.LENGTH_LONG)
                                                                                 .show();
                                                                     }
                                                                 }
                                                                 // Sent when doPost returned null or the text "null".
                                                                 if (msg.what == -1) {
                                                                     Toast.makeText(
                                                                             AllMsgListByGroupId.this,
                                                                             "数据未加载成功,请确认是否联网",
                                                                             Toast.LENGTH_LONG).show();
                                                                 }
                                                                 // Sent when doPost threw; the exception in obj is
                                                                 // not shown.
                                                                 if (msg.what == 0) {
                                                                     Toast.makeText(
                                                                             AllMsgListByGroupId.this,
                                                                             "数据加载失败，请稍后重试！",
                                                                             Toast.LENGTH_LONG).show();
                                                                 }
                                                             }
                                                         };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_push);
        mcontext = this;
        token = SharedPrefUtil.getAccessToken(this);
        to_user = SharedPrefUtil.getUserID(this);
        mbegin_time = "1970-07-17 10:00";
        // getStringExtra gives null when the caller passed no group_id; getData then queries for
        // the text null.
        mgroup_id = getIntent().getStringExtra("group_id");
        System.gc();
        // The request runs on its own thread, so getData below shows the rows saved earlier; the
        // handler rebuilds the list once the response is stored.
        mgetMessageListToDb(to_user, mgroup_id, mbegin_time, token);
        // 返回主界面
        TextView btn_return = (TextView) findViewById(R.id.id_btn_return);
        btn_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AllMsgListByGroupId.this, MainActivity.class);
                startActivity(intent);
                // setResult comes before finish so RESULT_FIRST_USER reaches a caller waiting for a
                // result.
                setResult(RESULT_FIRST_USER, intent);
                finish();
            }
        });
        System.gc();
        myPushListView = (RefreshListView) findViewById(R.id.myPush_listview);

        // First fill from whatever the database holds for this group. The handler replaces this
        // adapter once the reply is stored.
        adapter = new PushListViewAdapter(this, getData());
        myPushListView.setCacheColorHint(Color.TRANSPARENT);
        myPushListView.setAdapter(adapter);
        myPushListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // A refresh does not call mgetMessageListToDb. It rereads the database after a one-second
        // pause, so it only picks up rows the earlier request has written.
        myPushListView.setonRefreshListener(new RefreshListView.OnRefreshListener() {
            public void onRefresh() {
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
                        // onPostExecute runs on the main thread, so the adapter is replaced and
                        // the refresh header closed there.
                        adapter = new PushListViewAdapter(AllMsgListByGroupId.this, getData());
                        myPushListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        myPushListView.onRefreshComplete();
                    }
                }.execute();
            }
        });
    }

    // 返回键回到主界面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // RESULT_OK, unlike the RESULT_FIRST_USER set by the return button.
            setResult(RESULT_OK);
            Intent intent = new Intent(AllMsgListByGroupId.this, MainActivity.class);
            startActivity(intent);
            AllMsgListByGroupId.this.finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        return false;
    }

    /**
     * 从数据库获取数据
     */
    private ArrayList<HashMap<String, String>> getData() {
        // Reads every row for mgroup_id, newest m_date first, with the joined meap_openid, into
        // one map per row keyed by column name. SQL NULL becomes an empty string, so the adapter
        // never gets null values.
        Dbconn db = new Dbconn();
        ArrayList<HashMap<String, String>> result = null;
        Cursor cr = null;
        try {
            // Quotes in the id are doubled to stay inside the literal: a'b becomes 'a''b'. The
            // left join keeps messages whose group is missing from t_group; meap_openid is then
            // NULL and mapped to an empty string.
            String sql = "select a.*, b.meap_openid from t_message a left join t_group b on a.[m_g_id] = b.g_id where a.m_g_id='"
                    + (mgroup_id == null ? null : mgroup_id.replace("'", "''")) + "'order by m_date desc";
            result = new ArrayList<HashMap<String, String>>();
            cr = db.DoSelect(sql);
            // An empty result returns the empty list. The finally block still closes the
            // cursor and the database.
            if (cr == null || (cr.getCount() == 0))
                return result;
            cr.moveToFirst();
            // moveToFirst then moveToNext walks the rows in query order, once per row in getCount.
            for (int i = 0; i < cr.getCount(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                if (cr.isNull(cr.getColumnIndex("m_id")))
                    map.put("m_id", "");
                else
                    map.put("m_id", cr.getString(cr.getColumnIndex("m_id")));

                if (cr.isNull(cr.getColumnIndex("m_date")))
                    map.put("m_date", "");
                else
                    map.put("m_date", cr.getString(cr.getColumnIndex("m_date")));

                if (cr.isNull(cr.getColumnIndex("m_content")))
                    map.put("m_content", "");
                else
                    map.put("m_content", cr.getString(cr.getColumnIndex("m_content")));

                if (cr.isNull(cr.getColumnIndex("m_type")))
                    map.put("m_type", "");
                else
                    map.put("m_type", cr.getString(cr.getColumnIndex("m_type")));

                if (cr.isNull(cr.getColumnIndex("m_timestamp")))
                    map.put("m_timestamp", "");
                else
                    map.put("m_timestamp", cr.getString(cr.getColumnIndex("m_timestamp")));

                if (cr.isNull(cr.getColumnIndex("m_url")))
                    map.put("m_url", "");
                else
                    map.put("m_url", cr.getString(cr.getColumnIndex("m_url")));


                if (cr.isNull(cr.getColumnIndex("m_g_id")))
                    map.put("m_g_id", "");
                else
                    map.put("m_g_id", cr.getString(cr.getColumnIndex("m_g_id")));

                if (cr.isNull(cr.getColumnIndex("meap_openid")))
                    map.put("meap_openid", "");
                else
                    map.put("meap_openid", cr.getString(cr.getColumnIndex("meap_openid")));

                result.add(map);
                cr.moveToNext();
            }
        } catch (Exception e) {
            // On error the exception text is toasted, and whatever rows were already added are
            // returned.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        } finally {
            // The finally block also runs after an exception, so the cursor and connection are
            // closed on that path too.
            if (cr != null) {
                cr.close();
            }
            db.CloseDb();
        }

        return result;
    }

    /**
     * Returns at once; the reply arrives later through mhandler. Without a network, only a toast
     * shows and the handler is never called, so the list stays as read from the database.
     */
    public void mgetMessageListToDb(final String to_user, final String group_id,
            final String begin_time, final String token) {
        if (IsNetWorking.isNetWorking(this)) {
            // 后台线程请求该分组的消息列表
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("access_token", token));
                    params.add(new BasicNameValuePair("to_user", to_user));
                    // The begin_time sent comes from the mbegin_time field set in onCreate.
                    params.add(new BasicNameValuePair("begin_time", mbegin_time));
                    params.add(new BasicNameValuePair("group_id", group_id));
                    Message msg = new Message();
                    try {
                        mresponse = UploadImageUtils.doPost(MessageListByGroupIdURL, params);
                        // doPost can give null or the literal text "null"; both become what -1 so
                        // the handler skips parsing.
                        if (mresponse != null && !mresponse.equals("null")) {
                            msg.what = 1;
                            msg.obj = mresponse;
                        } else {
                            msg.what = -1;
                        }
                    } catch (Exception e) {
                        // what 0 carries the exception in obj; the handler only shows a toast for
                        // it.
                        msg.what = 0;
                        msg.obj = e;
                    }
                    // The message is sent once, on every path through the try, so the handler
                    // always gets exactly one result per request.
                    mhandler.sendMessage(msg);
                }
            }).start();
        } else {
            Toast.makeText(this, "您手机目前没有连接网络", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 将信息存进数据库的方法
     */
    private void insertNotificationData(String id, String date, String content, String type,
            String timestamp, String url, String g_id) {
        // Builds one insert with no column list, so the seven values must follow the column order
        // of t_message. A null id is written as SQL NULL. Any other null becomes the quoted text
        // 'null' through escapeSql.
        String sql = "insert into t_message values  ("
                + (id == null ? "null" : "'" + escapeSql(id) + "'") + ",'" + escapeSql(date)
                + "','" + escapeSql(content) + "','" + escapeSql(type) + "','"
                + escapeSql(timestamp) + "','" + escapeSql(url) + "','" + escapeSql(g_id) + "');";
        Dbconn dbconn = null;
        try {
            dbconn = new Dbconn();
            dbconn.DoExecSql(sql);
        } finally {
            dbconn.CloseDb();
        }
    }

    /**
     * Doubles single quotes so the value stays inside a quoted literal: it's becomes it''s.
     * String.valueOf turns a null into the text "null".
     */
    private static String escapeSql(String value) {
        return String.valueOf(value).replace("'", "''");
    }

}
