/*
 * Stand-in for NeoForge's mod info, which no reachable registry serves; only what this project calls.
 */
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    IModFileInfo getOwningFile();
}
