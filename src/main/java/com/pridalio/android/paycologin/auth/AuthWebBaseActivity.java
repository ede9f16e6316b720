/*
 * Base for screens that show a page in a WebView and watch its navigation for their own redirect.
 * A subclass calls initWebView from onCreate. From then on, each URL the page loads and each page
 * start goes to the subclass's handleUrl. The right title button and the back key both end the
 * screen as canceled, and onDestroy dismisses any open dialog and destroys the WebView.
 */
package com.pridalio.android.paycologin.auth;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.util.AppInfoUtils;
import com.pridalio.android.paycologin.util.AuthLocaleUtils;
import com.pridalio.android.paycologin.widget.JsAlert;
import com.pridalio.android.paycologin.widget.TitleMenuView;

/**
 * WebView로 페이지를 여는 화면의 공통 Activity. 제목 메뉴와 WebView를 설정하고,
 * 페이지 이동은 화면마다의 handleUrl에 맡기며, 닫기와 뒤로 가기는 취소로 돌려준다.
 */
public abstract class AuthWebBaseActivity extends AuthBaseActivity {
    /**
     * The SDK name and version are passed into the WebView user agent string.
     */
    private static final String SDK_NAME = "PAYCOLOGINSDK";
    private static final String SDK_VERSION = "1.5.17";

    /**
     * This field is visible to subclasses so they can stop loading once they catch a redirect. It
     * is null before initWebView and after onDestroy.
     */
    WebView webView;
    /**
     * The most recent dialog opened for a page alert or confirm, kept so onDestroy can dismiss it.
     */
    private JsAlert jsAlert;

    /**
     * 화면마다의 redirect URL이면 처리하고 true를 반환한다.
     */
    abstract boolean handleUrl(String url);

    /**
     * 제목이 titleId인 WebView 화면을 만들고, 저장된 상태가 있으면 되살리고 없으면 url을 연다.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void initWebView(int titleId, Bundle savedInstanceState, String url) {
        setContentView(R.layout.com_pridalio_android_paycologin_activity_web);

        TitleMenuView titleMenuView = findViewById(R.id.com_pridalio_android_paycologin_web_title);
        titleMenuView.setCenterTitle(AuthLocaleUtils.getStringLocaleLang(this, PaycoLoginConfig.getLangType(), titleId));
        titleMenuView.setTitleClickListener(new TitleMenuView.TitleClickListener() {
            @Override
            public void onTitleClicked(TitleMenuView.TitleEventType eventType) {
                if (eventType == TitleMenuView.TitleEventType.RIGHT) {
                    emitCancel(RESULT_CANCELED);
                }
            }
        });

        webView = findViewById(R.id.com_pridalio_android_paycologin_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(AppInfoUtils.getUserAgentString(webView, SDK_NAME, SDK_VERSION));
        webView.setWebViewClient(new AuthWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                jsAlert = JsAlert.showCheckAlert(view, message, PaycoLoginConfig.getLangType(), result);
                // Returning true tells the WebView that the app handles this dialog itself.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                jsAlert = JsAlert.showConfirmAlert(view, message, PaycoLoginConfig.getLangType(), result);
                return true;
            }
        });

        // A saved state restores the previous page history instead of loading url. With no
        // connection, nothing is loaded and the network message is shown.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else if (!isDataConnected()) {
            showMsgNetworkAvailableOnUiThread();
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never moves through the page history; it always cancels the screen.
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

    private class AuthWebViewClient extends WebViewClient {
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
            // Page starts are checked too, so handleUrl can run twice for one redirect. The
            // subclasses' redirectHandled flags make sure it is acted on only once.
            if (!handleUrl(url)) {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures while offline show the network message.
            if (request.isForMainFrame() && !isDataConnected()) {
                showMsgNetworkAvailableOnUiThread();
            }
        }
    }
}
