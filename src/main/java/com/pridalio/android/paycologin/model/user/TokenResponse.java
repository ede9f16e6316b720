package com.pridalio.android.paycologin.model.user;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * MemberApi.getTokenByOnetimeCode 의 응답.
 * <pre>
 * {
 *   "returnCode":    "0",     "0" 성공, "430" 약관 동의 필요, 그 밖의 값은 실패 (숫자로 와도 된다)
 *   "token":         { ... }  {@link Token}
 * }
 * </pre>
 */
public class TokenResponse {
    private static final String SUCCESS = "0";

    @SerializedName("returnCode")
    private String returnCode;

    @SerializedName("token")
    private Token token;

    private TokenResponse() {
    }

    /**
     * 응답 JSON 을 읽는다.
     *
     * @param json 응답 JSON
     */
    public TokenResponse(JSONObject json) {
        TokenResponse parsed = new Gson().fromJson(json.toString(), TokenResponse.class);
        this.returnCode = parsed.returnCode;
        this.token = parsed.token;
    }

    /**
     * returnCode 가 "0" 이면 성공.
     */
    public boolean isSuccess() {
        return SUCCESS.equals(returnCode);
    }

    public String getReturnCode() {
        return returnCode;
    }

    public Token getToken() {
        return token;
    }
}
