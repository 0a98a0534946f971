package com.calmelin.testing.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * 自定义对话框
 */
public class CustomAlertDialog extends Dialog {

	public CustomAlertDialog(Context context) {
		super(context);
	}
}
