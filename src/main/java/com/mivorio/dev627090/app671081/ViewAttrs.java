/*
 * Exposes the R.styleable attribute arrays of three custom views under ViewAttrs.Styleable.
 */
package com.mivorio.dev627090.app671081;

/**
 * The custom views' attribute arrays, declared in res/values/views.xml.
 */
public final class ViewAttrs
{
    public static final class Styleable
    {
        /**
         * Each field refers to the same array object as its R entry.
         */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
