/*
 * Stand-in for NeoForge FML's mod list, which no reachable registry serves. It holds only what this
 * project calls: get and getMods. Whoever plays the loader fills it.
 */
package net.neoforged.fml;

import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private volatile List<IModInfo> mods = List.of();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    /** The loaded mods, in the loader's order. */
    public List<IModInfo> getMods() {
        return mods;
    }

    /** Set by whoever plays the loader (the example, the tests). */
    public static void setMods(List<? extends IModInfo> mods) {
        INSTANCE.mods = List.copyOf(mods);
    }
}
