package com.pridalio.android.paycologin.api;

import com.pridalio.android.paycologin.auth.PaycoLoginConfig;
import com.pridalio.android.paycologin.env.UrlManager;
import com.pridalio.android.paycologin.http.HttpExecutor;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PAYCO 인증 서버의 OAuth API.
 */
public class AuthApi {

    /**
     * authorization code로 사용자 토큰을 발급받는다. 응답은 요청한 state를 그대로 돌려준다.
     *
     * @param code     로그인 페이지가 redirect URI로 돌려준 authorization code
     * @param state    이 요청의 state
     * @param listener 응답 listener
     */
    public static void getUserTokenInfos(String code, String state, HttpExecutor.OnResponseListener<JSONObject> listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", "authorization_code");
        params.put("client_id", PaycoLoginConfig.getClientId());
        params.put("client_secret", PaycoLoginConfig.getClientSecret());
        params.put("code", code);
        params.put("state", state);
        HttpExecutor.get(UrlManager.getPaycoServerBaseUrl()
                + UrlManager.buildPath(UrlManager.BASE_PATH_OAUTH, "token"), params, listener);
    }

    /**
     * access token을 폐기한다(로그아웃).
     *
     * @param clientId    client id
     * @param accessToken 폐기할 access token
     * @param listener    응답 listener
     */
    public static void logout(String clientId, String accessToken, HttpExecutor.OnResponseListener<JSONObject> listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("client_id", clientId);
        params.put("access_token", accessToken);
        HttpExecutor.post(UrlManager.getPaycoServerBaseUrl()
                + UrlManager.buildPath(UrlManager.BASE_PATH_OAUTH, "logout"), params, null, listener);
    }
}
