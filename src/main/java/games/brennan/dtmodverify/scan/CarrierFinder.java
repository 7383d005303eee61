/*
 * Looks into the jars of the mods directory for two callers. NestedJarResolver lists them with
 * modsJars and reads their bundled META-INF/jarjar/ entries with bundledEntry. InstalledFileScanner
 * asks find for the jar that generated a file outside the mods directory, known by the packages the
 * two share.
 */
package games.brennan.dtmodverify.scan;

import com.mojang.logging.LogUtils;

import games.brennan.dtmodverify.api.FileFingerprint;
import games.brennan.dtmodverify.fingerprint.PackageFingerprint;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;

/** The jars of the mods directory, their bundled entries, and the carrier of a generated file. */
public final class CarrierFinder {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LOG_PREFIX = "[DtModVerify]";

    private CarrierFinder() {}

    /** The plain jars directly in {@code modsDir}, in file-name order; none if it can't be listed. */
    static List<Path> modsJars(Path modsDir) {
        try (Stream<Path> s = Files.list(modsDir)) {
            return s.filter(InstalledFileScanner::isPlainJar)
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /** The bytes of {@code jar}'s entry {@code entryName}, or {@code null} if it has none or can't be read. */
    static byte[] bundledEntry(Path jar, String entryName) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry e = zip.getEntry(entryName);
            if (e == null) return null;
            try (InputStream in = zip.getInputStream(e)) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The jar in {@code modsDir} that shares the most of {@code packages}, ties to the first by name,
     * or {@code null} when {@code packages} is empty or no jar shares one. Unreadable jars are passed over.
     */
    static FileFingerprint.Carrier find(Path file, Path modsDir, List<String> packages) {
        if (packages.isEmpty()) return null;
        Path best = null;
        long bestShared = 0;
        for (Path jar : modsJars(modsDir)) {
            try {
                long shared = PackageFingerprint.ofJar(jar).stream().filter(packages::contains).count();
                if (shared > bestShared) {
                    best = jar;
                    bestShared = shared;
                }
            } catch (IOException e) {
                LOGGER.debug("{} carrier search: could not read packages of {}: {}", LOG_PREFIX, jar, e.toString());
            }
        }
        if (best == null) return null;
        try {
            return new FileFingerprint.Carrier(best.getFileName().toString(), InstalledFileScanner.hashes(best).sha1());
        } catch (IOException e) {
            LOGGER.warn("{} carrier search: could not hash {}, the carrier of {}: {}", LOG_PREFIX, best, file, e.toString());
            return null;
        }
    }
}
