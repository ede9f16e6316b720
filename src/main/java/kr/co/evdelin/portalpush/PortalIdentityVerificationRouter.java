package kr.co.evdelin.portalpush;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static kr.co.evdelin.portalpush.PortalPaymentRouter.isHttpScheme;
import static kr.co.evdelin.portalpush.PortalPaymentRouter.isHttpsHost;
import static kr.co.evdelin.portalpush.PortalPaymentRouter.matchesHostSuffix;
import static kr.co.evdelin.portalpush.PortalPaymentRouter.normalizeHost;
import static kr.co.evdelin.portalpush.PortalPaymentRouter.normalizeScheme;
import static kr.co.evdelin.portalpush.PortalPaymentRouter.safeParse;

/**
 * Decides where identity-verification navigations go. The portal's configuration names the
 * verification pages (host suffixes) that load in the WebView and the verification app schemes
 * that are launched. A flag is true while a verification runs, which lets other https pages of
 * the flow load in the WebView until the portal is reached again.
 */
final class PortalIdentityVerificationRouter {
  private static final String LOG_TAG = "PortalPushIdentity";

  private final Activity activity;
  private final String portalHost;
  /**
   * A host matches if it equals a suffix or ends with "." plus the suffix, as in
   * PortalPaymentRouter.
   */
  private Set<String> hostSuffixes = Collections.emptySet();
  /**
   * Schemes are compared after lowercasing.
   */
  private Set<String> schemes = Collections.emptySet();
  private boolean verificationSessionActive;

  PortalIdentityVerificationRouter(Activity activity, String portalUrl) {
    this.activity = activity;
    // A null or hostless portal URL leaves portalHost empty.
    Uri parsedPortalUri = Uri.parse(portalUrl == null ? "" : portalUrl);
    this.portalHost = normalizeHost(parsedPortalUri.getHost());
  }

  /**
   * Reads the configuration's identityVerification object: enabled, hosts and schemes. A null
   * object, or one without enabled set to true, turns routing off and ends a running session.
   */
  void applyConfiguration(JSONObject configuration) {
    boolean enabled = configuration != null && configuration.optBoolean("enabled", false);
    Set<String> hosts = new HashSet<>();
    Set<String> appSchemes = new HashSet<>();
    if (enabled) {
      JSONArray hostList = configuration.optJSONArray("hosts");
      for (int index = 0; hostList != null && index < hostList.length(); index++) {
        String host = normalizeHost(hostList.optString(index));
        if (!host.isEmpty()) {
          hosts.add(host);
        }
      }
      JSONArray schemeList = configuration.optJSONArray("schemes");
      for (int index = 0; schemeList != null && index < schemeList.length(); index++) {
        String scheme = normalizeScheme(schemeList.optString(index));
        if (!scheme.isEmpty()) {
          appSchemes.add(scheme);
        }
      }
    }
    hostSuffixes = Collections.unmodifiableSet(hosts);
    schemes = Collections.unmodifiableSet(appSchemes);
    if (!enabled) {
      verificationSessionActive = false;
    }
  }

  /**
   * Only https with an exact host match counts as the portal.
   */
  private boolean isPortalUrl(String rawUrl) {
    return !portalHost.isEmpty() && isHttpsHost(rawUrl, portalHost);
  }

  private boolean isVerificationWebUrl(String rawUrl) {
    return matchesHostSuffix(rawUrl, hostSuffixes);
  }

  /**
   * A verification page opens a session. While a session is active, any https page loads in the
   * WebView; plain http outside the configured hosts is refused.
   */
  boolean shouldLoadInWebView(String rawUrl) {
    Uri parsed = safeParse(rawUrl);
    if (parsed == null || !isHttpScheme(parsed.getScheme())) {
      return false;
    }
    if (isVerificationWebUrl(rawUrl)) {
      verificationSessionActive = true;
      return true;
    }
    return verificationSessionActive && "https".equalsIgnoreCase(parsed.getScheme());
  }

  /**
   * A verification page keeps the session open; reaching the portal again closes it.
   */
  void onPageStarted(String url) {
    if (isVerificationWebUrl(url)) {
      verificationSessionActive = true;
      return;
    }
    if (verificationSessionActive && isPortalUrl(url)) {
      verificationSessionActive = false;
    }
  }

  /**
   * Returns true only for a configured app scheme, which is consumed even when no app answers it.
   * Everything else returns false and is left to the next router.
   */
  boolean handleExternalUrl(WebView sourceWebView, String rawUrl) {
    Uri parsed = safeParse(rawUrl);
    if (parsed == null) {
      return false;
    }

    String scheme = normalizeScheme(parsed.getScheme());
    if (!schemes.contains(scheme)) {
      return false;
    }

    verificationSessionActive = true;
    Intent verificationIntent = new Intent(Intent.ACTION_VIEW, parsed);
    verificationIntent.addCategory(Intent.CATEGORY_BROWSABLE);
    if (canResolve(verificationIntent)) {
      return startIntent(verificationIntent);
    }
    Log.w(LOG_TAG, "본인인증 앱을 찾을 수 없습니다: " + scheme);
    // Consumed so the WebView does not try to load a scheme it cannot render.
    return true;
  }

  /**
   * Always returns true; launch failures are only logged.
   */
  private boolean startIntent(Intent intent) {
    try {
      activity.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException error) {
      Log.w(LOG_TAG, "본인인증 앱 실행 대상을 찾을 수 없습니다.", error);
      return true;
    } catch (SecurityException error) {
      Log.e(LOG_TAG, "본인인증 앱 실행이 보안 정책에 의해 차단되었습니다.", error);
      return true;
    }
  }

  private boolean canResolve(Intent intent) {
    PackageManager packageManager = activity.getPackageManager();
    return intent.resolveActivity(packageManager) != null;
  }
}
