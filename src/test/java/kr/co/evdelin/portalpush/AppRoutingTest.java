/*
 * Drives the main activity under Robolectric through the WebView clients it installs and checks
 * where each URL goes, how popup windows and return intents are routed, how the file chooser
 * answers the page, and how the error view, back key and title bar react. Each test calls the
 * inherited launch first. It then takes the WebViewClient and WebChromeClient from the WebView
 * shadow and calls their callbacks directly, as the WebView would. The two static helpers build
 * minimal FileChooserParams and WebResourceRequest objects, so a callback gets exactly the mode,
 * accept types or main-frame flag that a case needs.
 */
package kr.co.evdelin.portalpush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridLayout;

import com.pridalio.android.paycologin.auth.PaycoLoginActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 14, 16 and 17: payment routing and popups, file chooser, back, error view, titles. */
@RunWith(RobolectricTestRunner.class)
public class AppRoutingTest extends PortalAppTestBase {

    /** A page's file input, as the WebView describes it. */
    static WebChromeClient.FileChooserParams params(int mode, String... acceptTypes) {
        // Only the mode and accept types vary between cases. Capture is off and createIntent
        // returns null, so any intent the activity starts is one it built itself.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return acceptTypes; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * Builds a GET request for a script under ROOT. The only part that varies is the main-frame
     * flag, which decides whether onReceivedError in the last test shows the error view.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(ROOT + "x.js"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void paymentPagesStayInTheWebViewAndAppsAreLaunched() {
        launch(null);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false means the WebView keeps loading the URL itself. Loading the payment gateway's page
        // is what lets the next, unrelated https host stay inside as well.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://mobile.inicis.com/smart/pay"));
        // While the payment runs, the card company's own pages load in the WebView too.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://acs.card.example/auth"));
        // A custom scheme that no installed app handles is still consumed (true). The store page
        // for the payment app is started instead, as the next assertion reads from the started
        // intent's data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ispmobile://TID=1"));
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", started().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://pay#Intent;scheme=bankpay;"
                + "package=com.kftc.bankpay.android;S.browser_fallback_url="
                + Uri.encode("https://pg.example/fallback") + ";end"));
        assertEquals("https://pg.example/fallback", shadowOf(webView).getLastLoadedUrl());
        // Back on the shop, the payment has ended: other sites open outside again.
        client.onPageStarted(webView, ROOT + "shop/orderform.php", null);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://acs.card.example/auth"));
        assertEquals("https://acs.card.example/auth", started().getDataString());

        // The payment app returns through the app's scheme.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "kr.co.evdelin.portalpush://pay?url=" + Uri.encode("https://mobile.inicis.com/done"))));
        // When no popup is open, the url parameter of the app's own scheme is decoded and loaded
        // into the main WebView.
        assertEquals("https://mobile.inicis.com/done", loaded());

        // A page opens a window: it shows over the portal and takes the return and the back key.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // onCreateWindow reads the WebViewTransport from the message's obj and sets its new
        // WebView on it. That is how the test gets hold of the popup.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView popup = transport.getWebView();
        // The popup is added to the same web_content container as the portal, which is why it
        // shows over the page.
        assertSame(activity.findViewById(R.id.web_content), popup.getParent());
        // While a popup is open, a redirectUrl return goes to the popup and not to the main
        // WebView.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "kr.co.evdelin.portalpush://pay?redirectUrl=" + Uri.encode("https://pg.example/ok"))));
        assertEquals("https://pg.example/ok", shadowOf(popup).getLastLoadedUrl());
        // Back closes the popup first, removing it from its parent, and the activity keeps
        // running.
        activity.onBackPressed();
        assertNull(popup.getParent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileChooserAnswersThePageWithTheCameraPhotoADocumentOrNothing() {
        launch(null);
        // Registers an app for ACTION_IMAGE_CAPTURE, so the chooser's EXTRA_INITIAL_INTENTS has a
        // camera intent to read below.
        install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A one-slot array lets the lambda keep the latest answer. It is read after each
        // receiveResult.
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> answer[0] = uris;
        ShadowActivity screen = shadowOf(activity);

        // Mode 0 is the single-file open mode. Returning true tells the WebView that the activity
        // holds the callback and will answer it.
        assertTrue(chrome.onShowFileChooser(webView, callback, params(0, "image/*")));
        ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The camera writes to a Uri under the app's FileProvider authority. A RESULT_OK with null
        // data is therefore answered with that photo Uri.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("kr.co.evdelin.portalpush.fileprovider", photo.getAuthority());
        screen.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answer[0]);

        // When the result carries data, that data Uri becomes the answer instead of the camera
        // file.
        chrome.onShowFileChooser(webView, callback, params(0, ".pdf"));
        chooser = screen.getNextStartedActivityForResult();
        Uri document = Uri.parse("content://com.example.documents/document/7");
        screen.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[]{document}, answer[0]);

        // With no accept types and a cancelled result, the answer is null. Answering null lets the
        // WebView open the file input again later.
        chrome.onShowFileChooser(webView, callback, params(0));
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void fileChooserAnswersThePageAfterAPaycoAttempt() throws Exception {
        launch(ROOT + "bbs/login.php");
        GridLayout buttons = ShadowDialog.getLatestDialog().findViewById(R.id.native_social_login_buttons);
        for (int index = 0; index < buttons.getChildCount(); index++) {
            // Clicks every button whose label starts with the provider's name. The labels come
            // from the native_social_login_button format.
            if (((Button) buttons.getChildAt(index)).getText().toString().startsWith("PAYCO")) {
                buttons.getChildAt(index).performClick();
            }
        }
        ShadowActivity screen = shadowOf(activity);
        // The provider login starts asynchronously, so the test waits until an activity-for-result
        // is queued.
        until(() -> screen.peekNextStartedActivityForResult() != null);
        Intent payco = screen.getNextStartedActivityForResult().intent;
        assertEquals(PaycoLoginActivity.class.getName(), payco.getComponent().getClassName());
        // The member backs out of the PAYCO screen, then picks a file for the page.
        screen.receiveResult(payco, Activity.RESULT_CANCELED, null);
        Uri[][] answer = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> answer[0] = uris, params(0, ".pdf"));
        Uri document = Uri.parse("content://com.example.documents/document/7");
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(document));
        assertArrayEquals(new Uri[]{document}, answer[0]);
    }

    @Test
    public void errorViewRetriesBackLeavesAndTitlesFollowThePage() {
        launch(null);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View error = activity.findViewById(R.id.error_view);
        String notice = ROOT + "bbs/board.php?bo_table=notice";
        // onPageFinished evaluates a script whose result sets the title. The callback gets a JSON
        // string literal, hence the quoted value, and the quotes are stripped.
        client.onPageFinished(webView, notice);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"공지사항\"");
        assertEquals("공지사항", text(R.id.native_title_text));
        // A received title is cut at " | ", so only the page part shows in the title bar: "자유게시판 |
        // 에브델린 포털" becomes "자유게시판".
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "자유게시판 | 에브델린 포털");
        assertEquals("자유게시판", text(R.id.native_title_text));

        // An error on a subresource request is ignored. Only a main-frame error hides the WebView
        // and shows the error view.
        client.onReceivedError(webView, request(false), null);
        assertEquals(View.GONE, error.getVisibility());
        client.onReceivedError(webView, request(true), null);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // Retry hides the error view and reloads the last finished URL, here the notice board.
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(notice, loaded());
        boolean[] cancelled = {false};
        // An SSL error is cancelled rather than proceeded, and the error view shows again.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals(View.VISIBLE, error.getVisibility());

        // With WebView history, back steps back one page. Without history, the title bar's back
        // button finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.findViewById(R.id.native_title_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
