package com.alipay.iot.bpaas.api.utils;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Compares dotted versions part by part as numbers, e.g. "3.0.10" > "3.0.9". A missing part
     * counts as 0 and only the leading digits of a part count ("3.0.1-beta" is "3.0.1").
     *
     * @return negative, zero or positive as v1 is lower than, equal to or higher than v2
     */
    public static int compareVersion(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        int n = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < n; i++) {
            long p1 = i < parts1.length ? leadingNumber(parts1[i]) : 0;
            long p2 = i < parts2.length ? leadingNumber(parts2[i]) : 0;
            if (p1 != p2) {
                return p1 < p2 ? -1 : 1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        long value = 0;
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (c < '0' || c > '9') {
                break;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }
}
