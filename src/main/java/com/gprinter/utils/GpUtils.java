package com.gprinter.utils;

import android.graphics.Bitmap;

public class GpUtils {

    /**
     * @return the bitmap scaled to exactly width x height pixels
     */
    public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
