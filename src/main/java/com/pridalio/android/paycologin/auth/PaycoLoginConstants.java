package com.pridalio.android.paycologin.auth;

import android.os.Build;

/**
 * SDK 상수.
 */
public class PaycoLoginConstants {
    /** 단말 OS 버전 (예: "15"). */
    public static final String OS_VERSION = Build.VERSION.RELEASE;

    /** 단말 모델명. */
    public static final String DEVICE_MODEL = Build.MODEL;

    private PaycoLoginConstants() {
    }
}
