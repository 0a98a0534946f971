/*
 * Shows the user's groups fetched from a server, lets the user filter them by name, and opens a
 * per-group message screen when one is tapped. onCreateView wires the views and calls ShowList,
 * which posts the access token on a background thread and reports back through handler with what 2
 * (the response text) or 3 (failure). The handler parses the response into datalist, the full
 * list, and currentlist, the list on screen. The search watcher filters datalist and sends what 1
 * with the matches, or with no list to ask for a reload from the server. currentlist must always
 * be the adapter's list, because item clicks index into it by position.
 */
package com.calmelin.testing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.testing.adapter.GroupAdapter;
import com.calmelin.testing.model.GroupModel;
import com.calmelin.testing.utils.IsNetWorking;
import com.calmelin.testing.utils.LoadingHelper;
import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.utils.UploadImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupFragment extends Fragment implements View.OnTouchListener {

	private WebView mWebView;
	private static final String FRAGMENT_INDEX = "fragment_index";

	private int mCurIndex = -1;
	private View mRootView;
	private GroupAdapter groupAdapter;
	/**
	 * Full list from the last parsed response; null until the first what 2 message arrives, which
	 * is why the search watcher falls back to an empty list.
	 */
	private ArrayList<GroupModel> datalist;
	// 当前列表中显示的群
	private ArrayList<GroupModel> currentlist;
	private Context mContext;
	/**
	 * Endpoint ShowList posts the access token to; its reply is parsed in the handler's what 2
	 * branch.
	 */
	private String grouplistURL = "http://203.0.113.10:9001/api/Group/GroupList";

	private EditText et_search;
	private ImageButton ib_delete;
	private ImageButton ib_add;
	private ListView listView;
	private TextView tv_remind;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_group, container, false);
		listView = (ListView) mRootView.findViewById(R.id.mlistView);

		// 重载显示群列表方法
		ShowList();

		// 群列表item跳转
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Reads currentlist rather than datalist because after a search the adapter shows
				// the filtered list; e.g. if a search leaves 2 of 5 groups, position 1 is the
				// second match, not the second group overall.
				String meap_openid = currentlist.get(position).getMeap_openid();
				String group_id = currentlist.get(position).getId();
				String user_group_id = currentlist.get(position)
						.getUser_group_id();
				String user_account_no = currentlist.get(position)
						.getUser_account_no();
				Intent intent = new Intent(getActivity(), AllMsgListByGroupId.class);

				Bundle bundle = new Bundle();

				bundle.putString("meap_openid", meap_openid);
				bundle.putString("group_id", group_id);
				bundle.putString("user_group_id", user_group_id);
				bundle.putString("user_account_no", user_account_no);

				intent.putExtras(bundle);
				// Request code 102 is not handled in onActivityResult, so coming back from this
				// screen does not reload the list.
				startActivityForResult(intent, 102);

				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);

			}
		});

		tv_remind = (TextView) mRootView.findViewById(R.id.title_layout_no_group);

		// 创建群方法
		ib_add = (ImageButton) mRootView.findViewById(R.id.ib_madd);

		// 创建群的点击事件
		ib_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), AddGroupActivity.class);
				// Request code 1: onActivityResult reloads the list only when this screen finishes
				// with RESULT_FIRST_USER.
				startActivityForResult(intent, 1);
				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);

			}
		});

		// 搜索框
		et_search = (EditText) mRootView.findViewById(R.id.et_gsearch);

		// 搜索框的触摸事件
		et_search.setOnTouchListener(this);

		// 搜索框删除
		ib_delete = (ImageButton) mRootView.findViewById(R.id.ib_gdelete);
		
		// 搜索删除按钮的触摸事件
		ib_delete.setOnTouchListener(this);

		// 搜索框删除的点击事件
		ib_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with empty text, which in turn asks the
				// handler to refetch the whole list from the server.
				if (et_search.getText().length() > 0) {
					et_search.setText("");
					tv_remind.setVisibility(View.GONE);
				}

			}
		});

		// 输入框字符改变的监听器
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Empty text sends what 1 with no obj; the handler reads that as a request to call
				// ShowList again, not to reuse datalist.
				if (s.length() == 0) {
					ib_delete.setVisibility(View.GONE);
					tv_remind.setVisibility(View.GONE);
					
					// 将msg.what设置成1,当搜索框为空时，重新加载全部群数据
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
					
				} else if (et_search.getText().length() > 0) {

					ib_delete.setVisibility(View.VISIBLE);
					String searchStr = et_search.getText().toString();

					// 群列表还没加载成功时按空列表搜索
					ArrayList<GroupModel> mInfoList = datalist == null ? new ArrayList<GroupModel>() : datalist;
					ArrayList<GroupModel> resultList = new ArrayList<GroupModel>();

					for (int i = 0; i < mInfoList.size(); i++) {
						String groupName = mInfoList.get(i).getGroup_name();
						// 判断输入关键字是否在群表中是否包含
						if (groupName.contains(searchStr)) {
							resultList.add(mInfoList.get(i));
						}
					}

					// 没有匹配的群时显示提示
					tv_remind.setVisibility(resultList.size() > 0 ? View.GONE
							: View.VISIBLE);

					// 将msg.what设置成1,刷新数据
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = resultList;
					handler.sendMessage(msg);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		return mRootView;
	}

	public View getRootView() {
		return mRootView;
	}

	// 展示群列表
	private void ShowList() {

		// 检查网络连接
		if (IsNetWorking.isNetWorking(getActivity())) {
			// 在线则加载群列表
			LoadingHelper.showDialogForLoading(getActivity(), "正在加载...", false);

			final String access_token = SharedPrefUtil
					.getAccessToken(getActivity());

			// The request runs off the main thread; results reach the views only through handler,
			// which was created along with the fragment.
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("access_token",
							access_token));
					try {
						String result = UploadImageUtils.doPost(grouplistURL,
								params);
						// 将msg.what设置成2,加载群数据
						Message msg = Message.obtain();
						// what 2 carries the raw response text for the handler to parse.
						msg.what = 2;
						msg.obj = result;
						handler.sendMessage(msg);
					} catch (Exception e) {
						// 将msg.what设置成3,加载数据失败
						Message msg = Message.obtain();
						msg.what = 3;
						handler.sendMessage(msg);
					}
				}
			}).start();
		} else {
			// 离线则弹出Toast
			Toast.makeText(getActivity(), "您手机目前没有链接网络", Toast.LENGTH_LONG)
					.show();
		}
	}


	// 展示群列表的handler通道
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {
			// 请求回来前已离开界面：没有可用的Activity，不再处理
			if (getActivity() == null)
				return;

			ArrayList<GroupModel> resultList = new ArrayList<GroupModel>();

			// Message codes: 1 shows a given list or triggers a reload, 2 parses a server
			// response, 3 reports a failed request.
			if (msg.what == 3) {
				LoadingHelper.hideDialogForLoading();
				Toast.makeText(getActivity(), "加载数据失败，请稍后重试", Toast.LENGTH_LONG)
						.show();

			}
			
			if(msg.what == 1) {
				LoadingHelper.hideDialogForLoading();
				// A null obj comes only from the search box being emptied.
				if (msg.obj == null) {
					ShowList();
				} else {
					ArrayList<GroupModel> list = (ArrayList<GroupModel>) msg.obj;
					currentlist = list;
					groupAdapter = new GroupAdapter(getActivity(), list);
					listView.setAdapter(groupAdapter);
					listView.setCacheColorHint(Color.TRANSPARENT);
					groupAdapter.notifyDataSetChanged();
				}
			}

			if (msg.what == 2) {
				LoadingHelper.hideDialogForLoading();
				// A new list is started before parsing; if parsing stops partway, the groups read
				// so far stay in datalist and the search runs over them, while the list on screen
				// is left unchanged.
				datalist = new ArrayList<GroupModel>();
				String responseStr = msg.obj.toString();
				try {
					JSONObject jsonObject = new JSONObject(responseStr);
					String result = jsonObject.getString("bystatus");
					// "1" means success with the groups under "data"; "0" shows a failure toast;
					// any other value does nothing beyond hiding the dialog.
					if (result.equals("1")) {
						JSONArray groupjsonArray = jsonObject
								.getJSONArray("data");
						if (groupjsonArray != null
								|| groupjsonArray.length() != 0) {
							for (int i = 0; i < groupjsonArray.length(); i++) {
								GroupModel group = new GroupModel();
								JSONObject groupjsonObject = groupjsonArray
										.getJSONObject(i);
								// getString throws when a key is missing, which ends in the catch
								// below and shows the exception text.
								group.id = groupjsonObject.getString("id");
								group.group_no = groupjsonObject
										.getString("group_no");
								group.meap_user_id = groupjsonObject
										.getString("meap_user_id");
								group.user_group_id = groupjsonObject
										.getString("user_group_id");
								group.group_name = groupjsonObject
										.getString("group_name");
								group.group_pic = groupjsonObject
										.getString("group_pic");
								group.user_account_no = groupjsonObject
										.getString("user_account_no");
								group.meap_openid = groupjsonObject
										.getString("meap_openid");
								datalist.add(group);
							}
							// datalist and currentlist are the same object here until a search
							// replaces currentlist.
							currentlist = datalist;
							groupAdapter = new GroupAdapter(getActivity(),
									datalist);
							
							listView.setAdapter(groupAdapter);
							groupAdapter.notifyDataSetChanged();
						}
					} else if (result.equals("0")) {
						Toast.makeText(getActivity(), "加载数据失败，请稍后重试！",
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "异常为：" + e.toString(),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Reload only when AddGroupActivity, started with request code 1, returns
		// RESULT_FIRST_USER.
		if (requestCode == 1 && resultCode == Activity.RESULT_FIRST_USER) {
			// 刷新界面
			ShowList();
		}
	}


	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Dims to 30% opacity on press and restores it on release; returning false lets the view's
		// own focus and click handling still run.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 改变透明度
            v.setAlpha(0.3f);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // 改变透明度
            v.setAlpha(1f);
        }
        return false;
	}
}
