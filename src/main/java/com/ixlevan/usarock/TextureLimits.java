package com.ixlevan.usarock;

/**
 * The largest bitmap the hardware canvas can draw, recorded by MaxTextureSizeLinearLayout on its
 * first hardware-accelerated draw. Until then it holds 2048, a size every GPU supports.
 */
public final class TextureLimits {
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;

    private TextureLimits() {
    }
}
