/*
 * Stand-in for NeoForge's mod file discovery attributes, which no reachable registry serves; only
 * what this project calls.
 */
package net.neoforged.neoforgespi.locating;

/** @param parent the mod file this one was found inside, or null */
public record ModFileDiscoveryAttributes(IModFile parent) {}
