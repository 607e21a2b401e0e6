package com.alipay.iot.util;

public class SystemTools {

    /**
     * Compares two dotted versions part by part as numbers, like compareTo: below 0 when a is
     * older than b, 0 when equal, above 0 when newer. "4.2.0.1" is newer than "4.2.0", and "4.0"
     * equals "4.0.0". A missing part counts as 0, and so does a part that does not start with a
     * digit, so null, "" and "NULL" are older than any real version.
     */
    public static int versionCompare(String a, String b) {
        String[] partsA = a == null ? new String[0] : a.split("\\.");
        String[] partsB = b == null ? new String[0] : b.split("\\.");
        int count = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < count; i++) {
            long partA = i < partsA.length ? partNumber(partsA[i]) : 0;
            long partB = i < partsB.length ? partNumber(partsB[i]) : 0;
            if (partA != partB) {
                return partA < partB ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * The leading digits of a part: "12" gives 12, "3-beta" gives 3, "NULL" gives 0.
     */
    private static long partNumber(String part) {
        long number = 0;
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (c < '0' || c > '9') {
                break;
            }
            number = number * 10 + (c - '0');
        }
        return number;
    }
}
