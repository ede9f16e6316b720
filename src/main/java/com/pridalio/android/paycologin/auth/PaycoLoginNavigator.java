package com.pridalio.android.paycologin.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pridalio.android.paycologin.model.user.ProvisionTokenInfo;

/**
 * SDK의 로그인 화면과 약관 동의 화면으로 이동한다. 결과는 호출 Activity의 onActivityResult로 돌아온다.
 */
public class PaycoLoginNavigator {
    static final String EXTRA_PROVISION_TOKEN_INFO = "provisionTokenInfo";

    private static final String NO_CUSTOM_TABS_CALLBACK_HOST = "payco";

    /**
     * WebView(또는 Custom Tabs) 로그인 화면을 LOGIN 요청 코드로 띄운다.
     *
     * @param activity 결과를 받을 Activity
     */
    public static void goWebViewLogin(Activity activity) {
        Intent intent = new Intent(activity, PaycoLoginActivity.class);
        activity.startActivityForResult(intent, AuthCallbackRequestCodeOffset.LOGIN.toRequestCode());
    }

    /**
     * 약관 동의 화면을 AGREEMENT 요청 코드로 띄운다.
     *
     * @param activity           결과를 받을 Activity
     * @param provisionTokenInfo 약관 token과 1회성 code 정보
     */
    public static void goWebViewAgreement(Activity activity, ProvisionTokenInfo provisionTokenInfo) {
        Intent intent = new Intent(activity, PaycoAgreementActivity.class);
        intent.putExtra(EXTRA_PROVISION_TOKEN_INFO, provisionTokenInfo);
        activity.startActivityForResult(intent, AuthCallbackRequestCodeOffset.AGREEMENT.toRequestCode());
    }

    /**
     * 로그인/약관 redirect URL이면 그 종류를 돌려준다. Custom Tabs용 intent 형식과
     * WebView용 https://payco/... 형식을 모두 확인한다.
     *
     * @return CustomTabsCallbackType, redirect가 아니면 null
     */
    static CustomTabsCallbackType findCallbackType(Context context, Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return null;
        }
        if (NO_CUSTOM_TABS_CALLBACK_HOST.equals(uri.getHost())) {
            if ("/oauth2.0/appCallback".equals(uri.getPath())) {
                return CustomTabsCallbackType.LOGIN;
            }
            if ("/agreement/appCallback".equals(uri.getPath())) {
                return CustomTabsCallbackType.TERMS;
            }
            return null;
        }
        if ("intent".equals(uri.getScheme()) || "paycologinsdk".equals(uri.getScheme())) {
            return CustomTabsCallbackType.findCallbackTypeByPath(context, uri.getPath());
        }
        return null;
    }
}
