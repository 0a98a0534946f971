/*
 * Feeds a list of groups the user can join, showing each group's name, its logo and a join button
 * that is shown only while the group's hasJoin value is "0". Logos come from a URL-keyed map of
 * soft references, and a MyAsyncTask fetches any logo that is missing from the map or already
 * cleared. Tapping join sends the request for the group held in the button's tag on a new thread.
 * Back on the UI thread it parses the JSON answer and, when bystatus is "1", sets the activity's
 * result and finishes it.
 */
package com.calmelin.testing.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.testing.R;
import com.calmelin.testing.model.GroupModel;
import com.calmelin.testing.utils.GetBitmapUtil;
import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.utils.ToastWrapper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class AddGroupAdapter extends BaseAdapter {
	/**
	 * 上下文
	 */
	private Activity context;
	/**
	 * 用来保存图片的引用
	 */
	private HashMap<String, SoftReference<Bitmap>> hashMap = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * 消息列表
	 */
	private ArrayList<GroupModel> list = new ArrayList<GroupModel>();
	/**
	 * Viewhoder对象
	 */
	viewHoder v = null;
	//获取处理线程返回的结果
	String respons;
	private String token;

	/**
	 * Keeps the caller's list itself, not a copy, so getCount and getItem always read its current
	 * contents.
	 */
	public AddGroupAdapter(Activity context, ArrayList<GroupModel> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final GroupModel group = (GroupModel) getItem(position);
		if (convertView == null) {
			// Only a newly inflated row gets the join listener; a recycled row reuses the holder
			// from its tag, which is kept in the shared field v.
			v = new viewHoder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.add_group_listview_item, parent, false);
			v.logo = (ImageView) convertView.findViewById(R.id.logo); // 头像
			v.group_name = (TextView) convertView
					.findViewById(R.id.group_name); // 群名
			v.ib_add = (ImageView) convertView.findViewById(R.id.ib_madd); // 加入按钮
			v.ib_add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// The request runs on its own thread, and respons is written from that thread.
					// The toast, result and finish run on the UI thread once it has answered.
					new Thread(new Runnable() {

						@Override
						public void run() {

							try {
								// Reading the tag at tap time, rather than capturing group, makes
								// the request use the group the row shows at that moment.
								respons = GroupModel.requestAddGroup(
										SharedPrefUtil.getAccessToken(context),
										((GroupModel) view.getTag()).getId());

							} catch (Exception e) {
								e.printStackTrace();
								ToastWrapper.Toast(context, "服务器异常：" + e.toString());
								// After a failed request nothing more runs: there is no UI-thread
								// step, no result is set and the activity stays open.
								return;
							}
							context.runOnUiThread(new Runnable() {
								public void run() {
					// 服务器拒绝（如登录已失效）时显示它的说明，留在本页
					JSONObject answer;
					try {
						answer = new JSONObject(respons);
					} catch (JSONException e) {
						// An answer that is not valid JSON becomes an empty object, so it fails
						// the bystatus check below and the fallback message is shown.
						answer = new JSONObject();
					}
					if (!"1".equals(answer.optString("bystatus"))) {
						Toast.makeText(context, answer.optString("message", "数据异常，请稍后再试！"), Toast.LENGTH_LONG).show();
						return;
					}
					Toast.makeText(context, "加入群成功", Toast.LENGTH_LONG).show();
					// The calling activity receives RESULT_FIRST_USER after a join the server accepted.
					context.setResult(Activity.RESULT_FIRST_USER);
					context.finish();
					context.overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
								}
							});
						}
					}).start();

				}
			});
			convertView.setTag(v);
		} else
			v = (viewHoder) convertView.getTag();
		// The join button carries its row's group, since a recycled row keeps its first listener.
		v.ib_add.setTag(group);
		v.group_name.setText(group.getGroup_name());// 群名
		// Any value other than "0", including null, hides the button; comparing with the constant
		// first avoids a null dereference.
		if ("0".equals(group.gethasJoin())) {
			v.ib_add.setVisibility(View.VISIBLE);
		} else {
			v.ib_add.setVisibility(View.GONE);
		}

		// 圖片加載
		String url = group.getGroup_pic();
		if (!TextUtils.isEmpty(url)) {
		}
		// Clearing first stops a recycled row from showing the previous group's logo while the new
		// one loads, or when this row has none.
		v.logo.setImageBitmap(null);
			v.logo.setTag(list.get(position).getGroup_pic() + position);
			if (list.get(position).getGroup_pic() == null
					|| list.get(position).getGroup_pic().equals("")) {
				v.logo.setVisibility(View.GONE);
			} else {
				v.logo.setVisibility(View.VISIBLE);
				// A map entry whose bitmap the garbage collector has reclaimed is treated like a
				// missing one and is fetched again.
				if (hashMap.get(list.get(position).getGroup_pic()) != null) {
					if (hashMap.get(list.get(position).getGroup_pic()).get() != null) {
						v.logo.setImageBitmap(hashMap.get(
								list.get(position).getGroup_pic()).get());
					} else {
						MyAsyncTask task = new MyAsyncTask();
						task.imageView = v.logo;
						task.execute(position);
					}
				} else {
					MyAsyncTask task = new MyAsyncTask();
					task.imageView = v.logo;
					task.execute(position);
				}
			}

		convertView.findViewById(R.id.group_infos).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
		return convertView;
	}

	class MyAsyncTask extends AsyncTask<Integer, String, Bitmap> {

		ImageView imageView = null;

		int index = 0;

		@Override
		protected Bitmap doInBackground(Integer... params) {
			index = params[0];
			GetBitmapUtil bitmapUtil = new GetBitmapUtil();
			return bitmapUtil.getBitmapByUrl(list.get(index)
					.getGroup_pic());
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The result is cached even when it is null; its reference then yields null, and the
			// next getView fetches the logo again.
			hashMap.put(list.get(index).getGroup_pic(),
					new SoftReference<Bitmap>(result));
			// Draws only if the view's tag still names this URL and position, so a view recycled
			// for another row in the meantime keeps its new image.
			if (imageView.getTag().toString()
					.equals(list.get(index).getGroup_pic() + index))
				imageView.setImageBitmap(hashMap.get(list.get(index).getGroup_pic()).get());
		}
	}

	class viewHoder {
		ImageView logo;
		TextView group_name;
		ImageView ib_add;
	}
}
