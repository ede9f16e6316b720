package com.pridalio.android.paycologin.env;

import com.pridalio.android.paycologin.EnvType;
import com.pridalio.android.paycologin.auth.PaycoLoginConfig;

/**
 * 설정된 env type에 따른 PAYCO 서버와 API gateway의 host.
 * REAL은 운영 host, 그 밖의 env type은 alpha host를 사용한다.
 */
class PaycoUrlImpl extends PaycoUrl {
    private static final String REAL_SERVER_HOST = "id.pridalio.example";
    private static final String REAL_API_GATEWAY_HOST = "apis.pridalio.example";
    private static final String ALPHA_SERVER_HOST = "alpha-id.pridalio.example";
    private static final String ALPHA_API_GATEWAY_HOST = "alpha-apis.pridalio.example";

    @Override
    String getPaycoServerHost() {
        return isReal() ? REAL_SERVER_HOST : ALPHA_SERVER_HOST;
    }

    @Override
    String getApiGatewayHost() {
        return isReal() ? REAL_API_GATEWAY_HOST : ALPHA_API_GATEWAY_HOST;
    }

    /**
     * UrlManager keeps one instance for the process, so the env type is read on every call.
     */
    private boolean isReal() {
        return EnvType.REAL == PaycoLoginConfig.getEnvType();
    }
}
