/*
 * Hands out fresh random byte arrays of any requested length from one SecureRandom per instance.
 */
package app.ui2;

import java.security.SecureRandom;

public class RandomBytes {

    SecureRandom random;

    {
        random = new SecureRandom();
    }

    public byte[] randomBytes(final int length) {
        final byte[] randomBytes = new byte[length];
        random.nextBytes(randomBytes);
        return randomBytes;
    }

}
