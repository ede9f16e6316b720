package com.pridalio.android.paycologin.util;

import android.content.Context;

/**
 * 네트워크 상태 확인과 안내. {@link NetworkStateUtils} 에 위임한다.
 */
public class PaycoLoginUtils {

    private PaycoLoginUtils() {
    }

    public static boolean isDataConnected(Context context) {
        return NetworkStateUtils.isDataConnected(context);
    }

    /**
     * 어느 thread 에서 불러도 UI thread 에서 네트워크 불가 안내를 띄운다.
     *
     * @param context activity context
     */
    public static void showMsgNetworkAvailableOnUiThread(final Context context) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NetworkStateUtils.showMsgNetworkAvailable(context);
            }
        });
    }
}
