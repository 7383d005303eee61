/*
 * Stand-in for the mod loader: an example that plays the loader's part and no more, so the module
 * can be tried by hand. Arguments: GAME_DIR ID=FILE ... It points FMLPaths at GAME_DIR, fills
 * ModList with one mod per ID=FILE in the given order, constructs DtModVerify as the loader would,
 * waits for the scan and prints each fingerprint, then each id's fileOf answer. FILE is a path on
 * disk, or JAR!/ENTRY for a jar nested in JAR, seen as ENTRY inside a zip file system of JAR; its
 * parent is the mod file given earlier for that same JAR if there is one (jar-in-jar), else none (as
 * a custom locator supplies it).
 */
package standin;

import games.brennan.dtmodverify.DtModVerify;
import games.brennan.dtmodverify.api.FileFingerprint;
import games.brennan.dtmodverify.scan.InstalledFileScanner;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;

public final class ExampleLoader {
    private ExampleLoader() {}

    /** One mod that is also its own mod file; {@code parent} is the file it was found inside, or null. */
    public record StandInMod(String modId, Path path, IModFile parent) implements IModInfo, IModFileInfo, IModFile {
        @Override public String getModId() { return modId; }
        @Override public IModFileInfo getOwningFile() { return this; }
        @Override public IModFile getFile() { return this; }
        @Override public Path getFilePath() { return path; }
        @Override public ModFileDiscoveryAttributes getDiscoveryAttributes() { return new ModFileDiscoveryAttributes(parent); }
    }

    public static void main(String[] args) throws Exception {
        FMLPaths.setGameDir(Path.of(args[0]));
        Map<Path, StandInMod> onDisk = new HashMap<>();
        Map<Path, FileSystem> zips = new HashMap<>();
        List<StandInMod> mods = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String[] idFile = args[i].split("=", 2);
            String[] jarEntry = idFile[1].split("!/", 2);
            Path jar = Path.of(jarEntry[0]).toAbsolutePath().normalize();
            if (jarEntry.length == 1) {
                mods.add(new StandInMod(idFile[0], jar, null));
                onDisk.putIfAbsent(jar, mods.get(mods.size() - 1));
                continue;
            }
            FileSystem zip = zips.get(jar);
            if (zip == null) zips.put(jar, zip = FileSystems.newFileSystem(jar));
            mods.add(new StandInMod(idFile[0], zip.getPath(jarEntry[1]), onDisk.get(jar)));
        }
        ModList.setMods(mods);
        new DtModVerify();
        for (FileFingerprint f : InstalledFileScanner.current(60_000)) {
            FileFingerprint.Carrier c = f.carrier();
            System.out.println(f.fileName() + " size=" + f.size() + " sha1=" + f.sha1() + " murmur2=" + f.murmur2()
                    + " mods=" + f.modIds() + " packages=" + f.packages()
                    + " carrier=" + (c == null ? "none" : c.fileName() + " " + c.sha1()));
        }
        for (StandInMod m : mods) {
            FileFingerprint f = InstalledFileScanner.fileOf(m.modId());
            System.out.println(m.modId() + " -> " + (f == null ? "none" : f.fileName()));
        }
    }
}
