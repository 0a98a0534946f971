package com.calmelin.testing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmelin.testing.R;

/** 下拉刷新的ListView：顶部拉下超过头部高度后松开即刷新 **/
public class RefreshListView extends ListView {
	private View headView;
	private TextView tipsTextView;
	private ProgressBar progressBar;
	private int headHeight;
	private float startY = -1;
	private boolean refreshing;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.refresh_head, this, false);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		headView.measure(0, 0);
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		addHeaderView(headView, null, false);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** 刷新结束，收起头部 **/
	public void onRefreshComplete() {
		refreshing = false;
		progressBar.setVisibility(View.GONE);
		tipsTextView.setText(R.string.pull_to_refresh_pull_label);
		headView.setPadding(0, -headHeight, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN || startY == -1) {
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
		}
		// 下拉的距离按三分之一显示在头部
		int pull = startY == -1 ? 0 : (int) (ev.getY() - startY) / 3;
		if (ev.getAction() == MotionEvent.ACTION_MOVE && startY != -1 && !refreshing) {
			headView.setPadding(0, Math.max(pull, 0) - headHeight, 0, 0);
			tipsTextView.setText(pull >= headHeight ? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label);
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			if (startY != -1 && !refreshing && pull >= headHeight && refreshListener != null) {
				refreshing = true;
				headView.setPadding(0, 0, 0, 0);
				progressBar.setVisibility(View.VISIBLE);
				tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
				refreshListener.onRefresh();
			} else if (!refreshing) {
				headView.setPadding(0, -headHeight, 0, 0);
			}
			startY = -1;
		}
		return super.onTouchEvent(ev);
	}
}
