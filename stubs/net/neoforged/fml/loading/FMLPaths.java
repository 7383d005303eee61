/*
 * Stand-in for NeoForge FML's paths, which no reachable registry serves. It holds only what this
 * project calls: MODSDIR, which is <game dir>/mods. Whoever plays the loader sets the game dir.
 */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    MODSDIR;

    private static volatile Path gameDir;

    /** Set by whoever plays the loader (the example, the tests). */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    /** {@code <game dir>/mods}; throws while no game dir is set. */
    public Path get() {
        return gameDir.resolve("mods");
    }
}
