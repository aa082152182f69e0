package com.ixlevan.usarock;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a{
	@Override
	public final void a(GlideBuilder builder) {
		// Images are decoded as full 32-bit ARGB_8888 bitmaps.
		builder.decodeFormat =
				com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
