/*
 * Assigns DecodeFormat.PREFER_ARGB_8888 to the builder's g field whenever a receives a
 * GlideBuilder.
 */
package com.mivorio.dev627090.app671081;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
