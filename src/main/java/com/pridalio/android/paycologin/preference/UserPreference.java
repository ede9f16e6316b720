package com.pridalio.android.paycologin.preference;

import android.content.Context;

/**
 * User 정보 preference class.
 */
public class UserPreference extends BaseSharedPreference {
    
    public static final String PREFERENCE_KEY = "com.pridalio.android.paycologin";

    /**
     * Created on first get(); the synchronized accessor keeps a single instance across threads.
     */
    private static UserPreference userPreference = null;
    
    private static final String ACCESS_TOKEN  = "access_token";
    private static final String ID            = "id";
    private static final String VERSION       = "version";
    private static final String EXTRA_INFO    = "extra_info";


    /**
     * Get singleton instance.
     * @return instance
     */
    public static synchronized UserPreference get() {
        if (userPreference == null) {
            userPreference = new UserPreference();
        }
        
        return userPreference;
    }
    
    /**
     * With encryption on, every value is stored as an encoded string, so numbers come back as text
     * and are parsed by the typed getters.
     */
    private UserPreference() {
        super();
        
        // Encrypt preference values
        setEncrypt(true);
    }

    /**
     * Fixed file name; the constructor-set prefName field is never used for this class.
     */
    @Override
    public String getPrefName() {
        return PREFERENCE_KEY;
    }
    
    @Override
    public int getPrefMode() {
        return Context.MODE_PRIVATE;
    }
    
    /**
     * Login 된 접근 토큰을 반환한다.
     * @return access token
     */
    public String getAccessToken() {
        return getString(ACCESS_TOKEN, "");
    }
    
    /**
     * Login 된 접근 토큰을 설정한다.
     * @param accessToken access token
     */
    public void setAccessToken(String accessToken) {
        put(ACCESS_TOKEN, accessToken);
    }
    
    /**
     * Login 된 id 를 반환한다.
     * @return id
     */
    public String getId() {
        return getString(ID, "");
    }
    
    /**
     * Login 된 id 를 설정한다.
     * @param id id
     */
    public void setId(String id) {
        put(ID, id);
    }
    
    public String getVersion() {
        // Used when no version is stored; the same literal appears in the API user agent.
        return getString(VERSION, "1.5.17");
    }
    
    public void setVersion(String version) {
        put(VERSION, version);
    }

    public String getExtraInfo() {
        return getString(EXTRA_INFO, "");
    }

    public void setExtraInfo(String extraInfo) {
        put(EXTRA_INFO, extraInfo);
    }

}
