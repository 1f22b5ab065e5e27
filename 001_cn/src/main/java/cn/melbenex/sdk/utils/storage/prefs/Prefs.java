/*
 * Reads strings from the app's private shared preferences file; AppContextHolder must already hold
 * a context, or the call throws.
 */
package cn.melbenex.sdk.utils.storage.prefs;

import android.content.Context;

import cn.melbenex.sdk.utils.AppContextHolder;

public class Prefs {
    private static final String NAME = "xdata_prefs";

    public static String getString(String key, String defValue) {
        return AppContextHolder.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .getString(key, defValue);
    }
}
