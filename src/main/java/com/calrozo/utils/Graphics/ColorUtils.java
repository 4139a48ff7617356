package com.calrozo.utils.Graphics;

public class ColorUtils {

    /**
     * Blends each ARGB channel: ratio 0 gives colorFrom, 1 gives colorTo.
     */
    public static int colorBlend(int colorFrom, int colorTo, float ratio) {
        return androidx.core.graphics.ColorUtils.blendARGB(colorFrom, colorTo, ratio);
    }
}
