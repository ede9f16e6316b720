package com.pridalio.android.paycologin.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * 1 회성 code 로 발급받은 토큰. {@link TokenResponse} 의 "token" 객체이다.
 * <pre>
 * {
 *   "accessToken":    "...",   발급된 access token (약관 동의가 필요하면 없음)
 *   "refreshToken":   "...",
 *   "expiresIn":      3600,    access token 유효 시간(초)
 *   "displayId":      "...",   로그인한 회원의 표시 아이디
 *   "provisionToken": "...",   returnCode 430, 제3자 제공 동의 화면용 토큰
 *   "termsToken":     "..."    returnCode 430, 1자 약관 동의 화면용 토큰
 * }
 * </pre>
 */
public class Token {
    @SerializedName("accessToken")
    private String accessToken;

    @SerializedName("refreshToken")
    private String refreshToken;

    @SerializedName("expiresIn")
    private long expiresIn;

    @SerializedName("displayId")
    private String displayId;

    @SerializedName("provisionToken")
    private String provisionToken;

    @SerializedName("termsToken")
    private String termsToken;

    private Token() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getDisplayId() {
        return displayId;
    }

    public String getProvisionToken() {
        return provisionToken;
    }

    public String getTermsToken() {
        return termsToken;
    }
}
