/*
 * Base activity that trades an authorization code for a user token and then ends itself with an
 * activity result. getUserTokenInfos shows a progress dialog and calls the token API with a fresh
 * state value. It then checks, in turn, that response data exists, that its state matches, and
 * that an access token is present. On success it stores the login data and extra info and returns
 * the refresh token in the result intent; each failure clears stored login data and returns an
 * error code and message as extras. The dialog is hidden on every exit path and again in
 * onDestroy.
 */
package com.pridalio.android.paycologin.auth;

import android.content.Intent;
import android.os.Bundle;

import com.pridalio.android.paycologin.Errors;
import com.pridalio.android.paycologin.api.AuthApi;
import com.pridalio.android.paycologin.base.BaseActivity;
import com.pridalio.android.paycologin.http.HttpExecutor;
import com.pridalio.android.paycologin.http.api.result.ApiResult;
import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.model.auth.UserToken;
import com.pridalio.android.paycologin.util.AidUtils;
import com.pridalio.android.paycologin.util.AuthStateUtils;
import com.pridalio.android.paycologin.util.PaycoLoginLoggerUtils;
import com.pridalio.android.paycologin.util.ProgressDialogHelper;
import com.pridalio.android.paycologin.util.StringUtils;

import java.io.IOException;

import org.json.JSONObject;

public class AuthBaseActivity extends BaseActivity {

	private static final String TAG = AuthBaseActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * authorization code로 사용자 토큰 정보를 조회한다.
	 *
	 * @param code 로그인 완료후, Access token 를 받기위한 authorization code
	 * @param extraInfo payco 에서 필요한 추가 정보
	 * @param failResCode resultCode
	 * @param successResCode resultCode
	 */
	public void getUserTokenInfos(final String code, final String extraInfo, final int failResCode, final int successResCode) {

		ProgressDialogHelper.showProcessingDialog(this);
		// A new value is made for each call, and the response must echo it back, which ties the
		// response to this request.
		final String authState = AuthStateUtils.generateAuthState();
		AuthApi.getUserTokenInfos(code, authState, new HttpExecutor.OnResponseListener<JSONObject>() {

			@Override
			public void onSuccess(final ApiResult<JSONObject> result) {
				try {
					JSONObject resultData = result.getData();
					if (resultData == null) {
						ProgressDialogHelper.hideProcessingDialog();
						PaycoLoginLoggerUtils.printError(TAG, result.getData(), "AuthApi.getUserTokenInfos() API call not success:");
						resetLoginData(failResCode, Errors.E122);
						return;
					}
					// getString throws when the key is absent, which lands in the catch and yields
					// E125 rather than E123.
					String state = resultData.getString("state");
					if (StringUtils.isBlank(state) || !state.equals(authState)) {
						ProgressDialogHelper.hideProcessingDialog();
						PaycoLoginLoggerUtils.printError(TAG, result.getData(), "AuthState does not match.");
						resetLoginData(failResCode, Errors.E123);
						return;
					}
					UserToken userToken = new UserToken(result.getData());
					if (StringUtils.isBlank(userToken.getAccessToken())) {
						ProgressDialogHelper.hideProcessingDialog();
						PaycoLoginLoggerUtils.printError(TAG, result.getData(), "AuthApi.getUserTokenInfos() API call not success:");
						resetLoginData(failResCode, Errors.E124);
						return;
					}
					// Login data is stored only after all three checks pass.
					PaycoLoginInstance.getInstance().setLoginData(userToken.getAccessToken(), userToken.getExpiresIn(), userToken.getDisplayId());
					PaycoLoginInstance.getInstance().setExtraInfo(extraInfo);
					AidUtils.sendLogAid(AuthBaseActivity.this);
					Intent intent = new Intent();
					// The refresh token goes back to the caller in the result intent under
					// refresh_token and is not passed to setLoginData.
					intent.putExtra("refresh_token", userToken.getRefreshToken());
					doPostActions(successResCode, intent);
				} catch (Exception e) {
					Logger.e(TAG, e.getMessage(), e);
					ProgressDialogHelper.hideProcessingDialog();
					resetLoginData(failResCode, Errors.E125);
				}
			}

			@Override
			public void onFailure(final Exception exception) {
				ProgressDialogHelper.hideProcessingDialog();
				// An IOException with no data connection only shows a network message: stored
				// login data is not cleared, and no result is set and finish is not called here.
				if (exception instanceof IOException && !isDataConnected()) {
					showMsgNetworkAvailableOnUiThread();
				} else {
					Logger.e(TAG, "AuthApi.getUserTokenInfos() API call onFailure():" + exception.getLocalizedMessage());
					resetLoginData(failResCode, Errors.E126);
				}
			}
		});
	}

	/**
	 * Shared exit: hide the dialog, set the result, then finish, so the caller receives resCode
	 * together with the intent.
	 */
	private void doPostActions(int resCode, Intent intent) {
		ProgressDialogHelper.hideProcessingDialog();
		setResult(resCode, intent);
		finish();
	}

	/**
	 * 에러가 발생되면 에러 객채와 callback code 갖고 에러 넘기기
	 *
	 * @param resCode resultCode
	 * @param errorDetail Errors ref
	 */
	public void emitFail(int resCode, Errors errorDetail) {
		Intent intent = new Intent();
		intent.putExtra("pa_in_er_c", errorDetail.getErrorCode());
		intent.putExtra("pa_in_er_msg", errorDetail.getErrorMessage());
		doPostActions(resCode, intent);
	}

	/**
	 * 데이터 없이 취소 결과를 반환한다.
	 *
	 * @param resCode resultCode
	 */
	public void emitCancel(int resCode) {
		doPostActions(resCode, null);
	}

	/**
	 * 로그인 프로세스중에 에러가 발생하면 재로그인될 수 있도록 로그인 데이터를 초기화 하고
	 * 에러를 반환한다.
	 *
	 * @param resCode resultCode
	 * @param errorDetail error message and error code
	 */
	private void resetLoginData(final int resCode, final Errors errorDetail) {
		// Stored login is deleted before emitFail, because emitFail finishes the activity.
		PaycoLoginInstance.getInstance().deleteLoginPreference();
		emitFail(resCode, errorDetail);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the dialog when the activity is destroyed by a path that did not go through
		// doPostActions.
		ProgressDialogHelper.hideProcessingDialog();
	}
}
