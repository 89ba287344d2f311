package com.mivorio.dev627090.app671081;

/**
 * The largest bitmap a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout reads it on
 * its first draw; 0 until then.
 */
public final class TextureLimits
{
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
