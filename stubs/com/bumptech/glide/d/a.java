package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for Glide's obfuscated module interface (GlideModule): a module adjusts the builder.
 */
public interface a {
    void a(GlideBuilder builder);
}
