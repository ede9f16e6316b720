package com.pridalio.android.paycologin;

/**
 * {@link PaycoLoginManager#init} 에 전달하는 SDK 설정값.
 */
public class PaycoLoginManagerConfiguration {
    private final String serviceProviderCode;
    private final String clientId;
    private final String clientSecret;
    private final String appName;
    private final EnvType envType;
    private final LangType langType;

    private PaycoLoginManagerConfiguration(Builder builder) {
        serviceProviderCode = builder.serviceProviderCode;
        clientId = builder.clientId;
        clientSecret = builder.clientSecret;
        appName = builder.appName;
        envType = builder.envType;
        langType = builder.langType;
    }

    /**
     * 가맹점 코드.
     */
    public String getServiceProviderCode() {
        return serviceProviderCode;
    }

    /**
     * PAYCO 에서 발급받은 client id.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * PAYCO 에서 발급받은 client secret.
     */
    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * PAYCO 화면에 표시되는 서비스 앱 이름.
     */
    public String getAppName() {
        return appName;
    }

    /**
     * 접속할 PAYCO 인증 서버 환경. 설정하지 않으면 {@link EnvType#REAL}.
     */
    public EnvType getEnvType() {
        return envType;
    }

    /**
     * SDK 화면과 메시지의 언어. {@link LangType#KOREAN}.
     */
    public LangType getLangType() {
        return langType;
    }

    public static class Builder {
        private String serviceProviderCode;
        private String clientId;
        private String clientSecret;
        private String appName;
        private EnvType envType = EnvType.REAL;
        private final LangType langType = LangType.KOREAN;

        public Builder setServiceProviderCode(String serviceProviderCode) {
            this.serviceProviderCode = serviceProviderCode;
            return this;
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setEnvType(EnvType envType) {
            this.envType = envType;
            return this;
        }

        /** SDK 로그 여부. 로그는 항상 android.util.Log 로 남으므로 값은 쓰이지 않는다. */
        public Builder setDebug(boolean debug) {
            return this;
        }

        public PaycoLoginManagerConfiguration build() {
            return new PaycoLoginManagerConfiguration(this);
        }
    }
}
