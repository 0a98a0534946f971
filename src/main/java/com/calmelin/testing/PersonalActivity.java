/*
 * Shows the user's stored name, phone, hospital and department, and lets three of those rows open
 * an editor. The values are read from SharedPrefUtil and displayed. Tapping a row passes a title
 * and a type key to PersonalEditActivity and closes this screen. The editor ends by starting a
 * fresh PersonalActivity, so an edited value appears because the preferences are read again in
 * onCreate.
 */
package com.calmelin.testing;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmelin.testing.base.BaseActivity;
import com.calmelin.testing.utils.SharedPrefUtil;

public class PersonalActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Value labels, filled once in onCreate and not refreshed while this instance lives.
	 */
	private TextView tv_tel, tv_realname, tv_hospname, tv_depname;
	/**
	 * Row containers; tel is looked up but gets no click listener, so only the name, hospital and
	 * department rows lead to the editor.
	 */
	private RelativeLayout realname, tel, hospname, depname;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		TextView title = (TextView) findViewById(R.id.peson_detail_title);
		title.setText("个人资料");
		ImageView ib_back = (ImageView) findViewById(R.id.pp_main_back_btn);
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonalActivity.this.finish();
			}
		});

		realname = (RelativeLayout) findViewById(R.id.realname);
		hospname = (RelativeLayout) findViewById(R.id.hospname);
		depname = (RelativeLayout) findViewById(R.id.depname);
		tel = (RelativeLayout) findViewById(R.id.tel);

		realname.setOnClickListener(this);
		hospname.setOnClickListener(this);
		depname.setOnClickListener(this);

		tv_realname = (TextView) findViewById(R.id.tv_realname);
		tv_tel = (TextView) findViewById(R.id.tv_tel);
		tv_hospname = (TextView) findViewById(R.id.tv_hospname);
		tv_depname = (TextView) findViewById(R.id.tv_depname);

		// Preferences are read only here, at creation; a saved edit shows up because the editor
		// starts a new instance of this activity instead of returning to this one.
		tv_hospname.setText(SharedPrefUtil.getHospName(this));
		tv_realname.setText(SharedPrefUtil.getRealName(this));
		tv_depname.setText(SharedPrefUtil.getDepName(this));
		tv_tel.setText(SharedPrefUtil.getTel(this));

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// The slide animation runs after finish so the closing screen leaves to the right.
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(PersonalActivity.this, PersonalEditActivity.class);
		Bundle bundle = new Bundle();
		// The row id picks both the editor's title and the type key the editor sends to the server
		// and later uses to choose which preference to write; for example, the hospname row sends
		// type "hospname".
		switch (v.getId()) {
		case R.id.realname:
			bundle.putString("title", "编辑姓名");
			bundle.putString("type", "realname");
			break;
		case R.id.hospname:
			bundle.putString("title", "编辑医院");
			bundle.putString("type", "hospname");
			break;
		case R.id.depname:
			bundle.putString("title", "编辑科室");
			bundle.putString("type", "depname");
			break;

		default:
			break;
		}
		intent.putExtras(bundle);
		startActivity(intent);
		// This screen finishes instead of staying on the stack, which is why the editor returns by
		// starting a new PersonalActivity.
		finish();
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
}
