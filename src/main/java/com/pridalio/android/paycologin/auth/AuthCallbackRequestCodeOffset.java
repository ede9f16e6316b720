/*
 * Maps each login-flow step to the request code used to start and recognize its activity. New
 * codes are the offset plus 41750 (LOGIN 41750, ONETIME 41754), while old codes are fixed per
 * constant.
 */
package com.pridalio.android.paycologin.auth;

import com.pridalio.android.paycologin.util.StringUtils;
import com.pridalio.android.paycologin.util.Version;

public enum AuthCallbackRequestCodeOffset {
	LOGIN(0, 100),
	AGREEMENT(2, 102),
	VIEW_LOGOUT(3, 103),
	ONETIME(4, 1000);

	private static final int CALLBACK_REQUEST_CODE_OFFSET = 41750;

	private final int offset;
	private final int oldRequestCode;

	AuthCallbackRequestCodeOffset(int offset, int oldRequestCode) {
		this.offset = offset;
		this.oldRequestCode = oldRequestCode;
	}

	public int toRequestCode() {
		return offset + CALLBACK_REQUEST_CODE_OFFSET;
	}

	public int getOldRequestCode() {
		return this.oldRequestCode;
	}

	public int toRequestCode(String paycoLoginSdkVersion) {
		// A blank version is treated as 1.0.2, the same value as the target, so it takes the
		// branch that 1.0.2 takes.
		if (StringUtils.isBlank(paycoLoginSdkVersion)) {
			paycoLoginSdkVersion = "1.0.2";
		}

		Version paramPaycoLoginSdkVersion = new Version(paycoLoginSdkVersion);
		Version targetPaycoLoginSdkVersion = new Version("1.0.2");

		// Versions comparing at or below 1.0.2 get the old code, for example 100 for LOGIN;
		// anything above gets the new code, 41750.
		if (paramPaycoLoginSdkVersion.compareTo(targetPaycoLoginSdkVersion) <= 0) {
			return this.getOldRequestCode();
		} else {
			return this.toRequestCode();
		}
	}
}
