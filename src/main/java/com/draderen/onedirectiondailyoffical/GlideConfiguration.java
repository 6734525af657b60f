package com.draderen.onedirectiondailyoffical;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

// Makes Glide decode images as ARGB_8888.
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Only this one field is set, and the builder's other settings are left as they are.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
