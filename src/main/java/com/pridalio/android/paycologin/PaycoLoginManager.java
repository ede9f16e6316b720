/*
 * Process-wide entry point for the login SDK. One lazily created instance holds the configuration
 * and a session manager, and passes login, logout, profile and activity-result calls on to that
 * session manager. init must run first with a non-null configuration. Until it has, login, logout,
 * getMemberProfile and getPaycoLoginManagerConfiguration throw IllegalStateException.
 */
package com.pridalio.android.paycologin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pridalio.android.paycologin.auth.PaycoLoginInstance;
import com.pridalio.android.paycologin.auth.PaycoLoginSessionManager;
import com.pridalio.android.paycologin.log.Logger;

public class PaycoLoginManager {

	private static final String ERROR_NOT_INIT = "PaycoLoginManager must be init with configuration before using";
	private static final String ERROR_INIT_CONFIG_WITH_NULL = "PaycoLoginManager configuration can not be initialized with null";
	private static final String TAG = PaycoLoginManager.class.getSimpleName();
	/**
	 * Created on the first getInstance call; every access goes through the synchronized
	 * getInstance.
	 */
	private static volatile PaycoLoginManager paycoLoginManager = null;
	private PaycoLoginManagerConfiguration paycoLoginManagerConfiguration;
	private PaycoLoginSessionManager paycoLoginSessionManager;
	/**
	 * Set by init and read by isInitialized, and both are synchronized on this instance.
	 */
	private boolean mIsInitialized = false;

	private PaycoLoginManager() {
		paycoLoginSessionManager = new PaycoLoginSessionManager();
	}

	/**
	 * The class-level lock makes concurrent first calls share one instance.
	 */
	public static synchronized PaycoLoginManager getInstance() {
		if (paycoLoginManager == null) {
			paycoLoginManager = new PaycoLoginManager();
		}
		return paycoLoginManager;
	}

	/**
	 * PaycoLoginSessionManager를 리턴한다.
	 *
	 * @return paycoLoginSessionManager
	 */
	public PaycoLoginSessionManager getPaycoLoginSessionManager() {
		return paycoLoginSessionManager;
	}

	/**
	 *SDK에서 사용하는 설정값을 초기화한다.
	 *
	 * @param context context를 이용해서 추가정보를 갖고 온다.
	 * @param paycoLoginManagerConfiguration 설정값
	 */
	public synchronized void init(final Context context, final PaycoLoginManagerConfiguration paycoLoginManagerConfiguration) {
		if( null == paycoLoginManagerConfiguration) {
			throw new IllegalArgumentException(ERROR_INIT_CONFIG_WITH_NULL);
		}
		// Only the first configuration is kept. A later init with a different configuration leaves
		// the stored one in place, but it still re-runs the instance init and sets the flag.
		if( null == this.paycoLoginManagerConfiguration) {
			this.paycoLoginManagerConfiguration = paycoLoginManagerConfiguration;
		}
		PaycoLoginInstance.getInstance().init(context);

		mIsInitialized = true;
	}

	/**
	 * Guards the calls that need the configuration; it checks only the stored configuration, not
	 * the initialized flag.
	 */
	private void checkConfiguration() {
		if (paycoLoginManagerConfiguration == null) {
			throw new IllegalStateException(ERROR_NOT_INIT);
		}
	}
	public PaycoLoginManagerConfiguration getPaycoLoginManagerConfiguration() {
		checkConfiguration();
		return this.paycoLoginManagerConfiguration;
	}
	public String getAccessToken() {
		return paycoLoginSessionManager.getAccessToken();
	}

	/**
	 *로그인을 시도한다.
	 *
	 * @param callerActivity 호출 Activity
	 */
	public void login(Activity callerActivity, OnLoginListener onLoginListener) {
		checkConfiguration();
		paycoLoginSessionManager.login(callerActivity, onLoginListener);
	}

	/**
	 *로그아웃을 시도한다.
	 */
	public void logout(OnLogoutListener onLogoutListener) {
		checkConfiguration();
		paycoLoginSessionManager.logout(onLogoutListener);
	}
	public void getMemberProfile(String accessToken, OnMemberProfileListener onMemberProfileListener) {
		checkConfiguration();
		// A null listener returns silently after the configuration check, so no request is made.
		if (null == onMemberProfileListener) {
			return;
		}
		paycoLoginSessionManager.getMemberProfile(this.paycoLoginManagerConfiguration.getClientId(), accessToken, onMemberProfileListener);
	}
	public synchronized boolean isInitialized() {
		return mIsInitialized;
	}
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		try {
			// Any exception from the session manager is logged and reported as handled by
			// returning true.
			return paycoLoginSessionManager.onActivityResult(activity, requestCode, resultCode, data);
		} catch (Exception e) {
			Logger.e(TAG, "PaycoIdManager onActivityResult() error:" + e.getMessage(), e);
			return true;
		}
	}
}
