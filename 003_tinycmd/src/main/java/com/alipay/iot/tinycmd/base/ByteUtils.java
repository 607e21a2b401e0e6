package com.alipay.iot.tinycmd.base;

/**
 * Byte helpers of the frame protocol.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Formats bytes as upper-case hex pairs, e.g. {0xdf, 0x20} gives "DF20".
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * The four bytes of an int, big-endian, so 256 gives 00 00 01 00.
     */
    public static byte[] getBytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8),
                (byte) value};
    }
}
