/*
 * Backs a list view with the given ArrayList of groups, showing each group's name in a row
 * inflated from grouplist.
 */
package com.calmelin.testing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calmelin.testing.R;
import com.calmelin.testing.model.GroupModel;

import java.util.ArrayList;

/**
 * 我的群列表
 */
public class GroupAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, so changes to the caller's list appear after notifyDataSetChanged.
	 */
	private ArrayList<GroupModel> list;

	public GroupAdapter(Context context, ArrayList<GroupModel> list) {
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
		// The position doubles as the id, so ids do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so the name is set on every call rather than only when a row is
		// inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.grouplist, parent, false);
		}
		((TextView) convertView.findViewById(R.id.group_name)).setText(list.get(position).getGroup_name());
		return convertView;
	}
}
