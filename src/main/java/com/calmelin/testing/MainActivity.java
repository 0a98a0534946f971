/*
 * Hosts three fragments in one container and switches between them by tab. All three are added
 * once, and showTab shows the chosen fragment, hides the others and colors the tab labels to
 * match. fragments and tabs are parallel arrays, so index i in each belongs to the same tab.
 */
package com.calmelin.testing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.calmelin.testing.app.AppManager;

/** 主界面：消息、群组、我 三个标签 **/
public class MainActivity extends FragmentActivity {
	private Fragment[] fragments;
	private TextView[] tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Registered so that AppManager's exit call can finish this activity.
		AppManager.getAppManager().addActivity(this);
		fragments = new Fragment[] { new MsgFragment(), new GroupFragment(), new MeFragment() };
		tabs = new TextView[] { (TextView) findViewById(R.id.menu_tv_0),
				(TextView) findViewById(R.id.menu_tv_1), (TextView) findViewById(R.id.menu_tv_2) };
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			ft.add(R.id.tabpager, fragments[i]);
			// Copied into a final local so each listener keeps its own index.
			final int index = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showTab(index);
				}
			});
		}
		ft.commit();
		// Starts on the first tab; without this call all three added fragments would be visible at
		// once.
		showTab(0);
	}

	private void showTab(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			if (i == index) {
				ft.show(fragments[i]);
			} else {
				ft.hide(fragments[i]);
			}
			tabs[i].setTextColor(getResources().getColor(
					i == index ? R.color.menu_text_selected : R.color.menu_text_normal));
		}
		ft.commit();
	}
}
