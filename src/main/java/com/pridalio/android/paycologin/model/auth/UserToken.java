package com.pridalio.android.paycologin.model.auth;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * AuthApi.getUserTokenInfos (authorization code 로 토큰 발급)의 응답.
 * <pre>
 * {
 *   "access_token":  "...",
 *   "refresh_token": "...",
 *   "expires_in":    3600,     access token 유효 시간(초)
 *   "display_id":    "...",    로그인한 회원의 표시 아이디
 *   "state":         "..."     요청에 보낸 state 를 그대로 돌려준다 (AuthBaseActivity 가 응답에서 읽어 비교)
 * }
 * </pre>
 */
public class UserToken {
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("expires_in")
    private long expiresIn;

    @SerializedName("display_id")
    private String displayId;

    private UserToken() {
    }

    /**
     * 응답 JSON 을 읽는다.
     *
     * @param json 응답 JSON
     */
    public UserToken(JSONObject json) {
        UserToken parsed = new Gson().fromJson(json.toString(), UserToken.class);
        this.accessToken = parsed.accessToken;
        this.refreshToken = parsed.refreshToken;
        this.expiresIn = parsed.expiresIn;
        this.displayId = parsed.displayId;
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
}
