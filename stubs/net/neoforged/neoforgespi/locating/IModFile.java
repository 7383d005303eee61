/*
 * Stand-in for NeoForge's mod file, which no reachable registry serves; only what this project calls.
 */
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** Where the file lies: on disk, or inside another file's file system. */
    Path getFilePath();

    ModFileDiscoveryAttributes getDiscoveryAttributes();
}
