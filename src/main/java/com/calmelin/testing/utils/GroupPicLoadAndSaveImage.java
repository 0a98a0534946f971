/*
 * Starts the shared download, save and display routine for group logos as a side effect of the
 * constructor; the context is not used.
 */
package com.calmelin.testing.utils;

import android.content.Context;
import android.widget.ImageView;

/** 下载群头像，存为 SD 卡 /bycloud/grouplogo/fileName，并显示 **/
public class GroupPicLoadAndSaveImage {

	public GroupPicLoadAndSaveImage(Context context, String url, ImageView imageView, String fileName) {
		LoadAndSaveImage.load(url, "/bycloud/grouplogo/", fileName, imageView);
	}
}
