package com.bumptech.glide.load;

/**
 * Stand-in for Glide's bitmap decode formats.
 */
public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
