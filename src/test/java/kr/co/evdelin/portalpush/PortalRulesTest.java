/*
 * Checks the rules the app's jobs depend on. It mostly calls MainActivity's private methods
 * through the base class's call and get helpers, and posts webReady messages as the page would.
 * The rules covered are: which URLs count as portal URLs and which launch URL wins; how version
 * strings compare and how often the update dialog returns; how page titles are cut down; how
 * posted configuration merges, caches and restores; how splash banners are filtered and timed; and
 * how the quick menu fills and closes on a swipe. Each test begins with launch(null).
 */
package kr.co.evdelin.portalpush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.Device;

/** The rules the app jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PortalRulesTest extends PortalAppTestBase {

    @Test
    public void onlyPortalUrlsAreAllowedAndLaunchUrlsAreTriedInOrder() throws Exception {
        launch(null);
        // Only https on the portal host passes. Scheme and host case do not matter and an explicit
        // 443 is accepted; another port, plain http, a longer host ending in other labels, the
        // portal inside another site's query, empty and null are all rejected.
        Object[][] urls = {
                {ROOT + "bbs/board.php", true}, {"HTTPS://Portal.Example/a", true},
                {"https://portal.example:443/a", true}, {"https://portal.example:8443/a", false},
                {"http://portal.example/a", false}, {"https://portal.example.evil.example/", false},
                {"https://evil.example/?u=" + ROOT, false}, {"", false}, {null, false},
        };
        for (Object[] url : urls) {
            assertEquals(String.valueOf(url[0]), url[1], call(activity, "isAllowedWebUrl", url[0]));
        }
        // These four intents show the order: intent data first, then portal_push_url, then url,
        // each used only if allowed. When none passes, ROOT is loaded, as with the rejected 8443
        // URL in the last intent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/"))
                .putExtra("portal_push_url", ROOT + "a.php").putExtra("url", ROOT + "b.php"));
        assertEquals(ROOT + "a.php", loaded());
        controller.newIntent(new Intent().putExtra("portal_push_url", "http://portal.example/a.php")
                .putExtra("url", ROOT + "b.php"));
        assertEquals(ROOT + "b.php", loaded());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ROOT + "c.php"))
                .putExtra("portal_push_url", ROOT + "a.php"));
        assertEquals(ROOT + "c.php", loaded());
        controller.newIntent(new Intent().putExtra("url", "https://portal.example:8443/"));
        assertEquals(ROOT, loaded());
    }

    @Test
    public void updatesAreFoundByBuildNumberOrVersionNameAndPromptedOncePerKey() throws Exception {
        launch(null);
        // By these cases 1.0, 1.0.0 and 0.9.12 are not newer but 1.0.1 is. Extra text around the
        // digits is ignored, and text with no digits is false. A number before a parenthesised
        // name decides alone: 2 wins with 0.9.0 and 1 loses with 9.9.9. A 20-digit number, beyond
        // a long, gives false rather than an error.
        Object[][] versions = {
                {"1.0.1", true}, {"1.0", false}, {"1.0.0", false}, {"1.0.0.1", true},
                {"0.9.12", false}, {"v1.1.0-beta", true}, {"1..1", true}, {"beta", false},
                {"2 (0.9.0)", true}, {"1 (9.9.9)", false}, {"99999999999999999999 (1.0)", false},
        };
        for (Object[] version : versions) {
            assertEquals((String) version[0], version[1], call(activity, "isUpdateAvailable", version[0]));
        }
        // Parts compare as numbers, so 10 beats 9. Missing parts count as equal to trailing zeros,
        // so 1.2 matches 1.2.0.
        assertTrue((int) call(activity, "compareVersionNames", "1.10", "1.9") > 0);
        assertEquals(0, call(activity, "compareVersionNames", "1.2", "1.2.0"));

        String none = "{\"type\":\"webReady\",\"data\":{\"android\":{\"currentVersion\":\"2.0.0\","
                + "\"updateNotice\":\"none\"}}}";
        post(none);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        // A direct download without its URL falls back to the store.
        String optional = none.replace("none", "optional").replace("}}}",
                ",\"updateMethod\":\"direct\",\"playStoreUrl\":\"https://play.example/app\"}}}");
        post(optional);
        AlertDialog dialog = alert();
        assertEquals("Google Play", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.dismiss();
        // A dismissed optional prompt for the same key is not shown again, so the count stays at
        // 1.
        post(optional);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // A required update asks again once dismissed.
        String required = optional.replace("optional", "required");
        post(required);
        alert().dismiss();
        idle();
        post(required);
        // One optional prompt plus the required prompt shown twice gives 3.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pageTitlesAreNormalised() throws Exception {
        launch(null);
        String board = ROOT + "bbs/board.php?bo_table=free";
        // Each row holds the raw title, the page URL and the expected result. A null, blank or
        // URL-like title gives the site title. The site prefix before '>' is dropped on the board
        // page but kept on page.php. The part before the first '|' is kept, and runs of whitespace
        // and newlines collapse to single spaces.
        String[][] titles = {
                {null, ROOT, "에브델린 포털"}, {"   ", ROOT, "에브델린 포털"},
                {ROOT + "bbs/board.php", board, "에브델린 포털"},
                {"에브델린 포털 > 자유게시판", board, "자유게시판"},
                {"에브델린 포털 > 자유게시판", ROOT + "page.php", "에브델린 포털 > 자유게시판"},
                {"공지사항 | 에브델린 포털 | 앱", ROOT, "공지사항"},
                {"  자유 \n  게시판 ", ROOT, "자유 게시판"},
        };
        for (String[] title : titles) {
            assertEquals(title[0], title[2], call(activity, "normalizePageTitle", title[0], title[1]));
        }
    }

    @Test
    public void configurationMergesByTopLevelKeyAndIsRestoredBeforeTheFirstLoad() throws Exception {
        launch(null);
        post("{\"type\":\"webReady\",\"data\":{\"registration\":{\"enabled\":false},"
                + "\"headerTitle\":\"저장된 제목\"}}");
        // The page's registration object replaces the portal's whole; other keys stay.
        item(R.id.native_bottom_navigation, "메뉴").performClick();
        Device.settle(300);
        item(R.id.native_quick_menu_panel, "회원가입").performClick();
        assertEquals("현재 사이트에서는 회원가입을 사용할 수 없습니다.",
                shadowOf(alert()).getMessage().toString());
        JSONObject cached = new JSONObject(prefs().getString("native_ui_config", "{}"));
        // The cached registration object has no url key, so the page's object replaced the
        // portal's one instead of merging into it, while siteTitle survived.
        assertFalse(cached.getJSONObject("registration").has("url"));
        assertEquals("에브델린 포털", cached.getString("siteTitle"));

        // The next start shows the cached configuration before anything loads, without banners.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("저장된 제목", ((android.widget.TextView) next.findViewById(R.id.native_title_text))
                .getText().toString());
        assertEquals(5, ((ViewGroup) next.findViewById(R.id.native_bottom_navigation)).getChildCount());
        // Still false means the cached start did not run the banner pass.
        assertFalse((boolean) get(next, "splashLaunchHandled"));

        // An unreadable cache falls back to the stored bottom navigation, then to the defaults.
        prefs().edit().putString("native_ui_config", "{broken")
                .putString("bottom_navigation_config", "[{\"label\":\"저장된 홈\",\"url\":\"/\"}]")
                .commit();
        // The broken JSON cache is skipped and the stored bottom navigation list is used; with
        // that removed too, the three default labels appear.
        call(activity, "restoreNativeConfiguration");
        assertEquals(List.of("저장된 홈"), labels(R.id.native_bottom_navigation));
        prefs().edit().remove("bottom_navigation_config").commit();
        call(activity, "restoreNativeConfiguration");
        assertEquals(List.of("홈", "알림", "MYPAGE"), labels(R.id.native_bottom_navigation));
    }

    @Test
    public void splashTakesEligibleBannersAndClampsTheirCountdown() throws Exception {
        launch(null);
        // Marks banners 5 and 6 as seen today, and resets the handled flag so
        // applySplashConfiguration runs the banner pass again.
        prefs().edit().putString("splash_seen_5", TODAY).putString("splash_seen_6", TODAY).commit();
        set(activity, "splashLaunchHandled", false);
        String image = ROOT + "data/banner/welcome.png";
        // Of these, id 0, the image on another host, and id 5 (once_daily and already seen) are
        // left out. Id 4 is kept as not yet seen, and id 6 is kept because always ignores the seen
        // mark.
        call(activity, "applySplashConfiguration", new JSONObject("{enabled:true,banners:["
                + "{id:0,imageUrl:'" + image + "'},"
                + "{id:3,imageUrl:'https://cdn.example/welcome.png'},"
                + "{id:4,imageUrl:'" + image + "',displayMode:'once_daily',displaySeconds:0},"
                + "{id:5,imageUrl:'" + image + "',displayMode:'once_daily'},"
                + "{id:6,imageUrl:'" + image + "',displayMode:'always',displaySeconds:90}]}"));
        JSONArray banners = (JSONArray) get(activity, "nativeSplashBanners");
        assertEquals(2, banners.length());
        assertEquals(4, banners.getJSONObject(0).getInt("id"));
        assertEquals(6, banners.getJSONObject(1).getInt("id"));

        FrameLayout countdown = activity.findViewById(R.id.native_splash_countdown);
        // The countdown becomes clickable once a banner is on screen.
        until(countdown::isClickable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // displaySeconds 0 is raised to 3 here, and 90 is cut to 60 below.
        assertEquals(3, get(countdown.getChildAt(0), "seconds"));
        // The three seconds run out by themselves and the next banner shows.
        until(() -> countdown.isClickable() && Integer.valueOf(1).equals(field("nativeSplashBannerIndex")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(60, get(countdown.getChildAt(0), "seconds"));
    }

    /**
     * Wraps get's checked exception so the value can be read inside a BooleanSupplier lambda.
     */
    private Object field(String name) {
        try {
            return get(activity, name);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    @Test
    public void quickMenuKeepsSixItemsAndClosesOnALongRightSwipe() throws Exception {
        launch(null);
        // Posts a quick menu with a null entry, an empty label, an off-portal URL and seven
        // labelled items, to test which entries are kept and the six-child limit.
        post("{\"type\":\"webReady\",\"data\":{\"quickMenu\":[null,{\"label\":\"A\",\"url\":\"/a\"},"
                + "{\"label\":\"\",\"url\":\"/b\"},{\"label\":\"외부\",\"url\":\"https://other.example/\"},"
                + "{\"label\":\"C\",\"action\":\"reload\"},{\"label\":\"D\",\"url\":\"/d\"},"
                + "{\"label\":\"E\",\"url\":\"/e\"},{\"label\":\"F\",\"url\":\"/f\"}]}}");
        item(R.id.native_bottom_navigation, "메뉴").performClick();
        Device.settle(300);
        // The six children are the close handle, an unlabelled child, then A, C, D and E. The null
        // entry, the empty-labelled one, the off-portal link and F do not appear.
        assertEquals(Arrays.asList("퀵메뉴 닫기", "", "A", "C", "D", "E"),
                labels(R.id.native_quick_menu_panel));

        View panel = activity.findViewById(R.id.native_quick_menu_panel);
        View handle = ((ViewGroup) panel).getChildAt(0);
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // The distance needed to close: the larger of 36 dp and 32% of the panel's width.
        float close = Math.max(36 * activity.getResources().getDisplayMetrics().density,
                panel.getWidth() * 0.32f);
        // A cancelled drag puts the panel straight back at zero.
        swipe(handle, slop + 2, 3 * slop, MotionEvent.ACTION_CANCEL);
        assertEquals(0f, panel.getTranslationX(), 0f);
        // A short released drag leaves the panel at the drag offset at first. After 300 ms it has
        // sprung back to zero and is still visible.
        swipe(handle, slop + 4, 0, MotionEvent.ACTION_UP);
        assertEquals(slop + 4, panel.getTranslationX(), 0.01f);
        Device.settle(300);
        assertEquals(0f, panel.getTranslationX(), 0f);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Dragging one pixel past the threshold, with a small vertical drift, closes the panel.
        swipe(handle, close + 1, 4, MotionEvent.ACTION_UP);
        Device.settle(300);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Touch down at (5, 5), then a move and the chosen end action at the offset, 10 ms apart, all
     * on the handle view.
     */
    private static void swipe(View view, float dx, float dy, int end) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE,
                5 + dx, 5 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, end, 5 + dx, 5 + dy, 0));
    }
}
