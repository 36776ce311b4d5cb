package com.mivorio.dev614087.app1008759;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(final f_2 builder) {
		// PREFER_ARGB_8888 asks Glide for four bytes per pixel rather than a smaller decode
		// format.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
