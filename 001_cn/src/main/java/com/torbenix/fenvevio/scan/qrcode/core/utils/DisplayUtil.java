/*
 * One conversion helper from dp to pixels.
 */
package com.torbenix.fenvevio.scan.qrcode.core.utils;

import android.content.Context;

public class DisplayUtil {
    /**
     * dp to pixels by the display density, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // For example, 10.5 dp at density 1.5 is 15.75; adding 0.5 gives 16.25, which the cast
        // truncates to 16. For negative results the cast truncates toward zero, so the rounding is
        // not symmetric there.
        return (int) (dpValue * scale + 0.5f);
    }
}
