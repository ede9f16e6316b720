/*
 * Hosts the portal website in a WebView and surrounds it with native parts: a title bar with a
 * notification badge, a bottom navigation bar, a swipe-to-close quick menu, timed splash banners,
 * and login, logout, update and exit dialogs. The server's UI configuration comes from the
 * native-config endpoint and from the page's "webReady" bridge message. applyWebConfiguration
 * merges both into lastWebConfiguration, caches the result in the "portal_push" SharedPreferences
 * and redraws every native part from it. Every HTTP request runs on one single-thread executor and
 * reports back through runOnUiThread. The same preferences file also holds the device id, the push
 * token, the splash "seen" dates and the pending notification count.
 */
package kr.co.evdelin.portalpush;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements NativeSocialLoginManager.Listener so the manager created in onCreate can return a
 * provider token through onSocialToken, or a failure through onSocialError. Both callbacks then
 * carry on the login flow started in startNativeSocialLogin.
 */
public final class MainActivity extends Activity implements NativeSocialLoginManager.Listener {

    /**
     * Tag for every log line in this class, including the Firebase and login diagnostics.
     */
    private static final String LOG_TAG = "PortalPushFCM";
    private static final String PREFERENCES = "portal_push";
    private static final String DEVICE_ID = "device_id";
    private static final String PUSH_TOKEN = "push_token";
    /**
     * The notification center and count paths have no leading slash. They are appended straight to
     * BuildConfig.PORTAL_PUSH_URL, so the base URL must end with "/" for them to resolve
     * correctly.
     */
    private static final String NOTIFICATION_CENTER_PATH = "portal-push/app/notifications.php";
    private static final String NOTIFICATION_COUNT_PATH = "portal-push/app/notification-count.php";
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1001;
    private static final int REQUEST_FILE_CHOOSER = 1002;
    private static final String HIDE_SYSTEM_NAVIGATION = "hide_system_navigation";
    private static final String NATIVE_UI_CONFIG = "native_ui_config";
    private static final String BOTTOM_NAVIGATION_CONFIG = "bottom_navigation_config";
    /**
     * The query string is part of the constant, so requestNativeConfiguration appends nothing
     * more. The server always sees platform=android on this request.
     */
    private static final String NATIVE_CONFIG_PATH =
            "portal-push/app/native-config.php?platform=android";
    /**
     * How long the system launch splash stays up, measured from the start of onCreate. The banner
     * splash, if any, follows it separately.
     */
    private static final long NATIVE_LAUNCH_SPLASH_MILLIS = 1500L;
    private static final long SPLASH_FADE_IN_MILLIS = 320L;
    private static final long SPLASH_FADE_OUT_MILLIS = 240L;
    private static final long SPLASH_MAIN_FADE_IN_MILLIS = 360L;
    /**
     * A banner id is added to this prefix to form a preferences key. The key holds the yyyy-MM-dd
     * date on which a "once_daily" banner was last displayed.
     */
    private static final String SPLASH_SEEN_PREFIX = "splash_seen_";
    private static final String KEEP_NATIVE_LOGIN = "keep_native_login";
    /**
     * The three native endpoints begin with "/", unlike the paths above. Their callers call
     * substring(1) before appending them to the base URL, so they need no other handling.
     */
    private static final String NATIVE_LOGIN_PATH =
            "/portal-push/app/native-login.php?platform=android";
    private static final String NATIVE_SOCIAL_LOGIN_PATH =
            "/portal-push/app/native-social-login.php?platform=android";
    private static final String NATIVE_LOGOUT_PATH =
            "/portal-push/app/native-logout.php?platform=android";
    /**
     * Limits the quick menu in two places: applyNativeQuickMenu keeps no more than this many
     * entries, and renderNativeQuickMenuPanel draws no more than this many.
     */
    private static final int MAX_NATIVE_QUICK_MENU_ITEMS = 6;

    private View appRoot;
    private View appShell;
    private View statusBarSpacer;
    private FrameLayout webContent;
    private WebView webView;
    private WebView paymentPopupWebView;
    private View nativeTitleBar;
    private TextView nativeTitleText;
    private View nativeTitleBack;
    private TextView nativeTitleBackIcon;
    private View nativeNotificationButton;
    private TextView nativeNotificationIcon;
    private TextView nativeNotificationBadge;
    private ProgressBar progressBar;
    private View errorView;
    private LinearLayout nativeBottomNavigation;
    private LinearLayout nativeQuickMenuPanel;
    private View nativeSplashOverlay;
    private ImageView nativeSplashImage;
    private FrameLayout nativeSplashCountdown;
    private PortalPushBridge portalPushBridge;
    private PortalPaymentRouter paymentRouter;
    private PortalIdentityVerificationRouter identityVerificationRouter;
    private AlertDialog updateDialog;
    private AlertDialog nativeLoginDialog;
    private AlertDialog nativeLogoutDialog;
    private AlertDialog appExitDialog;
    /**
     * The URL the native code treats as current. loadPortalPush sets it, and onPageFinished sets
     * it again after redirects. The retry button, login return URLs and bottom-navigation
     * highlighting all read it.
     */
    private String lastLoadedUrl = BuildConfig.PORTAL_PUSH_URL;
    /**
     * At most one WebView file request is pending at a time. openNativeFileChooser completes any
     * earlier callback with null before storing a new one. pendingCameraUri is the prepared photo
     * target that onActivityResult falls back to.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    private Uri pendingCameraUri;
    private Typeface materialIconTypeface;
    /**
     * Holds "version|notice" for the last update prompt shown. applyWebConfiguration runs again on
     * every resume, and this key stops the same prompt from reopening each time.
     */
    private String lastUpdatePromptKey = "";
    private boolean hideSystemNavigationEnabled = true;
    private boolean notificationReceiverRegistered = false;
    /**
     * These flags are volatile because refreshNativeConfiguration sets them on the UI thread while
     * the executor task clears them.
     */
    private volatile boolean nativeConfigurationLoading = false;
    private volatile boolean nativeConfigurationRefreshPending = false;
    /**
     * The shallow merge of every configuration received so far, or null before any has arrived.
     * Theme color lookups and the splash exit read it.
     */
    private JSONObject lastWebConfiguration;
    private JSONObject nativeSocialLoginConfig = new JSONObject();
    private JSONObject nativeRegistrationConfig = new JSONObject();
    /**
     * Comes from the configuration's "authenticated" flag. The "auth"/"logout" actions use it to
     * choose between showing the login dialog and confirming a logout.
     */
    private boolean nativeMemberAuthenticated = false;
    private NativeSocialLoginManager nativeSocialLoginManager;
    private TextView nativeLoginSiteTitle;
    private GridLayout nativeSocialLoginButtons;
    private View nativeSocialLoginDivider;
    private TextView nativeSocialLoginTitle;
    private Button nativeRegisterButton;
    private TextView nativeSocialLoginErrorText;
    private ProgressBar nativeSocialLoginProgress;
    /**
     * These values belong to the login dialog that is currently open. Social login callbacks,
     * which arrive later, read them to find the return URL and whether auto login was chosen.
     */
    private String nativeSocialLoginReturnUrl = "";
    private boolean nativeSocialAutoLogin = true;
    private JSONArray nativeBottomNavigationItems = new JSONArray();
    private JSONArray nativeQuickMenuItems = new JSONArray();
    private boolean nativeQuickMenuOpen = false;
    /**
     * Swipe state for the quick menu: the raw coordinates of the last ACTION_DOWN, whether the
     * gesture has been claimed as a horizontal drag, and the system touch slop.
     */
    private float nativeQuickMenuSwipeStartX = 0f;
    private float nativeQuickMenuSwipeStartY = 0f;
    private boolean nativeQuickMenuSwipeActive = false;
    private int nativeQuickMenuTouchSlop = 0;
    /**
     * True only while restoreNativeConfiguration applies the cached configuration. It stops an
     * old, cached splash block from starting banners before fresh data arrives.
     */
    private boolean restoringNativeConfiguration = false;
    private String nativeDefaultTitle;
    private String nativeSiteTitle;
    /**
     * Set once a splash block has been evaluated, whether it was shown, disabled or empty. Splash
     * banners therefore run at most once per activity instance.
     */
    private boolean splashLaunchHandled = false;
    private JSONArray nativeSplashBanners = new JSONArray();
    private int nativeSplashBannerIndex = 0;
    private CountDownTimer nativeSplashTimer;
    /**
     * True while a banner, the overlay or the main shell is fading. advanceSplashBanner ignores
     * taps, back presses and timer ends during a fade, so two overlapping advances cannot skip a
     * banner.
     */
    private boolean splashTransitioning = false;
    /**
     * Tracks whether "PortalPushAndroid" is currently registered. Without it, attach and detach
     * would repeat addJavascriptInterface or removeJavascriptInterface on every page start.
     */
    private boolean portalPushBridgeAttached = false;
    /**
     * A single worker thread, so login, logout, configuration and splash image requests run one
     * after another in the order they were submitted. A slow request delays all requests queued
     * behind it.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    /**
     * Registered only between onStart and onStop. A configuration-update broadcast triggers a
     * refetch of the configuration. Any other broadcast shows the locally counted pending pushes
     * at once, then asks the page for the server's unread count.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PortalPushMessagingService.ACTION_CONFIG_UPDATED.equals(intent.getAction())) {
                refreshNativeConfiguration();
                return;
            }
            updateNativeNotificationBadge(getPendingNotificationCount());
            refreshNativeNotificationBadge();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The start time is taken before the splash is installed. The keep-on-screen condition is
        // polled, so the system splash stays visible until 1500 ms have passed since this point.
        final long launchStartedAtMillis = SystemClock.elapsedRealtime();
        SplashScreen launchSplash = SplashScreen.installSplashScreen(this);
        launchSplash.setKeepOnScreenCondition(() ->
                SystemClock.elapsedRealtime() - launchStartedAtMillis
                        < NATIVE_LAUNCH_SPLASH_MILLIS);
        // installSplashScreen must run before super.onCreate for the androidx splash to take over
        // the launch theme. That is why it comes first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        hideSystemNavigationEnabled = preferences.getBoolean(HIDE_SYSTEM_NAVIGATION, true);
        appRoot = findViewById(R.id.app_root);
        appShell = findViewById(R.id.app_shell);
        statusBarSpacer = findViewById(R.id.status_bar_spacer);
        webContent = findViewById(R.id.web_content);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);
        errorView = findViewById(R.id.error_view);
        nativeTitleBar = findViewById(R.id.native_title_bar);
        nativeTitleText = findViewById(R.id.native_title_text);
        nativeTitleBack = findViewById(R.id.native_title_back);
        nativeTitleBackIcon = findViewById(R.id.native_title_back_icon);
        nativeNotificationButton = findViewById(R.id.native_notification_button);
        nativeNotificationIcon = findViewById(R.id.native_notification_icon);
        nativeNotificationBadge = findViewById(R.id.native_notification_badge);
        nativeBottomNavigation = findViewById(R.id.native_bottom_navigation);
        nativeQuickMenuPanel = findViewById(R.id.native_quick_menu_panel);
        nativeQuickMenuTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        nativeSplashOverlay = findViewById(R.id.native_splash_overlay);
        nativeSplashImage = findViewById(R.id.native_splash_image);
        nativeSplashCountdown = findViewById(R.id.native_splash_countdown);
        nativeSocialLoginManager = new NativeSocialLoginManager(this, this);
        // Both routers must exist before restoreNativeConfiguration below runs, because
        // applyWebConfiguration passes the "identityVerification" block to
        // identityVerificationRouter.
        paymentRouter = new PortalPaymentRouter(this, BuildConfig.PORTAL_PUSH_URL, BuildConfig.APPLICATION_ID);
        identityVerificationRouter = new PortalIdentityVerificationRouter(this, BuildConfig.PORTAL_PUSH_URL);
        // Starts with a white status bar and dark icons. applyStatusBarConfiguration replaces both
        // once a configuration supplies a themeColor.
        getWindow().setStatusBarColor(Color.WHITE);
        setStatusBarLightIcons(true);
        materialIconTypeface = getResources().getFont(R.font.material_icons_round);
        nativeTitleBack.setOnClickListener(view -> navigateHeaderBack());
        // Opening the notification center counts as reading the pending pushes, so the local
        // counter is reset before the page loads.
        nativeNotificationButton.setOnClickListener(view -> {
            clearPendingNotificationCount();
            loadPortalPush(BuildConfig.PORTAL_PUSH_URL + NOTIFICATION_CENTER_PATH);
        });
        updateNativeNotificationBadge(getPendingNotificationCount());
        nativeDefaultTitle = getString(R.string.app_name);
        nativeSiteTitle = getString(R.string.app_name);
        // Applies the cached configuration before the WebView is configured or the network is
        // used. The title, navigation and theme therefore appear straight away, and the splash is
        // held back until fresh data arrives.
        restoreNativeConfiguration();
        findViewById(R.id.retry_button).setOnClickListener(view -> loadPortalPush(lastLoadedUrl));

        // Setup order: insets and system bars first, then the WebView with its bridge and clients,
        // then the notification channel and permission, then Firebase and the token. The
        // configuration refresh and the first page load come last.
        configureSystemInsets();
        applySystemNavigationVisibility();
        configureWebView();
        createNotificationChannel();
        // The OS permission prompt is shown only if the in-app notification setting is on.
        if (NativeNotificationSettings.enabled(this)) {
            requestNotificationPermission();
        }
        logFirebaseStatus();
        refreshPushToken();
        refreshNativeConfiguration();
        loadPortalPush(resolveLaunchUrl(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WebView paymentTarget = paymentPopupWebView != null ? paymentPopupWebView : webView;
        if (paymentRouter != null && paymentRouter.handleReturnIntent(intent, paymentTarget)) {
            return;
        }
        loadPortalPush(resolveLaunchUrl(intent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySystemNavigationVisibility();
        sendStoredPushToken();
        refreshNativeNotificationBadge();
        refreshNativeConfiguration();
        if (lastWebConfiguration != null) {
            applyWebConfiguration(lastWebConfiguration);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!notificationReceiverRegistered) {
            IntentFilter filter = new IntentFilter(PortalPushMessagingService.ACTION_NOTIFICATION_RECEIVED);
            filter.addAction(PortalPushMessagingService.ACTION_CONFIG_UPDATED);
            ContextCompat.registerReceiver(
                this,
                notificationReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            );
            notificationReceiverRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        if (notificationReceiverRegistered) {
            unregisterReceiver(notificationReceiver);
            notificationReceiverRegistered = false;
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applySystemNavigationVisibility();
        }
    }

    /**
     * On Android 11 and later the window insets controller hides or shows the navigation bar; a
     * swipe shows it briefly and it then hides again. Older versions use the deprecated flags.
     * They set immersive sticky mode when hiding, and clear every hide and immersive flag while
     * keeping LAYOUT_STABLE when showing.
     */
    private void applySystemNavigationVisibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) {
                return;
            }
            if (hideSystemNavigationEnabled) {
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
            } else {
                controller.show(WindowInsets.Type.navigationBars());
            }
            return;
        }

        View decorView = getWindow().getDecorView();
        int visibility = decorView.getSystemUiVisibility();
        if (hideSystemNavigationEnabled) {
            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        } else {
            visibility &= ~(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        decorView.setSystemUiVisibility(visibility);
    }

    /**
     * Persists the choice so the next launch starts in the same mode. It also asks for insets
     * again so configureSystemInsets recomputes the bottom padding; without that, the content
     * would keep room for a bar that is now hidden, or lose room for one now shown.
     */
    private void updateSystemNavigationVisibility(boolean shouldHide) {
        hideSystemNavigationEnabled = shouldHide;
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .edit()
                .putBoolean(HIDE_SYSTEM_NAVIGATION, shouldHide)
                .apply();
        applySystemNavigationVisibility();
        if (appRoot != null) {
            appRoot.requestApplyInsets();
        }
    }

    /**
     * Lets the layout draw behind the system bars and then adds space back by hand.
     * statusBarSpacer takes the status-bar height, and the root's bottom padding takes the larger
     * of the navigation inset and the keyboard inset.
     */
    private void configureSystemInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            int visibility = getWindow().getDecorView().getSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(visibility
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        appRoot.setOnApplyWindowInsetsListener((view, insets) -> {
            int statusTop;
            int navigationBottom;
            int imeBottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Insets statusBars = insets.getInsets(WindowInsets.Type.statusBars());
                android.graphics.Insets navigationBars = insets.getInsets(WindowInsets.Type.navigationBars());
                android.graphics.Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                statusTop = statusBars.top;
                navigationBottom = navigationBars.bottom;
                imeBottom = keyboard.bottom;
            } else {
                statusTop = insets.getSystemWindowInsetTop();
                navigationBottom = insets.getSystemWindowInsetBottom();
                imeBottom = 0;
            }
            // The spacer is laid out again only when the height changes, because this listener
            // runs on every insets dispatch, including each keyboard animation frame.
            if (statusBarSpacer.getLayoutParams().height != statusTop) {
                statusBarSpacer.getLayoutParams().height = statusTop;
                statusBarSpacer.requestLayout();
            }
            // Hidden system navigation needs no bottom inset; the keyboard still does.
            int systemBottom = hideSystemNavigationEnabled ? 0 : navigationBottom;
            // Example: with navigation hidden and an 800 px keyboard, the padding is max(0, 800) =
            // 800. With navigation shown at 48 px and no keyboard, it is 48. Before Android 11 the
            // keyboard inset is taken as 0.
            view.setPadding(0, 0, 0, Math.max(systemBottom, imeBottom));
            return insets;
        });
        appRoot.requestApplyInsets();
    }

    private void configureWebView() {
        // The main WebView supports multiple windows, so a page's window.open reaches
        // onCreateWindow and opens the popup overlay.
        configureWebSettings(webView, true);

        portalPushBridge = new PortalPushBridge(this);
        attachPortalPushBridge();
        webView.setWebViewClient(new PortalPushWebViewClient());
        webView.setWebChromeClient(new PortalPushWebChromeClient());
        // Downloads are not handled in the WebView; the URL is passed to whichever app can view
        // it.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                openExternalUrl(url));
    }

    /**
     * Shared by the main WebView and the payment popup. Apart from multiple-window support, both
     * get the same settings: JavaScript and DOM storage on, file access off, content access on,
     * mixed content blocked, and third-party cookies accepted for this WebView.
     */
    private void configureWebSettings(WebView target, boolean supportMultipleWindows) {
        WebSettings settings = target.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setNeedInitialFocus(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(supportMultipleWindows);
        settings.setJavaScriptCanOpenWindowsAutomatically(supportMultipleWindows);
        // Adds "PortalPush/Android <versionName>" to the user agent. The native login requests
        // copy this full string, so the server sees the same agent from the WebView and from the
        // direct HTTP calls.
        settings.setUserAgentString(settings.getUserAgentString()
                + " PortalPush/Android " + getVersionName());

        target.setFocusable(true);
        target.setFocusableInTouchMode(true);
        target.setLongClickable(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(target, true);
    }

    /**
     * Only registers the bridge once a WebView and a bridge object exist. It is called again on
     * each portal page start, and the flag turns repeat calls into no-ops.
     */
    private void attachPortalPushBridge() {
        if (!portalPushBridgeAttached && portalPushBridge != null && webView != null) {
            webView.addJavascriptInterface(portalPushBridge, "PortalPushAndroid");
            portalPushBridgeAttached = true;
        }
    }

    private void detachPortalPushBridge() {
        if (portalPushBridgeAttached && webView != null) {
            webView.removeJavascriptInterface("PortalPushAndroid");
            portalPushBridgeAttached = false;
        }
    }

    // The JavaScript bridge is only exposed to pages of the portal itself.
    private void updatePortalPushBridgeForUrl(String url) {
        if (isAllowedWebUrl(url)) {
            attachPortalPushBridge();
        } else {
            detachPortalPushBridge();
        }
    }

    /**
     * Any URL that is not a portal page is replaced by the portal root, so this method never opens
     * a foreign site. A portal login page is not loaded at all; the native login dialog opens in
     * its place.
     */
    private void loadPortalPush(String url) {
        lastLoadedUrl = isAllowedWebUrl(url) ? url : BuildConfig.PORTAL_PUSH_URL;
        errorView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        updateNativeTitle(nativeDefaultTitle);
        if (isNativeLoginUrl(lastLoadedUrl)) {
            showNativeLogin(lastLoadedUrl);
            return;
        }
        // These app-identification headers go only with this top-level request. Later link
        // navigations inside the WebView are not given them by this code.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Portal-Push-App", "1");
        headers.put("X-Portal-Push-Platform", "android");
        headers.put("X-Portal-Push-App-Id", BuildConfig.APPLICATION_ID);
        headers.put("X-Portal-Push-Master-Key", BuildConfig.PORTAL_PUSH_MASTER_KEY);
        webView.loadUrl(lastLoadedUrl, headers);
    }

    /**
     * Builds a new login dialog each time, but only if none is already showing. The dialog's views
     * are stored in fields so a configuration update or a social login callback can update the
     * open dialog. The dismiss listener clears them again.
     */
    private void showNativeLogin(String requestedUrl) {
        if (nativeLoginDialog != null && nativeLoginDialog.isShowing()) {
            return;
        }

        View content = LayoutInflater.from(this).inflate(R.layout.dialog_native_login, null, false);
        EditText memberIdInput = content.findViewById(R.id.native_login_member_id);
        EditText passwordInput = content.findViewById(R.id.native_login_password);
        CheckBox keepSignedInInput = content.findViewById(R.id.native_login_keep_signed_in);
        CheckBox saveCredentialsInput = content.findViewById(R.id.native_login_save_credentials);
        TextView errorText = content.findViewById(R.id.native_login_error);
        ProgressBar loginProgress = content.findViewById(R.id.native_login_progress);
        Button submitButton = content.findViewById(R.id.native_login_submit_button);
        Button cancelButton = content.findViewById(R.id.native_login_cancel_button);
        nativeRegisterButton = content.findViewById(R.id.native_login_register_button);
        nativeSocialLoginButtons = content.findViewById(R.id.native_social_login_buttons);
        nativeSocialLoginDivider = content.findViewById(R.id.native_social_login_divider);
        nativeSocialLoginTitle = content.findViewById(R.id.native_social_login_title);
        nativeLoginSiteTitle = content.findViewById(R.id.native_login_site_title);
        updateNativeLoginSiteTitle();
        // The return URL is fixed when the dialog opens. Password login, social login and web
        // fallbacks all send the user to this same page afterwards.
        String returnUrl = resolveNativeLoginReturnUrl(requestedUrl);
        nativeSocialLoginErrorText = errorText;
        nativeSocialLoginProgress = loginProgress;
        nativeSocialLoginReturnUrl = returnUrl;
        updateNativeSocialLoginButtons();

        NativeCredentialStore credentialStore = new NativeCredentialStore(this);
        NativeCredentialStore.Credentials savedCredentials = credentialStore.load();
        // "Keep signed in" defaults to checked the first time. After that it reflects the choice
        // from the last successful password login. The social login path reads
        // nativeSocialAutoLogin, which follows the checkbox live.
        keepSignedInInput.setChecked(getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .getBoolean(KEEP_NATIVE_LOGIN, true));
        nativeSocialAutoLogin = keepSignedInInput.isChecked();
        keepSignedInInput.setOnCheckedChangeListener((button, checked) ->
                nativeSocialAutoLogin = checked);

        // Saved credentials fill both fields and tick "save credentials", so a login that unticks
        // the box clears the store.
        if (savedCredentials != null) {
            memberIdInput.setText(savedCredentials.memberId);
            passwordInput.setText(savedCredentials.password);
            saveCredentialsInput.setChecked(true);
        }
        updateNativeRegistrationButton();

        cancelButton.setOnClickListener(view -> {
            if (nativeLoginDialog != null) {
                nativeLoginDialog.dismiss();
            }
        });

        nativeLoginDialog = new AlertDialog.Builder(this)
                .setView(content)
                .create();
        // Work that needs the shown dialog's window, such as its size, transparent background and
        // keyboard mode, is done in the show listener, because the window has not been sized
        // before show().
        nativeLoginDialog.setOnShowListener(new NativeLoginDialogShowListener(this,
                submitButton, memberIdInput, passwordInput, keepSignedInInput,
                saveCredentialsInput, errorText, loginProgress, returnUrl));
        nativeLoginDialog.setOnDismissListener(dialog -> {
            nativeLoginDialog = null;
            nativeLoginSiteTitle = null;
            nativeSocialLoginErrorText = null;
            nativeSocialLoginProgress = null;
            nativeSocialLoginReturnUrl = "";
            nativeRegisterButton = null;
            nativeSocialLoginButtons = null;
            nativeSocialLoginDivider = null;
            nativeSocialLoginTitle = null;
        });
        nativeLoginDialog.show();
    }

    /**
     * The login dialog's show listener, run through NativeLoginDialogShowListener with
     * the values it captured, in its field order, and the shown dialog last.
     */
    static void onNativeLoginDialogShown(
            MainActivity activity,
            Button submitButton,
            EditText memberIdInput,
            EditText passwordInput,
            CheckBox keepSignedInInput,
            CheckBox saveCredentialsInput,
            TextView errorText,
            ProgressBar loginProgress,
            String returnUrl,
            DialogInterface dialog
    ) {
        // Uses the activity's current dialog. Example: a 1080 px wide screen at density 3 gives
        // 1080 - 84 = 996 px, below the 480 dp = 1440 px cap, so the dialog is 996 px wide.
        // ADJUST_RESIZE keeps the fields above the keyboard.
        Window window = activity.nativeLoginDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int horizontal = activity.getResources().getDisplayMetrics().widthPixels - activity.dp(28);
            window.setLayout(Math.min(horizontal, activity.dp(480)), LinearLayout.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        submitButton.setOnClickListener(view -> activity.submitNativeLogin(memberIdInput, passwordInput,
                keepSignedInInput, saveCredentialsInput, errorText, loginProgress,
                submitButton, returnUrl));
        // The keyboard's Done action on the password field submits through the same button, so
        // both paths share submitNativeLogin.
        passwordInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitButton.performClick();
                return true;
            }
            return false;
        });
        // If the member id was filled from saved credentials, the cursor goes to the end of the
        // password. Otherwise it starts in the empty id field.
        if (memberIdInput.getText().length() > 0) {
            passwordInput.requestFocus();
            passwordInput.setSelection(passwordInput.getText().length());
        } else {
            memberIdInput.requestFocus();
        }
    }

    /**
     * Registration is shown unless the configuration sets enabled to false or gives an empty url.
     * The default url is "bbs/register.php" under the portal root. A click closes the login dialog
     * first, and loadPortalPush still sends a non-portal url to the root.
     */
    private void updateNativeRegistrationButton() {
        if (nativeRegisterButton == null) {
            return;
        }
        boolean enabled = nativeRegistrationConfig.optBoolean("enabled", true);
        String registrationUrl = nativeRegistrationConfig
                .optString("url", BuildConfig.PORTAL_PUSH_URL + "bbs/register.php").trim();
        nativeRegisterButton.setVisibility(enabled && !registrationUrl.isEmpty()
                ? View.VISIBLE : View.GONE);
        nativeRegisterButton.setOnClickListener(view -> {
            if (registrationUrl.isEmpty()) {
                return;
            }
            if (nativeLoginDialog != null) {
                nativeLoginDialog.dismiss();
            }
            loadPortalPush(registrationUrl);
        });
    }

    /**
     * Applies the site title to the open dialog only. When the configuration has an empty
     * siteTitle, the app name is shown instead.
     */
    private void updateNativeLoginSiteTitle() {
        if (nativeLoginSiteTitle == null) {
            return;
        }
        String title = TextUtils.isEmpty(nativeSiteTitle)
                ? getString(R.string.app_name) : nativeSiteTitle;
        nativeLoginSiteTitle.setText(title);
        nativeLoginSiteTitle.setContentDescription(title);
    }

    /**
     * The whole social section stays hidden unless socialLogin.enabled is true and providers is a
     * non-empty array. Each provider object becomes one equal-width button in the grid; non-object
     * entries are skipped. The section also hides when every entry was skipped.
     */
    private void renderNativeSocialLoginButtons(
            GridLayout container,
            View divider,
            TextView title,
            String returnUrl
    ) {
        JSONArray providers = nativeSocialLoginConfig.optJSONArray("providers");
        boolean enabled = nativeSocialLoginConfig.optBoolean("enabled", false);
        if (!enabled || providers == null || providers.length() < 1) {
            container.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            return;
        }

        container.removeAllViews();
        for (int index = 0; index < providers.length(); index++) {
            JSONObject provider = providers.optJSONObject(index);
            if (provider == null) {
                continue;
            }
            Button button = new Button(this);
            button.setAllCaps(false);
            // The label falls back to the provider id when the provider object has no "label"
            // value.
            button.setText(getString(
                    R.string.native_social_login_button,
                    provider.optString("label", provider.optString("id"))
            ));
            button.setTextSize(13f);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setGravity(Gravity.CENTER);
            button.setMinHeight(0);
            button.setMinWidth(0);
            button.setPadding(0, 0, 0, 0);
            button.setStateListAnimator(null);
            button.setElevation(0f);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;
            params.height = dp(46);
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            button.setLayoutParams(params);
            applySocialButtonStyle(button, provider.optString("id"));
            button.setOnClickListener(view -> startNativeSocialLogin(provider, returnUrl));
            container.addView(button);
        }
        boolean hasButtons = container.getChildCount() > 0;
        container.setVisibility(hasButtons ? View.VISIBLE : View.GONE);
        divider.setVisibility(hasButtons ? View.VISIBLE : View.GONE);
        title.setVisibility(hasButtons ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing unless a login dialog is open, so configuration updates can call it at any
     * time.
     */
    private void updateNativeSocialLoginButtons() {
        if (nativeSocialLoginButtons == null || nativeSocialLoginDivider == null
                || nativeSocialLoginTitle == null) {
            return;
        }
        renderNativeSocialLoginButtons(
                nativeSocialLoginButtons,
                nativeSocialLoginDivider,
                nativeSocialLoginTitle,
                nativeSocialLoginReturnUrl
        );
    }

    /**
     * Colors depend on the provider id; any id not listed keeps a white background and dark slate
     * text. The border matches the background except for "google", which gets a light gray border
     * so a white button stays visible on a white dialog.
     */
    private void applySocialButtonStyle(Button button, String provider) {
        int background = Color.WHITE;
        int foreground = Color.rgb(30, 41, 59);
        if ("kakao".equals(provider)) {
            background = Color.rgb(254, 229, 0);
            foreground = Color.rgb(25, 25, 25);
        } else if ("naver".equals(provider)) {
            background = Color.rgb(3, 199, 90);
            foreground = Color.WHITE;
        } else if ("google".equals(provider)) {
            background = Color.WHITE;
            foreground = Color.rgb(51, 65, 85);
        } else if ("facebook".equals(provider)) {
            background = Color.rgb(24, 119, 242);
            foreground = Color.WHITE;
        } else if ("twitter".equals(provider)) {
            background = Color.rgb(17, 24, 39);
            foreground = Color.WHITE;
        } else if ("payco".equals(provider)) {
            background = Color.rgb(250, 40, 40);
            foreground = Color.WHITE;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(background);
        drawable.setCornerRadius(dp(14));
        drawable.setStroke(dp(1), "google".equals(provider)
                ? Color.rgb(203, 213, 225)
                : background);
        button.setBackground(drawable);
        button.setTextColor(foreground);
    }

    /**
     * Uses the native SDK flow only when the provider is both nativeSupported and nativeReady.
     * Otherwise it opens the provider's webLoginUrl with the return URL added, or shows a settings
     * error if no web URL exists. The native result arrives later through onSocialToken or
     * onSocialError.
     */
    private void startNativeSocialLogin(JSONObject provider, String returnUrl) {
        boolean nativeSupported = provider.optBoolean("nativeSupported", false);
        boolean nativeReady = provider.optBoolean("nativeReady", false);
        if (!nativeSupported || !nativeReady) {
            String webLoginUrl = provider.optString("webLoginUrl");
            if (!TextUtils.isEmpty(webLoginUrl)) {
                if (nativeLoginDialog != null) {
                    nativeLoginDialog.dismiss();
                }
                // Example: a webLoginUrl that already has "?provider=x" gets "&url=" plus the
                // encoded return URL; one without a query gets "?url=" instead.
                String separator = webLoginUrl.contains("?") ? "&" : "?";
                loadPortalPush(webLoginUrl + separator + "url="
                        + Uri.encode(returnUrl));
                return;
            }
            showNativeSocialError("해당 SNS 로그인 설정을 확인해 주세요.");
            return;
        }

        if (nativeSocialLoginErrorText != null) {
            nativeSocialLoginErrorText.setVisibility(View.GONE);
        }
        if (nativeSocialLoginProgress != null) {
            nativeSocialLoginProgress.setVisibility(View.VISIBLE);
        }
        // Stored again in case the dialog was rebuilt, so the callbacks send the user to the URL
        // of this attempt.
        nativeSocialLoginReturnUrl = returnUrl;
        nativeSocialLoginManager.login(provider);
    }

    /**
     * The member id is trimmed and the password is sent exactly as typed. Both must be non-empty.
     * The inputs and submit button stay disabled until the request returns. On failure they are
     * enabled again and the password is cleared, so a wrong password is never resent unchanged.
     */
    private void submitNativeLogin(
            EditText memberIdInput,
            EditText passwordInput,
            CheckBox keepSignedInInput,
            CheckBox saveCredentialsInput,
            TextView errorText,
            ProgressBar loginProgress,
            Button submitButton,
            String returnUrl
    ) {
        String memberId = memberIdInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        boolean keepSignedIn = keepSignedInInput.isChecked();
        boolean saveCredentials = saveCredentialsInput.isChecked();
        if (memberId.isEmpty() || password.isEmpty()) {
            errorText.setText("아이디와 비밀번호를 모두 입력해 주세요.");
            errorText.setVisibility(View.VISIBLE);
            return;
        }

        memberIdInput.setEnabled(false);
        passwordInput.setEnabled(false);
        submitButton.setEnabled(false);
        errorText.setVisibility(View.GONE);
        loginProgress.setVisibility(View.VISIBLE);

        // Cookies and the user agent are read here on the UI thread, because WebView settings must
        // be read there, and then passed to the worker as plain strings.
        String currentCookies = CookieManager.getInstance().getCookie(BuildConfig.PORTAL_PUSH_URL);
        String webUserAgent = webView.getSettings().getUserAgentString();
        networkExecutor.execute(() -> {
            JSONObject result = requestNativeLogin(
                    memberId,
                    password,
                    keepSignedIn,
                    webUserAgent,
                    currentCookies
            );
            runOnUiThread(() -> {
                // The request can outlive the activity, so its result is dropped once the activity
                // is finishing or destroyed.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (result.optBoolean("success")) {
                    // Only a successful login updates the stored "keep signed in" choice and the
                    // credential store. Saving credentials replaces the stored ones; unticking the
                    // box erases them. An encryption failure is logged and does not stop the
                    // login.
                    getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                            .edit()
                            .putBoolean(KEEP_NATIVE_LOGIN, keepSignedIn)
                            .apply();
                    NativeCredentialStore credentialStore = new NativeCredentialStore(this);
                    if (saveCredentials) {
                        try {
                            credentialStore.save(memberId, password);
                        } catch (Exception error) {
                            Log.e(LOG_TAG, "네이티브 로그인 계정정보 암호화 저장 실패", error);
                        }
                    } else {
                        credentialStore.clear();
                    }
                    // Navigation waits until every Set-Cookie from the response is in the
                    // WebView's cookie jar. The return page then loads with the new session, and
                    // the configuration refetch carries the same cookies.
                    applyNativeLoginCookies(result.optJSONArray("cookies"), () -> {
                        if (nativeLoginDialog != null) {
                            nativeLoginDialog.dismiss();
                        }
                        refreshNativeConfiguration();
                        loadPortalPush(returnUrl);
                    });
                    return;
                }
                memberIdInput.setEnabled(true);
                passwordInput.setEnabled(true);
                submitButton.setEnabled(true);
                loginProgress.setVisibility(View.GONE);
                errorText.setText(result.optString("message", "로그인하지 못했습니다."));
                errorText.setVisibility(View.VISIBLE);
                passwordInput.setText("");
                passwordInput.requestFocus();
            });
        });
    }

    /**
     * POSTs the credentials as JSON together with the WebView's cookies and user agent, and
     * returns the server's JSON with every Set-Cookie value added under "cookies". A failure to
     * connect, a write failure or a body that is not JSON is turned into a result with
     * success=false and a network message.
     */
    private JSONObject requestNativeLogin(
            String memberId,
            String password,
            boolean keepSignedIn,
            String webUserAgent,
            String currentCookies
    ) {
        HttpURLConnection connection = null;
        try {
            // Example: a base ending in "/" plus
            // "portal-push/app/native-login.php?platform=android" yields a single slash between
            // the two parts.
            URL url = new URL(BuildConfig.PORTAL_PUSH_URL
                    + NATIVE_LOGIN_PATH.substring(1));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", webUserAgent);
            connection.setRequestProperty("X-Portal-Push-App", "1");
            connection.setRequestProperty("X-Portal-Push-Platform", "android");
            connection.setRequestProperty("X-Portal-Push-App-Id", BuildConfig.APPLICATION_ID);
            connection.setRequestProperty("X-Portal-Push-Master-Key",
                    BuildConfig.PORTAL_PUSH_MASTER_KEY);
            connection.setRequestProperty("X-Portal-Push-Request", "native-login");
            if (!TextUtils.isEmpty(currentCookies)) {
                connection.setRequestProperty("Cookie", currentCookies);
            }

            JSONObject body = new JSONObject();
            body.put("memberId", memberId);
            body.put("password", password);
            body.put("autoLogin", keepSignedIn);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The body length is known, so fixed-length streaming sends it with a Content-Length
            // header instead of buffering or chunking.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }

            int code = connection.getResponseCode();
            // Status codes 2xx and 3xx are read from the normal stream and 4xx/5xx from the error
            // stream, so server error messages in JSON still reach the user.
            InputStream stream = code >= 200 && code < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            JSONObject result = readJsonResponse(stream);
            JSONArray cookies = new JSONArray();
            // HttpURLConnection lists the status line under a null key, which the null check
            // skips. The name is compared without regard to case, so any spelling of Set-Cookie is
            // collected.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && "Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String cookie : header.getValue()) {
                        cookies.put(cookie);
                    }
                }
            }
            result.put("cookies", cookies);
            // An explicit "success" in the body wins. Otherwise only 2xx counts as success, so a
            // 3xx redirect with a body that lacks the field is treated as a failure.
            if (!result.has("success")) {
                result.put("success", code >= 200 && code < 300);
            }
            return result;
        } catch (Exception error) {
            Log.e(LOG_TAG, "네이티브 로그인 요청 실패", error);
            JSONObject result = new JSONObject();
            try {
                result.put("success", false);
                result.put("message", "네트워크 연결을 확인한 뒤 다시 시도해 주세요.");
            } catch (JSONException ignored) {
            }
            return result;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onSocialToken(String provider, String token, String nonce) {
        String webUserAgent = webView.getSettings().getUserAgentString();
        networkExecutor.execute(() -> {
            String currentCookies = CookieManager.getInstance()
                    .getCookie(BuildConfig.PORTAL_PUSH_URL);
            JSONObject result = requestNativeSocialLogin(
                    provider,
                    token,
                    nonce,
                    nativeSocialAutoLogin,
                    webUserAgent,
                    currentCookies
            );
            runOnUiThread(() -> handleNativeSocialLoginResult(result));
        });
    }

    @Override
    public void onSocialError(String provider, String message, boolean cancelled) {
        runOnUiThread(() -> {
            if (!cancelled && openSocialWebLoginFallback(provider)) {
                return;
            }
            showNativeSocialError(message);
        });
    }

    /**
     * Looks up the provider by id in the current socialLogin configuration. It returns false if
     * the provider is missing or has no webLoginUrl. Otherwise it closes the dialog and loads that
     * URL with the stored return URL added.
     */
    private boolean openSocialWebLoginFallback(String providerId) {
        JSONArray providers = nativeSocialLoginConfig.optJSONArray("providers");
        if (providers == null) {
            return false;
        }
        for (int index = 0; index < providers.length(); index++) {
            JSONObject provider = providers.optJSONObject(index);
            if (provider == null || !providerId.equals(provider.optString("id"))) {
                continue;
            }
            String webLoginUrl = provider.optString("webLoginUrl");
            if (TextUtils.isEmpty(webLoginUrl)) {
                return false;
            }
            String returnUrl = nativeSocialLoginReturnUrl;
            if (nativeLoginDialog != null) {
                nativeLoginDialog.dismiss();
            }
            String separator = webLoginUrl.contains("?") ? "&" : "?";
            loadPortalPush(webLoginUrl + separator + "url="
                    + Uri.encode(returnUrl));
            return true;
        }
        return false;
    }

    /**
     * After a successful social login the user goes to registrationUrl when the server asks for
     * registration (default: portal root), and otherwise to the stored return URL. Any target
     * outside the portal is replaced by the root, and cookies are applied before the page loads.
     */
    private void handleNativeSocialLoginResult(JSONObject result) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (!result.optBoolean("success", false)) {
            showNativeSocialError(result.optString("message", "SNS 로그인에 실패했습니다."));
            return;
        }
        String destination = result.optBoolean("requiresRegistration", false)
                ? result.optString("registrationUrl", BuildConfig.PORTAL_PUSH_URL)
                : nativeSocialLoginReturnUrl;
        if (!isAllowedWebUrl(destination)) {
            destination = BuildConfig.PORTAL_PUSH_URL;
        }
        String nextUrl = destination;
        applyNativeLoginCookies(result.optJSONArray("cookies"), () -> {
            if (nativeLoginDialog != null) {
                nativeLoginDialog.dismiss();
            }
            refreshNativeConfiguration();
            loadPortalPush(nextUrl);
        });
    }

    /**
     * Ends the progress spinner and shows the message in the open dialog. When no dialog is open,
     * both fields are null and nothing is shown.
     */
    private void showNativeSocialError(String message) {
        if (nativeSocialLoginProgress != null) {
            nativeSocialLoginProgress.setVisibility(View.GONE);
        }
        if (nativeSocialLoginErrorText != null) {
            nativeSocialLoginErrorText.setText(message);
            nativeSocialLoginErrorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same request pattern as requestNativeLogin, with the provider, token, nonce and
     * autoLogin flag in the JSON body. The "X-Portal-Push-Request" header tells this endpoint
     * apart from the password login.
     */
    private JSONObject requestNativeSocialLogin(
            String provider,
            String token,
            String nonce,
            boolean keepSignedIn,
            String webUserAgent,
            String currentCookies
    ) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(BuildConfig.PORTAL_PUSH_URL
                    + NATIVE_SOCIAL_LOGIN_PATH.substring(1));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", webUserAgent);
            connection.setRequestProperty("X-Portal-Push-App", "1");
            connection.setRequestProperty("X-Portal-Push-Platform", "android");
            connection.setRequestProperty("X-Portal-Push-App-Id", BuildConfig.APPLICATION_ID);
            connection.setRequestProperty("X-Portal-Push-Master-Key",
                    BuildConfig.PORTAL_PUSH_MASTER_KEY);
            connection.setRequestProperty("X-Portal-Push-Request", "native-social-login");
            if (!TextUtils.isEmpty(currentCookies)) {
                connection.setRequestProperty("Cookie", currentCookies);
            }

            JSONObject body = new JSONObject();
            body.put("provider", provider);
            body.put("token", token);
            body.put("nonce", nonce);
            body.put("autoLogin", keepSignedIn);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }

            int code = connection.getResponseCode();
            InputStream stream = code >= 200 && code < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            JSONObject result = readJsonResponse(stream);
            JSONArray cookies = new JSONArray();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && "Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String cookie : header.getValue()) {
                        cookies.put(cookie);
                    }
                }
            }
            result.put("cookies", cookies);
            if (!result.has("success")) {
                result.put("success", code >= 200 && code < 300);
            }
            return result;
        } catch (Exception error) {
            Log.e(LOG_TAG, "네이티브 SNS 로그인 요청 실패", error);
            JSONObject result = new JSONObject();
            try {
                result.put("success", false);
                result.put("message", "SNS 로그인 서버 연결을 확인해 주세요.");
            } catch (JSONException ignored) {
            }
            return result;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Joins the lines without newlines, which is harmless for JSON. A missing stream or an empty
     * body becomes a failure object. Text that is not JSON throws a JSONException, which each
     * caller's catch turns into its generic failure message.
     */
    private JSONObject readJsonResponse(InputStream stream) throws Exception {
        if (stream == null) {
            return new JSONObject()
                    .put("success", false)
                    .put("message", "서버 응답이 없습니다.");
        }
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                stream,
                StandardCharsets.UTF_8
        ))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
        }
        if (body.length() == 0) {
            return new JSONObject()
                    .put("success", false)
                    .put("message", "서버 응답이 비어 있습니다.");
        }
        return new JSONObject(body.toString());
    }

    private void applyNativeLoginCookies(JSONArray cookies, Runnable onComplete) {
        // No cookies to set means the continuation runs at once, still on the UI thread.
        if (cookies == null || cookies.length() == 0) {
            onComplete.run();
            return;
        }
        applyNativeLoginCookie(cookies, 0, onComplete);
    }

    // Cookies are set one after another; the callback of each starts the next.
    private void applyNativeLoginCookie(JSONArray cookies, int index, Runnable onComplete) {
        // Example with two cookies: index 0 is set and its callback sets index 1. That callback
        // reaches index 2, which equals the length, so the jar is flushed to storage and
        // onComplete runs. An empty entry is skipped without a callback.
        if (index >= cookies.length()) {
            CookieManager.getInstance().flush();
            onComplete.run();
            return;
        }
        String cookie = cookies.optString(index);
        if (cookie.isEmpty()) {
            applyNativeLoginCookie(cookies, index + 1, onComplete);
            return;
        }
        CookieManager.getInstance().setCookie(
                BuildConfig.PORTAL_PUSH_URL,
                cookie,
                value -> applyNativeLoginCookie(cookies, index + 1, onComplete)
        );
    }

    /**
     * Resolves the login page's "url" parameter against the portal root, so a relative
     * "/bbs/board.php" becomes absolute. A target outside the portal, or one that is itself a
     * login page, is rejected to avoid a loop. The fallbacks are then lastLoadedUrl and the portal
     * root.
     */
    private String resolveNativeLoginReturnUrl(String loginUrl) {
        Uri parsed = Uri.parse(loginUrl);
        String requestedReturnUrl = parsed.getQueryParameter("url");
        if (!TextUtils.isEmpty(requestedReturnUrl)) {
            try {
                URL resolved = new URL(new URL(BuildConfig.PORTAL_PUSH_URL),
                        requestedReturnUrl);
                if (isAllowedWebUrl(resolved.toString()) && !isNativeLoginUrl(resolved.toString())) {
                    return resolved.toString();
                }
            } catch (Exception ignored) {
            }
        }
        if (isAllowedWebUrl(lastLoadedUrl) && !isNativeLoginUrl(lastLoadedUrl)) {
            return lastLoadedUrl;
        }
        return BuildConfig.PORTAL_PUSH_URL;
    }

    /**
     * Matches portal pages whose path ends in "/bbs/login.php". A URL with a "provider" query
     * parameter is excluded, so social login pages on that path still load in the WebView.
     */
    private boolean isNativeLoginUrl(String url) {
        if (!isAllowedWebUrl(url)) {
            return false;
        }
        Uri parsed = Uri.parse(url);
        if (!TextUtils.isEmpty(parsed.getQueryParameter("provider"))) {
            return false;
        }
        String path = parsed.getPath();
        return path != null && path.endsWith("/bbs/login.php");
    }

    /**
     * Expects {"type":..., "data":{...}} from the page. Unknown types are ignored. JSON that
     * cannot be parsed gets a "bridgeError" message sent back to the page. Message types that need
     * data do nothing when data is absent.
     */
    void handleBridgeMessage(String json) {
        try {
            JSONObject message = new JSONObject(json);
            String type = message.optString("type");
            JSONObject data = message.optJSONObject("data");
            switch (type) {
                case "openExternal":
                    if (data != null) {
                        openExternalUrl(data.optString("url"));
                    }
                    break;
                case "requestPushToken":
                    requestNotificationPermission();
                    refreshPushToken();
                    break;
                case "openNotificationSettings":
                    openNotificationSettings();
                    break;
                case "openQuickMenu":
                    showNativeQuickMenu();
                    break;
                case "paymentStart":
                    paymentRouter.markPaymentSessionStarted();
                    break;
                case "navigateAction":
                    if (data != null) {
                        performNativeNavigationAction(data.optString("action"));
                    }
                    break;
                // The page announces it is ready. It then gets the app info and the stored token,
                // and its own configuration data is merged into the native UI.
                case "webReady":
                    sendNativeAppInfo();
                    sendStoredPushToken();
                    applyWebConfiguration(data);
                    break;
                case "deviceRegistered":
                    Log.i(LOG_TAG, "Portal Hybrid Push 기기 DB 등록 완료");
                    break;
                case "deviceRegistrationError":
                    Log.e(LOG_TAG, "Portal Hybrid Push 기기 DB 등록 실패: "
                            + (data == null ? "알 수 없는 오류" : data.optString("message")));
                    break;
                case "close":
                    finish();
                    break;
                case "back":
                    navigateBack();
                    break;
                case "notificationBadge":
                    // A positive server count replaces the locally counted pushes, and the badge
                    // shows the larger of the two. Example: server 3 with 5 pending clears pending
                    // and shows max(3, 0) = 3. Server 0 with 2 pending keeps pending and shows 2.
                    int serverCount = data != null ? data.optInt("count", 0) : 0;
                    if (serverCount > 0) {
                        clearPendingNotificationCount();
                    }
                    updateNativeNotificationBadge(Math.max(
                            serverCount,
                            getPendingNotificationCount()
                    ));
                    break;
                default:
                    break;
            }
        } catch (JSONException error) {
            sendNativeMessage("bridgeError", new JSONObject());
        }
    }

    /**
     * Describes the app for the page: version name and code, the persistent device id, OS version,
     * whether the OS notification permission is granted, and whether Firebase was built in.
     */
    private void sendNativeAppInfo() {
        JSONObject data = new JSONObject();
        try {
            data.put("platform", "android");
            data.put("version", getVersionName());
            data.put("versionCode", getVersionCode());
            data.put("deviceId", getPortalDeviceId());
            data.put("osVersion", Build.VERSION.RELEASE);
            data.put("notificationPermission", hasNotificationPermission());
            data.put("firebaseConfigured", isFirebaseConfigured());
        } catch (JSONException ignored) {
            return;
        }
        sendNativeMessage("appInfo", data);
    }

    /**
     * When Firebase is not built in, the page is told push is unavailable. Otherwise the token
     * request runs asynchronously; a result is saved before it is sent, so sendStoredPushToken can
     * resend it on later resumes and page loads.
     */
    private void refreshPushToken() {
        if (!isFirebaseConfigured()) {
            Log.e(LOG_TAG, "FCM 비활성: android/app/google-services.json이 빌드에 적용되지 않았습니다.");
            sendNativeMessage("pushUnavailable", new JSONObject());
            return;
        }
        Log.i(LOG_TAG, "FCM 토큰 요청을 시작합니다.");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                Log.e(LOG_TAG, "FCM 토큰 요청에 실패했습니다.", task.getException());
                sendNativeMessage("pushTokenError", new JSONObject());
                return;
            }
            savePushToken(task.getResult());
            Log.i(LOG_TAG, "FCM 토큰 발급 성공: 길이=" + task.getResult().length());
            sendStoredPushToken();
        });
    }

    /**
     * Only logs. initializeApp uses the build's Firebase resources, and a null result means no
     * default configuration could be found.
     */
    private void logFirebaseStatus() {
        if (!isFirebaseConfigured()) {
            Log.e(LOG_TAG, "Firebase 설정 파일이 빌드에 포함되지 않았습니다.");
            return;
        }
        FirebaseApp app = FirebaseApp.initializeApp(this);
        if (app == null) {
            Log.e(LOG_TAG, "Firebase 초기화에 실패했습니다.");
            return;
        }
        Log.i(LOG_TAG, "Firebase 초기화 성공: appId=" + BuildConfig.APPLICATION_ID
                + ", projectId=" + app.getOptions().getProjectId());
    }

    /**
     * Sends nothing until a token exists. "notificationsEnabled" is true only when both the in-app
     * setting and the OS permission allow notifications, so the server can skip devices that would
     * not show a push.
     */
    private void sendStoredPushToken() {
        String token = getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(PUSH_TOKEN, "");
        if (token == null || token.isEmpty() || webView == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("token", token);
            data.put("platform", "android");
            data.put("deviceId", getPortalDeviceId());
            data.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
            data.put("appVersion", getVersionName());
            data.put("appVersionCode", getVersionCode());
            data.put("osVersion", Build.VERSION.RELEASE);
            data.put(
                    "notificationsEnabled",
                    NativeNotificationSettings.enabled(this) && hasNotificationPermission()
            );
        } catch (JSONException ignored) {
            return;
        }
        sendNativeMessage("pushToken", data);
    }

    private void sendNativeMessage(String type, JSONObject data) {
        if (webView == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", type);
            payload.put("data", data);
            payload.put("timestamp", System.currentTimeMillis());
        } catch (JSONException ignored) {
            return;
        }
        // The payload goes in as a JSON object literal and is delivered twice: as a
        // "portalpushnative" DOM event, and to window.PortalPush.onNativeMessage when the page
        // defines it.
        String script = "(function(){"
                + "var message=" + payload + ";"
                + "window.dispatchEvent(new CustomEvent('portalpushnative',{detail:message}));"
                + "if(window.PortalPush&&typeof window.PortalPush.onNativeMessage==='function'){"
                + "window.PortalPush.onNativeMessage(message);}"
                + "}());";
        // Posting to the WebView lets callers on any thread use this, since evaluateJavascript
        // must run on the UI thread. The script runs in whatever page the main WebView shows,
        // never in the popup.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Merges the new data into the stored configuration, caches it, and then updates each native
     * part from it. The open login dialog is refreshed, as are the identity-verification router,
     * the quick menu and the bottom navigation. The splash, the status bar, the system navigation
     * and the update prompt follow.
     */
    private void applyWebConfiguration(JSONObject data) {
        if (data == null) {
            return;
        }

        JSONObject configuration = mergeWebConfiguration(lastWebConfiguration, data);
        lastWebConfiguration = configuration;
        nativeMemberAuthenticated = configuration.optBoolean("authenticated", false);
        // The site title falls back from siteTitle to appName to the app's own name. The header
        // title falls back from headerTitle to appName, and to the app name when the result is
        // blank.
        nativeSiteTitle = configuration.optString(
                "siteTitle",
                configuration.optString("appName", getString(R.string.app_name))
        ).trim();
        updateNativeLoginSiteTitle();
        nativeDefaultTitle = configuration.optString(
                "headerTitle",
                configuration.optString("appName", getString(R.string.app_name))
        ).trim();
        if (nativeDefaultTitle.isEmpty()) {
            nativeDefaultTitle = getString(R.string.app_name);
        }
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .edit()
                .putString(NATIVE_UI_CONFIG, configuration.toString())
                .apply();

        JSONObject socialLogin = configuration.optJSONObject("socialLogin");
        nativeSocialLoginConfig = socialLogin != null ? socialLogin : new JSONObject();
        updateNativeSocialLoginButtons();

        JSONObject registration = configuration.optJSONObject("registration");
        nativeRegistrationConfig = registration != null ? registration : new JSONObject();
        updateNativeRegistrationButton();

        identityVerificationRouter.applyConfiguration(
                configuration.optJSONObject("identityVerification")
        );

        applyNativeQuickMenu(configuration.optJSONArray("quickMenu"));
        applyNativeBottomNavigation(configuration.optJSONArray("bottomNavigation"));
        // The splash runs only from live data, never from the cached copy applied at launch.
        if (!restoringNativeConfiguration) {
            applySplashConfiguration(configuration.optJSONObject("splash"));
        }
        // Theme colors are held back while the splash overlay is visible, since the splash needs a
        // transparent status bar. showMainContentAfterSplash applies them when the overlay goes
        // away.
        if (nativeSplashOverlay == null || nativeSplashOverlay.getVisibility() != View.VISIBLE) {
            applyStatusBarConfiguration(
                    configuration.optString("themeColor"),
                    configuration.optString("statusBarStyle", "dark")
            );
        }

        JSONObject android = configuration.optJSONObject("android");
        if (android != null) {
            // The "android" block also controls system navigation, which defaults to hidden when
            // hideSystemNavigation is absent. The update policy is checked against the block on
            // every apply.
            updateSystemNavigationVisibility(
                    android.optBoolean("hideSystemNavigation", true)
            );
            applyUpdatePolicy(android, configuration.optString("appName", getString(R.string.app_name)));
        }

        // The title is reset only while the root page is current, so a page's own title is not
        // overwritten.
        if (BuildConfig.PORTAL_PUSH_URL.equals(lastLoadedUrl)) {
            updateNativeTitle(nativeDefaultTitle);
        }
    }

    /**
     * The merge is shallow: a key in the new data replaces the whole old value. Example: old
     * {"themeColor":"#111","splash":{...}} plus new {"themeColor":"#222"} keeps splash and takes
     * "#222". The old object is copied by reparsing its text, so it is never changed.
     */
    private JSONObject mergeWebConfiguration(JSONObject current, JSONObject incoming) {
        try {
            JSONObject merged = current == null ? new JSONObject() : new JSONObject(current.toString());
            Iterator<String> keys = incoming.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, incoming.opt(key));
            }
            return merged;
        } catch (JSONException exception) {
            Log.w(LOG_TAG, "네이티브 설정 병합 실패", exception);
            // If copying fails, the new data is used on its own, dropping the earlier keys.
            return incoming;
        }
    }

    /**
     * Runs at most once per activity. A banner is shown only if its id is at least 1 and its
     * imageUrl is a portal https URL. A "once_daily" banner is also skipped when its stored seen
     * date equals today's date, in local time. Banners keep their configured order.
     */
    private void applySplashConfiguration(JSONObject splash) {
        if (splashLaunchHandled || splash == null) {
            return;
        }

        JSONArray banners = splash.optJSONArray("banners");
        boolean enabled = splash.optBoolean("enabled", false) && banners != null;
        if (!enabled) {
            splashLaunchHandled = true;
            return;
        }

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        JSONArray eligibleBanners = new JSONArray();
        for (int index = 0; index < banners.length(); index++) {
            JSONObject banner = banners.optJSONObject(index);
            if (banner == null || banner.optInt("id", 0) < 1) {
                continue;
            }
            String imageUrl = banner.optString("imageUrl", "").trim();
            if (!isAllowedWebUrl(imageUrl)) {
                continue;
            }
            String displayMode = banner.optString("displayMode");
            if ("once_daily".equals(displayMode)) {
                String seenDate = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                        .getString(SPLASH_SEEN_PREFIX + banner.optInt("id"), "");
                if (today.equals(seenDate)) {
                    continue;
                }
            }
            eligibleBanners.put(banner);
        }

        splashLaunchHandled = true;
        nativeSplashBanners = eligibleBanners;
        nativeSplashBannerIndex = 0;
        if (nativeSplashBanners.length() > 0) {
            // The overlay is prepared before the first image downloads, so the main shell stays
            // hidden instead of flashing while the bitmap loads.
            prepareSplashOverlay();
            showNextSplashBanner();
        }
    }

    /**
     * Hides the app shell and shows the overlay on top. The image and the countdown stay fully
     * transparent until a bitmap is ready. The status bar becomes transparent with light icons
     * over the banner.
     */
    private void prepareSplashOverlay() {
        if (appShell != null) {
            appShell.animate().cancel();
            appShell.setAlpha(0f);
        }
        if (nativeSplashOverlay != null) {
            nativeSplashOverlay.animate().cancel();
            nativeSplashOverlay.setAlpha(1f);
            nativeSplashOverlay.setVisibility(View.VISIBLE);
            nativeSplashOverlay.bringToFront();
        }
        if (nativeSplashImage != null) {
            nativeSplashImage.animate().cancel();
            nativeSplashImage.setAlpha(0f);
        }
        if (nativeSplashCountdown != null) {
            nativeSplashCountdown.animate().cancel();
            nativeSplashCountdown.setAlpha(0f);
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setStatusBarLightIcons(false);
    }

    /**
     * Passing the end of the list hides the overlay. A missing entry, or an image that failed to
     * download, moves on to the next banner without showing anything. The download queues on the
     * shared network executor.
     */
    private void showNextSplashBanner() {
        cancelSplashTimer();
        if (nativeSplashBannerIndex >= nativeSplashBanners.length()) {
            hideSplashOverlay();
            return;
        }

        final int requestedIndex = nativeSplashBannerIndex;
        JSONObject banner = nativeSplashBanners.optJSONObject(requestedIndex);
        if (banner == null) {
            nativeSplashBannerIndex++;
            showNextSplashBanner();
            return;
        }

        networkExecutor.execute(() -> {
            Bitmap bitmap = downloadSplashBitmap(banner.optString("imageUrl", ""));
            runOnUiThread(() -> {
                // Ignore results that arrive after the splash has moved on.
                if (isFinishing() || isDestroyed() || requestedIndex != nativeSplashBannerIndex) {
                    return;
                }
                // A failed download or decode skips the banner without recording it as seen, so a
                // "once_daily" banner can still appear later that day.
                if (bitmap == null) {
                    nativeSplashBannerIndex++;
                    showNextSplashBanner();
                    return;
                }
                displaySplashBanner(banner, bitmap);
            });
        });
    }

    /**
     * Returns null on a non-2xx status, on any exception, or when the bytes cannot be decoded. The
     * request carries the app headers and the portal cookies, because banner images are on the
     * portal host.
     */
    private Bitmap downloadSplashBitmap(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "image/*");
            connection.setRequestProperty("User-Agent", "PortalPush/Android " + getVersionName());
            connection.setRequestProperty("X-Portal-Push-App", "1");
            connection.setRequestProperty("X-Portal-Push-Platform", "android");
            connection.setRequestProperty("X-Portal-Push-App-Id", BuildConfig.APPLICATION_ID);
            connection.setRequestProperty("X-Portal-Push-Master-Key", BuildConfig.PORTAL_PUSH_MASTER_KEY);
            String cookies = CookieManager.getInstance().getCookie(BuildConfig.PORTAL_PUSH_URL);
            if (!TextUtils.isEmpty(cookies)) {
                connection.setRequestProperty("Cookie", cookies);
            }
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                return null;
            }
            InputStream stream = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            stream.close();
            byte[] bytes = output.toByteArray();

            // Decode at a power-of-two sample size that still covers the screen.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int targetWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels);
            int targetHeight = Math.max(1, getResources().getDisplayMetrics().heightPixels);
            // Example: a 4320x7680 image on a 1080x1920 screen. Halving to 2160x3840 still covers
            // it, so the size becomes 2. 1080x1920 still covers it, so it becomes 4. 540x960 does
            // not, so the image decodes at sample size 4.
            int sampleSize = 1;
            while (bounds.outWidth / (sampleSize * 2) >= targetWidth
                    && bounds.outHeight / (sampleSize * 2) >= targetHeight) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception error) {
            Log.e(LOG_TAG, "대문화면 배너 이미지를 불러오지 못했습니다.", error);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A "once_daily" banner is marked seen only here, when it is actually displayed. Taps are
     * blocked until the fade-in ends, and the countdown starts only then, so the full display time
     * follows the fade.
     */
    private void displaySplashBanner(JSONObject banner, Bitmap bitmap) {
        int bannerId = banner.optInt("id", 0);
        if ("once_daily".equals(banner.optString("displayMode")) && bannerId > 0) {
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                    .edit()
                    .putString(SPLASH_SEEN_PREFIX + bannerId, today)
                    .apply();
        }

        splashTransitioning = true;
        nativeSplashImage.animate().cancel();
        nativeSplashCountdown.animate().cancel();
        nativeSplashImage.setAlpha(0f);
        nativeSplashCountdown.setAlpha(0f);
        nativeSplashImage.setImageBitmap(bitmap);
        nativeSplashOverlay.setAlpha(1f);
        nativeSplashOverlay.setVisibility(View.VISIBLE);
        nativeSplashOverlay.bringToFront();
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setStatusBarLightIcons(false);

        SplashCountdownView countdownView = new SplashCountdownView(this);
        nativeSplashCountdown.removeAllViews();
        nativeSplashCountdown.addView(countdownView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // The click handler is set now, but taps stay blocked by setClickable(false) and
        // splashTransitioning until the fade-in completes.
        nativeSplashCountdown.setOnClickListener(view -> advanceSplashBanner());
        nativeSplashCountdown.setClickable(false);
        nativeSplashCountdown.animate()
                .alpha(1f)
                .setDuration(SPLASH_FADE_IN_MILLIS)
                .start();
        nativeSplashImage.animate()
                .alpha(1f)
                .setDuration(SPLASH_FADE_IN_MILLIS)
                .withEndAction(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    splashTransitioning = false;
                    nativeSplashCountdown.setClickable(true);
                    startSplashTimer(banner, countdownView);
                })
                .start();
    }

    private void startSplashTimer(JSONObject banner, SplashCountdownView countdownView) {
        // displaySeconds is clamped to 3–60 with a default of 5. Example: 90 becomes 60 and 1
        // becomes 3.
        int seconds = Math.max(3, Math.min(60, banner.optInt("displaySeconds", 5)));
        long durationMillis = seconds * 1000L;
        nativeSplashTimer = new CountDownTimer(durationMillis, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example with a 5000 ms duration and 4200 ms left: the ring shows 0.84 of a
                // circle and the number shows ceil(4.2) = 5. The number never drops below 1 until
                // onFinish draws 0.
                float progress = Math.max(0f, Math.min(1f,
                        millisUntilFinished / (float) durationMillis));
                int remainingSeconds = Math.max(1, (int) Math.ceil(millisUntilFinished / 1000.0));
                countdownView.update(progress, remainingSeconds);
            }

            @Override
            public void onFinish() {
                countdownView.update(0f, 0);
                advanceSplashBanner();
            }
        }.start();
    }

    /**
     * The countdown tap, the back button and the timer's end all come here. It does nothing during
     * a fade or when the overlay is hidden. The next banner is chosen only after the fade-out
     * ends.
     */
    private void advanceSplashBanner() {
        if (splashTransitioning || nativeSplashOverlay == null
                || nativeSplashOverlay.getVisibility() != View.VISIBLE) {
            return;
        }
        cancelSplashTimer();
        splashTransitioning = true;
        nativeSplashCountdown.setClickable(false);
        nativeSplashCountdown.animate().cancel();
        nativeSplashImage.animate().cancel();
        nativeSplashCountdown.animate()
                .alpha(0f)
                .setDuration(SPLASH_FADE_OUT_MILLIS)
                .start();
        nativeSplashImage.animate()
                .alpha(0f)
                .setDuration(SPLASH_FADE_OUT_MILLIS)
                .withEndAction(() -> {
                    nativeSplashBannerIndex++;
                    showNextSplashBanner();
                })
                .start();
    }

    private void cancelSplashTimer() {
        if (nativeSplashTimer != null) {
            nativeSplashTimer.cancel();
            nativeSplashTimer = null;
        }
    }

    /**
     * splashTransitioning stays true until the main shell finishes fading in. The overlay's alpha
     * is reset to 1 after it is hidden, so prepareSplashOverlay can reuse it.
     */
    private void hideSplashOverlay() {
        cancelSplashTimer();
        splashTransitioning = true;
        if (nativeSplashOverlay == null) {
            showMainContentAfterSplash();
            return;
        }
        nativeSplashOverlay.animate().cancel();
        nativeSplashOverlay.animate()
                .alpha(0f)
                .setDuration(SPLASH_FADE_OUT_MILLIS)
                .withEndAction(() -> {
                    nativeSplashOverlay.setVisibility(View.GONE);
                    nativeSplashOverlay.setAlpha(1f);
                    nativeSplashImage.setImageDrawable(null);
                    nativeSplashCountdown.removeAllViews();
                    showMainContentAfterSplash();
                })
                .start();
    }

    private void showMainContentAfterSplash() {
        // The theme from the latest configuration is applied now, replacing the transparent bar
        // used by the splash.
        if (lastWebConfiguration != null) {
            applyStatusBarConfiguration(
                    lastWebConfiguration.optString("themeColor"),
                    lastWebConfiguration.optString("statusBarStyle", "dark")
            );
        }
        if (appShell == null) {
            splashTransitioning = false;
            return;
        }
        appShell.animate().cancel();
        appShell.setAlpha(0f);
        appShell.animate()
                .alpha(1f)
                .setDuration(SPLASH_MAIN_FADE_IN_MILLIS)
                .withEndAction(() -> splashTransitioning = false)
                .start();
    }

    /**
     * Does nothing when no themeColor is configured. A color string that Color.parseColor rejects
     * throws IllegalArgumentException, which is caught, so nothing changes. The same color fills
     * the status bar, the spacer and the title bar.
     */
    private void applyStatusBarConfiguration(String themeColor, String statusBarStyle) {
        if (themeColor == null || themeColor.isEmpty()) {
            return;
        }

        try {
            int color = Color.parseColor(themeColor);
            getWindow().setStatusBarColor(color);
            statusBarSpacer.setBackgroundColor(color);
            nativeTitleBar.setBackgroundColor(color);
            // Perceived brightness decides between dark and light header content.
            double luminance = (0.299 * Color.red(color)
                    + 0.587 * Color.green(color)
                    + 0.114 * Color.blue(color)) / 255.0;
            // Example: #2563EB gives (0.299·37 + 0.587·99 + 0.114·235)/255 ≈ 0.376. That is not
            // above 0.68, so the header text is white and light-status-bar mode is turned off.
            int headerContentColor = luminance > 0.68
                    ? Color.rgb(23, 32, 51)
                    : Color.WHITE;
            nativeTitleText.setTextColor(headerContentColor);
            nativeTitleBackIcon.setTextColor(headerContentColor);
            nativeNotificationIcon.setTextColor(headerContentColor);
            // The bottom navigation is drawn again because its active color comes from the same
            // theme color.
            renderNativeBottomNavigation(lastLoadedUrl);

            int visibility = getWindow().getDecorView().getSystemUiVisibility();
            if (luminance > 0.68) {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(visibility);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Sets or clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, the flag that asks for dark icons suited to
     * a light status bar. Passing true therefore suits the white bar used at launch.
     */
    private void setStatusBarLightIcons(boolean enabled) {
        int visibility = getWindow().getDecorView().getSystemUiVisibility();
        if (enabled) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * No prompt when currentVersion is empty, the notice is "none", or the version is not newer. A
     * "required" notice makes the dialog uncancelable with no "later" button. Dismissing a
     * required dialog clears the key, so the next configuration apply shows it again.
     */
    private void applyUpdatePolicy(JSONObject android, String appName) {
        String currentVersion = android.optString("currentVersion").trim();
        String notice = android.optString("updateNotice", "none");
        if (currentVersion.isEmpty() || "none".equals(notice) || !isUpdateAvailable(currentVersion)) {
            return;
        }

        String promptKey = currentVersion + "|" + notice;
        if (promptKey.equals(lastUpdatePromptKey)
                || (updateDialog != null && updateDialog.isShowing())) {
            return;
        }
        lastUpdatePromptKey = promptKey;

        String method = android.optString("updateMethod", "play_store");
        String playStoreUrl = android.optString("playStoreUrl");
        String directUrl = android.optString("directUrl");
        boolean required = "required".equals(notice);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(required ? "필수 업데이트" : "새 버전 안내")
                .setMessage(appName + " " + currentVersion + " 버전이 등록되었습니다.")
                .setCancelable(!required);

        // Button choice: "play_store" or "both" with a store URL gives a Google Play button.
        // "direct" or "both" with a direct URL gives a download button, which is neutral when a
        // Play button exists. Any other method with only a store URL still gets the Play button.
        if (("play_store".equals(method) || "both".equals(method)) && !playStoreUrl.isEmpty()) {
            builder.setPositiveButton("Google Play", (dialog, which) -> openPlayStore(playStoreUrl));
        }
        if (("direct".equals(method) || "both".equals(method)) && !directUrl.isEmpty()) {
            if ("both".equals(method) && !playStoreUrl.isEmpty()) {
                builder.setNeutralButton("직접 다운로드", (dialog, which) -> openExternalUrl(directUrl));
            } else {
                builder.setPositiveButton("다운로드", (dialog, which) -> openExternalUrl(directUrl));
            }
        }
        if (!"play_store".equals(method) && !"both".equals(method) && directUrl.isEmpty()
                && !playStoreUrl.isEmpty()) {
            builder.setPositiveButton("Google Play", (dialog, which) -> openPlayStore(playStoreUrl));
        }
        if (!required) {
            builder.setNegativeButton("나중에", null);
        }

        updateDialog = builder.create();
        updateDialog.setOnDismissListener(dialog -> {
            updateDialog = null;
            if (required) {
                lastUpdatePromptKey = "";
            }
        });
        updateDialog.setCanceledOnTouchOutside(!required);
        updateDialog.show();
    }

    // A leading "<number> (" is a build number; otherwise the version names are compared.
    private boolean isUpdateAvailable(String currentVersion) {
        Matcher buildNumberMatcher = Pattern.compile("^\\s*(\\d+)\\s*\\(").matcher(currentVersion);
        if (buildNumberMatcher.find()) {
            try {
                long remoteBuild = Long.parseLong(buildNumberMatcher.group(1));
                // Example: "42 (1.3.0)" compares build 42 with the installed version code. A
                // number too large for a long is treated as no update.
                return remoteBuild > getVersionCode();
            } catch (NumberFormatException ignored) {
                return false;
            }
        }

        // Example: "v1.10.2-beta" becomes "1.10.2" and is then compared part by part with the
        // installed version name.
        String comparableCurrentVersion = currentVersion.replaceAll("[^0-9.]", "");
        if (comparableCurrentVersion.isEmpty()) {
            return false;
        }
        return compareVersionNames(comparableCurrentVersion, getVersionName()) > 0;
    }

    /**
     * Compares the dot-separated parts as integers, treating missing parts as 0. Example: "1.10"
     * is greater than "1.9", and "1.2" equals "1.2.0". A positive result means the server's
     * version is newer.
     */
    private int compareVersionNames(String current, String installed) {
        String[] currentParts = current.split("\\.");
        String[] installedParts = installed.replaceAll("[^0-9.]", "").split("\\.");
        int length = Math.max(currentParts.length, installedParts.length);
        for (int index = 0; index < length; index++) {
            int currentPart = parseVersionPart(currentParts, index);
            int installedPart = parseVersionPart(installedParts, index);
            if (currentPart != installedPart) {
                return Integer.compare(currentPart, installedPart);
            }
        }
        return 0;
    }

    /**
     * Empty or non-numeric parts count as 0, as do parts too large for an int.
     */
    private int parseVersionPart(String[] parts, int index) {
        if (index >= parts.length || parts[index].isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Tries the store app through a market link for this application id. If no app handles it, the
     * configured web store URL is opened instead.
     */
    private void openPlayStore(String fallbackUrl) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)));
        } catch (ActivityNotFoundException error) {
            openExternalUrl(fallbackUrl);
        }
    }

    /**
     * A runtime request is needed only on Android 13 and later. Older versions grant notifications
     * at install, so nothing is asked.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the notification request is handled here. A grant resends the token so the server
        // sees notificationsEnabled become true. A denial offers a shortcut to the app's
        // notification settings.
        if (requestCode != REQUEST_NOTIFICATION_PERMISSION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i(LOG_TAG, "Android 시스템 알림 권한 허용 완료");
            sendStoredPushToken();
            return;
        }
        Log.e(LOG_TAG, "Android 시스템 알림 권한이 거부되어 알림창을 표시할 수 없습니다.");
        new AlertDialog.Builder(this)
                .setTitle("알림 권한이 필요합니다")
                .setMessage("푸시 알림창을 받으려면 시스템 설정에서 Portal Hybrid Push 알림을 허용해 주세요.")
                .setNegativeButton("나중에", null)
                .setPositiveButton("알림 설정 열기", (dialog, which) -> openNotificationSettings())
                .show();
    }

    private boolean hasNotificationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isFirebaseConfigured() {
        return BuildConfig.FIREBASE_CONFIGURED;
    }

    private void createNotificationChannel() {
        PortalPushMessagingService.createNotificationChannel(this);
    }

    /**
     * Order of preference: the intent's data URI, the messaging service's URL extra, a plain "url"
     * extra, then the portal root. Each candidate must be a portal page to be used.
     */
    private String resolveLaunchUrl(Intent intent) {
        if (intent == null) {
            return BuildConfig.PORTAL_PUSH_URL;
        }
        if (intent.getData() != null && isAllowedWebUrl(intent.getData().toString())) {
            return intent.getData().toString();
        }
        String notificationUrl = intent.getStringExtra(PortalPushMessagingService.EXTRA_URL);
        if (!isAllowedWebUrl(notificationUrl)) {
            notificationUrl = intent.getStringExtra("url");
        }
        return isAllowedWebUrl(notificationUrl) ? notificationUrl : BuildConfig.PORTAL_PUSH_URL;
    }

    // Only https URLs on the portal's own host and port count as portal pages.
    private boolean isAllowedWebUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri portalUri = Uri.parse(BuildConfig.PORTAL_PUSH_URL);
        // Example: an explicit ":443" matches a base URL that has no port. http URLs, other hosts,
        // subdomains and ":8443" do not match.
        return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && portalUri.getHost() != null
                && uri.getHost().equalsIgnoreCase(portalUri.getHost())
                && effectivePort(uri) == effectivePort(portalUri);
    }

    /**
     * Uri reports -1 when no port is written. Only https URLs pass, so 443 is the port in effect
     * then.
     */
    private int effectivePort(Uri uri) {
        int port = uri.getPort();
        return port >= 0 ? port : 443;
    }

    /**
     * Hands the URL to any app that can view it. When no app can, the error is ignored and nothing
     * happens.
     */
    private void openExternalUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private void openNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    /**
     * An open popup takes back presses first: it steps back through its own history, then closes.
     * The main WebView steps back through history and finishes the activity once there is none.
     */
    private void navigateBack() {
        if (paymentPopupWebView != null) {
            if (paymentPopupWebView.canGoBack()) {
                paymentPopupWebView.goBack();
            } else {
                closePaymentPopup();
            }
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * The header's back button does nothing on the portal home page, so it never closes the app
     * from there, unlike the system back button.
     */
    private void navigateHeaderBack() {
        String currentUrl = webView == null ? lastLoadedUrl : webView.getUrl();
        if (isPortalMainUrl(currentUrl)) {
            return;
        }
        navigateBack();
    }

    /**
     * Home is the root path or "/portal-push/app" or its "index.php", ignoring trailing slashes.
     * Example: "/portal-push/app/" normalizes to "/portal-push/app" and counts as home.
     */
    private boolean isPortalMainUrl(String url) {
        if (!isAllowedWebUrl(url)) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        if (path == null || path.isEmpty() || "/".equals(path)) {
            return true;
        }
        String normalizedPath = path.replaceAll("/+$", "");
        return "/portal-push/app".equals(normalizedPath)
                || "/portal-push/app/index.php".equals(normalizedPath);
    }

    private String getVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException error) {
            return "";
        }
    }

    /**
     * getLongVersionCode exists from Android 9 on; earlier versions fall back to the int
     * versionCode.
     */
    private long getVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            return 0;
        }
    }

    /**
     * Creates a random UUID on first use and stores it. The same id is then reported to the server
     * on every launch until the app's data is cleared.
     */
    private String getPortalDeviceId() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        String deviceId = preferences.getString(DEVICE_ID, "");
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                    .edit()
                    .putString(DEVICE_ID, deviceId)
                    .apply();
        }
        return deviceId;
    }

    private void savePushToken(String token) {
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .edit()
                .putString(PUSH_TOKEN, token)
                .apply();
    }

    // Hides the web page's own header and navigation, which the native UI replaces.
    private void applyNativeWebLayout(WebView view) {
        // The style element has a fixed id, so running the script at commit and again at finish
        // adds it only once.
        if (view == null) {
            return;
        }
        String css = "#hd,#portal-push-app-head,#container_title,"
                + "#portal-push-app-nav,#portal-push-native-bottom-nav{display:none!important;}"
                + "#portal-push-app-shell{padding-bottom:0!important;}"
                + "body{padding-bottom:0!important;}";
        String script = "(function(){"
                + "var style=document.getElementById('portal-push-native-header-style');"
                + "if(!style){style=document.createElement('style');"
                + "style.id='portal-push-native-header-style';"
                + "style.textContent='" + css + "';"
                + "(document.head||document.documentElement).appendChild(style);}"
                + "document.documentElement.classList.remove('portal-push-native-has-bottom-nav');"
                + "}());";
        view.evaluateJavascript(script, null);
    }

    /**
     * Finds the title in the page. Home pages use og:site_name or document.title. Other pages try
     * the listed selectors in order, then the last "›"-style segment of a board page's document
     * title, then document.title. The result is passed through normalizePageTitle before it is
     * shown.
     */
    private void updateNativePageTitle(WebView view, String url) {
        if (view == null) {
            return;
        }
        String script = "(function(){"
                + "var clean=function(value){return String(value||'').replace(/\\s+/g,' ').trim();};"
                + "var path=location.pathname.replace(/\\/+$/,'')||'/';"
                + "var isHome=path==='/'||/\\/portal-push\\/app(?:\\/index\\.php)?$/.test(path);"
                + "var title='';"
                + "if(!isHome){"
                + "var selectors=['[data-portal-push-title]','#container_title','#bo_list h2',"
                + "'.bo_tit','main h1'];"
                + "for(var i=0;i<selectors.length;i++){"
                + "var node=document.querySelector(selectors[i]);"
                + "if(node&&clean(node.textContent)){title=clean(node.textContent);break;}}}"
                + "var documentTitle=clean(document.title);"
                + "if(!title&&/[?&]bo_table=/.test(location.search)&&documentTitle.indexOf('>')>=0){"
                + "var boardParts=documentTitle.split('>');"
                + "title=clean(boardParts[boardParts.length-1]);}"
                + "if(!title){"
                + "var siteName=document.querySelector('meta[property=\"og:site_name\"]');"
                + "title=isHome&&siteName?clean(siteName.content):documentTitle;}"
                + "return title;"
                + "}());";
        view.evaluateJavascript(script, value -> {
            try {
                // evaluateJavascript returns the value JSON-encoded, so the string is decoded
                // here. A null result becomes an empty title, which falls back to the default.
                // Text that cannot be decoded falls back to the WebView's own title.
                Object decoded = new JSONTokener(value).nextValue();
                String title = decoded == null || decoded == JSONObject.NULL
                        ? "" : String.valueOf(decoded);
                updateNativeTitle(normalizePageTitle(title, url));
            } catch (JSONException ignored) {
                updateNativeTitle(normalizePageTitle(view.getTitle(), url));
            }
        });
    }

    /**
     * An empty title, or one that looks like a URL, becomes the default title. Example: "Notice >
     * Free board" on a bo_table page gives "Free board". "Events | Site name" gives "Events", and
     * a result left blank is replaced by the default too.
     */
    private String normalizePageTitle(String title, String url) {
        String value = title == null ? "" : title.replaceAll("\\s+", " ").trim();
        if (value.isEmpty() || value.startsWith("http://") || value.startsWith("https://")) {
            return nativeDefaultTitle;
        }
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        boolean boardContent = uri != null && !TextUtils.isEmpty(uri.getQueryParameter("bo_table"));
        if (boardContent && value.contains(">")) {
            String[] parts = value.split(">");
            value = parts[parts.length - 1].trim();
        } else if (value.contains(" | ")) {
            value = value.split(" \\| ", 2)[0].trim();
        }
        return value.isEmpty() ? nativeDefaultTitle : value;
    }

    private void updateNativeTitle(String title) {
        if (nativeTitleText == null) {
            return;
        }
        // An empty title shows the default title instead of a blank header.
        nativeTitleText.setText(TextUtils.isEmpty(title) ? nativeDefaultTitle : title);
    }

    /**
     * The restoring flag stays set only during the apply, and finally clears it even on the early
     * return. Without a usable cached configuration, the saved or default bottom navigation is
     * shown instead.
     */
    private void restoreNativeConfiguration() {
        String raw = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .getString(NATIVE_UI_CONFIG, "");
        if (!TextUtils.isEmpty(raw)) {
            try {
                restoringNativeConfiguration = true;
                applyWebConfiguration(new JSONObject(raw));
                return;
            } catch (JSONException ignored) {
            } finally {
                restoringNativeConfiguration = false;
            }
        }
        restoreNativeBottomNavigation();
    }

    // One request at a time; a refresh asked for meanwhile runs once the current one ends.
    private void refreshNativeConfiguration() {
        if (nativeConfigurationLoading) {
            nativeConfigurationRefreshPending = true;
            return;
        }
        nativeConfigurationLoading = true;
        networkExecutor.execute(() -> {
            JSONObject configuration = requestNativeConfiguration();
            // The loading flag is cleared on the worker before the result is applied on the UI
            // thread. A refresh requested in that gap therefore starts a new request at once
            // instead of being marked pending.
            nativeConfigurationLoading = false;
            boolean refreshAgain = nativeConfigurationRefreshPending;
            nativeConfigurationRefreshPending = false;
            if (!configuration.optBoolean("success")) {
                Log.e(LOG_TAG, "네이티브 UI 설정 동기화 실패: "
                        + configuration.optString("message"));
                // A pending refresh is retried after a failure as well as after a success, so a
                // request that arrived during a failed attempt is not lost.
                if (refreshAgain) {
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            refreshNativeConfiguration();
                        }
                    });
                }
                return;
            }
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    applyWebConfiguration(configuration);
                    if (refreshAgain) {
                        refreshNativeConfiguration();
                    }
                }
            });
        });
    }

    /**
     * A GET that carries the WebView's cookies. The response's "authenticated" flag, which sets
     * nativeMemberAuthenticated, therefore reflects the WebView's session. Only 2xx counts as
     * success unless the body says otherwise, and failures return a result with success=false and
     * a message.
     */
    private JSONObject requestNativeConfiguration() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(BuildConfig.PORTAL_PUSH_URL + NATIVE_CONFIG_PATH);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "PortalPush/Android " + getVersionName());
            connection.setRequestProperty("X-Portal-Push-App", "1");
            connection.setRequestProperty("X-Portal-Push-Platform", "android");
            connection.setRequestProperty("X-Portal-Push-App-Id", BuildConfig.APPLICATION_ID);
            connection.setRequestProperty("X-Portal-Push-Master-Key",
                    BuildConfig.PORTAL_PUSH_MASTER_KEY);
            String currentCookies = CookieManager.getInstance().getCookie(BuildConfig.PORTAL_PUSH_URL);
            if (!TextUtils.isEmpty(currentCookies)) {
                connection.setRequestProperty("Cookie", currentCookies);
            }

            int code = connection.getResponseCode();
            InputStream stream = code >= 200 && code < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            JSONObject result = readJsonResponse(stream);
            if (!result.has("success")) {
                result.put("success", code >= 200 && code < 300);
            }
            return result;
        } catch (Exception error) {
            Log.e(LOG_TAG, "네이티브 UI 설정 요청 실패", error);
            JSONObject result = new JSONObject();
            try {
                result.put("success", false);
                result.put("message", "서버 설정을 불러오지 못했습니다.");
            } catch (JSONException ignored) {
            }
            return result;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Uses the navigation saved by the last applyNativeBottomNavigation. When none is saved, or it
     * cannot be parsed, three defaults are used: home, the notification center and the member
     * page.
     */
    private void restoreNativeBottomNavigation() {
        String raw = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .getString(BOTTOM_NAVIGATION_CONFIG, "");
        if (!TextUtils.isEmpty(raw)) {
            try {
                applyNativeBottomNavigation(new JSONArray(raw));
                return;
            } catch (JSONException ignored) {
            }
        }

        JSONArray defaultItems = new JSONArray();
        try {
            defaultItems.put(new JSONObject()
                    .put("label", "홈")
                    .put("url", BuildConfig.PORTAL_PUSH_URL)
                    .put("symbol", "home"));
            defaultItems.put(new JSONObject()
                    .put("label", "알림")
                    .put("url", BuildConfig.PORTAL_PUSH_URL + NOTIFICATION_CENTER_PATH)
                    .put("symbol", "notifications"));
            defaultItems.put(new JSONObject()
                    .put("label", "MYPAGE")
                    .put("url", BuildConfig.PORTAL_PUSH_URL + "bbs/member_confirm.php")
                    .put("symbol", "person"));
        } catch (JSONException ignored) {
        }
        applyNativeBottomNavigation(defaultItems);
    }

    /**
     * Every new list is saved, whether it came from the configuration or from the defaults, so the
     * next launch without a configuration shows it.
     */
    private void applyNativeBottomNavigation(JSONArray items) {
        if (items == null || nativeBottomNavigation == null) {
            return;
        }
        nativeBottomNavigationItems = items;
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .edit()
                .putString(BOTTOM_NAVIGATION_CONFIG, items.toString())
                .apply();
        renderNativeBottomNavigation(lastLoadedUrl);
    }

    /**
     * Keeps no more than six object entries and drops the rest. An empty result hides the panel.
     * An open panel is redrawn without the slide-in animation, so a configuration update does not
     * make it jump.
     */
    private void applyNativeQuickMenu(JSONArray items) {
        boolean refreshOpenPanel = nativeQuickMenuOpen;
        nativeQuickMenuItems = new JSONArray();
        if (items != null) {
            for (int index = 0; index < items.length()
                    && nativeQuickMenuItems.length() < MAX_NATIVE_QUICK_MENU_ITEMS; index++) {
                JSONObject item = items.optJSONObject(index);
                if (item != null) {
                    nativeQuickMenuItems.put(item);
                }
            }
        }
        if (nativeQuickMenuItems.length() < 1) {
            hideNativeQuickMenu();
        } else if (refreshOpenPanel) {
            renderNativeQuickMenuPanel(false);
        }
    }

    /**
     * Each item becomes an equal-width cell whose symbol is drawn as a Material icon ligature. An
     * item is skipped when its label is empty, or when it is a plain link whose URL does not
     * resolve to a portal page. Action items and the quick-menu trigger are never highlighted.
     */
    private void renderNativeBottomNavigation(String currentUrl) {
        if (nativeBottomNavigation == null) {
            return;
        }
        nativeBottomNavigation.removeAllViews();
        int activeColor = resolveNativeThemeColor();
        for (int index = 0; index < nativeBottomNavigationItems.length(); index++) {
            JSONObject item = nativeBottomNavigationItems.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String label = item.optString("label").trim();
            String action = item.optString("action").trim();
            boolean isQuickMenuTrigger = "quick_menu".equals(action);
            boolean isNavigationAction = isNativeNavigationAction(action);
            String url = isQuickMenuTrigger || isNavigationAction
                    ? ""
                    : resolveNativeNavigationUrl(item.optString("url"));
            String symbol = item.optString("symbol", "link");
            if (label.isEmpty() || (!isQuickMenuTrigger && !isNavigationAction && url.isEmpty())) {
                continue;
            }

            // Highlighting compares paths only. Example: two board URLs that differ only in their
            // "bo_table" query are both highlighted on either board.
            boolean selected = !isQuickMenuTrigger
                    && !isNavigationAction
                    && isSameNavigationLocation(currentUrl, url);
            int itemColor = selected ? activeColor : Color.rgb(89, 103, 125);

            LinearLayout itemView = new LinearLayout(this);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
            );
            itemView.setLayoutParams(layout);
            itemView.setGravity(Gravity.CENTER);
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setPadding(dp(2), dp(5), dp(2), dp(4));
            itemView.setContentDescription(label);
            itemView.setBackground(createBottomNavigationTouchBackground(activeColor));
            itemView.setClickable(true);
            itemView.setFocusable(true);

            TextView iconView = new TextView(this);
            iconView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(32)
            ));
            iconView.setGravity(Gravity.CENTER);
            iconView.setText(symbol);
            iconView.setTextSize(25f);
            iconView.setTextColor(itemColor);
            iconView.setTypeface(materialIconTypeface);
            iconView.setFontFeatureSettings("liga");
            iconView.setIncludeFontPadding(false);

            TextView labelView = new TextView(this);
            labelView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(22)
            ));
            labelView.setGravity(Gravity.CENTER);
            labelView.setMaxLines(1);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            labelView.setText(label);
            labelView.setTextSize(12f);
            labelView.setTextColor(itemColor);
            labelView.setIncludeFontPadding(false);

            itemView.addView(iconView);
            itemView.addView(labelView);
            if (isQuickMenuTrigger) {
                itemView.setOnClickListener(view -> showNativeQuickMenu());
            } else if (isNavigationAction) {
                itemView.setOnClickListener(view -> performNativeNavigationAction(action));
            } else {
                itemView.setOnClickListener(view -> loadPortalPush(url));
            }
            nativeBottomNavigation.addView(itemView);
        }
        nativeBottomNavigation.setVisibility(nativeBottomNavigation.getChildCount() > 0
                ? View.VISIBLE : View.GONE);
    }

    /**
     * The same trigger opens and closes the panel.
     */
    private void showNativeQuickMenu() {
        if (nativeQuickMenuOpen) {
            hideNativeQuickMenu();
            return;
        }
        renderNativeQuickMenuPanel(true);
    }

    /**
     * Rebuilds the panel from nativeQuickMenuItems. The swipe handler is attached to the panel and
     * to every child, so a drag can start anywhere on it. If no item can be drawn, the panel is
     * emptied and not shown.
     */
    private void renderNativeQuickMenuPanel(boolean animate) {
        if (nativeQuickMenuPanel == null) {
            return;
        }
        nativeQuickMenuPanel.animate().cancel();
        nativeQuickMenuPanel.removeAllViews();
        int themeColor = resolveNativeThemeColor();

        GradientDrawable panel = new GradientDrawable();
        panel.setColor(Color.argb(232, 50, 57, 70));
        panel.setCornerRadius(dp(22));
        nativeQuickMenuPanel.setBackground(panel);
        nativeQuickMenuPanel.setOnTouchListener(this::handleNativeQuickMenuSwipe);

        TextView closeButton = new TextView(this);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        closeParams.gravity = Gravity.CENTER_HORIZONTAL;
        closeButton.setLayoutParams(closeParams);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setText(R.string.material_icon_chevron_right);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(22f);
        closeButton.setTypeface(materialIconTypeface);
        closeButton.setFontFeatureSettings("liga");
        closeButton.setIncludeFontPadding(false);
        closeButton.setContentDescription("퀵메뉴 닫기");
        closeButton.setOnClickListener(view -> hideNativeQuickMenu());
        closeButton.setOnTouchListener(this::handleNativeQuickMenuSwipe);
        nativeQuickMenuPanel.addView(closeButton);

        View closeDivider = new View(this);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1)
        );
        dividerParams.setMargins(dp(4), dp(2), dp(4), dp(5));
        closeDivider.setLayoutParams(dividerParams);
        closeDivider.setBackgroundColor(Color.argb(95, 255, 255, 255));
        nativeQuickMenuPanel.addView(closeDivider);

        int rendered = 0;
        for (int index = 0; index < nativeQuickMenuItems.length()
                && rendered < MAX_NATIVE_QUICK_MENU_ITEMS; index++) {
            JSONObject item = nativeQuickMenuItems.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String label = item.optString("label").trim();
            String action = item.optString("action").trim();
            boolean isNavigationAction = isNativeNavigationAction(action);
            String url = isNavigationAction
                    ? ""
                    : resolveNativeNavigationUrl(item.optString("url"));
            if (label.isEmpty() || (!isNavigationAction && url.isEmpty())) {
                continue;
            }
            String symbol = item.optString("symbol", "link");

            LinearLayout itemView = new LinearLayout(this);
            itemView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(68)
            ));
            itemView.setGravity(Gravity.CENTER);
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setBackground(createBottomNavigationTouchBackground(themeColor));
            itemView.setContentDescription(label);
            itemView.setOnTouchListener(this::handleNativeQuickMenuSwipe);
            itemView.setOnClickListener(view -> {
                if (isNavigationAction) {
                    performNativeNavigationAction(action);
                } else {
                    loadPortalPush(url);
                }
            });

            TextView iconView = new TextView(this);
            GradientDrawable iconBackground = new GradientDrawable();
            iconBackground.setColor(Color.WHITE);
            iconBackground.setCornerRadius(dp(15));
            iconView.setLayoutParams(new LinearLayout.LayoutParams(dp(38), dp(38)));
            iconView.setGravity(Gravity.CENTER);
            iconView.setBackground(iconBackground);
            iconView.setText(symbol);
            iconView.setTextColor(themeColor);
            iconView.setTextSize(19f);
            iconView.setTypeface(materialIconTypeface);
            iconView.setFontFeatureSettings("liga");
            iconView.setIncludeFontPadding(false);

            TextView labelView = new TextView(this);
            labelView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(22)
            ));
            labelView.setGravity(Gravity.CENTER);
            labelView.setMaxLines(1);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            labelView.setText(label);
            labelView.setTextColor(Color.WHITE);
            labelView.setTextSize(11f);
            labelView.setIncludeFontPadding(false);

            itemView.addView(iconView);
            itemView.addView(labelView);
            nativeQuickMenuPanel.addView(itemView);
            rendered++;
        }
        if (rendered < 1) {
            nativeQuickMenuPanel.removeAllViews();
            return;
        }

        nativeQuickMenuOpen = true;
        // When animated, the panel starts 104 dp to the right at 40% opacity. It slides in on the
        // next frame, after the panel has been laid out.
        nativeQuickMenuPanel.setTranslationX(animate ? dp(104) : 0f);
        nativeQuickMenuPanel.setAlpha(animate ? 0.40f : 1f);
        nativeQuickMenuPanel.setVisibility(View.VISIBLE);
        if (animate) {
            nativeQuickMenuPanel.post(() -> nativeQuickMenuPanel.animate()
                    .translationX(0f)
                    .alpha(1f)
                    .setDuration(220)
                    .start());
        }
    }

    /**
     * The open flag is cleared before the animation runs. The end action checks it again, so
     * reopening the menu during the slide-out keeps the new panel visible.
     */
    private void hideNativeQuickMenu() {
        nativeQuickMenuOpen = false;
        nativeQuickMenuSwipeActive = false;
        if (nativeQuickMenuPanel == null || nativeQuickMenuPanel.getVisibility() != View.VISIBLE) {
            return;
        }
        nativeQuickMenuPanel.animate().cancel();
        nativeQuickMenuPanel.animate()
                .translationX(nativeQuickMenuPanel.getWidth() + dp(18))
                .alpha(0f)
                .setDuration(180)
                .withEndAction(() -> {
                    if (!nativeQuickMenuOpen) {
                        nativeQuickMenuPanel.setVisibility(View.GONE);
                        nativeQuickMenuPanel.removeAllViews();
                    }
                })
                .start();
    }

    // A mostly horizontal swipe to the right drags the quick menu out and closes it.
    private boolean handleNativeQuickMenuSwipe(View touchedView, MotionEvent event) {
        if (!nativeQuickMenuOpen || nativeQuickMenuPanel == null) {
            return false;
        }
        // Both distances are measured from the last ACTION_DOWN in screen coordinates. Children
        // and the panel then agree even though they receive separate events.
        float deltaX = event.getRawX() - nativeQuickMenuSwipeStartX;
        float deltaY = event.getRawY() - nativeQuickMenuSwipeStartY;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                nativeQuickMenuSwipeStartX = event.getRawX();
                nativeQuickMenuSwipeStartY = event.getRawY();
                nativeQuickMenuSwipeActive = false;
                nativeQuickMenuPanel.animate().cancel();
                // ACTION_DOWN is not consumed, so a tap can still reach the item's click listener.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Example with a slop of 24 px: dx 40 and dy 30 starts a drag, since 40 > 24 and
                // 40 > 36. Dragging left or mostly vertically never starts one.
                if (!nativeQuickMenuSwipeActive
                        && deltaX > nativeQuickMenuTouchSlop
                        && deltaX > Math.abs(deltaY) * 1.2f) {
                    nativeQuickMenuSwipeActive = true;
                }
                if (!nativeQuickMenuSwipeActive) {
                    return false;
                }
                float translation = Math.max(0f, deltaX);
                float progress = Math.min(1f, translation / Math.max(
                        1f,
                        nativeQuickMenuPanel.getWidth()
                ));
                nativeQuickMenuPanel.setTranslationX(translation);
                // The panel follows the finger and fades to 35% opacity when dragged its full
                // width.
                nativeQuickMenuPanel.setAlpha(1f - progress * 0.65f);
                return true;
            case MotionEvent.ACTION_UP:
                if (!nativeQuickMenuSwipeActive) {
                    return false;
                }
                nativeQuickMenuSwipeActive = false;
                // Example: a 300 px panel at density 3 closes only after max(108, 96) = 108 px; a
                // shorter drag springs back.
                float closeDistance = Math.max(
                        dp(36),
                        nativeQuickMenuPanel.getWidth() * 0.32f
                );
                if (deltaX >= closeDistance) {
                    hideNativeQuickMenu();
                } else {
                    restoreNativeQuickMenuPosition();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (nativeQuickMenuSwipeActive) {
                    nativeQuickMenuSwipeActive = false;
                    restoreNativeQuickMenuPosition();
                    return true;
                }
                return false;
            default:
                return nativeQuickMenuSwipeActive;
        }
    }

    /**
     * Returns the panel to its resting place after a short or cancelled swipe, but only while the
     * menu is still open.
     */
    private void restoreNativeQuickMenuPosition() {
        if (nativeQuickMenuPanel == null || !nativeQuickMenuOpen) {
            return;
        }
        nativeQuickMenuPanel.animate().cancel();
        nativeQuickMenuPanel.animate()
                .translationX(0f)
                .alpha(1f)
                .setDuration(140)
                .start();
    }

    /**
     * Uses the configured themeColor and falls back to rgb(37, 99, 235) when it is missing or
     * cannot be parsed.
     */
    private int resolveNativeThemeColor() {
        if (lastWebConfiguration != null) {
            try {
                return Color.parseColor(lastWebConfiguration.optString("themeColor", "#2563EB"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Color.rgb(37, 99, 235);
    }

    /**
     * These action names run native behavior instead of loading a URL. Bottom navigation and
     * quick-menu items with any of them do not need a "url".
     */
    private boolean isNativeNavigationAction(String action) {
        return "back".equals(action)
                || "forward".equals(action)
                || "reload".equals(action)
                || "share".equals(action)
                || "register".equals(action)
                || "auth".equals(action)
                || "logout".equals(action)
                || "settings".equals(action)
                || "exit".equals(action);
    }

    /**
     * Runs a named action from the bridge, the bottom navigation or the quick menu. "auth" and
     * "logout" do the same thing: the choice depends on nativeMemberAuthenticated. A signed-in
     * member is asked to confirm logout, and anyone else gets the login dialog returning to the
     * current page.
     */
    private void performNativeNavigationAction(String action) {
        if ("back".equals(action)) {
            navigateHeaderBack();
            return;
        }
        if ("forward".equals(action)) {
            if (webView != null && webView.canGoForward()) {
                webView.goForward();
            }
            return;
        }
        if ("reload".equals(action)) {
            if (webView != null) {
                webView.reload();
            }
            return;
        }
        if ("share".equals(action)) {
            // Shares the page the WebView shows, falling back to lastLoadedUrl. Nothing is shared
            // when neither is known.
            String currentUrl = webView == null ? lastLoadedUrl : webView.getUrl();
            if (TextUtils.isEmpty(currentUrl)) {
                return;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, currentUrl);
            startActivity(Intent.createChooser(shareIntent, "페이지 공유"));
            return;
        }
        if ("register".equals(action)) {
            openNativeRegistration();
            return;
        }
        if ("auth".equals(action) || "logout".equals(action)) {
            if (nativeMemberAuthenticated) {
                showNativeLogoutConfirmation();
            } else {
                hideNativeQuickMenu();
                String returnUrl = TextUtils.isEmpty(lastLoadedUrl)
                        ? BuildConfig.PORTAL_PUSH_URL : lastLoadedUrl;
                showNativeLogin(BuildConfig.PORTAL_PUSH_URL
                        + "bbs/login.php?url=" + Uri.encode(returnUrl));
            }
            return;
        }
        if ("settings".equals(action)) {
            hideNativeQuickMenu();
            startActivity(new Intent(this, NativeSettingsActivity.class));
            return;
        }
        if ("exit".equals(action)) {
            showAppExitConfirmation();
        }
    }

    /**
     * Loads the configured registration page only when it is enabled and on the portal. Otherwise
     * it explains that registration is unavailable.
     */
    private void openNativeRegistration() {
        hideNativeQuickMenu();
        boolean enabled = nativeRegistrationConfig.optBoolean("enabled", true);
        String registrationUrl = nativeRegistrationConfig
                .optString("url", BuildConfig.PORTAL_PUSH_URL + "bbs/register.php").trim();
        if (enabled && isAllowedWebUrl(registrationUrl)) {
            loadPortalPush(registrationUrl);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("회원가입")
                .setMessage("현재 사이트에서는 회원가입을 사용할 수 없습니다.")
                .setPositiveButton("확인", null)
                .show();
    }

    /**
     * Closes the quick menu and opens only one confirmation at a time. Confirming starts
     * requestNativeLogout.
     */
    private void showNativeLogoutConfirmation() {
        hideNativeQuickMenu();
        if (nativeLogoutDialog != null && nativeLogoutDialog.isShowing()) {
            return;
        }
        nativeLogoutDialog = new AlertDialog.Builder(this)
                .setTitle("로그아웃")
                .setMessage("현재 계정에서 로그아웃하시겠습니까?")
                .setNegativeButton("아니오", null)
                .setPositiveButton("예", (dialog, which) -> requestNativeLogout())
                .create();
        nativeLogoutDialog.setOnDismissListener(dialog -> nativeLogoutDialog = null);
        nativeLogoutDialog.show();
    }

    /**
     * Cookies and the user agent are read on the UI thread before the request. On success the
     * Set-Cookie values from the response are written into the WebView's jar, and only then is the
     * configuration refetched and the root loaded.
     */
    private void requestNativeLogout() {
        String userAgent = webView == null ? "" : webView.getSettings().getUserAgentString();
        String cookies = CookieManager.getInstance().getCookie(BuildConfig.PORTAL_PUSH_URL);
        networkExecutor.execute(() -> {
            JSONObject result = requestNativeLogout(userAgent, cookies);
            runOnUiThread(() -> {
                if (!result.optBoolean("success")) {
                    new AlertDialog.Builder(this)
                            .setTitle("로그아웃 실패")
                            .setMessage(result.optString("message", "로그아웃하지 못했습니다."))
                            .setPositiveButton("확인", null)
                            .show();
                    return;
                }
                applyNativeLoginCookies(result.optJSONArray("cookies"), () -> {
                    refreshNativeConfiguration();
                    loadPortalPush(BuildConfig.PORTAL_PUSH_URL);
                });
            });
        });
    }

    /**
     * The same request pattern as the login calls, with an empty JSON object as the body. The
     * response's Set-Cookie values are returned for applyNativeLoginCookies.
     */
    private JSONObject requestNativeLogout(String webUserAgent, String currentCookies) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(BuildConfig.PORTAL_PUSH_URL
                    + NATIVE_LOGOUT_PATH.substring(1));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", webUserAgent);
            connection.setRequestProperty("X-Portal-Push-App", "1");
            connection.setRequestProperty("X-Portal-Push-Platform", "android");
            connection.setRequestProperty("X-Portal-Push-App-Id", BuildConfig.APPLICATION_ID);
            connection.setRequestProperty("X-Portal-Push-Master-Key",
                    BuildConfig.PORTAL_PUSH_MASTER_KEY);
            connection.setRequestProperty("X-Portal-Push-Request", "native-logout");
            if (!TextUtils.isEmpty(currentCookies)) {
                connection.setRequestProperty("Cookie", currentCookies);
            }
            byte[] bytes = "{}".getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int code = connection.getResponseCode();
            InputStream stream = code >= 200 && code < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            JSONObject result = readJsonResponse(stream);
            JSONArray cookies = new JSONArray();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && "Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String cookie : header.getValue()) {
                        cookies.put(cookie);
                    }
                }
            }
            result.put("cookies", cookies);
            if (!result.has("success")) {
                result.put("success", code >= 200 && code < 300);
            }
            return result;
        } catch (Exception error) {
            Log.e(LOG_TAG, "네이티브 로그아웃 요청 실패", error);
            JSONObject result = new JSONObject();
            try {
                result.put("success", false);
                result.put("message", "네트워크 연결을 확인한 뒤 다시 시도해 주세요.");
            } catch (JSONException ignored) {
            }
            return result;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Shows only one exit confirmation at a time. Confirming calls finishAndRemoveTask, which also
     * removes the task from the recents list.
     */
    private void showAppExitConfirmation() {
        hideNativeQuickMenu();
        if (appExitDialog != null && appExitDialog.isShowing()) {
            return;
        }
        appExitDialog = new AlertDialog.Builder(this)
                .setTitle("앱 종료")
                .setMessage("앱을 종료하시겠습니까?")
                .setNegativeButton("아니오", null)
                .setPositiveButton("예", (dialog, which) -> finishAndRemoveTask())
                .create();
        appExitDialog.setOnDismissListener(dialog -> appExitDialog = null);
        appExitDialog.show();
    }

    /**
     * The ripple uses the given color at 24/255 opacity. The white rounded shape is only a mask,
     * limiting the ripple to 18 dp corners; no background color is drawn.
     */
    private RippleDrawable createBottomNavigationTouchBackground(int color) {
        int rippleColor = Color.argb(24, Color.red(color), Color.green(color), Color.blue(color));
        GradientDrawable bounds = new GradientDrawable();
        bounds.setShape(GradientDrawable.RECTANGLE);
        bounds.setCornerRadius(dp(18));
        bounds.setColor(Color.WHITE);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), null, bounds);
    }

    /**
     * Relative item URLs are resolved against the portal root. Anything that does not end up as a
     * portal https page becomes "", and the menu renderers then drop the item.
     */
    private String resolveNativeNavigationUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            URL base = new URL(BuildConfig.PORTAL_PUSH_URL);
            URL resolved = new URL(base, url);
            return isAllowedWebUrl(resolved.toString()) ? resolved.toString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A root target matches only when the current path is also the root, so the home item is not
     * highlighted on every page.
     */
    private boolean isSameNavigationLocation(String currentUrl, String targetUrl) {
        if (TextUtils.isEmpty(currentUrl) || TextUtils.isEmpty(targetUrl)) {
            return false;
        }
        Uri current = Uri.parse(currentUrl);
        Uri target = Uri.parse(targetUrl);
        String currentPath = current.getPath() == null ? "/" : current.getPath();
        String targetPath = target.getPath() == null ? "/" : target.getPath();
        if ("/".equals(targetPath)) {
            return "/".equals(currentPath);
        }
        return currentPath.equals(targetPath);
    }

    /**
     * Converts density-independent pixels to whole pixels. Example: 46 dp at density 2.75 is
     * 126.5, which rounds to 127 px.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // The page fetches the unread count and reports it back through the bridge.
    private void refreshNativeNotificationBadge() {
        if (webView == null) {
            return;
        }
        String endpoint = BuildConfig.PORTAL_PUSH_URL + NOTIFICATION_COUNT_PATH;
        // The count is fetched by the page, so the WebView's same-origin cookies supply the
        // session. The reply comes back through the bridge as a "notificationBadge" message. Off
        // the portal the bridge is detached, so no reply arrives and errors are dropped.
        String script = "(function(){"
                + "window.fetch(" + JSONObject.quote(endpoint)
                + ",{credentials:'same-origin',cache:'no-store'})"
                + ".then(function(response){return response.json();})"
                + ".then(function(result){"
                + "if(window.PortalPushAndroid&&typeof window.PortalPushAndroid.postMessage==='function'){"
                + "window.PortalPushAndroid.postMessage(JSON.stringify({"
                + "type:'notificationBadge',"
                + "data:{count:Number(result.count)||0}}));}"
                + "}).catch(function(){});"
                + "}());";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Negative counts show as 0, and so does any count while the badge setting is off. Counts
     * above 99 display as "99+". The button's accessibility text states the unread number.
     */
    private void updateNativeNotificationBadge(int count) {
        if (nativeNotificationBadge == null) {
            return;
        }
        int safeCount = Math.max(
                0,
                NativeNotificationSettings.badge(this) ? count : 0
        );
        nativeNotificationBadge.setText(safeCount > 99 ? "99+" : String.valueOf(safeCount));
        nativeNotificationBadge.setVisibility(safeCount > 0 ? View.VISIBLE : View.GONE);
        nativeNotificationButton.setContentDescription(
                safeCount > 0
                        ? "알림센터 열기, 읽지 않은 알림 " + safeCount + "개"
                        : getString(R.string.title_bar_notification)
        );
    }

    /**
     * The pending count is the number of pushes counted locally in the shared preferences.
     */
    private int getPendingNotificationCount() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .getInt(PortalPushMessagingService.PENDING_NOTIFICATION_COUNT, 0);
    }

    private void clearPendingNotificationCount() {
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .edit()
                .putInt(PortalPushMessagingService.PENDING_NOTIFICATION_COUNT, 0)
                .apply();
    }

    /**
     * Replaces the WebView with the error view. The retry button reloads lastLoadedUrl.
     */
    private void showErrorView() {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (nativeSplashOverlay != null && nativeSplashOverlay.getVisibility() == View.VISIBLE) {
            advanceSplashBanner();
            return;
        }
        navigateBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (nativeSocialLoginManager != null
                && nativeSocialLoginManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode != REQUEST_FILE_CHOOSER || fileChooserCallback == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            // A camera capture returns no data; the photo is at the prepared URI.
            if ((results == null || results.length == 0) && pendingCameraUri != null) {
                results = new Uri[]{pendingCameraUri};
            }
        }
        fileChooserCallback.onReceiveValue(results);
        fileChooserCallback = null;
        pendingCameraUri = null;
    }

    /**
     * Client for the main WebView. It keeps the bridge, the progress bar, the native header and
     * the navigation in step with the page, and sends non-portal links to the routers or other
     * apps.
     */
    private final class PortalPushWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            identityVerificationRouter.onPageStarted(url);
            paymentRouter.onPageStarted(url);
            updatePortalPushBridgeForUrl(url);
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            renderNativeBottomNavigation(url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            applyNativeWebLayout(view);
            updateNativePageTitle(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            lastLoadedUrl = url;
            renderNativeBottomNavigation(url);
            applyNativeWebLayout(view);
            updateNativePageTitle(view, url);
            refreshNativeNotificationBadge();
            sendNativeAppInfo();
            sendStoredPushToken();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleWebViewNavigation(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleWebViewNavigation(view, url);
        }

        /**
         * Order of checks: a portal login page opens the native dialog, and portal pages load
         * normally. URLs the identity or payment router accepts also load in the WebView, or those
         * routers handle them outside it. Anything else goes to another app.
         */
        private boolean handleWebViewNavigation(WebView view, String url) {
            if (isNativeLoginUrl(url)) {
                showNativeLogin(url);
                return true;
            }
            if (isAllowedWebUrl(url)) {
                return false;
            }
            if (identityVerificationRouter.shouldLoadInWebView(url)) {
                return false;
            }
            if (identityVerificationRouter.handleExternalUrl(view, url)) {
                return true;
            }
            if (paymentRouter.shouldLoadInWebView(url)) {
                return false;
            }
            if (paymentRouter.handleExternalUrl(view, url)) {
                return true;
            }
            openExternalUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
        ) {
            // Only main-frame failures show the error view. A failed image or script leaves the
            // page as it is.
            if (request.isForMainFrame()) {
                showErrorView();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // A page with an SSL error is never loaded; the error view is shown instead.
            handler.cancel();
            showErrorView();
        }
    }

    /**
     * Keeps the native title, progress bar, popup windows and file chooser in step with the main
     * WebView.
     */
    private final class PortalPushWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            updateNativeTitle(normalizePageTitle(
                    title,
                    view == null ? lastLoadedUrl : view.getUrl()
            ));
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean onCreateWindow(
                WebView view,
                boolean isDialog,
                boolean isUserGesture,
                Message resultMsg
        ) {
            return openPaymentPopup(resultMsg);
        }

        @Override
        public void onCloseWindow(WebView window) {
            if (window == paymentPopupWebView) {
                closePaymentPopup();
                return;
            }
            super.onCloseWindow(window);
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams
        ) {
            return openNativeFileChooser(filePathCallback, fileChooserParams);
        }
    }

    /**
     * Client for the popup. Unlike the main client it leaves login pages and the bridge alone. It
     * flushes cookies after each page, so a session set in the popup is saved to storage.
     */
    private final class PortalPaymentPopupWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            identityVerificationRouter.onPageStarted(url);
            paymentRouter.onPageStarted(url);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            CookieManager.getInstance().flush();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handlePopupNavigation(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handlePopupNavigation(view, url);
        }

        /**
         * Portal pages and router-approved URLs load inside the popup. The routers may handle
         * other URLs, and anything left goes to another app.
         */
        private boolean handlePopupNavigation(WebView view, String url) {
            if (isAllowedWebUrl(url)
                    || identityVerificationRouter.shouldLoadInWebView(url)
                    || paymentRouter.shouldLoadInWebView(url)) {
                return false;
            }
            if (identityVerificationRouter.handleExternalUrl(view, url)) {
                return true;
            }
            if (paymentRouter.handleExternalUrl(view, url)) {
                return true;
            }
            openExternalUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // An SSL error closes the popup as well as showing the error view.
            handler.cancel();
            closePaymentPopup();
            showErrorView();
        }
    }

    /**
     * Completes any earlier unfinished request with null, then opens a chooser over a document
     * picker, with the camera added when images are accepted. Returning true tells the WebView the
     * app will deliver the result. If no chooser can start, the callback gets null and false is
     * returned.
     */
    private boolean openNativeFileChooser(
            ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams
    ) {
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(null);
        }
        fileChooserCallback = filePathCallback;
        pendingCameraUri = null;

        Intent documentIntent = createDocumentPickerIntent(fileChooserParams);
        Intent chooserIntent = Intent.createChooser(documentIntent, getString(R.string.file_chooser_title));
        Intent cameraIntent = createCameraCaptureIntent(fileChooserParams);
        if (cameraIntent != null) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }

        try {
            startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER);
            return true;
        } catch (ActivityNotFoundException | SecurityException error) {
            Log.w(LOG_TAG, "파일 선택기를 열 수 없습니다.", error);
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
            pendingCameraUri = null;
            return false;
        }
    }

    private Intent createDocumentPickerIntent(WebChromeClient.FileChooserParams fileChooserParams) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        String[] acceptTypes = normalizeAcceptTypes(fileChooserParams.getAcceptTypes());
        if (acceptTypes.length == 1) {
            intent.setType(acceptTypes[0]);
        } else if (acceptTypes.length > 1) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
        } else {
            intent.setType("*/*");
        }

        intent.putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        );
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return intent;
    }

    /**
     * Offers the camera only when images are accepted and a camera app exists. It creates an empty
     * temp JPEG under the app's external Pictures/uploads folder. The file's content URI is stored
     * in pendingCameraUri, which onActivityResult returns.
     */
    private Intent createCameraCaptureIntent(WebChromeClient.FileChooserParams fileChooserParams) {
        if (!acceptsImage(fileChooserParams.getAcceptTypes())) {
            return null;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) {
            return null;
        }
        try {
            File picturesDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (picturesDirectory == null) {
                return null;
            }
            File imageDirectory = new File(picturesDirectory, "uploads");
            if (!imageDirectory.exists() && !imageDirectory.mkdirs()) {
                return null;
            }
            File photoFile = File.createTempFile("portal_hybrid_push_", ".jpg", imageDirectory);
            pendingCameraUri = FileProvider.getUriForFile(
                    this,
                    BuildConfig.APPLICATION_ID + ".fileprovider",
                    photoFile
            );
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            // The URI is also set as ClipData, so the read and write grant flags apply to it for
            // the camera app.
            intent.setClipData(ClipData.newRawUri("촬영 이미지", pendingCameraUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        } catch (IOException | IllegalArgumentException error) {
            Log.w(LOG_TAG, "카메라 촬영 파일을 준비할 수 없습니다.", error);
            pendingCameraUri = null;
            return null;
        }
    }

    // Lower-cases MIME types and maps ".ext" entries to MIME types, dropping duplicates.
    private String[] normalizeAcceptTypes(String[] acceptTypes) {
        if (acceptTypes == null || acceptTypes.length == 0) {
            return new String[0];
        }
        ArrayList<String> result = new ArrayList<>();
        for (String type : acceptTypes) {
            if (TextUtils.isEmpty(type)) {
                continue;
            }
            String normalized = type.trim().toLowerCase(Locale.ROOT);
            if (normalized.startsWith(".")) {
                normalized = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(normalized.substring(1));
            }
            if (!TextUtils.isEmpty(normalized) && !result.contains(normalized)) {
                result.add(normalized);
            }
        }
        return result.toArray(new String[0]);
    }

    private boolean acceptsImage(String[] rawAcceptTypes) {
        String[] acceptTypes = normalizeAcceptTypes(rawAcceptTypes);
        if (acceptTypes.length == 0) {
            return true;
        }
        for (String type : acceptTypes) {
            if ("*/*".equals(type) || type.startsWith("image/")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        if (notificationReceiverRegistered) {
            unregisterReceiver(notificationReceiver);
            notificationReceiverRegistered = false;
        }
        if (nativeLoginDialog != null) {
            nativeLoginDialog.dismiss();
            nativeLoginDialog = null;
        }
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        if (appExitDialog != null) {
            appExitDialog.dismiss();
            appExitDialog = null;
        }
        if (nativeLogoutDialog != null) {
            nativeLogoutDialog.dismiss();
            nativeLogoutDialog = null;
        }
        cancelSplashTimer();
        if (nativeSplashImage != null) {
            nativeSplashImage.setImageDrawable(null);
        }
        hideNativeQuickMenu();
        closePaymentPopup();
        if (webView != null) {
            detachPortalPushBridge();
            webView.stopLoading();
            webView.destroy();
        }
        if (nativeSocialLoginManager != null) {
            nativeSocialLoginManager.close();
        }
        networkExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Draws the splash countdown: a dark disc, a faint full ring and an orange arc for the
     * remaining time, plus "Skip" and the seconds left.
     */
    private static final class SplashCountdownView extends View {
        private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arcBounds = new RectF();
        private float remaining = 1f;
        private int seconds = 5;

        SplashCountdownView(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            backgroundPaint.setColor(Color.argb(150, 15, 23, 42));
            trackPaint.setColor(Color.argb(120, 255, 255, 255));
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeWidth(4.0f * density);
            progressPaint.setColor(Color.rgb(249, 115, 22));
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
            progressPaint.setStrokeWidth(4.0f * density);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextSize(12.0f * density);
        }

        /**
         * remaining is the fraction from 0 to 1 still left; invalidate redraws with the new
         * values.
         */
        void update(float remaining, int seconds) {
            this.remaining = remaining;
            this.seconds = seconds;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float density = getResources().getDisplayMetrics().density;
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            // The radius is half the shorter side minus 5 dp, so the 4 dp ring stroke stays inside
            // the view.
            float radius = Math.min(getWidth(), getHeight()) / 2f - 5.0f * density;
            canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
            arcBounds.set(
                    centerX - radius,
                    centerY - radius,
                    centerX + radius,
                    centerY + radius
            );
            canvas.drawArc(arcBounds, -90f, 360f, false, trackPaint);
            // The arc starts at the top (-90°) and runs clockwise through remaining × 360°.
            // Example: 0.5 draws a half ring ending at the bottom.
            canvas.drawArc(arcBounds, -90f, remaining * 360f, false, progressPaint);
            canvas.drawText("Skip", centerX, centerY - 1.0f * density, textPaint);
            // The seconds are drawn smaller, and the text size is then restored for the next
            // frame's "Skip".
            textPaint.setTextSize(10.0f * density);
            canvas.drawText(String.valueOf(seconds), centerX, centerY + 13.0f * density, textPaint);
            textPaint.setTextSize(12.0f * density);
        }
    }

    // Windows opened by pages (e.g. payment) are shown in an overlay WebView.
    private boolean openPaymentPopup(Message resultMsg) {
        // Only one popup exists at a time: any earlier popup is closed and destroyed first. The
        // new WebView is handed to the requesting page through the transport message, which must
        // be sent for the page's window to connect.
        if (webContent == null || resultMsg == null) {
            return false;
        }
        closePaymentPopup();

        WebView popupWebView = new WebView(this);
        configureWebSettings(popupWebView, false);
        popupWebView.setWebViewClient(new PortalPaymentPopupWebViewClient());
        popupWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                closePaymentPopup();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams
            ) {
                return openNativeFileChooser(filePathCallback, fileChooserParams);
            }
        });
        popupWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                openExternalUrl(url));

        webContent.addView(
                popupWebView,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        popupWebView.bringToFront();
        // The popup is placed above the main WebView, and the progress bar is moved above both so
        // it stays visible.
        progressBar.bringToFront();
        paymentPopupWebView = popupWebView;

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popupWebView);
        resultMsg.sendToTarget();
        return true;
    }

    private void closePaymentPopup() {
        // The field is cleared before teardown, so a second call during destroy, such as from
        // onCloseWindow, finds null and returns.
        WebView popupWebView = paymentPopupWebView;
        paymentPopupWebView = null;
        if (popupWebView == null) {
            return;
        }
        if (popupWebView.getParent() instanceof ViewGroup) {
            ((ViewGroup) popupWebView.getParent()).removeView(popupWebView);
        }
        popupWebView.stopLoading();
        popupWebView.setWebChromeClient(null);
        popupWebView.setWebViewClient(null);
        popupWebView.destroy();
        progressBar.setVisibility(View.GONE);
    }
}
