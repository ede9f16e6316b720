/*
 * Holds the one-time code together with the id, client id, client package name and app name that
 * came with it. Each field is set once in the constructor and read through package-private
 * getters, and none is checked for null here.
 */
package com.pridalio.android.paycologin.auth;

/**
 * PAYCO 앱이 로그인 결과로 전달한 1 회성 code 요청 정보.
 */
class OnetimeCodeRequestInfo {
    private final String onetimeCode;
    private final String id;
    private final String clientId;
    private final String clientPackageName;
    private final String appName;

    OnetimeCodeRequestInfo(String onetimeCode, String id, String clientId, String clientPackageName, String appName) {
        this.onetimeCode = onetimeCode;
        this.id = id;
        this.clientId = clientId;
        this.clientPackageName = clientPackageName;
        this.appName = appName;
    }

    String getOnetimeCode() {
        return onetimeCode;
    }

    String getId() {
        return id;
    }

    String getClientId() {
        return clientId;
    }

    String getClientPackageName() {
        return clientPackageName;
    }

    String getAppName() {
        return appName;
    }
}
