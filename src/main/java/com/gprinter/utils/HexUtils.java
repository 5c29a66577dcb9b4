package com.gprinter.utils;

public class HexUtils {

    /**
     * @return the bytes as upper-case hex pairs split by spaces, such as "1B 40"
     */
    public static String byte2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
