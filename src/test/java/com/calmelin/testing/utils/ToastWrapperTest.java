/*
 * Shows a toast through ToastWrapper on a Robolectric activity. Checks that the toast's custom
 * view is fully opaque and shows the text in its message_t TextView.
 */
package com.calmelin.testing.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.calmelin.testing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastWrapperTest {

	@Test
	public void toastIsVisible() {
		ToastWrapper.Toast(Robolectric.buildActivity(Activity.class).setup().get(), "拍照成功");
		android.view.View view = ShadowToast.getLatestToast().getView();
		// The tolerance is zero, so the alpha must be exactly 1.
		assertEquals(1f, view.getAlpha(), 0f);
		assertEquals("拍照成功", ((TextView) view.findViewById(R.id.message_t)).getText().toString());
	}
}
