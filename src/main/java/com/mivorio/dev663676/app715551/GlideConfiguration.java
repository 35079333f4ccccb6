package com.mivorio.dev663676.app715551;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Sets the builder's DecodeFormat to prefer ARGB_8888, full colour with alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
