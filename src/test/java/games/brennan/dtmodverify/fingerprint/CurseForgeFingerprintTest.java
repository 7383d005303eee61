package games.brennan.dtmodverify.fingerprint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class CurseForgeFingerprintTest {
    @Test
    void skipsWhitespaceAndReadsBytesAbove0x7fWithAShortTail() throws IOException {
        // Tab, CR, LF and space are dropped, leaving exactly one block "abcd".
        assertEquals(3376380438L, CurseForgeFingerprint.hash(
                new ByteArrayInputStream("a b\tc\r\nd".getBytes()), 4));
        // Unsigned high bytes, all in a three-byte tail.
        assertEquals(1343408211L, CurseForgeFingerprint.hash(
                new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0x80, 0x01}), 3));
    }
}
