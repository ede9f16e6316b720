package com.pridalio.android.paycologin.util;

import java.security.SecureRandom;

/**
 * OAuth state 값 생성.
 */
public class AuthStateUtils {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private AuthStateUtils() {
    }

    /**
     * 요청마다 새로 만드는 추측할 수 없는 state (128 bit, 소문자 hex 32 자).
     *
     * @return state
     */
    public static String generateAuthState() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
