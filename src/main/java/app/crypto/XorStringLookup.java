/*
 * Provides a random key from 1 to 75 and a reversible per-char XOR that takes its key first.
 */
package app.crypto;

import java.util.Random;

public abstract class XorStringLookup {
    public static int randomKey() {
        Random r = new Random();
        return r.nextInt(75) + 1;
    }

    /**
     * Char n is XORed with (xorKey + n) & 95, so applying it twice with one key gives back value;
     * the result is interned.
     */
    public static String decode(int xorKey, String value) {
        int key = xorKey;
        char[] out = value.toCharArray();
        int len = out.length;
        int pos = 0;
        while (true) {
            int i = pos;
            pos++;
            if (i != len) {
                int ch = out[i];
                out[i] = (char) (ch ^ (95 & key));
                key++;
            } else {
                return String.valueOf(out, 0, len).intern();
            }
        }
    }
}
