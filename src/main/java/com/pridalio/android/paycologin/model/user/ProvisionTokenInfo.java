/*
 * Carries the id, one-time code, provision token and extra info of a provision step, plus the flag
 * that UrlMakeHelper reads to pick the terms page. It is Serializable, so instances can go through
 * Java serialization.
 */
package com.pridalio.android.paycologin.model.user;

import java.io.Serializable;

/**
 * Provision token, onetime code 등의 정보를 담는 클래스.
 */

public class ProvisionTokenInfo implements Serializable {
    /**
     * The string fields start empty rather than null, so their getters return "" until set.
     */
    private String id = "";
    private String onetimeCode = "";
    private String provisionToken = "";
    private String extraInfo = "";
    /**
     * 3rd party 약관 여부. false이면 1st party 약관 URL을 사용한다.
     */
    private boolean is3rdParty = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOnetimeCode() {
        return onetimeCode;
    }

    public void setOnetimeCode(String onetimeCode) {
        this.onetimeCode = onetimeCode;
    }

    public String getProvisionToken() {
        return provisionToken;
    }

    public void setProvisionToken(String provisionToken) {
        this.provisionToken = provisionToken;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Only an explicit call with false switches UrlMakeHelper to getTermsFirstPartyUrl.
     */
    public void set3rdParty(boolean is3rdParty){
        this.is3rdParty = is3rdParty;
    }
    public boolean is3rdParty(){
        return this.is3rdParty;
    }
}
