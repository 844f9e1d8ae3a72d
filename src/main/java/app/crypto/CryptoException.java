/*
 * A checked exception for cipher failures, built from a message, a cause, or both.
 */
package app.crypto;

/**
 * A failure of the asset cipher. It is checked, but CipherWrapper throws it without declaring it.
 */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
