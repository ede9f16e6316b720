/*
 * Decides where each URL from a payment web flow goes: into the WebView, out to an external app,
 * or to an app store page. It also tracks whether a payment session is running. One flag,
 * paymentSessionActive, is shared by every method. Gateway hosts, intent, market and
 * payment-scheme links, and a matching return intent turn it on, and onPageStarted clears it when
 * a merchant page loads during a session. shouldLoadInWebView admits merchant https pages and
 * gateway hosts, plus any other https page only while the flag is set. handleExternalUrl and
 * openIntentUri launch apps and fall back to a store listing.
 */
package kr.co.evdelin.portalpush;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PortalPaymentRouter {
  private static final String LOG_TAG = "PortalPushPayment";

  /**
   * Matched on whole host labels by matchesHostSuffix, so "a.kcp.co.kr" matches while "xkcp.co.kr"
   * does not.
   */
  private static final Set<String> PAYMENT_HOST_SUFFIXES = Collections.unmodifiableSet(
    new HashSet<>(
      Arrays.asList(
        "kcp.co.kr",
        "inicis.com",
        "inip2p.com",
        "tosspayments.com",
        "toss.im",
        "uplus.co.kr",
        "dacom.net",
        "lgdacom.net",
        "nicepay.co.kr",
        "nicepay.com",
        "nicevan.co.kr"
      )
    )
  );

  /**
   * Checked against a scheme already lowercased by normalizeScheme, so entries must stay
   * lowercase; "intent" and "market" are handled before this set is consulted.
   */
  private static final Set<String> PAYMENT_SCHEMES = Collections.unmodifiableSet(
    new HashSet<>(
      Arrays.asList(
        "supertoss",
        "kb-acp",
        "liivbank",
        "newliiv",
        "kbbank",
        "nhappcardansimclick",
        "nhallonepayansimclick",
        "nonghyupcardansimclick",
        "lottesmartpay",
        "lotteappcard",
        "mpocket.online.ansimclick",
        "mpocket.ansimclick.cert",
        "vguardstart",
        "samsungpay",
        "monimopay",
        "monimopayauth",
        "shinhan-sr-ansimclick",
        "smshinhanansimclick",
        "com.wooricard.wcard",
        "newsmartpib",
        "citispay",
        "citicardappkr",
        "citimobileapp",
        "cloudpay",
        "hanawalletmembers",
        "hdcardappcardansimclick",
        "smhyundaiansimclick",
        "shinsegaeeasypayment",
        "payco",
        "lpayapp",
        "ispmobile",
        "kakaobank",
        "kakaotalk",
        "naversearchapp",
        "nidlogin",
        "bankpay",
        "smartwall",
        "vguard",
        "v3mobile",
        "mvaccine",
        "droidxantivirus",
        "onestore"
      )
    )
  );

  /**
   * Store fallback used only when no installed app resolves a payment scheme. Some schemes in
   * PAYMENT_SCHEMES, such as "kbbank" or "onestore", have no entry and end in the log-and-consume
   * branch.
   */
  private static final Map<String, String> SCHEME_PACKAGES = createSchemePackages();

  private final Activity activity;
  /**
   * Lowercased host of the merchant URL, or empty when the URL is null or has no host.
   */
  private final String merchantHost;
  private final String returnScheme;
  /**
   * Widens shouldLoadInWebView to any https page while set; changes on navigation, external
   * launches and return intents.
   */
  private boolean paymentSessionActive;

  PortalPaymentRouter(Activity activity, String merchantUrl, String returnScheme) {
    this.activity = activity;
    // Null is parsed as an empty string so Uri.parse never receives null.
    Uri parsedMerchantUri = Uri.parse(merchantUrl == null ? "" : merchantUrl);
    this.merchantHost = normalizeHost(parsedMerchantUri.getHost());
    this.returnScheme = normalizeScheme(returnScheme);
  }

  boolean isPaymentSessionActive() {
    return paymentSessionActive;
  }

  void markPaymentSessionStarted() {
    paymentSessionActive = true;
  }

  /**
   * Returns false when there is no data URI or its scheme differs from returnScheme, leaving the
   * intent to other handlers.
   */
  boolean handleReturnIntent(Intent intent, WebView targetWebView) {
    if (intent == null || intent.getData() == null) {
      return false;
    }

    Uri returnUri = intent.getData();
    if (!returnScheme.equals(normalizeScheme(returnUri.getScheme()))) {
      return false;
    }

    // "url" wins over "redirectUrl". The result is true whenever the scheme matches, even if
    // nothing is loaded. An opaque return ("scheme:done") has no query, so it brings no redirect.
    Uri redirectSource = returnUri.isOpaque() ? Uri.EMPTY : returnUri;
    String nativeRedirectUrl = redirectSource.getQueryParameter("url");
    if (TextUtils.isEmpty(nativeRedirectUrl)) {
      nativeRedirectUrl = redirectSource.getQueryParameter("redirectUrl");
    }
    // The redirect passes shouldLoadInWebView by the session as the app left it: a page outside
    // the merchant and gateway lists loads only while a payment the app started is running.
    if (
      !TextUtils.isEmpty(nativeRedirectUrl) &&
      shouldLoadInWebView(nativeRedirectUrl) &&
      targetWebView != null
    ) {
      targetWebView.loadUrl(nativeRedirectUrl);
    }
    // Set only after the check above, so this return does not widen what its own redirect may
    // load; later navigations see an active session.
    paymentSessionActive = true;
    return true;
  }

  boolean isMerchantUrl(String rawUrl) {
    return isHttpsHost(rawUrl, merchantHost);
  }

  boolean isPaymentWebUrl(String rawUrl) {
    return matchesHostSuffix(rawUrl, PAYMENT_HOST_SUFFIXES);
  }

  static boolean isHttpsHost(String rawUrl, String expectedHost) {
    Uri parsed = safeParse(rawUrl);
    return (
      parsed != null &&
      "https".equalsIgnoreCase(parsed.getScheme()) &&
      expectedHost.equals(normalizeHost(parsed.getHost()))
    );
  }

  /**
   * Accepts http as well as https, unlike the merchant check.
   */
  static boolean matchesHostSuffix(String rawUrl, Set<String> hostSuffixes) {
    Uri parsed = safeParse(rawUrl);
    if (parsed == null || !isHttpScheme(parsed.getScheme())) {
      return false;
    }

    String host = normalizeHost(parsed.getHost());
    if (host.isEmpty()) {
      return false;
    }

    // For suffix "toss.im", host "pay.toss.im" passes through endsWith(".toss.im"), while
    // "faketoss.im" fails both tests.
    for (String trustedSuffix : hostSuffixes) {
      if (host.equals(trustedSuffix) || host.endsWith("." + trustedSuffix)) {
        return true;
      }
    }
    return false;
  }

  boolean shouldLoadInWebView(String rawUrl) {
    Uri parsed = safeParse(rawUrl);
    if (parsed == null || !isHttpScheme(parsed.getScheme())) {
      return false;
    }
    if (isMerchantUrl(rawUrl)) {
      return true;
    }
    if (isPaymentWebUrl(rawUrl)) {
      paymentSessionActive = true;
      return true;
    }
    return paymentSessionActive && "https".equalsIgnoreCase(parsed.getScheme());
  }

  /**
   * For a merchant page, then a gateway page (session on), then a merchant page again, the last
   * load ends the session.
   */
  void onPageStarted(String url) {
    if (isPaymentWebUrl(url)) {
      paymentSessionActive = true;
      return;
    }
    if (paymentSessionActive && isMerchantUrl(url)) {
      paymentSessionActive = false;
    }
  }

  /**
   * Returns false when the URL cannot be parsed or its scheme is not intent, market or a listed
   * payment scheme (http and https included), so the caller handles it normally. Otherwise it
   * returns true even if nothing launched. The session is flagged before any launch so the app's
   * return trip is admitted.
   */
  boolean handleExternalUrl(WebView sourceWebView, String rawUrl) {
    Uri parsed = safeParse(rawUrl);
    if (parsed == null) {
      return false;
    }

    String scheme = normalizeScheme(parsed.getScheme());
    if ("intent".equals(scheme)) {
      paymentSessionActive = true;
      return openIntentUri(sourceWebView, rawUrl);
    }
    if ("market".equals(scheme)) {
      paymentSessionActive = true;
      return startViewIntent(parsed);
    }
    if (!PAYMENT_SCHEMES.contains(scheme)) {
      return false;
    }

    paymentSessionActive = true;
    Intent paymentIntent = new Intent(Intent.ACTION_VIEW, parsed);
    paymentIntent.addCategory(Intent.CATEGORY_BROWSABLE);
    if (canResolve(paymentIntent)) {
      return startIntent(paymentIntent);
    }

    String packageName = SCHEME_PACKAGES.get(scheme);
    if (!TextUtils.isEmpty(packageName)) {
      return openStore(packageName);
    }
    // Consumed anyway so the WebView does not try to load a custom scheme it cannot render.
    Log.w(LOG_TAG, "결제 앱을 찾을 수 없습니다: " + scheme);
    return true;
  }

  /**
   * Tries the parsed intent, then an https browser_fallback_url, then the store page for the
   * intent's package. If none applies, it still returns true.
   */
  private boolean openIntentUri(WebView sourceWebView, String rawUrl) {
    try {
      Intent paymentIntent = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME);
      paymentIntent.addCategory(Intent.CATEGORY_BROWSABLE);
      // Drops any explicit component and selector carried in the URL, so resolution goes by
      // action, data, category and package alone.
      paymentIntent.setComponent(null);
      paymentIntent.setSelector(null);

      if (canResolve(paymentIntent)) {
        return startIntent(paymentIntent);
      }

      String fallbackUrl = paymentIntent.getStringExtra("browser_fallback_url");
      if (isSafeFallbackUrl(fallbackUrl)) {
        // The fallback loads in place when shouldLoadInWebView admits it, otherwise in an external
        // viewer.
        if (sourceWebView != null && shouldLoadInWebView(fallbackUrl)) {
          sourceWebView.loadUrl(fallbackUrl);
        } else {
          startViewIntent(Uri.parse(fallbackUrl));
        }
        return true;
      }

      String packageName = paymentIntent.getPackage();
      if (!TextUtils.isEmpty(packageName)) {
        return openStore(packageName);
      }
      return true;
    } catch (URISyntaxException error) {
      Log.e(LOG_TAG, "결제 Intent 주소 형식이 올바르지 않습니다.", error);
      return true;
    }
  }

  /**
   * An http fallback fails here and the flow moves on to the package store branch.
   */
  private boolean isSafeFallbackUrl(String rawUrl) {
    Uri parsed = safeParse(rawUrl);
    return parsed != null && "https".equalsIgnoreCase(parsed.getScheme());
  }

  /**
   * Opens the store app's listing first; without a store app it opens the Play web page with the
   * same encoded package name.
   */
  private boolean openStore(String packageName) {
    try {
      Intent marketIntent = new Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id=" + Uri.encode(packageName))
      );
      marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
      activity.startActivity(marketIntent);
      return true;
    } catch (ActivityNotFoundException ignored) {
      return startViewIntent(
        Uri.parse("https://play.google.com/store/apps/details?id=" + Uri.encode(packageName))
      );
    }
  }

  private boolean startViewIntent(Uri uri) {
    Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
    viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
    return startIntent(viewIntent);
  }

  /**
   * Returns true on every path; a missing handler or a blocked launch is only logged.
   */
  private boolean startIntent(Intent intent) {
    try {
      activity.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException error) {
      Log.w(LOG_TAG, "결제 앱 실행 대상을 찾을 수 없습니다.", error);
      return true;
    } catch (SecurityException error) {
      Log.e(LOG_TAG, "결제 앱 실행이 보안 정책에 의해 차단되었습니다.", error);
      return true;
    }
  }

  private boolean canResolve(Intent intent) {
    PackageManager packageManager = activity.getPackageManager();
    return intent.resolveActivity(packageManager) != null;
  }

  /**
   * Returns null for null or empty input and trims surrounding spaces; the catch keeps any runtime
   * parse failure from reaching callers.
   */
  static Uri safeParse(String rawUrl) {
    if (TextUtils.isEmpty(rawUrl)) {
      return null;
    }
    try {
      return Uri.parse(rawUrl.trim());
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  static boolean isHttpScheme(String scheme) {
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }

  /**
   * Null becomes "" so callers can use equals without null checks; Locale.US keeps lowercasing
   * independent of the device locale.
   */
  static String normalizeHost(String host) {
    return host == null ? "" : host.trim().toLowerCase(Locale.US);
  }

  static String normalizeScheme(String scheme) {
    return scheme == null ? "" : scheme.trim().toLowerCase(Locale.US);
  }

  /**
   * Several schemes map to the same package, so one store listing serves all of them.
   */
  private static Map<String, String> createSchemePackages() {
    Map<String, String> packages = new HashMap<>();
    packages.put("supertoss", "viva.republica.toss");
    packages.put("kb-acp", "com.kbcard.cxh.appcard");
    packages.put("liivbank", "com.kbstar.liivbank");
    packages.put("newliiv", "com.kbstar.reboot");
    packages.put("nhallonepayansimclick", "nh.smart.nhallonepay");
    packages.put("nhappcardansimclick", "nh.smart.nhallonepay");
    packages.put("nonghyupcardansimclick", "nh.smart.nhallonepay");
    packages.put("lotteappcard", "com.lcacApp");
    packages.put("lottesmartpay", "com.lcacApp");
    packages.put("mpocket.online.ansimclick", "kr.co.samsungcard.mpocket");
    packages.put("mpocket.ansimclick.cert", "kr.co.samsungcard.mpocket");
    packages.put("vguardstart", "kr.co.shiftworks.vguardweb");
    packages.put("samsungpay", "com.samsung.android.spay");
    packages.put("monimopay", "net.ib.android.smcard");
    packages.put("monimopayauth", "net.ib.android.smcard");
    packages.put("shinhan-sr-ansimclick", "com.shcard.smartpay");
    packages.put("smshinhanansimclick", "com.shcard.smartpay");
    packages.put("com.wooricard.wcard", "com.wooricard.smartapp");
    packages.put("newsmartpib", "com.wooribank.smart.npib");
    packages.put("cloudpay", "com.hanaskcard.paycla");
    packages.put("hanawalletmembers", "kr.co.hanamembers.hmscustomer");
    packages.put("hdcardappcardansimclick", "com.hyundaicard.appcard");
    packages.put("smhyundaiansimclick", "com.hyundaicard.appcard");
    packages.put("payco", "com.nhnent.payapp");
    packages.put("shinsegaeeasypayment", "com.ssg.serviceapp.android.egiftcertificate");
    packages.put("lpayapp", "com.lottemembers.android");
    packages.put("ispmobile", "kvp.jjy.MispAndroid320");
    packages.put("kakaobank", "com.kakaobank.channel");
    packages.put("kakaotalk", "com.kakao.talk");
    packages.put("naversearchapp", "com.nhn.android.search");
    packages.put("nidlogin", "com.nhn.android.search");
    packages.put("bankpay", "com.kftc.bankpay.android");
    packages.put("v3mobile", "com.ahnlab.v3mobileplus");
    packages.put("vguard", "kr.co.shiftworks.vguardweb");
    packages.put("mvaccine", "com.TouchEn.mVaccine.webs");
    return Collections.unmodifiableMap(packages);
  }
}
