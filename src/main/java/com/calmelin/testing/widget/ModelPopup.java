package com.calmelin.testing.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.calmelin.testing.R;

/**
 * 选择头像的底部弹窗：拍照、从相册选择、取消
 */
public class ModelPopup extends PopupWindow implements View.OnClickListener {

	private OnDialogListener listener;

	public ModelPopup(Activity activity, OnDialogListener listener,
			boolean showModel) {
		super(activity);
		this.listener = listener;
		View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_get_model, null);
		view.findViewById(R.id.btn_take_photo).setOnClickListener(this);
		view.findViewById(R.id.btn_choose_photo).setOnClickListener(this);
		view.findViewById(R.id.btn_cancel).setOnClickListener(this);
		setContentView(view);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void onClick(View v) {
		dismiss();
		switch (v.getId()) {
		case R.id.btn_take_photo:
			listener.onTakePhoto();
			break;
		case R.id.btn_choose_photo:
			listener.onChoosePhoto();
			break;
		default:
			listener.onCancel();
			break;
		}
	}

	public interface OnDialogListener {
		void onModel();

		void onChoosePhoto();

		void onTakePhoto();

		void onCancel();
	}
}
