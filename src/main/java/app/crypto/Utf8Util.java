/*
 * Converts between String and UTF-8 bytes in both directions, with null passed through as null;
 * encodeUtf8 on bytes builds a String and on a String returns bytes.
 */
package app.crypto;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class Utf8Util {
    public static String encodeUtf8(byte[] bytes) {
        return newString(bytes, StandardCharsets.UTF_8);
    }

    private static String newString(byte[] bytes, Charset charset) {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, charset);
    }

    public static byte[] encodeUtf8(String string) {
        return getBytes(string, StandardCharsets.UTF_8);
    }

    private static byte[] getBytes(String string, Charset charset) {
        if (string == null) {
            return null;
        }
        return string.getBytes(charset);
    }
}
