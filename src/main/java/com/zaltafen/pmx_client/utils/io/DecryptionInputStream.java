package com.zaltafen.pmx_client.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a page file written by the EncryptedDownloadHelper and hands out the plain bytes.
 * The transform is a position-keyed XOR, so applying it twice restores the input.
 */
public class DecryptionInputStream extends FilterInputStream {

    private static final byte[] KEY = {
            0x54, (byte) 0xab, 0x28, (byte) 0xd0, 0x06, (byte) 0xa7, 0x52, (byte) 0xc2,
            0x31, (byte) 0xd8, 0x47, (byte) 0x97, 0x67, 0x36, (byte) 0xa8, 0x2C
    };

    /**
     * Offset in the file of the next byte read.
     */
    private long mPosition;

    public DecryptionInputStream(InputStream in) {
        super(in);
    }

    /**
     * Encrypts or decrypts {@code count} bytes in place; {@code position} is the file offset of
     * {@code buffer[offset]}.
     */
    public static void transform(byte[] buffer, int offset, int count, long position) {
        for (int i = 0; i < count; i++) {
            buffer[offset + i] ^= keyAt(position + i);
        }
    }

    private static byte keyAt(long position) {
        // Table byte at position mod 16, plus the position, cut to a byte. E.g. position 17 uses
        // KEY[1] + 17.
        return (byte) (KEY[(int) (position % KEY.length)] + position);
    }

    @Override
    public int read() throws IOException {
        int value = in.read();
        if (value < 0) {
            return value;
        }
        // Masking with 0xff brings the sign-extended result back to the 0..255 range read() must
        // return.
        return (value ^ keyAt(mPosition++)) & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int read = in.read(buffer, offset, count);
        // Only the bytes actually read are transformed. -1 and 0 leave the position unchanged, so
        // it stays equal to the file offset.
        if (read > 0) {
            transform(buffer, offset, read, mPosition);
            mPosition += read;
        }
        return read;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Skipped bytes still advance the position, so later reads use the right key bytes.
        long skipped = in.skip(byteCount);
        mPosition += skipped;
        return skipped;
    }

    /**
     * The position cannot be rewound, so BitmapFactory has to buffer the stream itself.
     */
    @Override
    public boolean markSupported() {
        return false;
    }
}
