/*
 * Converts between hex strings and byte arrays for tag memory data.
 */
package com.calvevia.hcpda.utils;

/**
 * HEX 与字节数组互转。
 */
public final class DataConverter {

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    private DataConverter() {
    }

    /** "0A1b" -> {0x0A, 0x1B}；null、奇数长度或非十六进制字符返回 null。 */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit accepts both letter cases and returns -1 for any other character,
            // which the next check turns into a null result.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            // Example: "0A" gives hi 0 and lo 10, so 0x0A; "FF" gives 255, which the byte cast
            // stores as -1.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** 大写 HEX。 */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops sign extension, so byte -1 (0xFF) gives "FF" rather
            // than an out-of-range index.
            sb.append(HEX_DIGITS.charAt((b >> 4) & 0xF)).append(HEX_DIGITS.charAt(b & 0xF));
        }
        return sb.toString();
    }
}
