/*
 * Turns a provision token and a locale into a terms page URL string, choosing the 3rd-party or
 * 1st-party page by the token's flag.
 */
package com.pridalio.android.paycologin.env;

import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.model.user.ProvisionTokenInfo;

/**
 * ProvisionTokenInfo와 userLocale로 약관 URL을 만드는 Helper.
 */

public class UrlMakeHelper {
    private static final String TAG = UrlMakeHelper.class.getSimpleName();

    public static String getTermsUrl(ProvisionTokenInfo provisionTokenInfo, String userLocale) {
        // A null token is logged and returns null instead of a URL, so callers must check the
        // result.
        if (provisionTokenInfo == null) {
            Logger.e(TAG, "provisionTokenInfo null");
            return null;
        }
        String url;
        if(provisionTokenInfo.is3rdParty()){
            url = UrlManager.getTermsUrl(provisionTokenInfo.getProvisionToken(), userLocale).toString();
        } else {
            url = UrlManager.getTermsFirstPartyUrl(provisionTokenInfo.getProvisionToken(), userLocale).toString();
        }
        return url;
    }
}
