package com.pridalio.android.paycologin.api;

import com.pridalio.android.paycologin.auth.PaycoLoginConfig;
import com.pridalio.android.paycologin.env.UrlManager;
import com.pridalio.android.paycologin.http.HttpExecutor;
import com.pridalio.android.paycologin.model.user.Provision;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PAYCO API gateway의 회원 API.
 */
public class MemberApi {

    /**
     * 서비스가 회원 정보를 제3자로 제공받는지 조회한다.
     *
     * @param serviceProviderCode 가맹점 코드
     * @param clientId            client id
     * @param listener            응답 listener
     */
    public static void getThirdPartyYn(String serviceProviderCode, String clientId
            , HttpExecutor.OnResponseListener<JSONObject> listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("serviceProviderCode", serviceProviderCode);
        params.put("clientId", clientId);
        HttpExecutor.get(UrlManager.getApiGatewayBaseUrl()
                + UrlManager.buildPath(UrlManager.BASE_PATH_PAYCO, UrlManager.PATH_MEMBER, "thirdPartyYn"), params, listener);
    }

    /**
     * PAYCO 앱이 발급한 1 회성 code로 토큰을 발급받는다. 약관 동의가 필요하면 returnCode 430과
     * 약관 token이 온다. body의 {@link Provision}은 약관 동의 후 돌아올 redirect URI를 알린다.
     *
     * @param serviceProviderCode 가맹점 코드
     * @param clientId            client id
     * @param onetimeCode         1 회성 code
     * @param is3rdParty          제3자 제공 여부
     * @param listener            응답 listener
     */
    public static void getTokenByOnetimeCode(String serviceProviderCode, String clientId, String onetimeCode
            , boolean is3rdParty, HttpExecutor.OnResponseListener<JSONObject> listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("serviceProviderCode", serviceProviderCode);
        params.put("clientId", clientId);
        params.put("clientSecret", PaycoLoginConfig.getClientSecret());
        params.put("onetimeCode", onetimeCode);
        params.put("is3rdParty", is3rdParty ? "Y" : "N");
        HttpExecutor.post(UrlManager.getApiGatewayBaseUrl()
                + UrlManager.buildPath(UrlManager.BASE_PATH_PAYCO, UrlManager.PATH_MEMBER, "tokenByOnetimeCode")
                , params, new Provision(), listener);
    }
}
