/*
 * Lists push messages held as maps, with each row showing m_timestamp and m_content, plus a link
 * button when m_url holds a real value. Tapping the button starts PushUrlActivity with the extra
 * pushURL, built from m_url and meap_openid. ToDBC separately converts full-width characters to
 * their half-width forms.
 */
package com.calmelin.testing.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calmelin.testing.PushUrlActivity;
import com.calmelin.testing.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PushListViewAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private int _count;
	/**
	 * The inflater is fetched once here and reused for every row.
	 */
	private LayoutInflater _inflater;

	public PushListViewAdapter(Context context,
			ArrayList<HashMap<String, String>> list) {

		this.context = context;
		this.list = list;
		_inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new, empty map on each call means every row is inflated fresh and the else branch
		// below finds no stored view.
		HashMap<Integer, View> hashmap = new HashMap<Integer, View>();
		View v = null;
		final HashMap<String, String> msg = list.get(position);

		if (getItem(position) != null) {
			if (hashmap.get(position) == null) {
				ViewHolder holder = new ViewHolder();
				v = _inflater.inflate(R.layout.activity_push_other, null);

				holder.push_sender = (TextView) v
						.findViewById(R.id.push_sender);
				holder.push_time = (TextView) v.findViewById(R.id.push_time);
				holder.push_time.setText(msg.get("m_timestamp"));
				holder.push_body = (TextView) v.findViewById(R.id.push_body);
				holder.push_body.setText(msg.get("m_content"));

				holder.push_url = (Button) v.findViewById(R.id.push_url);
				// The link button is hidden when m_url is absent, empty or the literal text "null";
				// all count as no link.
				if (msg.get("m_url") == null || msg.get("m_url").equals("")
						|| msg.get("m_url").equals("null")) {
					holder.push_url.setVisibility(View.GONE);
				} else {
					holder.push_url.setVisibility(View.VISIBLE);
				}

				holder.push_url.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								PushUrlActivity.class);
						String meap_openid = msg.get("meap_openid");
						intent.putExtra("pushURL", msg.get("m_url") + "&openid="
								+ meap_openid);
						context.startActivity(intent);

					}
				});

				hashmap.put(position, v);
				v.setTag(holder);

			} else {
				v = hashmap.get(position);
				ViewHolder tag = (ViewHolder) v.getTag();

			}

		}

		return v;

	}

	/**
	 * 把全角字符转成半角字符
	 * @param input 要半角转换的字符串
	 * @return 返回半角切换后的字符串
	 */
	public static String ToDBC(String input) {
		// The full-width space 12288 (U+3000) becomes an ASCII space, and characters 65281 to
		// 65374 (U+FF01 to U+FF5E) shift down by 65248 to 33 to 126, so full-width A, 65313,
		// becomes 65. All other characters are kept.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	public final class ViewHolder {
		@SuppressWarnings("unused")
		public TextView push_sender;
		public TextView push_time;
		public TextView push_body;
		public Button push_url;
	}
}
