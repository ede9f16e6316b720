/*
 * Reads a string resource in a chosen language by briefly switching the app's resource locale, and
 * reports the system's default language. getStringLocaleLang works on a copy of the current
 * configuration: it applies the target locale through setLocaleToResources, reads the string, then
 * applies the saved locale again on the same copy.
 */
package com.pridalio.android.paycologin.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.pridalio.android.paycologin.LangType;

import java.util.Locale;

public class AuthLocaleUtils {
    private static final String TAG = AuthLocaleUtils.class.getSimpleName();

    /**
     * SDK 가 지원하는 언어가 아닌 시스템의 언어를 반환
     * @return
     */
    public static String getSystemLocaleLang() {
        return Locale.getDefault().getLanguage();
    }

    public static String getStringLocaleLang(Context context, LangType langType, int stringResId) {
        final Resources res = context.getResources();
        final Configuration conf = new Configuration(res.getConfiguration());

        // Saved before the copy is changed, because setLocale on the copy overwrites its locale.
        final Locale previousLocale = conf.locale;
        setLocaleToResources(context, conf, new Locale(langType.getCode()));
        final String result = res.getString(stringResId);
        // restore previous locale
        setLocaleToResources(context, conf, previousLocale);
        return result;
    }

    private static void setLocaleToResources(Context context, Configuration configuration, Locale locale) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        configuration.setLocale(locale);
        // Layout direction follows the locale, so a right-to-left language also flips it.
        configuration.setLayoutDirection(locale);
        context.getResources().updateConfiguration(configuration, displayMetrics);
    }
}
