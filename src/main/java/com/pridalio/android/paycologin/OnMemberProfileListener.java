package com.pridalio.android.paycologin;

import com.pridalio.android.paycologin.model.user.PaycoMemberProfile;

/**
 * 회원 프로필 조회 결과를 수신한다.
 */
public interface OnMemberProfileListener {
    /**
     * 조회 성공.
     *
     * @param paycoMemberProfile 회원 프로필
     */
    void onMemberProfile(PaycoMemberProfile paycoMemberProfile);

    /**
     * 조회 실패.
     *
     * @param paycoLoginError 오류 코드와 메시지
     */
    void onFail(PaycoLoginError paycoLoginError);
}
