package com.pridalio.android.paycologin.util;

import android.os.Looper;

/**
 * 인자와 실행 조건 검증.
 */
public class Validate {

    private Validate() {
    }

    /**
     * @throws IllegalArgumentException value 가 null 이거나 빈 문자열일 때
     */
    public static void notNullOrEmpty(String value, String message) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @throws IllegalStateException UI thread 가 아닐 때
     */
    public static void runningOnUiThread(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
