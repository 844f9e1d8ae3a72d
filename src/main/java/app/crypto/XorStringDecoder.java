/*
 * Provides a random key from 1 to 75, drawn from a new Random, and a reversible per-char XOR with
 * a running key.
 */
package app.crypto;

import java.util.Random;

public abstract class XorStringDecoder {
    public static int randomKey() {
        Random r = new Random();
        return r.nextInt(75) + 1;
    }

    /**
     * Each char is XORed with key & 95, and then the key rises by one; for example, 'A' with start
     * 1 becomes '@'. The same start key restores the input, and the result is interned.
     */
    public static String decode(String msg, int i) {
        int key = i;
        char[] arr = msg.toCharArray();
        int len = arr.length;
        int pos = 0;
        while (true) {
            int index = pos;
            pos++;
            if (index != len) {
                int ch = arr[index];
                arr[index] = (char) (ch ^ (95 & key));
                key++;
            } else {
                return String.valueOf(arr, 0, len).intern();
            }
        }
    }
}
