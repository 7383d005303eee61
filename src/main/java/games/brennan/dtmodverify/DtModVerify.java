/*
 * The mod's entry class. The loader constructs it once per launch, and the constructor starts the
 * background fingerprint scan of every installed mod jar, with this mod's own jar exempt.
 */
package games.brennan.dtmodverify;

import games.brennan.dtmodverify.scan.InstalledFileScanner;

import java.util.Set;

import net.neoforged.fml.common.Mod;

/** Starts {@link InstalledFileScanner#scan} when the loader constructs the mod. */
@Mod(DtModVerify.MOD_ID)
public final class DtModVerify {
    public static final String MOD_ID = "dtmodverify";

    public DtModVerify() {
        InstalledFileScanner.scan(Set.of(MOD_ID));
    }
}
