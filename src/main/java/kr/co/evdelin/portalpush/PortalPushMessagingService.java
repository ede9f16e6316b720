/*
 * Receives Firebase Cloud Messaging traffic: stores each new token, relays "config_sync" data
 * messages as an in-app broadcast, and turns other messages into system notifications.
 * Notification look follows NativeNotificationSettings, and createNotificationChannel derives a
 * channel from the banner, sound and vibration settings. Title and body come from the data map,
 * with the notification payload as fallback. A tap opens MainActivity with the message's "url". A
 * badge counter in shared preferences and a NOTIFICATION_RECEIVED broadcast are updated before the
 * permission checks that may still stop display.
 */
package kr.co.evdelin.portalpush;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PortalPushMessagingService extends FirebaseMessagingService {

  static final String CHANNEL_ID = "portal_push_alerts_v2";
  /**
   * Carries the data "url" value to MainActivity; it is null when the message has none.
   */
  static final String EXTRA_URL = "portal_push_url";
  static final String ACTION_CONFIG_UPDATED = "kr.co.evdelin.portalpush.CONFIG_UPDATED";
  static final String ACTION_NOTIFICATION_RECEIVED = "kr.co.evdelin.portalpush.NOTIFICATION_RECEIVED";
  static final String PENDING_NOTIFICATION_COUNT = "pending_notification_count";
  private static final String PREFERENCES = "portal_push";
  private static final String PUSH_TOKEN = "push_token";
  private static final String LOG_TAG = "PortalPushFCM";

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // Only the token's length is logged, never its value.
    getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putString(PUSH_TOKEN, token).apply();
    Log.i(LOG_TAG, "FCM 토큰 갱신 수신: 길이=" + token.length());
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    Log.i(
      LOG_TAG,
      "FCM 메시지 수신: messageId=" + message.getMessageId() + ", dataKeys=" + message.getData().keySet()
    );
    // Handled before the user-settings check, so config updates arrive even with notifications
    // turned off, and nothing is shown.
    if ("config_sync".equals(message.getData().get("type"))) {
      Log.i(LOG_TAG, "서버 설정 갱신 신호를 수신했습니다.");
      // setPackage confines the broadcast to this app's own receivers.
      sendBroadcast(new Intent(ACTION_CONFIG_UPDATED).setPackage(getPackageName()));
      return;
    }

    // When disabled, neither the badge counter nor the received broadcast changes.
    if (!NativeNotificationSettings.enabled(this)) {
      Log.i(LOG_TAG, "사용자 설정에서 푸시 알림이 꺼져 있어 메시지 표시를 생략합니다.");
      return;
    }

    String channelId = createNotificationChannel(this);
    String title = message.getData().get("title");
    String body = message.getData().get("body");
    String targetUrl = message.getData().get("url");

    // Data fields win; an empty data title such as "" falls back to the notification payload's
    // title.
    if (message.getNotification() != null) {
      if (title == null || title.isEmpty()) {
        title = message.getNotification().getTitle();
      }
      if (body == null || body.isEmpty()) {
        body = message.getNotification().getBody();
      }
    }
    // The app name stands in for a missing title, while body becomes "" so the builder and
    // BigTextStyle get a non-null text.
    if (title == null || title.isEmpty()) {
      title = getString(R.string.app_name);
    }
    if (body == null) {
      body = "";
    }

    Intent openIntent = new Intent(this, MainActivity.class);
    // With MainActivity already on top, SINGLE_TOP hands this intent to the running instance
    // instead of stacking a new one.
    openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    openIntent.putExtra(EXTRA_URL, targetUrl);
    // The request code comes from the message ID, so distinct messages keep separate
    // PendingIntents. Messages without an ID all share code 0, and FLAG_UPDATE_CURRENT replaces
    // the earlier extras.
    PendingIntent pendingIntent = PendingIntent.getActivity(
      this,
      message.getMessageId() == null ? 0 : message.getMessageId().hashCode(),
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    boolean banner = NativeNotificationSettings.PRESENTATION_BANNER.equals(NativeNotificationSettings.presentation(this));
    boolean sound = NativeNotificationSettings.sound(this);
    boolean vibrate = NativeNotificationSettings.vibration(this);
    boolean badge = NativeNotificationSettings.badge(this);
    int defaults = 0;
    if (sound) {
      defaults |= Notification.DEFAULT_SOUND;
    }
    if (vibrate) {
      defaults |= Notification.DEFAULT_VIBRATE;
    }

    Notification.Builder builder = new Notification.Builder(this, channelId)
      .setSmallIcon(R.drawable.ic_notification)
      .setColor(getColor(R.color.portal_push_primary))
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new Notification.BigTextStyle().bigText(body))
      .setCategory(Notification.CATEGORY_MESSAGE)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setPriority(banner ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
    builder.setDefaults(defaults);
    Notification notification = builder
      .setTicker(title)
      .setShowWhen(true)
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .build();

    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    // Incremented only when badges are enabled and capped at 999, so a stored 999 stays 999.
    int pending = preferences.getInt(PENDING_NOTIFICATION_COUNT, 0);
    if (badge) {
      preferences
        .edit()
        .putInt(PENDING_NOTIFICATION_COUNT, Math.min(999, pending + 1))
        .apply();
    }
    // Sent before the permission checks, so listeners update even when the notification is not
    // shown.
    sendBroadcast(new Intent(ACTION_NOTIFICATION_RECEIVED).setPackage(getPackageName()));
    // From Android 13 on, posting notifications needs the POST_NOTIFICATIONS runtime permission.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      Log.e(LOG_TAG, "FCM 알림 표시 실패: Android 알림 권한이 허용되지 않았습니다.");
      return;
    }
    if (!notificationManager.areNotificationsEnabled()) {
      Log.e(LOG_TAG, "FCM 알림 표시 실패: 시스템 설정에서 앱 알림이 차단되어 있습니다.");
      return;
    }
    // Keeps the low 28 bits of the clock, so the ID is never negative and messages a millisecond
    // apart get separate entries; IDs repeat about every 74.6 hours (2^28 ms).
    notificationManager.notify((int) (System.currentTimeMillis() & 0xFFFFFFFL), notification);
    Log.i(LOG_TAG, "FCM 시스템 알림 표시 완료: channel=" + channelId);
  }

  /**
   * Builds the channel key from the three settings, e.g. banner, no sound, vibration gives
   * "portal_push_banner_silent_vibrate_v1". Each combination gets its own channel because Android
   * keeps an existing channel's importance and sound when it is re-created. Returns the key for
   * the notification builder.
   */
  static String createNotificationChannel(Context context) {
    boolean banner = NativeNotificationSettings.PRESENTATION_BANNER.equals(NativeNotificationSettings.presentation(context));
    boolean sound = NativeNotificationSettings.sound(context);
    boolean vibration = NativeNotificationSettings.vibration(context);
    String channelKey =
      "portal_push_" +
      (banner ? "banner" : "center") +
      "_" +
      (sound ? "sound" : "silent") +
      "_" +
      (vibration ? "vibrate" : "steady") +
      "_v1";
    NotificationManager notificationManager =
      (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel channel = new NotificationChannel(
      channelKey,
      banner ? "Portal Push 상단 배너" : "Portal Push 알림센터",
      banner ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT
    );
    channel.setDescription(context.getString(R.string.notification_channel_description));
    channel.enableVibration(vibration);
    if (vibration) {
      // Timings in milliseconds: no delay, 250 on, 150 off, 250 on.
      channel.setVibrationPattern(new long[] { 0, 250, 150, 250 });
    }
    channel.enableLights(true);
    channel.setLightColor(Color.BLUE);
    if (sound) {
      channel.setSound(
        Settings.System.DEFAULT_NOTIFICATION_URI,
        new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
      );
    } else {
      // An explicit null sound keeps the silent channels from using the default sound.
      channel.setSound(null, null);
    }
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    notificationManager.createNotificationChannel(channel);
    return channelKey;
  }
}
