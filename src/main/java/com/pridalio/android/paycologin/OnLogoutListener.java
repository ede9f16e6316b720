package com.pridalio.android.paycologin;

/**
 * PAYCO 로그아웃 결과를 수신한다.
 */
public interface OnLogoutListener {
    /**
     * 로그아웃 성공. 저장된 로그인 정보는 삭제되었다.
     */
    void onLogout();

    /**
     * 로그아웃 실패.
     *
     * @param paycoLoginError 오류 코드와 메시지
     */
    void onFail(PaycoLoginError paycoLoginError);
}
