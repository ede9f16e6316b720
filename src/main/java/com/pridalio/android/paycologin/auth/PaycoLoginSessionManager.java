/*
 * Runs a client-side login session: login() passes authentication to an external app through an
 * explicit intent when a matching intent filter exists, and otherwise opens web view login. The
 * host activity must pass its activity results to onActivityResult, which dispatches on request
 * code and then on result code. A one-time code returned by the app is checked against local
 * configuration, then exchanged for tokens in two server calls (a third-party check, then the
 * token request), going through a terms agreement screen when the server asks for it. Outcomes
 * reach the OnLoginListener kept in paycoLoginSessionStatusCallback, which login() sets and the
 * result paths read, or an alert dialog that offers web login.
 */
package com.pridalio.android.paycologin.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pridalio.android.paycologin.Errors;
import com.pridalio.android.paycologin.OnLoginListener;
import com.pridalio.android.paycologin.OnLogoutListener;
import com.pridalio.android.paycologin.OnMemberProfileListener;
import com.pridalio.android.paycologin.PaycoLoginError;
import com.pridalio.android.paycologin.PaycoLoginExtraResult;
import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.api.MemberApi;
import com.pridalio.android.paycologin.api.task.MemberProfileTask;
import com.pridalio.android.paycologin.env.UrlManager;
import com.pridalio.android.paycologin.http.HttpExecutor;
import com.pridalio.android.paycologin.http.api.result.ApiResult;
import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.model.provider.ThirdPartyInfo;
import com.pridalio.android.paycologin.model.user.ProvisionTokenInfo;
import com.pridalio.android.paycologin.model.user.Token;
import com.pridalio.android.paycologin.model.user.TokenResponse;
import com.pridalio.android.paycologin.util.AidUtils;
import com.pridalio.android.paycologin.util.AppInfoUtils;
import com.pridalio.android.paycologin.util.AuthLocaleUtils;
import com.pridalio.android.paycologin.util.JsonUtils;
import com.pridalio.android.paycologin.util.PaycoLoginLoggerUtils;
import com.pridalio.android.paycologin.util.PaycoLoginUtils;
import com.pridalio.android.paycologin.util.ProgressDialogHelper;
import com.pridalio.android.paycologin.util.StringUtils;
import com.pridalio.android.paycologin.util.UiThreadHelper;
import com.pridalio.android.paycologin.widget.PaycoLoginAlertDialogBuilder;

import java.io.IOException;

import org.json.JSONObject;

/**
 * PAYCO 로그인 Session 관리 API를 가진 class
 */
public class PaycoLoginSessionManager {
    /**
     * Tag used by every Logger call in this class.
     */
    private static final String TAG = PaycoLoginSessionManager.class.getSimpleName();
    /**
     * Intent extra key read from the app's result to show the app's environment when the
     * environments do not match.
     */
    private static final String PAYCO_ID_ENV_TYPE_KEY = "paycoIdEnvType";
    /**
     * Intent extra key under which login() sends the SDK's configured environment name to the app.
     */
    private static final String PAYCO_LOGIN_ENV_TYPE_KEY = "paycoLoginEnvType";
    /**
     * Holder for the listener passed to login(); the success, failure and cancel callbacks below
     * all read onLoginListener from it, so login() has to run before a result reaches
     * onActivityResult.
     */
    public PaycoLoginSessionStatusCallback paycoLoginSessionStatusCallback = new PaycoLoginSessionStatusCallback();

    /**
     * PAYCO 앱으로 로그인을 위임하며, PAYCO 앱을 사용할 수 없으면 웹 로그인으로 진행한다.
     *
     * @param activity          apk 패키지 정보와 인증 결과를 수신하기 위해 {@link Activity}가 필요하다.
     * @param onLoginListener   로그인을 위한 {@link OnLoginListener}
     */
    public void login(Activity activity, OnLoginListener onLoginListener) {
        // Argument checks here only write to the log; control reaches the next line in every case.
        initCheckParams(activity, onLoginListener);
        // Stored before branching because the result arrives later, through a separate
        // onActivityResult call.
        paycoLoginSessionStatusCallback.onLoginListener = onLoginListener;

        try {
            // The app route is taken only when the device has an activity matching this action;
            // otherwise, or if anything in this block throws, control falls through to web login
            // below.
            if(AppInfoUtils.isExistIntentFilter(activity, "com.nhnent.payapp.action.AUTH_LOGIN")) {
                // The app sends back clientId, clientPackageName and appName, which
                // hasLoginResultParametersError compares with the same local values sent here.
                Intent intent = new Intent();
                intent.putExtra("serviceProviderCode", PaycoLoginConfig.getServiceProviderCode());
                intent.putExtra("clientId", PaycoLoginConfig.getClientId());
                intent.putExtra("clientPackageName", AppInfoUtils.getCurrentAppPackageName());
                intent.putExtra("appName", PaycoLoginConfig.getAppName());
                intent.putExtra("paycoLoginSdkVersion", "1.5.17");
                intent.putExtra("langCode", PaycoLoginConfig.getLangType().getCode());
                intent.putExtra(PAYCO_LOGIN_ENV_TYPE_KEY, PaycoLoginConfig.getEnvType().name());

                //Intent setup for implicit intent filter.
                intent.setPackage("com.nhnent.payapp");
                intent.setAction("com.nhnent.payapp.action.AUTH_LOGIN");
                // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target
                // activity forward instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // Uses the ONETIME request code, so the app's reply is handled by the ONETIME
                // branch of onActivityResult.
                activity.startActivityForResult(intent, AuthCallbackRequestCodeOffset.ONETIME.toRequestCode());
                // Returning here skips the web login fallback below.
                return;
            }

        } catch (Exception e) {
            // A failed launch is only logged; login still proceeds through the web view.
            Logger.e(TAG, e.getMessage(), e);
        }

        //웹 로그인.
        PaycoLoginNavigator.goWebViewLogin(activity);
    }

    /**
     * PAYCO 앱에 로그인 Session을 종료한다.
     *
     * @param onLogoutListener 로그아웃을 수신하기 위한 {@link OnLogoutListener}
     */
    public void logout(OnLogoutListener onLogoutListener) {
        // A null listener is logged and ignored, and no logout request is made.
        if (onLogoutListener == null) {
            Logger.e(TAG, "OnLogoutListener can't be null");
            return;
        }
        // Hands the logout and its listener to the shared PaycoLoginInstance singleton.
        PaycoLoginInstance.getInstance().doLogoutByApi(onLogoutListener);
    }

    /**
     * 현재 로그인 중인 사용자의 access token을 반환한다.
     *
     * @return  access token을 반환하며, 로그인되지 않은 경우에는 <code>""</code>를 반환한다.
     */
    public String getAccessToken() {
        // The stored token is returned only while the singleton reports a logged-in state;
        // otherwise callers receive an empty string whatever the singleton holds.
        if(PaycoLoginInstance.getInstance().isLogin()) {
            return PaycoLoginInstance.getInstance().getAccessToken();
        }

        return "";
    }

    /**
     * 발급받은 accessToken을 이용하여 회원 프로필 정보를 가져온다.
     *
     * @param   clientId        {@link PaycoLoginConfig#getClientId()} ClientId
     * @param   accessToken     유효한 access token
     * @param   listener        회원 프로필 조회 결과를 수신하기 위한 {@link OnMemberProfileListener}
     */
    public void getMemberProfile(String clientId, String accessToken, OnMemberProfileListener listener) {
        // Client id and token come from the arguments, not from the stored session; the request
        // goes to the API gateway base URL and its result goes to the given listener, not to the
        // session callback.
        new MemberProfileTask(clientId, accessToken, listener).execute(UrlManager.getApiGatewayBaseUrl());
    }

    /**
     * Neither check throws or stops the caller, and the activity check is skipped when the
     * listener is null because of the early return.
     */
    private void initCheckParams(Activity activity, OnLoginListener onLoginListener) {
        if(onLoginListener == null) {
            Logger.e(TAG, "OnLoginListener can't be null.");
            return;
        }
        if (activity == null) {
            Logger.e(TAG, "You must initialize the PaycoIdManager instance with you current Activity");
        }
    }

    /**
     * Callback method for PaycoLoginActivity to SessionManager.
     *
     * @param activity      apk 패키지 정보와 인증 결과를 수신하기 위해 {@link Activity}가 필요하다.
     * @param requestCode   액티비티를 식별하기 위해 사용되는 코드번호
     * @param resultCode    결과값 코드
     * @param data          결과 데이터
     * @return              SDK의 요청 코드(LOGIN, ONETIME, AGREEMENT)이면 <code>true</code>, 아니면 <code>false</code>
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // An exception thrown while dispatching a result is only logged, so no listener callback
        // is made for that result.
        try {
            Logger.i(TAG, "PaycoLoginSessionManager onActivityResult():requestCode=" + requestCode + "|resultCode=" + resultCode);
            // Each request code is matched in both its current and its old numbering. The
            // app-based login from login() replies under ONETIME; LOGIN results are finished here
            // directly as success, cancel or error.
            if(requestCode == AuthCallbackRequestCodeOffset.LOGIN.toRequestCode() || requestCode == AuthCallbackRequestCodeOffset.LOGIN.getOldRequestCode()) {
                // Result codes other than cancel, OK and LOGIN_FAIL produce no listener callback
                // here.
                if(resultCode == Activity.RESULT_CANCELED) {
                    doPostActionsByCancel();

                } else if(resultCode == Activity.RESULT_OK) {
                    // RESULT_OK carries only the refresh token; the access token and expiry are
                    // taken from PaycoLoginInstance inside doPostActions.
                    doPostActions(data);

                } else if(resultCode == AuthCallbackResultCodeOffset.LOGIN_FAIL.toResultCode()
                    || resultCode == AuthCallbackResultCodeOffset.LOGIN_FAIL.getOldResultCode()) {
                    // The app's own error reaches onFail only when both its code and its message
                    // are present; otherwise E134 is reported, and with no intent at all E119.
                    Logger.e(TAG, "AuthCallbackResultCodeOffset.LOGIN_FAIL returned.");
                    if(data != null) {
                        int errorCode = data.getIntExtra("pa_in_er_c", -1);
                        String errorMsg = data.getStringExtra("pa_in_er_msg");
                        if(errorCode != -1 && errorMsg != null) {
                            emitFail(activity, errorCode, errorMsg);
                        } else {
                            emitFail(activity, Errors.E134);
                        }

                    } else {
                        emitFail(activity, Errors.E119);
                    }
                }

            } else if(requestCode == AuthCallbackRequestCodeOffset.ONETIME.toRequestCode() || requestCode == AuthCallbackRequestCodeOffset.ONETIME.getOldRequestCode()) {

                // Replies from the external app started by login() arrive under this request code.
                if(resultCode == Activity.RESULT_CANCELED) {
                    doPostActionsByCancel();

                } else if(resultCode == AuthCallbackResultCodeOffset.LOGIN_FAIL.toResultCode()
                    || resultCode == AuthCallbackResultCodeOffset.LOGIN_FAIL.getOldResultCode()) {
                    // Unlike the LOGIN branch, failure here does not call onFail but shows the web
                    // login fallback dialog; an error code alone is enough to pass through, a
                    // missing message being shown as empty. No code gives E135, no intent E120.
                    Logger.e(TAG, "Onetime AuthCallbackResultCodeOffset.LOGIN_FAIL returned.");
                    if(data != null) {
                        int from1stErrorCode = data.getIntExtra("pa_in_er_c", -1);
                        String from1stErrorMessage = data.getStringExtra("pa_in_er_msg");
                        if(from1stErrorCode != -1) {
                            fallbackToWebViewLogin(activity, from1stErrorCode, from1stErrorMessage);
                        } else {
                            fallbackToWebViewLogin(activity, Errors.E135.getErrorCode(), null);
                        }

                    } else {
                        fallbackToWebViewLogin(activity, Errors.E120.getErrorCode(), null);
                    }

                } else if(resultCode == AuthCallbackResultCodeOffset.ONETIME_SUCCESS.toResultCode()
                        || resultCode == AuthCallbackResultCodeOffset.ONETIME_SUCCESS.getOldResultCode()) {
                    // A success result without an intent cannot supply a one-time code, so it ends
                    // in the fallback dialog with E136.
                    if(data == null) {
                        Logger.e(TAG, "Auth callback result data is null");
                        fallbackToWebViewLogin(activity, Errors.E136.getErrorCode(), null);
                        return true;
                    }

                    // Any of these five strings is null when its extra is absent; a missing
                    // clientId, clientPackageName or appName then fails the equality checks in
                    // hasLoginResultParametersError.
                    OnetimeCodeRequestInfo ocr = new OnetimeCodeRequestInfo(
                            data.getStringExtra("onetimeCode"),
                            data.getStringExtra("id"),
                            data.getStringExtra("clientId"),
                            data.getStringExtra("clientPackageName"),
                            data.getStringExtra("appName")
                    );

                    // The check has already shown the fallback dialog when it returns true, so
                    // this branch only has to stop.
                    if(hasLoginResultParametersError(activity, ocr)) {
                        return true;
                    }

                    // Starts the asynchronous exchange; the listener is called later from the
                    // network callbacks, not before this method returns.
                    getTokenByOnetimeCode(activity, ocr);

                } else if(resultCode == AuthCallbackResultCodeOffset.ENV_MATCH_FAIL.toResultCode()
                        || resultCode == AuthCallbackResultCodeOffset.ENV_MATCH_FAIL.getOldResultCode()) {
                    // The confirm button opens web login; if the result carries no intent,
                    // showAlertMismatchedEnvType returns without a dialog and nothing else happens
                    // for this result.
                    showAlertMismatchedEnvType(activity, AuthCallbackRequestCodeOffset.ONETIME, data
                            , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            PaycoLoginNavigator.goWebViewLogin(activity); //웹 로그인.
                        }
                    });
                }

            } else if(requestCode == AuthCallbackRequestCodeOffset.AGREEMENT.toRequestCode()
                    || requestCode == AuthCallbackRequestCodeOffset.AGREEMENT.getOldRequestCode()) {
                if(resultCode == Activity.RESULT_CANCELED) {
                    doPostActionsByCancel();

                } else if(resultCode == AuthCallbackResultCodeOffset.AGREEMENT_SUCCESS.toResultCode()
                        || resultCode == AuthCallbackResultCodeOffset.AGREEMENT_SUCCESS.getOldResultCode()) {
                    // A missing intent gives E137 and missing token info E138; both end in the
                    // fallback dialog rather than onFail.
                    if(data == null) {
                        Logger.e(TAG, "Auth callback result data is null");
                        fallbackToWebViewLogin(activity, Errors.E137.getErrorCode(), null);
                        return true;
                    }

                    // Read back under PaycoLoginNavigator.EXTRA_PROVISION_TOKEN_INFO;
                    // ProvisionTokenInfo is the same type the 430 case hands to
                    // goWebViewAgreement.
                    ProvisionTokenInfo provisionTokenInfo = (ProvisionTokenInfo) data.getSerializableExtra(PaycoLoginNavigator.EXTRA_PROVISION_TOKEN_INFO);
                    if(provisionTokenInfo == null) {
                        Logger.e(TAG, "provisionTokenInfo is null");
                        fallbackToWebViewLogin(activity, Errors.E138.getErrorCode(), null);
                        return true;
                    }

                    getTokenByOnetimeCodeAfterTermsAgreement(activity, provisionTokenInfo);
                }
            } else {
                // Request codes not belonging to this SDK return false so the host can handle them
                // itself.
                return false;
            }
        } catch (Exception e) {
            Logger.e(TAG, "PaycoLoginSessionManager onActivityResult() error:" + e.getMessage(), e);
        }
        // Every request code of the SDK's own returns true, including after an exception caught
        // above; any other request code returned false before this point.
        return true;
    }

    /**
     * PAYCO 앱이 인증 Server에 접속한 서비스의 제3자 제공 여부를 확인한다. 3자 or 1자 이용동의 화면 여부에 따라 처리를 달리 한다.<br />
     *
     * @param listener  제3자 제공 여부 조회 결과를 수신하기 위한 listener
     */
    private void checkThirdParty(HttpExecutor.OnResponseListener<JSONObject> listener) {
        //@ServiceProviderCode 가맹점 코드, @ClientId 인증된 클라이언트 ID.
        MemberApi.getThirdPartyYn(PaycoLoginConfig.getServiceProviderCode(), PaycoLoginConfig.getClientId(), listener);
    }

    /**
     * 서비스의 제3자 제공 여부를 확인한 뒤, 제공자가 사용자의 서비스 사용을 위해 발급한 1 회성 code를 이용해 인증 Server에 요청하여<br />
     * access token을 얻어오거나 3자 정보 제공에 대한 동의 기능을 하는 {@link Activity}로 이동하게 한다.<br />
     *
     * @param activity              {@link Activity}
     * @param ocr                   OnetimeCodeRequestInfo
     */
    private void getTokenByOnetimeCode(Activity activity, OnetimeCodeRequestInfo ocr) {
        // The dialog stays up across both server calls and is hidden by fallbackToWebViewLogin,
        // doPostActionsByIssuedToken, the 430 branch or the onFailure handlers.
        ProgressDialogHelper.showProcessingDialog(activity); //# 시간 걸리는 부분이므로 progress 표시.

        // The answer sets the is3rdParty flag for the token request: "Y" gives true, "N" gives
        // false, and any other value, null included, ends in the fallback dialog with E102.
        checkThirdParty(new HttpExecutor.OnResponseListener<JSONObject>() {
            @Override
            public void onSuccess(ApiResult<JSONObject> result) {
                try {
                    // Missing data gives E101, an exception while reading the answer E103 and a
                    // transport failure E104, each shown through the web login fallback dialog.
                    if(result.getData() == null) {
                        Logger.e(TAG, "MemberApi.getThirdPartyYn() API data is null");
                        fallbackToWebViewLogin(activity, Errors.E101.getErrorCode(), null);
                        return;
                    }

                    ThirdPartyInfo thirdPartyInfo = new ThirdPartyInfo(result.getData());
                    if("Y".equals(thirdPartyInfo.getThirdPartyYn())) {
                        // The same ocr is passed on, so the app's one-time code is used for the
                        // token request and kept for a possible agreement step.
                        getTokenByOnetimeCode(activity, ocr, true);

                    } else if("N".equals(thirdPartyInfo.getThirdPartyYn())) {
                        getTokenByOnetimeCode(activity, ocr, false);

                    } else {
                        PaycoLoginLoggerUtils.printError(TAG, result.getData(), "MemberApi.getThirdPartyYn() API call not success:");
                        fallbackToWebViewLogin(activity, Errors.E102.getErrorCode(), null);
                    }

                } catch (Exception e) {
                    PaycoLoginLoggerUtils.printError(TAG, result.getData(), "MemberApi.getThirdPartyYn() API call not success:");
                    fallbackToWebViewLogin(activity, Errors.E103.getErrorCode(), null);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                Logger.e(TAG, "MemberApi.getThirdPartyYn() API call not success:" + exception.getMessage());
                fallbackToWebViewLogin(activity, Errors.E104.getErrorCode(), null);
            }
        });
    }

    /**
     * 제공자가 사용자의 서비스 사용을 위해 발급한 1 회성 code를 이용해 인증 Server에 요청하여 3자제공 여부에 따라<br />
     * access token을 얻어오거나 3자 정보 제공에 대한 동의 기능을 하는 {@link android.app.Activity}로 이동하게 한다. 승인이 발생하면후속 작업을 진행하게 한다.<br />
     * 유효성 검증 및 사용자 정보 동의 처리를 위한 호출<br />
     *
     * @param activity              {@link Activity}
     * @param ocr                   OnetimeCodeRequestInfo
     * @param is3rdParty            제3자 제공 여부
     */
    private void getTokenByOnetimeCode(final Activity activity, final OnetimeCodeRequestInfo ocr, final boolean is3rdParty) {
        // Sends the one-time code with the third-party flag; the answer holds tokens, return code
        // "430" when terms must be agreed first, or another failure.
        MemberApi.getTokenByOnetimeCode(PaycoLoginConfig.getServiceProviderCode()
                , PaycoLoginConfig.getClientId(), ocr.getOnetimeCode(), is3rdParty
                , new HttpExecutor.OnResponseListener<JSONObject>() {
            @Override
            public void onSuccess(ApiResult<JSONObject> result) {
                try {
                    if(result.getData() == null) {
                        Logger.e(TAG, "MemberApi.getTokenByOnetimeCode API data is null.");
                        fallbackToWebViewLogin(activity, Errors.E109.getErrorCode(), null);
                        return;
                    }

                    TokenResponse tokenResponse = new TokenResponse(result.getData());
                    Token token = tokenResponse.getToken();
                    // Success needs the success flag, a token object and a non-blank access token;
                    // access token, expiry and display id are stored in the singleton before the
                    // listener is told.
                    if(tokenResponse.isSuccess() && (token != null) && StringUtils.isNotBlank(token.getAccessToken())) {
                        PaycoLoginInstance.getInstance().setLoginData(token.getAccessToken(), token.getExpiresIn(), token.getDisplayId());
                        // Extra info is set to empty because no agreement step took place; the
                        // post-agreement path stores the value carried in ProvisionTokenInfo
                        // instead.
                        PaycoLoginInstance.getInstance().setExtraInfo("");
                        AidUtils.sendLogAid(activity);
                        // The refresh token is not stored in the singleton, so it is passed
                        // straight into the listener's result.
                        doPostActionsByIssuedToken(token.getRefreshToken());

                    } else if(tokenResponse.getReturnCode().equals("430")) { //약관 동의 화면 표시.
                        // The progress dialog is closed because control leaves for the agreement
                        // screen instead of finishing a login.
                        ProgressDialogHelper.hideProcessingDialog();

                        // The id, one-time code and third-party flag are kept so the request after
                        // agreement can be repeated with the same values.
                        ProvisionTokenInfo provisionTokenInfo = new ProvisionTokenInfo();
                        provisionTokenInfo.setId(ocr.getId());
                        provisionTokenInfo.setOnetimeCode(ocr.getOnetimeCode());
                        provisionTokenInfo.set3rdParty(is3rdParty);

                        // Third-party requests carry the provision token and the others the terms
                        // token, both from the 430 response.
                        if(is3rdParty) {
                            provisionTokenInfo.setProvisionToken(tokenResponse.getToken().getProvisionToken());
                        } else {
                            provisionTokenInfo.setProvisionToken(tokenResponse.getToken().getTermsToken());
                        }

                        PaycoLoginNavigator.goWebViewAgreement(activity, provisionTokenInfo);
                    } else {
                        // Any other answer is logged with its data and ends in E110; an exception
                        // while reading it ends in E111.
                        PaycoLoginLoggerUtils.printError(TAG, result.getData(), "MemberApi.getTokenByOnetimeCode() API call not success:");
                        fallbackToWebViewLogin(activity, Errors.E110.getErrorCode(), null);
                    }

                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage(), e);
                    fallbackToWebViewLogin(activity, Errors.E111.getErrorCode(), null);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                ProgressDialogHelper.hideProcessingDialog();
                // An I/O error with no data connection shows only a network message: no fallback
                // dialog and no listener callback.
                if(exception instanceof IOException && !PaycoLoginUtils.isDataConnected(activity)) {
                    PaycoLoginUtils.showMsgNetworkAvailableOnUiThread(activity);
                } else {
                    Logger.e(TAG, "MemberApi.getTokenByOnetimeCode() API call onFailure():" + exception.getLocalizedMessage());
                    // Other failures, including I/O errors while a connection exists, use E112.
                    fallbackToWebViewLogin(activity, Errors.E112.getErrorCode(), null);
                }
            }
        });
    }

    /**
     * 약관 동의 이후의 함수.
     * @param activity              {@link Activity}
     * @param provisionTokenInfo    약관 동의 화면에서 전달받은 토큰 정보
     */
    private void getTokenByOnetimeCodeAfterTermsAgreement(final Activity activity, ProvisionTokenInfo provisionTokenInfo) {
        // Shown again because the earlier dialog was hidden in the 430 branch before the agreement
        // screen opened.
        ProgressDialogHelper.showProcessingDialog(activity); //# 시간 걸리는 부분이므로 progress 표시.

        // Repeats the token request with the one-time code and third-party flag saved in
        // ProvisionTokenInfo; no 430 case is handled here, so any non-success answer ends in E116.
        MemberApi.getTokenByOnetimeCode(PaycoLoginConfig.getServiceProviderCode()
                , PaycoLoginConfig.getClientId(), provisionTokenInfo.getOnetimeCode()
                , provisionTokenInfo.is3rdParty(), new HttpExecutor.OnResponseListener<JSONObject>() {
            @Override
            public void onSuccess(ApiResult<JSONObject> result) {
                try {
                    // There is no null-data check here as in the first exchange; any exception
                    // while reading the answer is caught below and reported as E117.
                    TokenResponse tokenResponse = new TokenResponse(result.getData());
                    Token token = tokenResponse.getToken();
                    if(tokenResponse.isSuccess() && (token != null) && StringUtils.isNotBlank(token.getAccessToken())) {
                        PaycoLoginInstance.getInstance().setLoginData(token.getAccessToken(), token.getExpiresIn(), token.getDisplayId());
                        // Stores the extra info held in the ProvisionTokenInfo read from the
                        // AGREEMENT result; doPostActionsByIssuedToken later parses it into the
                        // result.
                        PaycoLoginInstance.getInstance().setExtraInfo(provisionTokenInfo.getExtraInfo());
                        AidUtils.sendLogAid(activity);
                        doPostActionsByIssuedToken(token.getRefreshToken());

                    } else {
                        PaycoLoginLoggerUtils.printError(TAG, result.getData(), "MemberApi.getTokenByOnetimeCode() API call not success:");
                        fallbackToWebViewLogin(activity, Errors.E116.getErrorCode(), null);
                    }

                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage(), e);
                    fallbackToWebViewLogin(activity, Errors.E117.getErrorCode(), null);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                ProgressDialogHelper.hideProcessingDialog();
                // Same network handling as the first exchange, with E118 for other failures.
                if(exception instanceof IOException && !PaycoLoginUtils.isDataConnected(activity)) {
                    PaycoLoginUtils.showMsgNetworkAvailableOnUiThread(activity);
                } else {
                    Logger.e(TAG, "MemberApi.getTokenByOnetimeCode() API call onFailure():" + exception.getLocalizedMessage());
                    fallbackToWebViewLogin(activity, Errors.E118.getErrorCode(), null);
                }
            }
        });
    }

    /**
     * 인증 프로세스 실패시 사용자에게 실패 메시지 출력 및 로그인 form 초기화 작업.<br />
     *
     * @param activity      {@link android.app.Activity}
     * @param error         {@link Errors}
     */
    private void emitFail(final Activity activity, final Errors error) {
        // Runs through UiThreadHelper, like the other result paths, because it hides the progress
        // dialog and calls the listener.
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogHelper.hideProcessingDialog();
                // Login preferences are deleted before the listener hears of the failure.
                PaycoLoginInstance.getInstance().deleteLoginPreference();

                String rawErrorMessage = AuthLocaleUtils.getStringLocaleLang(activity
                        , PaycoLoginConfig.getLangType()
                        , R.string.com_pridalio_android_paycologin_auth_login_fail_msg);
                // Appends the numeric code in brackets: for an error code of 7 the text ends in "
                // [3E7]". The same text fills both the error message and the display message.
                String displayMessage = rawErrorMessage + " [3E" + error.getErrorCode() + "]";

                PaycoLoginError errorObject = new PaycoLoginError(error);
                errorObject.setErrorMessage(displayMessage);
                errorObject.setDisplayMessage(displayMessage);
                paycoLoginSessionStatusCallback.onLoginListener.onFail(errorObject);
            }
        });
    }

    /**
     * 인증 프로세스 실패시 사용자에게 실패 메시지 출력 및 로그인 form 초기화 작업.<br />
     *
     * @param activity      {@link Activity}
     * @param errorCode     error code
     * @param errorMessage  message
     */
    private void emitFail(final Activity activity, final int errorCode, final String errorMessage) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogHelper.hideProcessingDialog();
                PaycoLoginInstance.getInstance().deleteLoginPreference();

                String rawErrorMessage = AuthLocaleUtils.getStringLocaleLang(activity
                        , PaycoLoginConfig.getLangType()
                        , R.string.com_pridalio_android_paycologin_auth_login_fail_msg);
                // The code is not in the text here: for the message "timeout" the text ends in "
                // [3E] timeout", and the numeric code travels only in the error object's code
                // field.
                String displayMessage = rawErrorMessage + " [3E] " + errorMessage;

                PaycoLoginError errorObject = new PaycoLoginError();
                errorObject.setErrorCode(errorCode);
                errorObject.setErrorMessage(displayMessage);
                errorObject.setDisplayMessage(displayMessage);
                paycoLoginSessionStatusCallback.onLoginListener.onFail(errorObject);
            }
        });
    }


    /**
     * 토큰 발급 성공시 UI thread에서 로그인 결과를 Listener에 전달한다.
     *
     * @param refreshToken  발급받은 refresh token
     */
    private void doPostActionsByIssuedToken(final String refreshToken) {
        // Posted through UiThreadHelper because both callers are token-exchange network callbacks.
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogHelper.hideProcessingDialog();
                // Access token and expiry are read back from the singleton, so setLoginData must
                // run first, as it does in both callers; the extra info string stored by
                // setExtraInfo is converted by JsonUtils.
                PaycoLoginExtraResult paycoLoginExtraResult = new PaycoLoginExtraResult.Builder()
                        .setExtraInfo(JsonUtils.makeHashtableByJsonStr(PaycoLoginInstance.getInstance().getExtraInfo()))
                        .setAccessToken(PaycoLoginInstance.getInstance().getAccessToken())
                        .setExpiresIn(PaycoLoginInstance.getInstance().getExpiresIn())
                        .setRefreshToken(refreshToken)
                        .build();
                paycoLoginSessionStatusCallback.onLoginListener.onLogin(paycoLoginExtraResult);
            }
        });
    }

    /**
     * 인증 성공시 후속조치 만들기.<br />
     *
     * @param refreshTokenData refresh token 포함하고 있는 데이터
     */
    private void doPostActions(Intent refreshTokenData) {
        // With no intent the success is only logged and the listener receives no callback.
        if(refreshTokenData == null) {
            Logger.e(TAG, "Success but refreshTokenData is null");
            return;
        }

        // Only the refresh token comes from the intent; the rest is whatever PaycoLoginInstance
        // holds now. Unlike doPostActionsByIssuedToken, this runs on the calling thread.
        String refreshToken = refreshTokenData.getStringExtra("refresh_token");
        PaycoLoginExtraResult paycoLoginExtraResult = new PaycoLoginExtraResult.Builder()
                .setExtraInfo(JsonUtils.makeHashtableByJsonStr(PaycoLoginInstance.getInstance().getExtraInfo()))
                .setAccessToken(PaycoLoginInstance.getInstance().getAccessToken())
                .setExpiresIn(PaycoLoginInstance.getInstance().getExpiresIn())
                .setRefreshToken(refreshToken)
                .build();
        paycoLoginSessionStatusCallback.onLoginListener.onLogin(paycoLoginExtraResult);
    }

    /**
     * 로그인 취소시 Listener에 취소를 알린다.
     */
    private void doPostActionsByCancel() {
        // Used for RESULT_CANCELED under each of the three request codes.
        paycoLoginSessionStatusCallback.onLoginListener.onCancel();
    }

    /**
     * 인증 접근 주체(main, sandbox, beta, alpha 등)에 따른 알림 메시지 표시.
     * @param activity      {@link Activity}
     * @param requestCode   요청 코드
     * @param intent        PAYCO 앱이 전달한 결과 데이터
     * @param listener      확인 버튼 클릭 listener
     */
    private void showAlertMismatchedEnvType(final Activity activity, AuthCallbackRequestCodeOffset requestCode
            , Intent intent
            , DialogInterface.OnClickListener listener)
    {
        // Without the result intent no dialog appears, so the passed listener never runs.
        if(intent == null) {return;}

        String paycoIdEnvType = intent.getStringExtra(PAYCO_ID_ENV_TYPE_KEY);
        String paycoLoginEnvType = PaycoLoginConfig.getEnvType().name();
        String appName = PaycoLoginConfig.getAppName();

        // Only the ONETIME request code shows an alert; any other code returns without one.
        if(AuthCallbackRequestCodeOffset.ONETIME == requestCode) { //환경에 따른 alert.
            int errorMessageResId = R.string.com_pridalio_android_paycologin_server_login_zone_error_msg;
            String errorMessage = AuthLocaleUtils.getStringLocaleLang(activity, PaycoLoginConfig.getLangType()
                    , errorMessageResId);
            // Format arguments, in order: the app name, the environment reported by the external
            // app and the environment configured in this SDK.
            String alertMessage = String.format(errorMessage, appName, paycoIdEnvType, paycoLoginEnvType);

            String positiveButtonText = AuthLocaleUtils.getStringLocaleLang(activity
                    , PaycoLoginConfig.getLangType(), R.string.com_pridalio_android_paycologin_confirm);
            new PaycoLoginAlertDialogBuilder(activity)
                    .setMessage(alertMessage)
                    .setPositiveButton(positiveButtonText, listener)
                    .create().show();
        }
    }

    /**
     * PAYCO 앱 로그인 실패시 web view 로그인으로 유도하기 위한 함수.
     * @param activity          {@link Activity}
     * @param failErrorCode     error code
     * @param failErrorMessage  message
     */
    private void fallbackToWebViewLogin(final Activity activity, final int failErrorCode
            , final String failErrorMessage)
    {
        // Posted through UiThreadHelper because several callers are network callbacks and it shows
        // a dialog.
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogHelper.hideProcessingDialog();

                String fixedErrorMsg = AuthLocaleUtils.getStringLocaleLang(activity,
                        PaycoLoginConfig.getLangType(), R.string.com_pridalio_android_paycologin_auth_login_fail_from_1st_msg);


                // A null message becomes empty, so with code 5 and no message the dialog shows the
                // fixed text, a new line, then "Message: [3E5]".
                String dynamicMessage = failErrorMessage;
                if(dynamicMessage == null) {
                    dynamicMessage = "";
                }

                // The dialog is non-cancelable, so the confirm button, which opens web login, is
                // the only way out; the OnLoginListener is not told of the failure on this path.
                new PaycoLoginAlertDialogBuilder(activity)
                        .setMessage(fixedErrorMsg + "\nMessage: " + dynamicMessage + "[3E" + failErrorCode + "]")
                        .setPositiveButton(AuthLocaleUtils.getStringLocaleLang(activity
                        , PaycoLoginConfig.getLangType(), R.string.com_pridalio_android_paycologin_confirm)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PaycoLoginNavigator.goWebViewLogin(activity); //웹 로그인.
                            }
                        }).setCancelable(false).create().show();
            }
        });
    }

    /**
     * PAYCO 앱이 전달한 로그인 결과 파라미터 오류를 검증한다.
     * @param activity  {@link Activity}
     * @param data      PAYCO 앱이 전달한 1 회성 code 요청 정보
     * @return          오류가 있으면 <code>true</code>
     */
    private boolean hasLoginResultParametersError(Activity activity, OnetimeCodeRequestInfo data) {
        // Checks run in order and stop at the first mismatch, each showing the fallback dialog
        // with its own code: blank id E105, client id E106, package name E107, app name E108.
        if(StringUtils.isBlank(data.getId())) {
            Logger.e(TAG, "hasLoginResultParametersError() call:params {id} is blank");
            fallbackToWebViewLogin(activity, Errors.E105.getErrorCode(), null);
            return true;
        }
        // The local value is the receiver of equals, so a missing extra counts as a mismatch
        // rather than throwing.
        if(!PaycoLoginConfig.getClientId().equals(data.getClientId())) {
            Logger.e(TAG, "hasLoginResultParametersError() call:params {clientId} is invalid");
            fallbackToWebViewLogin(activity, Errors.E106.getErrorCode(), null);
            return true;
        }
        if(!AppInfoUtils.getCurrentAppPackageName().equals(data.getClientPackageName())) {
            Logger.e(TAG, "hasLoginResultParametersError() call:params {clientPackageName} is invalid");
            fallbackToWebViewLogin(activity, Errors.E107.getErrorCode(), null);
            return true;
        }
        if(!PaycoLoginConfig.getAppName().equals(data.getAppName())) {
            Logger.e(TAG, "hasLoginResultParametersError() call:params {appName} is invalid");
            fallbackToWebViewLogin(activity, Errors.E108.getErrorCode(), null);
            return true;
        }
        return false; //오류 없음.
    }

    /**
     * 로그인/로그아웃 결과를 전달할 onLoginListener, onLogoutListener를 보관한다.
     */
    public class PaycoLoginSessionStatusCallback {
        /**
         * Set by login() and read by each result callback in the outer class.
         */
        OnLoginListener onLoginListener = null;
        /**
         * Not assigned anywhere in this class; logout passes its listener straight to
         * PaycoLoginInstance.
         */
        OnLogoutListener onLogoutListener = null;

        /**
         * Clears the listener kept by login(); the next login() call sets it again.
         */
        public void resetOnLoginListener() {
            onLoginListener = null;
        }

        public void resetOnLogoutListener() {
            onLogoutListener = null;
        }
    }

}
