/*
 * Pins down two sets of rules by their outcomes. The first is how PortalPaymentRouter classes
 * URLs, launches outside payment apps and handles return intents. The second is how the WebView's
 * file chooser turns a page's accept types into a picker intent. The router test runs one router
 * through its steps in order, because markPaymentSessionStarted, onPageStarted and
 * handleReturnIntent change whether a session is active, and that changes what later calls return.
 * The chooser test drives the activity's WebChromeClient directly and reads back the chooser it
 * started, the picker inside it and any camera intent offered alongside.
 */
package kr.co.evdelin.portalpush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of payment routing and of the file chooser's accept types. */
@RunWith(RobolectricTestRunner.class)
public class RoutingRulesTest extends PortalAppTestBase {

    @Test
    public void paymentRouterSortsHostsSchemesIntentUrisAndReturns() {
        launch(null);
        PortalPaymentRouter router = new PortalPaymentRouter(activity, ROOT, "kr.co.evdelin.portalpush");
        WebView page = new WebView(activity);
        assertTrue(router.isPaymentWebUrl("https://pay.kcp.co.kr/x"));
        assertTrue(router.isPaymentWebUrl("http://inicis.com/"));
        assertFalse(router.isPaymentWebUrl("https://xinicis.com/"));
        assertFalse(router.isPaymentWebUrl("intent://inicis.com/"));
        // A merchant URL must fall under ROOT; the m. host and the http form of the portal don't
        // count.
        assertTrue(router.isMerchantUrl(ROOT + "shop/"));
        assertFalse(router.isMerchantUrl("https://m.portal.example/"));
        assertFalse(router.isMerchantUrl("http://portal.example/"));
        // An outside page loads in the WebView only while a payment session is active, and then
        // only over https. onPageStarted at ROOT ends the session.
        assertFalse(router.shouldLoadInWebView("https://bank.example/"));
        router.markPaymentSessionStarted();
        assertTrue(router.shouldLoadInWebView("https://bank.example/"));
        assertFalse(router.shouldLoadInWebView("http://bank.example/"));
        router.onPageStarted(ROOT);
        assertFalse(router.isPaymentSessionActive());

        // Only listed schemes are launched; a listed one without an app or a store entry is dropped.
        assertFalse(router.handleExternalUrl(page, "unknownpay://x"));
        // Refusing an unlisted scheme starts no session.
        assertFalse(router.isPaymentSessionActive());
        assertTrue(router.handleExternalUrl(page, "smartwall://x"));
        assertNull(started());
        Intent toss = new Intent(Intent.ACTION_VIEW, Uri.parse("supertoss://send"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Once an app answers the BROWSABLE view intent for supertoss, the URL is started as it
        // is. A market: link is started directly as well.
        install(toss, "viva.republica.toss");
        assertTrue(router.handleExternalUrl(page, "supertoss://send"));
        assertEquals("supertoss://send", started().getDataString());
        assertTrue(router.handleExternalUrl(page, "market://details?id=com.example.pay"));
        assertEquals("market://details?id=com.example.pay", started().getDataString());

        // intent: an https fallback opens (outside when there is no WebView), else the store page.
        assertTrue(router.handleExternalUrl(page, "intent://a#Intent;scheme=foo;package=com.example.pay;"
                + "S.browser_fallback_url=" + Uri.encode("http://pg.example/") + ";end"));
        // This fallback is http, so it is passed over and the store page of the named package
        // opens instead.
        assertEquals("market://details?id=com.example.pay", started().getDataString());
        assertTrue(router.handleExternalUrl(null, "intent://a#Intent;scheme=foo;"
                + "S.browser_fallback_url=" + Uri.encode("https://pg.example/m") + ";end"));
        assertEquals("https://pg.example/m", started().getDataString());
        // An intent: URI that cannot be parsed still counts as handled, and it starts nothing.
        assertTrue(router.handleExternalUrl(page, "intent:#Intent;S.broken;end"));
        assertNull(started());

        // A plain VIEW intent for ROOT is not taken as a return, so the call gives false.
        assertFalse(router.handleReturnIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ROOT)), page));
        router.onPageStarted(ROOT);
        // With no payment running, a return opens no unlisted page; an opaque one has no query.
        assertTrue(router.handleReturnIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "kr.co.evdelin.portalpush://r?url=" + Uri.encode("https://pg.example/x"))), page));
        assertTrue(router.handleReturnIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("kr.co.evdelin.portalpush:done")), page));
        assertNull(shadowOf(page).getLastLoadedUrl());
        // The scheme matches whatever its letter case. This return has an http url and an https
        // redirectUrl; it is handled and leaves a session active, but it still loads nothing.
        assertTrue(router.handleReturnIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "KR.CO.EVDELIN.PORTALPUSH://r?url=" + Uri.encode("http://pg.example/x")
                        + "&redirectUrl=" + Uri.encode("https://pg.example/y"))), page));
        assertTrue(router.isPaymentSessionActive());
        assertNull(shadowOf(page).getLastLoadedUrl());
        // The same redirectUrl on its own, sent while the session is active, is loaded into the
        // page.
        router.handleReturnIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "kr.co.evdelin.portalpush://r?redirectUrl=" + Uri.encode("https://pg.example/y"))), page);
        assertEquals("https://pg.example/y", shadowOf(page).getLastLoadedUrl());
    }

    /** Opens the chooser for the accept types and gives back the intent it started. */
    private Intent choose(int mode, String... acceptTypes) {
        // The callback stores the chooser's answer in answered. AppRoutingTest.params builds the
        // FileChooserParams for the mode and the accept types.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> answered = uris,
                AppRoutingTest.params(mode, acceptTypes));
        // getNextStartedActivityForResult takes the intent off Robolectric's queue, so each call
        // sees only the chooser it opened.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * The field starts as an empty array, not null, so a null here shows that a waiting chooser
     * was answered with null.
     */
    private Uri[] answered = new Uri[0];

    private static Intent picker(Intent chooser) {
        // The picker travels inside the chooser as EXTRA_INTENT, and any camera intent travels in
        // EXTRA_INITIAL_INTENTS.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void fileChooserMapsAcceptTypesAndOffersTheCameraForImages() {
        launch(null);
        // With no accept types and no camera app installed, no initial intents are offered.
        assertNull(choose(0).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        // A chooser still waiting is answered with nothing when the next one opens.
        install(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");

        Intent chooser = choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
                ".JPG", "image/jpeg", "", " IMAGE/PNG ", ".nosuchext");
        assertNull(answered);
        assertEquals("*/*", picker(chooser).getType());
        assertArrayEquals(new String[]{"image/jpeg", "image/png"},
                picker(chooser).getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker(chooser).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Image types, with a camera app now installed, add one capture intent.
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        // A single known type becomes the picker's own type. A PDF brings no camera, and mode 0
        // doesn't allow multiple files.
        chooser = choose(0, ".PDF");
        assertEquals("application/pdf", picker(chooser).getType());
        assertFalse(picker(chooser).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        // Nothing known is left: any file, so the camera too.
        chooser = choose(0, ".nosuchext");
        assertEquals("*/*", picker(chooser).getType());
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertEquals(1, choose(0, "*/*").getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }
}
