/*
 * Maps each login-flow outcome to an activity result code. New codes are the offset plus 49942, so
 * SIMPLE_ACCOUNT_FAIL is 49942 and ENV_MATCH_FAIL is 49951, while old codes such as 200 or 2003
 * are fixed per constant.
 */
package com.pridalio.android.paycologin.auth;

import com.pridalio.android.paycologin.util.StringUtils;
import com.pridalio.android.paycologin.util.Version;

public enum AuthCallbackResultCodeOffset {
	SIMPLE_ACCOUNT_FAIL(0, 200),
	LOGIN_FAIL(1, 201),
	AGREEMENT_SUCCESS(3, 203),
	VIEW_LOGOUT_SUCCESS(4, 204),
	VIEW_LOGOUT_FAIL(5, 205),
	ONETIME_SUCCESS(6, 2000),
	ENV_MATCH_FAIL(9, 2003);

	private static final int CALLBACK_RESPONSE_CODE_OFFSET = 49942;

	private final int offset;
	private final int oldResultCode;

	AuthCallbackResultCodeOffset(int offset, int oldResultCode) {
		this.offset = offset;
		this.oldResultCode = oldResultCode;
	}

	public int toResultCode() {
		return offset + CALLBACK_RESPONSE_CODE_OFFSET;
	}

	public int getOldResultCode() {
		return this.oldResultCode;
	}

	public int toResultCode(String paycoLoginSdkVersion) {
		// A blank version falls back to 1.0.2, the same value as the target below.
		if (StringUtils.isBlank(paycoLoginSdkVersion)) {
			paycoLoginSdkVersion = "1.0.2";
		}

		Version paramPaycoLoginSdkVersion = new Version(paycoLoginSdkVersion);
		Version targetPaycoLoginSdkVersion = new Version("1.0.2");

		// At or below 1.0.2 the old code is returned, for example 201 for LOGIN_FAIL; above it,
		// LOGIN_FAIL gives 49943.
		if (paramPaycoLoginSdkVersion.compareTo(targetPaycoLoginSdkVersion) <= 0) {
			return this.getOldResultCode();
		} else {
			return this.toResultCode();
		}
	}
}
