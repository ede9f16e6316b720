package com.pridalio.android.paycologin;

/**
 * PAYCO 로그인 결과를 수신한다.
 */
public interface OnLoginListener {
    /**
     * 로그인 성공.
     *
     * @param paycoLoginExtraResult access token, 만료 시간, refresh token, 추가 정보
     */
    void onLogin(PaycoLoginExtraResult paycoLoginExtraResult);

    /**
     * 사용자가 로그인을 취소했다.
     */
    void onCancel();

    /**
     * 로그인 실패.
     *
     * @param paycoLoginError 오류 코드와 메시지
     */
    void onFail(PaycoLoginError paycoLoginError);
}
