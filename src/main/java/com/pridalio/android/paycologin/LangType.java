package com.pridalio.android.paycologin;

/**
 * SDK 화면과 메시지에 쓰는 언어.
 */
public enum LangType {
    KOREAN("ko");

    private final String code;

    LangType(String code) {
        this.code = code;
    }

    /**
     * 언어 코드(ISO 639-1). 문자열 리소스의 Locale 과 PAYCO 앱에 전달하는 langCode 로 쓰인다.
     *
     * @return 언어 코드
     */
    public String getCode() {
        return code;
    }
}
