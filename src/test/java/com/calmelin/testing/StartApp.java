/*
 * Launches the activity the manifest names as the launcher and prints the text its first screen
 * shows, either as a JUnit test or from main. main starts the backend server and runs this class
 * through JUnitCore, exiting with 0 when the run succeeds and 1 otherwise. print walks the view
 * tree depth first and prints each shown TextView's text.
 */
package com.calmelin.testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.BackendServer;

/** The start command (start.sh): the backend stand-in up, then the launcher activity, printing what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) {
		BackendServer server = BackendServer.start(Integer.getInteger("http.proxyPort"));
		try {
			boolean ok = new JUnitCore().run(Request.aClass(StartApp.class)).wasSuccessful();
			System.exit(ok ? 0 : 1);
		} finally {
			server.stop();
		}
	}

	/** Starts the activity that the manifest names as the launcher, as the system would. */
	static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	@Test
	public void show() throws Exception {
		print(launch().getWindow().getDecorView());
	}

	private static void print(View view) {
		// A view that is not visible is skipped with all its children, even visible ones.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty EditText prints its hint, as the screen would show it.
			CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
			if (shown != null && shown.length() > 0) {
				System.out.println(shown);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
