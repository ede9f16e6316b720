/*
 * Robolectric tests of the login SDK's process-wide state: manager initialization and its guards,
 * encrypted storage of login data, BaseSharedPreference batching and caching, and the
 * version-dependent callback codes. setUp nulls two static singletons by reflection so that each
 * case starts uninitialized. Cases that read the preference XML first call QueuedWork.waitToFinish
 * so that pending apply() writes have reached disk.
 */
package com.pridalio.android.paycologin;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.QueuedWork;
import android.content.Context;

import com.pridalio.android.paycologin.auth.AuthCallbackRequestCodeOffset;
import com.pridalio.android.paycologin.auth.AuthCallbackResultCodeOffset;
import com.pridalio.android.paycologin.auth.PaycoLoginConfig;
import com.pridalio.android.paycologin.auth.PaycoLoginInstance;
import com.pridalio.android.paycologin.preference.BaseSharedPreference;
import com.pridalio.android.paycologin.preference.UserPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PaycoLoginSdkStateTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The SDK keeps process-wide singletons; a fresh process is what each case starts from.
        reset(PaycoLoginManager.class, "paycoLoginManager");
        reset(UserPreference.class, "userPreference");
    }

    /**
     * Sets a static field to null; a mistyped field name makes getDeclaredField throw and fails
     * setUp for every case.
     */
    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // A null target is accepted here only because the field is static.
        f.set(null, null);
    }

    /**
     * All values are fixed except the client id, so a case can tell which of two init calls took
     * effect.
     */
    private static PaycoLoginManagerConfiguration config(String clientId) {
        return new PaycoLoginManagerConfiguration.Builder().setServiceProviderCode("FRIENDS")
                .setClientId(clientId).setClientSecret("secret").setAppName("Portal Hybrid Push")
                .setEnvType(EnvType.REAL).setDebug(false).build();
    }

    @Test
    public void initKeepsFirstConfigurationAndCallsNeedIt() {
        // Before init, each guarded call throws IllegalStateException, and a null configuration
        // throws IllegalArgumentException without initializing anything.
        PaycoLoginManager manager = PaycoLoginManager.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(manager.isInitialized());
        assertThrows(IllegalArgumentException.class, () -> manager.init(context, null));
        assertFalse(manager.isInitialized());
        assertThrows(IllegalStateException.class, manager::getPaycoLoginManagerConfiguration);
        assertThrows(IllegalStateException.class, () -> manager.login(activity, null));
        assertThrows(IllegalStateException.class, () -> manager.logout(null));
        assertThrows(IllegalStateException.class, () -> manager.getMemberProfile("t", null));
        assertThrows(IllegalStateException.class, PaycoLoginConfig::getClientId);

        // Init runs twice, and the second call with "client-2" is ignored, as the client id check
        // below shows.
        manager.init(activity, config("client-1"));
        manager.init(activity, config("client-2"));
        assertTrue(manager.isInitialized());
        // Init was given an activity, yet the stored context is the application itself, so the SDK
        // does not hold on to the activity.
        assertSame(context, PaycoLoginInstance.getInstance().getAppContext());
        assertEquals("client-1", PaycoLoginConfig.getClientId());
        assertEquals("FRIENDS", PaycoLoginConfig.getServiceProviderCode());
        assertEquals("Portal Hybrid Push", PaycoLoginConfig.getAppName());
        assertEquals(EnvType.REAL, PaycoLoginConfig.getEnvType());
        // The configuration sets no language, and the code read back is "ko".
        assertEquals("ko", PaycoLoginConfig.getLangType().getCode());
        // No Custom Tabs browser on the device: the in-app redirect is used.
        assertFalse(PaycoLoginConfig.isCustomTabsUsable());
        assertEquals("https://payco/agreement/appCallback", PaycoLoginConfig.getTermsRedirectUri());
    }

    @Test
    public void loginDataIsStoredEncryptedAndDeleted() throws Exception {
        PaycoLoginManager.getInstance().init(context, config("client-1"));
        String token = "AT-plain-token-0123456789";
        PaycoLoginInstance.getInstance().setLoginData(token, 3600L, "member01");
        PaycoLoginInstance.getInstance().setExtraInfo("{\"k\":\"v\"}");
        // Flushes apply() writes so that the XML file exists before it is read.
        QueuedWork.waitToFinish();

        // Android keeps a preferences file at dataDir/shared_prefs/<name>.xml.
        File xml = new File(context.getDataDir(), "shared_prefs/" + UserPreference.PREFERENCE_KEY + ".xml");
        String stored = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        // The key name is stored in plain text while the values are not: "3600" and "member01" are
        // absent from the file.
        assertTrue(stored.contains("access_token"));
        assertFalse(stored.contains(token));
        assertFalse(stored.contains("member01"));
        assertFalse(stored.contains("3600"));

        // A new preference object reads the file back and decrypts it.
        reset(UserPreference.class, "userPreference");
        assertTrue(PaycoLoginInstance.getInstance().isLogin());
        assertEquals(token, PaycoLoginManager.getInstance().getAccessToken());
        assertEquals(3600L, PaycoLoginInstance.getInstance().getExpiresIn());
        assertEquals("member01", UserPreference.get().getId());
        assertEquals("{\"k\":\"v\"}", PaycoLoginInstance.getInstance().getExtraInfo());

        // Deleting empties the whole preferences file; afterwards the token reads back as "" and
        // the lifetime as 0.
        PaycoLoginInstance.getInstance().deleteLoginPreference();
        QueuedWork.waitToFinish();
        assertFalse(PaycoLoginInstance.getInstance().isLogin());
        assertEquals("", PaycoLoginManager.getInstance().getAccessToken());
        assertEquals(0L, PaycoLoginInstance.getInstance().getExpiresIn());
        assertTrue(context.getSharedPreferences(UserPreference.PREFERENCE_KEY, 0).getAll().isEmpty());
    }

    @Test
    public void preferenceCommitsEncryptedReadsStoredTypesAndForgetsRemovals() {
        PaycoLoginManager.getInstance().init(context, config("client-1"));
        // A batch committed later is encrypted as a direct write is.
        BaseSharedPreference batch = new BaseSharedPreference("batch", Context.MODE_PRIVATE);
        // With autoCommit off, put only buffers the value; commit writes it, still encrypted, as
        // the raw read on the next lines shows.
        batch.setEncrypt(true);
        batch.setAutoCommit(false);
        batch.put("id", "member01");
        batch.commit();
        assertNotEquals("member01", context.getSharedPreferences("batch", 0).getString("id", null));
        // The preference object returns the decrypted value while the raw file holds something
        // else.
        assertEquals("member01", batch.getString("id", ""));
        // A removed key is gone from the cache too.
        assertTrue(batch.removeValue("id"));
        assertEquals("", batch.getString("id", ""));

        // Without the cache, what put() stored is read back by the other getters.
        BaseSharedPreference plain = new BaseSharedPreference("plain", Context.MODE_PRIVATE);
        // With the cache bypassed, reads go to the file, so the checks below exercise the stored
        // types.
        plain.setIgnoreDataMap(true);
        plain.put("rate", Double.valueOf(1.25));
        plain.put("count", 3);
        assertEquals(1.25, plain.getDouble("rate", 0), 0);
        // An int stored by put comes back from getString as "3".
        assertEquals("3", plain.getString("count", ""));
        assertEquals("none", plain.getString("absent", "none"));
    }

    @Test
    public void callbackCodesFollowSdkVersionOrdering() {
        // Up to and including 1.0.2 the old codes; numeric ordering, missing parts read as 0.
        String[] old = {"", null, "1.0.2", "1.0.2.0", "1.0", "1.0.1", "0.9.99"};
        String[] newer = {"1.0.3", "1.0.10", "1.1", "2", "1.5.17"};
        for (String v : old) {
            assertEquals(v, 100, AuthCallbackRequestCodeOffset.LOGIN.toRequestCode(v));
            assertEquals(v, 1000, AuthCallbackRequestCodeOffset.ONETIME.toRequestCode(v));
            assertEquals(v, 201, AuthCallbackResultCodeOffset.LOGIN_FAIL.toResultCode(v));
            assertEquals(v, 2003, AuthCallbackResultCodeOffset.ENV_MATCH_FAIL.toResultCode(v));
        }
        for (String v : newer) {
            // Every version above 1.0.2 yields the same four codes, whatever its size, from
            // "1.0.3" to "2".
            assertEquals(v, 41750, AuthCallbackRequestCodeOffset.LOGIN.toRequestCode(v));
            assertEquals(v, 41754, AuthCallbackRequestCodeOffset.ONETIME.toRequestCode(v));
            assertEquals(v, 49943, AuthCallbackResultCodeOffset.LOGIN_FAIL.toResultCode(v));
            assertEquals(v, 49951, AuthCallbackResultCodeOffset.ENV_MATCH_FAIL.toResultCode(v));
        }
    }
}
