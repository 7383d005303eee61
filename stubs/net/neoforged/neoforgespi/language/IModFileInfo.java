/*
 * Stand-in for NeoForge's mod file info, which no reachable registry serves; only what this project calls.
 */
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
