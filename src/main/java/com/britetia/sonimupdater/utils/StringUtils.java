/*
 * Treats null, empty and the literal text "null" in any letter case as empty, so callers reject
 * placeholder values with one check.
 */
package com.britetia.sonimupdater.utils;

import android.text.TextUtils;

public class StringUtils {
    private static final String TAG = StringUtils.class.getSimpleName();
    private static final String NULL_STRING="null";
    public static boolean isEmpty(String input) {
        return TextUtils.isEmpty(input) || NULL_STRING.equalsIgnoreCase(input);
    }

    public static boolean isNotEmpty(String input) {
        return !isEmpty(input);
    }


}
