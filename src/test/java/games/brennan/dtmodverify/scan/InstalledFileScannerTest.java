/*
 * Checks InstalledFileScanner.fingerprint on a real jar and on a text file named .jar.
 */
package games.brennan.dtmodverify.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import games.brennan.dtmodverify.TestJars;
import games.brennan.dtmodverify.api.FileFingerprint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstalledFileScannerTest {
    @TempDir Path dir;

    @Test
    void fingerprintsAJar() throws Exception {
        byte[] none = new byte[0];
        Path jar = TestJars.jar(dir.resolve("mod.jar"), Map.of("com/a/A.class", none, "com/a/B.class", none,
                "com/a/b/C.class", none, "Root.class", none, "META-INF/versions/9/x/D.class", none));
        FileFingerprint f = InstalledFileScanner.fingerprint(jar, List.of("a"));
        // The test reads the file back from disk so that size and SHA-1 are checked against its
        // exact bytes.
        byte[] bytes = Files.readAllBytes(jar);
        assertEquals(bytes.length, f.size());
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes)), f.sha1());
        // A and B give a single com.a. Root.class at the jar's root and the class under META-INF/
        // add no package.
        assertEquals(List.of("com.a", "com.a.b"), f.packages());

        // Whitespace is left out of the murmur2 length; a file that is no zip has no packages.
        Path text = Files.writeString(dir.resolve("text.jar"), "hello world\n");
        // Size counts all 12 bytes, but the hash gets only the 10 kept bytes. The mod id list is
        // returned as given.
        assertEquals(new FileFingerprint("text.jar", 12, "22596363b3de40b06f981fb85d82312e8c0ed511",
                2824650221L, List.of("t"), List.of()), InstalledFileScanner.fingerprint(text, List.of("t")));
    }
}
