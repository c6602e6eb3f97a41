package com.obdenia.core.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {

    /**
     * The display size in pixels: {width, height}.
     */
    public static int[] getDisplayMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
