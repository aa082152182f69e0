/*
 * LinearLayout that stores the canvas's maximum bitmap width and height in TextureLimits during
 * its first draw, when that canvas is hardware-accelerated.
 */
package com.ixlevan.usarock;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Layouts skip onDraw by default; this turns it on so the limits can be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
			canvas.isHardwareAccelerated()) {
			TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
		}
		// Drawing is turned back off after the first pass, so the limits are read from one draw
		// only, even if that canvas was not accelerated.
		setWillNotDraw(true);
	}
}
