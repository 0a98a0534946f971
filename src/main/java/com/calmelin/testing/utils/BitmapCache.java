package com.calmelin.testing.utils;

import android.content.Context;

/**
 * Handed from MsgFragment to GroupListAdapter, which keeps it but reads its logos from the SD card
 * cache instead, so it holds nothing.
 */
public class BitmapCache {

	public BitmapCache(Context context) {
	}
}
