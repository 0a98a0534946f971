// Stand-in for the Umeng update SDK's com.umeng.update.UmengUpdateAgent: no update service, never offers an update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void setUpdateCheckConfig(boolean check) {
	}

	public static void update(Context context) {
	}

	public static void forceUpdate(Context context) {
	}
}
