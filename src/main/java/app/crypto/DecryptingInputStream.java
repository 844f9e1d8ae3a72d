/*
 * Decrypts a stream that begins with a checksummed header carrying an IV, and passes any stream
 * without such a header through untouched. wrap buffers the source so the header can be peeked,
 * readHeader validates it, and openCipher skips past it and initialises the cipher. The stream
 * then reads the source in chunks of 256 blocks and decrypts them with update or, for the final
 * short chunk, doFinal. It serves plaintext from outBuffer between outPos and outEnd. Every read
 * path refills through fillBuffer, and mark compacts the buffer so that reset can rewind to index
 * 0.
 */
package app.crypto;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecryptingInputStream extends InputStream {
    private boolean closed;
    private final CipherWrapper cipher;
    private boolean endOfInput;
    /**
     * Ciphertext chunk of 256 blocks; a read that does not fill it means the source has ended.
     */
    private final byte[] inBuffer;
    /**
     * Cleared when fillBuffer recycles the buffer from index 0, because the marked bytes are then
     * overwritten.
     */
    private boolean markSet;
    /**
     * Bytes in [outPos, outEnd) are unread and readStart is where the next cipher output lands;
     * mark may replace this array with a larger one.
     */
    private byte[] outBuffer;
    private int outEnd;
    private int outPos;
    private int readStart = 0;
    private final InputStream source;

    @Override // java.io.InputStream
    public synchronized int read() throws IOException {
        int count;
        if (this.outPos >= this.outEnd) {
            try {
                // CryptoException is thrown undeclared by the cipher
                if (false) {
                    throw (CryptoException) null;
                }
                count = fillBuffer();
            } catch (CryptoException e) {
                int k = XorStringDecoder.randomKey();
                throw ((IOException) new IOException(XorStringDecoder.decode(k * 2 % k == 0 ? "" : XorStringLookup.decode(43, ""), 1767)).initCause(e));
            }
        } else {
            count = 1;
        }
        if (count == -1) {
            return -1;
        }
        byte[] bArr = this.outBuffer;
        int i = this.outPos;
        this.outPos = i + 1;
        return bArr[i] & 255;
    }

    @Override // java.io.InputStream
    public synchronized int read(final byte[] buf, final int off, int len) throws IOException {
        // A negative value among off, len, off+len or the room left after them sets the sign bit
        // of the OR, which catches bad ranges and int overflow in one test; for example, off 2 and
        // len 5 on a 6-byte array leave -1 room.
        if ((off | len | (off + len) | (buf.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        try {
            // CryptoException is thrown undeclared by the cipher
            if (false) {
                throw (CryptoException) null;
            }
            // Each chunk is copied from outPos to buf just past the bytes already done; transfer
            // advances outPos afterwards.
            long transferred = transfer(len, new ChunkCallback() {
                @Override // app.crypto.DecryptingInputStream.ChunkCallback
                public void onChunk(int done, int toTransfer) {
                    System.arraycopy(DecryptingInputStream.this.outBuffer, DecryptingInputStream.this.outPos, buf, off + done, toTransfer);
                }
            });
            // Moving zero bytes for a nonzero len means the stream has ended.
            return transferred == 0 ? -1 : (int) transferred;
        } catch (CryptoException e) {
            int k = XorStringDecoder.randomKey();
            throw ((IOException) new IOException(XorStringDecoder.decode(k * 3 % k != 0 ? XorStringLookup.decode(33, "") : "", 4)).initCause(e));
        }
    }

    /**
     * The output buffer holds one block more than the input buffer, so the output of a full input
     * chunk, which can exceed the input by up to a block, still fits; with 16-byte blocks that is
     * 4096 in and 4112 out.
     */
    private DecryptingInputStream(InputStream source, CipherWrapper cipher) {
        this.source = source;
        this.cipher = cipher;
        int blockSize = cipher.getBlockSize();
        this.inBuffer = new byte[256 * blockSize];
        this.outBuffer = new byte[blockSize * 257];
        this.outEnd = 0;
        this.outPos = 0;
    }

    /**
     * Decrypts the next chunk and returns the bytes added, or -1 at the end. Output is appended at
     * outEnd while at least 4096 + 16 bytes remain free; otherwise it restarts at 0 and drops the
     * mark. With the default 4112-byte buffer every call restarts, so appending only happens after
     * mark has enlarged the buffer.
     */
    private final int fillBuffer() throws IOException {
        // Callers refill only after outPos reaches outEnd, so every earlier byte already counts as
        // used.
        this.outPos = this.outEnd;
        if (this.endOfInput) {
            return -1;
        }
        this.readStart = this.outEnd;
        if ((this.outBuffer.length - 16) - 4096 <= this.outEnd) {
            this.readStart = 0;
            this.outPos = 0;
            this.outEnd = 0;
            this.markSet = false;
        }
        int bytesRead = readInput(this.inBuffer);
        // A short chunk, including -1 for nothing read, means the source is exhausted, so doFinal
        // finishes the cipher and later calls return -1.
        if (bytesRead < this.inBuffer.length) {
            this.endOfInput = true;
            int decrypted = this.cipher.doFinal(this.inBuffer, 0, bytesRead == -1 ? 0 : bytesRead, this.outBuffer, this.readStart);
            this.outEnd += decrypted;
            return decrypted != 0 ? decrypted : -1;
        }
        int decrypted2 = this.cipher.update(this.inBuffer, 0, bytesRead, this.outBuffer, this.readStart);
        this.outEnd += decrypted2;
        return decrypted2;
    }

    /**
     * Keeps reading until the array is full or the source ends, because one read may return fewer
     * bytes than asked; returns -1 when nothing at all was read.
     */
    private final int readInput(byte[] inputBuffer) throws IOException {
        int bytesRead;
        int totalBytesRead = 0;
        while (totalBytesRead < inputBuffer.length && (bytesRead = this.source.read(inputBuffer, totalBytesRead, inputBuffer.length - totalBytesRead)) != -1) {
            totalBytesRead += bytesRead;
        }
        if (totalBytesRead == 0) {
            return -1;
        }
        return totalBytesRead;
    }

    private interface ChunkCallback {
        void onChunk(int offset, int count);
    }

    /**
     * Moves up to len bytes and refills whenever the buffer runs out. Each chunk's position in the
     * request and its size go to the callback before outPos advances. It stops early at end of
     * stream and returns the count moved; a null callback just discards, which skip relies on.
     */
    private final long transfer(long len, ChunkCallback callback) throws IOException {
        long transferred = 0;
        while (transferred < len && (this.outPos < this.outEnd || fillBuffer() != -1)) {
            int toTransfer = (int) Math.min(this.outEnd - this.outPos, len - transferred);
            if (callback != null) {
                callback.onChunk((int) transferred, toTransfer);
            }
            this.outPos += toTransfer;
            transferred += toTransfer;
        }
        return transferred;
    }

    /**
     * Header detection needs mark and reset, so a stream without them is wrapped in a
     * BufferedInputStream.
     */
    private static InputStream wrapBuffered(InputStream input) {
        if (!input.markSupported()) {
            return new BufferedInputStream(input);
        }
        return input;
    }

    /**
     * Returns a decrypting stream when a valid header is found; otherwise it returns the buffered
     * stream positioned at its start, so plain data reads through unchanged. A valid header with
     * no algorithm or key throws.
     */
    public static InputStream wrap(InputStream source, String algorithm, String key) {
        InputStream input = wrapBuffered(source);
        CipherWrapper cipher = openCipher(input, algorithm, key);
        if (cipher != null) {
            return new DecryptingInputStream(input, cipher);
        }
        return input;
    }

    /**
     * Returns null when there is no header. Otherwise it requires 16-byte blocks, skips the whole
     * header (hash, info bytes and IV, 16 + header.offset bytes) and initialises decryption with
     * the IV at header.offset; for example, 3 info bytes give offset 7 and a 23-byte skip.
     */
    private static CipherWrapper openCipher(InputStream input, String algorithm, String key) {
        try {
            Header header = readHeader(input);
            if (header == null) {
                return null;
            }
            if (algorithm == null || key == null) {
                int k = XorStringDecoder.randomKey();
                throw new CryptoException(XorStringDecoder.decode(k * 4 % k != 0 ? XorStringLookup.decode(95, "") : "", 17));
            }
            CipherWrapper cipher = new CipherWrapper(algorithm, key);
            int blockSize = cipher.getBlockSize();
            if (16 != blockSize) {
                int k = XorStringDecoder.randomKey();
                throw new CryptoException(String.format(XorStringDecoder.decode(k * 3 % k == 0 ? "" : XorStringLookup.decode(22, ""), 1845), 16, Integer.valueOf(blockSize)));
            }
            // skip may stop early, and a shortfall throws rather than letting decryption start at
            // the wrong place.
            long skipped = input.skip(16 + header.offset);
            if (skipped != 16 + header.offset) {
                int k = XorStringDecoder.randomKey();
                throw new CryptoException(XorStringDecoder.decode(k * 4 % k == 0 ? "" : XorStringDecoder.decode("", 17), -71) + (16 + header.offset));
            }
            cipher.initDecrypt(header.data, header.offset);
            return cipher;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * data is the 37-byte peek, and offset is where the 16-byte IV starts, just after the hash and
     * info bytes.
     */
    private static class Header {
        public byte[] data;
        public int offset;

        public Header(byte[] data, int offset) {
            this.data = data;
            this.offset = offset;
        }
    }

    // Returns null when the stream does not start with a valid checksummed header.
    private static Header readHeader(InputStream input) throws IOException {
        // 37 bytes cover the 4-byte hash, up to 17 scanned info bytes and a 16-byte IV; mark and
        // reset put the stream back at its start so that openCipher can skip the header itself.
        byte[] data = new byte[37];
        input.mark(74);
        int bytesRead = input.read(data);
        input.reset();
        if (bytesRead < 37) {
            return null;
        }
        // Info length comes from the 0x20 flag scan; 17 means no flag among the first 16 info
        // bytes, so the header is rejected.
        int infoLength = CipherWrapper.findHeaderLength(data, 16);
        if (infoLength > 16) {
            return null;
        }
        int storedHash = CipherWrapper.readInt(data, 0);
        int bytesToHash = 4 + infoLength;
        // The hash covers the info bytes plus the 16 IV bytes after them, and must match the int
        // stored in bytes 0 to 3.
        int calculatedHash = CipherWrapper.hashBytes(data, 4, infoLength, data, bytesToHash, 16);
        if (storedHash != calculatedHash) {
            return null;
        }
        return new Header(data, bytesToHash);
    }

    @Override // java.io.InputStream
    public synchronized int available() {
        return this.outEnd - this.outPos;
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        this.closed = true;
        this.outEnd = 0;
        this.outPos = 0;
        this.markSet = false;
        this.source.close();
    }

    @Override // java.io.InputStream
    public synchronized void mark(int limit) {
        if (this.closed) {
            return;
        }
        int maxRewind = limit < 0 ? 0 : limit;
        this.markSet = true;
        int saved = this.outPos;
        int cachedLimit = maxRewind + 0 + 4096;
        int neededBufferSize = cachedLimit + 16;
        if (neededBufferSize > this.outBuffer.length) {
            byte[] newBuffer = new byte[neededBufferSize];
            System.arraycopy(this.outBuffer, saved, newBuffer, 0, this.outEnd - saved);
            this.outBuffer = newBuffer;
        } else {
            System.arraycopy(this.outBuffer, saved, this.outBuffer, 0, this.outEnd - saved);
        }
        this.readStart = 0;
        this.outPos = 0;
        this.outEnd -= saved;
    }

    @Override // java.io.InputStream
    public boolean markSupported() {
        return true;
    }

    @Override // java.io.InputStream
    public synchronized void reset() {
        try {
            if (this.closed) {
                int k = XorStringDecoder.randomKey();
                throw new IOException(XorStringDecoder.decode(k * 2 % k == 0 ? "" : XorStringDecoder.decode("", 101), 99));
            }
            if (!this.markSet) {
                int k = XorStringDecoder.randomKey();
                throw new IOException(XorStringDecoder.decode(k * 4 % k != 0 ? XorStringDecoder.decode("", 117) : "", 27));
            }
            this.outPos = 0;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override // java.io.InputStream
    public synchronized long skip(long n) throws IOException {
        if (n <= 0) {
            return 0L;
        }
        try {
            // CryptoException is thrown undeclared by the cipher
            if (false) {
                throw (CryptoException) null;
            }
            return transfer(n, null);
        } catch (CryptoException e) {
            int k = XorStringLookup.randomKey();
            throw ((IOException) new IOException(XorStringLookup.decode(793, k * 5 % k != 0 ? XorStringDecoder.decode("", 91) : "")).initCause(e));
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
