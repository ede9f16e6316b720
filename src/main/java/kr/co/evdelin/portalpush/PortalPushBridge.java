package kr.co.evdelin.portalpush;

import android.webkit.JavascriptInterface;

/**
 * The object pages reach as window.PortalPushAndroid. A page posts one JSON text per message, for
 * example {"type":"openQuickMenu"}.
 */
final class PortalPushBridge {
    private final MainActivity activity;

    PortalPushBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The WebView calls this on its own background thread, so the message is handed to the main
     * thread, where handleBridgeMessage may touch views.
     */
    @JavascriptInterface
    public void postMessage(String json) {
        activity.runOnUiThread(() -> activity.handleBridgeMessage(json));
    }
}
