/*
 * Robolectric tests that drive the portal activity through the helpers of PortalAppTestBase and
 * check the native login and logout dialogs, the bottom bar and quick menu, the page bridge
 * messages and the notification badge. Each case starts from launch(...), acts by clicking views
 * or posting bridge JSON, and asserts on loaded URLs, started intents, dialogs and preferences.
 * Device.settle is called with a time wherever the result appears only later.
 */
package kr.co.evdelin.portalpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stub.Device;

/** Jobs 5, 7, 8, 9 and 12: native login and logout, navigation, page bridge, badge. */
@RunWith(RobolectricTestRunner.class)
public class AppMemberNavigationTest extends PortalAppTestBase {
    /**
     * View ids of the bottom bar and the quick menu panel, used to scope label lookups to one
     * container.
     */
    private static final int BOTTOM = R.id.native_bottom_navigation;
    private static final int QUICK = R.id.native_quick_menu_panel;

    /**
     * Works for the EditText inputs too, since EditText is a TextView; any other view type throws
     * ClassCastException.
     */
    private static String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Types only the password and keeps the member id from earlier, then settles for 1500 before
     * the caller checks the outcome.
     */
    private void submit(Dialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.native_login_password)).setText(password);
        dialog.findViewById(R.id.native_login_submit_button).performClick();
        Device.settle(1500);
    }

    @Test
    public void memberSignsInAndOutThroughTheNativeEndpoints() {
        // The return path is URL-encoded so that its own "?bo_table=free" stays inside the url
        // parameter; after a successful login it loads under ROOT.
        launch(ROOT + "bbs/login.php?url=" + Uri.encode("/bbs/board.php?bo_table=free"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.native_login_member_id)).setText("hong");
        // A wrong password shows the error text, clears the password field and keeps the member
        // id.
        submit(dialog, "wrong");
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", field(dialog, R.id.native_login_error));
        assertEquals("", field(dialog, R.id.native_login_password));
        assertEquals("hong", field(dialog, R.id.native_login_member_id));

        // Keep-signed-in starts checked, and the successful login below stores that choice as
        // keep_native_login.
        assertTrue(((CheckBox) dialog.findViewById(R.id.native_login_keep_signed_in)).isChecked());
        submit(dialog, "hong1234!");
        assertFalse(dialog.isShowing());
        assertEquals(ROOT + "bbs/board.php?bo_table=free", loaded());
        assertTrue(prefs().getBoolean("keep_native_login", false));
        // Kept signed in: the portal's session cookie outlives the browsing session.
        CookieManager.getInstance().removeSessionCookies(null);
        assertTrue(CookieManager.getInstance().getCookie(ROOT).contains("PHPSESSID="));

        // Logging out asks for confirmation first; accepting it loads ROOT and turns the fifth
        // bottom item (index 4) back to "로그인".
        item(BOTTOM, "로그아웃").performClick();
        AlertDialog confirm = alert();
        assertEquals("현재 계정에서 로그아웃하시겠습니까?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(1500);
        assertEquals(ROOT, loaded());
        assertEquals("로그인", labels(BOTTOM).get(4));
    }

    @Test
    public void loginDialogOffersRegistrationAndLogoutFailureIsShown() {
        // With no URL given, the app opens its default page.
        launch(null);
        item(BOTTOM, "로그인").performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The register button closes the login dialog and loads the registration page.
        dialog.findViewById(R.id.native_login_register_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ROOT + "bbs/register.php", loaded());

        // The page says the visitor is signed in, but the portal has no session for it.
        post("{\"type\":\"webReady\",\"data\":{\"authenticated\":true}}");
        // The tap now brings up a confirmation alert, and accepting it sends a sign-out that the
        // portal refuses, which is shown as a titled alert.
        item(BOTTOM, "로그인").performClick();
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(1500);
        assertEquals("로그아웃 실패", shadowOf(alert()).getTitle().toString());
        assertEquals("로그인 상태가 아닙니다.", shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void bottomNavigationAndQuickMenuLoadPagesAndRunActions() {
        launch(null);
        // The item for the current page takes this colour; after onPageStarted with a board URL,
        // "게시판" has it and "홈" returns to rgb(89, 103, 125).
        int theme = Color.parseColor("#2563EB");
        assertEquals(theme, labelColor("홈"));
        shadowOf(webView).getWebViewClient().onPageStarted(webView, ROOT + "bbs/board.php?bo_table=notice", null);
        assertEquals(theme, labelColor("게시판"));
        assertEquals(Color.rgb(89, 103, 125), labelColor("홈"));
        item(BOTTOM, "알림").performClick();
        assertEquals(ROOT + "portal-push/app/notifications.php", loaded());

        item(BOTTOM, "메뉴").performClick();
        Device.settle(300);
        // The expected list fixes the panel's exact order, including one entry whose label is
        // empty.
        assertEquals(Arrays.asList("퀵메뉴 닫기", "", "공지사항", "회원가입", "공유", "새로고침", "알림 설정",
                "앱 종료"), labels(QUICK));
        item(QUICK, "공지사항").performClick();
        assertEquals(ROOT + "bbs/board.php?bo_table=notice", loaded());
        item(QUICK, "공유").performClick();
        // The started intent is a wrapper whose EXTRA_INTENT holds the share intent, and its text
        // is the WebView's current URL.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(webView.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
        item(QUICK, "새로고침").performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        item(QUICK, "회원가입").performClick();
        assertEquals(ROOT + "bbs/register.php", loaded());
        // After the settle, the panel is GONE, so choosing a page from the quick menu closes it.
        Device.settle(300);
        assertEquals(View.GONE, activity.findViewById(QUICK).getVisibility());

        item(BOTTOM, "메뉴").performClick();
        Device.settle(300);
        // Closing the app asks for confirmation; the activity finishes only after the positive
        // button.
        item(QUICK, "앱 종료").performClick();
        assertEquals("앱 종료", shadowOf(alert()).getTitle().toString());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Assumes each bottom item is a ViewGroup whose label TextView is its second child (index 1).
     */
    private int labelColor(String label) {
        return ((TextView) ((ViewGroup) item(BOTTOM, label)).getChildAt(1)).getCurrentTextColor();
    }

    @Test
    public void pageBridgeMessagesReachTheirNativeParts() throws Exception {
        launch(null);
        // openExternal starts an intent whose data is the given URL.
        post("{\"type\":\"openExternal\",\"data\":{\"url\":\"https://other.example/page\"}}");
        assertEquals("https://other.example/page", started().getDataString());
        post("{\"type\":\"openNotificationSettings\"}");
        Intent settings = started();
        // openNotificationSettings opens the system's per-app notification settings, naming this
        // package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        webView.evaluateJavascript("", null);
        // requestPushToken asks for the POST_NOTIFICATIONS permission and answers the page with a
        // "pushToken" message.
        post("{\"type\":\"requestPushToken\"}");
        Device.settle(300);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("pushToken", pageMessage().getString("type"));

        // With no stored push token, webReady still answers with appInfo carrying the version and
        // the stored device_id.
        prefs().edit().remove("push_token").commit();
        post("{\"type\":\"webReady\"}");
        JSONObject info = pageMessage();
        assertEquals("appInfo", info.getString("type"));
        assertEquals("1.0.0", info.getJSONObject("data").getString("version"));
        assertEquals(prefs().getString("device_id", "?"), info.getJSONObject("data").getString("deviceId"));

        post("{\"type\":\"paymentStart\"}");
        // paymentStart opens a payment session on the activity's router, which is read here by
        // reflection.
        assertTrue(((PortalPaymentRouter) get(activity, "paymentRouter")).isPaymentSessionActive());
        post("{\"type\":\"navigateAction\",\"data\":{\"action\":\"reload\"}}");
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // deviceRegistrationError only logs under the tag "PortalPushFCM", with the page's message
        // at the end.
        post("{\"type\":\"deviceRegistrationError\",\"data\":{\"message\":\"중복 기기\"}}");
        assertTrue(ShadowLog.getLogsForTag("PortalPushFCM").stream()
                .anyMatch(log -> log.msg.endsWith("등록 실패: 중복 기기")));
        // Two history entries make going back possible; "back" and navigateAction back each count
        // once (2), and forward counts once.
        shadowOf(webView).pushEntryToHistory(ROOT + "bbs/board.php?bo_table=free");
        shadowOf(webView).pushEntryToHistory(ROOT + "bbs/board.php?bo_table=notice");
        post("{\"type\":\"back\"}");
        post("{\"type\":\"navigateAction\",\"data\":{\"action\":\"forward\"}}");
        post("{\"type\":\"navigateAction\",\"data\":{\"action\":\"back\"}}");
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        // close finishes the activity with no confirmation.
        post("{\"type\":\"close\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationBadgeFollowsThePageAndTheCentreButtonOpensTheCentre() {
        launch(null);
        TextView badge = activity.findViewById(R.id.native_notification_badge);
        // A positive count shows the badge and puts the count into the button's content
        // description.
        post("{\"type\":\"notificationBadge\",\"data\":{\"count\":5}}");
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("알림센터 열기, 읽지 않은 알림 5개",
                activity.findViewById(R.id.native_notification_button).getContentDescription());
        // Counts above 99 display as "99+", e.g. 150.
        post("{\"type\":\"notificationBadge\",\"data\":{\"count\":150}}");
        assertEquals("99+", badge.getText().toString());
        // Pushes counted on the device show until the portal reports a count of its own.
        prefs().edit().putInt("pending_notification_count", 3).commit();
        // The portal's 0 leaves the device's 3 on display, while a portal count of 2 replaces it
        // and resets the stored count to 0.
        post("{\"type\":\"notificationBadge\",\"data\":{\"count\":0}}");
        assertEquals("3", badge.getText().toString());
        post("{\"type\":\"notificationBadge\",\"data\":{\"count\":2}}");
        assertEquals("2", badge.getText().toString());
        assertEquals(0, prefs().getInt("pending_notification_count", -1));

        prefs().edit().putInt("pending_notification_count", 4).commit();
        // The button clears the pending count and loads the notification centre; a later count of
        // 0 with nothing pending hides the badge.
        activity.findViewById(R.id.native_notification_button).performClick();
        assertEquals(0, prefs().getInt("pending_notification_count", -1));
        assertEquals(ROOT + "portal-push/app/notifications.php", loaded());
        post("{\"type\":\"notificationBadge\",\"data\":{\"count\":0}}");
        assertEquals(View.GONE, badge.getVisibility());
    }
}
