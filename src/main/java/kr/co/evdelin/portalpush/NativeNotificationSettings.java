/*
 * Every getter and setter opens the private "portal_push" preferences file by name through
 * preferences(context), so callers need only a Context and nothing is cached here. Setters use
 * apply(), which updates the in-memory preferences at once and writes to disk later, so a read
 * right after a set already sees the new value.
 */
package kr.co.evdelin.portalpush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's notification choices from the settings screen, kept in the app's preferences. Until
 * the user changes them, notifications are on and shown as banners with sound, vibration and
 * badge.
 */
final class NativeNotificationSettings {
    /**
     * These are the two values presentation() can return; NativeSettingsActivity maps its two
     * radio buttons onto them.
     */
    static final String PRESENTATION_BANNER = "banner";
    static final String PRESENTATION_CENTER = "center";

    private static final String PREFERENCES = "portal_push";
    private static final String ENABLED = "notification_enabled";
    private static final String BADGE = "notification_badge";
    private static final String SOUND = "notification_sound";
    private static final String VIBRATION = "notification_vibration";
    private static final String PRESENTATION = "notification_presentation";

    private NativeNotificationSettings() {
    }

    /**
     * A missing key reads as true, so a fresh install has notifications on.
     */
    static boolean enabled(Context context) {
        return preferences(context).getBoolean(ENABLED, true);
    }

    static boolean badge(Context context) {
        return preferences(context).getBoolean(BADGE, true);
    }

    static boolean sound(Context context) {
        return preferences(context).getBoolean(SOUND, true);
    }

    static boolean vibration(Context context) {
        return preferences(context).getBoolean(VIBRATION, true);
    }

    /**
     * "banner" or "center"; any other stored value reads as the default, "banner".
     */
    static String presentation(Context context) {
        // The default only covers a missing key; a stored value is still checked on the next line.
        String value = preferences(context).getString(PRESENTATION, PRESENTATION_BANNER);
        // The equals check is case-sensitive, so a stored "Center" reads as "banner".
        return PRESENTATION_CENTER.equals(value) ? PRESENTATION_CENTER : PRESENTATION_BANNER;
    }

    static void setEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(ENABLED, enabled).apply();
    }

    static void setBadge(Context context, boolean badge) {
        preferences(context).edit().putBoolean(BADGE, badge).apply();
    }

    static void setSound(Context context, boolean sound) {
        preferences(context).edit().putBoolean(SOUND, sound).apply();
    }

    static void setVibration(Context context, boolean vibration) {
        preferences(context).edit().putBoolean(VIBRATION, vibration).apply();
    }

    static void setPresentation(Context context, String presentation) {
        // The string is stored without any check; an unknown value is kept in the file but reads
        // back as "banner".
        preferences(context).edit().putString(PRESENTATION, presentation).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
