/*
 * The Java packages a jar holds, read from the names of its .class entries outside META-INF/.
 * InstalledFileScanner stores them with each fingerprint, and CarrierFinder compares them to find
 * the jar that generated another.
 */
package games.brennan.dtmodverify.fingerprint;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A jar's package list. */
public final class PackageFingerprint {
    private PackageFingerprint() {}

    /**
     * The jar's packages in dotted form, distinct and sorted. A class at the jar's root adds none.
     * A file that is not a readable zip throws.
     */
    public static List<String> ofJar(Path jar) throws IOException {
        TreeSet<String> packages = new TreeSet<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                int slash = name.lastIndexOf('/');
                if (name.endsWith(".class") && !name.startsWith("META-INF/") && slash > 0) {
                    packages.add(name.substring(0, slash).replace('/', '.'));
                }
            }
        }
        return List.copyOf(packages);
    }
}
