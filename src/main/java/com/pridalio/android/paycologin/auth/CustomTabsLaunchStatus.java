package com.pridalio.android.paycologin.auth;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;

/**
 * custom tab launch 관련은 이것에 위임한다.
 */
enum CustomTabsLaunchStatus {
	DEFAULT,
	LAUNCHED,
	LAUNCH_FINISHED;

	/**
	 * 저장된 custom tabs 사용 가능 여부. 저장 전에는 null.
	 */
	private static Boolean isCustomTabsUsable = null;


	/**
	 * custom tabs 사용 가능 여부를 확인해 저장한다.
	 *
	 * @param context context
	 */
	static void initializeUsableStatus(Context context) {
		// The stored value is returned if one exists, so calling this again does not refresh it.
		isCustomTabsUsable = isCustomTabsUsable(context);
	}

	/**
	 * isCustomTabsUsable
	 *
	 * @param context context
	 * @return 저장된 값이 있으면 그 값, 없으면 대상 패키지 존재 여부
	 */
	static boolean isCustomTabsUsable(Context context) {
		// Once stored, the value is never re-checked, even if browsers are later installed or
		// removed.
		if (isCustomTabsUsable != null) {
			return isCustomTabsUsable;
		}

		return getCustomTabsTargetPackageName(context) != null;
	}

	/**
	 * Custom Tabs를 사용할 패키지 이름을 반환한다.
	 *
	 * @param context context
	 * @return package name
	 */
	static String getCustomTabsTargetPackageName(Context context) {
		// Chrome과 Samsung Internet 패키지만을 대상으로 한다.
		List<String> targets = new ArrayList<>();
		targets.add("com.android.chrome");
		targets.add("com.sec.android.app.sbrowser");

		// With ignoreDefault set, the default browser gets no priority. The result is null when
		// neither listed package supports Custom Tabs.
		return CustomTabsClient.getPackageName(context, targets, true);
	}
}
