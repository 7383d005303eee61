/*
 * Finds the jar in the mods directory that bundles a given mod file under META-INF/jarjar/ with
 * identical content, for a mod file the loader exposes only as a path on a non-default filesystem.
 * enclosingJar reads the nested file once and hashes it. It then walks the jars listed by
 * CarrierFinder.modsJars and pulls each jar's entry of the same name through
 * CarrierFinder.bundledEntry; the first matching jar wins. Every failure is swallowed and reported
 * as null, which callers treat as keeping the original path.
 */
package games.brennan.dtmodverify.scan;

import com.mojang.logging.LogUtils;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * The real outermost <em>jar file on disk</em> when FML sees a nested jarjar file only as an in-memory
 * path — the case {@link InstalledFileScanner#outermostPath} meets for files supplied by a custom locator.
 *
 * <p>An entry is accepted only if both its name and its bytes match: the jar in {@code modsDir} must
 * bundle {@code META-INF/jarjar/<same name>} with the same SHA-1 as the nested file (or, if the nested
 * file can't be read, the same size).
 */
public final class NestedJarResolver {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LOG_PREFIX = "[DtModVerify]";

    private NestedJarResolver() {}

    /** Directory inside a jar that holds bundled jarjar files. */
    static final String JARJAR_PREFIX = "META-INF/jarjar/";

    /**
     * The outer jar under {@code modsDir} whose {@code META-INF/jarjar/<SAME-NAME>} entry has the
     * <em>same bytes</em> as {@code nested}, or {@code null} to keep {@code nested} itself.
     */
    public static Path enclosingJar(Path nested, Path modsDir) {
        try {
            // Null inputs, a path with no file name or a missing mods directory all mean no
            // lookup.
            if (nested == null || nested.getFileName() == null || modsDir == null
                    || !Files.isDirectory(modsDir)) return null;
            if (nested.getFileSystem() == FileSystems.getDefault()) return null; // a real on-disk file
            String entryName = JARJAR_PREFIX + nested.getFileName();
            // Compare the real bytes when readable, otherwise fall back to the size.
            byte[] bytes = readQuietly(nested);
            // Size is -1 when neither the read nor Files.size works, and the size >= 0 check then
            // rejects every entry.
            long size = bytes != null ? bytes.length : sizeQuietly(nested);
            byte[] want = bytes != null ? sha1(bytes) : null;
            for (Path jar : CarrierFinder.modsJars(modsDir)) {
                byte[] bundled = CarrierFinder.bundledEntry(jar, entryName);
                if (bundled == null) continue;
                // With a digest, equal size alone is not enough, so two 1000-byte entries with
                // different contents do not match. Without a digest, any entry of equal length is
                // accepted.
                boolean same = want != null
                        ? Arrays.equals(want, sha1(bundled))
                        : size >= 0 && bundled.length == size;
                if (same) return jar;
                // A same-named entry with different bytes is only logged, and the search moves on
                // to the next jar.
                LOGGER.info("{} nested jar: {} bundles an entry named {} but its bytes differ",
                        LOG_PREFIX, jar.getFileName(), nested.getFileName());
            }
            return null;
        } catch (Throwable t) {
            LOGGER.debug("{} nested jar: could not look for {}'s enclosing jar: {}", LOG_PREFIX, nested, t.toString());
            return null;
        }
    }

    private static byte[] readQuietly(Path p) {
        try { return Files.readAllBytes(p); } catch (Exception e) { return null; }
    }

    private static long sizeQuietly(Path p) {
        try { return Files.size(p); } catch (Exception e) { return -1; }
    }

    private static byte[] sha1(byte[] bytes) throws Exception {
        // A fresh MessageDigest is made per call, since MessageDigest instances are not
        // thread-safe.
        return MessageDigest.getInstance("SHA-1").digest(bytes);
    }
}
