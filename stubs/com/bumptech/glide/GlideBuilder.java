package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's builder as the obfuscated build calls it: g is the decode format.
 */
public class GlideBuilder {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
