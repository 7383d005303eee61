/*
 * Builds, once per run and on a background thread, a list of fingerprints (size, SHA-1, CurseForge
 * murmur2 hash and package list) for the mod jars the loader reports. Each fingerprint is keyed by
 * the outermost on-disk jar that holds its mods. scan starts the work and memoises its future, and
 * current, isDone and fileOf all read that same future, so they give empty or null results until
 * scan has been called and has finished. scanNow groups mod ids by jar through installedFiles.
 * installedFiles walks each mod file's parent chain and sends in-memory nested paths to
 * NestedJarResolver. scanNow then hashes each jar and, for jars outside the mods directory,
 * attaches a carrier from CarrierFinder.
 */
package games.brennan.dtmodverify.scan;

import com.mojang.logging.LogUtils;

import games.brennan.dtmodverify.api.FileFingerprint;
import games.brennan.dtmodverify.fingerprint.CurseForgeFingerprint;
import games.brennan.dtmodverify.fingerprint.PackageFingerprint;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

import org.slf4j.Logger;

/**
 * Fingerprints every installed mod file, reporting the <em>outermost</em> jar so files nested inside
 * another are attributed to the jar that holds them, and deduped by path.
 *
 * <p>The parent-chain walk is bounded to 16 hops. {@link #outermostPath} never throws.
 */
public final class InstalledFileScanner {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LOG_PREFIX = "[DtModVerify]";

    /**
     * Shared memoised scan. It is volatile so that the unlocked reads here see a future published
     * under the class lock. It is null until scan runs or after resetForTest.
     */
    private static volatile CompletableFuture<List<FileFingerprint>> scan;

    private InstalledFileScanner() {}

    /** Start the scan once (background thread). {@code exemptIds}' file(s) are skipped. */
    public static CompletableFuture<List<FileFingerprint>> scan(Set<String> exemptIds) {
        // Fast path without locking. The second check inside the lock keeps two racing callers
        // from starting two threads. Only the first call's exemptIds are used; later arguments are
        // ignored.
        CompletableFuture<List<FileFingerprint>> s = scan;
        if (s != null) return s;
        synchronized (InstalledFileScanner.class) {
            if (scan == null) {
                Set<String> exempt = normaliseAll(exemptIds);
                CompletableFuture<List<FileFingerprint>> f = new CompletableFuture<>();
                // Assigned before the thread starts, so a concurrent caller gets this same future
                // while hashing is still running.
                scan = f;
                // scanNow catches Throwable and returns a list, so this future always completes
                // normally rather than exceptionally.
                Thread t = new Thread(() -> f.complete(scanNow(exempt)), "DtModVerify-FileScan");
                // Daemon, so an unfinished scan does not keep the JVM from exiting.
                t.setDaemon(true);
                t.start();
            }
            return scan;
        }
    }

    /** The fingerprints, waiting up to {@code timeoutMs} (never throws; empty if not started / timed out / failed). */
    public static List<FileFingerprint> current(long timeoutMs) {
        CompletableFuture<List<FileFingerprint>> s = scan;
        if (s == null) return List.of();
        try {
            // A zero or negative timeout never blocks: getNow returns the empty list while the
            // scan is still running. A timeout, interruption or cancellation all land in the catch
            // and give an empty list.
            return timeoutMs <= 0 ? s.getNow(List.of()) : s.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return List.of();
        }
    }

    /** True once the scan was started and has finished. */
    public static boolean isDone() {
        CompletableFuture<List<FileFingerprint>> s = scan;
        return s != null && s.isDone();
    }

    /** The fingerprint of the jar that provides {@code modId}, or {@code null}. */
    public static FileFingerprint fileOf(String modId) {
        String id = normalise(modId);
        // Uses current(0), so before the scan finishes this returns null even for an installed
        // mod. The id is trimmed and lowercased the same way as when the list was built, so " Foo
        // " finds a jar listing "foo". If several jars list the id, the first in scan order wins.
        for (FileFingerprint f : current(0)) {
            if (f.modIds().contains(id)) return f;
        }
        return null;
    }

    static String normalise(String id) {
        // Null becomes the empty string, which normaliseAll then drops.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    private static Set<String> normaliseAll(Set<String> ids) {
        Set<String> out = new HashSet<>();
        if (ids != null) {
            for (String id : ids) {
                String n = normalise(id);
                if (!n.isEmpty()) out.add(n);
            }
        }
        // An immutable copy is handed to the worker thread.
        return Set.copyOf(out);
    }

    private static List<FileFingerprint> scanNow(Set<String> exemptIds) {
        long t0 = System.nanoTime();
        try {
            Map<Path, List<String>> files = installedFiles(exemptIds);
            Path modsDir = modsDir();
            List<FileFingerprint> out = new ArrayList<>(files.size());
            for (Map.Entry<Path, List<String>> e : files.entrySet()) {
                try {
                    FileFingerprint f = fingerprint(e.getKey(), e.getValue());
                    // Files outside /mods may have been generated by a jar in /mods; look for that carrier.
                    if (modsDir != null
                            && !e.getKey().toAbsolutePath().normalize().startsWith(modsDir)) {
                        // The fingerprint's package list and the mods directory go to
                        // CarrierFinder.find. A null result leaves the fingerprint without a
                        // carrier.
                        FileFingerprint.Carrier c = CarrierFinder.find(e.getKey(), modsDir, f.packages());
                        if (c != null) {
                            LOGGER.info("{} mod file scan: {} is generated by {} ({})", LOG_PREFIX, f.fileName(),
                                    c.fileName(), c.sha1().substring(0, 8));
                            f = f.withCarrier(c);
                        }
                    }
                    out.add(f);
                } catch (Exception ex) {
                    LOGGER.warn("{} mod file scan: could not hash {}: {}", LOG_PREFIX, e.getKey(), ex.toString());
                }
            }
            LOGGER.info("{} mod file scan: {} file(s) fingerprinted in {} ms", LOG_PREFIX, out.size(),
                    (System.nanoTime() - t0) / 1_000_000L);
            // The order follows installedFiles' LinkedHashMap, which is the loader's mod order by
            // each jar's first appearance.
            return List.copyOf(out);
        } catch (Throwable t) {
            LOGGER.warn("{} mod file scan failed — the hash check is skipped this launch: {}", LOG_PREFIX, t.toString());
            return List.of();
        }
    }

    /**
     * Groups mod ids by the outermost jar that provides them; for example, mods a and b inside jar
     * X give X -> [a, b]. If any one mod of a jar is exempt, the whole jar is dropped. Paths that
     * are not plain on-disk jars are also dropped, such as a null path or an in-memory path left
     * unresolved.
     */
    private static Map<Path, List<String>> installedFiles(Set<String> exemptIds) {
        Map<Path, List<String>> files = new LinkedHashMap<>();
        Set<Path> exempt = new HashSet<>();
        Path modsDir = modsDir();
        for (IModInfo info : ModList.get().getMods()) {
            Path path = outermostPath(info.getOwningFile().getFile(), modsDir, true);
            String id = normalise(info.getModId());
            if (exemptIds.contains(id)) exempt.add(path);
            files.computeIfAbsent(path, p -> new ArrayList<>()).add(id);
        }
        Map<Path, List<String>> out = new LinkedHashMap<>();
        for (var e : files.entrySet()) {
            if (!exempt.contains(e.getKey()) && isPlainJar(e.getKey())) out.put(e.getKey(), List.copyOf(e.getValue()));
        }
        return out;
    }

    /** The path of the outermost file of {@code file}'s parent chain, resolved to its enclosing jar if nested. */
    public static Path outermostPath(IModFile file) {
        // Resolves modsDir on every call and never logs. The scan uses the three-argument form
        // with a modsDir resolved once.
        return outermostPath(file, modsDir(), false);
    }

    /**
     * {@link #outermost} + resolving a nested jarjar path to the jar in {@code modsDir} that bundles it.
     * {@code modsDir} is resolved once by the caller. Logs only when {@code log} is set and the path was
     * actually redirected.
     */
    static Path outermostPath(IModFile file, Path modsDir, boolean log) {
        Path path = outermost(file).getFilePath();
        // A plain jar (or null) is kept as is; anything else may be an in-memory path inside another jar.
        if (path == null || isPlainJar(path)) return path;
        // Null means no jar in modsDir bundles an identical entry. The in-memory path is then
        // returned unchanged, and installedFiles later filters it out through isPlainJar.
        Path enclosing = NestedJarResolver.enclosingJar(path, modsDir);
        if (enclosing == null) return path;
        if (log) LOGGER.info("{} mod file scan: {} is nested in {} (custom locator)", LOG_PREFIX, path.getFileName(), enclosing.getFileName());
        return enclosing;
    }

    /** Walk a mod file's parent chain to the outermost file, at most 16 hops. */
    static IModFile outermost(IModFile file) {
        IModFile f = file;
        // The 16-hop cap stops a cyclic or very deep parent chain from looping forever. When the
        // cap is reached, the 16th ancestor is returned even if it still has a parent.
        for (int i = 0; i < 16; i++) {
            // A file without discovery attributes is treated as having no parent.
            IModFile parent = f.getDiscoveryAttributes() == null ? null : f.getDiscoveryAttributes().parent();
            if (parent == null) return f;
            f = parent;
        }
        return f;
    }

    /**
     * A {@code .jar} regular file on the default filesystem. An in-memory path is NOT a plain jar.
     */
    public static boolean isPlainJar(Path p) {
        try {
            // The identity check against the default filesystem rejects zip and in-memory paths
            // before touching the disk. The extension test ignores case, so FOO.JAR counts.
            return p != null
                    && p.getFileSystem() == FileSystems.getDefault()
                    && Files.isRegularFile(p)
                    && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar");
        } catch (Exception e) {
            return false; // a weird Path must never crash the caller
        }
    }

    /** The resolved mods directory, or {@code null} if it can't be determined. */
    static Path modsDir() {
        try {
            // Absolute and normalised so the startsWith check in scanNow compares paths of the
            // same form.
            return FMLPaths.MODSDIR.get().toAbsolutePath().normalize();
        } catch (Throwable t) {
            // Any Throwable here gives null; scanNow then skips carrier lookups, and
            // NestedJarResolver returns null at once.
            return null;
        }
    }

    /** Size + CurseForge fingerprint + SHA-1 of a file. */
    public record Hashes(long size, String sha1, long murmur2) {}

    /** One streamed pass for the file SHA-1, its size and the non-whitespace length, a second for the
     * CurseForge fingerprint (which needs that length up front). */
    public static Hashes hashes(Path jar) throws IOException {
        MessageDigest sha1;
        try {
            // SHA-1 is a required algorithm on every Java platform; the catch only converts the
            // checked exception to IOException.
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // normalized counts the bytes that CurseForgeFingerprint.isWhitespace rejects. For
        // example, a 10-byte file with 2 such bytes gives size 10 and normalized 8, and that 8 is
        // passed to hash as the length.
        long size = 0, normalized = 0;
        byte[] buf = new byte[65536];
        try (InputStream in = Files.newInputStream(jar)) {
            int read;
            while ((read = in.read(buf)) >= 0) {
                sha1.update(buf, 0, read);
                size += read;
                for (int i = 0; i < read; i++) {
                    // & 0xFF maps the signed byte into 0..255, so byte -1 is tested as 255.
                    if (!CurseForgeFingerprint.isWhitespace(buf[i] & 0xFF)) normalized++;
                }
            }
        }
        long murmur2;
        // A second read is needed because hash takes the normalised length before it consumes the
        // stream.
        try (InputStream in = Files.newInputStream(jar)) {
            murmur2 = CurseForgeFingerprint.hash(in, normalized);
        }
        // The SHA-1 is lowercase hex from HexFormat.of(), 40 characters long.
        return new Hashes(size, HexFormat.of().formatHex(sha1.digest()), murmur2);
    }

    public static FileFingerprint fingerprint(Path jar, List<String> modIds) throws IOException {
        // Hashing failures propagate as IOException, and scanNow logs and skips such a jar. A
        // failure reading packages below only empties the package list.
        Hashes h = hashes(jar);
        // Package list for the carrier search; an unreadable jar just yields no packages.
        List<String> packages;
        try {
            packages = PackageFingerprint.ofJar(jar);
        } catch (Exception e) {
            LOGGER.debug("{} mod file scan: could not read packages of {}: {}", LOG_PREFIX, jar, e.toString());
            packages = List.of();
        }
        // Only the file name is stored, not the full path.
        return new FileFingerprint(jar.getFileName().toString(), h.size(), h.sha1(), h.murmur2(), modIds, packages);
    }

    /**
     * Test-only seam: the same non-plain-jar handling {@link #outermostPath(IModFile, Path, boolean)}
     * applies, without needing a real {@link net.neoforged.fml.ModList}/
     * {@link net.neoforged.neoforgespi.locating.IModFile} walk.
     */
    static Path outermostPathForTest(Path path, Path modsDir) {
        // Mirrors the three-argument outermostPath but starts from a Path, without logging.
        if (path == null || isPlainJar(path)) return path;
        Path enclosing = NestedJarResolver.enclosingJar(path, modsDir);
        return enclosing != null ? enclosing : path;
    }

    /** Test-only: forget the memoised scan. */
    public static synchronized void resetForTest() {
        // The next scan call starts a fresh background scan. A thread already running still
        // completes the old future it holds.
        scan = null;
    }
}
