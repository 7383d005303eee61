/*
 * Checks the two ways a file is traced back to a mods-directory jar.
 * NestedJarResolver.enclosingJar handles a path inside a zip file system. CarrierFinder.find
 * handles a generated file by counting shared packages.
 */
package games.brennan.dtmodverify.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import games.brennan.dtmodverify.TestJars;
import games.brennan.dtmodverify.api.FileFingerprint;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CarrierFinderTest {
    @TempDir Path dir;

    @Test
    void nestedPathResolvesToTheJarBundlingTheSameBytes() throws Exception {
        Path mods = dir.resolve("mods");
        // a.jar comes first by name but bundles other bytes of the same size under the same name.
        TestJars.jar(mods.resolve("a.jar"), Map.of("META-INF/jarjar/lib.jar", "diff".getBytes()));
        Path b = TestJars.jar(mods.resolve("b.jar"), Map.of("META-INF/jarjar/lib.jar", "same".getBytes()));
        try (FileSystem zip = FileSystems.newFileSystem(b)) {
            // This passes only if bundled bytes are compared with the nested entry's own, so
            // a.jar, though checked first, is passed over.
            assertEquals(b, NestedJarResolver.enclosingJar(zip.getPath("META-INF/jarjar/lib.jar"), mods));
        }
    }

    @Test
    void carrierSharesTheMostPackagesTiesToTheFirstByName() throws Exception {
        Path mods = dir.resolve("mods");
        byte[] none = new byte[0];
        TestJars.jar(mods.resolve("a.jar"), Map.of("p/x/X.class", none));
        Path b = TestJars.jar(mods.resolve("b.jar"), Map.of("p/x/X.class", none, "p/y/Y.class", none));
        TestJars.jar(mods.resolve("c.jar"), Map.of("p/x/X.class", none, "p/y/Y.class", none));
        // gen.jar is never written, and find uses it only in a log line.
        Path file = dir.resolve("gen.jar");
        // a.jar shares only p.x, while b.jar and c.jar share both p.x and p.y. The tie goes to
        // b.jar because only a strictly larger count replaces the best.
        assertEquals(new FileFingerprint.Carrier("b.jar", InstalledFileScanner.hashes(b).sha1()),
                CarrierFinder.find(file, mods, List.of("p.x", "p.y", "q")));
        // No jar holds q, so best stays null.
        assertNull(CarrierFinder.find(file, mods, List.of("q")));
    }
}
