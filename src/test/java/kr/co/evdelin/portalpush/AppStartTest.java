/*
 * Checks how the main activity starts up: how long the system splash is held, the URL and headers
 * of the first load, and the portal configuration applied to the title bar and cached in
 * preferences. It also covers the splash banner overlay and the update dialog. start takes a
 * specific intent and launch takes an optional URL; both are inherited from the shared base class.
 * Configuration that a page sends through post can override the cached values until the next
 * resume brings back the portal's own.
 */
package kr.co.evdelin.portalpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Device;

/** Jobs 1 to 4: launch, configuration sync, splash banners, update prompt. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends PortalAppTestBase {

    @Test
    public void launchLoadsTheIntentUrlWithAppHeadersUnderTheNativeShell() {
        // An ACTION_VIEW intent with a ROOT URL picks the first page instead of the root.
        start(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(ROOT + "bbs/board.php?bo_table=free")));
        // The system splash stays until 1.5 s from the start have passed.
        ViewTreeObserver frame = activity.findViewById(android.R.id.content).getViewTreeObserver();
        // dispatchOnPreDraw returns true when a listener cancels the draw. True at the start means
        // the first frame is held, and false after 1500 ms means it is released.
        assertTrue(frame.dispatchOnPreDraw());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(frame.dispatchOnPreDraw());
        Device.settle(2000);
        assertEquals(ROOT + "bbs/board.php?bo_table=free", loaded());
        // The whole header map is compared, so an extra or a missing header fails the test as well
        // as a wrong value.
        assertEquals(Map.of("X-Portal-Push-App", "1", "X-Portal-Push-Platform", "android",
                "X-Portal-Push-App-Id", "kr.co.evdelin.portalpush",
                "X-Portal-Push-Master-Key", "YOUR_PORTAL_PUSH_MASTER_KEY"),
                shadowOf(webView).getLastAdditionalHttpHeaders());
        // A page other than the root keeps the app's name until its own title arrives.
        assertEquals(activity.getString(R.string.app_name), text(R.id.native_title_text));
        // The tab labels are compared as an ordered list, so a reordering fails the test too.
        assertEquals(List.of("홈", "게시판", "알림", "메뉴", "로그인"),
                labels(R.id.native_bottom_navigation));
    }

    @Test
    public void portalConfigurationIsAppliedCachedAndRefreshedOnResume() throws Exception {
        launch(null);
        assertEquals("에브델린 포털", text(R.id.native_title_text));
        // The configured theme colour is applied to both the status bar and the title bar
        // background, with white title text on top.
        int theme = Color.parseColor("#2563EB");
        assertEquals(theme, activity.getWindow().getStatusBarColor());
        assertEquals(theme, ((ColorDrawable) activity.findViewById(R.id.native_title_bar)
                .getBackground()).getColor());
        assertEquals(Color.WHITE,
                ((TextView) activity.findViewById(R.id.native_title_text)).getCurrentTextColor());
        // The configuration is cached as JSON under native_ui_config. The default of true in
        // optBoolean makes a missing authenticated key fail, rather than pass for being absent.
        JSONObject cached = new JSONObject(prefs().getString("native_ui_config", "{}"));
        assertEquals(6, cached.getJSONArray("quickMenu").length());
        assertFalse(cached.optBoolean("authenticated", true));
        // A default of false here likewise makes a missing key fail.
        assertTrue(prefs().getBoolean("hide_system_navigation", false));

        // One webReady message overrides both the title and the system-navigation preference, and
        // the preference is written at once.
        post("{\"type\":\"webReady\",\"data\":{\"headerTitle\":\"임시 제목\","
                + "\"android\":{\"hideSystemNavigation\":false}}}");
        assertEquals("임시 제목", text(R.id.native_title_text));
        assertFalse(prefs().getBoolean("hide_system_navigation", true));
        // Resuming refetches the configuration, which puts the portal's title and navigation
        // setting back over the page's values.
        controller.pause().resume();
        Device.settle(1500);
        assertEquals("에브델린 포털", text(R.id.native_title_text));
        assertTrue(prefs().getBoolean("hide_system_navigation", false));
    }

    @Test
    public void splashBannerCountsDownAndIsSkippedByTapOrBack() throws Exception {
        start(new android.content.Intent(android.content.Intent.ACTION_MAIN));
        View overlay = activity.findViewById(R.id.native_splash_overlay);
        ImageView image = activity.findViewById(R.id.native_splash_image);
        FrameLayout countdown = activity.findViewById(R.id.native_splash_countdown);
        // The countdown becomes clickable once the banner is up. Waiting for that avoids reading
        // the overlay too early.
        until(countdown::isClickable);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The seen date for banner 1 is stored as soon as the banner shows, under a key that
        // carries the banner's number.
        assertEquals(TODAY, prefs().getString("splash_seen_1", ""));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // After 1200 ms of idle time, the countdown child's seconds value is expected to read 4.
        assertEquals(4, get(countdown.getChildAt(0), "seconds"));

        long tapped = SystemClock.uptimeMillis();
        countdown.performClick();
        // The second banner's image is missing on the portal: it is skipped and the shell returns.
        until(() -> overlay.getVisibility() == View.GONE);
        // Skipping a banner whose image is missing must not wait out a countdown. The 3000 ms
        // bound catches that.
        assertTrue(SystemClock.uptimeMillis() - tapped < 3000);
        // A skipped banner records no seen date, so it is tried again on a later start.
        assertEquals("", prefs().getString("splash_seen_2", ""));
        // The shell is back at full opacity once the overlay is gone.
        assertEquals(1f, activity.findViewById(R.id.app_shell).getAlpha(), 0f);

        // Removing banner 1's seen date makes the banner show again on the next start, which the
        // back-key case needs.
        prefs().edit().remove("splash_seen_1").commit();
        start(new android.content.Intent(android.content.Intent.ACTION_MAIN));
        View nextOverlay = activity.findViewById(R.id.native_splash_overlay);
        FrameLayout nextCountdown = activity.findViewById(R.id.native_splash_countdown);
        until(nextCountdown::isClickable);
        // Back while a banner shows closes the overlay and does not finish the activity.
        activity.onBackPressed();
        until(() -> nextOverlay.getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void updatePromptFollowsNoticeAndMethod() {
        launch(null);
        String direct = ROOT + "data/app/portal-push.apk";
        post("{\"type\":\"webReady\",\"data\":{\"android\":{\"currentVersion\":\"1.1.0\","
                + "\"updateNotice\":\"required\",\"updateMethod\":\"direct\",\"directUrl\":\""
                + direct + "\"}}}");
        AlertDialog dialog = alert();
        assertEquals("필수 업데이트", shadowOf(dialog).getTitle().toString());
        assertEquals("Portal Hybrid Push 1.1.0 버전이 등록되었습니다.", shadowOf(dialog).getMessage().toString());
        // A required update cannot be dismissed and hides its negative button, so download is the
        // only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("다운로드", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's download intent start before it is read.
        idle();
        assertEquals(direct, started().getDataString());

        post("{\"type\":\"webReady\",\"data\":{\"android\":{\"currentVersion\":\"1.2.0\","
                + "\"updateNotice\":\"optional\",\"updateMethod\":\"both\",\"directUrl\":\""
                + direct + "\",\"playStoreUrl\":\"https://play.example/portalpush\"}}}");
        dialog = alert();
        assertEquals("새 버전 안내", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals("Google Play", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("직접 다운로드", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("나중에", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the store entry for the app's own package id, not the
        // playStoreUrl sent with the message.
        assertEquals("market://details?id=kr.co.evdelin.portalpush", started().getDataString());
    }
}
