/*
 * Shows the user's message groups in a pull-to-refresh list, filled from the local t_group table
 * and refreshed from the server. onCreateView starts a background fetch (downloadDataFromServer,
 * then getNetDataTodb) and at once fills the list from the database through mloadData. The worker
 * thread posts the server response to handler on the UI thread; handler replaces each group row
 * that has new messages, inserts those messages, then reloads the list. The fetch is keyed by the
 * g_timestamp of the first stored group row, or by a fixed date-time string when the table is
 * empty. Tapping a group sets its g_read to 2 and opens MyPushActivity for a result, and coming
 * back with RESULT_FIRST_USER reloads the list.
 */
package com.calmelin.testing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.calmelin.testing.adapter.GroupListAdapter;
import com.calmelin.testing.model.MsgModel;
import com.calmelin.testing.service.Dbconn;
import com.calmelin.testing.utils.BitmapCache;
import com.calmelin.testing.utils.IsNetWorking;
import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.widget.RefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 消息列表 **/
public class MsgFragment extends Fragment {
	/**
	 * Inflated in onCreateView and handed out by getRootView, so it is null until the view has
	 * been created.
	 */
	private View mRootView;
	private WebView mWebView;
	int CurrRow=0;
	BitmapCache bitmapCache;
	/**
	 * Static, so every instance of this fragment shares these; handler overwrites them once per
	 * parsed message. to_user starts as the stored user ID, but each parsed message replaces it,
	 * and the next fetch sends that value.
	 */
	public static String from_app, last_modify_date, to_user, group_pic, group_name, 
	id, from_group, url, content, message_type, send_status;
	/**
	 * token is read once in onCreateView and sent with every fetch; group_id, return_time,
	 * last_group_content, last_time and meap_openid hold the group that handler is currently
	 * parsing.
	 */
	public String token, meap_openid, group_id, return_time, last_group_content, last_time;
	String begin_time;
	//刷新用的b_time时间
	private Date curDate = null;
	private SimpleDateFormat formatter = null;
	
	/**
	 * Holds the fixed start time used for the first fetch when t_group has no rows.
	 */
	String rebegin_time;
    private RefreshListView msg_list;
    private HashMap<String,String> groupItem;
    private GroupListAdapter groupListAdapter;
    private ArrayList<MsgModel> list;
    
    /** 从 申请详情中返回的值 **/ 
	@Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {     
        //requestCode标示请求的标示   resultCode表示有数据  
        super.onActivityResult(requestCode, resultCode, data); 
        // Request code 1 matches the startActivityForResult call on item click; only RESULT_FIRST_USER
        // reloads the list.
        if(requestCode==1 && resultCode==Activity.RESULT_FIRST_USER){  
        	System.gc();
        	mloadData();
        }  
	} 
    
    @SuppressLint("JavascriptInterface")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_msg, container, false);
        // Both are read before the fetch starts because the worker thread sends token and to_user
        // with the request.
        token = SharedPrefUtil.getAccessToken(getActivity()); 
        to_user = SharedPrefUtil.getUserID(getActivity());
        bitmapCache = new BitmapCache(getActivity());
        //先从服务器拉取数据-存放内存
        downloadDataFromServer();
        System.gc();
        // msg_list must exist before handler's first message, since handler calls
        // onRefreshComplete on it; the worker thread pauses one second before sending the request.
        initView();
        //从内存读取sd缓存数据-加载listview
        mloadData();
        System.gc();
        return mRootView;
	}
	
	/** 通过mytoken、user、group获取网络数据并存放数据库 **/
	private void getNetDataTodb(final String g_timestamp) {
		// Offline, only a toast is shown and nothing is posted to handler.
		if (IsNetWorking.isNetWorking(getActivity())){
			new Thread(new Runnable() {
				@Override
				public void run() {
					String response = "";
					try {
						Thread.sleep(1000);//停1秒
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					try {
						System.gc();
				    	// Blocks this worker thread on the network call; the raw response string
				    	// goes to handler as msg.obj with what 1.
				    	response = MsgModel.mgetMessageList(token,to_user,g_timestamp);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = response;
						handler.sendMessage(msg);
					} catch (Exception e) {
						// Any exception from the request ends here and posts what -1; response is
						// still the empty string if the request itself threw.
						Message msg = new Message();
						msg.what = -1;
						msg.obj = response;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}else{
			Toast.makeText(getActivity(), "您手机目前没有连接网络", Toast.LENGTH_LONG).show();
		}
	}
	
	/** 从sd数据库取数据-效率快 **/
	private void mloadData() {
		// Reads every t_group row into a map per row. A NULL column becomes "", so the adapter and
		// onItemClick never see null for these eight keys.
		Dbconn Db = new Dbconn(); 
		Cursor c = null;
		try {
			String strSQL = "select * from t_group";
			ArrayList<HashMap<String, String>> LData = new ArrayList<HashMap<String, String>>();
			c = Db.DoSelect(strSQL);
			// With no rows the method returns before touching the adapter, so the list keeps
			// whatever it showed before; the finally block still closes the cursor and database.
			if (c == null || c.getCount() == 0)
				return;
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				HashMap<String, String> mapdata = new HashMap<String, String>();
				// The g_id column is stored under key "id", which onItemClick reads as the group
				// id.
				if(c.isNull(c.getColumnIndex("g_id"))){  
					mapdata.put("id", "");
	            }else{
	            	mapdata.put("id", c.getString(c.getColumnIndex("g_id")));
	            }  
				if(c.isNull(c.getColumnIndex("g_timestamp"))){  
					mapdata.put("g_timestamp", "");
	            }else{
	            	mapdata.put("g_timestamp", c.getString(c.getColumnIndex("g_timestamp")));
	            }      
				if(c.isNull(c.getColumnIndex("g_name"))){  
					mapdata.put("g_name", "");
	            }else{
	            	mapdata.put("g_name", c.getString(c.getColumnIndex("g_name")));
	            }  
				if(c.isNull(c.getColumnIndex("g_avatar"))){  
					mapdata.put("g_avatar", "");
	            }else{
	            	mapdata.put("g_avatar", c.getString(c.getColumnIndex("g_avatar")));
	            }  
				if(c.isNull(c.getColumnIndex("g_date"))){  
					mapdata.put("g_date", "");
	            }else{
	            	mapdata.put("g_date", c.getString(c.getColumnIndex("g_date")));
	            }  
				if(c.isNull(c.getColumnIndex("g_last_message"))){  
					mapdata.put("g_last_message", "");
	            }else{
	            	mapdata.put("g_last_message", c.getString(c.getColumnIndex("g_last_message")));
	            }  
				if(c.isNull(c.getColumnIndex("g_read"))){  
					mapdata.put("g_read", "");
	            }else{
	            	mapdata.put("g_read", c.getString(c.getColumnIndex("g_read")));
	            }  
				if(c.isNull(c.getColumnIndex("meap_openid"))){  
					mapdata.put("meap_openid", "");
	            }else{
	            	mapdata.put("meap_openid", c.getString(c.getColumnIndex("meap_openid")));
	            }  
				LData.add(mapdata);
				c.moveToNext();
			}
			System.gc();
			// A new adapter is built on every call and replaces the old one, rather than changing
			// the old one's data.
			groupListAdapter=new GroupListAdapter(getActivity(), LData,bitmapCache);
			msg_list.setAdapter(groupListAdapter);
			msg_list.setCacheColorHint(Color.TRANSPARENT);
			groupListAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG).show();
		} finally {
			if (c != null)
				c.close();
			Db.CloseDb();
		}
	}
	
	/** 从sd数据库取数据-效率快 **/
	private void loadData() {
		Dbconn Db = new Dbconn(); 
		Cursor c = null;
		try {
			String strSQL = "select * from t_group";
			ArrayList<HashMap<String, String>> LData = new ArrayList<HashMap<String, String>>();
			c = Db.DoSelect(strSQL);
			if (c == null || c.getCount() == 0)
				return ;
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				// Same mapping as mloadData but without meap_openid, so a row built here gives
				// null for that key in onItemClick.
				HashMap<String, String> mapdata = new HashMap<String, String>();
				if(c.isNull(c.getColumnIndex("g_id"))){  
					mapdata.put("id", "");
	            }else{
	            	mapdata.put("id", c.getString(c.getColumnIndex("g_id")));
	            }  
				if(c.isNull(c.getColumnIndex("g_timestamp"))){  
					mapdata.put("g_timestamp", "");
	            }else{
	            	mapdata.put("g_timestamp", c.getString(c.getColumnIndex("g_timestamp")));
	            }      
				if(c.isNull(c.getColumnIndex("g_name"))){  
					mapdata.put("g_name", "");
	            }else{
	            	mapdata.put("g_name", c.getString(c.getColumnIndex("g_name")));
	            }  
				if(c.isNull(c.getColumnIndex("g_avatar"))){  
					mapdata.put("g_avatar", "");
	            }else{
	            	mapdata.put("g_avatar", c.getString(c.getColumnIndex("g_avatar")));
	            }  
				if(c.isNull(c.getColumnIndex("g_date"))){  
					mapdata.put("g_date", "");
	            }else{
	            	mapdata.put("g_date", c.getString(c.getColumnIndex("g_date")));
	            }  
				if(c.isNull(c.getColumnIndex("g_last_message"))){  
					mapdata.put("g_last_message", "");
	            }else{
	            	mapdata.put("g_last_message", c.getString(c.getColumnIndex("g_last_message")));
	            }  
				if(c.isNull(c.getColumnIndex("g_read"))){  
					mapdata.put("g_read", "");
	            }else{
	            	mapdata.put("g_read", c.getString(c.getColumnIndex("g_read")));
	            }  
				LData.add(mapdata);
				c.moveToNext();
			}
			groupListAdapter=new GroupListAdapter(getActivity(), LData,bitmapCache);
			msg_list.setAdapter(groupListAdapter);
			msg_list.setCacheColorHint(Color.TRANSPARENT);
			groupListAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG).show();
		} finally {
			if (c != null)
				c.close();
			Db.CloseDb();
		}
	}
	
	/** ListView **/
	private void initView(){
		// The layout's list must be a RefreshListView, because the pull-to-refresh listener and
		// onRefreshComplete come from that class.
		msg_list = (RefreshListView) mRootView.findViewById(R.id.msg_list);
		msg_list.setCacheColorHint(Color.TRANSPARENT);
		/** 点击群组进入 **/
		msg_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The cast expects the adapter's items to be the HashMap rows that mloadData
				// builds.
				groupItem = (HashMap<String, String>) msg_list.getItemAtPosition(arg2); 
				//点击更新g_read=2
				int g_read = 2;
				String group_id = groupItem.get("id");// 取得该项KEY  
				String meap_openid = groupItem.get("meap_openid");
	        	// The database row changes before MyPushActivity opens, but the list only shows it
	        	// after mloadData runs again.
	        	MsgModel.updategDataToDb(g_read, group_id);
				Intent intent=new Intent(getActivity(),MyPushActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("group_id", group_id); 
				bundle.putString("meap_openid", meap_openid);
				intent.putExtras(bundle);
				// Request code 1 is the one onActivityResult checks before reloading.
				startActivityForResult(intent,1);
			}
        });
		
		/** 下拉刷新 **/
        msg_list.setonRefreshListener(new RefreshListView.OnRefreshListener(){
        	// A pull runs the same fetch as onCreateView; handler ends the refresh when the answer
        	// arrives.
        	@Override
			public void onRefresh() {
				//由数据库获取时间戳-拉取新的group数据
				downloadDataFromServer();
        	}

        });
		/** ListView中的ContextMenu长按监听事件 **/
		msg_list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu,
					View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Adds one item with id 1; onContextItemSelected passes every item to the Fragment
				// default.
				menu.add(0, 1, 1, "删除");
			}
		});
		
		/** 长按事件 **/
		msg_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so the item click listener does not also
				// fire for it.
				msg_list.showContextMenu();
				return true;
			}

		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Defers every context item, including id 1 added for rows, to the Fragment default
		// handling.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Returns the g_timestamp of the first row the query yields; with no ORDER BY that is whatever
	 * row comes first in storage. null means t_group is empty or could not be read.
	 */
	private String getG_TimeStampFromDb(){
		Dbconn Db = new Dbconn(); 
		Cursor c = null;
		try {
			String strSQL = "select g_timestamp from t_group";
			c = Db.DoSelect(strSQL);
			if (c == null || c.getCount() == 0)
				return null;
			c.moveToFirst();
			return c.getString(c.getColumnIndex("g_timestamp"));
		} catch (Exception ex) {
			// After the toast, execution falls through to return null, which
			// downloadDataFromServer treats the same as an empty table.
			Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG).show();
		} finally {
			if (c != null)
				c.close();
			Db.CloseDb();
		}
		return null;
	}
	
	private void refreshAdapter(ArrayList<HashMap<String, String>> Data) {
		groupListAdapter=new GroupListAdapter(getActivity(), Data,bitmapCache);
		msg_list.setAdapter(groupListAdapter);
		msg_list.setCacheColorHint(Color.TRANSPARENT);
		groupListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs on the thread that created the fragment, so the worker thread's results reach the views
	 * here. what 1 carries the raw response and -1 a failure.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every answer ends the refresh, so a later pull starts another.
			msg_list.onRefreshComplete();
			// 请求回来前已离开界面：没有可用的Activity，不再处理
			if (getActivity() == null)
				return;
			// 如果消息来自子线程
			if (msg.what == 1) {
				ArrayList<MsgModel> modeldata = new ArrayList<MsgModel>();
				// Only what 1 reaches here, and the worker thread always sets obj to a String for
				// it.
				String responseStr = msg.obj.toString();
				try{
					JSONObject jsonObject = new JSONObject(responseStr);
					// A missing key throws JSONException, which the catch below turns into the
					// failure toast.
					String result = jsonObject.getString("bystatus");
					// Only "1" stores and shows data; "0" shows a toast, and any other status does
					// nothing.
					if (result.equals("1")) {
						JSONArray groupjsonArray = jsonObject.getJSONArray("data");
						if(groupjsonArray==null && groupjsonArray.length()==0){
							return;
						}
						for (int i = 0; i < groupjsonArray.length(); i++) {
							JSONObject groupjsonObject = groupjsonArray.getJSONObject(i);
							MsgModel rowsData = new MsgModel();
							// The first message's content becomes the group's last message. A
							// group without new messages keeps its stored row.
							if (groupjsonObject.getJSONArray("messages").length() == 0) {
								continue;
							}
							// For example, with messages [{content "a"}, {content "b"}] the stored
							// last message becomes "a".
							last_group_content = groupjsonObject.getJSONArray("messages").getJSONObject(0).getString("content");
							group_id = groupjsonObject.getString("group_id");
							group_pic = groupjsonObject.getString("group_pic");
							group_name = groupjsonObject.getString("group_name");
							last_time = groupjsonObject.getString("last_time");
							return_time = groupjsonObject.getString("return_time");
							meap_openid = groupjsonObject.getString("open_id");
							//先删除groupsql下original数据
							MsgModel.deletegData(group_id);
							System.gc();
							MsgModel.insertgDataToDb(group_id, return_time, null, group_name, group_pic, last_time, last_group_content, 1,meap_openid);
							//通过上方的json-群组id-遍历每个群组中的messages-insert mdatabase
							JSONArray msgjsonArray = groupjsonObject.getJSONArray("messages");
							if(msgjsonArray==null && msgjsonArray.length()==0){
								continue;
							}
							for(int m=0;m<msgjsonArray.length();m++){
								// Each message rereads its JSON object by index and overwrites the
								// shared static fields before the insert.
								id = msgjsonArray.getJSONObject(m).getString("id");
								from_group = msgjsonArray.getJSONObject(m).getString("from_group");
								from_app = msgjsonArray.getJSONObject(m).getString("from_app");
								to_user = msgjsonArray.getJSONObject(m).getString("to_user");
								message_type = msgjsonArray.getJSONObject(m).getString("message_type");
								// Only message type "1" carries a url.
								url = message_type.equals("1") ? msgjsonArray.getJSONObject(m).getString("to_url") : null;
								content = msgjsonArray.getJSONObject(m).getString("content");
								send_status = msgjsonArray.getJSONObject(m).getString("send_status");
								last_modify_date = msgjsonArray.getJSONObject(m).getString("last_modify_date");
								//数据库插入mdatabase
								System.gc();
								MsgModel.insertmDataToDb(id, last_modify_date, content, message_type, last_modify_date, url, from_group);
							}
						}
						// Reached only after every group is written; an exception part way leaves
						// earlier groups stored but skips this reload.
						mloadData();
					} else if (result.equals("0")) {
						Toast toast=Toast.makeText(getActivity(),"数据未加载成功,请确认是否联网",Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					} catch (Exception e) {
						Toast.makeText(getActivity(), "加载数据失败，请稍后重试!", Toast.LENGTH_LONG).show();
					}
				}
				// Checked separately from what 1, so a -1 message also goes through the refresh
				// completion and activity check above.
				if (msg.what == -1) {
					Toast.makeText(getActivity(), "加载数据失败，请稍后重试!", Toast.LENGTH_LONG).show();
				}
			}
	};
	
	/** 从服务器端刷新新数据-s_time时间戳获取新数据 **/
	@SuppressLint("SimpleDateFormat")
	private void downloadDataFromServer() {
		// 更新时间由  g_timestamp返回数据获取
		//更新时间第一次从本地数据库获取时间戳-后台读取--内存或本地数据库
		System.gc();
		if (IsNetWorking.isNetWorking(getActivity())){
			// The query runs here and again below, so the timestamp sent is the one read by the
			// second query.
			if(getG_TimeStampFromDb()==null){
				//第一次更新
            	rebegin_time = "1970-07-17 10:00";
            	System.gc();
            	getNetDataTodb(rebegin_time);
			}else{
				//有数据库信息-则使用g_timestamp
				String g_timestamp = getG_TimeStampFromDb();
				System.gc();
            	getNetDataTodb(g_timestamp);
			}
		}else {
			Toast.makeText(getActivity(), "您手机目前没有连接网络", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * getView returns the SimpleAdapter view unchanged, so the colors, popup and button fields
	 * take no part in the rows it builds.
	 */
	class SpecialAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;
		View vPopupWindow;
		PopupWindow pw;
		Button btn_noteinfo, btn_zs;
		int[] colors = {Color.WHITE,Color.WHITE};
		public SpecialAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			// Keeps an inflater from the given context; getView does not use it.
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
	}
	
	/** 主Fragment返回的View**/
	public View getRootView() {
		// Returns the view inflated in onCreateView, or null before that call.
		return mRootView;
	}
	
}
