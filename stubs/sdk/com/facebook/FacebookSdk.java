// Stand-in for the Facebook SDK's FacebookSdk (com.facebook): the app id and client token, set
// before fullyInitialize; LoginManager needs the SDK initialized.
package com.facebook;

public final class FacebookSdk {
    private static String applicationId;
    private static String clientToken;
    private static boolean initialized;

    private FacebookSdk() {
    }

    public static synchronized void setApplicationId(String value) {
        applicationId = value;
    }

    public static synchronized void setClientToken(String value) {
        clientToken = value;
    }

    public static synchronized void fullyInitialize() {
        if (applicationId == null || clientToken == null) {
            throw new FacebookException("An app id and a client token must be set first.");
        }
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
