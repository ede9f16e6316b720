package com.pridalio.android.paycologin.util;

/**
 * 점으로 구분된 버전 이름("1.0.2", "1.5.17").
 * 각 자리를 숫자로 비교하며, 없는 자리는 0 으로 본다("1.0" == "1.0.0", "1.0.10" > "1.0.9").
 */
public class Version implements Comparable<Version> {
    private final int[] parts;

    /**
     * @param version 점으로 구분된 숫자. 숫자가 아닌 자리는 NumberFormatException.
     */
    public Version(String version) {
        String[] tokens = version.trim().split("\\.");
        parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            parts[i] = Integer.parseInt(tokens[i].trim());
        }
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }
}
