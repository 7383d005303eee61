/*
 * One installed jar as InstalledFileScanner reports it: its file name, size, SHA-1, CurseForge
 * murmur2 fingerprint, the mod ids it provides and its Java packages. A jar outside the mods
 * directory may also carry the jar inside it that generated it.
 */
package games.brennan.dtmodverify.api;

import java.util.List;

/**
 * The fingerprint of one outermost on-disk jar.
 *
 * @param sha1    lowercase hex SHA-1 of the file
 * @param murmur2 CurseForge fingerprint, unsigned 32-bit
 * @param carrier the mods-directory jar that generated this file, or {@code null}
 */
public record FileFingerprint(String fileName, long size, String sha1, long murmur2, List<String> modIds,
                              List<String> packages, Carrier carrier) {

    /** A fingerprint without a carrier. */
    public FileFingerprint(String fileName, long size, String sha1, long murmur2, List<String> modIds,
                           List<String> packages) {
        this(fileName, size, sha1, murmur2, modIds, packages, null);
    }

    /** A copy with {@code c} as the carrier. */
    public FileFingerprint withCarrier(Carrier c) {
        return new FileFingerprint(fileName, size, sha1, murmur2, modIds, packages, c);
    }

    /** The jar in the mods directory that generated a file outside it, with its lowercase hex SHA-1. */
    public record Carrier(String fileName, String sha1) {}
}
