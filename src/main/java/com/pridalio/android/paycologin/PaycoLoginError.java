package com.pridalio.android.paycologin;

/**
 * 로그인/로그아웃/프로필 조회 실패 정보.
 */
public class PaycoLoginError {
    private int errorCode;
    private String errorMessage;
    private String displayMessage;

    public PaycoLoginError() {
    }

    /**
     * {@link Errors} 의 코드와 메시지로 만든다. 표시 메시지는 따로 설정한다.
     *
     * @param error 오류
     */
    public PaycoLoginError(Errors error) {
        this.errorCode = error.getErrorCode();
        this.errorMessage = error.getErrorMessage();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * 사용자에게 보여줄 메시지.
     *
     * @return 표시 메시지, 없으면 null
     */
    public String getDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }
}
