package com.pridalio.android.paycologin.auth;

import com.pridalio.android.paycologin.EnvType;
import com.pridalio.android.paycologin.LangType;
import com.pridalio.android.paycologin.PaycoLoginManager;
import com.pridalio.android.paycologin.PaycoLoginManagerConfiguration;

/**
 * SDK 내부에서 {@link PaycoLoginManager} 설정값을 읽는 창구.
 * {@link PaycoLoginManager#init} 전에 부르면 IllegalStateException 이 난다.
 */
public class PaycoLoginConfig {

    private PaycoLoginConfig() {
    }

    private static PaycoLoginManagerConfiguration getConfiguration() {
        return PaycoLoginManager.getInstance().getPaycoLoginManagerConfiguration();
    }

    public static String getServiceProviderCode() {
        return getConfiguration().getServiceProviderCode();
    }

    public static String getClientId() {
        return getConfiguration().getClientId();
    }

    public static String getClientSecret() {
        return getConfiguration().getClientSecret();
    }

    public static String getAppName() {
        return getConfiguration().getAppName();
    }

    public static LangType getLangType() {
        return getConfiguration().getLangType();
    }

    public static EnvType getEnvType() {
        return getConfiguration().getEnvType();
    }

    /**
     * Custom Tabs 로 로그인 화면을 띄울 수 있는지 여부.
     *
     * @return 사용 가능하면 true
     */
    public static boolean isCustomTabsUsable() {
        return CustomTabsLaunchStatus.isCustomTabsUsable(PaycoLoginInstance.getInstance().getAppContext());
    }

    /**
     * 약관 동의 완료 후 돌아올 redirect URI.
     *
     * @return redirect URI
     */
    public static String getTermsRedirectUri() {
        return CustomTabsCallbackType.TERMS.getRedirectUri(PaycoLoginInstance.getInstance().getAppContext());
    }
}
