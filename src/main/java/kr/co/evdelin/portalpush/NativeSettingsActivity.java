/*
 * Binds five controls to NativeNotificationSettings. onCreate first loads each stored value into
 * its control and then attaches listeners that write each later change through the matching
 * setter. The activity keeps no state beyond its views, so a recreated screen shows whatever was
 * last stored.
 */
package kr.co.evdelin.portalpush;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

/**
 * The notification settings screen that the 'settings' action opens. Each change is stored at
 * once; the messaging service and the header badge read the new values the next time they run.
 */
public final class NativeSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_settings);

        // The layout must supply all five ids; a missing one yields null, and the first call on it
        // throws.
        CompoundButton enabledInput = findViewById(R.id.native_settings_enabled);
        RadioGroup presentationInput = findViewById(R.id.native_settings_presentation);
        CompoundButton soundInput = findViewById(R.id.native_settings_sound);
        CompoundButton vibrationInput = findViewById(R.id.native_settings_vibration);
        CompoundButton badgeInput = findViewById(R.id.native_settings_badge);

        // The stored values are shown before the listeners are set, so showing them writes nothing.
        enabledInput.setChecked(NativeNotificationSettings.enabled(this));
        // Only a stored "center" selects the centre button; a missing key or any other value
        // selects banner.
        presentationInput.check(
                NativeNotificationSettings.PRESENTATION_CENTER.equals(
                        NativeNotificationSettings.presentation(this))
                        ? R.id.native_settings_center
                        : R.id.native_settings_banner
        );
        // Each value is set before any listener exists (see below), so these calls write nothing
        // back.
        soundInput.setChecked(NativeNotificationSettings.sound(this));
        vibrationInput.setChecked(NativeNotificationSettings.vibration(this));
        badgeInput.setChecked(NativeNotificationSettings.badge(this));

        // This fires on every change, so each tap is written at once with no save step.
        enabledInput.setOnCheckedChangeListener((button, checked) ->
                NativeNotificationSettings.setEnabled(this, checked));
        // Any checked id other than the centre button is stored as "banner", including -1 if the
        // group is ever cleared.
        presentationInput.setOnCheckedChangeListener((group, checkedId) ->
                NativeNotificationSettings.setPresentation(this,
                        checkedId == R.id.native_settings_center
                                ? NativeNotificationSettings.PRESENTATION_CENTER
                                : NativeNotificationSettings.PRESENTATION_BANNER));
        soundInput.setOnCheckedChangeListener((button, checked) ->
                NativeNotificationSettings.setSound(this, checked));
        vibrationInput.setOnCheckedChangeListener((button, checked) ->
                NativeNotificationSettings.setVibration(this, checked));
        // The badge choice is stored like the others; nothing on this screen refreshes a badge
        // that is already shown.
        badgeInput.setOnCheckedChangeListener((button, checked) ->
                NativeNotificationSettings.setBadge(this, checked));
    }
}
