/*
 * Request body for the provision call, serialized by Gson under the keys serviceProviderCode and
 * nextUrl.
 */
package com.pridalio.android.paycologin.model.user;

import com.google.gson.annotations.SerializedName;
import com.pridalio.android.paycologin.auth.PaycoLoginConfig;

/** provision 호출 시의 BodyParam을 담을 클래스
 */
public class Provision {
    @SerializedName("serviceProviderCode")
    private String serviceProviderCode;

    @SerializedName("nextUrl")
    private String nextUrl;

    /**
     * Both values are read from PaycoLoginConfig when the object is created, so later config
     * changes are not reflected; the setters override them.
     */
    public Provision(){
        this.serviceProviderCode = PaycoLoginConfig.getServiceProviderCode();
        this.nextUrl = PaycoLoginConfig.getTermsRedirectUri();
    }

    public String getServiceProviderCode() {
        return serviceProviderCode;
    }

    public void setServiceProviderCode(String serviceProviderCode) {
        this.serviceProviderCode = serviceProviderCode;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public void setNextUrl(String nextUrl) {
        this.nextUrl = nextUrl;
    }
}
