/*
 * Checks under Robolectric how MainActivity handles Firebase messaging: the push token it hands to
 * the page, a delivered notification message, and a config_sync data message. Before each test the
 * device harness starts, notification permission is granted, a fresh activity is set up and its
 * startup work is given time to settle. After each test, leftover background threads are waited
 * out so that their answers don't land in the next test. The page side is read from the last
 * JavaScript the WebView evaluated, and the native side from the posted notifications and the
 * header views.
 */
package kr.co.evdelin.portalpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.Device;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        Device.start();
        // The grant is made before setup(), so the activity already holds the permission when it
        // launches.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
        // Two seconds of looper time let the activity's startup requests answer before a test
        // begins.
        Device.settle(2000);
    }

    @After
    public void finish() {
        Device.finish();
    }

    /** The message of the last script the app ran in the page. */
    private JSONObject lastPageMessage() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The JSON is cut out between "var message=" and ";window.dispatchEvent". If the first
        // marker is missing, indexOf gives -1, so start becomes 11 (-1 + 12) and the JSON parse
        // fails rather than an assertion.
        int start = script.indexOf("var message=") + "var message=".length();
        return new JSONObject(script.substring(start, script.indexOf(";window.dispatchEvent")));
    }

    @Test
    public void firebaseTokenReachesThePageWithTheDeviceId() throws Exception {
        // The Task is read only after 200 ms of settling; by then the page must have received a
        // pushToken message carrying the same token.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        Device.settle(200);
        JSONObject message = lastPageMessage();
        assertEquals("pushToken", message.getString("type"));
        JSONObject data = message.getJSONObject("data");
        assertEquals(token.getResult(), data.getString("token"));
        // The page must get the same non-empty id that is stored under device_id in the
        // portal_push preferences, opened with mode 0.
        String deviceId = activity.getSharedPreferences("portal_push", 0).getString("device_id", "");
        assertFalse(deviceId.isEmpty());
        assertEquals(deviceId, data.getString("deviceId"));
    }

    @Test
    public void deliveredMessagePostsNotificationAndRaisesBadge() {
        // A message with a data url and a notification part must give exactly one posted
        // notification titled as sent, and a visible badge reading 1.
        FirebaseMessagingService.deliver(activity, new RemoteMessage(
                Map.of("url", "https://portal.example/bbs/board.php?bo_table=free"),
                new RemoteMessage.Notification("새 댓글", "자유게시판 글에 새 댓글이 달렸습니다.")));
        Device.settle(300);

        List<Notification> posted =
                shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("새 댓글", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        TextView badge = activity.findViewById(R.id.native_notification_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void configSyncMessageRefreshesTheConfiguration() {
        // A webReady message from the page sets a temporary header title. The config_sync data
        // message, which has no notification part, must restore the configured title within 1.5 s
        // and post no notification.
        activity.handleBridgeMessage("{\"type\":\"webReady\",\"data\":{\"headerTitle\":\"임시 제목\"}}");
        TextView title = activity.findViewById(R.id.native_title_text);
        assertEquals("임시 제목", title.getText().toString());

        FirebaseMessagingService.deliver(activity,
                new RemoteMessage(Map.of("type", "config_sync"), null));
        Device.settle(1500);

        assertEquals("에브델린 포털", title.getText().toString());
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications().size());
    }
}
