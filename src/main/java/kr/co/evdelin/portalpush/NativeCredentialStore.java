/*
 * Keeps a member id and password in private SharedPreferences, each encrypted with an AES/GCM key
 * held in the Android Keystore under a fixed alias. save encrypts both values and writes them.
 * load returns null if either value is absent, and otherwise decrypts both. Any decryption failure
 * wipes the preferences, so the next load also returns null. Each encrypt and decrypt gets its key
 * from getOrCreateSecretKey, which generates the key on first use.
 */
package kr.co.evdelin.portalpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class NativeCredentialStore {
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "portal_push_native_login";
    private static final String PREFERENCES = "portal_push_secure_login";
    private static final String MEMBER_ID = "member_id";
    private static final String PASSWORD = "password";

    private final Context context;

    static final class Credentials {
        final String memberId;
        final String password;

        Credentials(String memberId, String password) {
            this.memberId = memberId;
            this.password = password;
        }
    }

    NativeCredentialStore(Context context) {
        // The application context keeps the store from holding on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Both values must be non-null, since encrypt calls getBytes on them. An encryption error
     * throws before anything is written.
     */
    void save(String memberId, String password) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit()
                .putString(MEMBER_ID, encrypt(memberId))
                .putString(PASSWORD, encrypt(password))
                .apply();
    }

    Credentials load() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String encryptedMemberId = preferences.getString(MEMBER_ID, "");
        String encryptedPassword = preferences.getString(PASSWORD, "");
        // An empty default means the entry is absent. A stored value is never empty because it
        // always contains a colon.
        if (encryptedMemberId.isEmpty() || encryptedPassword.isEmpty()) {
            return null;
        }
        try {
            return new Credentials(decrypt(encryptedMemberId), decrypt(encryptedPassword));
        } catch (Exception error) {
            // A malformed value or a failed GCM tag check removes both entries, not just the bad
            // one.
            clear();
            return null;
        }
    }

    void clear() {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private String encrypt(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider picks a fresh one that getIV reads back, and the same
        // password encrypts differently each time.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // Stored as base64(IV):base64(ciphertext). For example, a 3-byte password plus the 16-byte
        // tag makes 19 bytes, which is 28 base64 characters.
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private String decrypt(String value) throws Exception {
        // The limit of 2 splits only at the first colon.
        String[] parts = value.split(":", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("암호화된 로그인 정보 형식이 올바르지 않습니다.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] initializationVector = Base64.decode(parts[0], Base64.NO_WRAP);
        // The 128-bit tag length matches the tag that encrypt appends.
        cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateSecretKey(),
                new GCMParameterSpec(128, initializationVector)
        );
        // doFinal checks the tag and throws on a mismatch, which load turns into clear.
        byte[] decrypted = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private SecretKey getOrCreateSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        // The AndroidKeyStore must be loaded with a null parameter before any alias lookup.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry)
                    keyStore.getEntry(KEY_ALIAS, null);
            return entry.getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                KEYSTORE_PROVIDER
        );
        // Randomized encryption forbids IVs supplied by the caller when encrypting, which is why
        // encrypt reads the IV from the cipher instead.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }
}
