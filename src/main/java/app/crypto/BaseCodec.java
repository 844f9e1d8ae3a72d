/*
 * Base class for block codecs that collect their output in a growable byte buffer held by a
 * per-run CodecContext. Subclasses supply the abstract encode step and the alphabet test. Callers
 * drain results with available and readResults, which advance readPos and drop the buffer once it
 * is empty. decodeBytes chains these steps: it feeds the whole input, calls encode again with
 * length -1, and copies out everything produced. Line length and the strictness policy are fixed
 * at construction.
 */
package app.crypto;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.codec.CodecPolicy;

public abstract class BaseCodec {
    public static final byte[] CHUNK_SEPARATOR = {13, 10};
    public static final CodecPolicy DEFAULT_MODE = CodecPolicy.LENIENT;
    public final byte PAD = 61;
    private final int encodedBlockSize;
    public final int lineLength;
    private final CodecPolicy mode;
    private final int unencodedBlockSize;
    private final int lineSeparatorLength;
    /**
     * Byte that containsAlphabetOrPad accepts alongside the alphabet.
     */
    public final byte terminator;

    /**
     * Mutable state for one run. readResults consumes from readPos up to pos, so pos minus readPos
     * is what is still unread; decodeBytes makes a fresh context for each call.
     */
    static class CodecContext {
        public byte[] buffer;
        public int currentLinePos;
        public boolean eof;
        public int bitWorkArea;
        public long longBitWorkArea;
        public int modulus;
        public int pos;
        public int readPos;

        public CodecContext() {
        }

        @Override
        public String toString() {
            // Passes the class name and every field, the buffer rendered by Arrays.toString, to
            // String.format to build one debug string.
            int k = XorStringLookup.randomKey();
            return String.format(XorStringLookup.decode(67, k * 2 % k != 0 ? XorStringLookup.decode(100, "") : ""), getClass().getSimpleName(), Arrays.toString(this.buffer), Integer.valueOf(this.currentLinePos), Boolean.valueOf(this.eof), Integer.valueOf(this.bitWorkArea), Long.valueOf(this.longBitWorkArea), Integer.valueOf(this.modulus), Integer.valueOf(this.pos), Integer.valueOf(this.readPos));
        }
    }

    /**
     * Smallest buffer that ensureBufferSize allocates when a context has none yet.
     */
    public int getDefaultBufferSize() {
        return 8192;
    }

    /**
     * decodeBytes calls this once with the whole input and then once more with length -1.
     */
    public abstract void encode(byte[] input, int offset, int length, CodecContext context);

    public abstract boolean isInAlphabet(byte b);

    public BaseCodec(int unencodedBlockSize, int encodedBlockSize, int lineLength, int chunkSeparatorLength, byte terminator, CodecPolicy mode) {
        this.unencodedBlockSize = unencodedBlockSize;
        this.encodedBlockSize = encodedBlockSize;
        // Line length is rounded down to a whole number of encoded blocks, and is 0 when either
        // length is not positive; for example, 77 with 4-byte blocks gives 76.
        this.lineLength = (lineLength <= 0 || chunkSeparatorLength <= 0) ? 0 : (lineLength / encodedBlockSize) * encodedBlockSize;
        this.lineSeparatorLength = chunkSeparatorLength;
        this.terminator = terminator;
        int k = XorStringDecoder.randomKey();
        // A null policy fails here with NullPointerException instead of surfacing later.
        Objects.requireNonNull(mode, XorStringDecoder.decode(k * 5 % k == 0 ? "" : XorStringDecoder.decode("", 117), -97));
        this.mode = mode;
    }

    public boolean isStrictMode() {
        return this.mode == CodecPolicy.STRICT;
    }

    /**
     * Returns true on the first byte that equals terminator or passes isInAlphabet; a null or
     * empty array gives false.
     */
    public boolean containsAlphabetOrPad(byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (byte element : arrayOctet) {
            if (this.terminator == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the capacity once doubling would pass 2147483639. A minCapacity that is negative as
     * a signed int raises OutOfMemoryError that quotes it as unsigned; one at or below the limit
     * gets the limit itself; a larger positive one is returned as is.
     */
    private static int checkMaxSize(int newSize) {
        if (newSize < 0) {
            int k = XorStringLookup.randomKey();
            throw new OutOfMemoryError(XorStringLookup.decode(99, k * 4 % k == 0 ? "" : XorStringLookup.decode(52, "")) + (newSize & 4294967295L));
        } else if (newSize <= 2147483639) {
            return 2147483639;
        } else {
            return newSize;
        }
    }

    /**
     * Adding Integer.MIN_VALUE flips the sign bit, so the signed compare then orders values as
     * unsigned, and a doubled capacity that overflowed to a negative number counts as larger than
     * any positive one.
     */
    private static int compareUnsigned(int x, int y) {
        return Integer.compare(x + Integer.MIN_VALUE, y + Integer.MIN_VALUE);
    }

    /**
     * Doubles the buffer, or uses minCapacity if that is larger, and copies the old bytes to the
     * same indexes so pos and readPos stay valid; for example, length 8192 with minCapacity 8300
     * gives 16384.
     */
    private static byte[] growBuffer(CodecContext context, int minCapacity) {
        int newCapacity = context.buffer.length << 1;
        if (compareUnsigned(newCapacity, minCapacity) < 0) {
            newCapacity = minCapacity;
        }
        if (compareUnsigned(newCapacity, 2147483639) > 0) {
            newCapacity = checkMaxSize(minCapacity);
        }
        byte[] b = new byte[newCapacity];
        System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
        context.buffer = b;
        return b;
    }

    /**
     * Makes room for size more bytes after pos and returns the buffer to write into. A missing
     * buffer is created at the larger of size and the default, with both positions reset. An
     * existing one grows only when pos + size passes its end; for example, pos 8000 and size 300
     * on an 8192-byte buffer gives 108 > 0, so it grows.
     */
    public byte[] ensureBufferSize(int size, CodecContext context) {
        byte[] buffer = context.buffer;
        if (buffer == null) {
            context.buffer = new byte[Math.max(size, getDefaultBufferSize())];
            context.pos = 0;
            context.readPos = 0;
        } else if ((context.pos + size) - buffer.length > 0) {
            return growBuffer(context, context.pos + size);
        }
        return context.buffer;
    }

    /**
     * Unread bytes produced so far; 0 before any buffer exists or after readResults has drained it
     * and dropped it.
     */
    public final int available(CodecContext context) {
        if (context.buffer != null) {
            return context.pos - context.readPos;
        }
        return 0;
    }

    /**
     * Copies up to bAvail unread bytes into b at bPos and returns the count. Once readPos reaches
     * pos the buffer is set to null, so the next ensureBufferSize starts fresh at position 0. With
     * no buffer it returns -1 if eof is set, else 0.
     */
    public final int readResults(byte[] b, int bPos, int bAvail, CodecContext context) {
        if (context.buffer != null) {
            int len = Math.min(available(context), bAvail);
            System.arraycopy(context.buffer, context.readPos, b, bPos, len);
            context.readPos += len;
            if (context.readPos >= context.pos) {
                context.buffer = null;
            }
            return len;
        }
        return context.eof ? -1 : 0;
    }

    /**
     * Turns the string into UTF-8 bytes for decodeBytes; a null string yields null.
     */
    public byte[] decode(String pArray) {
        return decodeBytes(Utf8Util.encodeUtf8(pArray));
    }

    /**
     * Null or empty input is returned as is. Otherwise a fresh context receives the whole array
     * through encode, then a second call with length -1; the result array is sized to context.pos,
     * and readResults fills it.
     */
    public byte[] decodeBytes(byte[] pArray) {
        if (pArray == null || pArray.length == 0) {
            return pArray;
        }
        CodecContext context = new CodecContext();
        encode(pArray, 0, pArray.length, context);
        encode(pArray, 0, -1, context);
        byte[] buf = new byte[context.pos];
        readResults(buf, 0, buf.length, context);
        return buf;
    }
}
