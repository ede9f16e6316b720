/*
 * Shows the terms page for a provision token and waits for the terms redirect. onCreate reads the
 * ProvisionTokenInfo from the intent and builds the page URL from it. When the page reaches the
 * terms callback, handleUrl stores the extraInfo query value on that same object and returns it
 * with the AGREEMENT_SUCCESS result code.
 */
package com.pridalio.android.paycologin.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.env.UrlMakeHelper;
import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.model.user.ProvisionTokenInfo;

/**
 * 약관 동의 화면. 약관 페이지를 WebView로 열고, 동의 후 약관 redirect가 오면
 * 추가 정보를 채운 ProvisionTokenInfo를 AGREEMENT_SUCCESS로 돌려준다.
 */
public class PaycoAgreementActivity extends AuthWebBaseActivity {
    private static final String TAG = PaycoAgreementActivity.class.getSimpleName();

    private ProvisionTokenInfo provisionTokenInfo;
    private boolean redirectHandled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        provisionTokenInfo = (ProvisionTokenInfo) getIntent().getSerializableExtra(PaycoLoginNavigator.EXTRA_PROVISION_TOKEN_INFO);
        String termsUrl = UrlMakeHelper.getTermsUrl(provisionTokenInfo, PaycoLoginConfig.getLangType().getCode());
        // If no URL can be built from the token info, the screen closes as canceled without
        // showing any page.
        if (termsUrl == null) {
            // The session manager takes only a cancel or a success from this screen.
            emitCancel(RESULT_CANCELED);
            return;
        }

        // Passing null as the saved state means a recreated screen reloads the terms page instead
        // of restoring it.
        initWebView(R.string.com_pridalio_android_paycologin_agreement_title, null, termsUrl);
    }

    /**
     * 약관 redirect URL이면 처리하고 true를 반환한다.
     */
    @Override
    boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        if (PaycoLoginNavigator.findCallbackType(this, uri) != CustomTabsCallbackType.TERMS) {
            return false;
        }
        if (webView != null) {
            webView.stopLoading();
        }
        // shouldOverrideUrlLoading and onPageStarted can both report the same redirect, so only
        // the first call sets the result.
        if (redirectHandled) {
            return true;
        }
        redirectHandled = true;

        String extraInfo = uri.getQueryParameter("extraInfo");
        Logger.i(TAG, "terms agreed for id " + provisionTokenInfo.getId());
        // A missing extraInfo becomes an empty string, never null.
        provisionTokenInfo.setExtraInfo(extraInfo == null ? "" : extraInfo);
        Intent intent = new Intent();
        intent.putExtra(PaycoLoginNavigator.EXTRA_PROVISION_TOKEN_INFO, provisionTokenInfo);
        setResult(AuthCallbackResultCodeOffset.AGREEMENT_SUCCESS.toResultCode(), intent);
        finish();
        return true;
    }
}
