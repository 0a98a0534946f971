/*
 * Records a lock pattern in two passes. The first acceptable drawing is held in memory, and a
 * second identical drawing is saved to shared preferences under GESTURE_PASSWORD before the screen
 * closes. A pattern arrives as a string, and any string shorter than MIN_CELLS is rejected before
 * it is compared.
 */
package com.calmelin.testing;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.widget.LockPatternView;

/**
 * 设置手势密码：绘制图案，再绘制一次确认，确认后存入配置
 */
public class CreateGesturePasswordActivity extends Activity implements
		LockPatternView.OnPatternListener {

	/**
	 * Preference key under which the confirmed pattern string is stored in the APP_SH file.
	 */
	public static final String GESTURE_PASSWORD = "gesture_password";
	private static final int MIN_CELLS = 4;// 至少连接4个点
	private TextView mHeaderText;
	private LockPatternView mLockPatternView;
	/**
	 * Stays set after a mismatch, so each later drawing is compared with this same first pattern
	 * rather than starting over.
	 */
	private String mFirstPattern;// 第一次绘制的图案

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gesturepassword_create);
		mHeaderText = (TextView) findViewById(R.id.gesturepwd_create_text);
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
		mLockPatternView.setOnPatternListener(this);
	}

	@Override
	public void onPatternDetected(String pattern) {
		// The view is cleared on every result, including the one that saves.
		mLockPatternView.clearPattern();
		// A short pattern is rejected even during confirmation, and it leaves mFirstPattern
		// unchanged.
		if (pattern.length() < MIN_CELLS) {
			mHeaderText.setText(R.string.lockpattern_recording_incorrect_too_short);
		} else if (mFirstPattern == null) {
			mFirstPattern = pattern;
			mHeaderText.setText(R.string.lockpattern_need_to_confirm);
		} else if (mFirstPattern.equals(pattern)) {
			SharedPrefUtil.setSharedPrefData(this, SharedPrefUtil.APP_SH,
					GESTURE_PASSWORD, pattern);
			Toast.makeText(this, R.string.lockpattern_pattern_confirmed_header,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			mHeaderText.setText(R.string.lockpattern_need_to_unlock_wrong);
		}
	}
}
