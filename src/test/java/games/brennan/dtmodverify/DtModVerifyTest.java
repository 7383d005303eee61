package games.brennan.dtmodverify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import games.brennan.dtmodverify.api.FileFingerprint;
import games.brennan.dtmodverify.scan.InstalledFileScanner;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ExampleLoader.StandInMod;

class DtModVerifyTest {
    @TempDir Path dir;

    @AfterEach
    void forgetScan() {
        InstalledFileScanner.resetForTest();
    }

    @Test
    void constructingTheModFingerprintsEachOutermostJar() throws Exception {
        byte[] none = new byte[0];
        Path mods = dir.resolve("mods");
        Path ab = TestJars.jar(mods.resolve("ab.jar"), Map.of("p/a/A.class", none));
        // Both nested jars sit under META-INF/jarjar/. lib has bundle.jar's mod file as its parent
        // and loc has none, yet both are expected to be listed under bundle.jar.
        Path bundle = TestJars.jar(mods.resolve("bundle.jar"), Map.of("p/b/B.class", none,
                "META-INF/jarjar/lib.jar", "lib".getBytes(), "META-INF/jarjar/loc.jar", "loc".getBytes()));
        Path self = TestJars.jar(mods.resolve("self.jar"), Map.of("p/s/S.class", none));
        // This jar lies in the game dir, not in dir/mods. Its package p.a matches only ab.jar's,
        // which makes ab.jar its carrier.
        Path gen = TestJars.jar(dir.resolve("gen.jar"), Map.of("p/a/G.class", none));
        FMLPaths.setGameDir(dir);
        // The zip file system stays open until the assertions finish, because the nested mod paths
        // point into it.
        try (FileSystem zip = FileSystems.newFileSystem(bundle)) {
            StandInMod bundleMod = new StandInMod("bundle", bundle, null);
            ModList.setMods(List.of(new StandInMod("a", ab, null), new StandInMod("B", ab, null), bundleMod,
                    new StandInMod("lib", zip.getPath("META-INF/jarjar/lib.jar"), bundleMod),
                    new StandInMod("loc", zip.getPath("META-INF/jarjar/loc.jar"), null),
                    new StandInMod(DtModVerify.MOD_ID, self, null), new StandInMod("gen", gen, null)));

            new DtModVerify();

            List<FileFingerprint> files = InstalledFileScanner.current(60_000);
            // Mods a and B share ab.jar, which is listed once with the ids lowercased. self.jar
            // carries this mod's own exempt id and does not appear.
            assertEquals(List.of("ab.jar=[a, b]", "bundle.jar=[bundle, lib, loc]", "gen.jar=[gen]"),
                    files.stream().map(f -> f.fileName() + "=" + f.modIds()).toList());
            assertEquals(new FileFingerprint.Carrier("ab.jar", InstalledFileScanner.hashes(ab).sha1()),
                    files.get(2).carrier());
            assertNull(files.get(0).carrier());
            // The lookup is expected to ignore surrounding spaces and case.
            assertEquals("ab.jar", InstalledFileScanner.fileOf(" B ").fileName());
            assertNull(InstalledFileScanner.fileOf(DtModVerify.MOD_ID));
        }
    }
}
