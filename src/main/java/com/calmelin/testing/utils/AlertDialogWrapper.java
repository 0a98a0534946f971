/*
 * Passes a title and message straight to Utils.showMessage for the given context.
 */
package com.calmelin.testing.utils;

import android.content.Context;

import com.calmelin.testing.service.Utils;

public class AlertDialogWrapper {

	public static void showDialog(Context context, String title, String message) {
		Utils.showMessage(context, title, message);
	}
}
