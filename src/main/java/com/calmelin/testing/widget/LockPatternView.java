package com.calmelin.testing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 3x3 手势图案：手指划过的点按顺序连成图案，抬起时把图案（点的序号0-8）交给监听器
 */
public class LockPatternView extends View {

	private StringBuilder mPattern = new StringBuilder();
	private OnPatternListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeWidth(6);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	public void clearPattern() {
		mPattern.setLength(0);
		invalidate();
	}

	private float centerX(int cell) {
		return (cell % 3 + 0.5f) * getWidth() / 3;
	}

	private float centerY(int cell) {
		return (cell / 3 + 0.5f) * getHeight() / 3;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float radius = Math.min(getWidth(), getHeight()) / 9f;
		for (int cell = 0; cell < 9; cell++) {
			if (Math.hypot(event.getX() - centerX(cell), event.getY() - centerY(cell)) < radius
					&& mPattern.indexOf(String.valueOf(cell)) < 0) {
				mPattern.append(cell);
				invalidate();
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP && mPattern.length() > 0
				&& mListener != null) {
			mListener.onPatternDetected(mPattern.toString());
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 9f;
		for (int cell = 0; cell < 9; cell++) {
			boolean selected = mPattern.indexOf(String.valueOf(cell)) >= 0;
			mPaint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
			mPaint.setColor(selected ? Color.rgb(0x2E, 0x7D, 0x32) : Color.GRAY);
			canvas.drawCircle(centerX(cell), centerY(cell), radius, mPaint);
		}
		for (int i = 1; i < mPattern.length(); i++) {
			int from = mPattern.charAt(i - 1) - '0';
			int to = mPattern.charAt(i) - '0';
			canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), mPaint);
		}
	}

	public interface OnPatternListener {
		void onPatternDetected(String pattern);
	}
}
