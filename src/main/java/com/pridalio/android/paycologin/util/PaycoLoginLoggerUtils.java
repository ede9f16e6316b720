package com.pridalio.android.paycologin.util;

import com.pridalio.android.paycologin.log.Logger;

import org.json.JSONObject;

/**
 * API 오류 응답 로그.
 */
public class PaycoLoginLoggerUtils {

    private PaycoLoginLoggerUtils() {
    }

    /**
     * 메시지 뒤에 응답 JSON 을 붙여 오류 로그를 남긴다.
     *
     * @param tag     log tag
     * @param data    응답 JSON (null 가능)
     * @param message 메시지
     */
    public static void printError(String tag, JSONObject data, String message) {
        Logger.e(tag, message + (data != null ? data.toString() : "null"));
    }
}
