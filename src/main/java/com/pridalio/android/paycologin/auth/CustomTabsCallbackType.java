package com.pridalio.android.paycologin.auth;

import android.content.Context;

enum CustomTabsCallbackType {
	LOGIN("/oauth2.0/appThirdServiceCallback/"),
	TERMS("/agreement/appThirdServiceCallback/");

	private final String path;

	CustomTabsCallbackType(String path) {
		this.path = path;
	}

	public String getPath(Context context) {
		// The path ends with this app's package name, so it only matches callbacks addressed to
		// this package.
		return path + context.getPackageName();
	}

	/**
	 * redirectUri 만드는 공장 create 역할을 한다.
	 *
	 * @param context context ref
	 * @return redirectUri
	 */
	public String getRedirectUri(Context context) {
		// Availability may be the stored value from CustomTabsLaunchStatus rather than a fresh
		// check.
		if (CustomTabsLaunchStatus.isCustomTabsUsable(context)) {
			return getFullIntentRedirectUri(context);
		} else {
			return getNoCustomTabsRedirectUri();
		}
	}

	/**
	 * redirection uri를 생성한다.
	 *
	 * @param context context ref
	 * @return redirectUri
	 */
	private String getFullIntentRedirectUri(Context context) {
		// The package= part restricts the intent to this app, and the host is fixed to
		// "paycoauth".
		return String.format(
			"intent://%s%s#Intent;scheme=paycologinsdk;action=android.intent.action.VIEW;category=android.intent.category.BROWSABLE;package=%s;end",
			"paycoauth",
			getPath(context),
			context.getPackageName()
		);
	}

	/**
	 * custom tabs를 사용할 수 없을 때의 redirectUri를 생성한다.
	 *
	 * @return redirectUri
	 */
	private String getNoCustomTabsRedirectUri() {
		switch (this) {
			case LOGIN:
				return "https://payco/oauth2.0/appCallback";
			case TERMS:
				return "https://payco/agreement/appCallback";
			default:
				// This cannot be reached while only two entries exist. A new entry needs its own
				// case here.
				return "";
		}
	}

	/**
	 * callback path로 객체를 구분해 준다.
	 *
	 * @param context context
	 * @param path callback 경로
	 * @return CustomTabsCallbackType, 없으면 null
	 */
	public static CustomTabsCallbackType findCallbackTypeByPath(Context context, String path) {
		// The comparison is an exact string match against each type's full path. When nothing
		// matches, null is returned and callers must handle it.
		for (CustomTabsCallbackType type : values()) {
			if (type.getPath(context).equals(path)) {
				return type;
			}
		}
		return null;
	}
}
