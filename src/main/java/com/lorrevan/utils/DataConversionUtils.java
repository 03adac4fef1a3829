/*
 * Static helpers that move between bytes, hex text and characters, plus an XOR fold over a byte
 * array. LFManager combines them to check frame checksums.
 */
package com.lorrevan.utils;

public class DataConversionUtils {

    /**
     * Folds every byte with XOR, so {0x12, 0x34} gives 0x26. An empty array throws.
     */
    public static byte getXor(byte[] dataBytes) {
        byte xor = dataBytes[0];
        for (int i = 1; i < dataBytes.length; i++) {
            xor ^= dataBytes[i];
        }
        return xor;
    }

    /**
     * 16进制表示的字符串转换为字节数组
     */
    public static byte[] hexToByteArray(String hexString) {
        // Odd-length input gets a leading "0", so "abc" becomes {0x0a, 0xbc}. Any non-hex
        // character throws NumberFormatException.
        int len = hexString.length();
        byte[] bytes;
        if (len % 2 == 1) {
            bytes = new byte[(len + 1) / 2];
            hexString = "0" + hexString;
            len++;
        } else {
            bytes = new byte[len / 2];
        }
        int j = 0;
        for (int i = 0; i < len; i = i + 2) {
            bytes[j++] = (byte) (Integer.parseInt(hexString.substring(i, i + 2), 16)
                    & 0xFF);
        }
        return bytes;
    }

    /**
     * Always two lowercase digits, so 0x0A gives "0a".
     */
    public static String byteToHex(byte b) {
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() < 2) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * 将16进制转换为字符串
     */
    public static String convertHexToString(String hexString) {
        StringBuilder sb = new StringBuilder();
        if (hexString == null) {
            return null;
        }
        // Each hex pair becomes one character, so "3236" gives "26". A trailing odd digit is
        // ignored.
        for (int i = 0; i < hexString.length() - 1; i += 2) {
            //形成一个字节的字符串，类似FF
            String output = hexString.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            //ASCII表中的数字对应的是字符值，强制转型为char型
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    /**
     * bytes转换成hex
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input returns null, not an empty string. Output is lowercase with two
        // digits per byte.
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
