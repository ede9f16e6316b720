package com.pridalio.android.paycologin.util;

import android.os.Handler;
import android.os.Looper;

/**
 * UI thread 실행 도우미.
 */
public class UiThreadHelper {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private UiThreadHelper() {
    }

    /**
     * UI thread 에서 부르면 바로 실행하고, 다른 thread 에서는 UI thread 로 넘긴다.
     *
     * @param runnable 실행할 작업
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }
}
