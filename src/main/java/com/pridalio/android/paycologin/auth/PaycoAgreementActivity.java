package com.pridalio.android.paycologin.auth;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.env.UrlMakeHelper;
import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.model.user.ProvisionTokenInfo;
import com.pridalio.android.paycologin.util.AppInfoUtils;
import com.pridalio.android.paycologin.util.AuthLocaleUtils;
import com.pridalio.android.paycologin.widget.JsAlert;
import com.pridalio.android.paycologin.widget.TitleMenuView;

/**
 * 약관 동의 화면. 약관 페이지를 WebView로 열고, 동의 후 약관 redirect가 오면
 * 추가 정보를 채운 ProvisionTokenInfo를 AGREEMENT_SUCCESS로 돌려준다.
 */
public class PaycoAgreementActivity extends AuthBaseActivity {
    private static final String TAG = PaycoAgreementActivity.class.getSimpleName();
    private static final String SDK_NAME = "PAYCOLOGINSDK";
    private static final String SDK_VERSION = "1.5.17";

    private ProvisionTokenInfo provisionTokenInfo;
    private boolean redirectHandled;
    private WebView webView;
    private JsAlert jsAlert;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        provisionTokenInfo = (ProvisionTokenInfo) getIntent().getSerializableExtra(PaycoLoginNavigator.EXTRA_PROVISION_TOKEN_INFO);
        String termsUrl = UrlMakeHelper.getTermsUrl(provisionTokenInfo, PaycoLoginConfig.getLangType().getCode());
        if (termsUrl == null) {
            // The session manager takes only a cancel or a success from this screen.
            emitCancel(RESULT_CANCELED);
            return;
        }

        setContentView(R.layout.com_pridalio_android_paycologin_activity_web);
        TitleMenuView titleMenuView = (TitleMenuView) findViewById(R.id.com_pridalio_android_paycologin_web_title);
        titleMenuView.setCenterTitle(AuthLocaleUtils.getStringLocaleLang(this, PaycoLoginConfig.getLangType()
                , R.string.com_pridalio_android_paycologin_agreement_title));
        titleMenuView.setTitleClickListener(new TitleMenuView.TitleClickListener() {
            @Override
            public void onTitleClicked(TitleMenuView.TitleEventType eventType) {
                if (eventType == TitleMenuView.TitleEventType.RIGHT) {
                    emitCancel(RESULT_CANCELED);
                }
            }
        });

        webView = (WebView) findViewById(R.id.com_pridalio_android_paycologin_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(AppInfoUtils.getUserAgentString(webView, SDK_NAME, SDK_VERSION));
        webView.setWebViewClient(new AgreementWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                jsAlert = JsAlert.showCheckAlert(view, message, PaycoLoginConfig.getLangType(), result);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                jsAlert = JsAlert.showConfirmAlert(view, message, PaycoLoginConfig.getLangType(), result);
                return true;
            }
        });

        if (!isDataConnected()) {
            showMsgNetworkAvailableOnUiThread();
        } else {
            webView.loadUrl(termsUrl);
        }
    }

    /**
     * 약관 redirect URL이면 처리하고 true를 반환한다.
     */
    private boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        if (PaycoLoginNavigator.findCallbackType(this, uri) != CustomTabsCallbackType.TERMS) {
            return false;
        }
        if (webView != null) {
            webView.stopLoading();
        }
        if (redirectHandled) {
            return true;
        }
        redirectHandled = true;

        String extraInfo = uri.getQueryParameter("extraInfo");
        Logger.i(TAG, "terms agreed for id " + provisionTokenInfo.getId());
        provisionTokenInfo.setExtraInfo(extraInfo == null ? "" : extraInfo);
        Intent intent = new Intent();
        intent.putExtra(PaycoLoginNavigator.EXTRA_PROVISION_TOKEN_INFO, provisionTokenInfo);
        setResult(AuthCallbackResultCodeOffset.AGREEMENT_SUCCESS.toResultCode(), intent);
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        emitCancel(RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        if (jsAlert != null) {
            jsAlert.dismiss();
            jsAlert = null;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private class AgreementWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!handleUrl(url)) {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame() && !isDataConnected()) {
                showMsgNetworkAvailableOnUiThread();
            }
        }
    }
}
