/*
 * Shows the gesture-password guide screen without a title bar; its button opens
 * CreateGesturePasswordActivity and finishes this activity, so Back from the next screen does not
 * land on the guide again.
 */
package com.calmelin.testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class GuideGesturePasswordActivity extends Activity {

	private Button guide_btn;//启动引导页面
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gesturepassword_guide);

		guide_btn = (Button)findViewById(R.id.gesturepwd_guide_btn);
		guide_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GuideGesturePasswordActivity.this,CreateGesturePasswordActivity.class);
				startActivity(intent);
				finish();
				
			}
		});
		
		
		
	}
	
	
}
