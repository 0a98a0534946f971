/*
 * Reuses the photo upload flow with its own layout and the result key imgSizeURL, and resizes the
 * image to the width and height passed as string extras.
 */
package com.calmelin.testing;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * 网页上传签名照片：先缩放到picwide x pichigh，地址作为imgSizeURL返回
 */
public class GetSignaturePhoto extends GetPhotoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both fields are set before super.onCreate, which reads them.
		layout = R.layout.get_signature_photo;
		resultKey = "imgSizeURL";
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Bitmap scale(Bitmap bitmap) {
		// For example, picwide "300" and pichigh "100" give a 300x100 bitmap, stretched without
		// keeping the aspect ratio.
		return Bitmap.createScaledBitmap(bitmap, Integer.parseInt(getIntent().getStringExtra("picwide")),
				Integer.parseInt(getIntent().getStringExtra("pichigh")), true);
	}
}
