/*
 * Covers the parts of the main activity around the WebView: the login dialog's views and its
 * editor action, the JavaScript bridge and its hop to the main thread, the settings screen and the
 * notification channel it selects, and identity-verification URL routing. Each test uses the
 * inherited launch. Notification permission is granted before each test, and Device.finish runs
 * after it. Page messages go in through post or through the bridge object registered as
 * PortalPushAndroid, and replies to the page are read with pageMessage.
 */
package kr.co.evdelin.portalpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.Device;

/** The login dialog's views and show listener, the bridge, settings, verification. */
@RunWith(RobolectricTestRunner.class)
public class NativeShellTest extends PortalAppTestBase {

    /**
     * Runs before each test's launch, so the grant is already in place when the activity starts.
     */
    @Before
    public void allowNotifications() {
        // No permission screen is queued among the started activities these tests read.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void settleBackgroundWork() {
        Device.finish();
    }

    @Test
    public void loginDialogHasItsViewsAndThePasswordKeySubmitsThroughTheShowListener() {
        launch(ROOT + "bbs/login.php");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // These are all the view ids the dialog must contain. Each id's resource entry name is
        // used as the assertion message, so a failure names the missing view.
        int[] ids = {R.id.native_login_site_title, R.id.native_login_member_id,
                R.id.native_login_password, R.id.native_login_keep_signed_in,
                R.id.native_login_save_credentials, R.id.native_login_error,
                R.id.native_login_progress, R.id.native_login_submit_button,
                R.id.native_login_cancel_button, R.id.native_login_register_button,
                R.id.native_social_login_buttons, R.id.native_social_login_divider,
                R.id.native_social_login_title};
        for (int id : ids) {
            assertNotNull(activity.getResources().getResourceEntryName(id), dialog.findViewById(id));
        }
        EditText memberId = dialog.findViewById(R.id.native_login_member_id);
        // The member id field holds focus once the dialog has shown.
        assertTrue(memberId.hasFocus());
        ((EditText) dialog.findViewById(R.id.native_login_password))
                .onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The DONE action on the password field submits the form. With both fields empty, the
        // error view shows the empty-field message instead.
        TextView error = dialog.findViewById(R.id.native_login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("아이디와 비밀번호를 모두 입력해 주세요.", error.getText().toString());
    }

    @Test
    public void bridgeHandsMessagesToTheMainThreadAndAnswersBadJsonWithBridgeError()
            throws Exception {
        launch(null);
        View panel = activity.findViewById(R.id.native_quick_menu_panel);
        PortalPushBridge bridge =
                (PortalPushBridge) shadowOf(webView).getJavascriptInterface("PortalPushAndroid");
        // Pages call the bridge on the WebView's own thread.
        Thread page = new Thread(() -> bridge.postMessage("{\"type\":\"openQuickMenu\"}"));
        // The bridge call returns on the other thread without changing any view. The panel only
        // opens once the main looper runs, which idle does.
        page.start();
        page.join();
        assertEquals(View.GONE, panel.getVisibility());
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Truncated JSON is answered to the page with a bridgeError message.
        post("{\"type\":");
        assertEquals("bridgeError", pageMessage().getString("type"));
    }

    @Test
    public void settingsActionOpensTheScreenWhoseChoicesPickTheChannelAndHideTheBadge() {
        launch(null);
        // A navigateAction whose action is settings starts NativeSettingsActivity. The test builds
        // that activity from the same intent so it can click its choices.
        post("{\"type\":\"navigateAction\",\"data\":{\"action\":\"settings\"}}");
        Intent opened = started();
        assertEquals(NativeSettingsActivity.class.getName(), opened.getComponent().getClassName());
        NativeSettingsActivity settings =
                Robolectric.buildActivity(NativeSettingsActivity.class, opened).setup().get();
        // The channel and badge assertions below depend on these three clicks.
        settings.findViewById(R.id.native_settings_center).performClick();
        settings.findViewById(R.id.native_settings_sound).performClick();
        settings.findViewById(R.id.native_settings_badge).performClick();

        FirebaseMessagingService.deliver(activity,
                new RemoteMessage(Map.of("title", "공지", "body", "새 공지가 있습니다."), null));
        // The short settle lets the delivered message turn into a posted notification before the
        // manager is read.
        Device.settle(300);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // The channel is looked up by the id the notification carries. Default importance with no
        // sound matches the silent-vibrate mode that the id names.
        NotificationChannel channel = manager.getNotificationChannel(posted.get(0).getChannelId());
        assertEquals("portal_push_center_silent_vibrate_v1", channel.getId());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertNull(channel.getSound());
        assertEquals(View.GONE, activity.findViewById(R.id.native_notification_badge).getVisibility());

        // Switched off, a message shows nothing.
        settings.findViewById(R.id.native_settings_enabled).performClick();
        // This message comes after the enabled switch has been clicked. The count staying at 1
        // shows that it posted nothing.
        FirebaseMessagingService.deliver(activity,
                new RemoteMessage(Map.of("title", "공지 2"), null));
        Device.settle(300);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void identityVerificationPagesLoadInTheWebViewAndItsSchemeIsLaunched() {
        launch(null);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The stand-in portal's configuration names verify.example and verifyauth.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://id.verify.example/start"));
        // While the verification runs, the flow's other https pages stay in the WebView too.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://carrier.example/confirm"));
        // onPageStarted on ROOT ends the verification flow, so the carrier page that stayed inside
        // is now opened outside.
        client.onPageStarted(webView, ROOT, null);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://carrier.example/confirm"));
        assertEquals("https://carrier.example/confirm", started().getDataString());

        // No app answers the scheme: consumed, nothing launched.
        assertTrue(client.shouldOverrideUrlLoading(webView, "verifyauth://start?tx=1"));
        // null shows that no activity was started for the scheme while nothing handles it.
        assertNull(started());

        // Registers an app with a VIEW, DEFAULT and BROWSABLE filter for the scheme, so intent
        // resolution finds a handler.
        ComponentName app = new ComponentName("example.verify", "example.verify.AuthActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("verifyauth");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
        // With a handler present, the same URL is launched as an intent that carries it as data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "verifyauth://start?tx=1"));
        assertEquals("verifyauth://start?tx=1", started().getDataString());
    }
}
