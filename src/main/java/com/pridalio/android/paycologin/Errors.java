package com.pridalio.android.paycologin;

/**
 * SDK 오류 목록. 화면에는 "[3E" + 코드 + "]" 형태로 표시된다.
 */
public enum Errors {
    // PAYCO 앱 로그인: 제3자 제공 여부 조회
    E101(101, "Third party info response data is null."),
    E102(102, "Third party info has an invalid thirdPartyYn."),
    E103(103, "Third party info response could not be read."),
    E104(104, "Third party info request failed."),
    // PAYCO 앱 로그인 결과 파라미터 검증
    E105(105, "Login result id is blank."),
    E106(106, "Login result clientId does not match."),
    E107(107, "Login result clientPackageName does not match."),
    E108(108, "Login result appName does not match."),
    // 1 회성 code 로 토큰 발급
    E109(109, "Token by onetime code response data is null."),
    E110(110, "Token by onetime code was not issued."),
    E111(111, "Token by onetime code response could not be read."),
    E112(112, "Token by onetime code request failed."),
    // 약관 동의 후 토큰 발급
    E116(116, "Token after terms agreement was not issued."),
    E117(117, "Token after terms agreement response could not be read."),
    E118(118, "Token after terms agreement request failed."),
    // 로그인 화면 / PAYCO 앱 결과
    E119(119, "Login failed without result data."),
    E120(120, "PAYCO app login failed without result data."),
    // authorization code 로 토큰 발급
    E122(122, "User token response data is null."),
    E123(123, "Auth state does not match."),
    E124(124, "User token has no access token."),
    E125(125, "User token response could not be read."),
    E126(126, "User token request failed."),
    // 결과 데이터 오류
    E134(134, "Login failed without error code or message."),
    E135(135, "PAYCO app login failed without error code."),
    E136(136, "PAYCO app login result data is null."),
    E137(137, "Terms agreement result data is null."),
    E138(138, "Terms agreement result has no provision token info.");

    private final int errorCode;
    private final String errorMessage;

    Errors(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
