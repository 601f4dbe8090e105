/*
 * Converts between byte arrays and uppercase hex strings and computes a one-byte additive checksum
 * over a hex string.
 */
package com.actions.voicebletest.ble;

public class BLEServieTool {
    /**
     * byte转hex
     *
     * @param bytes byte[]
     * @return hex
     */
    public static String byteToHexString(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer(bytes.length);
        String temp;
        for (int i = 0; i < bytes.length; i++) {
            // Masking gives 0 to 255 instead of a negative int, so byte -13 becomes f3.
            temp = Integer.toHexString(0xFF & bytes[i]);

            // Pads single digits, so 0x0C becomes 0C.
            if (temp.length() < 2)
                stringBuffer.append(0);
            stringBuffer.append(temp.toUpperCase());
        }
        return stringBuffer.toString();
    }

    /**
     * hex转byte
     */
    public static byte[] hexStringToBytes(String hexStr) {
        if (hexStr == null || hexStr.equals("")) {
            return null;
        }
        hexStr = hexStr.toUpperCase();
        // An odd trailing character is ignored.
        int length = hexStr.length() / 2;
        char[] hexChars = hexStr.toCharArray();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int position = i * 2;
            bytes[i] = (byte) (charToByte(hexChars[position]) << 4 | charToByte(hexChars[position + 1]));
        }
        return bytes;
    }

    private static byte charToByte(char c) {
        String base = "0123456789ABCDEF";
        // Any character outside 0-9 and A-F maps to -1.
        return (byte) base.indexOf(c);
    }

    /**
     * Sums each two-digit pair as a byte and keeps the low 8 bits: for 0102FF, 1 + 2 + 255 = 258,
     * which gives 2. The loop exits only when i + 2 equals the length, so input must be non-empty
     * and of even length.
     */
    public static int calcCrc8(String s) {
        int crc = 0;
        for (int i = 0; ; i = i + 2) {
            crc = crc + Integer.parseInt(s.substring(i, i + 2), 16);
            if (i + 2 == s.length()) {
                break;
            }
        }
        crc = crc % 256;
        return crc;
    }
}
