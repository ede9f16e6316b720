package com.pridalio.android.paycologin;

/**
 * PAYCO 인증 서버 환경.
 * REAL 은 운영 환경, ALPHA 는 개발(alpha) 환경이다. 이름(name())이 PAYCO 앱과 주고받는 환경 값이다.
 */
public enum EnvType {
    REAL,
    ALPHA
}
