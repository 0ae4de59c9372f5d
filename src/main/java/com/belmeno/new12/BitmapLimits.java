package com.belmeno.new12;

/**
 * The largest bitmap the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout on its
 * first hardware-accelerated draw.
 */
class BitmapLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;
}
