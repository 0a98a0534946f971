package com.calmelin.testing.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.calmelin.testing.R;

/** 加载中对话框，同一时间只有一个 **/
public class LoadingHelper {
	private static Dialog mLoadingDialog;

	public static void showDialogForLoading(Context context, String msg, boolean cancelable) {
		hideDialogForLoading();
		mLoadingDialog = new Dialog(context);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDialog.setContentView(R.layout.layout_loading_dialog);
		((TextView) mLoadingDialog.findViewById(R.id.id_tv_loading_dialog_text)).setText(msg);
		mLoadingDialog.setCancelable(cancelable);
		mLoadingDialog.show();
	}

	public static void hideDialogForLoading() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		mLoadingDialog = null;
	}
}
