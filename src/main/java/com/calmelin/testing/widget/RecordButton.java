package com.calmelin.testing.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.calmelin.testing.R;

/**
 * 按住录音，松开结束；时间太短的录音不要
 */
public class RecordButton extends Button {
	private static final int MIN_TIME = 1000;// 最短录音时间（毫秒）
	private static final int[] VOLUME = { R.drawable.record_animate_01, R.drawable.record_animate_02,
			R.drawable.record_animate_03, R.drawable.record_animate_04, R.drawable.record_animate_05,
			R.drawable.record_animate_06, R.drawable.record_animate_07, R.drawable.record_animate_08,
			R.drawable.record_animate_09, R.drawable.record_animate_10, R.drawable.record_animate_11,
			R.drawable.record_animate_12, R.drawable.record_animate_13, R.drawable.record_animate_14 };
	private RecordStrategy audioRecorder;
	private RecordListener listener;
	private Dialog recordDialog;
	private ImageView dialogImg;
	private Handler volumeHandler = new Handler();
	// 每200毫秒按音量换一次图片
	private Runnable volumeRunnable = new Runnable() {
		@Override
		public void run() {
			int level = (int) (audioRecorder.getAmplitude() * VOLUME.length / 32768);
			dialogImg.setImageResource(VOLUME[Math.min(level, VOLUME.length - 1)]);
			volumeHandler.postDelayed(this, 200);
		}
	};

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAudioRecord(RecordStrategy audioRecorder) {
		this.audioRecorder = audioRecorder;
	}

	public void setRecordListener(RecordListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setText("松开 结束");
			recordDialog = new Dialog(getContext());
			recordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			recordDialog.setContentView(R.layout.dialog_record);
			dialogImg = (ImageView) recordDialog.findViewById(R.id.record_dialog_img);
			recordDialog.show();
			audioRecorder.ready();
			audioRecorder.start();
			volumeHandler.post(volumeRunnable);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setText("按住 说话");
			volumeHandler.removeCallbacks(volumeRunnable);
			recordDialog.dismiss();
			audioRecorder.stop();
			if (event.getEventTime() - event.getDownTime() < MIN_TIME) {
				audioRecorder.deleteOldFile();
				Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
			} else {
				listener.recordEnd(audioRecorder.getFilePath());
			}
			break;
		}
		return true;
	}

	public interface RecordListener {
		public void recordEnd(String filePath);
	}
}
