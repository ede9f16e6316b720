package com.pridalio.android.paycologin.util;

import android.content.Context;

import com.pridalio.android.paycologin.log.Logger;

/**
 * 로그인 완료 이벤트 로그.
 */
public class AidUtils {
    private static final String TAG = AidUtils.class.getSimpleName();

    private AidUtils() {
    }

    /**
     * 토큰 발급(로그인 완료)을 앱 패키지, SDK 버전과 함께 로그로 남긴다.
     *
     * @param context context
     */
    public static void sendLogAid(Context context) {
        Logger.i(TAG, "login completed: package=" + context.getPackageName() + ", sdk=PAYCOLOGINSDK/1.5.17");
    }
}
