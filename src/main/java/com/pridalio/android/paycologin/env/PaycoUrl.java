/*
 * Builds the HTTPS addresses the login flow opens: two base URLs, the OAuth authorize page, the
 * join page and two terms pages. Subclasses supply only the two host names. Every builder here
 * puts one of those hosts in the authority with the fixed https scheme. UrlManager lazily creates
 * one instance and forwards its static calls to it, and UrlMakeHelper chooses between the two
 * terms pages. The login and join builders read PaycoLoginConfig.isCustomTabsUsable() on each
 * call, so their query strings follow that setting at the moment they are built.
 */
package com.pridalio.android.paycologin.env;

import android.net.Uri;

import com.pridalio.android.paycologin.auth.PaycoLoginConfig;

abstract class PaycoUrl {
    private static final String HTTPS = "https";

    abstract String getPaycoServerHost();

    /**
     * Host for the API gateway; in this class it is read only by getApiGatewayBaseUrl.
     */
    abstract String getApiGatewayHost();

    public String getPaycoServerBaseUrl() {
        return new Uri.Builder()
                .scheme(HTTPS)
                .authority(getPaycoServerHost())
                .build()
                .toString();
    }

    public String getApiGatewayBaseUrl() {
        return new Uri.Builder()
                .scheme(HTTPS)
                .authority(getApiGatewayHost())
                .build()
                .toString();
    }

    public Uri getAuthLoginUrl(
            String serviceProviderCode, String clientId, String redirectUri,
            String termsYN, String userLocale, String state
    ) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(HTTPS)
                .authority(getPaycoServerHost())
                .appendPath(UrlManager.BASE_PATH_OAUTH)
                .appendPath("authorize")
                .appendQueryParameter("serviceProviderCode", serviceProviderCode)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("termsYN", termsYN)
                .appendQueryParameter("userLocale", userLocale)
                .appendQueryParameter("state", state)
                /*
                 *  Custom Tabs 사용 가능 여부에 따라 아래 옵션을 결정한다.
                 */
                ;
        // Three extra flags (viewType=mobile_app, smsAuthInfoYn=Y, titleYN=N) are appended only
        // when Custom Tabs are not usable; otherwise the URL keeps just the seven base parameters.
        if (!PaycoLoginConfig.isCustomTabsUsable()) {
            builder.appendQueryParameter("viewType", "mobile_app")
                    .appendQueryParameter("smsAuthInfoYn", "Y")
                    .appendQueryParameter("titleYN", "N");
        }
        return builder.build();
    }

    public Uri getAuthJoinUrl(
            String serviceProviderCode, String clientId, String redirectUri,
            String termsYN, String userLocale, String state
    ) {
        // Takes the same parameters as the login URL, but the path is the root-level join.nhn page
        // rather than the OAuth authorize path.
        Uri.Builder builder = new Uri.Builder()
                .scheme(HTTPS)
                .authority(getPaycoServerHost())
                .appendPath("join.nhn")
                .appendQueryParameter("serviceProviderCode", serviceProviderCode)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("termsYN", termsYN)
                .appendQueryParameter("userLocale", userLocale)
                .appendQueryParameter("state", state)
                ;
        // Exactly one branch runs, so the join URL ends with either svcType or the three-flag set,
        // never both.
        if (PaycoLoginConfig.isCustomTabsUsable()) {
            /*
             * Chrome Custom Tabs 사용 시, svcType을 APP으로 넘겨준다.
             */
            builder.appendQueryParameter("svcType", "APP");
        } else {
            /*
             * Chrome Custom Tabs 사용 불가능한 경우, 별도 가입 View를 이와 같이 띄우도록 한다.
             */
            builder.appendQueryParameter("viewType", "app_join")
                    .appendQueryParameter("smsAuthInfoYn", "Y")
                    .appendQueryParameter("titleYN", "N");
        }
        return builder.build();
    }

    /**
     * Terms page for a provision token. It differs from getTermsFirstPartyUrl only in the path
     * segment.
     */
    public Uri getTermsUrl(String token, String userLocale) {
        return new Uri.Builder()
                .scheme(HTTPS)
                .authority(getPaycoServerHost())
                .appendPath("viewServiceOffer.nhn")
                .appendQueryParameter("token", token)
                .appendQueryParameter("titleYN", "N")
                .appendQueryParameter("userLocale", userLocale)
                .build();
    }

    public Uri getTermsFirstPartyUrl(String token, String userLocale) {
        return new Uri.Builder()
                .scheme(HTTPS)
                .authority(getPaycoServerHost())
                .appendPath("viewServiceProvision.nhn")
                .appendQueryParameter("token", token)
                .appendQueryParameter("titleYN", "N")
                .appendQueryParameter("userLocale", userLocale)
                .build();
    }

    public static String getBaseUri(Uri uri) { return uri.getScheme() + "://" + uri.getAuthority(); }
}
