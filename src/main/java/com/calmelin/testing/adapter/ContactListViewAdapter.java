/*
 * Lists phone contacts as rows with a name and a checkbox, and records the checked row positions
 * in a static list shared by every instance. Each constructor empties that list, and each checkbox
 * listener adds or removes its row's position, so getCheckedIds reports the rows currently ticked.
 */
package com.calmelin.testing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calmelin.testing.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// 手机联系人
public class ContactListViewAdapter extends BaseAdapter {

	private Context _context; // 运行上下文
	private ArrayList<HashMap<String, String>> _data = null; // 列表数据
	private int _count;

	/**
	 * Because the list is static, creating a new adapter wipes the selection of any earlier one.
	 */
	public static List<Integer> checkedIds = new ArrayList<Integer>();

	public ContactListViewAdapter(Context context,
			ArrayList<HashMap<String, String>> data) {

		this._context = context;
		this._data = data;
		checkedIds.clear();
	}

	@Override
	public int getCount() {
		return _data != null ? _data.size() : 0;

	}

	@Override
	public Object getItem(int position) {
		return _data != null ? _data.get(position) : null;

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The map is created anew on each call, so the lookup below finds nothing and a fresh row
		// view is inflated every time.
		HashMap<Integer, View> hashmap = new HashMap<Integer, View>();
		View v = null;

		// When the item is null, no view is built and the method returns null.
		if (getItem(position) != null) {
			System.out.println("position=" + position);
			final HashMap<String, String> item = (HashMap<String, String>) getItem(position);
			ViewHolder holder;

			if (hashmap.get(position) == null) {
				v = ((LayoutInflater) _context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.activity_contact_listitem, null);

				holder = new ViewHolder();
				holder.tv_cell = (TextView) v.findViewById(R.id.tv_contact_cell);
				holder.cb_cell = (CheckBox) v.findViewById(R.id.cb_cell);
				hashmap.put(position, v);
				v.setTag(holder);// 把单项布局对象放进去
			} else {
				v = hashmap.get(position);
				holder = (ViewHolder) v.getTag();
			}

			boolean b = false;

			// Scans for this position among the checked ones; comparing an Integer with an int
			// unboxes it, so the values are compared.
			for (int i = 0; i < checkedIds.size(); i++) {
				if (checkedIds.get(i) == position) {
					b = true;
				}
			}

			// The box is set before its listener is attached, so restoring the state does not add
			// the position again.
			if (b != holder.cb_cell.isChecked()) {
				holder.cb_cell.setChecked(b);
			}
			holder.tv_cell.setText(item.get("user"));
			holder.cb_cell
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								checkedIds.add(position);
							} else {
								// Boxing the position makes remove delete that value; remove(int)
								// would instead drop the element at that index.
								checkedIds.remove(new Integer(position));
							}
						}
					});
		}
		return v;

	}

	public List<Integer> getCheckedIds() {
		return checkedIds;
	}

	public final class ViewHolder { // 每一项的
		public CheckBox cb_cell;
		public TextView tv_cell;
	}
}
