package com.pridalio.android.paycologin.auth;

import android.content.Context;

import com.pridalio.android.paycologin.OnLogoutListener;
import com.pridalio.android.paycologin.PaycoLoginError;
import com.pridalio.android.paycologin.api.AuthApi;
import com.pridalio.android.paycologin.http.HttpExecutor;
import com.pridalio.android.paycologin.http.api.result.ApiResult;
import com.pridalio.android.paycologin.preference.UserPreference;
import com.pridalio.android.paycologin.util.StringUtils;

import org.json.JSONObject;

/**
 * 로그인 상태를 가진 단일 객체. 로그인 정보는 {@link UserPreference} 에 암호화되어 저장된다.
 */
public class PaycoLoginInstance {

    private static final String EXPIRES_IN = "expires_in";

    private static volatile PaycoLoginInstance instance = null;

    private Context appContext;

    private PaycoLoginInstance() {
    }

    public static synchronized PaycoLoginInstance getInstance() {
        if (instance == null) {
            instance = new PaycoLoginInstance();
        }
        return instance;
    }

    /**
     * application context 를 보관한다. preference 와 패키지 정보는 이 context 로 읽는다.
     *
     * @param context context
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * 발급받은 로그인 정보를 저장한다.
     *
     * @param accessToken access token
     * @param expiresIn   유효 시간(초)
     * @param displayId   로그인한 회원의 표시 아이디
     */
    public void setLoginData(String accessToken, long expiresIn, String displayId) {
        UserPreference userPreference = UserPreference.get();
        userPreference.setAccessToken(accessToken);
        userPreference.put(EXPIRES_IN, expiresIn);
        userPreference.setId(displayId);
    }

    /**
     * 저장된 access token 이 있으면 로그인 상태이다.
     *
     * @return 로그인 여부
     */
    public boolean isLogin() {
        return StringUtils.isNotBlank(getAccessToken());
    }

    public String getAccessToken() {
        return UserPreference.get().getAccessToken();
    }

    public long getExpiresIn() {
        return UserPreference.get().getLong(EXPIRES_IN, 0L);
    }

    public String getExtraInfo() {
        return UserPreference.get().getExtraInfo();
    }

    public void setExtraInfo(String extraInfo) {
        UserPreference.get().setExtraInfo(extraInfo);
    }

    /**
     * 저장된 로그인 정보를 모두 삭제한다.
     */
    public void deleteLoginPreference() {
        UserPreference.get().clear();
    }

    /**
     * PAYCO 서버에 access token 폐기(로그아웃)를 요청한다. 저장된 로그인 정보는 결과와 상관없이 삭제된다.
     *
     * @param onLogoutListener 로그아웃 결과 listener (main thread 에서 불린다)
     */
    public void doLogoutByApi(final OnLogoutListener onLogoutListener) {
        AuthApi.logout(PaycoLoginConfig.getClientId(), getAccessToken(), new HttpExecutor.OnResponseListener<JSONObject>() {
            @Override
            public void onSuccess(ApiResult<JSONObject> result) {
                deleteLoginPreference();
                JSONObject data = result.getData();
                String returnCode = data != null ? data.optString("returnCode") : "";
                if ("0".equals(returnCode)) {
                    onLogoutListener.onLogout();
                } else {
                    int errorCode = -1;
                    try {
                        errorCode = Integer.parseInt(returnCode);
                    } catch (NumberFormatException ignored) {
                        // The code stays -1 when the answer carries none.
                    }
                    onLogoutListener.onFail(makeLogoutError(errorCode, data != null ? data.optString("message") : null));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                deleteLoginPreference();
                onLogoutListener.onFail(makeLogoutError(-1, exception.getMessage()));
            }
        });
    }

    private static PaycoLoginError makeLogoutError(int errorCode, String message) {
        PaycoLoginError error = new PaycoLoginError();
        error.setErrorCode(errorCode);
        error.setErrorMessage(message);
        error.setDisplayMessage(message);
        return error;
    }
}
