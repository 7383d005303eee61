/*
 * The CurseForge file fingerprint: 32-bit MurmurHash2 with seed 1 over a file's bytes, leaving out
 * the whitespace bytes 9, 10, 13 and 32. The count of kept bytes is mixed into the seed before the
 * data, so InstalledFileScanner.hashes measures it in a first pass and streams the file again here.
 */
package games.brennan.dtmodverify.fingerprint;

import java.io.IOException;
import java.io.InputStream;

/** CurseForge's murmur2 file fingerprint, streamed in blocks. */
public final class CurseForgeFingerprint {
    private static final int M = 0x5bd1e995;

    private CurseForgeFingerprint() {}

    /** True for the bytes the fingerprint skips: tab, line feed, carriage return and space. */
    public static boolean isWhitespace(int b) {
        return b == 9 || b == 10 || b == 13 || b == 32;
    }

    /**
     * The fingerprint of {@code in}'s bytes, whitespace skipped, as an unsigned 32-bit value.
     * {@code length} is the count of kept bytes.
     */
    public static long hash(InputStream in, long length) throws IOException {
        int h = 1 ^ (int) length;
        // Kept bytes are gathered little-endian into k until four make a block.
        int k = 0, n = 0;
        byte[] buf = new byte[65536];
        int read;
        while ((read = in.read(buf)) >= 0) {
            for (int i = 0; i < read; i++) {
                int b = buf[i] & 0xFF;
                if (isWhitespace(b)) continue;
                k |= b << (8 * n);
                if (++n == 4) {
                    k *= M;
                    k ^= k >>> 24;
                    k *= M;
                    h = h * M ^ k;
                    k = 0;
                    n = 0;
                }
            }
        }
        // A tail of one to three bytes is mixed in as they stand.
        if (n > 0) h = (h ^ k) * M;
        h ^= h >>> 13;
        h *= M;
        h ^= h >>> 15;
        return h & 0xFFFFFFFFL;
    }
}
