/*
 * Runs the login dialog's provider button end to end under Robolectric. Each test builds
 * MainActivity on the portal's login URL and taps the button, then plays the outside parties: the
 * SDK's screens (it posts their forms over HTTPS and feeds the redirect to their WebViewClient),
 * the provider's app (it answers with a one-time code) or the provider server. The finished
 * screen's result is handed back to MainActivity, and the test checks where the portal WebView
 * lands, which dialog text shows, or what the SDK's profile and logout calls report. The field
 * main is set by tapPayco, so every other helper must run after it.
 */
package kr.co.evdelin.portalpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.pridalio.android.paycologin.OnLogoutListener;
import com.pridalio.android.paycologin.OnMemberProfileListener;
import com.pridalio.android.paycologin.PaycoLoginError;
import com.pridalio.android.paycologin.PaycoLoginManager;
import com.pridalio.android.paycologin.auth.AuthCallbackRequestCodeOffset;
import com.pridalio.android.paycologin.auth.AuthCallbackResultCodeOffset;
import com.pridalio.android.paycologin.auth.PaycoAgreementActivity;
import com.pridalio.android.paycologin.auth.PaycoLoginActivity;
import com.pridalio.android.paycologin.model.user.PaycoMemberProfile;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stub.Device;
import stub.PaycoServer;

/** PAYCO social login from the login dialog, through the PAYCO login SDK and the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class PaycoLoginTest {
    /**
     * Tests that succeed wait for the portal WebView to load exactly this URL, which shows the app
     * followed the login page's url parameter after sign-in.
     */
    private static final String RETURN_URL = "https://portal.example/bbs/board.php?bo_table=free";
    /**
     * Passed to PaycoServer.issueOnetimeCode, so the issued code belongs to the same client id
     * that the app's answer echoes back.
     */
    private static final String CLIENT_ID = "evdelin-portal-payco";
    /**
     * Replaced on each tapPayco call; runScreen, loadedUrl and loginThroughPaycoApp all read it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        Device.start();
        // Granted up front, so the app's own permission request does not come between the SDK's screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void finish() {
        // Paired with Device.start in setUp, so each test begins on a fresh device.
        Device.finish();
    }

    /**
     * Checks the condition before each Device.settle(100), for at most 100 rounds. A condition
     * that is already true returns without settling, and one still false after the last round
     * fails the test through assertTrue.
     */
    private static void until(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Device.settle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the login dialog and taps its PAYCO button; returns what the SDK started. */
    private IntentForResult tapPayco() {
        // The return URL is encoded into a single url query value; for example '?' becomes %3F and
        // '=' becomes %3D, so its own query does not split the login page's parameters.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://portal.example/bbs/login.php?url=" + Uri.encode(RETURN_URL))))
                .setup().get();
        // find returns null until the dialog is showing and laid out with the button, so clicking
        // at once could hit null.
        until(() -> find(Button.class, "PAYCO") != null);
        find(Button.class, "PAYCO").performClick();
        // The SDK starts its screen asynchronously. Peeking waits without consuming, and the get
        // below then removes the start, so later peeks only see newer ones.
        until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Breadth-first search of the latest dialog's view tree: the list grows while it is walked,
     * because each ViewGroup appends its children. It returns the first visible view of the type
     * whose text contains the given text. It returns null when no dialog is showing, and it never
     * looks past the latest dialog.
     */
    private static <T extends TextView> T find(Class<T> type, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            views.add(dialog.getWindow().getDecorView());
        }
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (type.isInstance(view) && view.getVisibility() == View.VISIBLE
                    && ((TextView) view).getText().toString().contains(text)) {
                return type.cast(view);
            }
            for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) {
                views.add(((ViewGroup) view).getChildAt(c));
            }
        }
        return null;
    }

    /** Posts a form of the stand-in PAYCO server's pages, as the WebView would; returns where it redirects. */
    private static String submit(String url, String form) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read here instead
        // of the next page.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any other status fails the test before the redirect is used.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** Lets an SDK screen load its page, hands it the redirect the page led to; returns the screen. */
    private Activity runScreen(IntentForResult started, Class<? extends Activity> screen, String id,
            String password) throws Exception {
        // Confirms the SDK started the screen class the caller expects before building it from the
        // same intent.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        WebView webView = activity.findViewById(com.pridalio.android.paycologin.R.id.com_pridalio_android_paycologin_web_view);
        // The login page carries client_id, redirect_uri and state, and the agreement page carries
        // token. They are copied into the form so the server's redirect matches the values this
        // screen sent.
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        String redirect = screen == PaycoLoginActivity.class
                ? submit("https://id.pridalio.example/oauth2.0/login", "id=" + Uri.encode(id)
                        + "&password=" + Uri.encode(password) + "&client_id=" + page.getQueryParameter("client_id")
                        + "&redirect_uri=" + Uri.encode(page.getQueryParameter("redirect_uri"))
                        + "&state=" + page.getQueryParameter("state"))
                : submit("https://id.pridalio.example/agreement/agree",
                        "agree=Y&token=" + page.getQueryParameter("token"));
        // Hands the redirect to the screen's WebViewClient as the WebView would. A true return
        // means the client handled the URL itself, after which the screen finishes with its
        // result.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        until(activity::isFinishing);
        // Robolectric does not pass a finished activity's result back to its caller, so it is
        // delivered to main with the original intent, keeping the request code matched.
        shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        return activity;
    }

    /**
     * Null until the portal WebView has loaded anything.
     */
    private String loadedUrl() {
        return shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void webLoginGivesPaycoTokenToThePortal() throws Exception {
        IntentForResult started = tapPayco();
        // With no provider app registered, the SDK opens its web login screen under the LOGIN
        // request code; loginThroughPaycoApp checks ONETIME instead.
        assertEquals(AuthCallbackRequestCodeOffset.LOGIN.toRequestCode(), started.requestCode);
        runScreen(started, PaycoLoginActivity.class, "gildong@example.com", "payco1234!");
        // The portal checked the token with the PAYCO server and signed its linked member in.
        until(() -> RETURN_URL.equals(loadedUrl()));
    }

    @Test
    public void backingOutShowsTheCancelMessage() {
        IntentForResult started = tapPayco();
        // Built directly rather than through runScreen, so no form is ever submitted and the back
        // press alone ends the screen.
        Activity login = Robolectric.buildActivity(PaycoLoginActivity.class, started.intent).setup().get();
        login.onBackPressed();
        assertTrue(login.isFinishing());
        // Only the result code goes back; the data intent is null.
        shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
        until(() -> find(TextView.class, "PAYCO 로그인을 취소했습니다.") != null);
    }

    @Test
    public void noNetworkAlertShowsAgainOnTheNextScreen() {
        IntentForResult started = tapPayco();
        // Clearing the active network before the screens are built makes the device report no
        // connection.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The first screen is destroyed with its alert up, as on rotation.
        Dialog previous = null;
        // Two screens are built from the same intent; the first is destroyed with its alert still
        // up.
        for (int screen = 0; screen < 2; screen++) {
            org.robolectric.android.controller.ActivityController<PaycoLoginActivity> login =
                    Robolectric.buildActivity(PaycoLoginActivity.class, started.intent).setup();
            until(() -> find(TextView.class, "네트워크에 연결할 수 없습니다.") != null);
            // On the first pass previous is null. On the second pass this proves the new screen
            // raised its own dialog rather than the first one surviving.
            assertNotSame(previous, ShadowDialog.getLatestDialog());
            previous = ShadowDialog.getLatestDialog();
            login.destroy();
        }
    }

    @Test
    public void loginScreenFailuresFallBackToTheWebLogin() throws Exception {
        // A redirect whose state is not the one the screen sent, and a code the server never issued.
        for (String[] failure : new String[][]{{"forged-state", "123"}, {null, "126"}}) {
            IntentForResult started = tapPayco();
            Activity login = Robolectric.buildActivity(PaycoLoginActivity.class, started.intent).setup().get();
            WebView webView = login.findViewById(com.pridalio.android.paycologin.R.id.com_pridalio_android_paycologin_web_view);
            String state = failure[0] != null ? failure[0]
                    : Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("state");
            // Reports the callback URL as a page start, the way the WebView would on a redirect,
            // with a code the server never issued.
            shadowOf(webView).getWebViewClient().onPageStarted(webView,
                    "https://payco/oauth2.0/appCallback?code=never-issued&state=" + state, null);
            until(login::isFinishing);
            assertEquals(AuthCallbackResultCodeOffset.LOGIN_FAIL.toResultCode(), shadowOf(login).getResultCode());
            // The default of 0 makes a missing pa_in_er_c extra fail the comparison.
            assertEquals(Integer.parseInt(failure[1]), shadowOf(login).getResultIntent().getIntExtra("pa_in_er_c", 0));
            shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            // Prefix match, because the return URL follows as the url value. Landing on the
            // portal's own login page with provider=payco is the web fallback.
            until(() -> loadedUrl() != null && loadedUrl().startsWith(
                    "https://portal.example/bbs/login.php?provider=payco&url="));
        }
    }

    /** Registers a PAYCO app, taps PAYCO and answers as that app would after its member signed in. */
    private IntentForResult loginThroughPaycoApp(String memberId, String... replaced) throws Exception {
        ComponentName payApp = new ComponentName("stub.payapp", "stub.payapp.AuthLoginActivity");
        // An activity with the app's AUTH_LOGIN intent filter counts as an installed app, so
        // tapping the button starts it under ONETIME instead of the web screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(payApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(payApp,
                new IntentFilter("com.nhnent.payapp.action.AUTH_LOGIN"));
        IntentForResult started = tapPayco();
        assertEquals(AuthCallbackRequestCodeOffset.ONETIME.toRequestCode(), started.requestCode);
        Intent answer = new Intent()
                .putExtra("onetimeCode", PaycoServer.issueOnetimeCode(memberId, CLIENT_ID))
                .putExtra("id", memberId);
        // The answer echoes clientId, clientPackageName and appName from the request, as the app
        // would.
        for (String key : new String[]{"clientId", "clientPackageName", "appName"}) {
            answer.putExtra(key, started.intent.getStringExtra(key));
        }
        // replaced is a key and value pair that overrides one extra; for example ("clientId",
        // "other-client") swaps the echoed id. Only its first two elements are used.
        if (replaced.length > 0) {
            answer.putExtra(replaced[0], replaced[1]);
        }
        shadowOf(main).receiveResult(started.intent, AuthCallbackResultCodeOffset.ONETIME_SUCCESS.toResultCode(), answer);
        return started;
    }

    @Test
    public void paycoAppLoginCompletesThroughTheOnetimeCode() throws Exception {
        loginThroughPaycoApp("gildong@example.com");
        until(() -> RETURN_URL.equals(loadedUrl()));
        // Null means that, after the code was accepted, the app started no agreement or web login
        // screen.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void paycoAppFailuresOfferTheWebLogin() throws Exception {
        // A one-time code the server never issued, and an answer made for another client.
        for (String[] failure : new String[][]{{"onetimeCode", "never-issued", "[3E110]"},
                {"clientId", "other-client", "[3E106]"}}) {
            loginThroughPaycoApp("gildong@example.com", failure[0], failure[1]);
            until(() -> find(TextView.class, failure[2]) != null);
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(PaycoLoginActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(AuthCallbackRequestCodeOffset.LOGIN.toRequestCode(), started.requestCode);
        }
    }

    @Test
    public void firstTimeMemberAgreesToTheTermsFirst() throws Exception {
        loginThroughPaycoApp("younghee@example.com");
        // For this member the accepted one-time code leads the SDK to open its agreement screen
        // next.
        until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult agreement = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AuthCallbackRequestCodeOffset.AGREEMENT.toRequestCode(), agreement.requestCode);
        // The null id and password go unused: the agreement form carries only the page's token.
        runScreen(agreement, PaycoAgreementActivity.class, null, null);
        // Her PAYCO account is linked to no portal member yet: the portal asks her to register.
        until(() -> "https://portal.example/bbs/register.php?provider=payco".equals(loadedUrl()));
    }

    @Test
    public void profileAndLogoutAnswerFromThePaycoServer() throws Exception {
        // Signs in through the web screen first so the manager holds a token to query with.
        runScreen(tapPayco(), PaycoLoginActivity.class, "gildong@example.com", "payco1234!");
        String token = PaycoLoginManager.getInstance().getAccessToken();
        // Slot 0 holds the first profile, slot 1 the logout outcome and slot 2 the profile after
        // logout. Each slot gets either the success value or the error, and null means no answer
        // yet.
        Object[] answers = new Object[4];
        PaycoLoginManager.getInstance().getMemberProfile(token, profileListener(answers, 0));
        until(() -> answers[0] != null);
        PaycoMemberProfile profile = (PaycoMemberProfile) answers[0];
        assertEquals("P10000001", profile.getIdNo());
        assertEquals("홍길동", profile.getName());
        assertFalse(profile.isNeedsAgreement(PaycoMemberProfile.EMAIL));

        PaycoLoginManager.getInstance().logout(new OnLogoutListener() {
            @Override
            public void onLogout() {
                answers[1] = "logout";
            }

            @Override
            public void onFail(PaycoLoginError error) {
                answers[1] = error;
            }
        });
        until(() -> answers[1] != null);
        assertEquals("logout", answers[1]);
        // After logout the manager's token is the empty string, while the token captured earlier
        // is reused below.
        assertEquals("", PaycoLoginManager.getInstance().getAccessToken());
        // The server ended the token: the profile is refused with its message.
        PaycoLoginManager.getInstance().getMemberProfile(token, profileListener(answers, 2));
        until(() -> answers[2] != null);
        assertEquals("유효하지 않은 access token입니다.", ((PaycoLoginError) answers[2]).getErrorMessage());
    }

    /**
     * Stores either the profile or the error in answers[index], so until can poll the slot. A cast
     * to the wrong type then shows which answer arrived.
     */
    private static OnMemberProfileListener profileListener(Object[] answers, int index) {
        return new OnMemberProfileListener() {
            @Override
            public void onMemberProfile(PaycoMemberProfile profile) {
                answers[index] = profile;
            }

            @Override
            public void onFail(PaycoLoginError error) {
                answers[index] = error;
            }
        };
    }
}
