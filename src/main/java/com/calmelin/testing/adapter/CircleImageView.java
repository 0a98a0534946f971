/*
 * Draws the drawable as a circle cropped to the view's smaller side, with an optional ring around
 * it stroked in the styled border color and width.
 */
package com.calmelin.testing.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calmelin.testing.R;

/**
 * 圆形头像：把图片画成圆形，外加一圈边框
 */
public class CircleImageView extends ImageView {

	/**
	 * Pixel width taken from the border_width attribute; it is 0 when unset, which also turns the
	 * ring off.
	 */
	private int mBorderWidth;
	private Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CircleImageView);
		mBorderWidth = a.getDimensionPixelSize(
				R.styleable.CircleImageView_border_width, 0);
		mBorderPaint.setColor(a.getColor(
				R.styleable.CircleImageView_border_color, Color.BLACK));
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int w = getWidth();
		int h = getHeight();
		// Nothing is drawn before layout or without an image, and super.onDraw is never called, so
		// the usual rectangular image never appears.
		if (drawable == null || w == 0 || h == 0) {
			return;
		}
		// The drawable is first painted into a view-sized bitmap on each draw, and that bitmap
		// then fills the circle through a clamped shader.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		mBitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP));
		// For a 200x100 view with a 10 px border, radius is 50 and the image circle is 40. The
		// ring is centered at 45, so its 10 px stroke spans 40 to 50 and stays inside the view.
		float radius = Math.min(w, h) / 2f;
		canvas.drawCircle(w / 2f, h / 2f, radius - mBorderWidth, mBitmapPaint);
		if (mBorderWidth > 0) {
			canvas.drawCircle(w / 2f, h / 2f, radius - mBorderWidth / 2f,
					mBorderPaint);
		}
	}
}
