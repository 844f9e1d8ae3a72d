/*
 * Hands the source to DecryptingInputStream.wrap with both extra arguments null, so the result is
 * whatever that wrapper returns when given no key.
 */
package streams;

import java.io.InputStream;

import app.crypto.DecryptingInputStream;

/**
 * Wraps an opened asset stream for reading. It holds no key of its own: a plain stream comes back
 * buffered and unchanged.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    public static InputStream wrap(InputStream source) {
        return DecryptingInputStream.wrap(source, null, null);
    }
}
