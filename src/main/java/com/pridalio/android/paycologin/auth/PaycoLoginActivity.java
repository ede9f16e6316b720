/*
 * Runs the login page and turns its redirect into a token request. It uses Custom Tabs, launched
 * from onResume, when they are usable, and otherwise uses the base WebView. The redirect reaches
 * handleRedirect through onNewIntent or through handleUrl. A random authState goes out with the
 * login URL and must come back unchanged. Both authState and the launch status survive recreation,
 * so a restored screen checks the same state and does not open the tab again.
 */
package com.pridalio.android.paycologin.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import com.pridalio.android.paycologin.Errors;
import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.env.UrlManager;
import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.util.AuthStateUtils;
import com.pridalio.android.paycologin.util.StringUtils;

/**
 * PAYCO 로그인 화면. 로그인 페이지를 WebView(또는 사용 가능하면 Custom Tabs)로 열고,
 * redirect URI로 돌아온 authorization code로 토큰을 발급받는다.
 */
public class PaycoLoginActivity extends AuthWebBaseActivity {
    private static final String TAG = PaycoLoginActivity.class.getSimpleName();
    private static final String KEY_AUTH_STATE = "authState";
    private static final String KEY_LAUNCH_STATUS = "launchStatus";
    /**
     * Marks an intent that has already been forwarded, so the forwarded copy is not forwarded
     * again.
     */
    private static final String EXTRA_FORWARDED = "com.pridalio.android.paycologin.forwardedCallback";

    private String authState;
    private boolean useCustomTabs;
    private CustomTabsLaunchStatus launchStatus = CustomTabsLaunchStatus.DEFAULT;
    private boolean redirectHandled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The browser opens the Custom Tabs redirect as a new instance; it hands the callback to
        // the instance that waits for it and closes.
        if (getIntent().getData() != null) {
            // An intent with data is a redirect. The first copy restarts this class with CLEAR_TOP
            // and SINGLE_TOP so an existing instance receives it in onNewIntent, and every copy
            // then finishes.
            if (!getIntent().getBooleanExtra(EXTRA_FORWARDED, false)) {
                Intent forward = new Intent(this, PaycoLoginActivity.class)
                        .setData(getIntent().getData())
                        .putExtra(EXTRA_FORWARDED, true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(forward);
            }
            finish();
            return;
        }

        CustomTabsLaunchStatus.initializeUsableStatus(this);
        useCustomTabs = CustomTabsLaunchStatus.isCustomTabsUsable(this);
        if (savedInstanceState != null) {
            authState = savedInstanceState.getString(KEY_AUTH_STATE);
            // If the saved status is missing from the bundle, it falls back to DEFAULT, which
            // opens the tab again on the next onResume.
            launchStatus = CustomTabsLaunchStatus.valueOf(savedInstanceState.getString(KEY_LAUNCH_STATUS
                    , CustomTabsLaunchStatus.DEFAULT.name()));
        } else {
            authState = AuthStateUtils.generateAuthState();
        }

        // When Custom Tabs are used, no WebView is set up and webView stays null.
        if (!useCustomTabs) {
            initWebView(R.string.com_pridalio_android_paycologin_login_title, savedInstanceState, getLoginUrl());
        }
    }

    private String getLoginUrl() {
        return UrlManager.getAuthLoginUrl(PaycoLoginConfig.getServiceProviderCode(), PaycoLoginConfig.getClientId()
                , CustomTabsCallbackType.LOGIN.getRedirectUri(this), "Y"
                , PaycoLoginConfig.getLangType().getCode(), authState).toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!useCustomTabs || isFinishing()) {
            return;
        }
        // DEFAULT opens the tab and moves to LAUNCHED. onNewIntent runs before the following
        // onResume, so a redirect sets LAUNCH_FINISHED first and that resume does nothing. A
        // resume while still LAUNCHED means no redirect came, so it counts as a cancel.
        if (launchStatus == CustomTabsLaunchStatus.DEFAULT) {
            launchStatus = CustomTabsLaunchStatus.LAUNCHED;
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.intent.setPackage(CustomTabsLaunchStatus.getCustomTabsTargetPackageName(this));
            customTabsIntent.launchUrl(this, Uri.parse(getLoginUrl()));
        } else if (launchStatus == CustomTabsLaunchStatus.LAUNCHED) {
            // Back here without a callback: the user closed the tab.
            launchStatus = CustomTabsLaunchStatus.LAUNCH_FINISHED;
            emitCancel(RESULT_CANCELED);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        if (PaycoLoginNavigator.findCallbackType(this, uri) == CustomTabsCallbackType.LOGIN) {
            launchStatus = CustomTabsLaunchStatus.LAUNCH_FINISHED;
            handleRedirect(uri);
        }
    }

    /**
     * redirect URL이면 처리하고 true를 반환한다.
     */
    @Override
    boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        if (PaycoLoginNavigator.findCallbackType(this, uri) != CustomTabsCallbackType.LOGIN) {
            return false;
        }
        if (webView != null) {
            webView.stopLoading();
        }
        handleRedirect(uri);
        return true;
    }

    private void handleRedirect(Uri uri) {
        if (redirectHandled) {
            return;
        }
        redirectHandled = true;

        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");
        String extraInfo = uri.getQueryParameter("extraInfo");
        // A redirect without a code means the login was not authorized. The error query value is
        // only logged, and the screen is canceled.
        if (StringUtils.isBlank(code)) {
            // The page came back without authorizing.
            Logger.i(TAG, "login redirect without code: " + uri.getQueryParameter("error"));
            emitCancel(RESULT_CANCELED);
            return;
        }
        // The returned state must equal this screen's authState. A blank or different value fails
        // with E123, and no token is requested.
        if (StringUtils.isBlank(state) || !state.equals(authState)) {
            Logger.e(TAG, "login redirect state does not match.");
            emitFail(AuthCallbackResultCodeOffset.LOGIN_FAIL.toResultCode(), Errors.E123);
            return;
        }
        // extraInfo defaults to an empty string, and the call passes the LOGIN_FAIL result code
        // and RESULT_OK.
        getUserTokenInfos(code, extraInfo == null ? "" : extraInfo
                , AuthCallbackResultCodeOffset.LOGIN_FAIL.toResultCode(), RESULT_OK);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_AUTH_STATE, authState);
        outState.putString(KEY_LAUNCH_STATUS, launchStatus.name());
        // The WebView state is saved only on the WebView path, and initWebView restores it when
        // the screen is recreated.
        if (webView != null) {
            webView.saveState(outState);
        }
    }
}
