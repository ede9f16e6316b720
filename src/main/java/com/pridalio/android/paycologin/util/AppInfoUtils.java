package com.pridalio.android.paycologin.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.pridalio.android.paycologin.auth.PaycoLoginConstants;
import com.pridalio.android.paycologin.auth.PaycoLoginInstance;
import com.pridalio.android.paycologin.log.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Application information utils.
 */
public class AppInfoUtils {
    private static final String TAG = AppInfoUtils.class.getSimpleName();

    /**
     * Get device IP address. (Prefer for IPv4 address)
     * @return IPv4 address
     */
    public static String getIpAddress() {
        return getIpAddress(true);
    }

    /**
     * Get device IP address.
     *
     * @param preferIPv4 Prefer for IPv4 address
     * @return IP address
     */
    public static String getIpAddress(boolean preferIPv4) {
        // Returns the first non-loopback address of the preferred family in enumeration order. The
        // other family is never used as a fallback.
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (preferIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                // "FE80::1%WLAN0" -> "FE80::1". The text was already upper-cased,
                                // so zone names appear in upper case.
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { // for now eat exceptions
            // Any failure while listing interfaces ends the search and yields the loopback text
            // below.
            Logger.e(TAG, e.getMessage());
        }

        return "127.0.0.1";
    }

    /**
     * Get default user agent string using URLConnection.
     * @return User agent string
     */
    private static String getDefaultUserAgentByURLConnection() {
        String userAgent = "";

        try {
            // Stays null when the property is unset; String.format then writes the text "null".
            userAgent = System.getProperty("http.agent");
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
            
        return userAgent;
    }

    /**
     * Get default API user agent string.
     * @return User agent string
     */
    public static String getDefaultApiUserAgent() {
        // Layout is agent;sdk|version|Android|os|model|EMPTY| and the empty last field leaves a
        // trailing '|'.
        return String.format("%1$s;%2$s|%3$s|%4$s|%5$s|%6$s|%7$s|%8$s",
                getDefaultUserAgentByURLConnection(),
                "PAYCOLOGINSDK",
                "1.5.17",
                "Android",
                PaycoLoginConstants.OS_VERSION,
                PaycoLoginConstants.DEVICE_MODEL,
                "EMPTY",
                "");
    }

    /**
     * Get user agent string include preference user agent.
     * @param webView WebView
     * @param sdkName SDK name
     * @param sdkVersion SDK version
     * @return User agent string
     */
    public static String getUserAgentString(WebView webView, String sdkName, String sdkVersion) {
        String userAgent = webView.getSettings().getUserAgentString();
            
        return String.format("%1$s;%2$s|%3$s|%4$s|%5$s|%6$s|%7$s|%8$s",
                userAgent,
                sdkName, sdkVersion,
                "Android",
                PaycoLoginConstants.OS_VERSION,
                PaycoLoginConstants.DEVICE_MODEL,
                "EMPTY",
                "");
    }

    /**
     * A number is returned only when both the operator name and the number are non-blank;
     * otherwise "".
     */
    public static String getValidMobileNumber() {
        String mobileNumber = "";
        final String networkOperatorName = getNetworkOperatorName();
        final String rawMobileNumber = getRawMobileNumber();

        if (StringUtils.isNotBlank(networkOperatorName) &&
                StringUtils.isNotBlank(rawMobileNumber)) {
            mobileNumber = rawMobileNumber;
        }

        return mobileNumber;
    }

    /**
     * SIM 카드의 등록된 핸드폰번호를 읽어온다.
     *
     * @return 핸드폰번호, permission 부여받지 못한 경우, read 하지 못할 경우 빈문자열
     */
    private static String getRawMobileNumber() {
        String mobileNumber = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager)PaycoLoginInstance.getInstance()
                    .getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                mobileNumber = telephonyManager.getLine1Number();
            }

            if (StringUtils.isNotBlank(mobileNumber)) {
                // Keeps the last 10 characters: "+15551234567" -> "5551234567". A shorter number
                // throws before the assignment, so it is returned unchanged after logging.
                mobileNumber = mobileNumber.substring(mobileNumber.length() - 10);
            }

        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        return mobileNumber;
    }

    /**
     * 네트워크 운영자 명을 반환한다.
     *
     * - e.g) 가입자의 SIM: Vodafone
     *        가입자가 Vodafone 사(社) 네트워크에 로밍중: Vodafone
     *
     * @return 네트워크 운영자 명, permission 부여받지 못한 경우, read 하지 못할 경우 빈문자열
     */
    private static String getNetworkOperatorName() {
        String operatorName = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager)PaycoLoginInstance.getInstance()
                    .getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            // A null TelephonyManager throws here and is caught, so the result is "".
            operatorName = telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        return operatorName;
    }

    /**
     * 명시적으로 선언된 intentFilter 가 존재하는지 검사한다.
     * @param context    context
     * @param intentName 존재유무를 판단할 Intent
     * @return 존재하면 true, 존재하지 않으면 false
     */
    public static boolean isExistIntentFilter(Context context, String intentName) {
        // True as soon as at least one activity resolves the intent action; the loop never runs
        // past the first entry.
        final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(new Intent(intentName), PackageManager.GET_META_DATA);
        for (ResolveInfo info : list) {
            return true;
        }
        return false;
    }

    public static String getCurrentAppPackageName() {
        String packageName = "";

        try {
            packageName = PaycoLoginInstance.getInstance().getAppContext().getPackageName();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        return packageName;
    }
}
