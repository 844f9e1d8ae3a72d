/*
 * Wraps one javax.crypto Cipher and a key built from Base64 text, turning JCE failures into
 * CryptoException with the cause attached. The constructor takes the key's algorithm from the
 * transformation text. initDecrypt must run before update and doFinal, and both of those write
 * into caller arrays at a given offset. The static helpers serve the header that
 * DecryptingInputStream checks: a shuffled 4-byte int, a flag-terminated length scan and a
 * 31-based hash.
 */
package app.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class CipherWrapper {
    private final Cipher cipher;
    private final Base64 keyDecoder;
    private final SecretKey key;

    /**
     * The algorithm name is taken first, so a transformation without a slash fails before any
     * Cipher lookup. The Base64 key text is decoded to raw bytes for a SecretKeySpec of that
     * algorithm. Each failure becomes a CryptoException carrying its cause, which the outer catch
     * passes on unchanged.
     */
    public CipherWrapper(String transformation, String key) {
        try {
            String algo;
            try {
                algo = algorithmName(transformation);
            } catch (IllegalArgumentException e) {
                throw new CryptoException(e);
            }
            try {
                this.cipher = Cipher.getInstance(transformation);
                this.keyDecoder = new Base64();
                try {
                    byte[] keyBytes = this.keyDecoder.decode(key);
                    this.key = new SecretKeySpec(keyBytes, algo);
                } catch (Exception e2) {
                    int k = XorStringLookup.randomKey();
                    throw new CryptoException(XorStringLookup.decode(899, k * 5 % k == 0 ? "" : XorStringDecoder.decode("", 51)), e2);
                }
            } catch (NoSuchAlgorithmException e3) {
                int k = XorStringLookup.randomKey();
                throw new CryptoException((XorStringLookup.decode(1595, k * 2 % k != 0 ? XorStringDecoder.decode("", 124) : "") + transformation), e3);
            } catch (NoSuchPaddingException e4) {
                int k = XorStringLookup.randomKey();
                throw new CryptoException(XorStringLookup.decode(41, k * 5 % k != 0 ? XorStringLookup.decode(50, "") : "") + transformation, e4);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Block length in bytes as reported by the cipher; DecryptingInputStream accepts only 16.
     */
    public final int getBlockSize() {
        return this.cipher.getBlockSize();
    }

    /**
     * Feeds input to the cipher, writes output at outOffset and returns how many bytes were
     * stored; the cipher may hold back part of a block until more input arrives or doFinal runs.
     * An out array that is too small becomes CryptoException.
     */
    public final int update(byte[] in, int inOffset, int byteCountToEncrypt, byte[] out, int outOffset) {
        try {
            try {
                return this.cipher.update(in, inOffset, byteCountToEncrypt, out, outOffset);
            } catch (ShortBufferException e) {
                int k = XorStringDecoder.randomKey();
                throw new CryptoException(XorStringDecoder.decode(k * 4 % k != 0 ? XorStringLookup.decode(92, "") : "", 1927), e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Processes the last input and completes the operation, padding included. Bad padding, an
     * input length that does not fit the block size, and an output array that is too small each
     * become a distinct CryptoException.
     */
    public final int doFinal(byte[] in, int inOffset, int byteCountToEncrypt, byte[] out, int outOffset) {
        try {
            try {
                return this.cipher.doFinal(in, inOffset, byteCountToEncrypt, out, outOffset);
            } catch (BadPaddingException e) {
                int k = XorStringDecoder.randomKey();
                throw new CryptoException(XorStringDecoder.decode(k * 5 % k == 0 ? "" : XorStringDecoder.decode("", 34), 6), e);
            } catch (IllegalBlockSizeException e2) {
                int k = XorStringDecoder.randomKey();
                throw new CryptoException(XorStringDecoder.decode(k * 4 % k == 0 ? "" : XorStringLookup.decode(33, ""), 173), e2);
            } catch (ShortBufferException e3) {
                int k = XorStringDecoder.randomKey();
                throw new CryptoException(XorStringDecoder.decode(k * 3 % k == 0 ? "" : XorStringLookup.decode(113, ""), -68), e3);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Takes exactly one block of IV starting at ivOffset and puts the cipher into decrypt mode (2
     * is Cipher.DECRYPT_MODE) with the stored key; it must be called before update or doFinal.
     */
    public final void initDecrypt(byte[] iv, int ivOffset) {
        try {
            try {
                IvParameterSpec ivSpec = new IvParameterSpec(iv, ivOffset, this.cipher.getBlockSize());
                this.cipher.init(2, this.key, ivSpec);
            } catch (InvalidKeyException e) {
                int k = XorStringLookup.randomKey();
                throw new CryptoException(XorStringLookup.decode(140, k * 3 % k != 0 ? XorStringLookup.decode(8, "") : ""), e);
            } catch (Exception e2) {
                int k = XorStringLookup.randomKey();
                throw new CryptoException(XorStringLookup.decode(-39, k * 4 % k == 0 ? "" : XorStringLookup.decode(43, "")), e2);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds an int from the bytes at offset+1, offset+3, offset and offset+2, highest first. The
     * masks strip sign extension so the parts never overlap and adding them equals OR-ing them;
     * for example, bytes 01 02 03 04 give 0x02040103.
     */
    public static int readInt(byte[] data, int offset) {
        return (-16777216 & (data[offset + 1] << 24)) + ((data[offset + 3] << 16) & 16711680) + ((data[offset] << 8) & 65280) + (data[offset + 2] & 255);
    }

    /**
     * Runs a polynomial hash with multiplier 31 from a fixed seed over the first range and then
     * the second, as one sequence; bytes count as signed, overflow wraps, and an empty range
     * leaves the value unchanged.
     */
    public static int hashBytes(byte[] data1, int offset1, int length1, byte[] data2, int offset2, int length2) {
        int result = 1776651266;
        for (int i = offset1; i < offset1 + length1; i++) {
            result = (result * 31) + data1[i];
        }
        for (int i2 = offset2; i2 < offset2 + length2; i2++) {
            result = (result * 31) + data2[i2];
        }
        return result;
    }

    /**
     * Returns the text before the first slash (char 47), so AES/CBC/PKCS5Padding gives AES.
     * Without a slash indexOf returns -1, substring throws, and that becomes
     * IllegalArgumentException.
     */
    public static String algorithmName(String transform) {
        try {
            return transform.substring(0, transform.indexOf(47));
        } catch (Exception e) {
            int k = XorStringDecoder.randomKey();
            throw new IllegalArgumentException(XorStringDecoder.decode(k * 3 % k == 0 ? "" : XorStringDecoder.decode("", 32), 665), e);
        }
    }

    /**
     * Counts bytes from index 4, stopping after the first one with bit 0x20 set, and stops at
     * index offset+4 at the latest. With offset 16, as readHeader passes, it scans indexes 4 to 20
     * and returns 1 to 17, where 17 means no byte in 4 to 19 had the bit.
     */
    public static int findHeaderLength(byte[] data, int offset) {
        int length = 0;
        int end = offset + 0 + 4 + 1;
        for (int i = 0 + 4; i < end; i++) {
            length++;
            if ((data[i] & 32) != 0) {
                break;
            }
        }
        return length;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
