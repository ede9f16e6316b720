package com.pridalio.android.paycologin.util;

/**
 * 문자열 유틸.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * null, 빈 문자열, 공백만으로 된 문자열이면 true.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
