package com.pridalio.android.paycologin.env;

import android.net.Uri;

/**
 * PAYCO에서 사용되는 URL 관리자.
 */
@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class UrlManager {

    // static fields
    public static final String BASE_PATH_OAUTH = "oauth2.0";
    public static final String BASE_PATH_PAYCO = "payco";
    public static final String PATH_MEMBER = "member";
    public static final String PATH_FRIENDS = "friends";

    // static fields
    private static PaycoUrl sPaycoUrl;

    // static methods
    private synchronized static PaycoUrl getPaycoUrl() {
        // Created lazily on first use and then reused for the life of the process. The
        // synchronized method keeps concurrent first calls from creating two instances.
        if (sPaycoUrl == null) {
            sPaycoUrl = new PaycoUrlImpl();
        }
        return sPaycoUrl;
    }

    /**
     * PAYCO server의 base URL.
     */
    public static String getPaycoServerBaseUrl() {
        return getPaycoUrl().getPaycoServerBaseUrl();
    }

    /**
     * api-gw server의 base URL.
     */
    public static String getApiGatewayBaseUrl() {
        return getPaycoUrl().getApiGatewayBaseUrl();
    }

    /**
     * PAYCO 로그인 페이지 URL.
     */
    public static Uri getAuthLoginUrl(
            String serviceProviderCode, String clientId, String redirectUri,
            String termsYN, String userLocale, String state
    ) {
        return getPaycoUrl().getAuthLoginUrl(
                serviceProviderCode, clientId, redirectUri,
                termsYN, userLocale, state
        );
    }

    /**
     * PAYCO 가입 페이지 URL.
     */
    public static Uri getAuthJoinUrl(
            String serviceProviderCode, String clientId, String redirectUri,
            String termsYN, String userLocale, String state
    ) {
        return getPaycoUrl().getAuthJoinUrl(
                serviceProviderCode, clientId, redirectUri,
                termsYN, userLocale, state
        );
    }

    /**
     * PAYCO 약관동의 페이지 URL.
     */
    public static Uri getTermsUrl(String token, String userLocale) {
        return getPaycoUrl().getTermsUrl(token, userLocale);
    }

    /**
     * PAYCO 약관동의(1st Party) 페이지 URL.
     */
    public static Uri getTermsFirstPartyUrl(String token, String userLocale) {
        return getPaycoUrl().getTermsFirstPartyUrl(token, userLocale);
    }

    /**
     * scheme과 authority로만 이루어진 base URI.
     */
    public static String getBaseUri(Uri url) {
        return PaycoUrl.getBaseUri(url);
    }

    /**
     * UrlManager에서 필요한 path를 조립할 때 사용하는 메소드.
     *
     * @param pathSegments - path의 조각
     * @return 조립된 path
     */
    public static String buildPath(String... pathSegments) {
        // Each segment is percent-encoded and joined with "/", e.g. ("payco", "member") gives
        // "/payco/member". A segment containing "/" is encoded, not split.
        final Uri.Builder uriBuilder = new Uri.Builder();
        for (final String path : pathSegments) {
            uriBuilder.appendPath(path);
        }
        return uriBuilder.build().getPath();
    }


}
