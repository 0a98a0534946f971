/*
 * Activity base class that registers each created instance with AppManager so the exit call can
 * finish it.
 */
package com.calmelin.testing.base;

import android.app.Activity;
import android.os.Bundle;

import com.calmelin.testing.app.AppManager;

/** 登记到 AppManager，退出时一并关闭 **/
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
	}
}
