/*
 * Returns the display width in pixels from the given context's resource display metrics.
 */
package com.sydador.leopard.leopardloan;

import android.content.Context;

/**
 * Description 屏幕参数
 */
public class Configure {
    /**
     * 屏幕宽度(像素)
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
