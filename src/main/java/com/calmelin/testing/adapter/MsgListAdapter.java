/*
 * Backs the message list with MsgModel items, reusing row views through a holder stored in each
 * view's tag. getView gives every row's logo the fixed icon_msg drawable, whatever the message.
 */
package com.calmelin.testing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmelin.testing.R;
import com.calmelin.testing.model.MsgModel;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 加载消息列表
 *
 *
 */
public class MsgListAdapter extends BaseAdapter {

	/**
	 * 上下文
	 */
	private Context context;
	/**
	 * 消息列表
	 */
	private ArrayList<MsgModel> list = new ArrayList<MsgModel>();

	/**
	 * 用来保存图片的引用
	 */
	private HashMap<String, SoftReference<Bitmap>> hashMap = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Holds the caller's list itself, so getCount and getItem follow any later changes to it.
	 */
	public MsgListAdapter(Context context, ArrayList<MsgModel> list) {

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

		MsgModel msg = list.get(position);
		viewHoder v;
		// Views are looked up only when a row is first inflated; a recycled convertView brings
		// along the holder set in its tag below.
		if (convertView == null) {

			v = new viewHoder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.msg_list_item, parent, false);
			v.logo = (ImageView) convertView.findViewById(R.id.msg_logo); // 头像
			v.name = (TextView) convertView.findViewById(R.id.msg_name); // 姓名
			v.time = (TextView) convertView.findViewById(R.id.msg_time); // 时间
			v.content = (TextView) convertView.findViewById(R.id.lastmsg); // 内容

			convertView.setTag(v);
		} else{
			v = (viewHoder) convertView.getTag();
		}
				// The drawable is resolved from resources on every call, for new and recycled rows
				// alike.
				Drawable dr = context.getResources().getDrawable(R.drawable.icon_msg);
				v.logo.setImageDrawable(dr);

		return convertView;
	}

	class viewHoder {

		ImageView logo;
		TextView name;
		TextView time;
		TextView content;
	}
}
