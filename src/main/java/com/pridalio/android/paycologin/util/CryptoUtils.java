/*
 * Encrypts and decrypts preference strings with AES-GCM under one key per install. encode draws a
 * fresh 12-byte random IV, encrypts the UTF-8 bytes, and puts the IV in front of the ciphertext
 * and tag before Base64 encoding; decode splits that same layout back apart. getKey loads or
 * creates the key in its own preferences file on first use and caches it in a static field. It
 * therefore needs PaycoLoginInstance.init to have set the application context before the first
 * encode or decode.
 */
package com.pridalio.android.paycologin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pridalio.android.paycologin.auth.PaycoLoginInstance;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * preference 값 암호화. AES-256/GCM, 설치마다 한 번 만들어 보관하는 키를 쓴다.
 * 암호문은 Base64(IV 12 byte + 암호문과 인증 tag) 이다.
 */
public class CryptoUtils {
    private static final String KEY_PREFERENCE = "com.pridalio.android.paycologin.key";
    private static final String KEY_NAME = "preference_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag makes each ciphertext 16 bytes longer than its plaintext. For example, 5
     * plaintext bytes become 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
     */
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Set once by getKey, and read and written only inside that synchronized method.
     */
    private static SecretKey secretKey;

    private CryptoUtils() {
    }

    /**
     * 평문을 암호화한다.
     *
     * @param plain 평문
     * @return Base64 암호문
     */
    public static String encode(String plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // GCM must not reuse an IV with the same key, so each call draws a new one; as a result
        // the same plaintext encodes to different text every time.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * {@link #encode} 로 만든 암호문을 복호화한다.
     *
     * @param encoded Base64 암호문
     * @return 평문
     * @throws GeneralSecurityException 다른 키로 암호화되었거나 변조된 값
     */
    public static String decode(String encoded) throws GeneralSecurityException {
        // Malformed Base64 throws IllegalArgumentException here, not GeneralSecurityException, so
        // callers that catch only the declared exception will not catch it.
        byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
        // A value of 12 bytes or fewer has no room for any ciphertext and is rejected up front.
        // Longer inputs without a valid tag fail in doFinal instead.
        if (in.length <= IV_LENGTH) {
            throw new GeneralSecurityException("encoded value is too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
        // doFinal checks the tag before returning anything, so a different key or any altered byte
        // throws AEADBadTagException.
        byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * 설치별 키. 처음 쓸 때 만들어 별도 preference 파일에 보관한다.
     */
    private static synchronized SecretKey getKey() throws GeneralSecurityException {
        if (secretKey != null) {
            return secretKey;
        }
        Context context = PaycoLoginInstance.getInstance().getAppContext();
        SharedPreferences pref = context.getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE);
        String stored = pref.getString(KEY_NAME, null);
        if (stored != null) {
            secretKey = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        } else {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, RANDOM);
            secretKey = generator.generateKey();
            // commit writes to disk synchronously, so the key is saved before any value encrypted
            // with it can be stored. Without the saved key, values encrypted earlier could not be
            // decoded after a restart.
            pref.edit().putString(KEY_NAME, Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP)).commit();
        }
        return secretKey;
    }
}
