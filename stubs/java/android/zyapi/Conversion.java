/*
 * Stand-in for the handheld maker's android.zyapi.Conversion, which no registry serves.
 */
package android.zyapi;

public class Conversion {

    /** Two uppercase hex digits for each byte. */
    public static String[] BytesHexArry(byte[] bytes) {
        String[] hex = new String[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            hex[i] = String.format("%02X", bytes[i] & 0xFF);
        }
        return hex;
    }
}
