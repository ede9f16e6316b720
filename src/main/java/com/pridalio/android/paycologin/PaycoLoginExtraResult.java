/*
 * Holds the result of a successful login. It is built through the nested Builder and read back
 * only through getters, and its fields cannot be reassigned once it is built.
 */
package com.pridalio.android.paycologin;

import java.util.Map;

/**
 * 로그인 성공 결과.
 */
public class PaycoLoginExtraResult {
    private final Map<String, String> extraInfo;
    private final String accessToken;
    private final long expiresIn;
    private final String refreshToken;

    /**
     * Copies each builder field once, so reassigning a builder field later does not change an
     * already built result. Any field never set stays null, or 0 for expiresIn.
     */
    private PaycoLoginExtraResult(Builder builder) {
        extraInfo = builder.extraInfo;
        accessToken = builder.accessToken;
        expiresIn = builder.expiresIn;
        refreshToken = builder.refreshToken;
    }

    /**
     * 로그인 시 전달된 추가 정보.
     *
     * @return 추가 정보 map
     */
    public Map<String, String> getExtraInfo() {
        // Returns the same map that was given to the builder, or null if none was set, so changes
        // made to that map elsewhere show here too.
        return extraInfo;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * access token 유효 시간(초).
     *
     * @return 유효 시간
     */
    public long getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public static class Builder {
        private Map<String, String> extraInfo;
        private String accessToken;
        private long expiresIn;
        private String refreshToken;

        public Builder setExtraInfo(Map<String, String> extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        /**
         * The value is in seconds, as getExpiresIn states, and it is not range-checked, so zero or
         * negative values pass through unchanged.
         */
        public Builder setExpiresIn(long expiresIn) {
            this.expiresIn = expiresIn;
            return this;
        }

        public Builder setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        public PaycoLoginExtraResult build() {
            return new PaycoLoginExtraResult(this);
        }
    }
}
