/*
 * Shows the installed version name from the package manager under a fixed label, and closes with a
 * left-to-right slide when the return button is pressed.
 */
package com.calmelin.testing;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

/**
 * 关于：应用名称和版本号
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because requesting a window feature after the
		// content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		TextView version = (TextView) findViewById(R.id.about_version_code);
		try {
			// If the package lookup fails, the label keeps the text from the layout.
			version.setText("版本号：" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		findViewById(R.id.id_btn_return).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Runs right after finish so the exit uses these animations instead of the default
				// ones.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
}
